/*
 * Shows each row's image from the "activityPicUrl" value of the item maps in the inherited items
 * list, loaded through the shared Universal Image Loader with the default photo standing in while
 * loading and for empty or failed URLs. setSelectedPosition marks one row, and getView applies
 * that mark each time it binds a row.
 */
package com.zalveno.ztteacher.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.util.MapUtil;

import java.util.Map;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ActivityPicAdapter extends MapListAdapter{

    /**
     * -1 means no row is selected, since no position ever equals it.
     */
    private int selectedPosition = -1;
    ImageLoader imageLoader = ImageLoader.getInstance();
    private static DisplayImageOptions displayOptions;

    public ActivityPicAdapter(Context context) {
        super(context);
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showStubImage(R.mipmap.default_photo)
                .showImageForEmptyUri(R.mipmap.default_photo)
                .showImageOnFail(R.mipmap.default_photo)
                .cacheInMemory(true)
                .cacheOnDisc(true).build();
    }

    private static class ActivityPicHolder{
        private ImageView imageView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ActivityPicHolder activityPicHolder;
        // Views are reused through a holder kept in the view's tag, so the image view is looked up
        // only once per inflated view.
        if(convertView == null){
            activityPicHolder = new ActivityPicHolder();
            convertView = inflater.inflate(R.layout.detail_horizontal_list_item,null);
            activityPicHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_activity);
            convertView.setTag(activityPicHolder);
        }else {
            activityPicHolder = (ActivityPicHolder) convertView.getTag();
        }

        // Both branches are needed because a reused view may still carry the selected state of the
        // row it showed before.
        if (position == selectedPosition) {
            convertView.setSelected(true);
        } else {
            convertView.setSelected(false);
        }

        String key = "activityPicUrl";
        Map item = items.get(position);
        String info = MapUtil.getStringOrEmpty(item, key);

        imageLoader.displayImage(info+"", activityPicHolder.imageView, displayOptions);
        return convertView;
    }

    /**
     * Takes effect only on rows bound afterwards; it does not refresh the list itself.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
