/*
 * Edits one group of book-name entries in a weekly work plan, with one EditText row for each map
 * in items. Typing writes the text back to the row's "schoolbookname" through WorkPlanTextWatcher.
 * Deleting a row removes it from items and rebuilds the matching day in the shared static
 * UpdateWorkPlanActivity.workPlanDays. There weekIndex selects the day and groupIndex selects the
 * group in that day's "mdata" list. items and that group's "schoolbook_list" must stay
 * index-aligned, since both lose the same position.
 */
package com.zalveno.ztteacher.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.UpdateWorkPlanActivity;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.StringUtils2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkPlanItemAdapter extends BaseAdapter {
	protected Context context;
	private List<Map> items;
	private LayoutInflater inflater;
	/**
	 * Index of this group in the day's "mdata" list.
	 */
	private int groupIndex;
	/**
	 * Index of the day in UpdateWorkPlanActivity.workPlanDays.
	 */
	private int weekIndex;

	public WorkPlanItemAdapter(Context context, List<Map> items,int groupIndex,int weekIndex) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.items = items;
		this.groupIndex = groupIndex;
		this.weekIndex = weekIndex;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row, so the position tags set below always match this bind.
		View view = inflater.inflate(R.layout.update_work_plan_list_item_list_item, null);
		WorkPlanHolder tagged = new WorkPlanHolder();
		tagged.nameEdit = (EditText) view.findViewById(R.id.work_plan_list_item_name);
		tagged.nameEdit.setTag(position);
		tagged.deleteButton = (ImageView)view.findViewById(R.id.work_plan_delete);
		tagged.deleteButton.setTag(position);
		view.setTag(tagged);
		WorkPlanHolder holder = (WorkPlanHolder) view.getTag();
		holder.nameEdit.setText("" + MapUtil.getStringOrEmpty(items.get(position), "schoolbookname"));
		// Places the cursor after the loaded text.
		holder.nameEdit.setSelection(holder.nameEdit.getText().length());
		// The watcher is added after setText, so loading the stored name does not trigger a
		// write-back.
		holder.nameEdit.addTextChangedListener(new WorkPlanTextWatcher(holder));
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final int position = (int)v.getTag();
				// Later rows shift down one index; notifyDataSetChanged rebuilds the rows so their
				// tags pick up the new positions.
				items.remove(position);
				notifyDataSetChanged();
				List<Map> temp1 = (List<Map>)UpdateWorkPlanActivity.workPlanDays.get(weekIndex).get("mdata");
				// The same index is removed here as in items. For example, deleting row 1 of three
				// leaves both lists with the former rows 0 and 2.
				List<Map> texts = MapUtil.normalizeList((List)temp1.get(groupIndex).get("schoolbook_list"));
				texts.remove(position);	
				// The rebuilt group map carries only "ampm" and "schoolbook_list"; any other keys
				// of the old group are not copied.
				Map temp2 = new HashMap();
				temp2.put("ampm", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(temp1.get(groupIndex), "ampm")));
				temp2.put("schoolbook_list", texts);
				// Removing and then adding at groupIndex replaces the group in place, so the group
				// order is unchanged.
				temp1.remove(groupIndex);
				temp1.add(groupIndex, temp2);
				// The rebuilt day map likewise keeps only "date", "week" and "mdata", and replaces
				// the old day at weekIndex.
				Map temp = new HashMap();
				temp.put("date", MapUtil.getOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(weekIndex), "date"));
				temp.put("week", MapUtil.getOrEmpty(UpdateWorkPlanActivity.workPlanDays.get(weekIndex), "week"));
				temp.put("mdata", temp1);
				UpdateWorkPlanActivity.workPlanDays.remove(weekIndex);
				UpdateWorkPlanActivity.workPlanDays.add(weekIndex, temp);
			}
		});
		return view;
	}
	
	public class WorkPlanHolder {
		EditText nameEdit;
		ImageView deleteButton;
	}
	
	class WorkPlanTextWatcher implements TextWatcher{
		private WorkPlanHolder holder;

		public WorkPlanTextWatcher(WorkPlanHolder holder) {
			this.holder = holder;
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// The position is read from the tag on every change, so each edit goes to the row this
			// EditText was bound for.
			int position = (int)holder.nameEdit.getTag();
			items.get(position).put("schoolbookname", s.toString());
			// Debug prints of the edited day and of the whole plan after each change.
			System.out.println("编辑文字后UpdateWorkPlanActivity.data.get(currPosition)+++++++++++++++++++"+UpdateWorkPlanActivity.workPlanDays.get(weekIndex));
			System.out.println("编辑文字后UpdateWorkPlanActivity.data→→→→→→→→→→→→→→→→→→→→→→"+UpdateWorkPlanActivity.workPlanDays);
		}
		
	}

}
