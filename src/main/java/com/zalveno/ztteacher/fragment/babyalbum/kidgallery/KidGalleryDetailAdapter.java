/*
 * Shows a kid's gallery as a list of rows, one per outer item, each with a date text and a grid of
 * thumbnails fed by a nested adapter. A row's "picList" list becomes its grid's items. Tapping a
 * thumbnail opens ImageDetailGalleryActivity with all of that grid's photo URLs and ids when the
 * grid's first item has picType "1"; otherwise it starts VideoPlayActivity for the tapped item.
 * The photoUrls and photoIds lists, the display options and the from value live on the outer
 * adapter and are shared by every grid.
 */
package com.zalveno.ztteacher.fragment.babyalbum.kidgallery;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.ImageDetailGalleryActivity;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.fragment.babyalbum.ui.VideoPlayActivity;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.PreferenceHelper;
import com.zalveno.ztteacher.util.StringUtils2;
import com.zalveno.ztteacher.view.ParentGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KidGalleryDetailAdapter extends MapListAdapter {

    /**
     * Kept so the nested grid adapter's click handlers can start activities from it.
     */
    protected Context context;
    /**
     * 用户ID
     */
    private String sessionKey;
    private String userName;
    private String userRole;
    private String userSchool;
    private String userClass;

    private String userId;
    protected PreferenceHelper prefs;
    ImageLoader imageLoader = ImageLoader.getInstance();
    PhotoGridAdapter gridAdapter; //对应gridview的adapter

    private DisplayImageOptions displayOptions;
    ArrayList<String> photoUrls = new ArrayList<String>();
    ArrayList<String> photoIds = new ArrayList<String>();
    /**
     * Appended as the last entry of the id array passed to the image viewer.
     */
    private String from;

    public KidGalleryDetailAdapter(Context context, String from) {
        super(context);

        this.context = context;
        this.from = from;
        // These six values are read once, at construction: three strings from stored preferences
        // and three from a fresh HashToken.
        prefs = new PreferenceHelper(this.context);
        this.sessionKey = prefs.getString(PreferenceKeys.userId, "");
        this.userName = prefs.getString(PreferenceKeys.schoolId, "");
        this.userRole = prefs.getString(PreferenceKeys.mobileSerialNumber, "");

        HashToken hashToken = new HashToken();
        this.userSchool = hashToken.getPlatformCode();
        this.userClass = hashToken.getToken();
        this.userId = hashToken.getDateStamp();

        // default_photo is shown while loading, for an empty URL and on a load error; images are
        // cached in memory and on disc.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showStubImage(R.mipmap.default_photo)
                .showImageForEmptyUri(R.mipmap.default_photo)
                .showImageOnFail(R.mipmap.default_photo)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        GalleryItemHolder holder;
        if (view == null) {
            holder = new GalleryItemHolder();
            view = inflater.inflate(R.layout.kid_gallery_detail_item, null);
            holder.timeView = (TextView) view.findViewById(R.id.kid_gallery_detail_time);
            holder.gridView = (ParentGridView) view.findViewById(R.id.gv_kid_gallery_detail);
            view.setTag(holder);
        } else {
            holder = (GalleryItemHolder) view.getTag();
        }

        // The row's date text comes from its "dayArr" entry.
        holder.timeView.setText(MapUtil.getStringOrEmpty(items.get(position), "dayArr"));
        // A new grid adapter is built on every bind, even for a recycled row, and the gridAdapter
        // field keeps only the last one built.
        gridAdapter = new PhotoGridAdapter(context);
        // The unchecked cast requires "picList" to hold a list of maps; any other type throws
        // ClassCastException here.
        List<Map> list = (List<Map>) items.get(position).get("picList");
        gridAdapter.setItems(list);

        holder.gridView.setAdapter(gridAdapter);
        return view;
    }

    /**
     * 显示时间和gridview的item
     */
    public final class GalleryItemHolder {
        //时间
        public TextView timeView;
        public ParentGridView gridView;
    }

    /**
     * 显示图片和视频的GridView的Adapter
     */
    class PhotoGridAdapter extends MapListAdapter {

        public PhotoGridAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {

            PhotoViewHolder holder = null;
            if (v == null) {
                v = inflater.inflate(R.layout.kid_gallery_detail_item_gridview_item, null);
                holder = new PhotoViewHolder();
                holder.imageView = (ImageView) v.findViewById(R.id.home_kid_iv);
                v.setTag(holder);
            } else {
                holder = (PhotoViewHolder) v.getTag();
            }
            // The tag carries this cell's position to the click handler, which reads it back from
            // the clicked view.
            holder.imageView.setTag(position);

            String picUrl = MapUtil.getStringOrEmpty(items.get(position), "coverPhotoUrl");
            imageLoader.displayImage("" + picUrl, holder.imageView, displayOptions);

            // The type is read from item 0, not from position, so the whole grid follows its first
            // item: with picTypes 1, 2, 2 every tap takes the photo branch.
            final String picType = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(items.get(0), "picType"));   // 1表示照片

            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    if ("1".equals(picType)) {
                        // The shared lists are cleared on each tap so they hold only this grid's
                        // items, in grid order.
                        photoUrls.clear();
                        photoIds.clear();
                        for (int i = 0; i < items.size(); i++) {
                            String item = MapUtil.getStringOrEmpty(items.get(i), "coverPhotoUrl");
                            photoUrls.add(item);
                            String id = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(items.get(i), "id"));
                            photoIds.add(id);
                        }
                        // The id list gets one extra entry: for 3 photos photoUrls has 3 entries
                        // and the array passed has 4, the last being from.
                        photoIds.add(from);
                        // The tapped index is passed as the starting photo within photoUrls.
                        ImageDetailGalleryActivity.startWithIds(KidGalleryDetailAdapter.this.context, position, photoUrls, photoIds.toArray());
                    } else {
                        // For a video, "picUrl" becomes the intent data that VideoPlayActivity
                        // plays, "coverPhotoUrl" goes under "url" as its thumbnail, and "picID"
                        // goes under "id".
                        String url = MapUtil.getStringOrEmpty(items.get(position), "picUrl");
                        String id = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(items.get(position), "picID"));
                        String urlview = MapUtil.getStringOrEmpty(items.get(position), "coverPhotoUrl");
                        Intent intent = new Intent(KidGalleryDetailAdapter.this.context, VideoPlayActivity.class);
                        intent.putExtra("url", urlview);
                        intent.putExtra("id", id);
                        intent.setData(Uri.parse(url));
                        KidGalleryDetailAdapter.this.context.startActivity(intent);
                    }

                }
            });
            return v;
        }
    }

    class PhotoViewHolder {
        ImageView imageView;
    }
}
