/*
 * Shows a grid of modules, each cell getting an image loaded by Glide, a name, and an unread badge
 * that is hidden when there is nothing to show. Every getView inflates a new cell and ignores the
 * recycled one.
 */
package com.zalveno.ztteacher.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.util.MapUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.bumptech.glide.Glide;

/**
 * Each module map is read for "moduleUrl", "moduleName" and "unread_num" through MapUtil.getStringOrEmpty.
 */
public class ModuleGridAdapter extends BaseAdapter {
    /**
     * The empty list is replaced by the constructor argument, and a null argument makes getCount
     * throw.
     */
    private List<Map> modules = new ArrayList<Map>();
    protected Context context;

    public ModuleGridAdapter(Context context, List<Map> modules) {
        this.context = context;
        this.modules = modules;
    }

    @Override
    public int getCount() {
        return modules.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View itemView = View.inflate(context, R.layout.grid_item, null);
        ImageView itemImage = (ImageView) itemView.findViewById(R.id.ItemImage);
        TextView itemText = (TextView) itemView.findViewById(R.id.ItemText);
        TextView tvUnReadCountRed = (TextView) itemView.findViewById(R.id.tv_noread_num);
        String moduleUrl = MapUtil.getStringOrEmpty(modules.get(position), "moduleUrl");
        // Loads moduleUrl as a center-cropped bitmap, showing default_photo while loading and on
        // error.
        Glide.with(context)
                .load(moduleUrl)
                .asBitmap()
                .centerCrop()
                .placeholder(R.mipmap.default_photo)
                .error(R.mipmap.default_photo)
                .into(itemImage);
        String moduleName = MapUtil.getStringOrEmpty(modules.get(position), "moduleName");
        itemText.setText(moduleName);
        String unreadNum = MapUtil.getStringOrEmpty(modules.get(position), "unread_num");
        tvUnReadCountRed.setText(unreadNum);
        // "" and "0" hide the badge, and any other value such as "5" shows it with that text.
        tvUnReadCountRed.setVisibility("".equals(unreadNum) || "0".equals(unreadNum) ? View.GONE : View.VISIBLE);
        return itemView;
    }

}
