/*
 * Shows a grid of images, one for each map in items, each loaded by Glide from the map's
 * "photoUrl" value. getView inflates a new cell on every call instead of reusing convertView.
 * getItem returns null, so callers identify cells by position only.
 */
package com.zalveno.ztteacher.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.util.MapUtil;

import java.util.List;
import java.util.Map;

public class PublishedGridAdapter extends BaseAdapter {
     protected Context context;
     private List<Map> items;
     public PublishedGridAdapter(Context context,List<Map> items) {
          this.items = items;
          this.context = context;
     }

     public int getCount() {
          return this.items.size();
     }

     public Object getItem(int position) {
          return null;
     }

     public long getItemId(int position) {
          return position;
     }

     public View getView(int position, View convertView, ViewGroup viewGroup) {
          // A new cell on each call means Glide is handed a fresh ImageView for every bind.
          View convertView2 = View.inflate(context, R.layout.item_published_grida, (ViewGroup) null);
          ImageView image = (ImageView) convertView2.findViewById(R.id.item_grida_image);
          String photoUrl = MapUtil.getStringOrEmpty(items.get(position), "photoUrl");
          Glide.with(context).load(photoUrl).into(image);
          return convertView2;
     }
}
