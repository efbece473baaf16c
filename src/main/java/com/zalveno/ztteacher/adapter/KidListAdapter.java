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

/**
 * List of kids showing a photo and a name. A row gets the selected mark when its position appears
 * in selectedPositions.
 */
public class KidListAdapter extends BaseAdapter {
    protected com.e.a.b.d_2 imageLoader = com.e.a.b.d_2.a();
    private Context context;
    private List<Map> kids;
    private com.e.a.b.c_2 displayOptions;
    private ArrayList<Integer> selectedPositions;

    public KidListAdapter(List<Map> kids, ArrayList<Integer> selectedPositions,Context context) {
        this.kids = kids;
        // selectedPositions is kept by reference, so the caller can change it and refresh the list
        // to move the marks.
        this.selectedPositions=selectedPositions;
        this.context = context;
        // 初始化图片显示配置
        displayOptions = new com.e.a.b.c_2.a_2().b(R.mipmap.head_man)
                .c(R.mipmap.head_man).d(R.mipmap.head_man).b(true).d(true)
                .e(true).a(Bitmap.Config.RGB_565).a(new com.e.a.b.c.c_2(0))
                .d();
    }

    @Override
    public int getCount() {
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
        // Every row is inflated fresh, so a row with no match never carries over a mark left by
        // another row.
        View view = View.inflate(context, R.layout.kid_list_item, null);
        CircleImageView kidPhoto = (CircleImageView) view.findViewById(R.id.iv_kid_photo);
        TextView kidName = (TextView) view.findViewById(R.id.tv_kid_name);
        ImageView selectedView=(ImageView)view.findViewById(R.id.iv_selected);
        String photo = MapUtil.getStringOrEmpty(kids.get(position), "kidPhoto");
        imageLoader.a("" + photo, kidPhoto, displayOptions);
        kidName.setText(MapUtil.getStringOrEmpty(kids.get(position), "kidName"));
        for (int i = 0; i <selectedPositions.size(); i++) {
            // The Integer is unboxed for this comparison, so values are compared, not object
            // identity.
            if(position==selectedPositions.get(i)){
                selectedView.setImageResource(R.mipmap.icon_xuanze);
            }
        }
        return view;
    }

}
