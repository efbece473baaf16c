/*
 * Sets the status bar to a colour resource on Android 5.0 and later; on older versions nothing
 * changes.
 */
package com.zalveno.ztteacher.statusbar;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/** Colours the status bar. */
public class StatusBarColorHelper {

    public static void setColor(Activity activity, int colorRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This flag must be set for setStatusBarColor to have any effect.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorRes));
        }
    }
}
