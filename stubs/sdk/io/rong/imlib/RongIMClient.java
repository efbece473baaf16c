// Stand-in for RongCloud IMLib's RongIMClient (the RongCloud SDK is not served and needs RongCloud's servers): an in-process chat: connect takes a token of the backend stand-in ("rong-token-<userId>"), and the conversations' messages, kept in memory; callbacks come on the main thread.
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class RongIMClient {

    public enum ErrorCode {
        /** Not connected: the call needs the chat server. */
        RC_NET_CHANNEL_INVALID(30001),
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

    /** Tokens of the backend stand-in: this prefix, then the chat user id. */
    private static final String TOKEN_PREFIX = "rong-token-";
    private static final Pattern QUIET_START = Pattern.compile("([01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d");

    private static final RongIMClient INSTANCE = new RongIMClient();

    private final Map<String, List<Message>> messages = new LinkedHashMap<>();
    private final List<Runnable> observers = new CopyOnWriteArrayList<>();
    private volatile ConnectionStatusListener.ConnectionStatus status =
            ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
    private volatile String currentUserId;

    private RongIMClient() {
    }

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    /** Connects with a token of the backend stand-in; anything else is an incorrect token. */
    public static RongIMClient connect(final String token, final ConnectCallback callback) {
        final RongIMClient client = INSTANCE;
        final String userId = token != null && token.startsWith(TOKEN_PREFIX)
                ? token.substring(TOKEN_PREFIX.length()) : "";
        client.status = ConnectionStatusListener.ConnectionStatus.CONNECTING;
        client.post(new Runnable() {
            @Override
            public void run() {
                if (userId.length() == 0) {
                    client.status = ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT;
                    client.currentUserId = null;
                    if (callback != null) callback.onTokenIncorrect();
                    return;
                }
                client.currentUserId = userId;
                client.status = ConnectionStatusListener.ConnectionStatus.CONNECTED;
                if (callback != null) callback.onSuccess(userId);
            }
        });
        return client;
    }

    public void logout() {
        status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
        currentUserId = null;
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return status;
    }

    /** Sends a text message from the connected user; null when not connected (nothing is kept then). */
    public Message sendMessage(Conversation.ConversationType type, String targetId, String text) {
        String sender = currentUserId;
        if (sender == null || status != ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            return null;
        }
        Message m = add(type, targetId, sender, text);
        notifyObservers();
        return m;
    }

    /** The messages of a conversation, oldest first. */
    public synchronized List<Message> getMessages(Conversation.ConversationType type, String targetId) {
        List<Message> list = messages.get(key(type, targetId));
        return list == null ? Collections.<Message>emptyList() : new ArrayList<>(list);
    }

    /** The conversations with messages, newest activity first. */
    public synchronized List<Conversation> getConversationList() {
        List<Conversation> list = new ArrayList<>();
        for (Map.Entry<String, List<Message>> e : messages.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            Message last = e.getValue().get(e.getValue().size() - 1);
            list.add(new Conversation(last.getConversationType(), last.getTargetId(), 0, last));
        }
        Collections.reverse(list);
        return list;
    }

    /** Nothing is ever unread here (every message is the connected user's own), so there is nothing to clear. */
    public boolean clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId) {
        return false;
    }

    /** Always 0: nothing is ever unread here. */
    public void getTotalUnreadCount(final ResultCallback<Integer> callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(0);
            }
        });
    }

    public void deleteMessages(Conversation.ConversationType type, String targetId, final ResultCallback<Boolean> callback) {
        synchronized (this) {
            messages.remove(key(type, targetId));
        }
        notifyObservers();
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onSuccess(true);
            }
        });
    }

    public void setConversationNotificationStatus(Conversation.ConversationType type, String targetId,
                                                  final Conversation.ConversationNotificationStatus newStatus,
                                                  final ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        final ErrorCode error = status != ConnectionStatusListener.ConnectionStatus.CONNECTED
                ? ErrorCode.RC_NET_CHANNEL_INVALID
                : (type == null || targetId == null || newStatus == null ? ErrorCode.PARAMETER_ERROR : null);
        post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) return;
                if (error != null) callback.onError(error);
                else callback.onSuccess(newStatus);
            }
        });
    }

    /** Quiet hours from startTime ("HH:mm:ss") for spanMinutes (1 to 1439). */
    public void setNotificationQuietHours(String startTime, int spanMinutes, final OperationCallback callback) {
        final ErrorCode error = status != ConnectionStatusListener.ConnectionStatus.CONNECTED
                ? ErrorCode.RC_NET_CHANNEL_INVALID
                : (startTime == null || !QUIET_START.matcher(startTime).matches() || spanMinutes <= 0
                || spanMinutes >= 1440 ? ErrorCode.PARAMETER_ERROR : null);
        postOperation(callback, error);
    }

    public void removeNotificationQuietHours(final OperationCallback callback) {
        final ErrorCode error = status != ConnectionStatusListener.ConnectionStatus.CONNECTED
                ? ErrorCode.RC_NET_CHANNEL_INVALID : null;
        postOperation(callback, error);
    }

    /** Runs the observer (on the main thread) whenever messages change; for the kit's views. */
    public void registerObserver(Runnable observer) {
        observers.add(observer);
    }

    public void unregisterObserver(Runnable observer) {
        observers.remove(observer);
    }

    private synchronized Message add(Conversation.ConversationType type, String targetId, String sender, String text) {
        String k = key(type, targetId);
        List<Message> list = messages.remove(k); // re-inserted last: newest activity at the end
        if (list == null) list = new ArrayList<>();
        messages.put(k, list);
        Message m = new Message(type, targetId, sender, text);
        list.add(m);
        return m;
    }

    private static String key(Conversation.ConversationType type, String targetId) {
        return type.getName() + "/" + targetId;
    }

    private void notifyObservers() {
        for (final Runnable r : observers) {
            post(r);
        }
    }

    private void postOperation(final OperationCallback callback, final ErrorCode error) {
        post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) return;
                if (error != null) callback.onError(error);
                else callback.onSuccess();
            }
        });
    }

    private void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
