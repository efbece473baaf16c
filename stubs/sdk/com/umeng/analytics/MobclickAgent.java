// Stand-in for Umeng analytics' MobclickAgent (com.umeng.umsdk:analytics reports to Umeng's hosts): sends nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public enum EScenarioType {
        E_UM_NORMAL, E_UM_GAME
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    /** Signs the given user in for the statistics that follow. */
    public static void onProfileSignIn(String id) {
    }

    public static void onProfileSignOff() {
    }

    public static void setScenarioType(Context context, EScenarioType type) {
    }
}
