/*
 * Shows the current class's children in a grid for the evening entry and lets the teacher open an
 * entry screen for a child whose evening entry is still unsubmitted. onCreate calls initData
 * before initView because initView needs the class list and class name for the title. initData
 * reads the user, school and device fields from preferences, builds the request token fields and
 * picks a class from MainActivity.classList at the stored classTag index. Each resume and each
 * class-change broadcast calls loadKidList. Its callback stores the kid list and today's activity
 * list, which the item click handler later reads.
 */
package com.zalveno.ztteacher.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MorningGridAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread.ResultCallback;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ClassScheduleRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.ClassSelectPopup;

import java.util.List;
import java.util.Map;

public class NightManageActivity extends CommonActivity {

    private GridView mGridView;
    private TextView mTitle;
    private ImageButton imgCheckRecord;
    private MorningGridAdapter morningGridAdapter;
    /**
     * Every successful response replaces both lists; todayActivityList is passed unchanged to the
     * detail screen together with the tapped child's map.
     */
    private List<Map> kidsNightList;
    private List<Map> todayActivityList;
    private String userId;
    private String schoolId;
    private String classID;
    private String appType;
    private String appKey;
    private String timeSpan;
    private ImageView pulldown;
    private List<Map> classList;
    private String mobileSerialNumber;
    private String className;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moring_manage);
        initData();
        initView();
        // The receiver stays registered from here until onDestroy unregisters it, so a class
        // change broadcast while this screen is stopped still updates it.
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("change.class.nightmanageactivity");
        activity.registerReceiver(nightReceiver, filter1);

    }
    //如果老师有多个班级，则要加上切换班级功能，该接收器是选择班级以后发出的广播通知后做的一些动作
    private BroadcastReceiver nightReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            try {
                // classTag is an index into classList, and the same index supplies both ID and
                // name, so the title and the next request always refer to the same class.
                int position = preferences.getInt(PreferenceKeys.classTag,0);
                classID = MapUtil.getStringOrEmpty(classList.get(position), "classID");
                className = MapUtil.getStringOrEmpty(classList.get(position), "className");
                setTitleBackRightPullDown(className+getResources().getString(R.string.home_Nights));
                loadKidList();

            }catch(Exception es){
                es.printStackTrace();
            }
        }
    };
    @Override
    public void initData() {
        super.initData();
        userId = preferences.getString(PreferenceKeys.userId,"");
        schoolId = preferences.getString(PreferenceKeys.schoolId,"");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber,"");
        HashToken tokenData = new HashToken();
        appType = tokenData.getPlatformCode();
        appKey = tokenData.getToken();
        timeSpan = tokenData.getDateStamp();
        classList = MainActivity.classList;
        //获取保存的tag
        int position = preferences.getInt(PreferenceKeys.classTag,0);
        // With no stored tag the index defaults to 0, the first class in the shared list.
        classID = MapUtil.getStringOrEmpty(classList.get(position), "classID");
        className = MapUtil.getStringOrEmpty(classList.get(position), "className");
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The kid list is fetched again on every resume, including the return from any screen
        // started here.
        loadKidList();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the receiver is registered once per instance
        // and removed once.
        unregisterReceiver(nightReceiver);
    }
    @Override
    public void initView() {
        super.initView();

        //该页面没有多个班级不需要下拉

        if( classList.size() > 1){
            // The pull-down icon is wired only when there is more than one class; with a single
            // class pulldown stays null and the plain title is used.
            setTitleBackRightPullDown(className+getResources().getString(R.string.home_Nights));
            pulldown = (ImageView)findViewById(R.id.title_bar_pull_down);
            pulldown.setOnClickListener(this);
        }else{
            setTitleBackRight(getResources().getString(R.string.home_Night));
        }

        // The right title button is given the record icon and opens the notes screen from onClick.
        imgCheckRecord = (ImageButton) findViewById(R.id.title_bar_right);
        imgCheckRecord.setImageDrawable(getResources().getDrawable(R.mipmap.btn_chakanjilu));
        imgCheckRecord.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.oneday_title);
        mTitle.setText("亲爱的宝贝，你最喜欢今天的哪两项活动呢？");
        mGridView = (GridView) findViewById(R.id.moring_manage_gridview);
    }
    private void loadKidList() {
        // The request carries the user, school and selected class IDs, the three token fields from
        // initData and the device serial.
        RequestTask rt = new RequestTask(activity,new ClassScheduleRequest(userId,schoolId,classID,appType,appKey,timeSpan,mobileSerialNumber),new ResultCallback<String>(){

            @Override
            public void accept(String pResultJson) {
                Map json = JsonUtils.fromJsonWithClassDefault(pResultJson, Map.class);
                String status = MapUtil.getStringOrEmpty(json, "status");

                try {
                    // On success an empty kidlist is handled separately; on failure status "-11"
                    // and all other statuses take different paths below.
                    if (HttpApi.checkStatus(json)) {
                        kidsNightList = MapUtil.normalizeList((List<Map>) json
                                .get("kidlist"));
                        todayActivityList = MapUtil.normalizeList((List<Map>)json
                                .get("activitytodayList"));

                        // An empty kidlist clears the grid and shows a toast.
                        if(kidsNightList.size()>0){
                        // A new adapter is built from each fresh list, so the grid never keeps
                        // rows from an earlier class or response.
                        morningGridAdapter = new MorningGridAdapter(activity,
                                kidsNightList, "PhotoUrl", "Name", "night");
                        mGridView.setAdapter(morningGridAdapter);
                        // The click listener is set again with each new adapter; it reads
                        // kidsNightList, which this callback has just replaced.
                        mGridView.setOnItemClickListener(new ManageItemClickListener());
                        }else{
                            mGridView.setAdapter(null);
                            ToastUtils.showLong(activity, "老师，还没入园的宝宝呢！");
                        }
                    } else {
                        // Status "-11" opens the login-elsewhere dialog with the whole response;
                        // any other failure only shows a toast.
                        if ("-11".equals(status)) {
                            ActivityNavigator.showLoginElsewhereDialog(activity, json);
                        } else {
                            ToastUtils.showLong(activity, "获取晚上学生列表失败");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        },true);
        rt.start();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_back:
                    finish();
                    break;
            case R.id.title_bar_right:
                Intent intent = new Intent(activity, MoringNotesActivity.class);
                // The notes screen receives "from" = "wanshang" so it can tell this entry point
                // apart.
                intent.putExtra("from", "wanshang");
                startActivity(intent);
                break;
            // The popup gets the same classList and the tag "class-night"; this screen reacts only
            // to the "change.class.nightmanageactivity" broadcast registered in onCreate.
            case R.id.title_bar_pull_down:
                //点击下拉图标显示下拉界面
                new ClassSelectPopup(activity,pulldown,classList,"class-night");
                break;
        }

    }
    @Override
    public void initEvents() {
        super.initEvents();
    }
    class ManageItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {


            // A "night" value of 0 opens the detail screen with the child's map and today's
            // activities; any other number shows the already-submitted toast instead.
            if (Integer.parseInt(MapUtil.getStringOrEmpty(kidsNightList.get(position), "night")) == 0) {
                NightDetailActivity.start(NightManageActivity.this, kidsNightList.get(position), todayActivityList);
            }else{
                ToastUtils.showLong(activity, "该宝宝已经提交过了");
            }


        }

    }
}
