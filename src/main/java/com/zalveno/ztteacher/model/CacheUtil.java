package com.zalveno.ztteacher.model;

import android.content.Context;

import java.io.File;

/** The app's cached files ("清除缓存" on the me page). */
public class CacheUtil {

    /** Deletes everything in the internal and external cache directories. */
    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
        com.zalveno.ztteacher.util.CacheUtil.clear();
    }

    private static void deleteContents(File dir) {
        if (dir == null) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) deleteContents(file);
            file.delete();
        }
    }
}
