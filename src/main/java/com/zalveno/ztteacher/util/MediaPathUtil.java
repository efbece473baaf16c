package com.zalveno.ztteacher.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

/** Paths and thumbnails of picked media. */
public class MediaPathUtil {

    /** The file path behind a file:// or content:// Uri (MediaStore DATA column). */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) return cursor.getString(index);
            }
        } catch (Exception e) {
            AppLog.logError("path of " + uri + ": " + e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return uri.getPath();
    }

    /** A frame of the video as a thumbnail; null when it cannot be read. */
    public static Bitmap getVideoThumbnail(String path) {
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    public static Bitmap loadVideoFrame(String path) {
        return getVideoThumbnail(path);
    }
}
