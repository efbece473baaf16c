package com.zalveno.ztteacher.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The picked photos' saved copies: saveBitmap writes name.JPEG into one folder on external
 * storage; clear (also clearAll / clearCache) empties it when a post is sent or dropped.
 */
public class CacheUtil {
    public static final String DIR_NAME = "ztteacher_formats";

    public static File getDir() {
        return new File(Environment.getExternalStorageDirectory(), DIR_NAME);
    }

    public static void saveBitmap(Bitmap bitmap, String name) {
        if (bitmap == null) return;
        File dir = getDir();
        if (!dir.exists()) dir.mkdirs();
        File file = new File(dir, name + ".JPEG");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            AppLog.logError("save " + file + ": " + e);
        }
    }

    public static void clear() {
        File[] files = getDir().listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile()) file.delete();
        }
    }

    public static void clearAll() {
        clear();
    }

    public static void clearCache() {
        clear();
    }
}
