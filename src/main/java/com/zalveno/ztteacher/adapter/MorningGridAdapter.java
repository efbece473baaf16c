/*
 * Draws one grid cell per person map with a photo loaded through ImageLoader and the name under
 * nameKey, then marks cells that already have a record for the current period. For period
 * "morning" a cell is marked when its mood value is not -1, for "night" when its night value is
 * not 0, and for any other period no cell is marked. Marking greys the name and shows the
 * tv_operate label and the iv_shadow overlay.
 */
package com.zalveno.ztteacher.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.view.CircleImageView;

import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 晨检（晚离园）是显示界面 的adaptr
 */
public class MorningGridAdapter extends BaseAdapter {
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private List<Map> items;
    private String photoKey;
    private String nameKey;
    /**
     * Decides which field drives the marking; compared exactly with "morning" and "night".
     */
    private String period;
    protected Context context;
    private DisplayImageOptions displayOptions;

    public MorningGridAdapter(Context context, List<Map> items, String photoKey, String nameKey, String period) {
        this.items = items;
        this.context = context;
        this.photoKey = photoKey;
        this.nameKey = nameKey;
        this.period = period;
        // head_man stands in while loading, for an empty URI and on failure; images are cached in
        // memory and on disk and drawn with zero corner radius.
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
        // A new row is built per call, so a cell marked earlier is never carried into an unmarked
        // position.
        View rowView = View.inflate(context, R.layout.moring_grid_item, null);
        CircleImageView circleImageView = (CircleImageView) rowView.findViewById(R.id.iv_parent);
        CircleImageView circleImageView2 = (CircleImageView) rowView.findViewById(R.id.iv_shadow);
        TextView textView = (TextView) rowView.findViewById(R.id.tv_parent);
        TextView tv_operate = (TextView) rowView.findViewById(R.id.tv_operate);
        String photo_url = MapUtil.getStringOrEmpty(items.get(i), photoKey);
        imageLoader.displayImage("" + photo_url, circleImageView, displayOptions);
        textView.setText(MapUtil.getStringOrEmpty(items.get(i), nameKey));
        if ("morning".equals(period)) {
            // The mood value must be an integer string, or Integer.parseInt throws
            // NumberFormatException; for example "-1" leaves the cell plain and "3" marks it.
            int mood = Integer.parseInt(MapUtil.getStringOrEmpty(items.get(i), "mood"));
            if (mood != -1) {
                textView.setTextColor(context.getResources().getColor(R.color.content_hint_text));
                tv_operate.setVisibility(View.VISIBLE);
                circleImageView2.setVisibility(View.VISIBLE);
            }
        } else if ("night".equals(period)) {
            // Same parsing rule for night, but here 0 is the unmarked value, so "0" leaves the
            // cell plain and "1" marks it.
            int night = Integer.parseInt(MapUtil.getStringOrEmpty(items.get(i), "night"));
            if (night != 0) {
                textView.setTextColor(context.getResources().getColor(R.color.content_hint_text));
                tv_operate.setVisibility(View.VISIBLE);
                circleImageView2.setVisibility(View.VISIBLE);
            }
        }

        return rowView;
    }

}
