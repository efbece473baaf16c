// Stand-in for RongCloud IMLib's RongIMClient (the RongCloud SDK is not served and needs RongCloud's servers): the chat's client; its server side (tokens, group members, messages, read marks, do-not-disturb) is the backend stand-in's rong_* actions, at the address of the app's base-URL setting (system property ztteacher.baseUrl). Callbacks come on the main thread.
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Talks to the app's own server over HTTP, not to RongCloud's servers over a lasting connection.
 * Each call runs on a new thread and posts an act plus JSON data, which carries the connect token,
 * to the URL in the system property ztteacher.baseUrl. Its callback then comes on the main thread.
 * Nothing is pushed: registered observers run after each successful changing call and again every
 * three seconds while any remain. A call made before a successful connect fails at once with
 * RC_NET_CHANNEL_INVALID.
 */
public class RongIMClient {

    public enum ErrorCode {
        /** Not connected, or the chat server cannot be reached. */
        RC_NET_CHANNEL_INVALID(30001),
        /** The server refused the call (not a member of the conversation, empty message, ...). */
        RC_MSG_RESP_ERROR(30004),
        /** A parameter is out of range or malformed. */
        PARAMETER_ERROR(33003);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        public int getValue() { return code; }
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    /** onSuccess gets the chat user id of the token. */
    public abstract static class ConnectCallback extends ResultCallback<String> {
        public abstract void onTokenIncorrect();
    }

    public interface ConnectionStatusListener {
        enum ConnectionStatus {
            CONNECTED, CONNECTING, DISCONNECTED, TOKEN_INCORRECT
        }

        void onChanged(ConnectionStatus status);
    }

    /** The system property naming the chat server (the app's own base-URL setting). */
    private static final String SERVER_PROPERTY = "ztteacher.baseUrl";
    /** While someone watches, the client asks the server for news this often. */
    private static final long POLL_MILLIS = 3000;
    private static final Pattern QUIET_START = Pattern.compile("([01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d");

    private static final RongIMClient INSTANCE = new RongIMClient();

    private final List<Runnable> observers = new CopyOnWriteArrayList<>();
    private volatile boolean polling;
    private volatile ConnectionStatusListener.ConnectionStatus status =
            ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
    private volatile String token;
    private volatile String currentUserId;
    private final Runnable poller = new Runnable() {
        @Override
        public void run() {
            // Each tick rechecks the observers. Once none remain the chain stops, and a later
            // registerObserver starts a new one.
            polling = !observers.isEmpty();
            if (polling) {
                notifyObservers();
                new Handler(Looper.getMainLooper()).postDelayed(this, POLL_MILLIS);
            }
        }
    };

    private RongIMClient() {
    }

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    /** Connects with a token the backend stand-in issued; the server answers the token's chat user id. */
    public static RongIMClient connect(final String token, final ConnectCallback callback) {
        final RongIMClient client = INSTANCE;
        client.status = ConnectionStatusListener.ConnectionStatus.CONNECTING;
        client.token = token;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String userId = null;
                ConnectionStatusListener.ConnectionStatus result;
                try {
                    JSONObject answer = client.post("rong_connect", new JSONObject().put("token", token == null ? "" : token));
                    userId = answer.optString("userId");
                    result = ok(answer) ? ConnectionStatusListener.ConnectionStatus.CONNECTED
                            : ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT;
                } catch (IOException | JSONException e) {
                    result = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
                }
                final String id = userId;
                final ConnectionStatusListener.ConnectionStatus outcome = result;
                main(new Runnable() {
                    @Override
                    public void run() {
                        if (token != client.token) {
                            return; // a newer connect has taken over
                        }
                        client.status = outcome;
                        client.currentUserId = outcome == ConnectionStatusListener.ConnectionStatus.CONNECTED ? id : null;
                        if (callback == null) {
                            return;
                        }
                        if (outcome == ConnectionStatusListener.ConnectionStatus.CONNECTED) {
                            callback.onSuccess(id);
                        } else if (outcome == ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT) {
                            callback.onTokenIncorrect();
                        } else {
                            callback.onError(ErrorCode.RC_NET_CHANNEL_INVALID);
                        }
                    }
                });
            }
        }).start();
        return client;
    }

    /**
     * Only forgets the token and user id on the device and sends nothing to the server. A connect
     * still under way with a non-null token is then dropped when it returns, because its token no
     * longer matches.
     */
    public void logout() {
        status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
        token = null;
        currentUserId = null;
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return status;
    }

    /** The chat user id of the connection, or null. */
    public String getCurrentUserId() {
        return currentUserId;
    }

    /** Sends a text message from the connected user. */
    public void sendMessage(Conversation.ConversationType type, String targetId, String text,
                            ResultCallback<Message> callback) {
        call("rong_send", conversation(type, targetId).put("text", text), new Reader<Message>() {
            @Override
            public Message read(JSONObject answer) throws JSONException {
                return message(answer.getJSONObject("message"));
            }
        }, callback);
    }

    /** The messages of a conversation that the user has not cleared, oldest first; they count as read from now. */
    public void getHistoryMessages(final Conversation.ConversationType type, final String targetId,
                                   ResultCallback<List<Message>> callback) {
        call("rong_history", conversation(type, targetId), new Reader<List<Message>>() {
            @Override
            public List<Message> read(JSONObject answer) throws JSONException {
                List<Message> list = new ArrayList<>();
                JSONArray messages = answer.getJSONArray("messages");
                for (int i = 0; i < messages.length(); i++) {
                    list.add(message(messages.getJSONObject(i)));
                }
                return list;
            }
        }, callback);
    }

    /** The user's conversations with messages, newest activity first. */
    public void getConversationList(ResultCallback<List<Conversation>> callback) {
        call("rong_conversations", new Params(), new Reader<List<Conversation>>() {
            @Override
            public List<Conversation> read(JSONObject answer) throws JSONException {
                List<Conversation> list = new ArrayList<>();
                JSONArray conversations = answer.getJSONArray("conversations");
                for (int i = 0; i < conversations.length(); i++) {
                    JSONObject c = conversations.getJSONObject(i);
                    list.add(new Conversation(Conversation.ConversationType.fromName(c.getString("type")),
                            c.getString("targetId"), c.getString("title"), c.getInt("unread"),
                            message(c.getJSONObject("latest")),
                            c.getBoolean("doNotDisturb") ? Conversation.ConversationNotificationStatus.DO_NOT_DISTURB
                                    : Conversation.ConversationNotificationStatus.NOTIFY));
                }
                return list;
            }
        }, callback);
    }

    /** The unread messages of all the user's conversations. */
    public void getTotalUnreadCount(final ResultCallback<Integer> callback) {
        // Sums the unread counts of a freshly fetched conversation list rather than asking for a
        // total, so each call costs a full list request.
        getConversationList(new ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                int total = 0;
                for (Conversation c : conversations) {
                    total += c.getUnreadMessageCount();
                }
                callback.onSuccess(total);
            }

            @Override
            public void onError(ErrorCode errorCode) {
                callback.onError(errorCode);
            }
        });
    }

    /** Clears the conversation's messages for this user (others keep theirs). */
    public void deleteMessages(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        call("rong_delete", conversation(type, targetId), new Reader<Boolean>() {
            @Override
            public Boolean read(JSONObject answer) {
                return true;
            }
        }, callback);
    }

    public void setConversationNotificationStatus(Conversation.ConversationType type, String targetId,
                                                  final Conversation.ConversationNotificationStatus newStatus,
                                                  ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        if (newStatus == null) {
            fail(callback, ErrorCode.PARAMETER_ERROR);
            return;
        }
        // Sends the status as its number (0 for do-not-disturb, 1 for notify). It reports back the
        // requested status without reading the server's answer.
        call("rong_notify", conversation(type, targetId).put("status", String.valueOf(newStatus.getValue())),
                new Reader<Conversation.ConversationNotificationStatus>() {
                    @Override
                    public Conversation.ConversationNotificationStatus read(JSONObject answer) {
                        return newStatus;
                    }
                }, callback);
    }

    /** The user's notification status for the conversation, as last set. */
    public void getConversationNotificationStatus(Conversation.ConversationType type, String targetId,
                                                  ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        call("rong_notify", conversation(type, targetId), new Reader<Conversation.ConversationNotificationStatus>() {
            @Override
            public Conversation.ConversationNotificationStatus read(JSONObject answer) throws JSONException {
                return answer.getBoolean("doNotDisturb") ? Conversation.ConversationNotificationStatus.DO_NOT_DISTURB
                        : Conversation.ConversationNotificationStatus.NOTIFY;
            }
        }, callback);
    }

    /** Quiet hours from startTime ("HH:mm:ss") for spanMinutes (1 to 1439); kept by the device only. */
    public void setNotificationQuietHours(String startTime, int spanMinutes, final OperationCallback callback) {
        // Only checks the connection and the arguments, then reports the result. No quiet hours
        // are stored or applied, so notifications are never silenced.
        final ErrorCode error = status != ConnectionStatusListener.ConnectionStatus.CONNECTED
                ? ErrorCode.RC_NET_CHANNEL_INVALID
                : (startTime == null || !QUIET_START.matcher(startTime).matches() || spanMinutes <= 0
                || spanMinutes >= 1440 ? ErrorCode.PARAMETER_ERROR : null);
        postOperation(callback, error);
    }

    public void removeNotificationQuietHours(final OperationCallback callback) {
        // Stores nothing either: it succeeds whenever connected.
        final ErrorCode error = status != ConnectionStatusListener.ConnectionStatus.CONNECTED
                ? ErrorCode.RC_NET_CHANNEL_INVALID : null;
        postOperation(callback, error);
    }

    /** Runs the observer (on the main thread) after this client changed something, and every few seconds while any observer is registered; for the kit's views. */
    public void registerObserver(Runnable observer) {
        observers.add(observer);
        if (!polling) {
            polling = true;
            new Handler(Looper.getMainLooper()).postDelayed(poller, POLL_MILLIS);
        }
    }

    public void unregisterObserver(Runnable observer) {
        observers.remove(observer);
    }

    // ---- talking to the chat server ----

    private interface Reader<T> {
        T read(JSONObject answer) throws JSONException;
    }

    /** A request's data: the connection's token and whatever the call adds. */
    private class Params extends JSONObject {
        Params() {
            put("token", token == null ? "" : token);
        }

        @Override
        public Params put(String name, Object value) {
            try {
                super.put(name, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }
    }

    private Params conversation(Conversation.ConversationType type, String targetId) {
        return new Params().put("type", type == null ? "" : type.getName()).put("targetId", targetId == null ? "" : targetId);
    }

    /** Runs the call on a worker thread; a changing call lets the observers know. */
    private <T> void call(final String act, final JSONObject data, final Reader<T> reader, final ResultCallback<T> callback) {
        if (status != ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            fail(callback, ErrorCode.RC_NET_CHANNEL_INVALID);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                T result = null;
                ErrorCode error = null;
                try {
                    JSONObject answer = post(act, data);
                    if (ok(answer)) {
                        result = reader.read(answer);
                    } else {
                        error = ErrorCode.RC_MSG_RESP_ERROR;
                    }
                } catch (IOException | JSONException e) {
                    error = ErrorCode.RC_NET_CHANNEL_INVALID;
                }
                final T value = result;
                final ErrorCode failure = error;
                main(new Runnable() {
                    @Override
                    public void run() {
                        // The list and history reads do not notify, so observers that reload
                        // through them do not trigger themselves again. Every other successful
                        // call notifies.
                        if (failure == null && !act.equals("rong_history") && !act.equals("rong_conversations")) {
                            notifyObservers();
                        }
                        if (callback == null) {
                            return;
                        }
                        if (failure != null) {
                            callback.onError(failure);
                        } else {
                            callback.onSuccess(value);
                        }
                    }
                });
            }
        }).start();
    }

    /** Posts act and data as a form, as the app's own requests do, to the server's root. */
    private JSONObject post(String act, JSONObject data) throws IOException, JSONException {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.length() == 0) {
            throw new IOException("no chat server set (" + SERVER_PROPERTY + ")");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(server.endsWith("/") ? server : server + "/").openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        byte[] body = ("act=" + URLEncoder.encode(act, "UTF-8") + "&data=" + URLEncoder.encode(data.toString(), "UTF-8"))
                .getBytes("UTF-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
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

    private static boolean ok(JSONObject answer) {
        return "0".equals(answer.optString("status"));
    }

    private static Message message(JSONObject m) throws JSONException {
        return new Message(Conversation.ConversationType.fromName(m.getString("type")), m.getString("targetId"),
                m.getString("sender"), m.getString("senderName"), m.getString("text"));
    }

    private <T> void fail(final ResultCallback<T> callback, final ErrorCode error) {
        main(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onError(error);
            }
        });
    }

    private static void main(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private void notifyObservers() {
        for (Runnable r : observers) {
            main(r);
        }
    }

    private void postOperation(final OperationCallback callback, final ErrorCode error) {
        main(new Runnable() {
            @Override
            public void run() {
                if (callback == null) return;
                if (error != null) callback.onError(error);
                else callback.onSuccess();
            }
        });
    }
}
