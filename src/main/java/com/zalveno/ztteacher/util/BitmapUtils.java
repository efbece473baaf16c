/*
 * Turns streamed or downloaded bytes into bitmaps and prepares them for display. readAllBytes
 * drains and closes a stream, decodeWithOptions decodes the bytes, compressBitmap caps the longer
 * side at 800 px and roundCorners masks the image to a rounded rectangle. fetchRoundedBitmap
 * chains download, decode and rounding for a URL. readBytes, decodeBitmap, processBitmap and
 * toThumbnail only delegate to the method just above each.
 */
package com.zalveno.ztteacher.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Bytes to bitmaps, downscaling and rounded corners for the picked photos' thumbnails. */
public class BitmapUtils {
    private static final int MAX_SIDE = 800;

    public static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        // The stream is closed here, so callers get it back already closed and cannot read from it
        // again.
        in.close();
        return out.toByteArray();
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        return readAllBytes(in);
    }

    public static Bitmap decodeWithOptions(byte[] bytes, BitmapFactory.Options options) {
        // Null bytes give null, and so do bytes that BitmapFactory cannot decode.
        if (bytes == null) return null;
        return options == null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length)
                : BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    public static Bitmap decodeBitmap(byte[] bytes, BitmapFactory.Options options) {
        return decodeWithOptions(bytes, options);
    }

    /** Scales the bitmap down so its longer side is at most 800 px. */
    public static Bitmap compressBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int longer = Math.max(w, h);
        // When no scaling is needed, the same instance is returned rather than a copy.
        if (longer <= MAX_SIDE) return bitmap;
        float scale = (float) MAX_SIDE / longer;
        // Example: 1600x1200 gives scale 0.5 and 800x600. Math.max(1, ...) keeps a very thin side
        // from rounding to 0, so 4000x1 becomes 800x1.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
    }

    public static Bitmap processBitmap(Bitmap bitmap) {
        return compressBitmap(bitmap);
    }

    /** A copy with rounded corners of the given radius in px (0 = square). */
    public static Bitmap roundCorners(Bitmap bitmap, int radius) {
        if (bitmap == null) return null;
        // ARGB_8888 gives the output an alpha channel, so the clipped corners can be transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        // SRC_IN draws the bitmap only where the rounded rectangle was painted, so the corners
        // outside it stay transparent; radius 0 gives a plain square copy.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    public static Bitmap toThumbnail(Bitmap bitmap, int radius) {
        return roundCorners(bitmap, radius);
    }

    /** Downloads an image and rounds its corners; null when it cannot be fetched. */
    public static Bitmap fetchRoundedBitmap(String url, int radius) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(30 * 1000);
            byte[] bytes;
            try (InputStream in = conn.getInputStream()) {
                bytes = readAllBytes(in);
            }
            // A body that is not an image decodes to null, and roundCorners then returns null as
            // well.
            return roundCorners(decodeWithOptions(bytes, null), radius);
        } catch (IOException e) {
            AppLog.logError("fetch " + url + ": " + e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
