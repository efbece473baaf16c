// Stand-in for Umeng common's MLog (com.umeng.umsdk:common): writes to the Android log.
package com.umeng.commonsdk.statistics.common;

import android.util.Log;

public class MLog {
    public static void d(String msg) {
        Log.d("MobclickAgent", msg);
    }
}
