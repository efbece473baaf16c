// Stand-in for JPush's JPushInterface (the JPush Android client is not served and would talk to JPush's servers): keeps the push state, alias and tags in memory and answers on the main thread; while push is not stopped it takes the custom messages for its alias and tags from the backend stand-in's jpush_pull action, at the address of the app's base-URL setting (system property ztteacher.baseUrl), and hands each to the app's receiver as the real SDK does.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {
    /** The custom-message broadcast to the app's receiver, and its extras: the message, and its extras as JSON. */
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    /** The system property naming the push server (the app's own base-URL setting). */
    private static final String SERVER_PROPERTY = "ztteacher.baseUrl";
    /** The push server is asked for news this often. */
    private static final long POLL_MILLIS = 3000;

    private static volatile boolean stopped;
    private static volatile String alias;
    private static volatile Set<String> tags = Collections.emptySet();

    /** Starts taking the pushes for the alias and tags, once one is set, every few seconds while push is not stopped. */
    public static void init(Context context) {
        final Context app = context.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!stopped && alias != null) {
                    pull(app, main);
                }
                main.postDelayed(this, POLL_MILLIS);
            }
        }, POLL_MILLIS);
    }

    /** Takes the waiting pushes off the server and broadcasts each to the app's receiver of ACTION_MESSAGE_RECEIVED. */
    private static void pull(final Context app, final Handler main) {
        final String data;
        try {
            data = new JSONObject().put("alias", alias).put("tags", new JSONArray(tags)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray messages = post("jpush_pull", data).getJSONArray("messages");
                    for (int i = 0; i < messages.length(); i++) {
                        final Intent intent = new Intent(ACTION_MESSAGE_RECEIVED).addCategory(app.getPackageName())
                                .setPackage(app.getPackageName())
                                .putExtra(EXTRA_MESSAGE, messages.getJSONObject(i).getString("message"))
                                .putExtra(EXTRA_EXTRA, messages.getJSONObject(i).getJSONObject("extras").toString());
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                app.sendBroadcast(intent);
                            }
                        });
                    }
                } catch (IOException | JSONException e) {
                    // the push server is out of reach: the pushes wait for the next round
                }
            }
        }).start();
    }

    /** Posts act and data as a form, as the app's own requests do, to the server's root. */
    private static JSONObject post(String act, String data) throws IOException, JSONException {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.length() == 0) {
            throw new IOException("no push server set (" + SERVER_PROPERTY + ")");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(server.endsWith("/") ? server : server + "/").openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("act=" + URLEncoder.encode(act, "UTF-8") + "&data=" + URLEncoder.encode(data, "UTF-8")).getBytes("UTF-8"));
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return new JSONObject(bytes.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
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
