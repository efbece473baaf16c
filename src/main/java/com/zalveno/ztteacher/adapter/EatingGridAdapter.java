/*
 * Fills a meal grid from a list of maps. Each cell shows an avatar whose URL is under the
 * caller-given image key, a label under the text key, a paid or unpaid fee badge from "ismealfee",
 * and a halal marker from "IsHalalFood". Every getView call inflates a new cell, so no state
 * carries over between rows.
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

//用餐情况
public class EatingGridAdapter extends BaseAdapter {

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    protected Context context;
    private String imageKey;
    private List<Map> items;
    private String textKey;
    private DisplayImageOptions displayOptions;

    /**
     * Images load without memory or disk caching, ignore EXIF orientation and get a corner radius
     * of 0, so they stay square. The male head image covers loading, empty and failed URLs.
     */
    public EatingGridAdapter(Context context, List<Map> items, String imageKey, String textKey) {
        this.items = items;
        this.context = context;
        this.imageKey = imageKey;
        this.textKey = textKey;
        //头像图片显示配置
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.head_man)
                .showImageForEmptyUri(R.mipmap.head_man)
                .showImageOnFail(R.mipmap.head_man)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is inflated each time instead of reusing convertView, which is why the
        // branches below never need to reset visibility set for another row.
        convertView = View.inflate(context, R.layout.eating_grid_item, null);
        CircleImageView avatarView = (CircleImageView) convertView.findViewById(R.id.iv_parent);
        TextView nameView = (TextView) convertView.findViewById(R.id.tv_parent);
        ImageView qingzhenView = (ImageView) convertView.findViewById(R.id.iv_qingzhen);
        ImageView iv_fee = (ImageView) convertView.findViewById(R.id.iv_fee);

        Map person = items.get(position);
        String photoUrl = MapUtil.getStringOrEmpty(person, imageKey);

        imageLoader.displayImage(photoUrl + "", avatarView, displayOptions);
        nameView.setText(MapUtil.getStringOrEmpty(items.get(position), textKey));

        // An empty value hides the badge; 1 shows the paid icon, and any other number, such as 0
        // or 2, shows the unpaid one.
        String isMealFeeStr = MapUtil.getStringOrEmpty(items.get(position), "ismealfee");
        //是否支付饭费 1-已支付  0-未支付
        if ("".equals(isMealFeeStr)) {
            iv_fee.setVisibility(View.GONE);
        } else if (Integer.parseInt(isMealFeeStr) == 1) {
            iv_fee.setImageResource(R.mipmap.icon_yifukuan);
        } else {
            iv_fee.setImageResource(R.mipmap.icon_weifukuan);
        }
        // The halal marker is hidden when the value is empty and shown for any non-zero number. A
        // value of 0 leaves it as the layout inflated it.
        String qingzhen = MapUtil.getStringOrEmpty(items.get(position), "IsHalalFood");
        if ("".equals(qingzhen)) {
            qingzhenView.setVisibility(View.GONE);
        } else if (Integer.parseInt(qingzhen) != 0) {
            qingzhenView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }
}
