package com.zalveno.ztteacher.fragment.news.rongcloude;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.fragment.news.rongcloude.model.ContactRecord;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ChatGroupRequest;
import com.zalveno.ztteacher.request.GroupIdRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.PreferenceHelper;
import com.zalveno.ztteacher.util.ToastUtils;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Conversation 会话界面
 */
public class ConversationActivity extends FragmentActivity implements RongIM.GroupInfoProvider, RongIM.UserInfoProvider {

    /**
     * Acts as both group and user info provider for RongIM. Answers come from groupList and
     * userList, which stay null until their requests succeed, so lookups made before that return
     * null.
     */
    private final static String TAG = ConversationActivity.class.getSimpleName();

    private ImageButton backButton;
    private ImageButton rightButton;
    private TextView titleView;
    private TextView unreadView;

    private String targetId;
    private PreferenceHelper prefs;

    private String token;
    private String userId;
    private String accountName;
    private String appVersion;
    private String deviceType;
    private String deviceId;
    private String chatFlag;
    private String kidId;
    private String sessionKey;

    /**
     * Holds at most one entry, and is replaced by each successful group info response.
     */
    private List<GroupInfo> groupList;
    private List<ContactRecord> userList;

    /**
     * Starts empty and is replaced by the normalized relationList of each successful user info
     * response.
     */
    private List<Map> relationList = new ArrayList<>();

    @TargetApi(21)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        // The intent must carry a data URI, or getData() is null and this throws. A missing query
        // parameter leaves targetId null, and that null goes into both requests and the member
        // screen.
        targetId = getIntent().getData().getQueryParameter("targetId"); //group id
        String title = getIntent().getData().getQueryParameter("title"); //group name
        // initTitleBar runs before initPrefs, so chatFlag is still null inside updateUnreadCount.
        // Both branches there do the same work, so the outcome is not affected.
        initTitleBar();
        titleView = (TextView) findViewById(R.id.tv_class_name);
        if (!TextUtils.isEmpty(title))
            titleView.setText(title);
        // Must run before loadGroupInfo and updateRightIcon, which read the request fields and
        // chatFlag set here.
        initPrefs();
        // Registered before the group request returns, so until it succeeds getGroupInfo answers
        // null.
        setGroupInfoProvider();
        loadGroupInfo();
        updateRightIcon();
    }

    private void initPrefs() {
        prefs = new PreferenceHelper(this);
        // Fields are filled from keys and getters whose names differ from the field names. The
        // request constructors take them by position, so the argument order decides what is sent.
        this.token = prefs.getString(PreferenceKeys.userId, "");
        this.userId = prefs.getString(PreferenceKeys.schoolId, "");
        this.accountName = prefs.getString(PreferenceKeys.mobileSerialNumber, "");
        this.kidId = prefs.getString(PreferenceKeys.chatUserId, "");
        this.chatFlag = prefs.getString(PreferenceKeys.groupType, "");
        // These three values are read once per onCreate and reused for every request, including
        // the ones repeated on each onResume.
        HashToken hashToken = new HashToken();
        this.appVersion = hashToken.getPlatformCode();
        this.deviceType = hashToken.getToken();
        this.deviceId = hashToken.getDateStamp();
    }

    private void initTitleBar() {
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rightButton = (ImageButton) findViewById(R.id.title_bar_right);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the member list for the group id taken from the intent, whatever icon is
                // shown.
                ActivityNavigator.openGroupMembers(ConversationActivity.this, targetId);
            }
        });
        unreadView = (TextView) findViewById(R.id.tv_unread);
        // The unread count is fetched only here, once per creation, and is not refreshed on
        // resume.
        updateUnreadCount();
    }

    private void updateRightIcon() {
        // Only "2" selects the disturb icon. Any other value, including the empty default, shows
        // the member icon.
        if ("2".equals(chatFlag)) {
            rightButton.setImageDrawable(getResources().getDrawable(R.mipmap.nav_btn_disturb_pre));
        } else {
            rightButton.setImageDrawable(getResources().getDrawable(R.mipmap.nav_btn_member));
        }
    }

    //获取未读消息总数
    private void updateUnreadCount() {
        if ("1".equals(chatFlag)) {
            if (RongIM.getInstance() != null) {
                // The result arrives asynchronously. onError leaves unreadView as it was.
                // onSuccess casts the result to Integer.
                RongIM.getInstance().getTotalUnreadCount(new RongIMClient.ResultCallback() {

                    @Override
                    public void onSuccess(Object o) {
                        showUnreadCount((Integer) o);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {

                    }

                    public void showUnreadCount(Integer unreadCount) {
                        // Zero hides the label. A count of 5 shows "(5)".
                        if (unreadCount > 0) {
                            String countStr = String.valueOf(unreadCount);
                            unreadView.setVisibility(View.VISIBLE);
                            unreadView.setText("(" + countStr + ")");
                        } else {
                            unreadView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        } else {
            if (RongIM.getInstance() != null) {
                RongIM.getInstance().getTotalUnreadCount(new RongIMClient.ResultCallback() {

                    @Override
                    public void onSuccess(Object o) {
                        showUnreadCount((Integer) o);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {

                    }

                    public void showUnreadCount(Integer unreadCount) {
                        if (unreadCount > 0) {
                            String countStr = String.valueOf(unreadCount);
                            unreadView.setVisibility(View.VISIBLE);
                            unreadView.setText("(" + countStr + ")");
                        } else {
                            unreadView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    /**
     * 获取群组信息
     */
    private void loadGroupInfo() {
        // The handler reads the "groupInfo" object of the response and rebuilds groupList from it.
        final RequestTask requestTask = new RequestTask(this, new GroupIdRequest(this.token, this.userId, this.appVersion,
                this.targetId, this.deviceType, this.deviceId, this.accountName), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String result) {
                Map resultMap = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                // Any exception here is only printed. If it happens after groupList is recreated,
                // the list stays empty and getGroupInfo returns null.
                try {
                    if (HttpApi.checkStatus(resultMap)) {
                        Map resultData = (Map) resultMap.get("groupInfo");
                        Map map = MapUtil.normalizeMap(resultData);
                        groupList = new ArrayList<GroupInfo>();
                        String name = MapUtil.getStringOrEmpty(map, "groupName");
                        String groupType = MapUtil.getStringOrEmpty(map, "groupType");
                        String photo = MapUtil.getStringOrEmpty(map, "groupPhoto");
                        String id = MapUtil.getStringOrEmpty(map, "groupID");
                        GroupInfo groupInfo = new GroupInfo(id, name, photo);
                        groupList.add(groupInfo);
                    } else {
                        ToastUtils.showLong(ConversationActivity.this, "获取群组信息失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, true);
        requestTask.start();
    }

    /**
     * 设置群组信息
     */
    private void setGroupInfoProvider() {
        RongIM.setGroupInfoProvider(ConversationActivity.this, true);
    }

    @Override
    public Group getGroupInfo(String groupId) {
        // Matches the exact id. An empty photo string still yields a Uri rather than null.
        if (groupList != null) {
            for (GroupInfo info : groupList) {
                if (info.getId().equals(groupId)) {
                    return new Group(info.getId(), info.getName(), Uri.parse(info.getPhoto()));
                }
            }
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen always refetches user info.
        setUserInfoProvider();
        loadUserInfo();
    }

    /**
     * 获取用户信息
     */
    private void loadUserInfo() {
        final RequestTask requestTask = new RequestTask(this, new ChatGroupRequest(this.token, this.userId, this.appVersion,
                this.targetId, this.kidId, this.deviceType, this.deviceId, this.accountName), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String result) {
                Map resultMap = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                try {
                    if (HttpApi.checkStatus(resultMap)) {
                        Map resultData = (Map) resultMap.get("userInfo");
                        Map map = MapUtil.normalizeMap(resultData);
                        // relationList is replaced before the loop below indexes into it.
                        relationList = MapUtil.normalizeList(((List) map.get("relationList")));
                        String groupType = MapUtil.getStringOrEmpty(map, "groupType");
                        userList = new ArrayList<ContactRecord>();
                        // One pass per relation.
                        for (int i = 0; i < relationList.size(); i++) {
                            // userType, photo and id come from the same top-level map on every
                            // pass. Only the relation fields change with i.
                            String userType = MapUtil.getStringOrEmpty(map, "userType");
                            String photo = MapUtil.getStringOrEmpty(map, "photoUrl");
                            String id = MapUtil.getStringOrEmpty(map, "userID");
                            String relationship = MapUtil.getStringOrEmpty(relationList.get(i), "relationship");
                            String userName = MapUtil.getStringOrEmpty(relationList.get(i), "userName");
                            String kidName = MapUtil.getStringOrEmpty(relationList.get(i), "kidName");
                            // Group type "1" names entries "relationship-userName" for user type
                            // 1, "老师-userName" for type 2, and "园长-userName" otherwise. For
                            // example, relationship R and userName U give "R-U".
                            if ("1".equals(groupType)) {
                                String name = "";
                                if ("1".equals(userType)) {
                                    name = relationship + "-" + userName;
                                } else if ("2".equals(userType)) {
                                    name = "老师-" + userName;
                                } else {
                                    name = "园长-" + userName;
                                }
                                ContactRecord contacts = new ContactRecord(id, name, photo);
                                userList.add(contacts);
                            }
                            // Group type "2" names parents by their kids. Any group type other
                            // than "1" or "2" adds no record.
                            if ("2".equals(groupType)) {
                                String name = "";
                                if ("1".equals(userType)) {
                                    // With two or more relations, only the first two are used.
                                    // Matching relationships R give "K1.K2的R", otherwise
                                    // "K1.K2的家长". An empty relationList makes get(0) throw.
                                    if (relationList.size() == 1) {
                                        name = kidName + "的" + relationship;
                                    } else {
                                        String relationship1 = MapUtil.getStringOrEmpty(relationList.get(0), "relationship");
                                        String relationship2 = MapUtil.getStringOrEmpty(relationList.get(1), "relationship");
                                        String kidName1 = MapUtil.getStringOrEmpty(relationList.get(0), "kidName");
                                        String kidName2 = MapUtil.getStringOrEmpty(relationList.get(1), "kidName");
                                        if (relationship1.equals(relationship2)) {
                                            name = kidName1 + "." + kidName2 + "的" + relationship1;
                                        } else {
                                            name = kidName1 + "." + kidName2 + "的家长";
                                        }
                                    }
                                } else if ("2".equals(userType)) {
                                    name = "老师-" + userName;
                                } else {
                                    name = "园长-" + userName;
                                }
                                ContactRecord contacts = new ContactRecord(id, name, photo);
                                userList.add(contacts);
                            }
                        }
                    } else {
                        ToastUtils.showLong(ConversationActivity.this, "获取用户信息失败!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        requestTask.start();
    }

    /**
     * 设置用户信息
     */
    private void setUserInfoProvider() {
        RongIM.setUserInfoProvider(ConversationActivity.this, true);
    }

    @Override
    public UserInfo getUserInfo(String userId) {
        if (userList != null) {
            for (ContactRecord c : userList) {
                // ContactRecord getters are used as they stand. The argument is compared to
                // getName(), and getName(), getPhone() and getRole() fill the UserInfo id, name
                // and portrait.
                if (c.getName().equals(userId)) {
                    Log.e(TAG, c.getRole());
                    return new UserInfo(c.getName(), c.getPhone(), Uri.parse(c.getRole()));
                }
            }
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the stored group type, so the next conversation shows the member icon unless the
        // flag is set again.
        prefs.putString(PreferenceKeys.groupType, "");
    }
}
