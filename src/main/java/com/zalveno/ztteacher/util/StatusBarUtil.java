package com.zalveno.ztteacher.util;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/** Status bar modes for the screens' windows. */
public class StatusBarUtil {

    /** Immersive status bar: content draws under a translucent bar. */
    public static void setStatusBarMode(Window window, boolean immersive) {
        if (immersive) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /** Dark status bar text (for light backgrounds) when dark is true. */
    public static void setStatusBarTextMode(Window window, boolean dark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            if (dark) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
        }
    }
}
