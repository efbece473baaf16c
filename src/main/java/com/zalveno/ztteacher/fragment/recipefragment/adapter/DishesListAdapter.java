/*
 * Read-only version of the dish list. Each row shows the photo from attachmentUrl and the
 * meal_name text, and shows the check image when its position appears in the shared
 * selectedPositions list. It uses the same row layout and image options as ChooseDishesAdapter,
 * but it has no edit or delete controls and no click handling.
 */
package com.zalveno.ztteacher.fragment.recipefragment.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class DishesListAdapter extends BaseAdapter {
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private List<Map> items;
    private Context context;
    private DisplayImageOptions displayOptions;
    private ArrayList<Integer> selectedPositions;

    public DishesListAdapter(List<Map> items, ArrayList<Integer> selectedPositions, Context context) {
        this.items = items;
        this.selectedPositions = selectedPositions;
        this.context = context;
        // The default photo covers loading, an empty URI and failure; RGB_565 halves decode
        // memory; a corner radius of 0 leaves the bitmap's corners square.
        this.displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_photo)
                .showImageForEmptyUri(R.mipmap.default_photo)
                .showImageOnFail(R.mipmap.default_photo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();
    }

    @Override
    public int getCount() {
        // One row per dish map.
        return this.items.size();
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

        // Inflated fresh each time, so the check image never needs clearing for unselected rows.
        View view = View.inflate(this.context, R.layout.dishes_list_item1, null);

        CircleImageView imageView = (CircleImageView) view.findViewById(R.id.iv_dishes_photo);
        TextView textView = (TextView) view.findViewById(R.id.tv_dishes_name);
        ImageView selectedImageView = (ImageView) view.findViewById(R.id.iv_selected);
        String imageUrl = MapUtil.getStringOrEmpty(this.items.get(position), "attachmentUrl");
        this.imageLoader.displayImage("" + imageUrl, imageView, this.displayOptions);
        textView.setText(MapUtil.getStringOrEmpty(items.get(position),"meal_name"));

        // Linear scan; with selected [2], only row 2 shows the check image, and the Integer values
        // unbox to compare by value.
        for (int i = 0; i < selectedPositions.size(); i++) {
            if (position == selectedPositions.get(i)) {
                selectedImageView.setImageResource(R.mipmap.icon_xuanze);

            }
        }

        return view;
    }

}
