/*
 * Shows and edits one day's plan, entry 1 of the static list UpdateWorkPlanActivity.workPlanDays,
 * as half-day rows. onCreate takes that entry's "mdata" list as planList. onViewCreated seeds the
 * list with an "am" and a "pm" map when it is empty, writes it back into workPlanDays, and hands
 * it to the row adapter. Each row shows a morning or afternoon label over a nested
 * WorkPlanItemAdapter list of that half-day's "schoolbook_list". Tapping a row's add image appends
 * a blank entry and stores the day again in workPlanDays.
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
 * 周二计划
 *
 */
public class WorkPlanTwoFragment extends Fragment {
	public static final String FRAGMENT_TAG = "WorkPlanTwoFragment";
	/**
	 * fragment所在activity
	 */
	protected Activity activity;
	private ListView listView;
	private WorkPlanTwoAdapter adapter;
	/**
	 * 当天计划
	 */
	private List<Map> planList;
	/**
	 * 星期下标
	 */
	private int dayIndex = 1;

	/**
	 * Keeps the host activity as the Context later given to both the row adapter and each nested
	 * WorkPlanItemAdapter.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onAttach(Activity ac) {
		super.onAttach(ac);
		activity = ac;
	}

	/**
	 * Inflates the day-page layout with attachToRoot false, since the fragment system adds the
	 * returned view itself; the list inside is wired in onViewCreated.
	 */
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
	}

	/**
	 * Takes the day's "mdata" list by reference, so adding to planList edits that entry too; a
	 * missing key leaves planList null, and onViewCreated then fails on size().
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		planList = (List) UpdateWorkPlanActivity.workPlanDays.get(dayIndex).get("mdata");

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Wires the half-day list: an existing plan is shown as it is, while an empty one is first
	 * seeded and written back, so the adapter always gets at least one row.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (ListView) view.findViewById(R.id.lv_everday_recipe);
		listView.setCacheColorHint(getResources().getColor(
				R.color.cache_color_hint));
		listView.setDividerHeight(20);
		adapter = new WorkPlanTwoAdapter(activity);
		if (planList.size() > 0) {
			adapter.setItems(planList);
		} else {
			planList.clear();
			// 处理下数据,放到全局

			Map<String, Object> forenoideMap = new HashMap<String, Object>();
			// Seeds morning at index 0 and afternoon at index 1; getView labels rows by these
			// "ampm" values, and onClick uses the same positions as indexes into planList.
			List<Map> whList = new ArrayList<Map>();
			forenoideMap.put("ampm", "am");
			forenoideMap.put("schoolbook_list", whList);
			planList.add(forenoideMap);

			Map<String, Object> afternoonMap = new HashMap<String, Object>();
			afternoonMap.put("ampm", "pm");
			afternoonMap.put("schoolbook_list", whList);
			planList.add(afternoonMap);

			// 处理数据都放到全局
			// 周1
			Map<String, Object> monMap = new HashMap<String, Object>();
			// Each of the seven entries, indices 0 to 6, is rebuilt with its date and week as
			// strings and with its own "mdata", this page's day with planList. workPlanDays must have
			// at least seven entries.
			monMap.put("date", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(0), "date"));
			monMap.put("week", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(0), "week"));
			monMap.put("mdata", UpdateWorkPlanActivity.workPlanDays.get(0).get("mdata"));
			UpdateWorkPlanActivity.workPlanDays.remove(0);
			// Removing and then adding at the same index replaces the entry while every other day
			// keeps its position.
			UpdateWorkPlanActivity.workPlanDays.add(0, monMap);
			// 周2
			Map<String, Object> tueMap = new HashMap<String, Object>();
			tueMap.put("date", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(1), "date"));
			tueMap.put("week", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(1), "week"));
			// Only this page's day, index 1, takes planList, the list just seeded with the am and
			// pm maps.
			tueMap.put("mdata", planList);
			UpdateWorkPlanActivity.workPlanDays.remove(1);
			UpdateWorkPlanActivity.workPlanDays.add(1, tueMap);
			// 周3
			Map<String, Object> wedMap = new HashMap<String, Object>();
			wedMap.put("date", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(2), "date"));
			wedMap.put("week", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(2), "week"));
			wedMap.put("mdata", UpdateWorkPlanActivity.workPlanDays.get(2).get("mdata"));
			UpdateWorkPlanActivity.workPlanDays.remove(2);
			UpdateWorkPlanActivity.workPlanDays.add(2, wedMap);
			// 周4
			Map<String, Object> thusMap = new HashMap<String, Object>();
			thusMap.put("date", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(3), "date"));
			thusMap.put("week", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(3), "week"));
			thusMap.put("mdata", UpdateWorkPlanActivity.workPlanDays.get(3).get("mdata"));
			UpdateWorkPlanActivity.workPlanDays.remove(3);
			UpdateWorkPlanActivity.workPlanDays.add(3, thusMap);
			// 周5
			Map<String, Object> friMap = new HashMap<String, Object>();
			friMap.put("date", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(4), "date"));
			friMap.put("week", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(4), "week"));
			friMap.put("mdata", UpdateWorkPlanActivity.workPlanDays.get(4).get("mdata"));
			UpdateWorkPlanActivity.workPlanDays.remove(4);
			UpdateWorkPlanActivity.workPlanDays.add(4, friMap);
			// 周6
			Map<String, Object> satMap = new HashMap<String, Object>();
			satMap.put("date", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(5), "date"));
			satMap.put("week", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(5), "week"));
			satMap.put("mdata", UpdateWorkPlanActivity.workPlanDays.get(5).get("mdata"));
			UpdateWorkPlanActivity.workPlanDays.remove(5);
			UpdateWorkPlanActivity.workPlanDays.add(5, satMap);
			// 周日
			Map<String, Object> sunMap = new HashMap<String, Object>();
			sunMap.put("date", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(6), "date"));
			sunMap.put("week", MapUtil.getStringOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(6), "week"));
			sunMap.put("mdata", UpdateWorkPlanActivity.workPlanDays.get(6).get("mdata"));
			UpdateWorkPlanActivity.workPlanDays.remove(6);
			UpdateWorkPlanActivity.workPlanDays.add(6, sunMap);
			adapter.setItems(planList);
		}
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
	 * Row adapter for planList's half-day maps. getView takes the label from items, filled by
	 * setItems, but the nested list from planList itself.
	 */
	class WorkPlanTwoAdapter extends MapListAdapter {
		public WorkPlanTwoAdapter(Context ac) {
			super(ac);
		}

		/**
		 * Builds one half-day row. A new WorkPlanItemAdapter is made on every call, so a reused
		 * row view always shows the nested list of its current position.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			WorkPlanTwoHolder holder = null;
			// Row views are reused: the holder kept as the view's tag saves the findViewById
			// lookups when convertView comes back.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.update_workplan_list_item, null);
				holder = new WorkPlanTwoHolder();
				holder.nameButton = (Button) convertView.findViewById(R.id.recipe_name);
				holder.addImage = (ImageView) convertView.findViewById(R.id.recipe_add);
				// The tag is set again on every getView, so a recycled row carries its current
				// position, and the click handler uses it as the half-day index.
				holder.addImage.setTag(position);
				holder.subListView = (ParentListView) convertView.findViewById(R.id.recipe_listview);
				holder.subListView.setTag(position);
				convertView.setTag(holder);
			} else {
				holder = (WorkPlanTwoHolder) convertView.getTag();
			}
			holder.addImage.setTag(position);
			holder.subListView.setTag(position);
			// 设置数据
			if ("am".equals(MapUtil.getStringOrEmpty(items.get(position), "ampm"))) {
				holder.nameButton.setText("上午");
			} else {
				holder.nameButton.setText("下午");
			}
			// The nested adapter also gets position and dayIndex, the same two indexes onClick
			// uses to reach this half-day inside workPlanDays.
			List<Map> newList = MapUtil.normalizeList((List) planList.get(position).get("schoolbook_list"));
			WorkPlanItemAdapter subAdapter = new WorkPlanItemAdapter(activity, newList, position, dayIndex);
			subAdapter.notifyDataSetChanged();
			holder.subListView.setAdapter(subAdapter);

			// holder is reassigned above and so cannot be captured by the anonymous listener; this
			// final copy lets the click rebind this row's nested list.
			final WorkPlanTwoHolder holder2 = holder;
			holder.addImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tag is the Integer set in getView, and the cast unboxes it.
					int index = (int) v.getTag();
					// 第一层,哪一天
					// 第二层,当天的date、week和mdata
					// 第三层,mdata下面的上午、下午
					// 第四层,上午、下午下面的schoolbook_list
					Map<String, Object> tempPMap = new HashMap<String, Object>();
					// Blank entry appended to the half-day, shown by WorkPlanItemAdapter as a new
					// row with an empty schoolbookname.
					tempPMap.put("schoolbookname", "");

					// The blank entry is added to the list normalizeList returns, and that list is
					// what the rebuilt half-day map stores below.
					List<Map> oldList = MapUtil.normalizeList((List) planList.get(index).get("schoolbook_list"));
					oldList.add(tempPMap);

					Map<String, Object> himap = new HashMap<String, Object>();
					// The half-day map is rebuilt, not edited: ampm is carried through
					// stripDecimal and schoolbook_list becomes the extended list, then the new map
					// takes the old one's place at index.
					himap.put("ampm", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(planList.get(index), "ampm")));
					himap.put("schoolbook_list", oldList);
					planList.remove(index);
					planList.add(index, himap);

					// 综合所有数据放到全局
					Map<String, Object> forenoideMap = new HashMap<String, Object>();
					// Rebuilding the entry at dayIndex links planList back into workPlanDays.
					forenoideMap.put("date", MapUtil.getOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(dayIndex), "date"));
					forenoideMap.put("week", MapUtil.getOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(dayIndex), "week"));
					forenoideMap.put("mdata", planList);
					UpdateWorkPlanActivity.workPlanDays.remove(dayIndex);
					UpdateWorkPlanActivity.workPlanDays.add(dayIndex, forenoideMap);

					// Reads the half-day back out of workPlanDays, which now holds planList; e.g.
					// a tap on row 1 reads workPlanDays[dayIndex]["mdata"][1]["schoolbook_list"],
					// the list that just got the blank entry.
					List<Map> newDList = MapUtil.normalizeList((List) ((Map) ((List) UpdateWorkPlanActivity.workPlanDays.get(dayIndex).get("mdata")).get(index)).get("schoolbook_list"));
					WorkPlanItemAdapter subAdapter = new WorkPlanItemAdapter(activity, newDList, index, dayIndex);
					subAdapter.notifyDataSetChanged();
					// Only this row's nested list is rebound; the outer adapter is not notified,
					// and a later getView rebuilds the nested list from planList.
					holder2.subListView.setAdapter(subAdapter);
				}
			});
			return convertView;
		}
	}

	/**
	 * Cached views of one half-day row, kept as the row view's tag.
	 */
	class WorkPlanTwoHolder {
		/** 上午、下午名称 */
		Button nameButton;
		/** 增加分点 */
		ImageView addImage;
		/** 分点 */
		ParentListView subListView;
	}

}
