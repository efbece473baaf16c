/*
 * Builds one text cell per map in the inherited items list, labelled with its activityName value.
 * Every cell first gets yellow text on the bg_yellow_disease_circle background, and the cell whose
 * position equals selectedPosition is then switched to white text on bg_yellow_circle, so at most
 * one cell is highlighted.
 */
package com.zalveno.ztteacher.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalveno.ztteacher.App;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.util.MapUtil;

public class HorizontalListAdapter extends MapListAdapter {
    private View item;

    private static class ViewHolder {
        private TextView nameText;
    }

    /**
     * -1 matches no position, so no cell is highlighted until setSelectedPosition is called.
     */
    private int selectedPosition = -1; // 选中的位置

    public HorizontalListAdapter(Context context) {
        super(context);
    }

    /**
     * Only stores the index; the highlight changes when getView next builds the cells.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = new ViewHolder();

        item = inflater.inflate(R.layout.horizontal_list_item, null);
        holder.nameText = (TextView) item.findViewById(R.id.tv_activity_name);
        item.setTag(holder);

        ViewHolder vHoder = (ViewHolder) item.getTag();
        vHoder.nameText.setTextColor(App.getAppInstance().getResources().getColor(R.color.yellow_bg));
        vHoder.nameText.setBackgroundResource(R.drawable.bg_yellow_disease_circle);

        // Runs after the default colours are set, so it overrides them for the selected cell only.
        if (position == selectedPosition) {
            vHoder.nameText.setTextColor(App.getAppInstance().getResources().getColor(R.color.white));
            vHoder.nameText.setBackgroundResource(R.drawable.bg_yellow_circle);
        }
        vHoder.nameText.setText(MapUtil.getStringOrEmpty(items.get(position), "activityName"));

        return item;
    }
}
