/*
 * Runs the teacher app's main screen: five bottom tabs, each showing its own fragment in one
 * shared content frame. initData runs first. It reads the class list from the launching intent and
 * the ids and upgrade values from preferences. It then queues a push alias and tags registration
 * through messageHandler, and either asks for storage permission or starts the version check at
 * once. A granted permission in onRequestPermissionsResult starts that same check. The push
 * callback stores the alias on success and, on code 6002 with network, posts the same registration
 * again a minute later; the back key is offered to the video player before the exit dialog.
 */
package com.zalveno.ztteacher.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.jzvd.JZVideoPlayer;

import com.umeng.analytics.MobclickAgent;
import com.zalveno.ztteacher.App;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.dialog.DialogBuilder;
import com.zalveno.ztteacher.fragment.ClassCircleFragment;
import com.zalveno.ztteacher.fragment.CommunicateFragment;
import com.zalveno.ztteacher.fragment.KidFragment;
import com.zalveno.ztteacher.fragment.MyInfoFragment;
import com.zalveno.ztteacher.fragment.news.ClassesNewsFragment;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.VersionRequest;
import com.zalveno.ztteacher.update.UpdateDialog;
import com.zalveno.ztteacher.update.UpdateManager;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.NetworkUtils;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.StringUtils2;
import com.zalveno.ztteacher.util.ToastUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity extends CommonActivity implements View.OnClickListener {

    private static final String TAG = "MainActivity";
    private static final int PERMISSION_REQUEST_CODE = 110;
    public static String sessionId;
    /**
     * Static so messageHandler and tagAliasCallback read the list set in initData; it must be
     * assigned before setPushAliasAndTags runs, because the tag loops call size() on it.
     */
    public static List<Map> classList;
    private LinearLayout tabKid;
    private LinearLayout tabClassCircle;
    private LinearLayout tabCommunicate;
    private LinearLayout tabMyInfo;
    private KidFragment homeFragment;
    private ClassCircleFragment classCircleFragment;
    private CommunicateFragment communicateFragment;
    private MyInfoFragment myInfoFragment;
    private ClassesNewsFragment newsFragment;
    private UpdateManager updateDialog;
    private UpdateDialog loadingDialog4;

    /**
     * Holds the alias being registered, built as "teacher" plus teacherId.
     */
    private String currentAlias = "";
    private static final int MSG_SET_TAG_ALIAS = 1001;
    /**
     * Preference key holding the alias of the last successful push registration;
     * setPushAliasAndTags compares against it to avoid registering the same alias again.
     */
    public static String ALIAS_NUM_KEY = "ALIASNUM";

    private String updateUrl;
    private String latestVersion;

    /**
     * These three upgrade values come from preferences in initData and go unchanged to
     * UpdateManager.checkUpdate when the server answers with ret "1".
     */
    public Integer upgradeMode;
    public Integer upgradeLevel;
    public String upgradeNote;
    private String teacherId;
    private String schoolId;
    private String classId;
    private Set<String> tagSet = new HashSet<>();
    private String mobileSerialNumber;

    /**
     * Takes the "ret" field of the version response; only "1" leads to the update check.
     */
    private String retCode = "0";

    /**
     * The platform code, token and date stamp below come from one HashToken and are sent with the
     * version request.
     */
    private String appType;
    private String appKey;
    private String timeSpan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initData must run before initView: it fills classList, which selectTab(0) in initView
        // passes to the first KidFragment.
        initData();
        initView();

        MobclickAgent.setScenarioType(activity, MobclickAgent.EScenarioType.E_UM_NORMAL);
    }

    @Override
    public void initData() {

        super.initData();

        //获取存储中的参数
        preferences.putString(PreferenceKeys.singlePointLogin, "");

        classList = (List<Map>) getIntent().getSerializableExtra("classList");
        int selectIndex = preferences.getInt(PreferenceKeys.classTag, 0);
        // The saved classTag index must lie within classList; an empty list or an index past its
        // end makes get throw, and a null extra fails on the call.
        classId = MapUtil.getStringOrEmpty(classList.get(selectIndex), "classID");
        teacherId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        HashToken ht = new HashToken();
        appType = ht.getPlatformCode();
        appKey = ht.getToken();
        timeSpan = ht.getDateStamp();

        // upgradeLevel, upgradeMode, upgradeNote and updateUrl are stored preference values that
        // are passed straight to UpdateManager.checkUpdate.
        upgradeLevel = preferences.getInt(PreferenceKeys.serviceCode, 0);
        upgradeMode = preferences.getInt(PreferenceKeys.forceUpdateFlag, 0);
        upgradeNote = preferences.getString(PreferenceKeys.downloadUrl, "");
        updateUrl = preferences.getString(PreferenceKeys.updateMessage, "");
        //友盟统计老师ID
        MobclickAgent.onProfileSignIn(teacherId);

        // Needs teacherId, schoolId, classId and mobileSerialNumber already read above, since it
        // skips registration when any of them is empty.
        setPushAliasAndTags();


        // 存储权限
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted; request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE);

        } else {
            // Permission has already been granted
            checkVersion();
        }


    }

    /**
     * Puts the list under the "classList" key that initData reads back; the cast requires the list
     * to be an ArrayList at runtime, or it throws ClassCastException.
     */
    public static void startActivity(Context cxt, List classList) {
        Intent i = new Intent(cxt, MainActivity.class);
        i.putStringArrayListExtra("classList", (ArrayList<String>) classList);
        cxt.startActivity(i);
    }

    @SuppressLint("NewApi")
    @Override
    public void initView() {
        // restoreFragments runs before selectTab so fragments the manager already holds are bound
        // to the fields and shown rather than added to the frame a second time.
        setContentView(R.layout.activity_main);
        tabKid = (LinearLayout) findViewById(R.id.id_tab_bottom_kid);
        tabClassCircle = (LinearLayout) findViewById(R.id.id_tab_bottom_classCricle);
        tabCommunicate = (LinearLayout) findViewById(R.id.id_tab_bottom_communicate);
        tabMyInfo = (LinearLayout) findViewById(R.id.id_tab_bottom_myinfo);
        tabKid.setOnClickListener(this);
        tabClassCircle.setOnClickListener(this);
        tabCommunicate.setOnClickListener(this);
        tabMyInfo.setOnClickListener(this);
        findViewById(R.id.id_tab_bottom_news).setOnClickListener(this);

        //初始化 默认为第一个选项

        restoreFragments();
        selectTab(0);
    }

    /**
     * After the activity is re-created, the fragment manager can still hold the tab fragments;
     * rebinding them here keeps selectTab from stacking new copies in frame_content. It returns
     * early when the manager gives no list.
     */
    private void restoreFragments() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments == null) {
            return;
        }
        // Each fragment is matched by its type and unknown types are ignored; if two share a type,
        // the last one in the list is the one kept.
        for (Fragment f : fragments) {
            if (f instanceof KidFragment) {
                homeFragment = (KidFragment) f;
            } else if (f instanceof ClassCircleFragment) {
                classCircleFragment = (ClassCircleFragment) f;
            } else if (f instanceof CommunicateFragment) {
                communicateFragment = (CommunicateFragment) f;
            } else if (f instanceof MyInfoFragment) {
                myInfoFragment = (MyInfoFragment) f;
            } else if (f instanceof ClassesNewsFragment) {
                newsFragment = (ClassesNewsFragment) f;
            }
        }
    }

    /**
     * Runs only when all four ids are non-empty and the stored alias differs from the one built
     * now, so after one success later launches skip it. Example: teacherId "42", schoolId "7" give
     * alias "teacher42" and tag "school7".
     */
    private void setPushAliasAndTags() {
        if (!StringUtils2.isEmpty(teacherId) && !StringUtils2.isEmpty(schoolId) && !StringUtils2.isEmpty(classId) && !StringUtils2.isEmpty(mobileSerialNumber)) {

            if (!preferences.getString(ALIAS_NUM_KEY, "").equals("teacher" + teacherId)) {
                currentAlias = "teacher" + teacherId;
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("alias", currentAlias);
                data.putString("tag_school", "school" + schoolId);  //把学校id变成标签
                data.putString("tag_mobileSerialNum", "teacher" + mobileSerialNumber);  //把手机唯一标示变成标签
                // Class tags use keys tag_class0 to tag_class(n-1) so the handler can read them
                // back by the same index; classes with ids 3 and 5 give "class3" and "class5".
                if (classList.size() > 0) {
                    for (int i = 0; i < classList.size(); i++) {
                        String classid = MapUtil.getStringOrEmpty(classList.get(i), "classID");
                        data.putString("tag_class" + i, "class" + classid);
                    }
                }

                msg.setData(data);
                messageHandler.sendMessage(msg);
                msg.what = MSG_SET_TAG_ALIAS;
            }
        }
    }

    @Override
    public void onClick(View v) {

        super.onClick(v);

        switch (v.getId()) {
            case R.id.id_tab_bottom_kid:

                selectTab(0);

                break;
            case R.id.id_tab_bottom_classCricle:

                selectTab(1);

                break;
            case R.id.id_tab_bottom_communicate:

                selectTab(2);

                break;
            case R.id.id_tab_bottom_myinfo:

                selectTab(3);

                break;
            case R.id.id_tab_bottom_news:
                selectTab(4);
                break;
            default:
                break;
        }
    }

    @SuppressLint("NewApi")
    private void selectTab(int index) {

        resetTabStyles();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        //隐藏所有Fragment
        hideFragments(transaction);

        switch (index) {
            case 0:
                ((ImageButton) tabKid.findViewById(R.id.btn_tab_bottom_kid)).setImageResource(R.mipmap.tab_icon_homepage_pre);
                ((TextView) tabKid.findViewById(R.id.tv_tab_bottom_kid)).setTextColor(getResources().getColor(R.color.main_bottom_bar_tv_press));
                // First visit builds KidFragment with classList as its "classList" argument; later
                // visits only show the same instance.
                if (homeFragment == null) {
                    homeFragment = KidFragment.getInstance();
                    Bundle arguments = new Bundle();
                    arguments.putSerializable("classList", (Serializable) classList);
                    homeFragment.setArguments(arguments);
                    transaction.add(R.id.frame_content, homeFragment);
                } else {
                    transaction.show(homeFragment);
                }
                break;
            case 1:
                ((ImageButton) tabClassCircle.findViewById(R.id.btn_tab_bottom_classCricle)).setImageResource(R.mipmap.tab_icon_class_pre);
                ((TextView) tabClassCircle.findViewById(R.id.tv_tab_bottom_classCricle)).setTextColor(getResources().getColor(R.color.main_bottom_bar_tv_press));
                if (classCircleFragment == null) {
                    classCircleFragment = ClassCircleFragment.getInstance();
                    transaction.add(R.id.frame_content, classCircleFragment);
                } else {
                    transaction.show(classCircleFragment);
                }

                break;
            case 2:

                ((ImageButton) tabCommunicate.findViewById(R.id.btn_tab_bottom_communicate)).setImageResource(R.mipmap.tab_icon_inf_pre);
                ((TextView) tabCommunicate.findViewById(R.id.tv_tab_bottom_communicate)).setTextColor(getResources().getColor(R.color.main_bottom_bar_tv_press));
                if (communicateFragment == null) {
                    communicateFragment = CommunicateFragment.getInstance();
                    transaction.add(R.id.frame_content, communicateFragment);
                } else {
                    transaction.show(communicateFragment);
                }
                break;
            case 3:

                ((ImageButton) tabMyInfo.findViewById(R.id.btn_tab_bottom_myinfo)).setImageResource(R.mipmap.tab_icon_me_pre);
                ((TextView) tabMyInfo.findViewById(R.id.tv_tab_bottom_myinfo)).setTextColor(getResources().getColor(R.color.main_bottom_bar_tv_press));
                if (myInfoFragment == null) {
                    myInfoFragment = MyInfoFragment.getInstance();
                    transaction.add(R.id.frame_content, myInfoFragment);
                } else {
                    transaction.show(myInfoFragment);
                }
                break;
            // Index 4 changes no icon or text colour, so after resetTabStyles all four styled tabs
            // show as normal while the news fragment is visible.
            case 4:
                // the chat: conversations and the class's groups
                if (newsFragment == null) {
                    newsFragment = new ClassesNewsFragment();
                    transaction.add(R.id.frame_content, newsFragment);
                } else {
                    transaction.show(newsFragment);
                }
                break;
            default:
                break;
        }

        // Hides, adds and shows take effect together here.
        transaction.commit();
    }

    /**
     * Sets the normal icon and grey text on the four styled tabs; the news tab is not touched.
     */
    private void resetTabStyles() {
        ((ImageButton) tabKid.findViewById(R.id.btn_tab_bottom_kid)).setImageResource(R.mipmap.tab_icon_homepage_nor);
        ((TextView) tabKid.findViewById(R.id.tv_tab_bottom_kid)).setTextColor(getResources().getColor(R.color.main_bottom_bar_hui_normal));
        ((ImageButton) tabClassCircle.findViewById(R.id.btn_tab_bottom_classCricle)).setImageResource(R.mipmap.tab_icon_class_nor);
        ((TextView) tabClassCircle.findViewById(R.id.tv_tab_bottom_classCricle)).setTextColor(getResources().getColor(R.color.main_bottom_bar_hui_normal));
        ((ImageButton) tabCommunicate.findViewById(R.id.btn_tab_bottom_communicate)).setImageResource(R.mipmap.tab_icon_inf_nor);
        ((TextView) tabCommunicate.findViewById(R.id.tv_tab_bottom_communicate)).setTextColor(getResources().getColor(R.color.main_bottom_bar_hui_normal));
        ((ImageButton) tabMyInfo.findViewById(R.id.btn_tab_bottom_myinfo)).setImageResource(R.mipmap.tab_icon_me_nor);
        ((TextView) tabMyInfo.findViewById(R.id.tv_tab_bottom_myinfo)).setTextColor(getResources().getColor(R.color.main_bottom_bar_hui_normal));
    }

    @SuppressLint("NewApi")
    private void hideFragments(FragmentTransaction transaction) {
        if (homeFragment != null) {
            transaction.hide(homeFragment);
        }
        if (classCircleFragment != null) {
            transaction.hide(classCircleFragment);
        }
        if (communicateFragment != null) {
            transaction.hide(communicateFragment);
        }
        if (myInfoFragment != null) {
            transaction.hide(myInfoFragment);
        }
        if (newsFragment != null) {
            transaction.hide(newsFragment);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        Log.i("tag", "intent.getAction:" + intent.getAction());

        if (intent != null && "exit_app".equals(intent.getAction())) {
            finish();
        }

        super.onNewIntent(intent);
    }


    // 设置别名，标签异步回调
    private final TagAliasCallback tagAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int responseCode, String alias, Set<String> tags) {
            String logs = "Set tag and alias success--" + alias + "--" + tags;
            switch (responseCode) {
                case 0:
                    // Once saved, setPushAliasAndTags finds a matching value and skips
                    // registration on later launches.
                    preferences.putString(ALIAS_NUM_KEY, alias);
                    Log.i(TAG, logs);
                    break;
                // Rebuilds the same bundle from the current ids and classList and posts it after
                // 60 * 1000 = 60000 ms. A retry that gets 6002 again posts another, so tries
                // repeat every minute while the network is up; without network no retry is posted.
                case 6002:
                    Log.i(TAG, "Failed to set alias and tags due to timeout. Try again after 60s.");

                    //首先执行一次retry
                    if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("alias", alias);
                        data.putString("tag_school", "school" + schoolId);  //把学校id变成标签
                        data.putString("tag_mobileSerialNum", "teacher" + mobileSerialNumber);  //把手机唯一标示变成标签

                        if (classList.size() > 0) {
                            for (int i = 0; i < classList.size(); i++) {
                                String classid = MapUtil.getStringOrEmpty(classList.get(i), "classID");
                                data.putString("tag_class" + i, "class" + classid);
                            }

                        }
                        msg.setData(data);
                        //一分钟后在试一次
                        messageHandler.sendMessageDelayed(msg, 60 * 1000);
                        msg.what = MSG_SET_TAG_ALIAS;
                    } else {
                        Log.i(TAG, "No network");
                    }
                    break;

                // The alias is not saved here, so the next launch still sees a mismatch and
                // registers again.
                default:
                    logs = "Failed with errorCode = " + responseCode;
                    Log.e(TAG, logs);
            }
        }
    };

    /**
     * Built as a field while the activity is created, so it is tied to the main looper and
     * handleMessage runs on the UI thread. It turns the bundle into the alias and tag set for
     * JPush.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String alias = msg.getData().getString("alias");
            System.out.println("设置别名：" + alias);

            String tag_school = msg.getData().getString("tag_school");
            String tag_mobileSerialNum = msg.getData().getString("tag_mobileSerialNum");
            // A local set, rebuilt for each message from the bundle keys written by
            // setPushAliasAndTags or the retry.
            Set<String> tagSet = new HashSet<>();
            tagSet.add(tag_school);
            tagSet.add(tag_mobileSerialNum);
            // Reads class tags by index up to the current classList size; a missing key adds null,
            // and equal class ids collapse into one entry because this is a set.
            if (classList.size() > 0) {
                for (int i = 0; i < classList.size(); i++) {
                    String tag_class = msg.getData().getString("tag_class" + i);
                    tagSet.add(tag_class);
                }
            }

            System.out.println("设置标签：" + tagSet);

            // Only MSG_SET_TAG_ALIAS reaches JPush; its result comes back through
            // tagAliasCallback.
            switch (msg.what) {
                case MSG_SET_TAG_ALIAS:
                    Log.d(TAG, "Set tag and alias in handler.");
                    JPushInterface.setAliasAndTags(getApplicationContext(), alias, tagSet, tagAliasCallback);
                    break;

                default:
                    Log.i(TAG, "Unhandled msg - " + msg.what);
            }
        }
    };


    @Override
    protected void onResume() {
        // Resumes JPush delivery each time the activity comes to the foreground.
        super.onResume();

        JPushInterface.resumePush(getApplicationContext());
        if (loadingDialog4 != null) {
            loadingDialog4.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops and releases every video player when the activity leaves the foreground, so
        // playback does not go on in the background.
        JZVideoPlayer.releaseAllVideos();
        if (loadingDialog4 != null) {
            loadingDialog4.dismiss();
        }
    }


    @Override
    public void onBackPressed() {

        // The video player handles back first, for example leaving full screen; only otherwise
        // does normal back handling run.
        if (!JZVideoPlayer.backPress()) {
            super.onBackPressed();
        }
    }

    private long lastExitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to the video player first; otherwise it shows a confirm dialog and is
        // consumed here. Confirming clears BitmapUtil.cache and then finishes; cancelling only closes the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (JZVideoPlayer.backPress()) {
                return true;
            }
            new DialogBuilder(activity).builder().setMessage("确定退出贝关怀？")
                    .setPositiveButton("确认", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BitmapUtil.cache.clear();
                            finish();
                        }
                    }).setNegativeButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            }).show();
            return true;
        } else {
            // Keys other than a back key press get the default handling.
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Sends the version request. It is started here when storage permission
     * is already granted, and otherwise from onRequestPermissionsResult after a grant.
     */
    private void checkVersion() {
        // Sends the app version code and the stored ids with the HashToken values; the callback
        // parses the reply as a Map.
        new RequestTask(activity, new VersionRequest(teacherId, schoolId, appType, appKey, timeSpan, App
                .getInstance().getVersionCode(), mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String result) {
                Map m = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                retCode = MapUtil.getStringOrEmpty(m, "ret");
                try {
                    // Any ret other than "1", an empty one included, leaves the update flow
                    // unstarted.
                    if (retCode.equals("1")) {
                        latestVersion = MapUtil.getStringOrEmpty(m, "latest_version");

                        updateDialog = new UpdateManager(activity);
                        // latest_version from the reply is compared by UpdateManager with the
                        // stored upgrade values.
                        updateDialog.checkUpdate(upgradeMode, upgradeLevel, upgradeNote, updateUrl, latestVersion);
                    }
                } catch (Exception e) {
                    // Errors thrown while starting the update dialog are printed and dropped, so
                    // the main screen stays open.
                    e.printStackTrace();
                }

            }
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Acts only on this request code with storage as the first permission; a grant starts the
        // version check, while a denial shows a toast and skips the check for this launch.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 请求被中断时数组可能为空
        if (requestCode == PERMISSION_REQUEST_CODE
                && permissions.length > 0 && grantResults.length > 0
                && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkVersion();
            } else {
                ToastUtils.showLong(activity, "未获取安装授权");
            }
        }
    }
}
