/*
 * Shows one grid cell per meal map and picks the cell's icon and caption from the meal label
 * stored under labelKey. The three plain meal labels keep their own text, the three extra-meal
 * labels get a shorter caption, and any other label falls back to default_photo with the label
 * shown as it is.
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

import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 膳食显示界面 的adaptr
 */
public class MealGridAdapter extends BaseAdapter {
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private List<Map> items;
    private String nameKey;
    /**
     * Key under which each map holds the meal label that decides both the icon and the caption.
     */
    private String labelKey;
    protected Context context;
    private DisplayImageOptions displayOptions;

    public MealGridAdapter(Context context, List<Map> items, String nameKey, String labelKey) {
        this.items = items;
        this.context = context;
        this.nameKey = nameKey;
        this.labelKey = labelKey;
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.default_photo).showImageForEmptyUri(R.mipmap.default_photo).showImageOnFail(R.mipmap.default_photo).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0)).build();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null rather than the map, so click handlers must read the row from the list they
        // passed in, by position.
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The row id is simply the position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A fresh row is inflated on every call and the view passed in is not reused, so nothing
        // carries over between positions.
        View rowView = View.inflate(context, R.layout.square_grid_item, null);
        ImageView circleImageView = (ImageView) rowView.findViewById(R.id.iv_photo);
        TextView textview = (TextView) rowView.findViewById(R.id.tv_name);

        String title = MapUtil.getStringOrEmpty(items.get(i), labelKey);
        // Each branch sets the icon and caption together; for example "早加餐" shows btn_zaodian with
        // the caption "早点", while "早餐" shows btn_zaocan and keeps "早餐".
        if ("早餐".equals(title)){
            circleImageView.setImageResource(R.mipmap.btn_zaocan);
            textview.setText( title);
        }else if("早加餐".equals(title)){
            circleImageView.setImageResource(R.mipmap.btn_zaodian);
            textview.setText( "早点");
        }else if("午餐".equals(title)){
            circleImageView.setImageResource(R.mipmap.btn_wucan);
            textview.setText( title);
        }else if("午加餐".equals(title)){
            circleImageView.setImageResource(R.mipmap.btn_wudian);
            textview.setText( "午点");
        }else if("晚餐".equals(title)){
            circleImageView.setImageResource(R.mipmap.btn_wancan);
            textview.setText( title);
        }else if("晚加餐".equals(title)){
            circleImageView.setImageResource(R.mipmap.btn_wandian);
            textview.setText( "夜宵");
        }else{
            // Unknown labels land here and still show their own text beside the default image.
            circleImageView.setImageResource(R.mipmap.default_photo);
            textview.setText( title);
        }
        return rowView;
    }

}
