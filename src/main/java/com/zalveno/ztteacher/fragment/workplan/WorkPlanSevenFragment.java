/*
 * Shows and edits entry 6 of the shared static list UpdateWorkPlanActivity.workPlanDays as morning
 * and afternoon rows, each with a nested list of schoolbook maps. onCreate takes that entry's
 * "mdata" list by reference. onViewCreated uses the list as is when it has any rows; when it is
 * empty, it fills it with two blank rows and rewrites entries 0 to 6 in place. The add button's
 * handler appends a blank schoolbook map to a row and writes the row and the day back into
 * workPlanDays.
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

public class WorkPlanSevenFragment extends Fragment {
    public static final String TAG = "WorkPlanSevenFragment";

    protected Activity activity;
    private ListView listView;
    private WorkPlanSevenAdapter adapter;
    /**
     * The very List held as "mdata" by entry 6, changed in place by onViewCreated and by the click
     * handler.
     */
    private List<Map> dayList;
    /**
     * Index 6 ties this page to the last of the seven entries; onCreate, the rebuild and the click
     * handler all reach workPlanDays through it.
     */
    private int dayIndex = 6;

    @SuppressLint("NewApi")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.everyday_recipe_viewpager_lay, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("周天tempMap+++++++++++++++++++++++++" + dayList);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // workPlanDays must hold at least seven entries before this fragment is created; the list
        // taken here is the one that later row edits are written to.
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

        // One adapter per view; both branches below give it dayList through setItems.
        adapter = new WorkPlanSevenAdapter(activity);

        // Any non-empty list is shown unchanged. There is no check for an "ampm" key, so a row
        // without one gets the afternoon label.
        if (dayList.size() > 0) {
            adapter.setItems(dayList);
        } else {
            // Clearing in place keeps dayList the same object that entry 6 holds as "mdata".
            dayList.clear();

            Map lessionMap = new HashMap();
            List schoolbookList = new ArrayList();

            Map amMap = new HashMap();
            Map pmMap = new HashMap();


            // Two blank rows, index 0 am and index 1 pm, each with an empty "schoolbook_list", so
            // an empty day always shows two rows.
            amMap.put("ampm", "am");
            amMap.put("schoolbook_list", schoolbookList);
            dayList.add(amMap);

            pmMap.put("ampm", "pm");
            pmMap.put("schoolbook_list", schoolbookList);
            dayList.add(pmMap);

            // Entries 0 through 6 are rebuilt with their own date and week, read as strings that
            // are empty when absent, and with its own mdata (dayList for this page's day).
            // workPlanDays needs at least seven entries.
            lessionMap.put("date", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(0), "date"));
            lessionMap.put("week", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(0), "week"));
            // Entry 0 keeps its own "mdata" list by reference; only entry 6, below, receives
            // dayList.
            lessionMap.put("mdata", UpdateWorkPlanActivity.workPlanDays.get(0).get("mdata"));
            // A remove followed by an add at the same index replaces the entry without shifting
            // the others, so every day stays at its position.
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
            // The last entry carries dayList, the same object cleared and refilled above, so this
            // page and workPlanDays stay linked.
            saturdayMap.put("mdata", dayList);
            UpdateWorkPlanActivity.workPlanDays.remove(6);
            UpdateWorkPlanActivity.workPlanDays.add(6, saturdayMap);

            adapter.setItems(dayList);
        }

        // Attached after dayList has its final rows.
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
     * Holds one row's views and is stored as the row view's tag, so a recycled convertView is
     * rebound without repeated lookups.
     */
    class WorkPlanSevenViewHolder {
        Button recipeName;
        ParentListView schoolbookListView;
        ImageView addButton;
    }

    /**
     * Binds each row of dayList to a label from its "ampm" value and to a nested
     * WorkPlanItemAdapter over its "schoolbook_list"; it uses the inflater and items members
     * inherited from MapListAdapter.
     */
    class WorkPlanSevenAdapter extends MapListAdapter {

        public WorkPlanSevenAdapter(Context ctx) {
            super(ctx);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final WorkPlanSevenViewHolder holder;

            if (null == convertView) {
                convertView = inflater.inflate(R.layout.update_workplan_list_item, null);

                holder = new WorkPlanSevenViewHolder();

                holder.recipeName = (Button) convertView.findViewById(R.id.recipe_name);
                holder.addButton = (ImageView) convertView.findViewById(R.id.recipe_add);
                holder.addButton.setTag(position);
                holder.schoolbookListView = (ParentListView) convertView.findViewById(R.id.recipe_listview);
                holder.schoolbookListView.setTag(position);

                convertView.setTag(holder);
            } else {
                holder = (WorkPlanSevenViewHolder) convertView.getTag();
                // The tag is set on creation above and refreshed here on recycle, so every bind
                // leaves the button tagged with the current position, which the click handler
                // reads.
                holder.addButton.setTag(position);
            }

            // Only the exact value am gets the morning label (上午); anything else, including a
            // missing key, gets the afternoon label (下午).
            if ("am".equals(MapUtil.getStringOrEmpty(items.get(position), "ampm"))) {
                holder.recipeName.setText("上午");
            } else {
                holder.recipeName.setText("下午");
            }


            // Read from dayList at the same position and passed through MapUtil.normalizeList
            // before going to a fresh nested adapter that also carries position and dayIndex.
            List<Map> schoolbookList = MapUtil.normalizeList((List) dayList.get(position).get("schoolbook_list"));

            WorkPlanItemAdapter itemAdapter = new WorkPlanItemAdapter(activity, schoolbookList, position, dayIndex);

            itemAdapter.notifyDataSetChanged();

            holder.schoolbookListView.setAdapter(itemAdapter);

            // A new listener replaces the old one on each bind and captures this bind's holder for
            // the rebinding done on click.
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The row index comes from the tag rather than the captured position, so a
                    // recycled view acts on the row it currently shows.
                    int pos = (int) v.getTag();
                    Map map = new HashMap();
                    map.put("schoolbookname", "");
                    List<Map> mList = MapUtil.normalizeList((List) dayList.get(pos).get("schoolbook_list"));
                    mList.add(map);

                    Map lessionMap = new HashMap();
                    lessionMap.put("ampm", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(dayList.get(pos), "ampm")));
                    lessionMap.put("schoolbook_list", mList);
                    // A remove followed by an add at pos keeps the other row where it is. With
                    // rows am and pm, adding to pm (pos 1) leaves am at 0.
                    dayList.remove(pos);
                    dayList.add(pos, lessionMap);

                    // The day entry is replaced by a new map holding the same dayList, with date
                    // and week read through getOrEmpty, so the shared list shows the added
                    // schoolbook.
                    Map schema = new HashMap();
                    schema.put("date", MapUtil.getOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(dayIndex), "date"));
                    schema.put("week", MapUtil.getOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(dayIndex), "week"));
                    schema.put("mdata", dayList);

                    UpdateWorkPlanActivity.workPlanDays.remove(dayIndex);
                    UpdateWorkPlanActivity.workPlanDays.add(dayIndex, schema);

                    // Reads the row's list back through workPlanDays entry 6, whose "mdata" is
                    // dayList, and rebinds only this row's nested list view.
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
