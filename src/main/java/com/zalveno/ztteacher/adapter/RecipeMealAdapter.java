/*
 * Lists the dishes of one meal slot on one day of a weekly recipe. A row's name opens a dish list,
 * and its icon deletes the row. A delete updates the meals list handed to the adapter and also the
 * matching meal_list inside the static UpdateRecipeActivity.weekData, reached first by dayIndex
 * and then by mdataIndex.
 */
package com.zalveno.ztteacher.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.fragment.recipefragment.ui.DishesListActivity;
import com.zalveno.ztteacher.fragment.recipefragment.ui.UpdateRecipeActivity;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.StringUtils2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecipeMealAdapter extends BaseAdapter {
	private List<Map> meals;
	private LayoutInflater inflater;
	protected Context context;
	/**
	 * Picks the day inside UpdateRecipeActivity.weekData; mdataIndex then picks the meal slot
	 * inside that day's mdata list.
	 */
	private int dayIndex;
	private int mdataIndex;

	public RecipeMealAdapter(Context context, List<Map> meals, int mdataIndex, int dayIndex) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.meals = meals;
		this.mdataIndex = mdataIndex;
		this.dayIndex = dayIndex;
	}

	@Override
	public int getCount() {
		return meals.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	public class ViewHolder {
		Button nameButton;
		ImageView deleteIcon;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Tags are set only when a row is first built. The listeners use the captured position
		// instead, so they stay correct after recycling.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.updaterecipe_list_item_list_item, null);
			holder = new ViewHolder();
			holder.nameButton = (Button) convertView.findViewById(R.id.recipe_list_item_name);
			holder.nameButton.setTag(position);
			holder.deleteIcon = (ImageView) convertView.findViewById(R.id.recipe_delete);
			holder.deleteIcon.setTag(position);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.nameButton.setText("" + MapUtil.getStringOrEmpty(meals.get(position), "meal_name"));
		holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int tag = position;
				// meals loses the row first and the list refreshes. The weekData meal_list is then
				// trimmed at the same position, but only when it is non-empty.
				meals.remove(tag);
				notifyDataSetChanged();
				List mdata = (List) UpdateRecipeActivity.weekData.get(dayIndex).get("mdata");
				List<Map> meal = MapUtil.normalizeList((List) ((Map) mdata.get(mdataIndex)).get("meal_list"));
				if (meal.size() > 0) {
					meal.remove(tag);
				}
				// The slot entry is rebuilt as a new map holding only mid, name, othername, the
				// three time fields and the trimmed meal_list, then put back at the same index.
				// Any other key on the old entry is dropped, so new fields must be copied here
				// too.
				Map mdataItem = new HashMap();
				mdataItem.put("mid", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty((Map) mdata.get(mdataIndex), "mid")));
				mdataItem.put("name", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty((Map) mdata.get(mdataIndex), "name")));
				mdataItem.put("othername", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty((Map) mdata.get(mdataIndex), "othername")));
				mdataItem.put("begin_time", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty((Map) mdata.get(mdataIndex), "begin_time")));
				mdataItem.put("over_time", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty((Map) mdata.get(mdataIndex), "over_time")));
				mdataItem.put("show_time", StringUtils2.stripDecimal(MapUtil.getStringOrEmpty((Map) mdata.get(mdataIndex), "show_time")));
				mdataItem.put("meal_list", meal);
				mdata.remove(mdataIndex);
				mdata.add(mdataIndex, mdataItem);

				// The day entry is rebuilt the same way, with only date, week and mdata, and
				// replaced in place so later days keep their indexes.
				Map dayItem = new HashMap();
				dayItem.put("date", MapUtil.getOrEmpty(UpdateRecipeActivity.weekData.get(dayIndex), "date"));
				dayItem.put("week", MapUtil.getOrEmpty(UpdateRecipeActivity.weekData.get(dayIndex), "week"));
				dayItem.put("mdata", mdata);
				UpdateRecipeActivity.weekData.remove(dayIndex);
				UpdateRecipeActivity.weekData.add(dayIndex, dayItem);
			}
		});

		holder.nameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int tag = position;
				// Together the three extras locate the dish: the day, the meal slot and the row.
				Intent intent = new Intent(context, DishesListActivity.class);
				intent.putExtra("currPositionAdapter", dayIndex);
				intent.putExtra("resourcesAdapter", mdataIndex);
				intent.putExtra("indexAdapter", tag);
				context.startActivity(intent);
			}
		});
		return convertView;
	}
}
