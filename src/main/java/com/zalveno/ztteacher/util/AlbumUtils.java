/*
 * Writes a bitmap as a quality-100 JPEG, named by the current time in milliseconds, into the
 * public Pictures directory. It then broadcasts a media-scan request so gallery apps list the
 * file. It returns the saved File, and write failures propagate as IOException.
 */
package com.zalveno.ztteacher.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Saves a picture into the phone's album (Pictures folder) and tells the media scanner. */
public class AlbumUtils {

    public static File saveBitmap(Context context, Bitmap bitmap) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!dir.exists()) dir.mkdirs();
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.flush();
        out.close();
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return file;
    }
}
