/*
 * Shows and edits the meals of one day of a weekly recipe: the entry at dayIndex 1 of the shared
 * static list UpdateRecipeActivity.weekData. onCreate takes that day's meal list, and
 * onViewCreated either shows it or, when it is empty, seeds one empty meal per enabled mealSet
 * entry and rewrites all seven weekData entries. Each meal row's add button records the meal
 * position and opens the dish chooser. onActivityResult turns the picked dish positions into add
 * broadcasts, which a receiver registered in onAttach and removed in onDetach appends to that
 * meal; a second receiver replaces one dish, and both rebuild the meal map and refresh the list.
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

public class EverydayRecipeFragment2 extends Fragment{
    public  static  final  String TAG = "RecipeTwoFragment";

    protected Activity activity;
    /**
     * Position of this fragment's day within UpdateRecipeActivity.weekData; onCreate and the add
     * receiver read and rewrite that entry, and each row's RecipeMealAdapter is given it too.
     */
    private  int dayIndex = 1;//第几天
    private ListView listView;
    private RecipeAdapter adapter;
    /**
     * Meal maps with mid, name, othername, begin_time, over_time, show_time and meal_list. When
     * read from weekData in onCreate or stored there later, this is the same list object as that
     * entry's mdata, so in-place edits show up in weekData too.
     */
    private List<Map> meals;

    /**
     * Positions into UpdateRecipeActivity.dishes returned by the chooser; cleared on each add
     * click and replaced in onActivityResult.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
    private static final int REQUEST_SELECT_DISHES = 0x000f;
    /**
     * Row of the meal whose add button was last tapped; the add receiver falls back to it when the
     * intent yields no int "index".
     */
    private int selectedIndex;//点击的是第几餐

    /**
     * Handles the add action: appends one dish map to the meal's meal_list, swaps in a rebuilt
     * meal map, refreshes the list, then writes a new weekData entry for dayIndex with the same
     * date and week plus meals.
     */
    private BroadcastReceiver addDishReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            int index = arg1.getIntExtra("index", selectedIndex);//第几餐
            Map dishesMap = readDishesMap(arg1);
            // Drops broadcasts without a Map extra or with an index outside meals, e.g. index 3
            // when only three meals exist.
            if(dishesMap == null || meals == null || index < 0 || index >= meals.size()){
                return;
            }

            // Nothing changes while weekData is empty; reading weekData.get(dayIndex) below needs
            // at least two entries.
            if(UpdateRecipeActivity.weekData.size() > 0){
                //第几餐的meal_list:存放的菜数据
                List<Map> mdatas = MapUtil.normalizeList((List) meals.get(index).get("meal_list"));

                mdatas.add(dishesMap);
                Map<String,Object> tempMap = new HashMap<String,Object>();

                // Each scalar field of the old meal is passed through StringUtils2.stripDecimal
                // into a fresh map, which then takes the old map's position so row order is kept.
                tempMap.put("mid", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(meals.get(index),"mid")));// mid
                tempMap.put("name", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(meals.get(index), "name")));
                tempMap.put("othername", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(meals.get(index),"othername")));
                tempMap.put("begin_time", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(meals.get(index),"begin_time")));
                tempMap.put("over_time", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(meals.get(index), "over_time")));
                tempMap.put("show_time", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(meals.get(index), "show_time")));

                tempMap.put("meal_list",mdatas);

                meals.remove(index);
                meals.add(index,tempMap);
                adapter.notifyDataSetChanged();

                //周二的数据
                Map<String,Object> tempK = new HashMap<String,Object>();
                // Rebuilds this day's weekData entry from its existing date and week and the
                // current meals list, at the same position.
                tempK.put("date", MapUtil.getOrEmpty(UpdateRecipeActivity.weekData.get(dayIndex),"date"));
                tempK.put("week", MapUtil.getOrEmpty(UpdateRecipeActivity.weekData.get(dayIndex),"week"));
                tempK.put("mdata", meals);
                UpdateRecipeActivity.weekData.remove(dayIndex);
                UpdateRecipeActivity.weekData.add(dayIndex,tempK);
            }
        }

    };

    /**
     * Handles the update action: replaces the dish at indexAdapter within meal index, both
     * defaulting to 0 when absent. It does not rebuild the weekData entry; changes reach it only
     * when meals is the same list object as that entry's mdata.
     */
    private BroadcastReceiver updateDishReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            int index = arg1.getIntExtra("index",0);//第几餐
            int indexAdapter = arg1.getIntExtra("indexAdapter", 0);
            Map dishesMap = readDishesMap(arg1);//替换第几餐中的第几个item的数据
            if(dishesMap == null || meals == null || index < 0 || index >= meals.size()){
                return;
            }
            if(UpdateRecipeActivity.weekData.size() > 0){
                //第几餐的meal_list:存放的菜数据
                List<Map> mdatas = MapUtil.normalizeList((List) meals.get(index).get("meal_list"));
                // An out-of-range dish position ends the call before anything changes, e.g.
                // indexAdapter 2 for a meal with two dishes.
                if(indexAdapter < 0 || indexAdapter >= mdatas.size()){
                    return;
                }

                mdatas.remove(indexAdapter);
                mdatas.add(indexAdapter,dishesMap);
                Map<String,Object> tempMap = new HashMap<String, Object>();

                tempMap.put("mid",StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(meals.get(index), "mid")));
                tempMap.put("name", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(meals.get(index), "name")));
                tempMap.put("othername", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(meals.get(index),"othername")));
                tempMap.put("begin_time", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(meals.get(index),"begin_time")));
                tempMap.put("over_time", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(meals.get(index), "over_time")));
                tempMap.put("show_time", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(meals.get(index), "show_time")));

                tempMap.put("meal_list",mdatas);

                meals.remove(index);
                meals.add(index,tempMap);
                adapter.notifyDataSetChanged();

            }
        }

    };

    /**
     * Returns the dishesMap extra only when it is a Map; a missing or other-typed extra, or a
     * runtime error while reading it, gives null, which both receivers treat as a broadcast to
     * ignore.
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
        this.activity = activity;
        IntentFilter filter= new IntentFilter();
        filter.addAction("add.class.recipeTwoFragment");
        // The receivers stay registered from attach to detach, even while no view exists; onDetach
        // unregisters both on this same activity.
        activity.registerReceiver(addDishReceiver, filter);

        IntentFilter filter2= new IntentFilter();
        filter2.addAction("update.class.recipeTwoFragment");
        activity.registerReceiver(updateDishReceiver, filter2);
    }

    @Override
    public View onCreateView(LayoutInflater arg0, ViewGroup arg1, Bundle arg2) {
        View view = arg0.inflate(R.layout.everyday_recipe_viewpager_lay, arg1,false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Prints the current meals list to standard output on every resume; no state changes.
        System.out.println("周二tempMap+++++++++++++++++++++++++"+meals);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes this day's meal list straight from weekData with a cast only, so edits to meals
        // also change weekData; a new empty list is used when weekData is empty or the entry has
        // no mdata.
        if(UpdateRecipeActivity.weekData.size() > 0){
            meals = (List<Map>) UpdateRecipeActivity.weekData.get(dayIndex).get("mdata");
        }
        if(meals == null){
            meals = new ArrayList<Map>();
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
        adapter = new RecipeAdapter(activity);
        // Stored meals are shown as they are when there are any or when no week is loaded;
        // otherwise an empty day in a loaded week is seeded from the meal settings.
        if(meals.size() > 0 || UpdateRecipeActivity.weekData.size() == 0){
            adapter.setItems(meals);
        }else{
            meals.clear();
            Map <String,Object> map = new HashMap<String,Object>();
            // Every mealSet entry whose state is "1" becomes one meal with an empty meal_list, in
            // mealSet order; e.g. settings with states 1, 0, 1 give two meals.
            for (int j = 0; j < UpdateRecipeActivity.mealSet.size(); j++) {
                if("1".equals(MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(j),"state"))){
                    List<Map> lsMap = new ArrayList<Map>();
                    Map<String, Object> tempMap = new HashMap<String, Object>();
                    tempMap.put("mid", MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(j),"mid"));
                    tempMap.put("name", MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(j), "name"));
                    tempMap.put("othername", MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(j),"othername"));
                    tempMap.put("begin_time", MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(j),"begin_time"));
                    tempMap.put("over_time", MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(j), "over_time"));
                    tempMap.put("show_time", MapUtil.getStringOrEmpty(UpdateRecipeActivity.mealSet.get(j), "show_time"));
                    tempMap.put("meal_list",lsMap);
                    meals.add(tempMap);
                }
            }
            // Entries 0 to 6 of weekData are each replaced by a new map keeping date, week and
            // mdata; only entry 1 gets meals as its mdata, so this branch needs at least seven
            // entries.
            map.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(0),"date"));
            map.put("week",MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(0),"week"));
            map.put("mdata",UpdateRecipeActivity.weekData.get(0).get("mdata"));
            UpdateRecipeActivity.weekData.remove(0);
            UpdateRecipeActivity.weekData.add(0,map);

            Map <String,Object> map1 = new HashMap<String,Object>();
            map1.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(1),"date"));
            map1.put("week",MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(1),"week"));
            map1.put("mdata",meals);
            UpdateRecipeActivity.weekData.remove(1);
            UpdateRecipeActivity.weekData.add(1,map1);

            Map <String,Object> map2 = new HashMap<String,Object>();
            map2.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(2),"date"));
            map2.put("week",MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(2),"week"));
            map2.put("mdata",UpdateRecipeActivity.weekData.get(2).get("mdata"));
            UpdateRecipeActivity.weekData.remove(2);
            UpdateRecipeActivity.weekData.add(2,map2);

            Map <String,Object> map3 = new HashMap<String,Object>();
            map3.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(3),"date"));
            map3.put("week",MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(3),"week"));
            map3.put("mdata",UpdateRecipeActivity.weekData.get(3).get("mdata"));
            UpdateRecipeActivity.weekData.remove(3);
            UpdateRecipeActivity.weekData.add(3,map3);

            Map <String,Object> map4 = new HashMap<String,Object>();
            map4.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(4),"date"));
            map4.put("week",MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(4),"week"));
            map4.put("mdata",UpdateRecipeActivity.weekData.get(4).get("mdata"));
            UpdateRecipeActivity.weekData.remove(4);
            UpdateRecipeActivity.weekData.add(4,map4);

            Map <String,Object> map5 = new HashMap<String,Object>();
            map5.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(5),"date"));
            map5.put("week",MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(5),"week"));
            map5.put("mdata",UpdateRecipeActivity.weekData.get(5).get("mdata"));
            UpdateRecipeActivity.weekData.remove(5);
            UpdateRecipeActivity.weekData.add(5,map5);

            Map <String,Object> map6 = new HashMap<String,Object>();
            map6.put("date", MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(6),"date"));
            map6.put("week",MapUtil.getStringOrEmpty(UpdateRecipeActivity.weekData.get(6),"week"));
            map6.put("mdata",UpdateRecipeActivity.weekData.get(6).get("mdata"));
            UpdateRecipeActivity.weekData.remove(6);
            UpdateRecipeActivity.weekData.add(6,map6);

            // The adapter gets the seeded list, which is now also entry 1's mdata.
            adapter.setItems(meals);
        }
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_SELECT_DISHES is handled, and super is called only in that case; resultCode
        // is not checked, so any returned data carrying "list" is applied.
        switch (requestCode) {
            case REQUEST_SELECT_DISHES:
                super.onActivityResult(requestCode, resultCode, data);
                if (data != null) {
                    selectedPositions = (ArrayList<Integer>) data.getExtras().get("list");
                    if (selectedPositions.size()  > 0) {
                        // Each selected position in UpdateRecipeActivity.dishes yields one map
                        // with meal_name, meal_pic_id and attachmentUrl and one add broadcast, so
                        // picking positions 0 and 4 appends two dishes in that order.
                        for (int j = 0; j < selectedPositions.size(); j++) {
                                int temp = selectedPositions.get(j);
                                Map<String, Object> tempMap = new HashMap<String, Object>();
                                tempMap.put("meal_name", UpdateRecipeActivity.dishes.get(temp).get("meal_name"));
                                tempMap.put("meal_pic_id", UpdateRecipeActivity.dishes.get(temp).get("meal_pic_id"));
                                tempMap.put("attachmentUrl",UpdateRecipeActivity.dishes.get(temp).get("attachmentUrl"));

                                Intent inent = new Intent();
                                inent.setAction("add.class.recipeTwoFragment");
                                // The add receiver reads "index" with getIntExtra; since this
                                // extra holds the position list, it gets the default,
                                // selectedIndex, the meal whose add button was tapped.
                                inent.putExtra("index", selectedPositions); //第几餐
                                inent.putExtra("dishesMap", (Serializable) tempMap);
                                activity.sendBroadcast(inent);
                        }
                    }
                }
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
        // Unregisters both receivers registered in onAttach on the same activity, before the
        // fragment is detached.
        activity.unregisterReceiver(addDishReceiver);
        activity.unregisterReceiver(updateDishReceiver);
        super.onDetach();
    }

    class RecipeViewHolder{
        TextView nameView;
        Button  addButton;
        ParentListView mealListView;
    }

    /**
     * One row per meal: the meal name, an add button and a nested ParentListView of its dishes,
     * fed by a RecipeMealAdapter given the meal's dish list, its position and dayIndex.
     */
    class RecipeAdapter extends MapListAdapter {
        public RecipeAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so each holder
            // and nested adapter is built fresh.
            convertView = inflater.inflate(R.layout.updaterecipe_list_item, null);
            RecipeViewHolder viewHolder = new RecipeViewHolder();
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_recipe_name);
            viewHolder.addButton = (Button) convertView.findViewById(R.id.bt_recipe_add);
            // The row position is stored as the button tag and read back in onClick to set
            // selectedIndex.
            viewHolder.addButton.setTag(position);
            viewHolder.mealListView = (ParentListView) convertView.findViewById(R.id.recipe_listview);
            viewHolder.mealListView.setTag(position);
            convertView.setTag(viewHolder);

            viewHolder = (RecipeViewHolder) convertView.getTag();
            String name = MapUtil.getStringOrEmpty(items.get(position),"name");

            viewHolder.nameView.setText(name);
            List<Map> rList = MapUtil.normalizeList((List) meals.get(position).get("meal_list"));
            //每一餐的数据(每餐显示每餐的listview及数据)
            RecipeMealAdapter mealAdapter = new RecipeMealAdapter(activity,rList,(Integer)position,dayIndex);
            viewHolder.mealListView.setAdapter(mealAdapter);

            viewHolder.addButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // A click records which meal gets dishes and clears old picks; the chooser
                    // opens only when UpdateRecipeActivity.dishes is non-empty, otherwise a long
                    // toast asks that the food library be filled in on the back-end site first.
                    selectedIndex = (Integer)v.getTag();
                    selectedPositions.clear();
                    if(UpdateRecipeActivity.dishes.size() > 0){
                        ActivityNavigator.openChooseRecipe(EverydayRecipeFragment2.this, name);
                    }else{
                        ToastUtils.showLong(activity, "请先在后台网站添加食品库");
                    }
                }

            });

            return convertView;
        }
    }
}
