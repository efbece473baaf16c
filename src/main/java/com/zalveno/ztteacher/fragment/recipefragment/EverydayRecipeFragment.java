/*
 * Edits the meals of one day, the entry at dayIndex in UpdateRecipeActivity's static weekData, as
 * a list with one row per meal and a nested dish list inside each row. onCreate takes that day's
 * meal list from weekData. onViewCreated either shows that list as it is or, when it holds no meal
 * entries, refills it from the enabled meals in mealSet and writes fresh day maps back into all
 * seven weekData slots. Chosen dishes arrive through onActivityResult, which sends one add
 * broadcast per dish, and the receivers registered in onAttach and removed in onDetach edit
 * dayDataList in place. Because dayDataList is the same list object stored under the day's "mdata"
 * key, those edits show up in weekData as well.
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
import com.zalveno.ztteacher.util.StringUtils2;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.view.ParentListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EverydayRecipeFragment extends Fragment {

	public static final String FRAGMENT_TAG = "RecipeOneFragment";
	/**
	 * Request code that onActivityResult matches to handle the dish selection result; any other
	 * code is ignored.
	 */
	private static final int REQUEST_SELECT_DISHES = 15;  // 选择菜品

	/**
	 * Kept from onAttach, and used to register and unregister the receivers, send broadcasts and
	 * build adapters.
	 */
	protected Activity activity;
	private ListView recipeListView;
	private RecipeListAdapter adapter;
	// 当日各餐的数据（mdata）
	private List<Map> dayDataList;
	/**
	 * Row of the meal whose add button was tapped last; addDishReceiver falls back to it when the
	 * broadcast carries no usable int "index".
	 */
	private int targetIndex;
	/**
	 * Fixed at 0, so this fragment always reads and writes the first weekData entry.
	 */
	private int dayIndex = 0;
	/**
	 * Positions into UpdateRecipeActivity.dishes; the add button clears it, and onActivityResult
	 * replaces it with the list the chooser returns.
	 */
	private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();

	@SuppressLint({ "NewApi", "NewApi" })
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		// 添加菜品
		IntentFilter filter = new IntentFilter();
		filter.addAction("add.class.recipeOneFragment");
		// Both receivers stay registered from attach to detach, so broadcasts are handled even
		// while the view is gone, as long as dayDataList is set.
		activity.registerReceiver(addDishReceiver, filter);
		// 编辑菜品
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("update.class.recipeOneFragment");
		activity.registerReceiver(updateDishReceiver, filter1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.everyday_recipe_viewpager_lay, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Debug print of the current day data to standard output.
		System.out.println("周一" + "tempMap+++++++++++++++++++++++++" + dayDataList);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With an empty weekData, dayDataList stays null, and onViewCreated needs it to be
		// non-null.
		if (UpdateRecipeActivity.weekData.size() > 0) {
			dayDataList = (List<Map>) UpdateRecipeActivity.weekData.get(dayIndex).get("mdata");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		recipeListView = (ListView) view.findViewById(R.id.lv_everday_recipe);
		recipeListView.setCacheColorHint(getResources().getColor(R.color.cache_color_hint));
		recipeListView.setDividerHeight(20);
		adapter = new RecipeListAdapter(activity);
		// 只初始化没有的模块的占位（保存数据用）
		if (dayDataList.size() > 0) {
			// A "mid" key on the first entry means the day already holds real meal entries, so
			// they are shown unchanged; anything else is treated as a placeholder and rebuilt.
			if (dayDataList.get(0).containsKey("mid")) {
				adapter.setItems(dayDataList);
			} else {
				// Clearing rather than replacing keeps the same list object that weekData slot 0
				// already references.
				dayDataList.clear();
				Map<String, Object> weekdataMap = null;
				Map<String, Object> mealMap = null;
				List<Map> mealList = new ArrayList<Map>();
				// Only meals whose "state" is "1" get a row, each starting with an empty
				// "meal_list"; e.g. mealSet states "1","0","1" give two rows, built from mealSet
				// entries 0 and 2.
				for (int m = 0; m < UpdateRecipeActivity.mealSet.size(); m++) {
					if ("1".equals(MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(m), "state"))) {
						mealMap = new HashMap<String, Object>();
						mealMap.put("mid", MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(m), "mid"));
						mealMap.put("name", MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(m), "name"));
						mealMap.put("othername",
								MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(m), "othername"));
						mealMap.put("begin_time",
								MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(m), "begin_time"));
						mealMap.put("over_time",
								MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(m), "over_time"));
						mealMap.put("show_time",
								MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(m), "show_time"));
						mealMap.put("meal_list", new ArrayList<Map>());
						dayDataList.add(mealMap);
					}
				}
				// 周一
				weekdataMap = new HashMap<String, Object>();
				weekdataMap.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(0), "date"));
				weekdataMap.put("week",
						MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(0), "week"));
				// Only slot 0 receives the rebuilt list; the other days keep their existing
				// "mdata" objects.
				weekdataMap.put("mdata", dayDataList);
				// Removing and then inserting at the same index replaces the entry without
				// shifting the other days.
				UpdateRecipeActivity.weekData.remove(0);
				UpdateRecipeActivity.weekData.add(0, weekdataMap);

				weekdataMap = new HashMap<String, Object>();
				weekdataMap.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(1), "date"));
				weekdataMap.put("week",
						MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(1), "week"));
				weekdataMap.put("mdata", UpdateRecipeActivity.weekData.get(1).get("mdata"));
				UpdateRecipeActivity.weekData.remove(1);
				UpdateRecipeActivity.weekData.add(1, weekdataMap);

				weekdataMap = new HashMap<String, Object>();
				weekdataMap.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(2), "date"));
				weekdataMap.put("week",
						MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(2), "week"));
				weekdataMap.put("mdata", UpdateRecipeActivity.weekData.get(2).get("mdata"));
				UpdateRecipeActivity.weekData.remove(2);
				UpdateRecipeActivity.weekData.add(2, weekdataMap);

				weekdataMap = new HashMap<String, Object>();
				weekdataMap.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(3), "date"));
				weekdataMap.put("week",
						MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(3), "week"));
				weekdataMap.put("mdata", UpdateRecipeActivity.weekData.get(3).get("mdata"));
				UpdateRecipeActivity.weekData.remove(3);
				UpdateRecipeActivity.weekData.add(3, weekdataMap);

				weekdataMap = new HashMap<String, Object>();
				weekdataMap.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(4), "date"));
				weekdataMap.put("week",
						MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(4), "week"));
				weekdataMap.put("mdata", UpdateRecipeActivity.weekData.get(4).get("mdata"));
				UpdateRecipeActivity.weekData.remove(4);
				UpdateRecipeActivity.weekData.add(4, weekdataMap);

				weekdataMap = new HashMap<String, Object>();
				weekdataMap.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(5), "date"));
				weekdataMap.put("week",
						MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(5), "week"));
				weekdataMap.put("mdata", UpdateRecipeActivity.weekData.get(5).get("mdata"));
				UpdateRecipeActivity.weekData.remove(5);
				UpdateRecipeActivity.weekData.add(5, weekdataMap);

				weekdataMap = new HashMap<String, Object>();
				weekdataMap.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(6), "date"));
				weekdataMap.put("week",
						MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(6), "week"));
				weekdataMap.put("mdata", UpdateRecipeActivity.weekData.get(6).get("mdata"));
				UpdateRecipeActivity.weekData.remove(6);
				UpdateRecipeActivity.weekData.add(6, weekdataMap);
				adapter.setItems(dayDataList);
			}
		} else {// 只初始化没有的模块的占位
			dayDataList.clear();
			Map<String, Object> weekdataMap = null;
			Map<String, Object> mealMap = null;
			List<Map> mealList = new ArrayList<Map>();
			for (int m = 0; m < UpdateRecipeActivity.mealSet.size(); m++) {
				if ("1".equals(MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(m), "state"))) {
					mealMap = new HashMap<String, Object>();
					mealMap.put("mid", MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(m), "mid"));
					mealMap.put("name", MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(m), "name"));
					mealMap.put("othername",
							MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(m), "othername"));
					mealMap.put("begin_time",
							MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(m), "begin_time"));
					mealMap.put("over_time",
							MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(m), "over_time"));
					mealMap.put("show_time",
							MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(m), "show_time"));
					mealMap.put("meal_list", new ArrayList<Map>());
					dayDataList.add(mealMap);
				}
			}
			// 周一
			weekdataMap = new HashMap<String, Object>();
			weekdataMap.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(0), "date"));
			weekdataMap.put("week", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(0), "week"));
			weekdataMap.put("mdata", dayDataList);
			UpdateRecipeActivity.weekData.remove(0);
			UpdateRecipeActivity.weekData.add(0, weekdataMap);

			weekdataMap = new HashMap<String, Object>();
			weekdataMap.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(1), "date"));
			weekdataMap.put("week", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(1), "week"));
			weekdataMap.put("mdata", UpdateRecipeActivity.weekData.get(1).get("mdata"));
			UpdateRecipeActivity.weekData.remove(1);
			UpdateRecipeActivity.weekData.add(1, weekdataMap);

			weekdataMap = new HashMap<String, Object>();
			weekdataMap.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(2), "date"));
			weekdataMap.put("week", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(2), "week"));
			weekdataMap.put("mdata", UpdateRecipeActivity.weekData.get(2).get("mdata"));
			UpdateRecipeActivity.weekData.remove(2);
			UpdateRecipeActivity.weekData.add(2, weekdataMap);

			weekdataMap = new HashMap<String, Object>();
			weekdataMap.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(3), "date"));
			weekdataMap.put("week", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(3), "week"));
			weekdataMap.put("mdata", UpdateRecipeActivity.weekData.get(3).get("mdata"));
			UpdateRecipeActivity.weekData.remove(3);
			UpdateRecipeActivity.weekData.add(3, weekdataMap);

			weekdataMap = new HashMap<String, Object>();
			weekdataMap.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(4), "date"));
			weekdataMap.put("week", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(4), "week"));
			weekdataMap.put("mdata", UpdateRecipeActivity.weekData.get(4).get("mdata"));
			UpdateRecipeActivity.weekData.remove(4);
			UpdateRecipeActivity.weekData.add(4, weekdataMap);

			weekdataMap = new HashMap<String, Object>();
			weekdataMap.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(5), "date"));
			weekdataMap.put("week", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(5), "week"));
			weekdataMap.put("mdata", UpdateRecipeActivity.weekData.get(5).get("mdata"));
			UpdateRecipeActivity.weekData.remove(5);
			UpdateRecipeActivity.weekData.add(5, weekdataMap);

			weekdataMap = new HashMap<String, Object>();
			weekdataMap.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(6), "date"));
			weekdataMap.put("week", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(6), "week"));
			weekdataMap.put("mdata", UpdateRecipeActivity.weekData.get(6).get("mdata"));
			UpdateRecipeActivity.weekData.remove(6);
			UpdateRecipeActivity.weekData.add(6, weekdataMap);
			adapter.setItems(dayDataList);
			// 用当日的数据替换对应的周数据
			weekdataMap = new HashMap<String, Object>();
			// Unlike the copies above, these values are read with getOrEmpty instead of
			// getStringOrEmpty.
			weekdataMap.put("date", MapUtil.getOrEmpty(UpdateRecipeActivity.weekData.get(dayIndex), "date"));
			weekdataMap.put("week",
					MapUtil.getOrEmpty(UpdateRecipeActivity.weekData.get(dayIndex), "week"));
			weekdataMap.put("mdata", dayDataList);
			UpdateRecipeActivity.weekData.remove(dayIndex);
			UpdateRecipeActivity.weekData.add(dayIndex, weekdataMap);
		}
		recipeListView.setAdapter(adapter);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The superclass handler is only called for the dish selection request.
		switch (requestCode) {
		case REQUEST_SELECT_DISHES: // 添加菜品
			super.onActivityResult(requestCode, resultCode, data);
			// resultCode is not checked; any returned Intent with extras is processed.
			if (data != null) {
				// The "list" extra holds positions into UpdateRecipeActivity.dishes, and it
				// replaces the field's previous list.
				selectedPositions = (ArrayList<Integer>) data.getExtras().get("list");
				// One broadcast is sent per selected dish, and each one appends a single dish;
				// e.g. a returned list [3, 7] appends dishes 3 and 7, in that order, to row
				// targetIndex.
				for (int k = 0; k < selectedPositions.size(); k++) {
					int position = selectedPositions.get(k);
					// Only the name, picture id and picture address of the library dish are copied
					// into the new dish entry.
					Map<String, Object> dishesMap = new HashMap<String, Object>();
					dishesMap.put("meal_name", UpdateRecipeActivity.dishes.get(position).get("meal_name"));
					// 图片id
					dishesMap.put("meal_pic_id", UpdateRecipeActivity.dishes.get(position).get("meal_pic_id"));
					// 图片地址
					dishesMap.put("attachmentUrl", UpdateRecipeActivity.dishes.get(position).get("attachmentUrl"));
					Intent intent = new Intent();
					intent.setAction("add.class.recipeOneFragment");
					// The whole position list goes under "index", which is not an int, so
					// getIntExtra in the receiver returns its default, targetIndex.
					intent.putExtra("index", (Serializable) selectedPositions);
					intent.putExtra("dishesMap", (Serializable) dishesMap);
					activity.sendBroadcast(intent);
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
		// Must match the two registrations in onAttach; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		activity.unregisterReceiver(addDishReceiver);
		activity.unregisterReceiver(updateDishReceiver);
		super.onDetach();
	}

	/**
	 * Holds the views of one meal row: its title, its nested dish list and its add button.
	 */
	class RecipeViewHolder {
		TextView titleView; // 餐名
		ParentListView mealListView;
		Button addButton;
	}

	// 选择添加菜品
	private BroadcastReceiver addDishReceiver = new BroadcastReceiver() {

		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context arg0, Intent intent) {

			// 要修改的dishList对应的position
			int index = intent.getIntExtra("index", (int) targetIndex);
			// 添加的菜品
			Serializable dishesExtra = intent.getSerializableExtra("dishesMap");
			// A non-Map payload is ignored, while a missing payload is let through.
			if (dishesExtra != null && !(dishesExtra instanceof Map)) {
				return;
			}
			// Broadcasts that arrive before the day data exists, or that name a row outside it,
			// are dropped.
			if (dayDataList == null || index < 0 || index >= dayDataList.size()) {
				return;
			}
			Map<String, Object> dishesMap = (Map<String, Object>) dishesExtra;

			Map<String, Object> addmap = null;
			if (UpdateRecipeActivity.weekData.size() > 0) {
				// The dish list of the target meal receives the new dish before the meal entry is
				// rebuilt around it.
				List<Map> addMealList = MapUtil.normalizeList((List<Map>) dayDataList.get(index).get("meal_list"));
				addMealList.add(dishesMap);
				// 改变数据源
				addmap = new HashMap<String, Object>();
				// Each meal field is copied through StringUtils2.stripDecimal into a new map, and
				// the dish list is carried over.
				addmap.put("mid", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayDataList.get(index), "mid")));
				addmap.put("name", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayDataList.get(index), "name")));
				addmap.put("othername",
						StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayDataList.get(index), "othername")));
				addmap.put("begin_time",
						StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayDataList.get(index), "begin_time")));
				addmap.put("over_time",
						StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayDataList.get(index), "over_time")));
				addmap.put("show_time",
						StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayDataList.get(index), "show_time")));
				addmap.put("meal_list", addMealList);
				// Remove and insert at the same index keep the row order, and the change reaches
				// weekData because this list is the one stored there.
				dayDataList.remove(index);
				dayDataList.add(index, addmap);
				adapter.notifyDataSetChanged();
			}

		}
	};

	// 修改已添加菜品
	private BroadcastReceiver updateDishReceiver = new BroadcastReceiver() {

		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context arg0, Intent intent) {
			// 要修改的dishList对应的position
			int index = intent.getIntExtra("index", 0);
			// 已添加的对应的dishList对应的position
			int i = intent.getIntExtra("indexAdapter", 0);
			Serializable dishesExtra = intent.getSerializableExtra("dishesMap");
			if (dishesExtra != null && !(dishesExtra instanceof Map)) {
				return;
			}
			if (dayDataList == null || index < 0 || index >= dayDataList.size()) {
				return;
			}
			Map<String, Object> dishesMap = (Map<String, Object>) dishesExtra;

			Map<String, Object> addmap = null;
			if (UpdateRecipeActivity.weekData.size() > 0) {
				List<Map> updateMealList = MapUtil.normalizeList((List<Map>) dayDataList.get(index).get("meal_list"));
				// An index outside the meal's dish list ends the update with no change.
				if (updateMealList == null || i < 0 || i >= updateMealList.size()) {
					return;
				}
				// Replaces the dish at the same position instead of appending, so the dish order
				// is kept.
				updateMealList.remove(i);
				updateMealList.add(i, dishesMap);
				// 改变数据源
				addmap = new HashMap<String, Object>();
				// The meal entry is rebuilt the same way as in addDishReceiver, with the edited
				// dish list.
				addmap.put("mid", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayDataList.get(index), "mid")));
				addmap.put("name", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayDataList.get(index), "name")));
				addmap.put("othername",
						StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayDataList.get(index), "othername")));
				addmap.put("begin_time",
						StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayDataList.get(index), "begin_time")));
				addmap.put("over_time",
						StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayDataList.get(index), "over_time")));
				addmap.put("show_time",
						StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayDataList.get(index), "show_time")));
				addmap.put("meal_list", updateMealList);
				dayDataList.remove(index);
				dayDataList.add(index, addmap);
				adapter.notifyDataSetChanged();
			}

		}
	};

	class RecipeListAdapter extends MapListAdapter {

		public RecipeListAdapter(Context c) {
			super(c);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call and convertView is ignored, so the holder is
			// always fresh and the tags always match this position.
			convertView = inflater.inflate(R.layout.updaterecipe_list_item, null);
			RecipeViewHolder viewHolder = new RecipeViewHolder();
			viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_recipe_name);
			viewHolder.addButton = (Button) convertView.findViewById(R.id.bt_recipe_add);
			// The row position stored in the tag becomes targetIndex when the button is tapped.
			viewHolder.addButton.setTag(Integer.valueOf(position));
			viewHolder.mealListView = (ParentListView) convertView.findViewById(R.id.recipe_listview);
			viewHolder.mealListView.setTag(Integer.valueOf(position));
			convertView.setTag(viewHolder);

			RecipeViewHolder holder = (RecipeViewHolder) convertView.getTag();
			// The title is read from the adapter items, but the dishes come from dayDataList,
			// which was passed to setItems, so both must keep the same row order.
			String name = MapUtil.getStringOrEmpty(items.get(position), "name");
			holder.titleView.setText(name);
			List<Map> items1 = MapUtil.normalizeList((List<Map>) (dayDataList.get(position))
					.get("meal_list"));
			// A new nested adapter is built for each row every time the row is drawn.
			RecipeMealAdapter mealAdapter = new RecipeMealAdapter(activity, items1, position, dayIndex);
			holder.mealListView.setAdapter(mealAdapter);
			holder.addButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					targetIndex = (Integer) arg0.getTag();
					// Clearing the selection here means each chooser round starts from an empty
					// list.
					selectedPositions.clear();
					// The chooser opens only when the dish library has entries; otherwise a toast
					// asks the user to add the food library on the backend website first.
					if (UpdateRecipeActivity.dishes.size() > 0) {
						ActivityNavigator.openChooseRecipe(EverydayRecipeFragment.this, name);
					} else {
						ToastUtils.showLong(activity, "请先在后台网站添加食品库");
					}
				}
			});

			return convertView;
		}
	}

}
