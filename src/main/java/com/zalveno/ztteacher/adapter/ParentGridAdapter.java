/*
 * Shows one grid cell per person map with a photo loaded by ImageLoader from the value under
 * photoKey and the name under nameKey. A single position can be marked through
 * setSelectedPosition, and getView shows the has_submit image only on that cell.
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

import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class ParentGridAdapter extends BaseAdapter {
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private List<Map> items;
    private String photoKey;
    private String nameKey;
    /**
     * -1 matches no index, so no cell shows has_submit until a position is set.
     */
    private int selectedPosition = -1; // 选中的位置
    protected Context context;
    private DisplayImageOptions displayOptions;

    public ParentGridAdapter(Context context, List<Map> items, String photoKey, String nameKey) {
        this.items = items;
        this.context = context;
        this.photoKey = photoKey;
        this.nameKey = nameKey;
        // head_man is shown while loading, for an empty URI and when loading fails; results are
        // cached in memory and on disk, decoded as RGB_565 and drawn with a zero corner radius.
        displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.head_man).showImageOnLoading(R.mipmap.head_man).showImageOnFail(R.mipmap.head_man).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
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

    /**
     * Only records the index; cells change when getView runs again, and passing -1 clears the
     * mark.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Each call inflates a new row, so has_submit starts as the layout defines it and only the
        // selected index turns it visible.
        View rowView = View.inflate(context, R.layout.parent_grid_item, null);
        CircleImageView circleImageView = (CircleImageView) rowView.findViewById(R.id.iv_parent);
        TextView textView = (TextView) rowView.findViewById(R.id.tv_parent);
        ImageView has_submit = (ImageView) rowView.findViewById(R.id.has_submit);
        String photo_url = MapUtil.getStringOrEmpty(items.get(i), photoKey);
        imageLoader.displayImage("" + photo_url, circleImageView, displayOptions);
        textView.setText(MapUtil.getStringOrEmpty(items.get(i), nameKey));
        if (i == selectedPosition) {
            has_submit.setVisibility(View.VISIBLE);
        }
        return rowView;
    }

}
