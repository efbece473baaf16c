package com.zalveno.ztteacher.statusbar;

import android.app.Activity;
import android.view.WindowManager;

/** Makes the status bar translucent, so content draws under it. */
public class StatusBarHelper {

    public static void setTransparent(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
}
