/*
 * Renders one grid cell per child map with a round photo, the name under nameKey, a pickup status
 * and a check mark for selected positions. Photos are loaded with Glide, cropped to the centre and
 * turned into a circular drawable before display. The iswaitsend value picks one of three status
 * captions that grey the name and show the overlay, and the caller's selectedIds list, kept
 * without copying, decides which cells get icon_xuanze.
 */
package com.zalveno.ztteacher.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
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
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.Glide;

/**
 * 未到是显示界面 的adaptr
 */
public class WeidaoGridAdapter extends BaseAdapter {

    private List<Map> items;
    private String photoKey;
    private String nameKey;
    /**
     * Grid positions to show as checked; matched against the getView index.
     */
    private ArrayList<Integer> selectedIds;
    protected Context context;

    public WeidaoGridAdapter(Context context, List<Map> items, ArrayList<Integer> selectedIds, String photoKey, String nameKey) {
        this.context = context;
        this.items = items;
        this.selectedIds = selectedIds;
        this.photoKey = photoKey;
        this.nameKey = nameKey;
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
        // A fresh row per call, so no status label or check mark from another position can remain.
        View rowView = View.inflate(context, R.layout.weidao_grid_item, null);
        ImageView circleImageView = (ImageView) rowView.findViewById(R.id.iv_parent);
        CircleImageView circleImageView2 = (CircleImageView) rowView.findViewById(R.id.iv_shadow);
        TextView textView = (TextView) rowView.findViewById(R.id.tv_parent);
        TextView tv_operate = (TextView) rowView.findViewById(R.id.tv_operate);
        ImageView iv_check = (ImageView) rowView.findViewById(R.id.has_submit);
        // Passed to Glide as it is; head_man shows while loading and when the load fails.
        String photo_url = MapUtil.getStringOrEmpty(items.get(i), photoKey);

        // 头像加载后裁成圆形显示
        Glide.with(context).load(photo_url).asBitmap().centerCrop()
                .placeholder(R.mipmap.head_man)
                .error(R.mipmap.head_man).into(new BitmapImageViewTarget(circleImageView) {
            // Replaces the target's default bitmap setter, so the circular drawable rather than
            // the square crop is what ends up in the ImageView.
            @Override
            protected void setResource(Bitmap resource) {

                RoundedBitmapDrawable circularBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                // Turns the rounded drawable into a full circle, so the square cell shows a round
                // photo.
                circularBitmapDrawable.setCircular(true);
                circleImageView.setImageDrawable(circularBitmapDrawable);
            }

        });

        textView.setText(MapUtil.getStringOrEmpty(items.get(i), nameKey));
        String type = MapUtil.getStringOrEmpty(items.get(i), "iswaitsend");
        // Compared as strings, so "0", "1" and "2" each set their own caption; any other value
        // leaves the cell unmarked.
        if ("0".equals(type)) {
            textView.setTextColor(context.getResources().getColor(R.color.content_hint_text));
            tv_operate.setText("代接未处理");
            tv_operate.setVisibility(View.VISIBLE);
            circleImageView2.setVisibility(View.VISIBLE);
        } else if ("1".equals(type)) {
            textView.setTextColor(context.getResources().getColor(R.color.content_hint_text));
            tv_operate.setText("同意代接");
            tv_operate.setVisibility(View.VISIBLE);
            circleImageView2.setVisibility(View.VISIBLE);
        } else if ("2".equals(type)) {
            textView.setTextColor(context.getResources().getColor(R.color.content_hint_text));
            tv_operate.setText("代接未同意");
            tv_operate.setVisibility(View.VISIBLE);
            circleImageView2.setVisibility(View.VISIBLE);
        }

        for (int j = 0; j < selectedIds.size(); j++) {
            // The Integer is unboxed, so matching is by number; a duplicate just sets the icon
            // again.
            if (i == selectedIds.get(j)) {
                iv_check.setImageResource(R.mipmap.icon_xuanze);
            }
        }
        return rowView;
    }

}
