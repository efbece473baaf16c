/*
 * Shows one kid's monthly meal record: a month calendar plus lines for the meal fee, halal food
 * and meal days, fetched from the server one month at a time. initData fixes today's year, month
 * and day and the request credentials. initView then builds a CalendarAdapter for offset 0 and
 * loads that month. The previous and next buttons move monthOffset by one, build a fresh adapter
 * and reload, but only between earliestMonth (learned from each response) and the current month.
 * Each response fills the text lines and hands the day list to whichever adapter is current when
 * it arrives.
 */
package com.zalveno.ztteacher.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.CalendarAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.KidMonthlyRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 宝贝的每日午餐页面
 */
public class KidMealActivity extends CommonActivity {

    private String kidId;
    private TextView halalText;//是否清真餐
    private TextView mealDaysText;//就餐天数
    private TextView mealFeeText;//是否缴纳餐费
    private String userId;
    private String schoolId;
    private String mobileSerialNumber;
    private String platformCode;
    private String token;
    private String dateStamp;
    private ImageView backButton;
    private String kidName;
    private CalendarAdapter calendarAdapter = null;
    private GridView calendarGrid = null;
    private TextView monthTitle = null;

    private String today = "";
    /**
     * Months away from the current month: 0 is this month and -1 the one before. It is changed
     * before the range check and undone if the check fails.
     */
    private int monthOffset = 0;
    private int selectedIndex = 0;
    private int year = 0;
    private int month = 0;
    private int day = 0;
    private String todayMonth = "";
    /**
     * Lower limit for paging back, in "year-month" form. Every successful response refreshes it.
     */
    private String earliestMonth = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kid_meal);
        initData();
        initView();
    }

    @Override
    public void initData() {
        super.initData();
        Date curDate =  new Date();//获取系统时间
        SimpleDateFormat dateformat=new SimpleDateFormat("yyyy-MM-dd");    //创建日期表达式
        today=dateformat.format(curDate);
        // today has the form "yyyy-MM-dd", so splitting on "-" gives the year, the 1-based month
        // and the day. todayMonth keeps the first two parts and is the upper limit for paging
        // forward.
        year=Integer.parseInt((today.split("-"))[0]);
        month=Integer.parseInt((today.split("-"))[1]);
        day=Integer.parseInt((today.split("-"))[2]);

        todayMonth = (today.split("-")[0])+"-"+(today.split("-")[1]);

        userId = prefs.getString(PreferenceKeys.userId,"");
        schoolId = prefs.getString(PreferenceKeys.schoolId,"");
        mobileSerialNumber = prefs.getString(PreferenceKeys.mobileSerialNumber,"");
        // The platform code, token and date stamp are taken once here and reused for every month's
        // request.
        HashToken hashToken = new HashToken();
        platformCode = hashToken.getPlatformCode();
        token = hashToken.getToken();
        dateStamp = hashToken.getDateStamp();

        // The kid id comes under "kidid", and the name is appended to the page title.
        kidId = getIntent().getStringExtra("kidid");
        kidName = getIntent().getStringExtra("kidName");
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly(getResources().getString(R.string.home_DailyDiningRecord) + kidName);
        //左侧按钮
        backButton = (ImageView) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        calendarGrid= (GridView)findViewById(R.id.attendance_gridview);
        monthTitle = (TextView)findViewById(R.id.tv_month);
        findViewById(R.id.btn_prev_month).setOnClickListener(this);
        findViewById(R.id.btn_next_month).setOnClickListener(this);

        // The adapter gets today's year, month and day plus monthOffset. The values of its
        // getAttendanceData and getHolidayInfo serve as the shown year and month in both the title
        // and the range checks.
        calendarAdapter = new CalendarAdapter(activity,getResources(),monthOffset,selectedIndex,year,month,day);
        calendarGrid.setAdapter(calendarAdapter);

        setMonthTitle(monthTitle);
        mealFeeText = (TextView) findViewById(R.id.tv_ismealfee);
        halalText = (TextView) findViewById(R.id.tv_ishalalfood);
        mealDaysText = (TextView) findViewById(R.id.tv_mealdays);
        // month here comes from the date string, so it is 1-based.
        loadMealData(year,month);
    }

    /**
     * 设置月标题
     * @param tv
     */
    public void setMonthTitle(TextView tv){
        // The value from getAttendanceData goes before 年, the one from getHolidayInfo goes before
        // 月, and a tab follows.
        StringBuffer sb = new StringBuffer();
        sb.append(calendarAdapter.getAttendanceData()).append("年")
                .append(calendarAdapter.getHolidayInfo()).append("月").append("\t");
        tv.setText(sb);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_prev_month://上页
                showPrevMonth(0);
                break;
            case R.id.btn_next_month://下页
                showNextMonth(0);
                break;
        }
    }

    private void showPrevMonth(int num) {
        // Example: from offset 0 a tap builds the adapter for offset -1. If that year-month
        // compares below earliestMonth, the offset goes back to 0 and only a toast appears.
        monthOffset--;
        calendarAdapter = new CalendarAdapter(activity,getResources(),monthOffset,selectedIndex,year,month,day);
        int num1=num+1;
        String yearTemp = calendarAdapter.getAttendanceData();
        String monthTemp = calendarAdapter.getHolidayInfo();
        String yearMonthStr = yearTemp+"-"+monthTemp;
        // Only the sign of compareYearMonths matters here: zero or more passes, so a month not
        // earlier than earliestMonth is shown and loaded.
        if (DateUtil.compareYearMonths(yearMonthStr,earliestMonth) >= 0) {
            calendarGrid.setAdapter(calendarAdapter);
            setMonthTitle(monthTitle);
            loadMealData(Integer.parseInt(yearTemp),Integer.parseInt(monthTemp));
        } else {
            monthOffset++;
            ToastUtils.showLong(activity,"无更早数据");
        }
    }

    private void showNextMonth(int num) {
        monthOffset++;
        calendarAdapter = new CalendarAdapter(activity,getResources(),monthOffset,selectedIndex,year,month,day);
        int num1=num+1;
        String yearTemp = calendarAdapter.getAttendanceData();
        String monthTemp = calendarAdapter.getHolidayInfo();
        String yearMonthStr = yearTemp+"-"+monthTemp;
        // Paging forward stops at the current month. A result of zero or less passes; anything
        // later restores the offset and shows a toast.
        if (DateUtil.compareYearMonths(yearMonthStr,todayMonth) <= 0) {
            calendarGrid.setAdapter(calendarAdapter);
            setMonthTitle(monthTitle);
            loadMealData(Integer.parseInt(yearTemp),Integer.parseInt(monthTemp));
        } else {
            monthOffset--;
            ToastUtils.showLong(activity,"还未到达下个月");
        }
    }

    /**
     * 获取就餐数据
     */
    private void loadMealData(Integer activeYear, Integer activeMonth) {
        // Each call sends the credentials from initData with the given year and month. The reply
        // is handled in accept.
        KidMonthlyRequest kidMonthlyRequest = new KidMonthlyRequest(userId,kidId,schoolId,platformCode,activeYear,activeMonth,token,dateStamp,mobileSerialNumber);
        RequestTask requestTask = new RequestTask(activity, kidMonthlyRequest, new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String result) {
                Map dataMap = JsonUtils.fromJsonWithClassDefault(result,Map.class);
                // status decides the branch below: a passing checkStatus fills the page, "-11"
                // opens the logged-in-elsewhere dialog, and anything else shows a failure toast.
                String message = MapUtil.getStringOrEmpty(dataMap,"status");
                try {
                    if (HttpApi.checkStatus(dataMap)) {
                        // leftDay is cut to its first two "-" parts, so a "YYYY-MM-DD" value
                        // becomes "YYYY-MM". A null or empty value falls back to "2000-01", which
                        // leaves paging back open down to that month.
                        earliestMonth = MapUtil.getStringOrEmpty(dataMap,"leftDay");
                        if (!"".equals(earliestMonth) && earliestMonth != null) {
                            earliestMonth = earliestMonth.split("-")[0]+"-"+earliestMonth.split("-")[1];
                        } else {
                            earliestMonth = "2000-01";
                        }
                        // Any ismealfee value other than "0" shows as paid, while the halal line
                        // needs exactly "1" to show 是.
                        if (!"0".equals(MapUtil.getStringOrEmpty(dataMap,"ismealfee"))) {
                            mealFeeText.setText("是否缴纳餐费：是");
                        } else {
                            mealFeeText.setText("是否缴纳餐费：否");
                        }
                        if ("1".equals(MapUtil.getStringOrEmpty(dataMap,"ishalalfood"))) {
                            halalText.setText("是否是清真餐：是");
                        } else {
                            halalText.setText("是否是清真餐：否");
                        }
                        String mealDays = MapUtil.getStringOrEmpty(dataMap,"mealdays");
                        mealDaysText.setText("当月就餐情况：" + " 实际就餐"+mealDays+"天");

                        // The day list is set on the adapter held in calendarAdapter at the time
                        // the reply arrives, and the grid is then redrawn.
                        List<Map> list = MapUtil.normalizeList((List<Map>) dataMap.get("mealrocorddatelist"));
                        calendarAdapter.setMealData(list);//设置就餐数据
                        calendarAdapter.notifyDataSetChanged();
                    } else if ("-11".equals(message)) {
                        //其他地方登陆
                        ActivityNavigator.showLoginElsewhereDialog(activity, dataMap);
                    } else {
                        ToastUtils.showLong(activity, "获取每日午餐记录失败");
                    }
                } catch (Exception e) {
                    // An exception inside the handling is printed and swallowed, and the page
                    // keeps its previous texts. One example is a leftDay with no "-", which makes
                    // index [1] out of range.
                    e.printStackTrace();
                }
            }
        });
        requestTask.start();
    }
}
