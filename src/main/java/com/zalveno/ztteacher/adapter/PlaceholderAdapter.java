/*
 * Adapter whose getView hands back convertView unchanged, with its rows counted from the list
 * given to setItems.
 */
package com.zalveno.ztteacher.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * 占位用的adapter
 *
 */
public class PlaceholderAdapter extends MapListAdapter {

    public PlaceholderAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }

}
