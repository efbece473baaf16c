/*
 * Shows each time-range map as one text row joining its start and end values with a dash; a start
 * of "08:00" and an end of "09:30" give "08:00-09:30".
 */
package com.zalveno.ztteacher.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.util.MapUtil;

import java.util.List;
import java.util.Map;

/**
 * 时间段选择适配器
 */
public class TimeRangeAdapter extends BaseAdapter {

	private List<Map> timeRanges;

	protected Context context;

	public TimeRangeAdapter(Context context, List<Map> timeRanges) {
		this.context = context;
		this.timeRanges = timeRanges;
	}

	@Override
	public int getCount() {
		return timeRanges.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call, and convertView is never reused.
		View view = View.inflate(context, R.layout.listview_dialog_item, null);
		TextView endTime = (TextView) view.findViewById(R.id.tv_dialog_item);
		endTime.setText(MapUtil.getStringOrEmpty(timeRanges.get(position),"start") + "-" + MapUtil.getStringOrEmpty(timeRanges.get(position),"end"));
		return view;
	}
}
