/*
 * Builds the Thursday page of the weekly work plan: a list with an am row and a pm row, each
 * showing its textbook entries in a nested list, plus an add button that inserts a blank entry.
 * Data is shared through the static UpdateWorkPlanActivity.workPlanDays list. onCreate picks up
 * the "mdata" list at dayIndex, and onViewCreated either displays it or, if it is empty, seeds two
 * periods and rewrites all seven day entries. Each click replaces the period map and the day
 * entry, then rebinds that row's nested list. onViewCreated relies on onCreate having already
 * fetched the list.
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

/**
 * ************************************************ 功能描述： 制定每周教学工作计划 星期四
 * ************************************************
 */
public class WorkPlanFourFragment extends Fragment {
	public static final String TAG = "WorkPlanFourFragment";
	protected Activity activity;
	/**
	 * This day's period maps, holding "ampm" and "schoolbook_list". It is the very list stored
	 * under "mdata" at dayIndex, because onCreate only casts it.
	 */
	private List<Map> data;
	private ListView listView;
	private PeriodAdapter adapter;
	/**
	 * Index of this day in UpdateWorkPlanActivity.workPlanDays. It is used when reading in
	 * onCreate, when writing back in each click, and by the nested WorkPlanItemAdapter.
	 */
	private int dayIndex = 3;

	@SuppressLint("NewApi")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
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
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The entry at dayIndex must already have a list under "mdata"; otherwise data is null and
		// the size check in onViewCreated throws.
		data = (List<Map>) UpdateWorkPlanActivity.workPlanDays.get(dayIndex)
				.get("mdata");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (ListView) view.findViewById(R.id.lv_everday_recipe);
		// Sets the white cache colour hint and a 20-pixel gap between the two period rows.
		listView.setCacheColorHint(getResources().getColor(R.color.white));
		listView.setDividerHeight(20);
		adapter = new PeriodAdapter(activity);

		// Stored periods are displayed unchanged. An empty list gets an am period and then a pm
		// period before display.
		if (data.size() > 0) {
			adapter.setItems(data);

		} else {
			data.clear();
			// The seeded periods begin with an empty textbook list.
			List<Map> schoolbook_lists = new ArrayList<Map>();
			Map ampOld = new HashMap<>();
			ampOld.put("ampm", "am");
			ampOld.put("schoolbook_list", schoolbook_lists);
			data.add(ampOld);
			Map pmmOld = new HashMap<>();
			pmmOld.put("ampm", "pm");
			pmmOld.put("schoolbook_list", schoolbook_lists);
			data.add(pmmOld);
			// Rebuilds every workPlanDays entry from index 0 through 6 as a new map, with date and
			// week taken through MapUtil.getStringOrEmpty and mdata carried over. Remove followed
			// by add at the same index preserves the order, and fewer than seven entries causes
			// get to throw.
			Map mapDate0 = new HashMap<>();
			mapDate0.put("date", MapUtil.getStringOrEmpty(
					UpdateWorkPlanActivity.workPlanDays.get(0), "date"));
			mapDate0.put("week", MapUtil.getStringOrEmpty(
					UpdateWorkPlanActivity.workPlanDays.get(0), "week"));
			mapDate0.put("mdata", UpdateWorkPlanActivity.workPlanDays.get(0).get("mdata"));
			UpdateWorkPlanActivity.workPlanDays.remove(0);
			UpdateWorkPlanActivity.workPlanDays.add(0, mapDate0);

			Map mapDate1 = new HashMap<>();
			mapDate1.put("date", MapUtil.getStringOrEmpty(
					UpdateWorkPlanActivity.workPlanDays.get(1), "date"));
			mapDate1.put("week", MapUtil.getStringOrEmpty(
					UpdateWorkPlanActivity.workPlanDays.get(1), "week"));
			mapDate1.put("mdata", UpdateWorkPlanActivity.workPlanDays.get(1).get("mdata"));
			UpdateWorkPlanActivity.workPlanDays.remove(1);
			UpdateWorkPlanActivity.workPlanDays.add(1, mapDate1);
			Map mapDate2 = new HashMap<>();
			mapDate2.put("date", MapUtil.getStringOrEmpty(
					UpdateWorkPlanActivity.workPlanDays.get(2), "date"));
			mapDate2.put("week", MapUtil.getStringOrEmpty(
					UpdateWorkPlanActivity.workPlanDays.get(2), "week"));
			mapDate2.put("mdata", UpdateWorkPlanActivity.workPlanDays.get(2).get("mdata"));
			UpdateWorkPlanActivity.workPlanDays.remove(2);
			UpdateWorkPlanActivity.workPlanDays.add(2, mapDate2);
			Map mapDate3 = new HashMap<>();
			mapDate3.put("date", MapUtil.getStringOrEmpty(
					UpdateWorkPlanActivity.workPlanDays.get(3), "date"));
			mapDate3.put("week", MapUtil.getStringOrEmpty(
					UpdateWorkPlanActivity.workPlanDays.get(3), "week"));
			// This day's new entry is given the seeded data list, so workPlanDays and this
			// fragment share it from here on.
			mapDate3.put("mdata", data);
			UpdateWorkPlanActivity.workPlanDays.remove(3);
			UpdateWorkPlanActivity.workPlanDays.add(3, mapDate3);
			Map mapDate4 = new HashMap<>();
			mapDate4.put("date", MapUtil.getStringOrEmpty(
					UpdateWorkPlanActivity.workPlanDays.get(4), "date"));
			mapDate4.put("week", MapUtil.getStringOrEmpty(
					UpdateWorkPlanActivity.workPlanDays.get(4), "week"));
			mapDate4.put("mdata", UpdateWorkPlanActivity.workPlanDays.get(4).get("mdata"));
			UpdateWorkPlanActivity.workPlanDays.remove(4);
			UpdateWorkPlanActivity.workPlanDays.add(4, mapDate4);
			Map mapDate5 = new HashMap<>();
			mapDate5.put("date", MapUtil.getStringOrEmpty(
					UpdateWorkPlanActivity.workPlanDays.get(5), "date"));
			mapDate5.put("week", MapUtil.getStringOrEmpty(
					UpdateWorkPlanActivity.workPlanDays.get(5), "week"));
			mapDate5.put("mdata", UpdateWorkPlanActivity.workPlanDays.get(5).get("mdata"));
			UpdateWorkPlanActivity.workPlanDays.remove(5);
			UpdateWorkPlanActivity.workPlanDays.add(5, mapDate5);
			Map mapDate6 = new HashMap<>();
			mapDate6.put("date", MapUtil.getStringOrEmpty(
					UpdateWorkPlanActivity.workPlanDays.get(6), "date"));
			mapDate6.put("week", MapUtil.getStringOrEmpty(
					UpdateWorkPlanActivity.workPlanDays.get(6), "week"));
			mapDate6.put("mdata", UpdateWorkPlanActivity.workPlanDays.get(6).get("mdata"));
			UpdateWorkPlanActivity.workPlanDays.remove(6);
			UpdateWorkPlanActivity.workPlanDays.add(6, mapDate6);
			adapter.setItems(data);

		}

		// The adapter is set on the list only once its items are in place.
		listView.setAdapter(adapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	@SuppressLint("NewApi")
	public void onDestroyView() {
		super.onDestroyView();

	}

	/**
	 * 上午、下午时段列表的适配器
	 */
	class PeriodAdapter extends MapListAdapter {
		public PeriodAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			final ViewHolder holder;
			// Only a new row is inflated and has its views looked up; a recycled row takes its
			// ViewHolder from the tag.
			if (view == null) {
				view = inflater
						.inflate(R.layout.update_workplan_list_item, null);
				holder = new ViewHolder();
				holder.recipeName = (Button) view.findViewById(R.id.recipe_name);
				holder.addButton = (ImageView) view.findViewById(R.id.recipe_add);
				holder.addButton.setTag(position);
				holder.listView = (ParentListView) view
						.findViewById(R.id.recipe_listview);
				holder.listView.setTag(position);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// Re-tagged on each bind, because a recycled row would otherwise keep an older
			// position that the click handler would then read.
			holder.addButton.setTag(position);
			// Only "am" gives the morning label; any other or missing value is labelled as
			// afternoon.
			if ("am".equals(MapUtil.getStringOrEmpty(items.get(position),
					"ampm"))) {
				holder.recipeName.setText("上午");
			} else {
				holder.recipeName.setText("下午");
			}
			// Takes the period's textbook list from data at this row's index and builds a fresh
			// nested adapter with the row and day indices on every bind.
			List<Map> schoolbook_lists = MapUtil.normalizeList((List<Map>) data
					.get(position).get("schoolbook_list"));
			WorkPlanItemAdapter listViewAdapter = new WorkPlanItemAdapter(activity,
					schoolbook_lists, position, dayIndex);
			listViewAdapter.notifyDataSetChanged();
			holder.listView.setAdapter(listViewAdapter);
			holder.addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the period index stored in the tag when the row was bound.
					int currentPosition = (Integer) v.getTag();
					Map tempMap0;
					// Each added entry starts with an empty textbook name.
					tempMap0 = new HashMap();
					tempMap0.put("schoolbookname", "");
					// Whatever list normalizeList returns gets the new entry and is then put into
					// the replacement period map, so the addition survives either way.
					List<Map> schoolbook_lists = MapUtil
							.normalizeList((List<Map>) data.get(currentPosition)
									.get("schoolbook_list"));
					schoolbook_lists.add(tempMap0);
					Map tempMap1 = new HashMap<>();
					// The "ampm" value is passed through StringUtils2.stripDecimal before it is
					// written into the new period map.
					tempMap1.put(
							"ampm",
							StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(
									data.get(currentPosition), "ampm")));
					tempMap1.put("schoolbook_list", schoolbook_lists);
					// Puts the new period map back at the same index, so the am and pm order is
					// unchanged.
					data.remove(currentPosition);
					data.add(currentPosition, tempMap1);
					Map tempMap = new HashMap<>();
					// Here date and week are copied with MapUtil.getOrEmpty, not getStringOrEmpty
					// as in the seeding branch.
					tempMap.put(
							"date",
							MapUtil.getOrEmpty(
									UpdateWorkPlanActivity.workPlanDays
											.get(dayIndex), "date"));
					tempMap.put(
							"week",
							MapUtil.getOrEmpty(
									UpdateWorkPlanActivity.workPlanDays
											.get(dayIndex), "week"));
					tempMap.put("mdata", data);
					// Replaces this day's entry so that workPlanDays holds the updated data list.
					UpdateWorkPlanActivity.workPlanDays.remove(dayIndex);
					UpdateWorkPlanActivity.workPlanDays.add(dayIndex, tempMap);
					// Fetches the period's list back through workPlanDays and gives the row's
					// nested list a new adapter, showing the blank entry without refreshing the
					// outer list.
					List<Map> temp = MapUtil
							.normalizeList((List<Map>) ((Map) ((List) UpdateWorkPlanActivity.workPlanDays
									.get(dayIndex).get("mdata"))
									.get(currentPosition)).get("schoolbook_list"));
					WorkPlanItemAdapter temAdapter = new WorkPlanItemAdapter(activity,
							temp, currentPosition, dayIndex);
					temAdapter.notifyDataSetChanged();
					holder.listView.setAdapter(temAdapter);
				}
			});
			return view;
		}

	}

	/**
	 * Per-row cache of the label, add button and nested list views, reused when a row is recycled.
	 */
	class ViewHolder {
		Button recipeName;
		ImageView addButton;
		ParentListView listView;
	}

}
