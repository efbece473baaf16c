/*
 * Fills a grid of people from a list of maps, showing a circular avatar loaded with Glide from the
 * URL under the image key and a name under the text key. setSelectedIndex names one position whose
 * cell shows the submitted icon on its next bind. Each getView call inflates a fresh cell and also
 * keeps it in currentView.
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

import java.util.List;
import java.util.Map;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.Glide;

//通讯录，家长通讯录
public class FootbarAdapter extends BaseAdapter {


    protected Context context;
    private List<Map> items;
    private String imageKey;
    private String textKey;
    /**
     * -1 matches no position, so no cell shows the submitted icon.
     */
    private int selectedIndex = -1;
    private View currentView;

    public FootbarAdapter(Context context, List<Map> items, String imageKey, String textKey) {
        this.items = items;
        this.context = context;
        this.imageKey = imageKey;
        this.textKey = textKey;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = View.inflate(context, R.layout.footbar_grid_item, null);
        currentView = convertView;

        final ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_parent);
        TextView nameView = (TextView) convertView.findViewById(R.id.tv_parent);
        ImageView submitIcon = (ImageView) convertView.findViewById(R.id.has_submit);
        Map map = items.get(position);
        String url = MapUtil.getStringOrEmpty(map, imageKey);


        //Glide处理圆形头像
        Glide.with(context).load(url).asBitmap().centerCrop().placeholder(R.mipmap.head_man).error(R.mipmap.head_man).into(new BitmapImageViewTarget(imageView) {
            // Glide hands the center-cropped bitmap here. Wrapping it in a circular
            // RoundedBitmapDrawable clips it to a circle before it is set on the image view.
            @Override
            protected void setResource(Bitmap bitmap) {
                RoundedBitmapDrawable //圆角图片
                        roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                roundedBitmapDrawable.setCircular(true);
                imageView.setImageDrawable(roundedBitmapDrawable);
            }
        });//结束

        nameView.setText(MapUtil.getStringOrEmpty(items.get(position), textKey));
        // Only the selected cell changes the icon; other cells keep the layout's own visibility,
        // since every cell is freshly inflated.
        if (position == selectedIndex) {
            submitIcon.setVisibility(View.VISIBLE);
        }

        return currentView;
    }
}
