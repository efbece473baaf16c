/*
 * Shows and edits the meal plan for one day of a week-long recipe held in UpdateRecipeActivity's
 * static lists; this fragment works on entry 6 of weekData. On creation it takes that day's meal
 * slot list. If that list is empty when the view is built, the fragment fills it from mealSet
 * entries whose state is "1" and writes it back into weekData. Each slot row has an add button
 * that opens a dish picker; onActivityResult turns the picked dishes into broadcasts that
 * addDishReceiver appends to the slot, and updateDishReceiver replaces an existing dish in a slot.
 * Both receivers are registered in onAttach and unregistered in onDetach, so they act only while
 * the fragment is attached.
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

public class RecipeSevenFragment extends Fragment {

	public static final String TAG = "RecipeSevenFragment";
	/**
	 * Request code checked in onActivityResult; only results with code 15 are turned into dish
	 * broadcasts, and any other code is ignored.
	 */
	private static final int REQUEST_PICK_DISHES = 15;
	protected Activity activity;

	/** 星期索引 0-6 */
	private int dayIndex = 6;
	private String dayLabel;
	/**
	 * Meal slots of this day, one map per slot with keys such as mid, name, begin_time, over_time,
	 * show_time and meal_list; it is the same list object as weekData entry 6's mdata, so changing
	 * it in place also changes the week data.
	 */
	private List<Map> mealData;
	private ListView listView;
	private DayRecipeAdapter adapter;
	/**
	 * Also used as the fallback slot index in addDishReceiver, which is how dishes picked after a
	 * button press reach the right slot.
	 */
	private int selectedPosition; // 当前添加食品餐次位置
	// 选食品，已经勾选或已添加的
	private ArrayList<Integer> selectedIndexes = new ArrayList<Integer>();

	/**
	 * Registration here is paired with the unregister calls in onDetach; unregisterReceiver throws
	 * IllegalArgumentException for a receiver that was never registered, so both sides must change
	 * together.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;

		IntentFilter mFilter = new IntentFilter(); // 接收添加食品
		mFilter.addAction("add.class.recipeSevenFragment");
		activity.registerReceiver(addDishReceiver, mFilter);

		IntentFilter mFilter2 = new IntentFilter(); // 接收更新食品
		mFilter2.addAction("update.class.recipeSevenFragment");
		activity.registerReceiver(updateDishReceiver, mFilter2);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.everyday_recipe_viewpager_lay,
				container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		System.out.println("周天tempMap+++++++++++++++++++++++++" + mealData);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Takes the day's slot list by reference from weekData at dayIndex (6), so later in-place
		// edits to mealData show up in weekData too.
		if (UpdateRecipeActivity.weekData.size() > 0) {
			mealData = (List<Map>) UpdateRecipeActivity.weekData.get(dayIndex)
					.get("mdata");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		listView = (ListView) v.findViewById(R.id.lv_everday_recipe);
		listView.setCacheColorHint(this.getResources().getColor(
				R.color.cache_color_hint));
		listView.setDividerHeight(20);
		// Kept in a field so both receivers can call notifyDataSetChanged after editing mealData.
		adapter = new DayRecipeAdapter(activity);

		// A day that already has slots is shown as it is; an empty day is seeded from mealSet and
		// the seeded list is stored back into weekData.
		if (mealData.size() > 0) {
			adapter.setItems(mealData);

		} else {
			mealData.clear();

			Map<String, Object> map;

			ArrayList<Map> mylist = new ArrayList<Map>();

			// An entry whose state is not "1" produces no slot, so with no active mealSet entries
			// the day stays empty.
			for (int i = 0; i < UpdateRecipeActivity.mealSet.size(); i++) {
				if ("1".equals(MapUtil.getStringOrEmpty(
						UpdateRecipeActivity.mealSet.get(i), "state"))) {
					// 只取有用的数据只取state＝1的
					map = new HashMap<String, Object>();

					map.put("mid", MapUtil.getStringOrEmpty(
							UpdateRecipeActivity.mealSet.get(i), "mid"));
					map.put("name", MapUtil.getStringOrEmpty(
							UpdateRecipeActivity.mealSet.get(i), "name"));
					map.put("othername", MapUtil
							.getStringOrEmpty(UpdateRecipeActivity.mealSet
									.get(i), "othername"));
					map.put("begin_time", MapUtil.getStringOrEmpty(
							UpdateRecipeActivity.mealSet.get(i), "begin_time"));
					map.put("over_time", MapUtil.getStringOrEmpty(
							UpdateRecipeActivity.mealSet.get(i), "over_time"));
					map.put("show_time", MapUtil.getStringOrEmpty(
							UpdateRecipeActivity.mealSet.get(i), "show_time"));
					map.put("meal_list", mylist);

					mealData.add(map);
				}

			}

			Map<String, Object> map2;

			// Entries 0 to 5 are each replaced by a new map holding the same date, week and mdata
			// values, so only entry 6 gets new mdata; weekData must hold at least seven entries
			// here or get throws IndexOutOfBoundsException.
			map2 = new HashMap<String, Object>();
			map2.put("date", MapUtil.getStringOrEmpty(
					UpdateRecipeActivity.weekData.get(0), "date"));
			map2.put("week", MapUtil.getStringOrEmpty(
					UpdateRecipeActivity.weekData.get(0), "week"));
			map2.put("mdata", UpdateRecipeActivity.weekData.get(0).get("mdata"));

			// Removing and then adding at the same index keeps the list's order and size
			// unchanged.
			UpdateRecipeActivity.weekData.remove(0);
			UpdateRecipeActivity.weekData.add(0, map2);

			Map<String, Object> map3;

			map3 = new HashMap<String, Object>();
			map3.put("date", MapUtil.getStringOrEmpty(
					UpdateRecipeActivity.weekData.get(1), "date"));
			map3.put("week", MapUtil.getStringOrEmpty(
					UpdateRecipeActivity.weekData.get(1), "week"));
			map3.put("mdata", UpdateRecipeActivity.weekData.get(1).get("mdata"));

			UpdateRecipeActivity.weekData.remove(1);
			UpdateRecipeActivity.weekData.add(1, map3);

			Map<String, Object> map4;

			map4 = new HashMap<String, Object>();
			map4.put("date", MapUtil.getStringOrEmpty(
					UpdateRecipeActivity.weekData.get(2), "date"));
			map4.put("week", MapUtil.getStringOrEmpty(
					UpdateRecipeActivity.weekData.get(2), "week"));
			map4.put("mdata", UpdateRecipeActivity.weekData.get(2).get("mdata"));

			UpdateRecipeActivity.weekData.remove(2);
			UpdateRecipeActivity.weekData.add(2, map4);

			Map<String, Object> map5;

			map5 = new HashMap<String, Object>();
			map5.put("date", MapUtil.getStringOrEmpty(
					UpdateRecipeActivity.weekData.get(3), "date"));
			map5.put("week", MapUtil.getStringOrEmpty(
					UpdateRecipeActivity.weekData.get(3), "week"));
			map5.put("mdata", UpdateRecipeActivity.weekData.get(3).get("mdata"));

			UpdateRecipeActivity.weekData.remove(3);
			UpdateRecipeActivity.weekData.add(3, map5);

			Map<String, Object> map6;

			map6 = new HashMap<String, Object>();
			map6.put("date", MapUtil.getStringOrEmpty(
					UpdateRecipeActivity.weekData.get(4), "date"));
			map6.put("week", MapUtil.getStringOrEmpty(
					UpdateRecipeActivity.weekData.get(4), "week"));
			map6.put("mdata", UpdateRecipeActivity.weekData.get(4).get("mdata"));

			UpdateRecipeActivity.weekData.remove(4);
			UpdateRecipeActivity.weekData.add(4, map6);

			Map<String, Object> map7;

			map7 = new HashMap<String, Object>();
			map7.put("date", MapUtil.getStringOrEmpty(
					UpdateRecipeActivity.weekData.get(5), "date"));
			map7.put("week", MapUtil.getStringOrEmpty(
					UpdateRecipeActivity.weekData.get(5), "week"));
			map7.put("mdata", UpdateRecipeActivity.weekData.get(5).get("mdata"));

			UpdateRecipeActivity.weekData.remove(5);
			UpdateRecipeActivity.weekData.add(5, map7);
			
			Map<String, Object> map8;

			map8 = new HashMap<String, Object>();
			map8.put("date", MapUtil.getStringOrEmpty(
					UpdateRecipeActivity.weekData.get(6), "date"));
			map8.put("week", MapUtil.getStringOrEmpty(
					UpdateRecipeActivity.weekData.get(6), "week"));
			// Points entry 6 at mealData, keeping the fragment's list and the week data the same
			// object.
			map8.put("mdata", mealData);
			
			
			UpdateRecipeActivity.weekData.remove(6);
			UpdateRecipeActivity.weekData.add(6, map8);

			adapter.setItems(mealData);


		}

		// Set after either branch, so the list shows the existing or the freshly seeded slots.
		listView.setAdapter(adapter);

	}

	/**
	 * One row per meal slot of this day; each row nests a RecipeMealAdapter that lists that slot's
	 * dishes.
	 */
	class DayRecipeAdapter extends MapListAdapter {

		public DayRecipeAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Inflates a fresh row on every call and ignores convertView, so the holder is rebuilt
			// each time and the tags always carry the current position.
			convertView = inflater
					.inflate(R.layout.updaterecipe_list_item, null);

			ViewHolder holder = new ViewHolder();

			holder.recipeName = (TextView) convertView
					.findViewById(R.id.tv_recipe_name);
			holder.addButton = (Button) convertView
					.findViewById(R.id.bt_recipe_add);
			// Read back in onClick to set selectedPosition, the slot that dishes chosen in the
			// picker will be added to.
			holder.addButton.setTag(position);

			holder.recipeListView = (ParentListView) convertView
					.findViewById(R.id.recipe_listview);
			holder.recipeListView.setTag(position);

			convertView.setTag(holder);

			ViewHolder vh = (ViewHolder) convertView.getTag();

			// The name comes from the adapter's items while the dishes come from mealData at the
			// same position, so the two lists must stay in the same order.
			String name = MapUtil.getStringOrEmpty(this.items.get(position),
					"name");
			vh.recipeName.setText(name);

			final List<Map> mdata = MapUtil.normalizeList((List<Map>) mealData
					.get(position).get("meal_list"));

			// Passes the slot position and dayIndex to the nested adapter along with the slot's
			// dishes.
			RecipeMealAdapter adapter = new RecipeMealAdapter(activity, mdata,
					position, dayIndex);
			adapter.notifyDataSetChanged();
			vh.recipeListView.setAdapter(adapter);

			vh.addButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 添加按钮事件
					selectedPosition = (Integer) v.getTag();
					// Clears earlier picks before opening the picker; onActivityResult later
					// replaces the list with the one the picker returns.
					selectedIndexes.clear();

					// With an empty dishes library nothing opens, and a long toast asks the user
					// to add food items on the back-end website first.
					if (UpdateRecipeActivity.dishes.size() > 0) {

						ActivityNavigator.openChooseRecipe(RecipeSevenFragment.this, name);

					} else {
						ToastUtils.showLong(activity, "请先在后台网站添加食品库");
					}

				}
			});

			return convertView;

		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// super is called only for this request code.
		case REQUEST_PICK_DISHES:
			super.onActivityResult(requestCode, resultCode, data);

			// A null result Intent adds nothing.
			if (data != null) {
				// The "list" extra holds indexes into UpdateRecipeActivity.dishes; each index is
				// copied into a new map with meal_name, meal_pic_id and attachmentUrl.
				selectedIndexes = (ArrayList<Integer>) data.getExtras()
						.get("list");

				// Sends one broadcast per picked dish, so picking indexes 2 and 5 sends two
				// broadcasts and appends two dishes to the same slot.
				for (int i = 0; i < selectedIndexes.size(); i++) {
					// 更新餐次数据
					int index = selectedIndexes.get(i);

					Map<String, Object> map;

					map = new HashMap<String, Object>();
					map.put("meal_name",
							UpdateRecipeActivity.dishes.get(index).get(
									"meal_name"));
					map.put("meal_pic_id",
							UpdateRecipeActivity.dishes.get(index).get(
									"meal_pic_id"));
					map.put("attachmentUrl",
							UpdateRecipeActivity.dishes.get(index).get(
									"attachmentUrl"));

					// 发送广播刷新
					Intent it = new Intent();
					it.setAction("add.class.recipeSevenFragment");
					// The index extra is the whole ArrayList rather than an int, so getIntExtra in
					// addDishReceiver returns its default, selectedPosition, as the slot.
					it.putExtra("index", selectedIndexes);
					it.putExtra("dishesMap", (Serializable) map);
					activity.sendBroadcast(it);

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
		// Matches the two registrations made in onAttach.
		activity.unregisterReceiver(addDishReceiver); // 取消注册,不再接收消息
		activity.unregisterReceiver(updateDishReceiver); // 取消注册,不再接收消息
		super.onDetach();
	}

	class ViewHolder {
		TextView recipeName;
		Button addButton;
		ParentListView recipeListView;
	}

	/**
	 * Appends one dish to a slot of this day, rebuilds that slot's map, refreshes the list and
	 * writes the day back into weekData at dayIndex.
	 */
	private BroadcastReceiver addDishReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Map<String, Object> map1;
			int index = intent.getIntExtra("index", selectedPosition); // 哪个餐次
			Serializable dishesExtra = intent.getSerializableExtra("dishesMap");
			// A broadcast without a Map under dishesMap is dropped with no change.
			if (!(dishesExtra instanceof Map)) {
				return;
			}
			map1 = (Map<String, Object>) dishesExtra;

			// An empty weekData or an out-of-range slot leaves everything unchanged; for example,
			// index 3 with only three slots is ignored.
			if (UpdateRecipeActivity.weekData.size() > 0 && index >= 0
					&& index < mealData.size()) {
				// The dish is added to the list that normalizeList returns, and that same list is
				// placed in the rebuilt slot map below.
				List<Map> mydata = MapUtil.normalizeList((List<Map>) mealData.get(index).get("meal_list"));
				mydata.add(map1);

				Map<String, Object> map;

				// Copies the slot's fields through StringUtils2.stripDecimal into a fresh map,
				// which replaces the old slot at the same index so slot order is kept.
				map = new HashMap<String, Object>();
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
				map.put("meal_list", mydata);

				mealData.remove(index);
				mealData.add(index, map);
				adapter.notifyDataSetChanged();

				Map<String, Object> map2;

				// Replaces weekData's entry at dayIndex with a map pointing at mealData, reusing
				// the old date and week values.
				map2 = new HashMap<String, Object>();
				map2.put("date", MapUtil.getOrEmpty(
						UpdateRecipeActivity.weekData.get(dayIndex), "date"));
				map2.put("week", MapUtil.getOrEmpty(
						UpdateRecipeActivity.weekData.get(dayIndex), "week"));
				map2.put("mdata", mealData);

				UpdateRecipeActivity.weekData.remove(dayIndex);
				UpdateRecipeActivity.weekData.add(dayIndex, map2);

			}

		}

	};

	/**
	 * Replaces one dish (indexAdapter) inside one slot (index) and rebuilds the slot map; weekData
	 * is not rewritten here, but mealData is still its day list, so the change reaches it through
	 * the shared reference.
	 */
	private BroadcastReceiver updateDishReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing extras default to slot 0 and dish 0.
			int index = intent.getIntExtra("index", 0);
			int indexAdapter = intent.getIntExtra("indexAdapter", 0);
			Serializable dishesExtra = intent.getSerializableExtra("dishesMap");
			if (!(dishesExtra instanceof Map)) {
				return;
			}
			Map<String, Object> map = (Map<String, Object>) dishesExtra;

			if (UpdateRecipeActivity.weekData.size() > 0 && index >= 0
					&& index < mealData.size()) {

				final List<Map> mylist = MapUtil
						.normalizeList((List<Map>) mealData.get(index).get(
								"meal_list"));
				// An out-of-range dish position ends the call without any change.
				if (indexAdapter < 0 || indexAdapter >= mylist.size()) {
					return;
				}
				// Replacing at the same position keeps the other dishes in order; for example,
				// indexAdapter 1 in a three-dish list swaps only the middle dish.
				mylist.remove(indexAdapter);
				mylist.add(indexAdapter, map);

				Map<String, Object> map2;

				map2 = new HashMap<String, Object>();
				map2.put("mid", StringUtils2.stripDecimal(MapUtil
						.getStringOrEmpty(mealData.get(index), "mid")));
				map2.put("name", StringUtils2.stripDecimal(MapUtil
						.getStringOrEmpty(mealData.get(index), "name")));
				map2.put("othername", StringUtils2.stripDecimal(MapUtil
						.getStringOrEmpty(mealData.get(index), "othername")));
				map2.put("begin_time", StringUtils2.stripDecimal(MapUtil
						.getStringOrEmpty(mealData.get(index), "begin_time")));
				map2.put("over_time", StringUtils2.stripDecimal(MapUtil
						.getStringOrEmpty(mealData.get(index), "over_time")));
				map2.put("show_time", StringUtils2.stripDecimal(MapUtil
						.getStringOrEmpty(mealData.get(index), "show_time")));
				map2.put("meal_list", mylist);

				mealData.remove(index);
				mealData.add(index, map2);
				adapter.notifyDataSetChanged();

			}

		}

	};

}
