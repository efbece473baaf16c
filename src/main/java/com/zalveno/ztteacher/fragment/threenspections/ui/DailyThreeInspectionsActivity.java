/*
 * Shows one day's three-inspection results on two tabbed pages and lets the user step from day to
 * day between 2000-01-01 and today. initData formats today as yyyy-MM-dd, stores it in
 * currentDate, selectedDate and todayDate, reads the request identifiers and starts the first
 * loadDayData. initEvents finds the tabs, pager and date label, and initView builds the two
 * fragments. loadDayData does not hand data to the fragments directly: on success it sends one
 * broadcast to StatisticsFragment carrying the date and the day total, and another to
 * ThreeInspectionsFragment carrying the date. isAlive and currentDate are public static, so code
 * outside this class can read them.
 */
package com.zalveno.ztteacher.fragment.threenspections.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.CommonActivity;
import com.zalveno.ztteacher.fragment.news.NewsPagerAdapter;
import com.zalveno.ztteacher.fragment.threenspections.StatisticsFragment;
import com.zalveno.ztteacher.fragment.threenspections.ThreeInspectionsFragment;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.DateQueryRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.TabLayoutHelper;
import com.zalveno.ztteacher.util.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 每日三检
 */

public class DailyThreeInspectionsActivity extends CommonActivity {
    private ImageButton backButton;
    private ImageView titleIcon;
    private ImageButton rightButton;
    /**
     * Public static tab titles, filled from a string-array resource in initView.
     */
    public static String[] navigationTitles = null;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    List<Fragment> fragments = null;
    private TextView todayText = null;
    /**
     * year, month and day are the parsed parts of the selected date, used for the header label.
     * Parsing drops leading zeros, so a month part of "03" shows as 3.
     */
    private int year = 0;
    private int month = 0;
    private int day = 0;
    private String selectedDate = "";
    private String todayDate = "";
    /**
     * Set true in initView and false in onDestroy.
     */
    public static boolean isAlive = false;
    /**
     * The yyyy-MM-dd date that requests and the class picker use; the day-step methods keep it
     * equal to selectedDate.
     */
    public static String currentDate = "";
    /**
     * The lower bound for stepping back; showPreviousDay refuses to go at or before it.
     */
    private String earliestDate = "2000-01-01";

    private ViewStub emptyStub;
    private View emptyView;

    /**
     * Pieces of the last successful response, replaced on each load.
     */
    private Map responseData, dayCheckCount, statistic;

    private String userId, schoolId, platformCode;
    private String token, mobileSerialNumber;
    private String dateStamp;

    @Override
    public void onStart() {
        super.onStart();
        // post() waits until the tab layout has been laid out, so its tab views exist when the 60
        // and 60 margins are applied.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                TabLayoutHelper.setTabMargins(tabLayout, 60, 60);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_three_inspections);
        // initData starts a request before the views exist; this works because the callback only
        // sets fields and sends broadcasts.
        initData();
        initEvents();
        initView();
    }

    @Override
    public void initData() {
        super.initData();
        Date resultDate = new Date();
        // The zero-padded yyyy-MM-dd pattern is what the split("-") calls below rely on: part 0 is
        // the year, 1 the month and 2 the day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        currentDate = sdf.format(resultDate);
        selectedDate = currentDate;
        todayDate = currentDate;
        year = Integer.parseInt(currentDate.split("-")[0]);
        month = Integer.parseInt(currentDate.split("-")[1]);
        day = Integer.parseInt(currentDate.split("-")[2]);
        // 初始化请求参数
        userId = prefUtils.getString(PreferenceKeys.userId, "");
        schoolId = prefUtils.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = prefUtils.getString(PreferenceKeys.mobileSerialNumber, "");
        HashToken hashToken = new HashToken();
        platformCode = hashToken.getPlatformCode();
        token = hashToken.getToken();
        dateStamp = hashToken.getDateStamp();
        loadDayData(currentDate);
    }

    @Override
    public void initEvents() {
        super.initEvents();
        tabLayout = (TabLayout) findViewById(R.id.category_tab_top);
        viewPager = (ViewPager) findViewById(R.id.category_vp_content);
        todayText = (TextView) findViewById(R.id.tv_today);
        todayText.setText(year + "年" + month + "月" + day + "日");
        // This activity is the listener for both day buttons; onClick tells them apart by view id.
        findViewById(R.id.btn_prev_day).setOnClickListener(this);
        findViewById(R.id.btn_next_day).setOnClickListener(this);
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackRight(getResources().getString(R.string.home_DailyThreeInspections));
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(this);
        rightButton = (ImageButton) findViewById(R.id.title_bar_right);
        rightButton.setOnClickListener(this);
        navigationTitles = getResources().getStringArray(R.array.threeinspections_top_navigation);
        isAlive = true;
        // The two fragments are created only once per instance: the statistics page and the
        // inspections page, in that order.
        if (fragments == null) {
            fragments = new ArrayList<Fragment>();
            fragments.add(ThreeInspectionsFragment.getInstance());
            fragments.add(StatisticsFragment.getInstance());
        }
        NewsPagerAdapter adapter = new NewsPagerAdapter(
                getSupportFragmentManager(), fragments);
        assert (adapter != null);
        // The limit equals the fragment count, 2, so both pages stay created while the user
        // switches tabs.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(adapter);
        // The tabs are built from the pager adapter's pages; passing true refreshes them if the
        // adapter changes.
        tabLayout.setupWithViewPager(viewPager, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads currentDate each time the screen comes back to the foreground, so both pages are
        // refreshed on return.
        loadDayData(currentDate);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.title_bar_back:
                finish();
                break;
            case R.id.btn_prev_day:
                showPreviousDay(selectedDate);
                break;
            case R.id.btn_next_day:
                showNextDay(selectedDate);
                break;
            case R.id.title_bar_right:
                // Opens the class picker for the date on screen, then closes this screen.
                ActivityNavigator.openChooseClass(activity, currentDate);
                finish();
                break;
        }
    }

    /**
     * 上一天
     */
    private void showPreviousDay(String date) {
        // Steps back only when compareDates gives a positive result for the shown date against
        // earliestDate; otherwise a toast is shown and nothing changes.
        if (DateUtil.compareDates(date, earliestDate) > 0) {
            currentDate = DateUtil.previousDay(date);
            selectedDate = currentDate;
            year = Integer.parseInt(currentDate.split("-")[0]);
            month = Integer.parseInt(currentDate.split("-")[1]);
            day = Integer.parseInt(currentDate.split("-")[2]);
            todayText.setText(year + "年" + month + "月" + day + "日");
            // 加载数据
            loadDayData(currentDate);
        } else {
            ToastUtils.showLong(activity, "无更早数据");
        }
    }

    /**
     * 下一天
     */
    private void showNextDay(String date) {
        // Steps forward only while compareDates gives a negative result against todayDate, so the
        // label never goes past the date worked out at startup.
        if (DateUtil.compareDates(date, todayDate) < 0) {
            currentDate = DateUtil.nextDay(date);
            selectedDate = currentDate;
            year = Integer.parseInt(currentDate.split("-")[0]);
            month = Integer.parseInt(currentDate.split("-")[1]);
            day = Integer.parseInt(currentDate.split("-")[2]);
            todayText.setText(year + "年" + month + "月" + day + "日");
            loadDayData(currentDate);
        } else {
            ToastUtils.showLong(activity, "还未到达明天");
        }
    }

    // 获取数据
    private void loadDayData(final String date) {
        RequestTask task = new RequestTask(this.activity, new DateQueryRequest(userId,
                schoolId, platformCode, date, token, dateStamp, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String resultJson) {
                Map responseMap = JsonUtils.fromJsonWithClassDefault(resultJson, Map.class);
                try {
                    if (HttpApi.checkStatus(responseMap)) {
                        // 获取数据
                        responseData = MapUtil.normalizeMap((Map)responseMap.get("data"));
                        dayCheckCount = MapUtil.normalizeMap((Map)responseData.get("dayCheckCount"));
                        // The day total is sent as a string in the "total" extra of the statistics
                        // broadcast.
                        String total = MapUtil.getStringOrEmpty(dayCheckCount, "dayTotal");
                        statistic = MapUtil.normalizeMap((Map)responseData.get("statistic"));
                        // 刷新统计页面
                        Intent intent1 = new Intent();//创建一个意图
                        // The action strings must match the ones the fragments listen for, or the
                        // pages are not refreshed.
                        intent1.setAction("refresh.fragment.StatisticsFragment");
                        intent1.putExtra("date", date);
                        intent1.putExtra("total", total);
                        activity.sendBroadcast(intent1);
                        // 刷新三检页面
                        Intent intent2 = new Intent();//创建一个意图
                        intent2.setAction("refresh.fragment.ThreeInspectionsFragment");
                        intent2.putExtra("date", date);
                        activity.sendBroadcast(intent2);
                    } else {
                        ToastUtils.showLong(activity, "获取三检数据失败");
                    }
                } catch (Exception e) {
                    // A response with an unexpected shape is only printed; no toast is shown.
                    e.printStackTrace();
                }
            }
        });
        task.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isAlive = false;
        if (fragments != null) {
            // Dropping the list means a new instance of this screen builds its fragments again.
            fragments = null;
        }
    }
}
