/*
 * Lists kids from maps, each row showing the "kidPhoto" image through the universal image loader,
 * the "kidName" text, and a check mark when the row's position is in selectedPositions.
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

public class KidListAdapter extends BaseAdapter {
    /**
     * One shared loader instance is used, with memory and disk caching enabled by displayOptions.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private Context context;
    private List<Map> kids;
    private DisplayImageOptions displayOptions;
    private ArrayList<Integer> selectedPositions;

    /**
     * selectedPositions is stored by reference, so changes the caller makes to it show on the next
     * getView.
     */
    public KidListAdapter(List<Map> kids, ArrayList<Integer> selectedPositions,Context context) {
        this.kids = kids;
        this.selectedPositions=selectedPositions;
        this.context = context;
        // 初始化图片显示配置
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.head_man)
                .showImageForEmptyUri(R.mipmap.head_man).showImageOnFail(R.mipmap.head_man).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(0))
                .build();
    }

    @Override
    public int getCount() {
        // kids must not be null, or this throws.
        return kids.size();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated on every call and convertView is ignored, so the check mark
        // needs no reset for unselected rows.
        View view = View.inflate(context, R.layout.kid_list_item, null);
        CircleImageView kidPhoto = (CircleImageView) view.findViewById(R.id.iv_kid_photo);
        TextView kidName = (TextView) view.findViewById(R.id.tv_kid_name);
        ImageView selectedView=(ImageView)view.findViewById(R.id.iv_selected);
        String photo = MapUtil.getStringOrEmpty(kids.get(position), "kidPhoto");
        imageLoader.displayImage("" + photo, kidPhoto, displayOptions);
        kidName.setText(MapUtil.getStringOrEmpty(kids.get(position), "kidName"));
        for (int i = 0; i <selectedPositions.size(); i++) {
            // The Integer is unboxed, so values are compared: position 2 matches a stored 2 and
            // sets the check icon.
            if(position==selectedPositions.get(i)){
                selectedView.setImageResource(R.mipmap.icon_xuanze);
            }
        }
        return view;
    }

}
