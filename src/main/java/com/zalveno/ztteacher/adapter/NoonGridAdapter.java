/*
 * Renders one grid cell per child map with photo, name, a selection check and a processed state
 * for the noon meal. The constructor keeps the caller's selectedIds and ignoredIds lists without
 * copying them, so changes the caller makes show on the next getView pass. When mode is not "0"
 * every cell is greyed with the overlay shown, reading "已忽略" unless wufanexist is 1; positions in
 * ignoredIds are greyed as ignored in any mode, and positions in selectedIds get the icon_xuanze
 * check.
 */
package com.zalveno.ztteacher.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 午饭 --显示界面的adaptr
 */
public class NoonGridAdapter extends BaseAdapter {
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private List<Map> items;
    /**
     * Grid positions, not record ids, of cells to show as checked; matched against the getView
     * index.
     */
    private ArrayList<Integer> selectedIds;
    /**
     * Positions forced into the ignored look regardless of mode.
     */
    private ArrayList<Integer> ignoredIds;
    private Context context;
    /**
     * Only the exact value "0" turns off the mode-based marking; null or any other string turns it
     * on.
     */
    private String mode;
    private DisplayImageOptions displayOptions;

    public NoonGridAdapter(List<Map> items, ArrayList<Integer> selectedIds, ArrayList<Integer> ignoredIds, Context context, String mode) {
        this.items = items;
        this.selectedIds = selectedIds;
        this.ignoredIds = ignoredIds;
        this.context = context;
        this.mode = mode;
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.head_man).showImageForEmptyUri(R.mipmap.head_man).showImageOnFail(R.mipmap.head_man).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0)).build();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View rowView = View.inflate(context, R.layout.noon_grid_item, null);
        CircleImageView circleImageView = (CircleImageView) rowView.findViewById(R.id.iv_parent);
        CircleImageView circleImageView2 = (CircleImageView) rowView.findViewById(R.id.iv_shadow);
        TextView textView = (TextView) rowView.findViewById(R.id.tv_parent);
        TextView tv_operate = (TextView) rowView.findViewById(R.id.tv_operate);
        ImageView iv_check = (ImageView) rowView.findViewById(R.id.has_submit);

        String photo_url = MapUtil.getStringOrEmpty(items.get(i), "PhotoUrl");
        imageLoader.displayImage("" + photo_url, circleImageView, displayOptions);
        textView.setText(MapUtil.getStringOrEmpty(items.get(i), "Name"));
        // Parsed before the mode check, so wufanexist must be an integer string even when mode is
        // "0", or Integer.parseInt throws NumberFormatException.
        int wufanExist = Integer.parseInt(MapUtil.getStringOrEmpty(items.get(i), "wufanexist"));
        if (!"0".equals(mode)) {
            // With wufanexist 1 tv_operate keeps its layout text; any other number, such as 0,
            // replaces it with "已忽略".
            if (wufanExist == 1) {
                textView.setTextColor(context.getResources().getColor(R.color.content_hint_text));
                tv_operate.setVisibility(View.VISIBLE);
                circleImageView2.setVisibility(View.VISIBLE);
            } else {
                textView.setTextColor(context.getResources().getColor(R.color.content_hint_text));
                tv_operate.setText("已忽略");
                tv_operate.setVisibility(View.VISIBLE);
                circleImageView2.setVisibility(View.VISIBLE);
            }
        }
        for (int j = 0; j < selectedIds.size(); j++) {
            // The Integer from the list is unboxed for the comparison, so values match by number;
            // a duplicate just sets the same icon again.
            if (i == selectedIds.get(j)) {
                iv_check.setImageResource(R.mipmap.icon_xuanze);
            }
        }
        // Runs after the mode block, so an ignored position ends up reading "已忽略" even when
        // wufanexist is 1.
        for (int j = 0; j < ignoredIds.size(); j++) {
            if (i == ignoredIds.get(j)) {
                textView.setTextColor(context.getResources().getColor(R.color.content_hint_text));
                tv_operate.setText("已忽略");
                tv_operate.setVisibility(View.VISIBLE);
                circleImageView2.setVisibility(View.VISIBLE);
            }
        }

        return rowView;
    }

}
