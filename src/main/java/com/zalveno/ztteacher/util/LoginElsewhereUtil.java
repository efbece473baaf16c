package com.zalveno.ztteacher.util;

import android.content.Context;

import java.util.Map;

/** The "signed in on another device" notice (status -11); the same as ActivityNavigator's. */
public class LoginElsewhereUtil {

    public static void showLoginElsewhereDialog(Context context, Map map) {
        ActivityNavigator.showLoginElsewhereDialog(context, map);
    }
}
