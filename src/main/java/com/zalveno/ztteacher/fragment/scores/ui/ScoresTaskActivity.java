/*
 * Shows the user's current score and links to the score and point-task screens. initData builds
 * the session fields from preferences and HashToken. initEvents wires the back button and two text
 * links. initView then sends a single request whose callback writes the score into myScoresNumView
 * and stores taskUrl and levelUrl for the task link.
 */
package com.zalveno.ztteacher.fragment.scores.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.CommonActivity;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.SchoolUserSessionRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.List;
import java.util.Map;

/**
 * 积分任务
 */
public class ScoresTaskActivity extends CommonActivity {

    /**
     * Filled once in initData; missing preferences become empty strings.
     */
    private String userId;
    private String appKey;
    private String appType;
    private String timeSpan;
    private String schoolId;
    private String mobileSerialNumber;

    private TextView taskView;
    private TextView myScoresView;
    private TextView myScoresNumView;
    private ImageButton backButton;

    /**
     * Both stay null until a successful response. The tv_task click passes them as they stand at
     * click time, so a tap before the response passes null.
     */
    private String taskUrl;
    private String levelUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scores_task);
        // initData must run first because loadScoresTask, started from initView, builds its
        // request from these fields, and initEvents must bind myScoresNumView before the callback
        // writes to it.
        initData();
        initEvents();
        initView();
    }

    @Override
    public void initData() {
        super.initData();
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
    }

    @Override
    public void initEvents() {
        super.initEvents();
        myScoresNumView = (TextView) findViewById(R.id.tv_myscores_num);
        myScoresView = (TextView) findViewById(R.id.tv_myscores);
        taskView = (TextView) findViewById(R.id.tv_task);
        // The back button uses the title bar id and is handled here by finishing the activity.
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(this);
        taskView.setOnClickListener(this);
        myScoresView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.title_bar_back:
                finish();
                break;
            case R.id.tv_task:
                ActivityNavigator.openPointTaskDescription(activity, taskUrl, levelUrl);
                break;
            case R.id.tv_myscores:
                ActivityNavigator.openMyScores(activity);
                break;
        }
    }

    @Override
    public void initView() {
        super.initView();
        // This is the only network call on the screen; it runs once per onCreate, with no refresh.
        loadScoresTask();

    }

    private void loadScoresTask() {
        SchoolUserSessionRequest schoolUserSessionRequest = new SchoolUserSessionRequest(userId, schoolId, appType, appKey, timeSpan, mobileSerialNumber);
        new RequestTask(activity, schoolUserSessionRequest, new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String message) {
                Map dataMap = JsonUtils.fromJsonWithClassDefault(message, Map.class);
                String responseStatus = MapUtil.getStringOrEmpty(dataMap, "status");
                /**
                 * 用户被登录
                 */
                if ("-11".equals(responseStatus)) {
                    ActivityNavigator.showLoginElsewhereDialog(activity, dataMap);
                }
                try {
                    if (HttpApi.checkStatus(dataMap)) {
                        String myScore = MapUtil.getStringOrEmpty(dataMap, "myscore");
                        String remainingScore = MapUtil.getStringOrEmpty(dataMap, "remainingScore");
                        // Stored in fields rather than locals because the click handler reads them
                        // later.
                        taskUrl = MapUtil.getStringOrEmpty(dataMap, "taskUrl");
                        levelUrl = MapUtil.getStringOrEmpty(dataMap, "levelUrl");
                        myScoresNumView.setText(myScore);

                        List<Map> onceTaskList = MapUtil.normalizeList((List<Map>) dataMap.get("onceTaskList"));
                        List<Map> everyDayTaskList = MapUtil.normalizeList((List<Map>) dataMap.get("everyDayTaskList"));
                        List<Map> everyWeekTaskList = MapUtil.normalizeList((List<Map>) dataMap.get("everyWeekTaskList"));
                    } else {
                        // On a failed status both URLs keep their previous values, which are null
                        // on the first load.
                        ToastUtils.showLong(activity, "获取积分任务列表失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, true).start();
    }

}
