/*
 * Draws one grid cell per child map with photo, name, a check mark for selected positions and up
 * to four star icons. Stars come from the map's kidstarList, where each entry's starType decides
 * which of the four ImageViews gets a star image. The selectedIds list is held as the caller
 * passed it, so edits to it show on the next redraw.
 */
package com.zalveno.ztteacher.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

/**
 * 评星 --显示界面的adaptr
 */
public class StarGridAdapter extends BaseAdapter {
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private List<Map> items;
    /**
     * Grid positions to draw with icon_xuanze, compared with the getView index.
     */
    private ArrayList<Integer> selectedIds;
    /**
     * Overwritten by every getView call as scratch space for the current cell's star list.
     */
    private List<Map> kidStars;
    private Context context;
    private DisplayImageOptions displayOptions;

    public StarGridAdapter(List<Map> items, ArrayList<Integer> selectedIds, Context context) {
        this.items = items;
        this.selectedIds = selectedIds;
        this.context = context;
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.head_man).showImageForEmptyUri(R.mipmap.head_man).showImageOnFail(R.mipmap.head_man).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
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

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View rowView = View.inflate(context, R.layout.star_grid_item, null);
        RelativeLayout ll_parent = (RelativeLayout) rowView.findViewById(R.id.ll_parent);
        ImageView iv_limao = (ImageView) rowView.findViewById(R.id.iv_limao);
        ImageView iv_fenxiang = (ImageView) rowView.findViewById(R.id.iv_fenxiang);
        ImageView iv_chuangyi = (ImageView) rowView.findViewById(R.id.iv_chuangyi);
        ImageView iv_huodong = (ImageView) rowView.findViewById(R.id.iv_huodong);

        CircleImageView iv_teacher = (CircleImageView) rowView.findViewById(R.id.iv_parent);
        TextView textView = (TextView) rowView.findViewById(R.id.tv_parent);
        ImageView iv_check = (ImageView) rowView.findViewById(R.id.has_submit);
        String photo_url = MapUtil.getStringOrEmpty(items.get(i), "PhotoUrl");
        imageLoader.displayImage("" + photo_url, iv_teacher, displayOptions);
        textView.setText(MapUtil.getStringOrEmpty(items.get(i), "Name"));

        for (int j = 0; j < selectedIds.size(); j++) {
            if (i == selectedIds.get(j)) {
                iv_check.setImageResource(R.mipmap.icon_xuanze);
            }
        }
        // The map must hold a List of maps under kidstarList; the cast is unchecked, and if the
        // value is null the size() call below throws NullPointerException.
        kidStars = (List<Map>) items.get(i).get("kidstarList");
        // Each star entry turns on at most one icon and the entries add up, so a list with types
        // "1" and "4" lights iv_limao and iv_huodong.
        for (int k = 0; k < kidStars.size(); k++) {
            String s = MapUtil.getStringOrEmpty(kidStars.get(k), "starType");
            // Tested with contains in the order 1, 2, 3, 4 and the first hit wins, so a starType
            // of "12" only lights iv_limao; type 2 uses icon_star_3 on iv_fenxiang and type 3 uses
            // icon_star_2 on iv_chuangyi.
            if (s.contains("1")) {
                iv_limao.setImageResource(R.mipmap.icon_star_1);
            } else if (s.contains("2")) {
                iv_fenxiang.setImageResource(R.mipmap.icon_star_3);
            } else if (s.contains("3")) {
                iv_chuangyi.setImageResource(R.mipmap.icon_star_2);
            } else if (s.contains("4")) {
                iv_huodong.setImageResource(R.mipmap.icon_star_4);
            }
        }
        return rowView;
    }

}
