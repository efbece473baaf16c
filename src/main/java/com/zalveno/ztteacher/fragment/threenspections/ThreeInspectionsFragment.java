/*
 * Shows how many children were abnormal in the morning, noon and evening checks of one day, and
 * opens the per-check list when one of the three rows is tapped. loadCheckCounts sends a
 * DateQueryRequest and reads the "dayCheckCount" part of the reply into three text views. It runs
 * on every onResume and on each "refresh.fragment.ThreeInspectionsFragment" broadcast. The
 * broadcast also stores its date, so later resumes ask for the same day.
 */
package com.zalveno.ztteacher.fragment.threenspections;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.fragment.BaseTitleFragment;
import com.zalveno.ztteacher.fragment.threenspections.ui.DailyThreeInspectionsActivity;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.DateQueryRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.Map;

public class ThreeInspectionsFragment extends BaseTitleFragment {
    private static final String TAG = "ThreeInspectionsFragment";
    private static ThreeInspectionsFragment instance;

    /**
     * Returns the shared instance, created lazily under the class lock, or a new one while the
     * shared instance is still held by a host.
     */
    public static Fragment getInstance() {
        // While the stored instance is added to a host, each call builds another one and
        // overwrites the static field; once it is not added, the same object is returned again.
        if (instance == null || instance.isAdded()) {
            synchronized (ThreeInspectionsFragment.class) {
                if (instance == null || instance.isAdded()) {
                    instance = new ThreeInspectionsFragment();
                }
            }
        }
        return instance;
    }

    /**
     * Holds the "dayCheckCount" map from the last successful load; each success replaces it.
     */
    private Map dayStatistic;
    private Map dayCounts;
    private Map dayCheckCount;

    private ViewStub emptyStub;
    private View emptyView;

    private RelativeLayout morningLayout, noonLayout, nightLayout;
    private TextView morningNum, noonNum, nightNum;

    private String teacherId;// 老师 id
    private String schoolId;// 园所id
    private String appType;
    private String appKey;// 账号
    private String timeSpan;
    private String mobileSerialNumber;
    /**
     * Replaced by onCreate and afterwards only by the broadcast.
     */
    private String currentDate = DailyThreeInspectionsActivity.currentDate;

    @Override
    public String getPageName() {
        return TAG;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("refresh.fragment.ThreeInspectionsFragment");
        // Registered on the attaching activity. It is unregistered in onDetach, and the two
        // calls must stay paired.
        activity.registerReceiver(checkReceiver, intentFilter);
    }

    /**
     * Requires a "date" extra, which becomes currentDate before the reload. Exceptions are printed
     * and dropped.
     */
    private BroadcastReceiver checkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String date = intent.getStringExtra("date");
                currentDate = date;
                loadCheckCounts(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // the instance is shared by every overview screen: each starts at its own day
        currentDate = DailyThreeInspectionsActivity.currentDate;
        // An empty string is the fallback for a missing preference and is sent unchanged.
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        teacherId = preferences.getString(PreferenceKeys.userId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");

        // The token values are read once per onCreate and reused for every reload of this
        // instance.
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_three_inspections, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        morningLayout = (RelativeLayout) view.findViewById(R.id.rl_morning);
        noonLayout = (RelativeLayout) view.findViewById(R.id.rl_noon);
        nightLayout = (RelativeLayout) view.findViewById(R.id.rl_night);

        morningNum = (TextView) view.findViewById(R.id.tv_morning_check_num);
        noonNum = (TextView) view.findViewById(R.id.tv_noon_check_num);
        nightNum = (TextView) view.findViewById(R.id.tv_night_check_num);

        // The fragment itself listens for clicks, and onClick tells the three rows apart by view
        // id.
        morningLayout.setOnClickListener(this);
        noonLayout.setOnClickListener(this);
        nightLayout.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        // The base class handler runs first for every click, and then the rows are matched.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.rl_morning:
                // Each row passes its title and the check code 1, 2 or 3, the same morning, noon
                // and evening numbering that NormalInspectionFragment documents for checkType.
                ActivityNavigator.openNormalAndAbnormal(activity, "晨检", 1);
                break;
            case R.id.rl_noon:
                ActivityNavigator.openNormalAndAbnormal(activity, "午检", 2);
                break;
            case R.id.rl_night:
                ActivityNavigator.openNormalAndAbnormal(activity, "晚检", 3);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, for the date of the last change broadcast.
        loadCheckCounts(currentDate);
    }

    /**
     * 按日期获取三检异常人数
     *
     * @param date 查询日期
     */
    private void loadCheckCounts(String date) {

        // The request type is shared with StatisticsFragment, but only "data.dayCheckCount" is
        // read here.
        RequestTask requestTask = new RequestTask(activity,
                new DateQueryRequest(teacherId, schoolId, appType, date,
                        appKey, timeSpan, mobileSerialNumber),
                new HttpRequestThread.ResultCallback<String>() {

                    @Override
                    public void accept(String jsonStr) {

                        Map map = JsonUtils.fromJsonWithClassDefault(jsonStr, Map.class);
                        try {
                            if (HttpApi.checkStatus(map)) {

                                Map data = MapUtil.normalizeMap((Map) map.get("data"));

                                dayStatistic = MapUtil.normalizeMap((Map) data.get("dayCheckCount"));
                                // The keys are read as the reply spells them.
                                String morning = MapUtil.getStringOrEmpty(dayStatistic, "mooningCount");
                                String noon = MapUtil.getStringOrEmpty(dayStatistic, "nooningCount");
                                String night = MapUtil.getStringOrEmpty(dayStatistic, "eveningCount");
                                String total = MapUtil.getStringOrEmpty(dayStatistic, "dayTotal");

                                // Each count is placed inside a fixed label; for example, a
                                // morning count of "2" shows as "异常人数 :2人".
                                morningNum.setText("异常人数 :" + morning + "人");
                                noonNum.setText("异常人数 :" + noon + "人");
                                nightNum.setText("异常人数 :" + night + "人");

                            } else {
                                // On failure the earlier counts stay on screen, and only a toast
                                // is shown.
                                ToastUtils.showLong(activity, "获取三检数据失败");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtils.showLong(activity, "获取三检数据失败");
                        }

                    }
                }
        );
        requestTask.start();
    }

    @Override
    @SuppressLint("NewApi")
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Runs once per onAttach, while the receiver is still registered from onAttach.
        getActivity().unregisterReceiver(checkReceiver);
        super.onDetach();
    }

}
