/*
 * Shows and edits entry 0 of the shared static list UpdateWorkPlanActivity.workPlanDays as morning
 * and afternoon rows, each holding a nested list of schoolbook maps. onCreate takes that entry's
 * "mdata" list by reference. onViewCreated fills the list with two blank rows when it is empty or
 * its first row lacks an "ampm" key, then rewrites entries 0 to 6 in place. The adapter binds each
 * row to a nested WorkPlanItemAdapter. The add button's click handler appends a blank schoolbook
 * map to a row and writes the row and the day back into workPlanDays, so workPlanDays must be
 * filled before this fragment is created.
 */
package com.zalveno.ztteacher.fragment.workplan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.adapter.WorkPlanItemAdapter;
import com.zalveno.ztteacher.activity.UpdateWorkPlanActivity;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.StringUtils2;
import com.zalveno.ztteacher.view.ParentListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkPlanOneFragment extends Fragment {
    public static final String TAG = "WorkPlanOneFragment";

    /**
     * Host activity, saved in onAttach. It is the context for this fragment's adapter and for
     * every nested WorkPlanItemAdapter, so it must be set before onViewCreated runs.
     */
    protected Activity activity;
    private ListView listView;
    private WorkPlanOneAdapter adapter;
    /**
     * The same List object as workPlanDays.get(dayIndex).get("mdata"), obtained by a cast and not
     * copied. onViewCreated clears and refills it in place and the click handler replaces its
     * rows, so those edits appear in the shared entry. Each element is a row map with "ampm" and
     * "schoolbook_list".
     */
    private List<Map> dayList;
    /**
     * Fixed position of this page's day in workPlanDays. It picks the entry read in onCreate and
     * the entry the click handler replaces, and it is passed to every nested WorkPlanItemAdapter.
     */
    private int dayIndex = 0;

    @SuppressLint("NewApi")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain lv_everday_recipe, which onViewCreated looks up.
        View view = inflater.inflate(R.layout.everyday_recipe_viewpager_lay, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only logs the current rows to standard output under a day label; nothing is changed.
        System.out.println("周一tempMap+++++++++++++++++++++++++" + dayList);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onViewCreated, so dayList is set by the time rows are built. workPlanDays
        // needs an entry at dayIndex whose "mdata" is a List; if "mdata" is null, dayList stays
        // null and the size() call in onViewCreated throws.
        dayList = (List) UpdateWorkPlanActivity.workPlanDays.get(dayIndex).get("mdata");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onDestroy() {
        super.onDestroy();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) view.findViewById(R.id.lv_everday_recipe);
        listView.setCacheColorHint(this.getResources().getColor(
                R.color.cache_color_hint));
        listView.setDividerHeight(20);

        // One adapter per view; in every branch below, its rows come from dayList through
        // setItems.
        adapter = new WorkPlanOneAdapter(activity);

        //判断周几是否有值
        if (dayList.size() > 0) {
            if (dayList.get(0).containsKey("ampm")) {
                adapter.setItems(dayList);
            } else {//没有值
                // Clearing in place, rather than assigning a new list, keeps dayList the same
                // object that entry 0 already holds as "mdata".
                dayList.clear();

                Map lessionMap = new HashMap();
                List schoolbookList = new ArrayList();

                Map amMap = new HashMap();
                Map pmMap = new HashMap();


                // Row 0 is the morning row and row 1 the afternoon row; getView labels each row by
                // this "ampm" value.
                amMap.put("ampm", "am");
                amMap.put("schoolbook_list", schoolbookList);
                dayList.add(amMap);

                pmMap.put("ampm", "pm");
                pmMap.put("schoolbook_list", schoolbookList);
                dayList.add(pmMap);

                // Entries 0 through 6 are each rebuilt from their own date and week, read as
                // strings that are empty when absent, with its own mdata (dayList for this page's
                // day). workPlanDays must therefore hold at least seven entries.
                lessionMap.put("date", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(0), "date"));
                lessionMap.put("week", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(0), "week"));
                lessionMap.put("mdata", dayList);
                // A remove followed by an add at the same index replaces the entry without
                // shifting the others, so indexes 1 to 6 still hold the same days.
                UpdateWorkPlanActivity.workPlanDays.remove(0);
                UpdateWorkPlanActivity.workPlanDays.add(0, lessionMap);

                Map mondayMap = new HashMap();
                mondayMap.put("date", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(1), "date"));
                mondayMap.put("week", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(1), "week"));
                // The other days keep their "mdata" list by reference, so anything that already
                // holds that list still shares it with the new entry.
                mondayMap.put("mdata", UpdateWorkPlanActivity.workPlanDays.get(1).get("mdata"));
                UpdateWorkPlanActivity.workPlanDays.remove(1);
                UpdateWorkPlanActivity.workPlanDays.add(1, mondayMap);

                Map tuesdayMap = new HashMap();
                tuesdayMap.put("date", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(2), "date"));
                tuesdayMap.put("week", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(2), "week"));
                tuesdayMap.put("mdata", UpdateWorkPlanActivity.workPlanDays.get(2).get("mdata"));
                UpdateWorkPlanActivity.workPlanDays.remove(2);
                UpdateWorkPlanActivity.workPlanDays.add(2, tuesdayMap);

                Map wednesdayMap = new HashMap();
                wednesdayMap.put("date", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(3), "date"));
                wednesdayMap.put("week", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(3), "week"));
                wednesdayMap.put("mdata", UpdateWorkPlanActivity.workPlanDays.get(3).get("mdata"));
                UpdateWorkPlanActivity.workPlanDays.remove(3);
                UpdateWorkPlanActivity.workPlanDays.add(3, wednesdayMap);

                Map thirsdayMap = new HashMap();
                thirsdayMap.put("date", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(4), "date"));
                thirsdayMap.put("week", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(4), "week"));
                thirsdayMap.put("mdata", UpdateWorkPlanActivity.workPlanDays.get(4).get("mdata"));
                UpdateWorkPlanActivity.workPlanDays.remove(4);
                UpdateWorkPlanActivity.workPlanDays.add(4, thirsdayMap);

                Map fridayMap = new HashMap();
                fridayMap.put("date", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(5), "date"));
                fridayMap.put("week", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(5), "week"));
                fridayMap.put("mdata", UpdateWorkPlanActivity.workPlanDays.get(5).get("mdata"));
                UpdateWorkPlanActivity.workPlanDays.remove(5);
                UpdateWorkPlanActivity.workPlanDays.add(5, fridayMap);

                Map saturdayMap = new HashMap();
                saturdayMap.put("date", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(6), "date"));
                saturdayMap.put("week", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(6), "week"));
                saturdayMap.put("mdata", UpdateWorkPlanActivity.workPlanDays.get(6).get("mdata"));
                UpdateWorkPlanActivity.workPlanDays.remove(6);
                UpdateWorkPlanActivity.workPlanDays.add(6, saturdayMap);

                adapter.setItems(dayList);
            }
        } else {//没有值
            // Same rebuild as the branch above, reached when dayList is empty; here the clear has
            // no rows to drop.
            dayList.clear();

            Map lessionMap = new HashMap();
            List schoolbookList = new ArrayList();

            Map amMap = new HashMap();
            Map pmMap = new HashMap();


            amMap.put("ampm", "am");
            amMap.put("schoolbook_list", schoolbookList);
            dayList.add(amMap);

            pmMap.put("ampm", "pm");
            pmMap.put("schoolbook_list", schoolbookList);
            dayList.add(pmMap);

            lessionMap.put("date", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(0), "date"));
            lessionMap.put("week", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(0), "week"));
            lessionMap.put("mdata", dayList);
            UpdateWorkPlanActivity.workPlanDays.remove(0);
            UpdateWorkPlanActivity.workPlanDays.add(0, lessionMap);

            Map mondayMap = new HashMap();
            mondayMap.put("date", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(1), "date"));
            mondayMap.put("week", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(1), "week"));
            mondayMap.put("mdata", UpdateWorkPlanActivity.workPlanDays.get(1).get("mdata"));
            UpdateWorkPlanActivity.workPlanDays.remove(1);
            UpdateWorkPlanActivity.workPlanDays.add(1, mondayMap);

            Map tuesdayMap = new HashMap();
            tuesdayMap.put("date", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(2), "date"));
            tuesdayMap.put("week", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(2), "week"));
            tuesdayMap.put("mdata", UpdateWorkPlanActivity.workPlanDays.get(2).get("mdata"));
            UpdateWorkPlanActivity.workPlanDays.remove(2);
            UpdateWorkPlanActivity.workPlanDays.add(2, tuesdayMap);

            Map wednesdayMap = new HashMap();
            wednesdayMap.put("date", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(3), "date"));
            wednesdayMap.put("week", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(3), "week"));
            wednesdayMap.put("mdata", UpdateWorkPlanActivity.workPlanDays.get(3).get("mdata"));
            UpdateWorkPlanActivity.workPlanDays.remove(3);
            UpdateWorkPlanActivity.workPlanDays.add(3, wednesdayMap);

            Map thirsdayMap = new HashMap();
            thirsdayMap.put("date", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(4), "date"));
            thirsdayMap.put("week", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(4), "week"));
            thirsdayMap.put("mdata", UpdateWorkPlanActivity.workPlanDays.get(4).get("mdata"));
            UpdateWorkPlanActivity.workPlanDays.remove(4);
            UpdateWorkPlanActivity.workPlanDays.add(4, thirsdayMap);

            Map fridayMap = new HashMap();
            fridayMap.put("date", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(5), "date"));
            fridayMap.put("week", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(5), "week"));
            fridayMap.put("mdata", UpdateWorkPlanActivity.workPlanDays.get(5).get("mdata"));
            UpdateWorkPlanActivity.workPlanDays.remove(5);
            UpdateWorkPlanActivity.workPlanDays.add(5, fridayMap);

            Map saturdayMap = new HashMap();
            saturdayMap.put("date", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(6), "date"));
            saturdayMap.put("week", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(6), "week"));
            saturdayMap.put("mdata", UpdateWorkPlanActivity.workPlanDays.get(6).get("mdata"));
            UpdateWorkPlanActivity.workPlanDays.remove(6);
            UpdateWorkPlanActivity.workPlanDays.add(6, saturdayMap);

            adapter.setItems(dayList);
        }

        // Attached last, after dayList has its final rows, so the first layout already shows them.
        listView.setAdapter(adapter);
    }

    @SuppressWarnings("unchecked")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @SuppressLint("NewApi")
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Holds one row's views so that a recycled convertView can be rebound without repeated
     * findViewById calls; it is stored as the row view's tag.
     */
    class WorkPlanOneViewHolder {
        Button recipeName;
        ParentListView schoolbookListView;
        ImageView addButton;
    }

    /**
     * Binds each row of dayList: a label taken from its "ampm" value and a nested
     * WorkPlanItemAdapter over its "schoolbook_list". It uses the inflater and items members
     * inherited from MapListAdapter.
     */
    class WorkPlanOneAdapter extends MapListAdapter {

        public WorkPlanOneAdapter(Context ctx) {
            super(ctx);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final WorkPlanOneViewHolder holder;

            // A new row view is built only when there is nothing to recycle; otherwise the holder
            // is taken back from the view's tag.
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.update_workplan_list_item, null);

                holder = new WorkPlanOneViewHolder();

                holder.recipeName = (Button) convertView.findViewById(R.id.recipe_name);
                holder.addButton = (ImageView) convertView.findViewById(R.id.recipe_add);
                holder.addButton.setTag(position);
                holder.schoolbookListView = (ParentListView) convertView.findViewById(R.id.recipe_listview);
                holder.schoolbookListView.setTag(position);

                convertView.setTag(holder);
            } else {
                holder = (WorkPlanOneViewHolder) convertView.getTag();
            }
            // Reset on every bind, because a recycled row may have been built for another
            // position, and the click handler reads its row index from this tag. Example: a view
            // made for row 0 and reused for row 1 gets tag 1 here.
            holder.addButton.setTag(position);

            // Only the exact value am gets the morning label (上午). The value pm, a missing key or
            // any other value gets the afternoon label (下午).
            if ("am".equals(MapUtil.getStringOrEmpty(items.get(position), "ampm"))) {
                holder.recipeName.setText("上午");
            } else {
                holder.recipeName.setText("下午");
            }


            // The schoolbook list is read from dayList at the same position. MapUtil.normalizeList
            // turns the raw list into the List<Map> passed to the nested adapter.
            List<Map> schoolbookList = MapUtil.normalizeList((List) dayList.get(position).get("schoolbook_list"));

            // A fresh nested adapter is created on every bind and carries the row position and
            // dayIndex along with the list.
            WorkPlanItemAdapter itemAdapter = new WorkPlanItemAdapter(activity, schoolbookList, position, dayIndex);

            itemAdapter.notifyDataSetChanged();

            holder.schoolbookListView.setAdapter(itemAdapter);

            // Each bind replaces the previous listener. The new one captures this bind's holder
            // and, when clicked, reads the row from the button's tag.
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The tag is the row position set in getView; the int cast unboxes the Integer
                    // stored there.
                    int pos = (int) v.getTag();
                    Map map = new HashMap();
                    // A new schoolbook entry starts with an empty name.
                    map.put("schoolbookname", "");
                    List<Map> mList = MapUtil.normalizeList((List) dayList.get(pos).get("schoolbook_list"));
                    mList.add(map);

                    // The row is rebuilt from its "ampm" value and the extended list, then put
                    // back at the same index, so dayList keeps its order of am first, then pm.
                    Map lessionMap = new HashMap();
                    lessionMap.put("ampm", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayList.get(pos), "ampm")));
                    lessionMap.put("schoolbook_list", mList);
                    dayList.remove(pos);
                    dayList.add(pos, lessionMap);

                    // The day entry is replaced by a new map that holds the same dayList, with
                    // date and week read through getOrEmpty, so the shared workPlanDays reflects
                    // the added schoolbook.
                    Map schema = new HashMap();
                    schema.put("date", MapUtil.getOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(dayIndex), "date"));
                    schema.put("week", MapUtil.getOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(dayIndex), "week"));
                    schema.put("mdata", dayList);

                    UpdateWorkPlanActivity.workPlanDays.remove(dayIndex);
                    UpdateWorkPlanActivity.workPlanDays.add(dayIndex, schema);

                    // Reads the row's "schoolbook_list" back through
                    // workPlanDays.get(dayIndex).get("mdata"), which is dayList itself after the
                    // line above. It then binds a new nested adapter to this row's list view; the
                    // outer adapter is not notified.
                    List<Map> schoolbookList = MapUtil.normalizeList((List) ((Map) ((List) UpdateWorkPlanActivity.workPlanDays.get(dayIndex).get("mdata")).get(pos)).get("schoolbook_list"));
                    WorkPlanItemAdapter itemAdapter = new WorkPlanItemAdapter(activity, schoolbookList, pos, dayIndex);
                    itemAdapter.notifyDataSetChanged();
                    holder.schoolbookListView.setAdapter(itemAdapter);
                }
            });

            return convertView;
        }

    }
}
