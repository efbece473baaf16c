/*
 * Decides whether to show an update prompt and, on request, downloads the new apk and opens the
 * system installer. checkUpdate compares the server's version code with the installed one, builds
 * an UpdateDialog and wires its two buttons. The download button starts download, which copies the
 * HTTP body to files/update.apk on a background thread. Progress and the final result are posted
 * to the main thread through one Handler, and those posts touch the shared dialog field. A forced
 * update hides the later button, blocks back and outside cancel, and keeps the dialog open after
 * the installer starts.
 */
package com.zalveno.ztteacher.update;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.zalveno.ztteacher.App;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.util.AppLog;
import com.zalveno.ztteacher.util.ToastUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Offers a newer version: shows the update dialog when the server's version code is above the
 * installed one; mode 1 (the login's updateqiangzhi) makes it forced (no 以后再说, not cancelable).
 * 立即更新 downloads the apk from downloadUrl into the app's files (files/update.apk) and hands it to
 * the package installer; a forced dialog stays open.
 */
public class UpdateManager {
    /**
     * Only this mode value makes the prompt mandatory; any other value, including null, leaves it
     * optional.
     */
    public static final int MODE_FORCED = 1;
    public static final String APK_NAME = "update.apk";

    private final Activity activity;
    /**
     * Bound to the main looper, so the worker thread's progress and result updates run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Replaced each time a prompt is shown. The download callbacks read this field rather than a
     * captured copy, so they act on the most recent dialog.
     */
    private UpdateDialog dialog;

    public UpdateManager(Activity activity) {
        this.activity = activity;
    }

    public void checkUpdate(Integer mode, Integer versionCode, final String downloadUrl, String message, String latestVersion) {
        // Example: server 12 against installed 11 shows the prompt; 11 or lower, or a null code,
        // returns without any UI.
        if (versionCode == null || versionCode <= App.getInstance().getVersionCode()) return;
        final boolean forced = mode != null && mode == MODE_FORCED;
        dialog = new UpdateDialog(activity);
        dialog.titleView.setText(activity.getString(R.string.update_title) + (latestVersion == null ? "" : " " + latestVersion));
        dialog.messageView.setText(message);
        dialog.setCancelable(!forced);
        dialog.laterButton.setVisibility(forced ? View.GONE : View.VISIBLE);
        dialog.laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button stops a second tap from starting a parallel download into
                // the same file; the result handler enables it again.
                dialog.downloadButton.setEnabled(false);
                dialog.downloadButton.setText(R.string.update_downloading);
                dialog.progressBar.setVisibility(View.VISIBLE);
                download(downloadUrl, forced);
            }
        });
        dialog.show();
    }

    private void download(final String downloadUrl, final boolean forced) {
        final File apk = new File(activity.getFilesDir(), APK_NAME);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                HttpURLConnection conn = null;
                InputStream in = null;
                OutputStream out = null;
                try {
                    conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
                    conn.setConnectTimeout(15 * 1000);
                    conn.setReadTimeout(60 * 1000);
                    // This is -1 when the server sends no length; then no percentage is posted and
                    // the bar only moves at the end.
                    long total = conn.getContentLength();
                    in = conn.getInputStream();
                    out = new FileOutputStream(apk);
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Percent is done*100/total in long arithmetic, posted once per buffer
                        // read; for example, 4096 of 8192 bytes posts 50.
                        if (total > 0) progress((int) (done * 100 / total));
                    }
                    out.close();
                    in.close();
                    conn.disconnect();
                    ok = true;
                } catch (Exception e) {
                    AppLog.logError("update download: " + e);
                } finally {
                    // Releases whatever was opened when an exception cut the copy short; on
                    // success these calls repeat the closes above quietly.
                    closeQuietly(out);
                    closeQuietly(in);
                    if (conn != null) conn.disconnect();
                }
                final boolean success = ok;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The bar shows 100 on success and resets to 0 on failure; either way the
                        // button gets back its update_now label so the user can try again.
                        dialog.progressBar.setProgress(success ? 100 : 0);
                        dialog.downloadButton.setEnabled(true);
                        dialog.downloadButton.setText(R.string.update_now);
                        if (success) {
                            // The apk is shared through a FileProvider content Uri with read
                            // permission granted, since the installer cannot open this app's
                            // private files directory itself.
                            Intent install = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    .setDataAndType(FileProvider.getUriForFile(activity, "com.zalveno.ztteacher.fileprovider", apk),
                                            "application/vnd.android.package-archive");
                            activity.startActivity(install);
                            // A forced prompt is not cancelable, so coming back from the installer
                            // without updating leaves the user on this dialog.
                            if (!forced) {
                                dialog.dismiss();
                            }
                        } else {
                            ToastUtils.showLong(activity, activity.getString(R.string.update_failed));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Swallows the IOException from close and ignores null, because in the finally block a stream
     * may never have been opened.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Each call captures its own percent and posts it, so the bar follows the order of the reads.
     */
    private void progress(final int percent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dialog.progressBar.setProgress(percent);
            }
        });
    }
}
