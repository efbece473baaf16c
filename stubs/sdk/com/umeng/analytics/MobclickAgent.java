// Stand-in for Umeng analytics' MobclickAgent (com.umeng.umsdk:analytics reports to Umeng's hosts): sends nothing, only records the calls in memory.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobclickAgent {

    public enum EScenarioType {
        E_UM_NORMAL, E_UM_GAME
    }

    private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private static volatile String profileId;
    private static volatile EScenarioType scenarioType = EScenarioType.E_UM_NORMAL;

    public static void onResume(Context context) {
        events.add("onResume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        events.add("onPause " + context.getClass().getName());
    }

    /** Signs the given user in for the statistics that follow. */
    public static void onProfileSignIn(String id) {
        profileId = id;
        events.add("onProfileSignIn " + id);
    }

    public static void onProfileSignOff() {
        profileId = null;
        events.add("onProfileSignOff");
    }

    public static void setScenarioType(Context context, EScenarioType type) {
        scenarioType = type;
        events.add("setScenarioType " + type);
    }

    /** For tests: the calls recorded so far, oldest first. */
    public static List<String> getRecordedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** For tests: the user signed in through onProfileSignIn, or null. */
    public static String getProfileId() {
        return profileId;
    }
}
