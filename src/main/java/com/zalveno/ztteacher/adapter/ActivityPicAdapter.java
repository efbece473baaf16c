package com.zalveno.ztteacher.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.util.MapUtil;

import java.util.Map;

public class ActivityPicAdapter extends MapListAdapter{

    /**
     * -1 means no row is highlighted.
     */
    private int selectedPosition = -1;
    com.e.a.b.d_2 imageLoader = com.e.a.b.d_2.a();
    /**
     * Static: every constructor rebuilds these options, and all instances share them.
     */
    private static com.e.a.b.c_2 displayOptions;

    public ActivityPicAdapter(Context context) {
        super(context);
        displayOptions = new com.e.a.b.c_2.a_2()
                .b(true)
                .a(R.mipmap.default_photo)
                .c(R.mipmap.default_photo)
                .d(R.mipmap.default_photo)
                .b(true)
                .c(true).d();
    }

    private static class ActivityPicHolder{
        private ImageView imageView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ActivityPicHolder activityPicHolder;
        if(convertView == null){
            activityPicHolder = new ActivityPicHolder();
            convertView = inflater.inflate(R.layout.detail_horizontal_list_item,null);
            activityPicHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_activity);
            convertView.setTag(activityPicHolder);
        }else {
            activityPicHolder = (ActivityPicHolder) convertView.getTag();
        }

        // The selected state is set both ways because rows are recycled; a reused view would
        // otherwise keep the highlight from its old position.
        if (position == selectedPosition) {
            convertView.setSelected(true);
        } else {
            convertView.setSelected(false);
        }

        String key = "activityPicUrl";
        Map item = items.get(position);
        String info = MapUtil.getStringOrEmpty(item, key);

        imageLoader.a(info+"", activityPicHolder.imageView, displayOptions);
        return convertView;
    }

    /**
     * This does not redraw; the highlight moves on the next getView.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
