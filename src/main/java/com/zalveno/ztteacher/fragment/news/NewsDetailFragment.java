/*
 * Hosts the RongIM conversation list, keeps the RongIM connection up while the page is visible,
 * and switches notification quiet hours on broadcast. onAttach registers two receivers on the
 * activity, one per action, and onDestroy unregisters both, so broadcasts between those points
 * reach this fragment. onActivityCreated adds a ConversationListFragment into the rong_container
 * child slot. onResume calls connectRong with the token kept in preferences whenever RongIM
 * reports any status other than CONNECTED.
 */
package com.zalveno.ztteacher.fragment.news;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalveno.ztteacher.App;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.fragment.BaseTitleFragment;
import com.zalveno.ztteacher.fragment.news.rongcloude.GroupInfo;
import com.zalveno.ztteacher.util.ToastUtils;

import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationListFragment;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class NewsDetailFragment extends BaseTitleFragment {
    private static final String TAG = "NewsDetailFragment";
    private static NewsDetailFragment instance;
    private static List<Map> cachedLists;
    private String userId;
    private String userName;
    private String userToken;
    private String schoolId;
    private String classId;
    private String userRole;
    private String userPhone;
    private String title;
    private List<GroupInfo> conversations;
    public static final String TAG_LISTS = "tag_lists";

    /**
     * Lazily creates one shared fragment and returns it on every later call; the inner null check
     * under the lock keeps two racing threads from each building one.
     */
    public static Fragment getInstance() {
        if (instance == null) {
            synchronized (NewsDetailFragment.class) {
                if (instance == null) {
                    instance = new NewsDetailFragment();
                }
            }
        }
        return instance;
    }

    @Override
    public String getPageName() {
        return TAG;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_detail, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If the child slot already holds a fragment, as after the child fragment manager restores
        // its state, adding another would stack a second conversation list, so it returns.
        if (getChildFragmentManager().findFragmentById(R.id.rong_container) != null) {
            return;
        }
        ConversationListFragment fragment = new ConversationListFragment();
        Uri uri = Uri.parse("rong://" + getActivity().getApplicationInfo().packageName).buildUpon()
                .appendPath("conversationlist")
                .appendQueryParameter(Conversation.ConversationType.PRIVATE.getName(), "false")
                .appendQueryParameter(Conversation.ConversationType.PRIVATE.getName(), "false")
                .appendQueryParameter(Conversation.ConversationType.GROUP.getName(), "false")
                .appendQueryParameter(Conversation.ConversationType.DISCUSSION.getName(), "false")
                .appendQueryParameter(Conversation.ConversationType.SYSTEM.getName(), "false")
                .build();
        fragment.setUri(uri);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.rong_container, fragment);
        transaction.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the two registrations made in onAttach; both calls use getActivity(), so they
        // depend on the fragment still having its activity here.
        getActivity().unregisterReceiver(quietHoursOnReceiver);
        getActivity().unregisterReceiver(quietHoursOffReceiver);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        IntentFilter quietHoursOnFilter = new IntentFilter();
        quietHoursOnFilter.addAction("open.setting.newsfragment.time");
        activity.registerReceiver(quietHoursOnReceiver, quietHoursOnFilter);

        IntentFilter quietHoursOffFilter = new IntentFilter();
        quietHoursOffFilter.addAction("close.setting.newsfragment.time");
        activity.registerReceiver(quietHoursOffReceiver, quietHoursOffFilter);
    }

    private BroadcastReceiver quietHoursOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Takes the current clock time as HH:mm:ss, e.g. 08:15:00 for a broadcast at a
                // quarter past eight, as the start of the quiet period.
                SimpleDateFormat nowtime = new SimpleDateFormat();
                nowtime.applyPattern("HH:mm:ss");
                final String nowTime = nowtime.format(new Date());
                Log.d("GroupMembersActivity", "nowTime==" + nowTime);
                // The Handler binds to the looper of the thread running onReceive, which for a
                // receiver registered without a handler is the main thread, so the RongIM call
                // runs after onReceive returns.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The span is 23 * 60 = 1380 minutes, i.e. 23 hours, so a start of
                        // 08:15:00 keeps notifications quiet until 07:15:00 the next morning.
                        // Success shows a toast, while errors are only logged.
                        RongIM.getInstance().setNotificationQuietHours(nowTime, 23 * 60, new RongIMClient.OperationCallback() {
                            @Override
                            public void onSuccess() {
                                Log.d("GroupMembersActivity", "onSuccess");
                                ToastUtils.showLong(activity, "开启免打扰成功");
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode errorCode) {
                                Log.d("GroupMembersActivity", "onError");
                            }
                        });
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private BroadcastReceiver quietHoursOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Clears the quiet hours; success shows a toast and an error is ignored.
                RongIM.getInstance().removeNotificationQuietHours(new RongIMClient.OperationCallback() {
                    @Override
                    public void onSuccess() {
                        ToastUtils.showLong(activity, "关闭免打扰成功");
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onResume() {
        String token = preferences.getString(PreferenceKeys.token, "");
        // Checked on each resume: any status other than CONNECTED triggers a connect with the
        // stored token.
        if (RongIM.getInstance().getCurrentConnectionStatus() != RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            connectRong(token);
        }
        super.onResume();
    }

    private void connectRong(String token) {
        // Connects only when the name from App.getProcessName equals the package name, i.e. in the
        // app's default process; any other process skips the connect.
        if (getActivity().getApplicationInfo().packageName.equals(App.getProcessName(getActivity().getApplicationContext()))) {
            RongIM.connect(token, new RongIMClient.ConnectCallback() {
                @Override
                public void onSuccess(String userId) {
                    // On success the RongIM user id is stored under chatUserId and a toast reports
                    // the reconnect; errors and a rejected token are ignored, leaving the stored
                    // id as it was.
                    saveChatUserId(userId);
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {

                }

                @Override
                public void onTokenIncorrect() {

                }

                public void saveChatUserId(String userId) {
                    preferences.putString(PreferenceKeys.chatUserId, userId);
                    ToastUtils.showLong(activity, "重新连接成功");
                }
            });
        }
    }
}
