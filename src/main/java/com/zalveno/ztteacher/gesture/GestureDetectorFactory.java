/*
 * Chooses a touch detector by the running platform level and attaches the callback before
 * returning it. Below Eclair it is single-pointer, below Froyo it is multi-pointer, and otherwise
 * it also recognises pinch scaling.
 */
package com.zalveno.ztteacher.gesture;

import android.content.Context;
import android.os.Build;

public final class GestureDetectorFactory {

    public static TouchGestureDetector create(Context context, GestureCallback callback) {
        TouchGestureDetector detector;

        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < Build.VERSION_CODES.ECLAIR) {
            detector = new SimpleGestureDetector(context);
        } else if (sdkVersion < Build.VERSION_CODES.FROYO) {
            detector = new MultiPointerGestureDetector(context);
        } else {
            detector = new ScaleAwareGestureDetector(context);
        }

        // The listener has to be set before events arrive, because the detectors call it without a
        // null check.
        detector.setListener(callback);
        return detector;
    }
}
