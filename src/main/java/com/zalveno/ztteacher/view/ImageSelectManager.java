/*
 * Reads every image in the external MediaStore and groups the images into buckets by album name.
 * Until init has stored a ContentResolver, getImageBuckets returns an empty list. The query is
 * sorted by DATE_ADDED, so buckets appear in the order of their first image and keep their images
 * in that order.
 */
package com.zalveno.ztteacher.view;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 读取手机相册：按相册（文件夹）分组的全部图片。使用前 init(context)。
 */
public class ImageSelectManager {

    /** 一个相册：名字和其中的图片 */
    public static class ImageBucket implements Serializable {
        public String bucketName;
        public List<GridItem> imageList = new ArrayList<GridItem>();
    }

    private static ImageSelectManager instance;
    private ContentResolver contentResolver;

    private ImageSelectManager() {
    }

    public static synchronized ImageSelectManager getInstance() {
        if (instance == null) {
            instance = new ImageSelectManager();
        }
        return instance;
    }

    /**
     * Only the first Context is used; later calls keep the resolver already stored.
     */
    public void init(Context context) {
        if (contentResolver == null) {
            contentResolver = context.getContentResolver();
        }
    }

    /**
     * 全部相册，按图片加入时间排列（早的在前）
     */
    public List<ImageBucket> getImageBuckets() {
        // LinkedHashMap keeps the buckets in the order their album names first appear.
        Map<String, ImageBucket> buckets = new LinkedHashMap<String, ImageBucket>();
        if (contentResolver == null) {
            return new ArrayList<ImageBucket>();
        }
        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = null;
        try {
            // No selection filter is applied; ascending DATE_ADDED puts older images first.
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                    null, null, MediaStore.Images.Media.DATE_ADDED);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    // Rows without a file path are left out of every bucket.
                    if (path == null) {
                        continue;
                    }
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    // All images without an album name go into one shared bucket.
                    if (name == null) {
                        name = "";
                    }
                    ImageBucket bucket = buckets.get(name);
                    if (bucket == null) {
                        bucket = new ImageBucket();
                        bucket.bucketName = name;
                        buckets.put(name, bucket);
                    }
                    GridItem item = new GridItem();
                    // The MediaStore _ID is kept as a string.
                    item.imageId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    item.imagePath = path;
                    // The thumbnail path is just the original file's path.
                    item.thumbnailPath = path;
                    bucket.imageList.add(item);
                }
            }
        } catch (Exception e) {
            // A failing query is printed, and whatever buckets were gathered before the failure
            // are still returned.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Each call rescans the MediaStore and returns a new list built from the map.
        return new ArrayList<ImageBucket>(buckets.values());
    }
}
