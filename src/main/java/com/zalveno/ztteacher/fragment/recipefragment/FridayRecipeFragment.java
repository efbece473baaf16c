/*
 * Shows and edits Friday's meals in a weekly recipe editor, keeping them in step with the week
 * held in UpdateRecipeActivity.weekData. onCreate takes slot 4 of weekData as dayList.
 * onViewCreated either shows that list or, when it is empty, builds one row per enabled meal from
 * mealSet and stores the list back in slot 4. Tapping a meal's add button records that row and
 * opens the dish chooser; onActivityResult turns the chosen dishes into broadcasts that
 * addReceiver appends to the row, while updateReceiver swaps one dish in place. Both receivers are
 * registered in onAttach and removed in onDetach.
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
import com.zalveno.ztteacher.adapter.RecipeMealAdapter;
import com.zalveno.ztteacher.adapter.MapListAdapter;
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

/**
 * 周五的食谱列表
 */
public class FridayRecipeFragment extends Fragment {

	public static final String TAG = "RecipeFiveFragment";

	protected Activity activity;
	private ListView listView;

	/**
	 * Built in onViewCreated and refreshed by both receivers after they change dayList.
	 */
	private RecipeListAdapter adapter;
	// 周五
	private int dayPosition = 4;

	/**
	 * Positions into UpdateRecipeActivity.dishes returned by the chooser under the key list;
	 * cleared each time an add button is tapped.
	 */
	private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();

	/**
	 * The only request code onActivityResult acts on; results with any other code are ignored.
	 */
	private static final int REQUEST_SELECT_DISHES = 15;

	/**
	 * Position in dayList of the meal whose add button was last tapped; addReceiver uses it when
	 * the broadcast has no readable int index.
	 */
	private int selectedIndex;

	/* 接收广播，重新改变列表值 */
	private BroadcastReceiver addReceiver = new BroadcastReceiver() {

		// Appends one dish map to the meal_list of meal row index, replaces that row with a
		// rebuilt map, then rewraps dayList into weekData slot dayPosition.
		public void onReceive(Context context, Intent intent) {
			int index = intent.getIntExtra("index", selectedIndex);
			final Map models = readDishesMap(intent);
			// Drops the broadcast when the dish extra is missing or unreadable, when onCreate left
			// dayList unset, or when index is outside the meal rows.
			if (models == null || dayList == null || index < 0 || index >= dayList.size()) {
				return;
			}
			if (UpdateRecipeActivity.weekData.size() > 0) {
				List<Map> list = MapUtil.normalizeList((List) dayList.get(index).get("meal_list"));
				list.add(models);

				// Rebuilds the meal row from its string fields plus the enlarged dish list instead
				// of editing the old map.
				Map temp = new HashMap();
				temp.put("mid", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayList.get(index), "mid")));
				temp.put("name", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayList.get(index), "name")));
				temp.put("othername", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayList.get(index), "othername")));
				temp.put("begin_time", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayList.get(index), "begin_time")));
				temp.put("over_time", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayList.get(index), "over_time")));
				temp.put("show_time", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayList.get(index), "show_time")));
				temp.put("meal_list", list);

				// Removing and re-adding at the same index keeps row order, so adapter positions
				// still match meal rows.
				dayList.remove(index);
				dayList.add(index, temp);

				adapter.notifyDataSetChanged();

				/*
				 *所有菜单保存在weekData  
				 * 
				 */
				Map dayListMap = new HashMap();
				// Keeps the slot's date and week and points mdata at dayList, so weekData carries
				// the added dish.
				dayListMap.put("date", MapUtil.getOrEmpty(UpdateRecipeActivity.weekData.get(dayPosition), "date"));
				dayListMap.put("week", MapUtil.getOrEmpty(UpdateRecipeActivity.weekData.get(dayPosition), "week"));
				dayListMap.put("mdata", dayList);

				UpdateRecipeActivity.weekData.remove(dayPosition);
				UpdateRecipeActivity.weekData.add(dayPosition, dayListMap);
			}

		}
	};
	/**
	 * Friday's meal rows, each a map with mid, name, othername, begin_time, over_time, show_time
	 * and meal_list; it is the same list object held as mdata in weekData slot 4.
	 */
	private List<Map> dayList;

	/**
	 * Returns the dishesMap extra as a Map, or null when it is absent, of another type, or reading
	 * the extras throws a RuntimeException, so both receivers can return early instead of
	 * crashing.
	 */
	private static Map readDishesMap(Intent intent) {
		try {
			Serializable extra = intent.getSerializableExtra("dishesMap");
			return extra instanceof Map ? (Map) extra : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for registering receivers, building adapters and sending broadcasts while attached.
		this.activity = activity;
		/* 添加食谱 */
		IntentFilter intentFilter5 = new IntentFilter();
		intentFilter5.addAction("add.class.recipeFiveFragment");
		activity.registerReceiver(addReceiver, intentFilter5);

		/* 更新食谱 */
		IntentFilter intentFilter8 = new IntentFilter();
		intentFilter8.addAction("update.class.recipeFiveFragment");
		activity.registerReceiver(updateReceiver, intentFilter8);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.everyday_recipe_viewpager_lay, container, false);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		System.out.println("周五tempMap+++++++++++++++++++++++++" + dayList);

	}

	/*
	 * 第一次初始化fragment时调用，从weekData取出当天的菜单
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// dayList stays null when weekData is empty; otherwise weekData must hold at least five
		// entries so that slot dayPosition exists.
		if (UpdateRecipeActivity.weekData.size() > 0) {
			dayList = (List<Map>) UpdateRecipeActivity.weekData.get(dayPosition).get("mdata");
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
		listView.setCacheColorHint(getResources().getColor(R.color.cache_color_hint));
		listView.setDividerHeight(20);

		adapter = new RecipeListAdapter(activity);

		System.out.println("tempMap.size()++++++++++++++++++++++++++++" + dayList.size());

		// A non-empty dayList is shown as it is; an empty one is filled from the meal settings
		// below.
		if (dayList.size() > 0) {
			adapter.setItems(dayList);

		} else { // 每天的食谱是所有餐别的集合
			dayList.clear();
			Map temp = new HashMap();

			// This single empty list is stored as meal_list in every new meal row, so all rows
			// start out holding the same list object.
			List<Map> mealList = new ArrayList<Map>();
			for (int m = 0; m < UpdateRecipeActivity.mealSet.size(); m++) {
				// Only meals whose state is the string 1 get a row; e.g. with three entries in
				// mealSet of which two have state 1, dayList gets two rows.
				if ("1".equals(MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(m), "state"))) {

					Map mealListChild = new HashMap();
					mealListChild.put("mid", MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(m), "mid"));
					mealListChild.put("name", MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(m), "name"));
					mealListChild.put("othername", MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(m), "othername"));
					mealListChild.put("begin_time", MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(m), "begin_time"));
					mealListChild.put("over_time", MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(m), "over_time"));
					mealListChild.put("show_time", MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(m), "show_time"));
					mealListChild.put("meal_list", mealList);

					dayList.add(mealListChild);
				}

			}

			/*
			 * 把所有的菜单保存在weekData中，每项是当天的日期date、星期week和当天所有的菜单mdata
			 */
			temp.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(0), "date"));
			// Slots 0 to 6 are each replaced by a new map with the same date, week and mdata, so
			// weekData must hold at least seven entries here or get throws.
			temp.put("week", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(0), "week"));
			temp.put("mdata", UpdateRecipeActivity.weekData.get(0).get("mdata"));

			UpdateRecipeActivity.weekData.remove(0);
			UpdateRecipeActivity.weekData.add(0, temp);

			Map WeekList2 = new HashMap();
			WeekList2.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(1), "date"));
			WeekList2.put("week", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(1), "week"));
			WeekList2.put("mdata", UpdateRecipeActivity.weekData.get(1).get("mdata"));

			UpdateRecipeActivity.weekData.remove(1);
			UpdateRecipeActivity.weekData.add(1, WeekList2);

			Map WeekList3 = new HashMap();
			WeekList3.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(2), "date"));
			WeekList3.put("week", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(2), "week"));
			WeekList3.put("mdata", UpdateRecipeActivity.weekData.get(2).get("mdata"));

			UpdateRecipeActivity.weekData.remove(2);
			UpdateRecipeActivity.weekData.add(2, WeekList3);

			Map WeekList4 = new HashMap();
			WeekList4.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(3), "date"));
			WeekList4.put("week", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(3), "week"));
			WeekList4.put("mdata", UpdateRecipeActivity.weekData.get(3).get("mdata"));

			UpdateRecipeActivity.weekData.remove(3);
			UpdateRecipeActivity.weekData.add(3, WeekList4);

			Map WeekList5 = new HashMap();
			WeekList5.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(4), "date"));
			WeekList5.put("week", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(4), "week"));
			// Only Friday's slot takes the freshly built dayList as its mdata; the other days keep
			// their existing meal data.
			WeekList5.put("mdata", dayList);

			UpdateRecipeActivity.weekData.remove(4);
			UpdateRecipeActivity.weekData.add(4, WeekList5);

			Map WeekList6 = new HashMap();
			WeekList6.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(5), "date"));
			WeekList6.put("week", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(5), "week"));
			WeekList6.put("mdata", UpdateRecipeActivity.weekData.get(5).get("mdata"));

			UpdateRecipeActivity.weekData.remove(5);
			UpdateRecipeActivity.weekData.add(5, WeekList6);

			Map WeekList7 = new HashMap();
			WeekList7.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(6), "date"));
			WeekList7.put("week", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(6), "week"));
			WeekList7.put("mdata", UpdateRecipeActivity.weekData.get(6).get("mdata"));

			UpdateRecipeActivity.weekData.remove(6);
			UpdateRecipeActivity.weekData.add(6, WeekList7);

			adapter.setItems(dayList);
		}

		// The adapter is attached only after its items have been set on both branches.
		listView.setAdapter(adapter);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts on any result for this request that carries data, whatever resultCode is.
		switch (requestCode) {
		case REQUEST_SELECT_DISHES:
			super.onActivityResult(requestCode, resultCode, data);
			if (data != null) {
				selectedPositions = (ArrayList<Integer>) data.getExtras().get("list");

				// Sends one broadcast per chosen dish, each carrying only meal_name, meal_pic_id
				// and attachmentUrl taken from the dish map.
				for (int i = 0; i < selectedPositions.size(); i++) {
					int index = selectedPositions.get(i);
					Map models = new HashMap();
					models.put("meal_name", UpdateRecipeActivity.dishes.get(index).get("meal_name"));
					models.put("meal_pic_id", UpdateRecipeActivity.dishes.get(index).get("meal_pic_id"));
					models.put("attachmentUrl", UpdateRecipeActivity.dishes.get(index).get("attachmentUrl"));
					Intent intent = new Intent();
					intent.setAction("add.class.recipeFiveFragment");
					// index holds the whole position list, which getIntExtra in addReceiver cannot
					// read as an int, so it returns selectedIndex; e.g. tapping add on row 1 and
					// choosing dishes 3 and 7 sends two broadcasts, both appending to row 1.
					intent.putExtra("index", selectedPositions);
					intent.putExtra("dishesMap", (Serializable) models);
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
		// Unregisters the receivers registered in onAttach; unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered.
		activity.unregisterReceiver(addReceiver);
		activity.unregisterReceiver(updateReceiver);
		super.onDetach();
	}

	/**
	 * Views of one meal row; getView makes a fresh holder on every call.
	 */
	class ViewHolder {
		TextView nameView; // 餐别名称
		Button addButton; // 添加按钮
		ParentListView mealListView; // 显示餐别下的菜品
	}

	/**
	 * Shows one row per meal in dayList with its name, a nested list of its dishes and an add
	 * button.
	 */
	class RecipeListAdapter extends MapListAdapter {
		public RecipeListAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is never reused, so each row
			// gets its own holder and nested adapter.
			View v = inflater.inflate(R.layout.updaterecipe_list_item, null);
			ViewHolder tag = new ViewHolder();
			tag.nameView = (TextView) v.findViewById(R.id.tv_recipe_name);
			tag.addButton = (Button) v.findViewById(R.id.bt_recipe_add);
			// The row position stored as tag tells the click listener which meal row to add to.
			tag.addButton.setTag(position);
			tag.mealListView = (ParentListView) v.findViewById(R.id.recipe_listview);
			tag.mealListView.setTag(position);
			v.setTag(tag);

			tag = (ViewHolder) v.getTag();
			// The name is read from the adapter's items, while the dishes are read from dayList at
			// the same position.
			String name = MapUtil.getStringOrEmpty(items.get(position), "name");

			tag.nameView.setText(name);

			/** 初始化该餐别下的菜品列表 */
			List<Map> mealList = MapUtil.normalizeList((List) dayList.get(position).get("meal_list"));

			RecipeMealAdapter adapter = new RecipeMealAdapter(activity, mealList, position, dayPosition);
			tag.mealListView.setAdapter(adapter);

			tag.addButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Records the tapped row for addReceiver and clears earlier selections before
					// opening the chooser.
					selectedIndex = (Integer) v.getTag();
					selectedPositions.clear();
					// 把食谱添加到当天的餐别中
					if (UpdateRecipeActivity.dishes.size() > 0) {
						ActivityNavigator.openChooseRecipe(FridayRecipeFragment.this, name);
					} else {
						ToastUtils.showLong(activity, "请先在后台网站添加食品库");
					}

				}
			});

			return v;
		}
	}

	/* 更新广播，重新改变列表值 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		// Replaces the dish at indexAdapter in meal row index with the received map; both indexes
		// default to 0 when absent. Unlike addReceiver, it does not rewrite the weekData slot.
		public void onReceive(Context context, Intent intent) {
			int index = intent.getIntExtra("index", 0);
			int indexAdapter = intent.getIntExtra("indexAdapter", 0);
			Map models = readDishesMap(intent);
			if (models == null || dayList == null || index < 0 || index >= dayList.size()) {
				return;
			}
			if (UpdateRecipeActivity.weekData.size() > 0) {
				// 把map中List集合改变之后再添加进去
				List<Map> list = MapUtil.normalizeList((List) dayList.get(index).get("meal_list"));
				// An out-of-range dish index ends the call with nothing changed.
				if (indexAdapter < 0 || indexAdapter >= list.size()) {
					return;
				}
				// Removing and re-adding at indexAdapter keeps the dish's place; e.g. with dishes
				// A, B, C and indexAdapter 1, the list becomes A, new, C.
				list.remove(indexAdapter);
				list.add(indexAdapter, models);

				Map temp = new HashMap();

				temp.put("mid", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayList.get(index), "mid")));
				temp.put("name", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayList.get(index), "name")));
				temp.put("othername", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayList.get(index), "othername")));
				temp.put("begin_time", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayList.get(index), "begin_time")));
				temp.put("over_time", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayList.get(index), "over_time")));
				temp.put("show_time", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayList.get(index), "show_time")));

				temp.put("meal_list", list);

				dayList.remove(index);
				dayList.add(index, temp);

				adapter.notifyDataSetChanged();

			}

		}
	};

}
