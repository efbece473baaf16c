// Stand-in for Umeng share's UMShareAPI (Umeng share SDK is not served): there are no platform apps to return from, so the results it would relay never come.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {
    private static final UMShareAPI INSTANCE = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    /** Results of platform apps; none are started by this stand-in, so there is nothing to relay. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void release() {
    }
}
