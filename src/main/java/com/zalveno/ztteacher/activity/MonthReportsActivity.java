/*
 * Shows a monthly attendance report for one class, one month at a time, with buttons to step back
 * and forward between months. initData collects the user, school, device and token values, picks
 * the current class from MainActivity.classList by the saved classTag, and records today's date.
 * initView then builds a CalendarAdapter from the month offset and loads that month. Every month
 * change, whether from a button or from the class-change broadcast, rebuilds the CalendarAdapter
 * from monthOffset and reads its year and month back before calling loadReport. Each successful
 * load replaces the list rows and refreshes earliestMonth, which together with monthKey limits how
 * far the month buttons can go.
 */
package com.zalveno.ztteacher.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.CalendarAdapter;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.MonthlyRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.ClassSelectPopup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MonthReportsActivity  extends CommonActivity {

    private ListView reportList;
    private LayoutInflater inflater;
    ReportAdapter reportAdapter;
    private ImageButton backButton;
    private ImageView pullDownButton;

    private String userId;
    private String schoolId;
    private String mobileSerialNumber;
    private String appType;
    private String appKey;
    private String timeSpan;
    /**
     * Shared with MainActivity; the index saved under classTag picks the entry that supplies
     * classId and className.
     */
    private List<Map> classList;
    private String classId;
    private String className;

    private CalendarAdapter monthCalendar = null;
    private TextView monthText = null;
    /**
     * Number of months moved away from the starting month. The step methods change it and put it
     * back when the new month is out of range; yearOffset stays 0 in this file.
     */
    private int monthOffset = 0;
    private int yearOffset = 0;
    private int year = 0;
    private int month = 0;
    private int day = 0;
    private String today = "";
    /**
     * Current month as year-month text; showNextMonth refuses any month after it.
     */
    private String monthKey = "";
    /**
     * Oldest month that may be shown, as year-month text. It is refreshed only by a successful
     * load, so until a load succeeds it keeps its initial value.
     */
    private String earliestMonth = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_month_reports);
        initData();
        initView();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("change.class.monthreportsactivity");
        // Listens for the class-change action for the whole life of the activity; onDestroy
        // removes it.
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
        // Expects MainActivity.classList to be filled already and classTag to index into it,
        // because the entry is read here with no check.
        classList = MainActivity.classList;
        int classTag = preferences.getInt(PreferenceKeys.classTag,0);
        classId = MapUtil.getStringOrEmpty(classList.get(classTag), "classID");
        className = MapUtil.getStringOrEmpty(classList.get(classTag), "className");

        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        today = sdf.format(date);
        // parseInt drops the leading zero of the month part, while monthKey keeps the two-digit
        // text so it matches the year-month strings compared later.
        year = Integer.parseInt(today.split("-")[0]);
        month = Integer.parseInt(today.split("-")[1]);
        day = Integer.parseInt(today.split("-")[2]);
        monthKey = today.split("-")[0] +"-"+today.split("-")[1] ;
    }

    @Override
    protected void onResume() {
        super.onResume();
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
        // With more than one class, the title carries the class name and the pull-down for
        // switching; otherwise a plain title with only a back button.
        if (classList.size()>1){
            setTitleBackPullDown(className+getResources().getString(R.string.home_MonthlyReports));
        }else {
            setTitleBackOnly(getResources().getString(R.string.home_MonthlyReport));
        }

        backButton = ((ImageButton)findViewById(R.id.title_bar_back));
        backButton.setOnClickListener(this);
        pullDownButton= ((ImageView)findViewById(R.id.title_bar_pull_down));
        pullDownButton.setOnClickListener(this);
        reportList = ((ListView)findViewById(R.id.lv_month_reports));
        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        reportAdapter = new ReportAdapter(getApplicationContext());

        monthText = ((TextView) findViewById(R.id.tv_month));
        findViewById(R.id.btn_prev_month).setOnClickListener(this);
        findViewById(R.id.btn_next_month).setOnClickListener(this);

        // monthOffset is still 0 here, so the first month shown and loaded is the current one.
        monthCalendar = new CalendarAdapter(activity,this.getResources(),monthOffset,yearOffset,year,month,day);
        showMonth(monthText);
        loadReport(Integer.valueOf(year),Integer.valueOf(month));
    }

    /**
     * Writes the calendar's year and month, joined by a dash and followed by a tab, into the given
     * view.
     */
    public void showMonth(TextView monthText){
        StringBuffer textDate = new StringBuffer();
        String attendanceData= monthCalendar.getAttendanceData();
        String holidayInfo= monthCalendar.getHolidayInfo();
        // The empty append adds nothing; the text is year, dash, month, tab.
        textDate.append(attendanceData).append("-").append(holidayInfo).append("").append("\t");
        monthText.setText(textDate);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_bar_back:
                finish();
                break;
            case R.id.btn_prev_month:
                showPrevMonth(0);
                break;
            case R.id.btn_next_month:
                showNextMonth(0);
                break;
            case R.id.title_bar_pull_down:
                new ClassSelectPopup(activity, pullDownButton, classList,"class-monthreports");
                break;

        }
    }
    /**
     * Steps one month back by decrementing monthOffset, rebuilding the calendar and checking the
     * new year-month against earliestMonth. buttonFlag is only a local copy.
     */
    private void showPrevMonth(int buttonFlag){
        monthOffset--;
        monthCalendar = new CalendarAdapter(activity,this.getResources(),monthOffset,yearOffset,year,month,day);
        buttonFlag ++;
        String attendanceData= monthCalendar.getAttendanceData();
        String holidayInfo= monthCalendar.getHolidayInfo();
        String yearMonth = attendanceData+"-"+holidayInfo;
        // A result of zero is allowed, so the earliest month itself can be shown.
        if (DateUtil.compareYearMonths(yearMonth,earliestMonth)>=0){
            showMonth(monthText);
            loadReport(Integer.valueOf(Integer.parseInt(attendanceData)),Integer.valueOf(Integer.parseInt(holidayInfo)));
        }else {
            // Rolls the offset back so the calendar state matches the month still on screen. For
            // example, with monthOffset at 0 a refused click leaves it at 0, and the next click
            // tries the same month again.
            monthOffset++;
            ToastUtils.showLong(activity,"不能查看之前的报表了");
        }
    }
    /**
     * Mirror of showPrevMonth, bounded above by monthKey instead of below by earliestMonth.
     */
    private void showNextMonth(int buttonFlag){
        monthOffset++;
        monthCalendar = new CalendarAdapter(activity,this.getResources(),monthOffset,yearOffset,year,month,day);
        buttonFlag ++;
        String attendanceData= monthCalendar.getAttendanceData();
        String holidayInfo= monthCalendar.getHolidayInfo();
        String yearMonth = attendanceData+"-"+holidayInfo;
        // Allows the current month but nothing after it, so from offset 0 a click always returns
        // the offset to 0 and shows the toast.
        if (DateUtil.compareYearMonths(yearMonth,monthKey)<=0){
            showMonth(monthText);
            loadReport(Integer.valueOf(Integer.parseInt(attendanceData)),Integer.valueOf(Integer.parseInt(holidayInfo)));
        }else {
            monthOffset--;
            ToastUtils.showLong(activity,"还没有下月的报表");
        }
    }
    @Override
    public void initEvents() {
        super.initEvents();
    }
    /**
     * Reacts to the action registered in onCreate. It re-reads classTag, updates the title and
     * reloads the month shown, rebuilt from monthOffset.
     */
    private BroadcastReceiver classChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int nowTag = preferences.getInt(PreferenceKeys.classTag,0);
                classId = MapUtil.getStringOrEmpty(classList.get(nowTag), "classID");
                className = MapUtil.getStringOrEmpty(classList.get(nowTag), "className");
                setTitleBackPullDown(className+"的月度报表");
                monthCalendar = new CalendarAdapter(activity,getResources(),monthOffset,yearOffset,year,month,day);
                // Rebuilds the calendar from the unchanged offsets, so the month on screen stays
                // the same and only the class changes. earliestMonth is updated again when this
                // load succeeds.
                loadReport(Integer.valueOf(Integer.parseInt(monthCalendar.getAttendanceData())),Integer.valueOf(Integer.parseInt(monthCalendar.getHolidayInfo())));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Requests one month's report for the current classId and fills the list from the reply. year
     * and month are the numbers read from the calendar, not today's date unless the offset is 0.
     */
    private void loadReport(Integer year,Integer month) {
        MonthlyRequest request = new MonthlyRequest(userId, schoolId, classId,appType, year, month,appKey,timeSpan, mobileSerialNumber);
        new RequestTask(activity, request, new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String s) {
                // The reply is parsed into a map. Status -11 opens the logged-in-elsewhere dialog;
                // any other failure shows a toast and leaves the old rows and earliestMonth in
                // place.
                Map<String, Object> data = JsonUtils.fromJsonWithClassDefault(s, Map.class);
                String status = MapUtil.getStringOrEmpty(data, "status");
                try {
                    if(HttpApi.checkStatus(data)) {
                        // The "data" array replaces every row; the adapter is set again after each
                        // load.
                        List<Map> reportlist = MapUtil.normalizeList((List) data.get("data"));
                        reportAdapter.setItems(reportlist);
                        reportList.setAdapter(reportAdapter);
                        // leftDay sets the lower bound for showPrevMonth.
                        earliestMonth = MapUtil.getStringOrEmpty(data, "leftDay");
                        if (!"".equals(earliestMonth)&&earliestMonth!=null){
                            // Keeps only the first two dash-separated parts, so a value like
                            // yyyy-MM-dd becomes yyyy-MM to match the calendar strings.
                            earliestMonth = earliestMonth.split("-")[0]+"-"+earliestMonth.split("-")[1];
                        }else {
                            // When leftDay comes back empty, this fixed floor is used instead.
                            earliestMonth= "2000-01";
                        }
                    }else if("-11".equals(status)){
                        ActivityNavigator.showLoginElsewhereDialog(activity,data);
                    }else{
                        ToastUtils.showLong(activity,"获取月度报表列表失败");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        },true).start();
    }




    /*******************************************************
     * Reports Listview Adapter
     ********************************************************/
    class ReportAdapter extends MapListAdapter {

        public ReportAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ReportViewHolder holder = null;
            if (null == convertView) {
                convertView = MonthReportsActivity.this.inflater.inflate(R.layout.month_reports_list_item, null);
                holder = new ReportViewHolder();
                holder.nameText = ((TextView) convertView.findViewById(R.id.tv_kid_name));
                holder.attendText = ((TextView) convertView.findViewById(R.id.tv_chuqin));
                holder.leaveText =((TextView) convertView.findViewById(R.id.tv_qingjia));
                holder.rateText =((TextView) convertView.findViewById(R.id.tv_chuqinlv));
                convertView.setTag(holder);
            } else {
                holder = (ReportViewHolder) convertView.getTag();
            }

            holder.nameText.setText(MapUtil.getStringOrEmpty(items.get(position),"name"));
            // The two day counts get a day suffix; the kql value is shown as received.
            holder.attendText.setText(MapUtil.getStringOrEmpty(items.get(position),"attendanceDays")+"天");
            holder.leaveText.setText(MapUtil.getStringOrEmpty(items.get(position),"attendanceDaysforLeave")+"天");
            holder.rateText.setText(MapUtil.getStringOrEmpty(items.get(position),"kql"));


            return convertView;
        }

    }
    class ReportViewHolder {
        TextView nameText;
        TextView attendText;
        TextView leaveText;
        TextView rateText;
    }
}
