// Stand-in for RongCloud IMKit's ConversationListFragment (the RongCloud SDK is not served): lists the user's conversations (from the chat server through RongIMClient) of the types named in its URI, with group names from the app's GroupInfoProvider, else the server's, the last message, the unread count and a do-not-disturb mark; a tap opens the conversation.
package io.rong.imkit.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows conversations as plain two-line text rows (a title carrying the unread count and a
 * do-not-disturb tag, then the last message's sender and text) rather than the kit's styled items.
 * It reloads them from RongIMClient on resume and on each observer run while resumed.
 */
public class ConversationListFragment extends Fragment {
    private Uri uri;
    private final List<Conversation> rows = new ArrayList<>();
    private RowAdapter adapter;
    private TextView emptyView;
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    public ConversationListFragment() {
    }

    /** rong://<package>/conversationlist?<type name>=<aggregate>...: the types whose conversations are listed. */
    public void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = inflater.getContext();
        FrameLayout root = new FrameLayout(ctx);
        ListView list = new ListView(ctx);
        adapter = new RowAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Conversation c = rows.get(position);
                RongIM.getInstance().startConversation(getActivity(), c.getConversationType(), c.getTargetId(),
                        titleOf(c));
            }
        });
        emptyView = new TextView(ctx);
        emptyView.setText("暂无会话");
        emptyView.setGravity(Gravity.CENTER);
        root.addView(list);
        root.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        list.setEmptyView(emptyView);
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
        RongIMClient.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                rows.clear();
                for (Conversation c : conversations) {
                    // A null URI lists every type. Otherwise a type is listed whenever its name
                    // appears as a query key, and the key's value is ignored, so no aggregation
                    // into one row happens here, unlike IMKit.
                    if (uri == null || uri.getQueryParameter(c.getConversationType().getName()) != null) {
                        rows.add(c);
                    }
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
    }

    private static String titleOf(Conversation c) {
        if (c.getConversationType() == Conversation.ConversationType.GROUP) {
            Group g = RongIM.getGroupInfo(c.getTargetId());
            if (g != null && g.getName() != null) {
                return g.getName();
            }
        }
        return c.getConversationTitle();
    }

    private class RowAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                Context ctx = parent.getContext();
                row = new LinearLayout(ctx);
                row.setOrientation(LinearLayout.VERTICAL);
                int pad = Math.round(12 * ctx.getResources().getDisplayMetrics().density);
                row.setPadding(pad, pad, pad, pad);
                row.addView(new TextView(ctx));
                row.addView(new TextView(ctx));
            }
            Conversation c = rows.get(position);
            String title = titleOf(c);
            if (c.getUnreadMessageCount() > 0) {
                title += " (" + c.getUnreadMessageCount() + ")";
            }
            if (c.getNotificationStatus() == Conversation.ConversationNotificationStatus.DO_NOT_DISTURB) {
                title += " [免打扰]";
            }
            ((TextView) row.getChildAt(0)).setText(title);
            ((TextView) row.getChildAt(1)).setText(c.getLatestMessage() == null ? ""
                    : c.getLatestMessage().getSenderName() + ": " + c.getLatestMessage().getText());
            return row;
        }
    }
}
