/*
 * Shows and edits the meals for one day of a week recipe held in the static
 * UpdateRecipeActivity.weekData, using slot index 2. onCreate takes that day's "mdata" list as
 * dayList, and onViewCreated lists it. If it is empty, onViewCreated first fills it with the
 * enabled meal slots from mealSet. Tapping a slot's add button opens a dish chooser.
 * onActivityResult then sends one "add" broadcast per chosen dish, and addReceiver appends each
 * dish to that slot. updateReceiver swaps out one dish and writes the day back into weekData. Both
 * receivers live from onAttach to onDetach.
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

public class RecipeThreeFragment extends Fragment {

	public static final String TAG = "RecipeThreeFragment";
	/**
	 * Position of this day inside UpdateRecipeActivity.weekData; onCreate, the meal adapters and
	 * updateReceiver all index weekData with it.
	 */
	private int dayIndex=2;
	private ListView listView;
	protected Activity activity;
	private RecipeDayAdapter adapter;
	private static final int REQUEST_CODE_SELECT = 15;
	/**
	 * The day's meal slots, each a map with mid, name, othername, time fields and a "meal_list" of
	 * dishes. It is the same list object stored as this day's "mdata", so in-place edits are also
	 * seen through weekData.
	 */
	private List<Map> dayList;
	/**
	 * Row of the add button tapped last; addReceiver falls back to it when the broadcast carries
	 * no int "index".
	 */
	private int selectedIndex;
	private ArrayList<Integer> selectedIndexes = new ArrayList<Integer>();

	@SuppressLint("NewApi")
	@Override
	public void onAttach(Activity activity) {
		// Receivers are registered here and unregistered in onDetach, so broadcasts only reach
		// this fragment while it is attached.
		super.onAttach(activity);
		this.activity = activity;
		/*注册添加广播*/
		IntentFilter filter = new IntentFilter();


		// onActivityResult sends this action to the fragment's own addReceiver.
		filter.addAction("add.class.recipeThreeFragment");  
		activity.registerReceiver(addReceiver, filter);

		/*注册更新菜品广播*/
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("update.class.recipeThreeFragment");
		activity.registerReceiver(updateReceiver, filter1);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView= inflater.inflate(R.layout.everyday_recipe_viewpager_lay,
				container, false);
		return mView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		listView = (ListView) view.findViewById(R.id.lv_everday_recipe);
		listView.setCacheColorHint(getResources().getColor(
				R.color.cache_color_hint));
		listView.setDividerHeight(20);
		adapter = new RecipeDayAdapter(activity);
		// dayList is only set in onCreate when weekData is non-empty. This branch also needs at
		// least seven weekData entries, because it reads indexes 0 to 6.
		if(dayList.size()>0){
			adapter.setItems(dayList);
		}else{
			// No saved meals yet: build the enabled meal slots as this day's meals; the other days keep theirs
			dayList.clear();
			Map map;
			List<Map> mealList = new ArrayList<Map>();
			// Only slots whose "state" is "1" become rows. Each starts with an empty "meal_list"
			// that dishes are appended to later.
			for(int i = 0; i<UpdateRecipeActivity.mealSet.size();i++){    	
				if("1".equals(MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(i),"state"))){

					map = new HashMap<String, Object>();
					map.put("mid", MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(i),"mid"));  
					map.put("name", MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(i), "name"));  
					map.put("othername", MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(i),"othername"));
					map.put("begin_time", MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(i), "begin_time"));
					map.put("over_time", MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(i), "over_time"));
					map.put("show_time", MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(i), "show_time"));
					map.put("meal_list", new ArrayList<Map>()); 
					dayList.add(map);
				}
			}
			// Each of the seven day entries is replaced by a fresh map holding the same date, week
			// and mdata. Index 2 is the exception: its mdata becomes dayList, which links the new
			// rows to weekData.
			map = new HashMap<String, Object>();
			map.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(0), "date"));  
			map.put("week", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(0), "week"));  
			map.put("mdata", UpdateRecipeActivity.weekData.get(0).get("mdata"));
			UpdateRecipeActivity.weekData.remove(0);
			UpdateRecipeActivity.weekData.add(0,map);

			Map map1= new HashMap<String, Object>();
			map1.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(1), "date"));  
			map1.put("week", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(1), "week"));  
			map1.put("mdata", UpdateRecipeActivity.weekData.get(1).get("mdata"));
			UpdateRecipeActivity.weekData.remove(1);
			UpdateRecipeActivity.weekData.add(1,map1);

			Map map2= new HashMap<String, Object>();
			map2.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(2), "date"));  
			map2.put("week", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(2), "week"));  
			map2.put("mdata", dayList);
			UpdateRecipeActivity.weekData.remove(2);
			UpdateRecipeActivity.weekData.add(2,map2);

			Map map3= new HashMap<String, Object>();
			map3.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(3), "date"));  
			map3.put("week", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(3), "week"));  
			map3.put("mdata", UpdateRecipeActivity.weekData.get(3).get("mdata"));
			UpdateRecipeActivity.weekData.remove(3);
			UpdateRecipeActivity.weekData.add(3,map3);

			Map map4= new HashMap<String, Object>();
			map4.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(4), "date"));  
			map4.put("week", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(4), "week"));  
			map4.put("mdata", UpdateRecipeActivity.weekData.get(4).get("mdata"));
			UpdateRecipeActivity.weekData.remove(4);
			UpdateRecipeActivity.weekData.add(4,map4);

			Map map5= new HashMap<String, Object>();
			map5.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(5), "date"));  
			map5.put("week", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(5), "week"));  
			map5.put("mdata", UpdateRecipeActivity.weekData.get(5).get("mdata"));
			UpdateRecipeActivity.weekData.remove(5);
			UpdateRecipeActivity.weekData.add(5,map5);

			Map map6= new HashMap<String, Object>();
			map6.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(6), "date"));  
			map6.put("week", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(6), "week"));  
			map6.put("mdata", UpdateRecipeActivity.weekData.get(6).get("mdata"));
			UpdateRecipeActivity.weekData.remove(6);
			UpdateRecipeActivity.weekData.add(6,map6);
			// Only reached after the seven entries are rebuilt, so the adapter and weekData share
			// the same slot list.
			adapter.setItems(dayList);

		}

		listView.setAdapter(adapter);

	}
	@Override
	public void onResume() {
		super.onResume();
		// Debug print of the current slots to standard output.
		System.out.println("周三tempMap+++++++++++++++++++++++++"+dayList);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Takes a reference, not a copy, so later edits to dayList change weekData's entry for
		// this day.
		if(UpdateRecipeActivity.weekData.size()>0){
			dayList = (List<Map>) UpdateRecipeActivity.weekData.get(dayIndex).get("mdata");
		}
		
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the dish-chooser result (request code 15) is handled; any other code is ignored.
		switch (requestCode) {
		case REQUEST_CODE_SELECT:  
			super.onActivityResult(requestCode, resultCode, data);  
			if(data != null){ 
				
				// "list" holds positions into UpdateRecipeActivity.dishes, e.g. [0, 3] for the
				// first and fourth dish.
				selectedIndexes = (ArrayList<Integer>) data.getExtras().get("list");
				for(int i=0;i<selectedIndexes.size();i++){
					int num = selectedIndexes.get(i);
					// Only the dish's name, picture id and attachment URL are carried over into
					// the meal list.
					Map map = new HashMap<String, Object>();

					map.put("meal_name", UpdateRecipeActivity.dishes.get(num).get("meal_name"));  
					map.put("meal_pic_id", UpdateRecipeActivity.dishes.get(num).get("meal_pic_id"));  
					map.put("attachmentUrl", UpdateRecipeActivity.dishes.get(num).get("attachmentUrl"));
					Intent intentAdd = new Intent();  
					intentAdd.setAction("add.class.recipeThreeFragment");  
					intentAdd.putExtra("index", selectedIndexes);
					intentAdd.putExtra("dishesMap", (Serializable) map);
					// One broadcast per chosen dish, so choosing 3 dishes appends 3 entries to the
					// tapped slot, in list order. The "index" extra here is an ArrayList rather
					// than an int.
					activity.sendBroadcast(intentAdd);  
				}
			} 
			break;  
		default:  
			break;  
		}  
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	
	@SuppressLint("NewApi")
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		// Pairs with the registrations in onAttach; unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		activity.unregisterReceiver(addReceiver);
		activity.unregisterReceiver(updateReceiver);
		super.onDetach();
	}

	/**
	 * Appends the broadcast dish to one slot's "meal_list" and redraws the list.
	 */
	private BroadcastReceiver addReceiver = new BroadcastReceiver() {  

		@Override  
		public void onReceive(Context context, Intent intent) { 
			Map lm = readDishesMap(intent);
			if (lm == null) {
				return;
			}
			// A non-int "index" extra, such as the list sent by onActivityResult, makes
			// getIntExtra return the default. The slot is then selectedIndex, the row whose add
			// button was tapped.
			int indexNum = intent.getIntExtra("index", selectedIndex);
			// Out-of-range or missing data drops the broadcast instead of throwing.
			if (dayList == null || indexNum < 0 || indexNum >= dayList.size()) {
				return;
			}
			if (UpdateRecipeActivity.weekData.size() > 0) {

				// The dish list is re-read from the slot at broadcast time, so repeated broadcasts
				// keep adding to the same list.
				List<Map> setMealList = MapUtil.normalizeList((List<Map>) dayList.get(indexNum).get("meal_list"));

				setMealList.add(lm);

				// Rebuilds the slot map with its text fields passed through stripDecimal and the
				// grown dish list. It then replaces the slot at the same position so the row keeps
				// its place.
				Map tempMap = new HashMap();
				tempMap.put("mid",StringUtils2.stripDecimal( MapUtil.getStringOrEmpty(dayList.get(indexNum), "mid")));   
				tempMap.put("name", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayList.get(indexNum), "name")));  
				tempMap.put("othername", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayList.get(indexNum), "othername")));
				tempMap.put("begin_time", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayList.get(indexNum), "begin_time")));
				tempMap.put("over_time", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayList.get(indexNum), "over_time")));
				tempMap.put("show_time", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayList.get(indexNum), "show_time")));

				tempMap.put("meal_list", setMealList);

				dayList.remove(indexNum);
				dayList.add(indexNum, tempMap);

				adapter.notifyDataSetChanged();
			}  
		}  
	};
	/**
	 * Returns null when the extra is missing or not a Map, or when reading it throws a
	 * RuntimeException. Both receivers then ignore the broadcast.
	 */
	private static Map readDishesMap(Intent intent) {
		try {
			Serializable value = intent.getSerializableExtra("dishesMap");
			return value instanceof Map ? (Map) value : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	class ViewHolder {
		TextView nameText;
		Button addButton;
		ParentListView mealListView;

	}

	/**
	 * Renders one row per meal slot, with a nested list of the slot's dishes and an add button.
	 */
	class RecipeDayAdapter extends MapListAdapter {

		public RecipeDayAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call and ignores convertView, so no holder is reused.
			convertView = inflater.inflate(R.layout.updaterecipe_list_item, null);
			ViewHolder holder = new ViewHolder();

			holder.nameText = (TextView) convertView
					.findViewById(R.id.tv_recipe_name);
			holder.addButton = (Button) convertView
					.findViewById(R.id.bt_recipe_add);
			// The row position stored as a tag is read back in onClick to know which slot is being
			// added to.
			holder.addButton.setTag(position);
			holder.mealListView = (ParentListView) convertView
					.findViewById(R.id.recipe_listview);
			holder.mealListView.setTag(position);
			convertView.setTag(holder);

			final ViewHolder vh = (ViewHolder) convertView.getTag();
			String mealTime = MapUtil.getStringOrEmpty(items.get(position), "name");
			vh.nameText.setText(mealTime);

			// Dishes come from dayList at the same position as the slot row. The nested adapter
			// also gets the row position and dayIndex.
			List<Map> setMealList = MapUtil.normalizeList((List<Map>) dayList.get(position).get("meal_list"));
			RecipeMealAdapter mealAdapter = new RecipeMealAdapter(activity,setMealList,position,dayIndex);
			vh.mealListView.setAdapter(mealAdapter);

			vh.addButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Resets selectedIndexes so each chooser result starts from an empty
					// selection.
					selectedIndex = (Integer) v.getTag();
					selectedIndexes.clear();
					// The chooser is opened only when the dish catalogue is non-empty. Otherwise a
					// toast asks the user to add dishes on the back-end site first.
					if(UpdateRecipeActivity.dishes.size()>0){
						ActivityNavigator.openChooseRecipe(RecipeThreeFragment.this, mealTime);
					}else{
						ToastUtils.showLong(activity, "请先在后台网站添加食品库");
					}
				}
			});
			return convertView;
		}
	}

	/**
	 * Replaces one dish in one slot. "index" picks the slot and "indexAdapter" the dish position,
	 * both defaulting to 0. It then writes the whole day back into weekData.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {  
		@Override  
		public void onReceive(Context context, Intent intent) { 
			Map lm = readDishesMap(intent);
			if (lm == null) {
				return;
			}
			int indexNum = intent.getIntExtra("index", 0);  
			int indexAdapter = intent.getIntExtra("indexAdapter", 0);
			if (dayList == null || indexNum < 0 || indexNum >= dayList.size()) {
				return;
			}
			if (UpdateRecipeActivity.weekData.size() > 0) {

				List<Map> setMealList = MapUtil.normalizeList((List<Map>) dayList.get(indexNum).get("meal_list"));
				// The dish position must already exist; an out-of-range one drops the broadcast,
				// so this never appends.
				if (indexAdapter < 0 || indexAdapter >= setMealList.size()) {
					return;
				}
				// Remove then add at the same index keeps the other dishes in order, e.g.
				// replacing position 1 of [a, b, c] gives [a, new, c].
				setMealList.remove(indexAdapter);
				setMealList.add(indexAdapter, lm);

				Map tempMap = new HashMap();
				tempMap.put("mid",StringUtils2.stripDecimal( MapUtil.getStringOrEmpty(dayList.get(indexNum), "mid")));   
				tempMap.put("name", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayList.get(indexNum), "name")));  
				tempMap.put("othername", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayList.get(indexNum), "othername")));
				tempMap.put("begin_time", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayList.get(indexNum), "begin_time")));
				tempMap.put("over_time", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayList.get(indexNum), "over_time")));
				tempMap.put("show_time", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayList.get(indexNum), "show_time")));

				tempMap.put("meal_list", setMealList);

				dayList.remove(indexNum);
				dayList.add(indexNum, tempMap);

				adapter.notifyDataSetChanged();
				// A new day map with the same date and week and this dayList as mdata replaces
				// weekData's entry for this day.
				Map tempDayMap = new HashMap();
				tempDayMap.put("date", MapUtil.getOrEmpty(UpdateRecipeActivity.weekData.get(dayIndex), "date"));
				tempDayMap.put("week", MapUtil.getOrEmpty(UpdateRecipeActivity.weekData.get(dayIndex), "week"));
				tempDayMap.put("mdata", dayList);
				UpdateRecipeActivity.weekData.remove(dayIndex);
				UpdateRecipeActivity.weekData.add(dayIndex, tempDayMap);

			}  

		}
	};

}
