/*
 * Shows the current class's children as a photo grid for the morning mood check, and opens the
 * mood screen for a child with no mood recorded yet. initData takes the user, school, device and
 * token values and picks the class from MainActivity.classList by classTag. onResume then fetches
 * the roster with ClassRosterRequest each time the screen comes to the front, so coming back from
 * MoringDetailActivity shows fresh mood values. A broadcast on the class-change action re-reads
 * classTag and reloads for the new class. The click listener indexes kidList, which is replaced in
 * the same step that builds the grid adapter from it.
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

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MorningGridAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ClassRosterRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.ClassSelectPopup;

import java.util.List;
import java.util.Map;

public class MoringManageActivity extends CommonActivity {
    private ImageButton historyButton;
    private ImageView pullDownButton;
    private GridView kidGrid;
    private MorningGridAdapter kidAdapter;
    /**
     * Roster rows from the last successful load; grid positions map straight onto this list.
     */
    private List<Map>kidList;


    private String userId;
    private String schoolId;
    private String classId;
    private String mobileSerialNumber;
    private String appType;
    private String appKey;
    private String timeSpan;

    private List<Map> classList;
    private String className;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moring_manage);
        initData();
        initView();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("change.class.moringmanageactivity");
        activity.registerReceiver(classChangeReceiver,intentFilter);
    }
    @Override
    public void initData() {
        super.initData();
        userId = preferences.getString(PreferenceKeys.userId,"");
        schoolId = preferences.getString(PreferenceKeys.schoolId,"");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber,"");
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
        // Expects MainActivity.classList to be filled already and classTag to index into it.
        classList = MainActivity.classList;
        int classTag = preferences.getInt(PreferenceKeys.classTag,0);
        classId = MapUtil.getStringOrEmpty(classList.get(classTag), "classID");
        className = MapUtil.getStringOrEmpty(classList.get(classTag), "className");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate refreshes the grid whenever the user comes back
        // from another screen.
        loadKidList();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(classChangeReceiver);
    }

    @Override
    public void initView() {
        super.initView();
        // The pull-down view is looked up only with more than one class, so the pull-down click
        // case can be reached only then.
        if (classList.size()>1){
            setTitleBackRightPullDown(className+getResources().getString(R.string.home_Mornings));
            pullDownButton = ((ImageView) findViewById(R.id.title_bar_pull_down));
            pullDownButton.setOnClickListener(this);
        }else {
            setTitleBackRight(getResources().getString(R.string.home_Morning));
        }
        // The right-hand title button opens the morning notes screen.
        historyButton = ((ImageButton)findViewById(R.id.title_bar_right));
        historyButton.setImageDrawable(getResources().getDrawable(R.mipmap.btn_chakanjilu));
        historyButton.setOnClickListener(this);
        kidGrid = ((GridView)findViewById(R.id.moring_manage_gridview));
    }
    private void loadKidList() {
        ClassRosterRequest request = new ClassRosterRequest(userId, schoolId, classId,appType,appKey,timeSpan, mobileSerialNumber);
        new RequestTask(activity, request, new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String s) {
                Map<String, Object> data = JsonUtils.fromJsonWithClassDefault(s, Map.class);
                String status = MapUtil.getStringOrEmpty(data, "status");
                try {
                    if(HttpApi.checkStatus(data)) {
                        // Children come from the "kidlist" key of a successful reply. Status -11
                        // opens the logged-in-elsewhere dialog, and other failures keep the
                        // previous grid.
                        kidList = MapUtil.normalizeList((List) data.get("kidlist"));
                        // With an empty roster the grid is cleared and a toast is shown.
                        if (kidList.size()>0){
                            // The adapter is told which map keys hold each child's photo and name,
                            // plus the "morning" value.
                            kidAdapter = new MorningGridAdapter(activity,kidList,"PhotoUrl","Name","morning");
                            kidGrid.setAdapter(kidAdapter);
                            kidGrid.setOnItemClickListener(new KidClickListener());
                        }else {
                            kidGrid.setAdapter(null);
                            ToastUtils.showLong(activity,"老师，还没入园的宝宝呢！");
                        }

                    }else if("-11".equals(status)){
                        ActivityNavigator.showLoginElsewhereDialog(activity,data);
                    }else{
                        ToastUtils.showLong(activity,"获取早上学生列表失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        },true).start();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_bar_back:
                finish();
                break;
            case R.id.title_bar_right:
                Intent intent1 = new Intent(activity, MoringNotesActivity.class);
                // The "from" extra is passed as "zaoshang" for the notes screen.
                intent1.putExtra("from","zaoshang");
                startActivity(intent1);
                break;
            case R.id.title_bar_pull_down:
                new ClassSelectPopup(activity, pullDownButton, classList,"class-morning");
                break;
        }
    }

    @Override
    public void initEvents() {
        super.initEvents();
    }

    class KidClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row's mood value must be integer text, or parseInt throws NumberFormatException.
            int mood = Integer.parseInt(MapUtil.getStringOrEmpty(kidList.get(position), "mood"));
            // -1 means no mood has been submitted for this kid yet
            if (mood==-1){
                MoringDetailActivity.start11(MoringManageActivity.this,kidList.get(position));
            }else {
                ToastUtils.showLong(activity,"该宝宝已经提交过了");
            }
        }
    }
    /**
     * Handles the class-change action registered in onCreate. It re-reads classTag, updates
     * classId, className and the title, then reloads the roster; any exception is only printed.
     */
    private BroadcastReceiver classChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int nowTag = preferences.getInt(PreferenceKeys.classTag,0);
                classId = MapUtil.getStringOrEmpty(classList.get(nowTag), "classID");
                className = MapUtil.getStringOrEmpty(classList.get(nowTag), "className");
                setTitleBackRightPullDown(className+"的早上");
                loadKidList();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

}
