/*
 * Shows one day's meal plan, slot 5 of the shared UpdateRecipeActivity.weekData list, as a list of
 * meal rows, each with a nested list of dishes and an add button. onCreate takes the day's rows
 * from weekData. onViewCreated either shows those rows or, when there are none, builds empty rows
 * from the enabled entries of mealSet and rewrites all seven weekData slots. Tapping add records
 * the row in selectedIndex and opens a chooser; onActivityResult turns each chosen dish into an
 * add broadcast, which addReceiver appends to the row and writes back to weekData, while
 * updateReceiver swaps one dish in place.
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

public class RecipeSixFragment extends Fragment {

	/**
	 * Position of this fragment's day in weekData; used when reading in onCreate, when writing
	 * back in addReceiver, and passed to each RecipeMealAdapter.
	 */
	private int dayIndex = 5;
	/**
	 * Row whose add button was tapped last; addReceiver falls back to it when the intent has no
	 * int extra under index.
	 */
	private int selectedIndex;
	public static final String TAG = "RecipeSixFragment";
	private ListView listView;
	private DayListAdapter adapter;
	/**
	 * Meal rows of the day, each a map with mid, name, othername, begin_time, over_time, show_time
	 * and meal_list; the adapter and both receivers address rows by position in this list.
	 */
	private List<Map> mealData;
	/**
	 * Positions in UpdateRecipeActivity.dishes picked in the chooser, replaced by the result extra
	 * in onActivityResult.
	 */
	private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
	/**
	 * Only results with this request code are handled in onActivityResult.
	 */
	private static final int REQUEST_CODE = 15;
	/**
	 * Host activity saved in onAttach; used to register and unregister receivers, build adapters,
	 * send broadcasts and show toasts.
	 */
	protected Activity activity;

	@SuppressLint("NewApi")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;

		// Both registrations need their matching unregister in onDetach, or the receivers outlive
		// the fragment and a second attach registers them again.
		IntentFilter addFilter = new IntentFilter();
		addFilter.addAction("add.class.recipeSixFragment");
		activity.registerReceiver(addReceiver, addFilter);

		IntentFilter updateFilter = new IntentFilter();
		updateFilter.addAction("update.class.recipeSixFragment");// 动作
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
		// Prints the current rows to standard output each time the fragment resumes.
		System.out.println("周六tempMap+++++++++++++++++++++++++"
				+ mealData);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loads the day's rows only when weekData has entries, which then must number at least six
		// or get(dayIndex) throws. The cast keeps the list object stored in weekData, so edits
		// made in place to mealData appear there too.
		if (UpdateRecipeActivity.weekData.size() > 0) {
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
		adapter = new DayListAdapter(activity);
		// A null list becomes an empty one so the checks below and the adapter never see null.
		if (mealData == null) {
			mealData = new ArrayList<Map>();
		}
		// Existing rows are shown as they are; with no weekData there is nothing to rebuild, so
		// the possibly empty list is shown.
		if (mealData.size() > 0 || UpdateRecipeActivity.weekData.isEmpty()) {
			adapter.setItems(mealData);
		} else {
			// Otherwise the day has no rows yet: rows are built from mealSet and the whole week is
			// rewritten.
			mealData.clear();
			Map tempMap = new HashMap();
			List<Map> temp = new ArrayList<Map>();
			// Only meal types whose state is the string "1" become rows, in mealSet order; with
			// three entries of state 1, 0, 1 the day gets two rows. Each row gets the six fields
			// as strings and the list temp, still empty here, as meal_list.
			for (int i = 0; i < UpdateRecipeActivity.mealSet.size(); i++) {
				if ("1".equals(MapUtil.getStringOrEmpty(
						UpdateRecipeActivity.mealSet.get(i), "state"))) {
					Map map = new HashMap();
					map.put("mid",
							MapUtil.getStringOrEmpty(
									UpdateRecipeActivity.mealSet.get(i), "mid"));
					map.put("name", MapUtil.getStringOrEmpty(
							UpdateRecipeActivity.mealSet.get(i), "name"));
					map.put("othername", MapUtil.getStringOrEmpty(
							UpdateRecipeActivity.mealSet.get(i), "othername"));
					map.put("begin_time", MapUtil.getStringOrEmpty(
							UpdateRecipeActivity.mealSet.get(i), "begin_time"));
					map.put("over_time", MapUtil.getStringOrEmpty(
							UpdateRecipeActivity.mealSet.get(i), "over_time"));
					map.put("show_time", MapUtil.getStringOrEmpty(
							UpdateRecipeActivity.mealSet.get(i), "show_time"));
					map.put("meal_list", temp);
					mealData.add(map);
				}
			}

			// 设置周一的数据
			tempMap.put("date", MapUtil.getStringOrEmpty(
					UpdateRecipeActivity.weekData.get(0), "date"));
			tempMap.put("week", MapUtil.getStringOrEmpty(
					UpdateRecipeActivity.weekData.get(0), "week"));
			tempMap.put("mdata", UpdateRecipeActivity.weekData.get(0).get("mdata"));
			UpdateRecipeActivity.weekData.remove(0);
			UpdateRecipeActivity.weekData.add(0, tempMap);
			// 设置周二的数据
			Map tempMapTwo = new HashMap();
			tempMapTwo.put("date", MapUtil.getStringOrEmpty(
					UpdateRecipeActivity.weekData.get(1), "date"));
			tempMapTwo.put("week", MapUtil.getStringOrEmpty(
					UpdateRecipeActivity.weekData.get(1), "week"));
			tempMapTwo.put("mdata", UpdateRecipeActivity.weekData.get(1).get("mdata"));
			UpdateRecipeActivity.weekData.remove(1);
			UpdateRecipeActivity.weekData.add(1, tempMapTwo);
			// 设置周三的数据
			Map tempMapThree = new HashMap();
			tempMapThree.put("date", MapUtil.getStringOrEmpty(
					UpdateRecipeActivity.weekData.get(2), "date"));
			tempMapThree.put("week", MapUtil.getStringOrEmpty(
					UpdateRecipeActivity.weekData.get(2), "week"));
			tempMapThree.put("mdata", UpdateRecipeActivity.weekData.get(2).get("mdata"));
			UpdateRecipeActivity.weekData.remove(2);
			UpdateRecipeActivity.weekData.add(2, tempMapThree);
			// 设置周四的数据
			Map tempMapFour = new HashMap();
			tempMapFour.put("date", MapUtil.getStringOrEmpty(
					UpdateRecipeActivity.weekData.get(3), "date"));
			tempMapFour.put("week", MapUtil.getStringOrEmpty(
					UpdateRecipeActivity.weekData.get(3), "week"));
			tempMapFour.put("mdata", UpdateRecipeActivity.weekData.get(3).get("mdata"));
			UpdateRecipeActivity.weekData.remove(3);
			UpdateRecipeActivity.weekData.add(3, tempMapFour);
			// 设置周五的数据
			Map tempMapFive = new HashMap();
			tempMapFive.put("date", MapUtil.getStringOrEmpty(
					UpdateRecipeActivity.weekData.get(4), "date"));
			tempMapFive.put("week", MapUtil.getStringOrEmpty(
					UpdateRecipeActivity.weekData.get(4), "week"));
			tempMapFive.put("mdata", UpdateRecipeActivity.weekData.get(4).get("mdata"));
			UpdateRecipeActivity.weekData.remove(4);
			UpdateRecipeActivity.weekData.add(4, tempMapFive);
			// 设置周六的数据
			Map tempMapSix = new HashMap();
			tempMapSix.put("date", MapUtil.getStringOrEmpty(
					UpdateRecipeActivity.weekData.get(5), "date"));
			tempMapSix.put("week", MapUtil.getStringOrEmpty(
					UpdateRecipeActivity.weekData.get(5), "week"));
			// This day's slot gets the freshly built rows, so later in-place edits to mealData are
			// visible through weekData.
			tempMapSix.put("mdata", mealData);
			UpdateRecipeActivity.weekData.remove(5);
			UpdateRecipeActivity.weekData.add(5, tempMapSix);
			// 设置周日的数据
			Map tempMapSeven = new HashMap();
			tempMapSeven.put("date", MapUtil.getStringOrEmpty(
					UpdateRecipeActivity.weekData.get(6), "date"));
			tempMapSeven.put("week", MapUtil.getStringOrEmpty(
					UpdateRecipeActivity.weekData.get(6), "week"));
			tempMapSeven.put("mdata", UpdateRecipeActivity.weekData.get(6).get("mdata"));
			UpdateRecipeActivity.weekData.remove(6);
			UpdateRecipeActivity.weekData.add(6, tempMapSeven);
			adapter.setItems(mealData);
		}

		listView.setAdapter(adapter);

	}

	/**
	 * Ignores broadcasts whose dishesMap is not a Map or whose index is outside mealData.
	 */
	private BroadcastReceiver addReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int index = intent.getIntExtra(("index"), selectedIndex);
			Serializable dishesExtra = intent.getSerializableExtra("dishesMap");
			if (!(dishesExtra instanceof Map) || !isMealIndex(index)) {
				return;
			}
			Map dishesMap = (Map) dishesExtra;
			// Appends the dish to the row's meal list, rebuilds the row map with the same six
			// fields passed through StringUtils2.stripDecimal, and puts it back at the same
			// position so row order is kept.
			if (UpdateRecipeActivity.weekData.size() > 0) {
				List<Map> tempMealList = MapUtil.normalizeList((List) mealData
                        .get(index).get("meal_list"));
				tempMealList.add(dishesMap);
				Map map = new HashMap();
				map.put("mid", StringUtils2.stripDecimal(MapUtil
						.getStringOrEmpty(mealData.get(index), "mid")));
				map.put("name", StringUtils2.stripDecimal(MapUtil
						.getStringOrEmpty(mealData.get(index), "name")));
				map.put("othername", StringUtils2.stripDecimal(MapUtil
						.getStringOrEmpty(mealData.get(index), "othername")));
				map.put("begin_time", StringUtils2.stripDecimal(MapUtil
						.getStringOrEmpty(mealData.get(index), "begin_time")));
				map.put("over_time", StringUtils2.stripDecimal(MapUtil
						.getStringOrEmpty(mealData.get(index), "over_time")));
				map.put("show_time", StringUtils2.stripDecimal(MapUtil
						.getStringOrEmpty(mealData.get(index), "show_time")));
				map.put("meal_list", tempMealList);
				mealData.remove(index);
				mealData.add(index, map);
				// Redraws the rows before the day is written back.
				adapter.notifyDataSetChanged();
				// Replaces slot dayIndex with a new map holding the slot's date and week and the
				// current mealData, so UpdateRecipeActivity sees the new dish.
				Map tempMap = new HashMap();
				tempMap.put("date", MapUtil.getOrEmpty(
						UpdateRecipeActivity.weekData.get(dayIndex), "date"));
				tempMap.put("week", MapUtil.getOrEmpty(
						UpdateRecipeActivity.weekData.get(dayIndex), "week"));
				tempMap.put("mdata", mealData);
				UpdateRecipeActivity.weekData.remove(dayIndex);
				UpdateRecipeActivity.weekData.add(dayIndex, tempMap);
			}
		}
	};
	/**
	 * Replaces one dish: index picks the meal row and indexAdapter picks the dish in its
	 * meal_list, both defaulting to 0. A non-Map dishesMap or an out-of-range position ends the
	 * handler with no change.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int index = intent.getIntExtra("index", 0);
			int indexAdapter = intent.getIntExtra("indexAdapter", 0);
			Serializable dishesExtra = intent.getSerializableExtra("dishesMap");
			if (!(dishesExtra instanceof Map) || !isMealIndex(index)) {
				return;
			}
			Map dishesMap = (Map) dishesExtra;
			// Unlike the add path, weekData is not rewritten here; the change reaches it only when
			// mealData is the list object already stored in the day's slot.
			if (UpdateRecipeActivity.weekData.size() > 0) {
				List<Map> tempMealList = MapUtil.normalizeList((List) mealData
						.get(index).get("meal_list"));
				if (tempMealList == null || indexAdapter < 0
						|| indexAdapter >= tempMealList.size()) {
					return;
				}
				// Removing and then adding at the same position swaps the dish and keeps the
				// others in order; for indexAdapter 1 in a list of three dishes, the second dish
				// is replaced.
				tempMealList.remove(indexAdapter);
				tempMealList.add(indexAdapter, dishesMap);
				Map map = new HashMap();
				map.put("mid", StringUtils2.stripDecimal(MapUtil
						.getStringOrEmpty(mealData.get(index), "mid")));
				map.put("name", StringUtils2.stripDecimal(MapUtil
						.getStringOrEmpty(mealData.get(index), "name")));
				map.put("othername", StringUtils2.stripDecimal(MapUtil
						.getStringOrEmpty(mealData.get(index), "othername")));
				map.put("begin_time", StringUtils2.stripDecimal(MapUtil
						.getStringOrEmpty(mealData.get(index), "begin_time")));
				map.put("over_time", StringUtils2.stripDecimal(MapUtil
						.getStringOrEmpty(mealData.get(index), "over_time")));
				map.put("show_time", StringUtils2.stripDecimal(MapUtil
						.getStringOrEmpty(mealData.get(index), "show_time")));
				map.put("meal_list", tempMealList);
				mealData.remove(index);
				mealData.add(index, map);
				adapter.notifyDataSetChanged();
			}

		}
	};

	/**
	 * True when mealData exists and index is a valid row position, for example 0 to 2 for three
	 * rows.
	 */
	private boolean isMealIndex(int index) {
		return mealData != null && index >= 0 && index < mealData.size();
	}

	/**
	 * Builds one row per meal, holding its name, a nested dish list and an add button tagged with
	 * the row position.
	 */
	class DayListAdapter extends MapListAdapter {

		public DayListAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(final int position, View convertView,
                            final ViewGroup parent) {
			// A new row view is inflated on every call, so convertView is never reused and each
			// row gets fresh listeners and adapters.
			convertView = inflater.inflate(R.layout.updaterecipe_list_item,
					null);
			ViewHolder holder = new ViewHolder();
			holder.nameText = (TextView) convertView
					.findViewById(R.id.tv_recipe_name);
			holder.addButton = (Button) convertView
					.findViewById(R.id.bt_recipe_add);
			holder.addButton.setTag(position);
			holder.mealListView = (ParentListView) convertView
					.findViewById(R.id.recipe_listview);
			holder.mealListView.setTag(position);
			convertView.setTag(holder);
			ViewHolder holder2 = (ViewHolder) convertView.getTag();
			String nameString = MapUtil.getStringOrEmpty(items.get(position),
					"name");
			holder2.nameText.setText(nameString);
			// The dishes come from mealData by position, while the name comes from the adapter's
			// items; the two must list rows in the same order.
			List<Map> mealList = (List<Map>) MapUtil.normalizeList ((List)
					mealData.get(position).get("meal_list"));
			RecipeMealAdapter mealAdapter = new RecipeMealAdapter(
					RecipeSixFragment.this.activity, mealList, position, dayIndex);
			holder2.mealListView.setAdapter(mealAdapter);
			holder2.addButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Stores the tapped row so the dishes chosen later land in it, and clears the
					// previous selection.
					selectedIndex = (Integer) v.getTag();
					selectedPositions.clear();

					// The chooser opens only when UpdateRecipeActivity.dishes has entries;
					// otherwise a long toast asks for food to be added first.
					if (UpdateRecipeActivity.dishes.size() > 0) {

						ActivityNavigator.openChooseRecipe(RecipeSixFragment.this, nameString);

					} else {
						ToastUtils.showLong(activity, "请先在后台网站添加食品库");

					}

				}
			});
			return convertView;
		}

	}

	/**
	 * Holds the three views of one row and is stored as the row view's tag.
	 */
	class ViewHolder {
		TextView nameText;
		ParentListView mealListView;
		Button addButton;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE:
			super.onActivityResult(requestCode, resultCode, data);
			if (data != null) {
				// The list extra holds positions in UpdateRecipeActivity.dishes. Each position
				// sends its own add broadcast with a new map holding that dish's meal_name,
				// meal_pic_id and attachmentUrl, so picking positions 2 and 5 sends two
				// broadcasts, each appending one dish to the selected row.
				selectedPositions = (ArrayList<Integer>) data.getExtras().get(
						"list");
				for (int i = 0; i < selectedPositions.size(); i++) {
					int j = selectedPositions.get(i);
					Map dishesMap = new HashMap();
					dishesMap.put("meal_name",
							UpdateRecipeActivity.dishes.get(j).get("meal_name"));
					dishesMap.put("meal_pic_id",
							UpdateRecipeActivity.dishes.get(j).get(
									"meal_pic_id"));
					dishesMap.put("attachmentUrl",
							UpdateRecipeActivity.dishes.get(j).get(
									"attachmentUrl"));
					Intent intent = new Intent();
					intent.setAction("add.class.recipeSixFragment");
					// The index extra here is the whole position list rather than an int, so
					// addReceiver's getIntExtra returns its default, selectedIndex.
					intent.putExtra("index", selectedPositions);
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
		super.onDetach();
		// Removes the receivers registered in onAttach; unregistering a receiver that is not
		// registered throws, so attach and detach must stay paired.
		activity.unregisterReceiver(addReceiver);
		activity.unregisterReceiver(updateReceiver);
	}

}
