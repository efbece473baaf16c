/*
 * Shows and edits the meals of one day of a weekly recipe: the entry at index 3 of the static
 * UpdateRecipeActivity.weekData list. onCreate takes that day's meal rows from weekData; if there
 * are none, onViewCreated builds one row per enabled meal in mealSet and writes the list back into
 * weekData. An add button on a row stores that row in selectedIndex and opens a dish chooser. Its
 * result becomes broadcasts that addReceiver applies to mealData, while updateReceiver replaces
 * one dish in a row. Because mealData is the same list object stored under "mdata" in weekData,
 * edits to it show up in the shared week data.
 */
package com.zalveno.ztteacher.fragment.recipefragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.adapter.RecipeMealAdapter;
import com.zalveno.ztteacher.fragment.recipefragment.ui.UpdateRecipeActivity;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.StringUtils2;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.ParentListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecipeFourFragment extends Fragment {
	public final static String TAG = "RecipeFourFragment";

	private ListView listView;
	/**
	 * Slot of this day in weekData; also passed to each row's RecipeMealAdapter.
	 */
	private int dayIndex = 3;//对应的是周四
	private RecipeAdapter adapter;
	/**
	 * Meal rows of this day; each map holds mid, name, othername, begin_time, over_time, show_time
	 * and a meal_list of dish maps. It is both the adapter's items and weekData's mdata for this
	 * slot.
	 */
	private List<Map> mealData = new ArrayList<Map>();
	/**
	 * Row position of the last tapped add button; addReceiver falls back to it as the row index.
	 */
	private int selectedIndex;
	/**
	 * Indices into UpdateRecipeActivity.dishes returned by the chooser.
	 */
	private ArrayList<Integer> selectedMeals = new ArrayList<Integer>();
	private static final int REQUEST_CODE = 15;//请求码
	protected Activity activity;

	@SuppressLint("NewApi")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		// 注册广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("add.class.recipeFourFragment");
		activity.registerReceiver(addReceiver, intentFilter);
		IntentFilter updateFilter = new IntentFilter();
		updateFilter.addAction("update.class.recipeFourFragment");
		activity.registerReceiver(updateReceiver, updateFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.everyday_recipe_viewpager_lay,
				container, false);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		System.out.println("周四tempMap+++++++++++++++++++++++++" + mealData);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Takes the stored list itself, not a copy, so later changes to mealData edit weekData
		// directly. When weekData is empty, mealData stays the new empty list and onViewCreated
		// builds the rows.
		if(UpdateRecipeActivity.weekData.size() > 0){
		mealData = (List<Map>) UpdateRecipeActivity.weekData.get(dayIndex).get(
				"mdata");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (ListView) view.findViewById(R.id.lv_everday_recipe);
		listView.setCacheColorHint(getResources().getColor(
				R.color.cache_color_hint));
		listView.setDividerHeight(20);
		adapter = new RecipeAdapter(activity);
		// Non-empty means the rows came from weekData; otherwise they are built from mealSet.
		if (mealData.size() > 0) {
			adapter.setItems(mealData);
		}else {
			//先清空	
			mealData.clear();
			Map dayMap = new HashMap();
			// 所有餐次共用同一个meal_list
			List<Map> mdata = new ArrayList<Map>();
			for (int meal = 0; meal < UpdateRecipeActivity.mealSet.size(); meal++) {
					// Example: a mealSet of four meals with states 1, 0, 1, 1 yields three rows,
					// in mealSet order.
					if ("1".equals(MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(meal),
						"state"))) {//只有开启的餐次才会被添加过来
					Map tempMap = new HashMap();
					tempMap.put("mid", MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(meal),
							"mid"));
					tempMap.put("name", MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(meal),
							"name"));
					tempMap.put("othername", MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(meal),
							"othername"));
					tempMap.put("begin_time", MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(meal),
							"begin_time"));
					tempMap.put("over_time", MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(meal),
							"over_time"));
					tempMap.put("show_time", MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(meal),
							"show_time"));
					tempMap.put("meal_list", mdata);
					mealData.add(tempMap);
				}
			}
			// Each of the seven weekData entries is replaced by a fresh map with date and week as
			// strings and the same mdata; slot 3 gets mealData instead. Remove then add at the
			// same index keeps the order, and weekData must hold at least seven entries here or
			// get throws IndexOutOfBoundsException.
			dayMap.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(0), "date"));
			dayMap.put("week", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(0), "week"));
			dayMap.put("mdata", UpdateRecipeActivity.weekData.get(0).get("mdata"));
			UpdateRecipeActivity.weekData.remove(0);
			UpdateRecipeActivity.weekData.add(0, dayMap);
			
			Map dayMap1 = new HashMap();
			dayMap1.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(1), "date"));
			dayMap1.put("week", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(1), "week"));
			dayMap1.put("mdata", UpdateRecipeActivity.weekData.get(1).get("mdata"));
			UpdateRecipeActivity.weekData.remove(1);
			UpdateRecipeActivity.weekData.add(1, dayMap1);
			
			Map dayMap2 = new HashMap();
			dayMap2.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(2), "date"));
			dayMap2.put("week", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(2), "week"));
			dayMap2.put("mdata", UpdateRecipeActivity.weekData.get(2).get("mdata"));
			UpdateRecipeActivity.weekData.remove(2);
			UpdateRecipeActivity.weekData.add(2, dayMap2);
			
			Map dayMap3 = new HashMap();
			dayMap3.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(3), "date"));
			dayMap3.put("week", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(3), "week"));
			// Links this day's new rows into the shared week data.
			dayMap3.put("mdata", mealData);
			UpdateRecipeActivity.weekData.remove(3);
			UpdateRecipeActivity.weekData.add(3, dayMap3);
			
			Map dayMap4 = new HashMap();
			dayMap4.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(4), "date"));
			dayMap4.put("week", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(4), "week"));
			dayMap4.put("mdata", UpdateRecipeActivity.weekData.get(4).get("mdata"));
			UpdateRecipeActivity.weekData.remove(4);
			UpdateRecipeActivity.weekData.add(4, dayMap4);
			
			Map dayMap5 = new HashMap();
			dayMap5.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(5), "date"));
			dayMap5.put("week", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(5), "week"));
			dayMap5.put("mdata", UpdateRecipeActivity.weekData.get(5).get("mdata"));
			UpdateRecipeActivity.weekData.remove(5);
			UpdateRecipeActivity.weekData.add(5, dayMap5);
			
			Map dayMap6 = new HashMap();
			dayMap6.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(6), "date"));
			dayMap6.put("week", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(6), "week"));
			dayMap6.put("mdata", UpdateRecipeActivity.weekData.get(6).get("mdata"));
			UpdateRecipeActivity.weekData.remove(6);
			UpdateRecipeActivity.weekData.add(6, dayMap6);
			
			adapter.setItems(mealData);
		}
		listView.setAdapter(adapter);// 给listView设置adapter

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super is called only for request code 15; results with other codes are ignored.
		switch (requestCode) {

		case REQUEST_CODE:

			super.onActivityResult(requestCode, resultCode, data);
			// Without result data no dishes are added.
			if (data != null) {
				selectedMeals = (ArrayList<Integer>) data.getExtras().get(
						"list");
				// Each chosen dish is copied into a map of three fields and sent as its own
				// broadcast, so choosing dishes 2 and 5 appends two maps to the row in
				// selectedIndex.
				for (int meal = 0; meal < selectedMeals.size(); meal++) {
					int dishIndex = selectedMeals.get(meal);
					Map listMap = new HashMap();
					listMap.put("meal_name", UpdateRecipeActivity.dishes.get(dishIndex)
							.get("meal_name"));
					listMap.put("meal_pic_id", UpdateRecipeActivity.dishes
							.get(dishIndex).get("meal_pic_id"));
					listMap.put("attachmentUrl", UpdateRecipeActivity.dishes.get(dishIndex)
							.get("attachmentUrl"));
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction("add.class.recipeFourFragment");
					// The extra is the whole ArrayList, not an int, so getIntExtra in addReceiver
					// finds no int under this key and returns its default, selectedIndex.
					intentBroadcast.putExtra("index", selectedMeals);
					intentBroadcast.putExtra("dishesMap", (Serializable) listMap);
					activity.sendBroadcast(intentBroadcast);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@SuppressLint("NewApi")
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		// Unregisters both receivers from the same activity they were registered on in onAttach.
		activity.unregisterReceiver(addReceiver);
		activity.unregisterReceiver(updateReceiver);
		super.onDetach();
	}


	private BroadcastReceiver addReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Resolves to selectedIndex when the sender puts no int under index, as
			// onActivityResult does.
			int index = intent.getIntExtra("index", selectedIndex);
			Map addMap = (Map) intent.getSerializableExtra("dishesMap");
			if (UpdateRecipeActivity.weekData.size() > 0) {
				// The row map is rebuilt rather than edited. Its text fields pass through
				// stripDecimal, and meal_list becomes the list returned by toMapList with the new
				// dish appended. The new map then replaces the old one at the same position, so
				// row order holds.
				List<Map> weekMap = MapUtil.toMapList((List) mealData.get(index).get(
				"meal_list"));
				weekMap.add(addMap);
				Map tempMap = new HashMap();
				tempMap.put("mid", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(mealData.get(index), "mid")));
				tempMap.put("name", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(mealData.get(index), "name")));
				tempMap.put("othername", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(mealData.get(index), "othername")));
				tempMap.put("begin_time", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(mealData.get(index), "begin_time")));
				tempMap.put("over_time", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(mealData.get(index), "over_time")));
				tempMap.put("show_time", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(mealData.get(index), "show_time")));
				tempMap.put("meal_list", weekMap);
				mealData.remove(index);
				// 重新添加数据
				mealData.add(index, tempMap);
				adapter.notifyDataSetChanged();
				// 把周四的数据放到weekData中
				Map datamap = new HashMap();
				datamap.put("date", MapUtil.getOrEmpty(UpdateRecipeActivity.weekData.get(dayIndex), "date"));
				datamap.put("week", MapUtil.getOrEmpty(UpdateRecipeActivity.weekData.get(dayIndex), "week"));
				datamap.put("mdata", mealData);
				UpdateRecipeActivity.weekData.remove(dayIndex);
				UpdateRecipeActivity.weekData.add(dayIndex, datamap);
			}

		}

	};

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both indices fall back to 0 when absent: index picks the row in mealData,
			// indexAdapter the dish within its meal_list.
			int index = intent.getIntExtra("index", 0);
			int itemIndex = intent.getIntExtra("indexAdapter", 0);
			Map updateMap = (Map) intent.getSerializableExtra("dishesMap");
			if (UpdateRecipeActivity.weekData.size() > 0) {
				List<Map> weekMap = MapUtil.toMapList((List) mealData.get(index).get(
				"meal_list"));
				// Remove then add at the same position replaces the dish in place; itemIndex must
				// be within the list's size.
				weekMap.remove(itemIndex);
				weekMap.add(itemIndex, updateMap);
				Map tempMap =  new HashMap();;
				tempMap.put("mid", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(mealData.get(index), "mid")));
				tempMap.put("name", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(mealData.get(index), "name")));
				tempMap.put("othername", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(mealData.get(index), "othername")));
				tempMap.put("begin_time", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(mealData.get(index), "begin_time")));
				tempMap.put("over_time", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(mealData.get(index), "over_time")));
				tempMap.put("show_time", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(mealData.get(index), "show_time")));
				tempMap.put("meal_list", weekMap);
				// weekData is not rewritten here. The change reaches it because mealData is edited
				// in place, and after onCreate or onViewCreated weekData's entry for this day
				// holds that same list.
				mealData.remove(index);
				// 重新添加数据
				mealData.add(index, tempMap);
				adapter.notifyDataSetChanged();

			}

		}

	};

	class RecipeAdapter extends MapListAdapter {
		public RecipeAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView,
				final ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A new row view is inflated on every call and convertView is ignored, so no view
			// state carries over between positions.
			convertView = inflater.inflate(
					R.layout.updaterecipe_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.nameView = (TextView) convertView
					.findViewById(R.id.tv_recipe_name);
			viewHolder.addButton = (Button) convertView
					.findViewById(R.id.bt_recipe_add);
			// Position tags let the click listener know which meal row it belongs to.
			viewHolder.addButton.setTag(position);
			viewHolder.mealListView = (ParentListView) convertView
					.findViewById(R.id.recipe_listview);
			viewHolder.mealListView.setTag(position);

			convertView.setTag(viewHolder);// 放入viewholder

			viewHolder = (ViewHolder) convertView.getTag();// 取出viewholder

			String name = MapUtil.getStringOrEmpty(items.get(position), "name");
			viewHolder.nameView.setText(name);

			// Dishes are read from mealData rather than items, so the two must line up by
			// position.
			List<Map> mealList = MapUtil.toMapList((List) mealData.get(position).get(
					"meal_list"));
			// Each row gets its own nested adapter, told its row position and this day's slot.
			RecipeMealAdapter recipeMealAdapter = new RecipeMealAdapter(
					activity, mealList, position, dayIndex);
			viewHolder.mealListView.setAdapter(recipeMealAdapter);

			viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Recorded before the chooser opens, because the chooser result carries no row
					// and addReceiver falls back to this value.
					selectedIndex = (Integer) v.getTag();
					selectedMeals.clear();
					// With an empty dishes list nothing can be chosen, so a message is shown
					// instead of opening the chooser.
					if (UpdateRecipeActivity.dishes.size() > 0) {
						ActivityNavigator.openChooseRecipe(RecipeFourFragment.this, name);
					} else {
						ToastUtils.showLong(activity, "请先在后台网站添加食品库");
					}
				}
			});

			return convertView;
		}
	}

	/**
	 * Built fresh for each row by getView; holds the name label, add button and nested dish list.
	 */
	class ViewHolder {
		TextView nameView;
		Button addButton;
		ParentListView mealListView;
	}
}
