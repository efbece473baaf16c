/*
 * Shows one class's sign-out attendance for a single day, with a tab each for children not signed
 * out, signed out and on leave. onActivityCreated sets the date to today and reads the request
 * parameters from preferences and MainActivity.classList. onResume, the two broadcast receivers
 * and the previous/next-day buttons all call loadAttendance, whose callback updates the count
 * labels, stores the three lists and calls showTab(0). showTab adds a new child fragment holding
 * the chosen list. Date moves are bounded by earliestDate, which comes from the server, and by
 * today.
 */
package com.zalveno.ztteacher.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ClassDateRequest;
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

@SuppressLint("NewApi")
public class FragmentQianTui extends BaseTitleFragment {

    public static final String TAG = "QianTuiFragment";

    private TextView dateText = null;
    private TextView dueCountText = null;

    private TextView notSignedOutText = null;
    private ImageView notSignedOutIcon = null;

    private TextView signedOutText = null;
    private ImageView signedOutIcon = null;

    private TextView leaveText = null;
    private ImageView leaveIcon = null;

    private TodayAbsenceFragment notSignedOutFragment = null;
    private TodayShituiFragment signedOutFragment = null;
    private TodayQingjiaOutFragment leaveFragment = null;

    private int year = 0;
    private int month = 0;
    private int day = 0;

    /**
     * Static, so one value is shared by every instance. It is set true on creation and recomputed
     * after each date move.
     */
    public static boolean isToday = false;
    private String currentDate = "";
    private String selectedDate = "";
    private String today = "";

    /**
     * Stays empty until the first successful response fills it from "leftDay". Until then the
     * previous-day check compares against an empty string.
     */
    private String earliestDate = "";

    //获取页面标识
    @Override
    public String getPageName() {
        return TAG;
    }

    // 刷新
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                loadAttendance(currentDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * On a "change.class.qiandaofragment" broadcast, reads the selected class index again, swaps
     * classId and reloads the same date. An index beyond classList throws, and the catch below
     * only prints it.
     */
    private BroadcastReceiver classChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int which = preferences.getInt(PreferenceKeys.SELECTED_CLASS_INDEX, 0);
                classId = MapUtil.getStringOrEmpty(classList.get(which), "classID");
                loadAttendance(currentDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    @SuppressLint("NewApi")
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        //监听器
        // 刷新页面
        IntentFilter refreshFilter = new IntentFilter();
        refreshFilter.addAction("refresh.qiantui.fragment");
        // Both receivers are registered on the host activity rather than the fragment. They must
        // be unregistered in onDestroy, or the activity keeps delivering to a dead fragment.
        activity.registerReceiver(refreshReceiver, refreshFilter);

        //监听器
        // 班级切换刷新页面
        IntentFilter classFilter = new IntentFilter();
        classFilter.addAction("change.class.qiandaofragment");
        activity.registerReceiver(classChangeReceiver, classFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_qiantui, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first, so data loads without any user action. This
        // relies on onActivityCreated having already set currentDate and the request parameters.
        loadAttendance(currentDate);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the two registrations in onAttach. Unregistering a receiver that is not
        // registered throws, so attach and destroy must stay one-to-one.
        activity.unregisterReceiver(refreshReceiver);
        activity.unregisterReceiver(classChangeReceiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the tab labels, icons and day buttons get click handling. Every click is routed to
        // onClick below.
        activity.setProgressBarVisibility(true);

        dateText = (TextView) view.findViewById(R.id.tv_day);
        dueCountText = (TextView) view.findViewById(R.id.tv_today_data);

        notSignedOutText = (TextView) view.findViewById(R.id.tv_weitui);
        notSignedOutIcon = (ImageView) view.findViewById(R.id.iv_weitui);

        signedOutText = (TextView) view.findViewById(R.id.tv_yitui);
        signedOutIcon = (ImageView) view.findViewById(R.id.iv_yitui);

        leaveText = (TextView) view.findViewById(R.id.tv_qingjia);
        leaveIcon = (ImageView) view.findViewById(R.id.iv_qingjia);

        notSignedOutText.setOnClickListener(this);
        signedOutText.setOnClickListener(this);
        leaveText.setOnClickListener(this);

        view.findViewById(R.id.btn_prev_day).setOnClickListener(this);
        view.findViewById(R.id.btn_next_day).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Date dt = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Produces a zero-padded "yyyy-MM-dd" string, which the date helpers and the request use
        // as is.
        currentDate = sdf.format(dt);

        today = currentDate;
        isToday = true;
        selectedDate = currentDate;
        // parseInt drops leading zeros, so a month part of "03" becomes 3. The label below
        // therefore shows unpadded numbers, while currentDate keeps the padded form.
        year = Integer.parseInt(currentDate.split("-")[0]);
        month = Integer.parseInt(currentDate.split("-")[1]);
        day = Integer.parseInt(currentDate.split("-")[2]);

        // 设置参数
        schoolId = preferences.getString(PreferenceKeys.SCHOOL_ID, "");

        userId = preferences.getString(PreferenceKeys.USER_ID, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        // token and appKey both come from getToken on the same HashToken, and appType comes from
        // its platform code.
        HashToken hashToken = new HashToken();
        token = hashToken.getToken();
        appKey = hashToken.getToken();
        appType = hashToken.getPlatformCode();


        // Takes the list shared by MainActivity, so that list must already hold the saved index.
        // An out-of-range index throws here, with no catch.
        classList = MainActivity.classList;
        int which = preferences.getInt(PreferenceKeys.SELECTED_CLASS_INDEX, 0);
        classId = MapUtil.getStringOrEmpty(classList.get(which), "classID");


        dateText.setText(year + "-" + month + "-" + day);
    }

    @Override
    public void onClick(View v) {
        // Tab clicks only swap the child fragment using lists already loaded. The two day buttons
        // change the date and start a new request.
        switch (v.getId()) {
            case R.id.tv_weitui:
                showTab(0);
                break;
            case R.id.tv_yitui:
                showTab(1);
                break;
            case R.id.tv_qingjia:
                showTab(2);
                break;
            case R.id.btn_prev_day:
                goToPreviousDay(selectedDate);
                break;
            case R.id.btn_next_day:
                goToNextDay(selectedDate);
                break;
            default:
                break;
        }
    }

    /**
     * Moves back one day only while the shown date is later than earliestDate (compareDates
     * greater than 0). Otherwise it shows a toast and leaves the date and data unchanged.
     */
    private void goToPreviousDay(String date) {
        // 只能查到最早可查日期为止
        if (DateUtil.compareDates(date, earliestDate) > 0) {
            currentDate = DateUtil.previousDay(date);

             //设置选中的日期
            selectedDate = currentDate;

            year = Integer.parseInt(currentDate.split("-")[0]);
            month = Integer.parseInt(currentDate.split("-")[1]);
            day = Integer.parseInt(currentDate.split("-")[2]);

            dateText.setText(year + "-" + month + "-" + day);
            // The request runs asynchronously, so the labels and lists keep the old day's values
            // until its callback arrives.
            loadAttendance(currentDate);

            // Recomputed after the move, so stepping back from today sets it false, and stepping
            // forward again to today sets it true.
            isToday = selectedDate.equals(today);
        } else {
            ToastUtils.showLong(activity, "无更早数据");
        }
    }

    private void goToNextDay(String date) {
        // Stops at today: the move is allowed only while the shown date is before today, so the
        // newest reachable day is today.
        if (DateUtil.compareDates(date, today) < 0) {
            currentDate = DateUtil.nextDay(date);

            // 设置选中的日期
            selectedDate = currentDate;

            year = Integer.parseInt(currentDate.split("-")[0]);
            month = Integer.parseInt(currentDate.split("-")[1]);
            day = Integer.parseInt(currentDate.split("-")[2]);

            dateText.setText(year + "-" + month + "-" + day);

            loadAttendance(currentDate);

            isToday = selectedDate.equals(today);
        } else {
            ToastUtils.showLong(activity, "还没有明日的考勤");
        }
    }

    //查询考勤信息
    private void loadAttendance(String date) {
        // Builds one request from the class, user, school, token, date, appKey, appType and serial
        // values set in onActivityCreated, and starts it right away. Each call issues a separate
        // request.
        new RequestTask(activity, new ClassDateRequest(userId, schoolId, classId, token, date, appKey, appType, mobileSerialNumber),
                new HttpRequestThread.ResultCallback<String>() {
                    @Override
                    public void accept(String response) {
                        Map map = JsonUtils.fromJsonWithClassDefault(response, Map.class);
                        String status = MapUtil.getStringOrEmpty(map, "status");
                        System.out.println("获取今日签退考勤信息:  " + map);
                        try {
                            // When HttpApi.checkStatus accepts the response, every label and list
                            // below is replaced with the new day's data.
                            if (HttpApi.checkStatus(map)) {
                                earliestDate = MapUtil.getStringOrEmpty(map, "leftDay");
                                // An empty "leftDay" falls back to "2000-01-01", which in practice
                                // leaves the previous-day button with no lower limit.
                                if ("".equals(earliestDate) || earliestDate == null) {
                                    earliestDate = "2000-01-01";
                                }
                                String allkidCount = MapUtil.getStringOrEmpty(map, "allkidCount");
                                String nooutkidCount = MapUtil.getStringOrEmpty(map, "nooutkidCount");
                                String outkidCount = MapUtil.getStringOrEmpty(map, "outkidCount");
                                String leavekidcount = MapUtil.getStringOrEmpty(map, "leavekidcount");

                                // For example, allkidCount "30" and outkidCount "25" give "应退30人
                                // 实退25人". Missing keys show as empty strings, because
                                // getStringOrEmpty is used.
                                dueCountText.setText("应退" + allkidCount+ "人 " + "实退" + outkidCount + "人");
                                notSignedOutText.setText("未签退(" + nooutkidCount+ "人)");
                                signedOutText.setText("已签退(" + outkidCount + "人)");
                                leaveText.setText("请假(" + leavekidcount + "人)");

                                // The three lists are replaced together, so the tabs always show
                                // data from the same response.
                                signedOutList = MapUtil.normalizeList((List) map.get("AttendanceKidListByMonthyes"));
                                notSignedOutList = MapUtil.normalizeList((List) map.get("AttendanceKidListByMonthno"));
                                leaveList = MapUtil.normalizeList((List) map.get("LeaveListByMonthyes"));
                                // Every successful load returns the view to the first tab,
                                // whichever tab was open before.
                                showTab(0);

                            } else if ("-11".equals(status)) {
                                ActivityNavigator.showLoginElsewhereDialog(activity, map);
                            } else {
                                ToastUtils.showLong(activity, "获取今日签退信息失败！");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
        ).start();
    }
    // 考勤列表
    private List<Map> notSignedOutList;
    private List<Map> signedOutList;
    private List<Map> leaveList;

    // 班级信息
    private List<Map> classList;
    /**
     * All but classId are set once in onActivityCreated. classId also changes on a class-change
     * broadcast, and all are sent with every request.
     */
    private String classId;
    private String schoolId;
    private String userId;
    private String token;
    private String appKey;
    private String appType;
    private String mobileSerialNumber;
    @SuppressLint("NewApi")
    private void showTab(int idx) {
        resetTabColors();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        hideFragments(transaction);
        Bundle bundle;
        switch (idx) {
            //未退
            case 0:
                notSignedOutText.setTextColor(getResources().getColor(
                        R.color.main_color));
                notSignedOutIcon.setVisibility(View.VISIBLE);
                signedOutIcon.setVisibility(View.GONE);
                leaveIcon.setVisibility(View.GONE);
                notSignedOutFragment = new TodayAbsenceFragment();
                bundle = new Bundle();
                bundle.putSerializable("tag_lists", (Serializable) notSignedOutList);
                notSignedOutFragment.setArguments(bundle);
                transaction.add(R.id.frame_qiantui_content, notSignedOutFragment);
                break;
            //已退
            case 1:
                signedOutText.setTextColor(getResources().getColor(
                        R.color.main_color));
                notSignedOutIcon.setVisibility(View.GONE);
                signedOutIcon.setVisibility(View.VISIBLE);
                leaveIcon.setVisibility(View.GONE);
                signedOutFragment = new TodayShituiFragment();
                bundle = new Bundle();
                bundle.putSerializable("tag_lists", (Serializable) signedOutList);
                signedOutFragment.setArguments(bundle);
                transaction.add(R.id.frame_qiantui_content, signedOutFragment);
                break;
            // 请假
            case 2:
                leaveText.setTextColor(getResources().getColor(
                        R.color.main_color));
                notSignedOutIcon.setVisibility(View.GONE);
                signedOutIcon.setVisibility(View.GONE);
                leaveIcon.setVisibility(View.VISIBLE);
                leaveFragment = new TodayQingjiaOutFragment();
                bundle = new Bundle();
                bundle.putSerializable("tag_lists", (Serializable) leaveList);
                leaveFragment.setArguments(bundle);
                transaction.add(R.id.frame_qiantui_content, leaveFragment);
                break;
            default:
                break;
        }
        transaction.commit();
    }

    /**
     * Sets all three tab labels to the unselected grey, so showTab only has to color the selected
     * one.
     */
    private void resetTabColors(){
        notSignedOutText.setTextColor(getResources().getColor(
                R.color.main_bottom_bar_hui_normal));
        signedOutText.setTextColor(getResources().getColor(
                R.color.main_bottom_bar_hui_normal));
        leaveText.setTextColor(getResources().getColor(
                R.color.main_bottom_bar_hui_normal));
    }

    @SuppressLint("NewApi")
    private void hideFragments(FragmentTransaction transaction) {
        if (notSignedOutFragment != null)
            transaction.hide(notSignedOutFragment);
        if (signedOutFragment != null)
            transaction.hide(signedOutFragment);
        if (leaveFragment != null)
            transaction.hide(leaveFragment);

    }

}
