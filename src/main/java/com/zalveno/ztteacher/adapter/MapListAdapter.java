/*
 * Base for list adapters whose rows are maps: setItems supplies the list that getCount and getItem
 * read, setExtraItems stores a second list for subclasses, and subclasses supply getView.
 */
package com.zalveno.ztteacher.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;
import java.util.Map;

/**
 * 以Map为对象的ListAdapter
 *
 */
public abstract class MapListAdapter extends BaseAdapter {
    protected LayoutInflater inflater;
    protected List<Map> items;// 基本列表项
    protected List<Map> extraItems;// 附加列表项

    public MapListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<Map> item) {
        this.items = item;
    }

    public void setExtraItems(List<Map> extraItems) {
        this.extraItems = extraItems;
    }

    public int getCount() {
        // Zero rows until a non-null list is set, while getItem would throw on a null list.
        return items != null ? items.size() : 0;
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public abstract View getView(int position, View view, ViewGroup parent);
}
