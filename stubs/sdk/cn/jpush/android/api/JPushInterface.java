// Stand-in for JPush's JPushInterface (the JPush Android client is not served and would talk to JPush's servers): keeps the push state, alias and tags in memory and answers on the main thread.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {
    private static volatile boolean stopped;
    private static volatile String alias;
    private static volatile Set<String> tags = Collections.emptySet();

    public static void init(Context context) {
    }

    public static void stopPush(Context context) {
        stopped = true;
    }

    public static void resumePush(Context context) {
        stopped = false;
    }

    /** Activity statistics of the real SDK; nothing to keep here. */
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    /**
     * Keeps the alias and tags (null leaves the kept value as it is, as in the real SDK) and reports
     * code 0 with them to the callback on the main thread.
     */
    public static void setAliasAndTags(Context context, final String newAlias, final Set<String> newTags,
                                       final TagAliasCallback callback) {
        if (newAlias != null) {
            alias = newAlias;
        }
        if (newTags != null) {
            tags = Collections.unmodifiableSet(new LinkedHashSet<>(newTags));
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.gotResult(0, newAlias, newTags);
                }
            });
        }
    }

    /** For tests: the alias last set, or null. */
    public static String getAlias() {
        return alias;
    }

    /** For tests: the tags last set. */
    public static Set<String> getTags() {
        return tags;
    }

    /** For tests: whether stopPush was called after the last resumePush. */
    public static boolean isStopped() {
        return stopped;
    }
}
