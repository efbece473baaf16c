// Stand-in for RongCloud IMKit's ConversationFragment (the RongCloud SDK is not served): the message list and input box of the conversation named by the activity's rong:// URI; the messages come from the chat server through RongIMClient (opening them reads them) and show the senders' names from the app's UserInfoProvider, else the server's.
package io.rong.imkit.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class ConversationFragment extends Fragment {
    private Conversation.ConversationType type;
    private String targetId;
    private ArrayAdapter<String> adapter;
    private final List<String> lines = new ArrayList<>();
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Uri uri = getActivity() == null ? null : getActivity().getIntent().getData();
        if (uri != null) {
            type = Conversation.ConversationType.fromName(uri.getLastPathSegment());
            targetId = uri.getQueryParameter("targetId");
        }
        Context ctx = inflater.getContext();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        ListView list = new ListView(ctx);
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        adapter = new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_1, lines);
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout inputBar = new LinearLayout(ctx);
        final EditText input = new EditText(ctx);
        input.setHint("请输入消息");
        Button send = new Button(ctx);
        send.setText("发送");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString().trim();
                if (text.length() == 0 || type == null || targetId == null) {
                    return;
                }
                final Context context = v.getContext();
                RongIMClient.getInstance().sendMessage(type, targetId, text, new RongIMClient.ResultCallback<Message>() {
                    @Override
                    public void onSuccess(Message message) {
                        input.setText("");
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        // A failed send only shows a toast here and leaves the text in the box.
                        // RongCloud's kit puts the failed message in the list with a mark to
                        // resend it.
                        Toast.makeText(context, "发送失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        inputBar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        inputBar.addView(send);
        root.addView(inputBar);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        RongIMClient.getInstance().registerObserver(refresher);
        refresh();
    }

    @Override
    public void onPause() {
        RongIMClient.getInstance().unregisterObserver(refresher);
        super.onPause();
    }

    private void refresh() {
        if (adapter == null || type == null || targetId == null) {
            return;
        }
        // Each change reloads and redraws the whole history as plain "name: text" rows. The real
        // fragment draws message bubbles, avatars and non-text message types.
        RongIMClient.getInstance().getHistoryMessages(type, targetId, new RongIMClient.ResultCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                lines.clear();
                for (Message m : messages) {
                    lines.add(nameOf(m) + ": " + m.getText());
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
    }

    private static String nameOf(Message m) {
        // The provider is asked again for every message on every refresh. The flag that
        // RongCloud's kit uses to cache provider results is not applied here.
        UserInfo info = RongIM.getUserInfo(m.getSenderUserId());
        return info != null && info.getName() != null ? info.getName() : m.getSenderName();
    }
}
