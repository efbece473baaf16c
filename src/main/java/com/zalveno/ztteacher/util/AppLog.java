/*
 * Thin wrappers over android.util.Log. Debug calls always log, under the given tag or TAG; error
 * and info calls log only while App.enabled is true, always under TAG, joining any description to
 * the message with a colon.
 */
package com.zalveno.ztteacher.util;

import android.util.Log;

import com.zalveno.ztteacher.App;

public class AppLog {
    public static String TAG = "familykid";

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logDebugForward(String tag, String msg) {
        logDebug(tag, msg);
    }

    public static void logDebug(String msg) {
        logDebug(TAG, msg);
    }

    public static void logError(String msg) {
        if (App.enabled)
            Log.e(TAG, msg);
    }

    /**
     * Only getMessage() is logged, without the exception type or stack trace.
     */
    public static void logException(String description, Exception e) {
        if (App.enabled)
            Log.e(TAG, description + ":" + e.getMessage());
    }

    public static void logError(String description, String error) {
        if (App.enabled)
            Log.e(TAG, description + ":" + error);
    }

    public static void logError2(String msg) {
        if (App.enabled)
            Log.e(TAG, msg);
    }

    public static void logInfo(String msg) {
        if (App.enabled) Log.i(TAG, msg);
    }
}
