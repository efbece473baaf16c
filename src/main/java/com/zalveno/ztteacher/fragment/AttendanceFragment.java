/*
 * Shows one class's attendance for a single day. On activity creation it fixes today's date, reads
 * the user, school and device values from preferences, and picks the class from
 * MainActivity.classList by the stored classTag. It then requests that day's figures through
 * ClassDailyRequest. The response callback fills the count labels, stores three kid lists and adds
 * a child fragment holding one of them. The previous and next buttons move selectedDate between
 * the server's earliest day and today, reloading each time. Three broadcast receivers, registered
 * in onAttach and unregistered in onDestroy, reload the current day, optionally after changing the
 * opening tab or the class.
 */
package com.zalveno.ztteacher.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ClassDailyRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 考勤主界面
 */
@SuppressLint("NewApi")
public class AttendanceFragment extends BaseTitleFragment {

    /**
     * Returned by getPageName as this page's name.
     */
    public static final String TAG = "QianDaoFragment";

    /**
     * 当前显示的是否为今天
     */
    public static boolean isToday = false;

    /**
     * 日期
     */
    private TextView dayText = null;
    /**
     * 应到、实到人数
     */
    private TextView todayDataText = null;

    /**
     * Tab labels that take the click handler and show the per-category counts after each load.
     */
    private TextView weidaoText = null;
    private TextView yidaoText = null;
    private TextView qingjiaText = null;

    /**
     * Parsed from the yyyy-MM-dd string only to build dayText without zero padding, so a month
     * part of "03" is shown as 3.
     */
    private int year = 0;
    private int month = 0;
    private int day = 0;

    /**
     * Request parameters filled once in onActivityCreated and reused by every loadAttendance call,
     * including the ones made by the receivers.
     */
    private String userId;
    private String schoolId;
    private String mobileSerialNumber;
    private String appType;
    private String appKey;
    private String timeSpan;

    /**
     * 班级ID
     */
    private String classId;

    /**
     * 班级集合
     */
    private List<java.util.Map> classList;

    /**
     * 当前天
     */
    private String currentDate = "";
    /**
     * 真正被选择的天
     */
    private String selectedDate = "";
    /**
     * 今天的日期
     */
    private String todayDate = "";

    /**
     * Comes from the arguments or from the latest refresh.qingjia.fragment broadcast; "leaveExam"
     * makes every load open the leave tab instead of the not-arrived tab, and null is handled by
     * the equals call order.
     */
    private String fromTag;

    private ImageView weidaoIcon;
    private ImageView yidaoIcon;
    private ImageView qingjiaIcon;

    /**
     * Replaced on each successful load; showTab hands one of them to a new child fragment.
     */
    private List<Map> weidaoList;
    private List<Map> yidaoList;
    private List<Map> qingjiaList;

    /**
     * Newest child fragment per tab; hideFragments hides whichever of these is non-null before a
     * new one is added.
     */
    private TodayWeidaoFragment weidaoFragment;
    private TodayShidaoFragment yidaoFragment;
    private TodayQingjiaFragment qingjiaFragment;

    /**
     * Badge for leavecountno, shown with the number when it is above zero and hidden otherwise.
     */
    private Button redDotButton;

    /**
     * Lower bound for stepping back; stays empty until the first successful response sets it from
     * "leftDay" or from the fixed fallback.
     */
    private String earliestDate = "";


    @Override
    public String getPageName() {
        return TAG;
    }

    @SuppressLint("NewApi")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // 注册刷新签到的广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("refresh.qiandao.fragment");
        // All three receivers registered here are unregistered in onDestroy, so the two methods
        // must stay paired.
        activity.registerReceiver(weidaoReceiver, intentFilter);

        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("refresh.qingjia.fragment");
        activity.registerReceiver(fromReceiver, intentFilter2);

        // 注册更改班级广播
        IntentFilter intentFilter3 = new IntentFilter();
        intentFilter3.addAction("change.class.qiandaofragment");
        activity.registerReceiver(classChangeReceiver, intentFilter3);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Bundle args = getArguments();
        if (args != null) {
            // The "from" argument decides which tab opens after each load.
            fromTag = args.getString("from");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qiandao, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 取消注册的广播
        activity.unregisterReceiver(weidaoReceiver);
        activity.unregisterReceiver(fromReceiver);
        activity.unregisterReceiver(classChangeReceiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setProgressBarVisibility(true);

        dayText = (TextView) view.findViewById(R.id.tv_day);
        todayDataText = (TextView) view.findViewById(R.id.tv_today_data);
        weidaoText = (TextView) view.findViewById(R.id.tv_weidao);
        weidaoIcon = (ImageView) view.findViewById(R.id.iv_weidao);
        yidaoText = (TextView) view.findViewById(R.id.tv_yidao);
        yidaoIcon = (ImageView) view.findViewById(R.id.iv_yidao);
        qingjiaText = (TextView) view.findViewById(R.id.tv_qingjia);
        qingjiaIcon = (ImageView) view.findViewById(R.id.iv_qingjia);
        redDotButton = (Button) view.findViewById(R.id.btnRedDot);

        // The fragment itself is the listener; onClick dispatches by view id.
        weidaoText.setOnClickListener(this);
        yidaoText.setOnClickListener(this);
        qingjiaText.setOnClickListener(this);

        view.findViewById(R.id.btn_prev_day).setOnClickListener(this);
        view.findViewById(R.id.btn_next_day).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Date date = new Date();
        // The split("-") calls below rely on this pattern producing exactly three numeric parts.
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
        currentDate = s.format(date);
        todayDate = currentDate;
        isToday = true;

        selectedDate = currentDate;

        year = Integer.parseInt(currentDate.split("-")[0]);
        month = Integer.parseInt(currentDate.split("-")[1]);
        day = Integer.parseInt(currentDate.split("-")[2]);

        // Missing preference values become empty strings and are sent in the request as-is.
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");

        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");

        // Token values are taken once, so every later request from this fragment reuses the same
        // appKey and timeSpan.
        HashToken h = new HashToken();
        appType = h.getPlatformCode();
        appKey = h.getToken();
        timeSpan = h.getDateStamp();

        classList = MainActivity.classList;
        int classTag = preferences.getInt(PreferenceKeys.classTag, 0);
        // Precondition: classList must be non-empty and the stored classTag must be a valid index,
        // or get throws IndexOutOfBoundsException.
        classId = MapUtil.getStringOrEmpty(classList.get(classTag), "classID");
        dayText.setText(year + "-" + month + "-" + day);
        // The first load is for today; no tab is shown until its response arrives.
        loadAttendance(currentDate);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_prev_day:// 前一天
                // Passes the field's current value; the step methods then overwrite the field with
                // the new day.
                showPreviousDay(selectedDate);
                break;
            case R.id.btn_next_day:// 后一天
                showNextDay(selectedDate);
                break;
            case R.id.tv_weidao:// 未到
                showTab(0);
                break;
            case R.id.tv_yidao:// 已到
                showTab(1);
                break;
            case R.id.tv_qingjia:// 请假
                showTab(2);
                break;
        }
    }

    /**
     * 前一天
     *
     * @param selectedDate
     */
    private void showPreviousDay(String selectedDate) {
        // Steps back only when compareDates returns a positive value for selectedDate against
        // earliestDate; otherwise a toast is shown and the day is unchanged.
        int compare = DateUtil.compareDates(selectedDate, earliestDate);

        if (compare > 0) {
            currentDate = DateUtil.previousDay(selectedDate);
            // currentDate and selectedDate are kept equal because the receivers reload
            // currentDate.
            this.selectedDate = currentDate;
            year = Integer.parseInt(currentDate.split("-")[0]);
            month = Integer.parseInt(currentDate.split("-")[1]);
            day = Integer.parseInt(currentDate.split("-")[2]);
            dayText.setText(year + "-" + month + "-" + day);
            loadAttendance(currentDate);
            isToday = this.selectedDate.equals(todayDate);
        } else {
            ToastUtils.showLong(activity, "无更早数据");
        }
    }

    /**
     * 后一天
     *
     * @param selectedDate
     */
    private void showNextDay(String selectedDate) {
        // Steps forward only while compareDates against todayDate is negative, so the day never
        // passes the date captured in onActivityCreated.
        int compare = DateUtil.compareDates(selectedDate, todayDate);
        if (compare < 0) {
            currentDate = DateUtil.nextDay(selectedDate);
            this.selectedDate = currentDate;
            year = Integer.parseInt(currentDate.split("-")[0]);
            month = Integer.parseInt(currentDate.split("-")[1]);
            day = Integer.parseInt(currentDate.split("-")[2]);
            dayText.setText(year + "-" + month + "-" + day);
            loadAttendance(currentDate);
            isToday = this.selectedDate.equals(todayDate);
        } else {
            ToastUtils.showLong(activity, "还没有明日考勤");
        }
    }

    /**
     * 从服务器获取指定日期的考勤信息
     */
    private void loadAttendance(String currentDate) {

        // The request uses the current classId and the stored tokens; the callback below receives
        // the raw response text.
        RequestTask requestTask = new RequestTask(activity, new ClassDailyRequest(userId, schoolId, classId, appType, currentDate, appKey, timeSpan, mobileSerialNumber),
                new HttpRequestThread.ResultCallback<String>() {
                    @Override
                    public void accept(String s) {
                        Map maps = JsonUtils.fromJsonWithClassDefault(s, Map.class);
                        String status = MapUtil.getStringOrEmpty(maps, "status");
                        System.out.println("获取今日考勤信息:  " + maps);
                        try {
                            if (HttpApi.checkStatus(maps)) {
                                // Updated on every successful response, so the previous-day bound
                                // follows the newest server value.
                                earliestDate = MapUtil.getStringOrEmpty(maps, "leftDay");

                                // An empty leftDay is replaced by a fixed early date so
                                // showPreviousDay always has a date to compare against.
                                if ("".equals(earliestDate) || earliestDate == null) {
                                    earliestDate = "2000-01-01";
                                }

                                String atdCount = MapUtil.getStringOrEmpty(maps, "allkidcount");
                                String weiCount = MapUtil.getStringOrEmpty(maps, "weidaokidcount");
                                String yiCount = MapUtil.getStringOrEmpty(maps, "inkidcount");
                                String leaveCount = MapUtil.getStringOrEmpty(maps, "leavekidcount");
                                // Unlike the other counts, this one is read with toString and
                                // parseInt; a missing or non-numeric value throws into the catch
                                // below, leaving the labels and lists at their previous values.
                                int leaveCountNo = Integer.parseInt((maps.get("leavecountno")).toString());
                                if (leaveCountNo > 0) {
                                    redDotButton.setVisibility(View.VISIBLE);
                                    redDotButton.setText(leaveCountNo + "");
                                } else {
                                    redDotButton.setVisibility(View.GONE);
                                }
                                // Expected uses allkidcount and actual uses inkidcount, e.g. 30
                                // and 25 give "应到30人 实到25人".
                                todayDataText.setText("应到" + atdCount + "人 实到" + yiCount + "人");
                                weidaoText.setText("未签到(" + weiCount + "人)");// 未签到
                                yidaoText.setText("已签到(" + yiCount + "人)");// 已签到
                                qingjiaText.setText("请假(" + leaveCount + "人)");// 请假

                                // Each list keeps the order the server sent; only the tab the user
                                // opens is passed on.
                                yidaoList = MapUtil.normalizeList((List<java.util.Map>) maps.get("AttendanceKidListByMonthyes"));//已到
                                weidaoList = MapUtil.normalizeList((List<java.util.Map>) maps.get("AttendanceKidListByMonthno"));//未到
                                qingjiaList = MapUtil.normalizeList((List<java.util.Map>) maps.get("LeaveListByMonthyes"));//请假

                                // The tab choice runs on every successful load, so a day step or
                                // refresh also resets the visible tab.
                                if ("leaveExam".equals(fromTag)) {
                                    showTab(2);
                                } else {
                                    showTab(0);
                                }

                            } else if ("-11".equals(status)) {
                                // A status of "-11" goes to the login-elsewhere dialog instead of
                                // the failure toast.
                                ActivityNavigator.showLoginElsewhereDialog(activity, maps);
                            } else {
                                ToastUtils.showLong(activity, "获取今日考勤信息失败！");
                            }
                        } catch (Exception e) {
                            // Any exception while handling the response is only printed; no
                            // message is shown.
                            e.printStackTrace();
                        }
                    }
                });

        requestTask.start();

    }

    @SuppressLint("NewApi")
    private void showTab(int position) {

        // All labels are first set back to grey, and then only the chosen one is highlighted.
        resetTabColors();
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Earlier children are hidden in the same transaction, so only the newly added fragment is
        // visible in the container.
        hideFragments(transaction);
        switch (position) {
            case 0://未到
                weidaoText.setTextColor(getResources().getColor(R.color.main_color));

                weidaoIcon.setVisibility(View.VISIBLE);
                yidaoIcon.setVisibility(View.GONE);
                qingjiaIcon.setVisibility(View.GONE);

                // Each call builds a new fragment and adds it to frame_qiandao_content; older
                // instances stay added but hidden, and the field keeps only the newest.
                weidaoFragment = new TodayWeidaoFragment();
                Bundle bundle = new Bundle();
                // The list is stored under "tag_lists" as a Serializable, so its runtime type must
                // implement that interface or the cast throws.
                bundle.putSerializable("tag_lists", (Serializable) weidaoList);
                weidaoFragment.setArguments(bundle);
                transaction.add(R.id.frame_qiandao_content, weidaoFragment);
                break;
            case 1://已到
                yidaoText.setTextColor(getResources().getColor(R.color.main_color));

                weidaoIcon.setVisibility(View.GONE);
                yidaoIcon.setVisibility(View.VISIBLE);
                qingjiaIcon.setVisibility(View.GONE);

                yidaoFragment = new TodayShidaoFragment();
                Bundle bundle2 = new Bundle();
                bundle2.putSerializable("tag_lists", (Serializable) yidaoList);
                yidaoFragment.setArguments(bundle2);
                transaction.add(R.id.frame_qiandao_content, yidaoFragment);
                break;
            case 2://请假
                qingjiaText.setTextColor(getResources().getColor(R.color.main_color));

                weidaoIcon.setVisibility(View.GONE);
                yidaoIcon.setVisibility(View.GONE);
                qingjiaIcon.setVisibility(View.VISIBLE);

                qingjiaFragment = new TodayQingjiaFragment();
                Bundle b = new Bundle();
                b.putSerializable("tag_lists", (Serializable) qingjiaList);
                qingjiaFragment.setArguments(b);
                transaction.add(R.id.frame_qiandao_content, qingjiaFragment);
                break;
        }
        transaction.commit();

    }

    /**
     * Grey is the unselected colour for all three tabs.
     */
    private void resetTabColors() {
        weidaoText.setTextColor(getResources().getColor(R.color.main_bottom_bar_hui_normal));
        yidaoText.setTextColor(getResources().getColor(R.color.main_bottom_bar_hui_normal));
        qingjiaText.setTextColor(getResources().getColor(R.color.main_bottom_bar_hui_normal));
    }

    @SuppressLint("NewApi")
    private void hideFragments(FragmentTransaction transaction) {
        // Null until showTab has first created that tab's fragment.
        if (weidaoFragment != null) {
            transaction.hide(weidaoFragment);
        }
        if (yidaoFragment != null) {
            transaction.hide(yidaoFragment);
        }
        if (qingjiaFragment != null) {
            transaction.hide(qingjiaFragment);
        }
    }

    /**
     * Reloads currentDate for the same class when "refresh.qiandao.fragment" is broadcast, keeping
     * the current fromTag.
     */
    private BroadcastReceiver weidaoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // 重新获取数据
                loadAttendance(currentDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Reads "from" from the intent extras before reloading; an intent without extras throws inside
     * the try, so no reload happens.
     */
    private BroadcastReceiver fromReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle b = intent.getExtras();
                // 获取参数
                fromTag = b.getString("from");
                // 重新获取数据
                loadAttendance(currentDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Rereads classTag from preferences, so the sender must store the new index before
     * broadcasting; the day stays the same and only the class changes.
     */
    private BroadcastReceiver classChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int classTag = preferences.getInt(PreferenceKeys.classTag, 0);
                classId = MapUtil.getStringOrEmpty(classList.get(classTag), "classID");
                loadAttendance(currentDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

}
