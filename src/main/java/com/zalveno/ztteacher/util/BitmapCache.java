/*
 * Loads an image file in the background, keeps the result in a path-keyed map of soft references,
 * and hands it to a callback. The thumbnail path is preferred as the key and as the first decode.
 * A cache hit invokes the callback at once on the calling thread. A miss clears the view, decodes
 * on a new thread with BitmapUtil.loadBitmap and posts the callback to the main looper. The map is
 * synchronized on itself because worker threads write it while callers read it.
 */
package com.zalveno.ztteacher.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes picked images off the main thread and keeps them (softly) by path. The callback gets
 * the view, the bitmap and the source path as params[0].
 */
public class BitmapCache {

    public interface ImageCallback {
        void imageLoaded(ImageView imageView, Bitmap bitmap, Object... params);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Soft references let the collector reclaim bitmaps under memory pressure; a cleared entry
     * reads as a miss.
     */
    private final Map<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

    public void displayBitmap(final ImageView imageView, final String thumbPath, final String sourcePath,
                              final ImageCallback callback) {
        // With both paths empty nothing happens: there is no callback and the view is left as it
        // is.
        if (TextUtils.isEmpty(thumbPath) && TextUtils.isEmpty(sourcePath)) return;
        final String path = !TextUtils.isEmpty(thumbPath) ? thumbPath : sourcePath;
        Bitmap cached = get(path);
        if (cached != null) {
            if (callback != null) callback.imageLoaded(imageView, cached, sourcePath);
            return;
        }
        // Blanks the view so it does not keep showing an earlier image while this one decodes.
        imageView.setImageBitmap(null);
        new Thread() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapUtil.loadBitmap(path);
                } catch (Exception e) {
                    AppLog.logError("decode " + path + ": " + e);
                }
                // Fallback example: if thumbPath cannot be decoded, sourcePath is decoded instead,
                // but the result is still cached under thumbPath.
                if (bitmap == null && !path.equals(sourcePath) && !TextUtils.isEmpty(sourcePath)) {
                    try {
                        bitmap = BitmapUtil.loadBitmap(sourcePath);
                    } catch (Exception e) {
                        AppLog.logError("decode " + sourcePath + ": " + e);
                    }
                }
                if (bitmap != null) {
                    synchronized (cache) {
                        cache.put(path, new SoftReference<Bitmap>(bitmap));
                    }
                }
                final Bitmap result = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The result is null when both decodes failed; the callback still receives
                        // it.
                        if (callback != null) callback.imageLoaded(imageView, result, sourcePath);
                    }
                });
            }
        }.start();
    }

    private Bitmap get(String path) {
        synchronized (cache) {
            SoftReference<Bitmap> ref = cache.get(path);
            return ref == null ? null : ref.get();
        }
    }
}
