/*
 * Shows one child's attendance for a month. A calendar grid marks days from the server's
 * attendance and leave date lists, a summary line gives the signed, unsigned and leave day counts,
 * and a list shows the punch records of the selected day. initData fixes today's date and the
 * request credentials, then initView builds the calendar at offset zero and calls loadAttendance
 * for today. The month buttons shift monthOffset and rebuild the CalendarAdapter; they and the
 * calendar item listener call loadAttendance again. The fields attendanceDates, leaveDates,
 * earliestMonth and selectedDay carry state from one response or click to the next.
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.CalendarAdapter;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.model.ThumbnailNameUtil;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.KidDateRequest2;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.Glide;

/**
 * 考情 考勤 界面
 */

public class TodayAttendanceActivity extends CommonActivity {
    private ImageView backButton;
    private ListView attendanceListView;
    /**
     * Row adapter for the punch record list. It is created once in initView and attached to the
     * list when a response first carries detail records.
     */
    AttendanceAdapter attendanceAdapter;
    //当前滑动的界面日历表
    private CalendarAdapter calendarAdapter = null;
    private GridView calendarGrid = null;
    private TextView monthTitle = null;
    /**
     * Day entries from attendancedateList in the last successful response. Each map's "date" value
     * is compared by exact string equality with dates built as year-month-day from the calendar,
     * so both sides must be formatted the same way.
     */
    private List<Map> attendanceDates;
    /**
     * Day entries from leavedateList in the last successful response. They are passed to the
     * calendar adapter for marking and reapplied when a month change is rolled back.
     */
    private List<Map> leaveDates;
    /**
     * How many months the shown calendar is from the current month, negative for earlier months.
     * Each button press changes it by one, and the change is undone when the target month is out
     * of range.
     */
    private int monthOffset = 0;
    /**
     * Never changed in this activity; every CalendarAdapter gets it as zero.
     */
    private int yearOffset = 0;
    private int currentYear = 0;
    private int currentMonth = 0;
    private int currentDay = 0;
    /**
     * Today as yyyy-MM-dd, used for the first request.
     */
    private String todayDate = "";
    /**
     * Today's year and month as yyyy-MM, the upper bound for moving forward.
     */
    private String currentYearMonth = "";
    /**
     * Earliest allowed year-month as yyyy-MM, taken from the response's leftDay. It stays empty
     * until the first successful response arrives.
     */
    private String earliestMonth = "";
    private TextView todayLabel = null;
    private TextView signedCountLabel = null;
    private TextView leaveCountLabel = null;
    private TextView unsignedCountLabel = null;
    private TextView monthSummaryLabel = null;
    private String kidId;
    /**
     * Copy of the detail records from the last response that had any.
     */
    private ArrayList<Map> attendanceItems = new ArrayList<>();
    private String schoolId;
    private String userId;
    /**
     * The credentials sent with every request. They are computed once in initData, so timeSpan
     * keeps its first value for the life of the activity.
     */
    private String appKey;
    private String timeSpan;
    private String appType;
    private String mobileSerialNumber;
    private String punchingCardTime;
    private String punchingCardLabel;
    /**
     * Day-of-month part, starting as today's "dd". Month switches reuse it, so a new month
     * requests the same day; calendar clicks update it.
     */
    private String selectedDay = "";
    private String kidName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_today_attendance);
        // initData must run first, because initView builds the calendar from the current year,
        // month and day and sends the first request with the credentials set there.
        initData();
        initView();
    }

    @Override
    public void initData() {
        super.initData();
        kidId = getIntent().getStringExtra("kidID");
        kidName = getIntent().getStringExtra("kidName");
        Date mDateTime = new Date();
        // Uses the device's default locale and time zone.
        SimpleDateFormat formate = new SimpleDateFormat("yyyy-MM-dd");
        todayDate = formate.format(mDateTime);
        // Splitting "yyyy-MM-dd" on '-' gives the year at index 0, the month at 1 and the day at
        // 2. parseInt drops the month's leading zero, while currentYearMonth keeps it.
        selectedDay = todayDate.split("-")[2];
        currentYear = Integer.parseInt(todayDate.split("-")[0]);
        currentMonth = Integer.parseInt(todayDate.split("-")[1]);
        currentDay=Integer.parseInt(todayDate.split("-")[2]);
        currentYearMonth = todayDate.split("-")[0] + "-" + todayDate.split("-")[1];
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        // HashToken supplies the platform code, token and date stamp sent with every
        // KidDateRequest2.
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly(kidName+"的月度考勤");
        backButton = (ImageView) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        calendarGrid = (GridView) findViewById(R.id.attendance_gridview);
        monthTitle = (TextView) findViewById(R.id.tv_month);
        todayLabel = (TextView) findViewById(R.id.tv_month_today);
        // The activity itself is the listener, so both month buttons go to onClick below.
        findViewById(R.id.btn_prev_month).setOnClickListener(this);
        findViewById(R.id.btn_next_month).setOnClickListener(this);
        signedCountLabel = (TextView) findViewById(R.id.tv_attendance);
        leaveCountLabel = (TextView) findViewById(R.id.tv_leave);
        unsignedCountLabel = (TextView) findViewById(R.id.tv_null_attendance);
        //考勤天数汇总
        monthSummaryLabel = (TextView) findViewById(R.id.tv_this_month_dates);
        //考情列表
        attendanceListView = (ListView) findViewById(R.id.lv_attendance);
        attendanceAdapter = new AttendanceAdapter(getApplicationContext());

        //构造日历
        calendarAdapter = new CalendarAdapter(this.activity, this.getResources(), monthOffset, yearOffset, currentYear, currentMonth,currentDay);
        // The first adapter shows the current month with no marks until the first response sets
        // them.
        calendarGrid.setAdapter(calendarAdapter);
        //请求 本日考勤信息
        showMonthTitle(monthTitle);
        // Passes the full date, so the first response's detail list is for today.
        loadAttendance(todayDate);
        calendarGrid.setOnItemClickListener(dateClickListener);

    }

    /**
     * Sends KidDateRequest2 for a yyyy-MM-dd date and applies the result in the callback. Callers
     * pass a full date even though the parameter is named month. The callback reads the month
     * totals, the detail list and the calendar date lists from the same response.
     */
    private void loadAttendance(String month) {
        new RequestTask(activity, new KidDateRequest2(userId, kidId, schoolId, appType, month, appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String data) {
                Map result = JsonUtils.fromJsonWithClassDefault(data, Map.class);
                // status is read on its own so the "-11" branch can still be checked when
                // checkStatus fails.
                String status = MapUtil.getStringOrEmpty(result, "status");
                try {
                    if (HttpApi.checkStatus(result)) {
                        //月度统计
                        earliestMonth = MapUtil.getStringOrEmpty(result, "leftDay");
                        // An empty leftDay falls back to "2000-01". Otherwise only the first two
                        // '-' fields are kept, so a full date becomes yyyy-MM for
                        // compareYearMonths.
                        if ("".equals(earliestMonth) || earliestMonth == null) {
                            earliestMonth = "2000-01";
                        } else {
                            earliestMonth = earliestMonth.split("-")[0] + "-" + earliestMonth.split("-")[1];
                        }
                        //签到天数 未签到天数 请假天数 待签退
                        String un = result.get("noattendanceDays").toString();
                        String le = result.get("attendanceDaysforLeave").toString();
                        result.get("attendanceDaysforWaitsend").toString();
                        String at = result.get("attendanceDays").toString();
                        signedCountLabel.setText("签到");
                        leaveCountLabel.setText("请假");
                        unsignedCountLabel.setText("未签到");
                        monthSummaryLabel.setText("签到" + at + "天  " + "未签到" + un + "天  " + "请假" + le + "天");
                        List<Map> datailList = MapUtil.normalizeList((List) result.get("data"));

                        //显示某天的详细
                        if (datailList.size() > 0) {
                            attendanceListView.setVisibility(View.VISIBLE);
                            attendanceItems.clear();
                            attendanceItems.addAll(datailList);
                            attendanceAdapter.setItems(datailList);
                            attendanceListView.setAdapter(attendanceAdapter);
                        }
                        //获取考勤dates
                        attendanceDates = MapUtil.normalizeList((List) result.get("attendancedateList"));
                        // The calendar marks come from these two lists; notifyDataSetChanged
                        // redraws the grid with them.
                        calendarAdapter.setAttendanceDates(attendanceDates);
                        calendarAdapter.notifyDataSetChanged();
                        leaveDates=MapUtil.normalizeList((List) result.get("leavedateList"));
                        calendarAdapter.setLeaveDates(leaveDates);
                        calendarAdapter.notifyDataSetChanged();

                    } else if ("-11".equals(status)) {
                        ActivityNavigator.showLoginElsewhereDialog(activity, result);
                    } else {
                        ToastUtils.showLong(getApplicationContext(), "获取月度考勤失败！");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();


    }

    /**
     * 显示月度考勤本月或是 顶部的月份
     */
    public void showMonthTitle(TextView textView) {
        // Builds "<year>年<month>月" plus a tab from getFestival and getFestivalSub, the same
        // adapter values used to build request dates. Call it after calendarAdapter is replaced so
        // the title follows the shown month.
        StringBuffer textDate = new StringBuffer();
        textDate.append(calendarAdapter.getFestival()).append("年").append(calendarAdapter.getFestivalSub()).append("月").append("\t");
        textView.setText(textDate);

    }

    /**
     * 点击 月份切换 按钮 刷新
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_prev_month:
                // Both buttons pass 0.
                showPreviousMonth(0);
                break;
            case R.id.btn_next_month:
                showNextMonth(0);
                break;
        }
    }

    /**
     * 刷新日历 显示上一个月
     */
    private void showPreviousMonth(int isYearOffset) {
        // Moves back one month by rebuilding the adapter rather than updating the old one, so the
        // new grid has no marks until a response arrives. Example: if earliestMonth equals the
        // current month, the first press compares the month before it, gets a negative result and
        // restores offset 0 with the stored marks.
        monthOffset -= 1; // 刷新当前月
        calendarAdapter = new CalendarAdapter(this.activity, this.getResources(), monthOffset, yearOffset, currentYear, currentMonth, currentDay);
        calendarGrid.setAdapter(calendarAdapter);
        int j = isYearOffset + 1;
        String festivalString = calendarAdapter.getFestival();
        String festivalSubString = calendarAdapter.getFestivalSub();
        // Keeps the previously selected day number, so the request targets the same day of the new
        // month.
        String selectedDateTemp = festivalString + "-" + festivalSubString + "-" + selectedDay;
        //判断向前滑动后的月份是否是允许 (本月以前 一直到最早月份)
        if (DateUtil.compareYearMonths(festivalString + "-" + festivalSubString, earliestMonth) >= 0) {
            showMonthTitle(monthTitle);
            loadAttendance(selectedDateTemp);
            //根据滑动月的显示信息不同,判断切换月后的明细界面
            if (attendanceDates != null) {
                for (int i = 0; i < attendanceDates.size(); i++) {
                    if (attendanceDates.get(i).get("date").equals(selectedDateTemp)) {
                        loadAttendance(selectedDateTemp);
                        break;
                    } else {
                        attendanceListView.setVisibility(View.GONE);
                    }
                }
            }
        } else { //不允许则弹回去
            // Out of range: restore the offset and a fresh adapter, then reapply the stored marks
            // directly, since no request is sent.
            monthOffset += 1;
            calendarAdapter = new CalendarAdapter(this.activity, this.getResources(), monthOffset, yearOffset, currentYear, currentMonth, currentDay);
            calendarGrid.setAdapter(calendarAdapter);
            calendarAdapter.setAttendanceDates(attendanceDates);
            calendarAdapter.setLeaveDates(leaveDates);
            calendarAdapter.notifyDataSetChanged();
            ToastUtils.showLong(this.activity, "无更早数据");
        }
    }

    /**
     * 显示当前月之后的 月份
     */
    private void showNextMonth(int isYearOffset) {
        // Mirror of showPreviousMonth with currentYearMonth as the bound. A month after the
        // current one gives a positive comparison and is rolled back with a toast.
        monthOffset += 1; // 刷新当前月
        calendarAdapter = new CalendarAdapter(this.activity, this.getResources(), monthOffset, yearOffset, currentYear, currentMonth, currentDay);
        calendarGrid.setAdapter(calendarAdapter);
        int k = isYearOffset + 1;
        String festivalString = calendarAdapter.getFestival();
        String festivalSubString = (calendarAdapter.getFestivalSub());
        String selectedDateTemp = festivalString + "-" + festivalSubString + "-" + selectedDay;
        //判断向后滑动后的月份是否是允许 (允许向后滑动到最早月 不是超过当月) 不允许则弹回去
        if (DateUtil.compareYearMonths(festivalString + "-" + festivalSubString, currentYearMonth) <= 0) {
            showMonthTitle(monthTitle);
            loadAttendance(selectedDateTemp);
            // Same scan as in showPreviousMonth.
            if (attendanceDates != null) {
                for (int i = 0; i < attendanceDates.size(); i++) {

                    //根据滑动月的显示信息不同,判断切换月后的明细界面
                    if (attendanceDates.get(i).get("date").equals(selectedDateTemp)) {
                        loadAttendance(selectedDateTemp);
                        break;
                    } else {
                        attendanceListView.setVisibility(View.GONE);
                    }
                }
            }

        } else { //不允许则弹回去
            monthOffset -= 1;
            calendarAdapter = new CalendarAdapter(this.activity, this.getResources(), monthOffset, yearOffset, currentYear, currentMonth, currentDay);
            calendarGrid.setAdapter(calendarAdapter);
            calendarAdapter.setAttendanceDates(attendanceDates);
            calendarAdapter.setLeaveDates(leaveDates);
            calendarAdapter.notifyDataSetChanged();
            ToastUtils.showLong(this.activity, "还未到达下个月");
        }
    }

    /**
     * 日历点击事件
     */
    AdapterView.OnItemClickListener dateClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped cell is highlighted whatever its position; the rest only runs inside the
            // window checked below.
            calendarAdapter.setSelectedIndex(position);
            calendarAdapter.notifyDataSetChanged();
            int startPosition = calendarAdapter.getGridStart();
            int endPosition = calendarAdapter.getGridEnd();
            // Example: with gridStart 10 and gridEnd 40, this passes for positions 3 through 33.
            if ((startPosition <= position + 7) && (position <= (endPosition - 7))) {
                //拿到点击的日期和对应时间
                String selectedDate = calendarAdapter.getDayLabel(position).split("\\.")[0];
                // Stored so later month switches request the same day.
                selectedDay = selectedDate.split("-")[2];
                String selectedYear = calendarAdapter.getFestival();
                String selectedMonth = calendarAdapter.getFestivalSub();
                String selectedDateTemp = selectedYear + "-" + selectedMonth + "-" + selectedDate.split("-")[2];


                //有考勤的显示  没有的不显示
                if (attendanceDates != null) {
                    // Non-matching entries hide the record list and print a line to standard
                    // output. A match requests that day and ends the scan.
                    for (int i = 0; i < attendanceDates.size(); i++) {
                        if (attendanceDates.get(i).get("date").equals(selectedDateTemp)) {
                            System.out.println(selectedDateTemp+"今天有打卡信息");
                            loadAttendance(selectedDateTemp);
                            break;
                        } else {
                            System.out.println(selectedDateTemp+"今天没有打卡信息");
                            attendanceListView.setVisibility(View.GONE);
                        }
                    }
                }

            }
        }

    };

    /**
     * Renders one punch record per row from the maps in items, with each row's views cached in an
     * AttendanceItemHolder kept as the view tag.
     */
    class AttendanceAdapter extends MapListAdapter {

        public AttendanceAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            AttendanceItemHolder holder;
            // Views are looked up only when a row is inflated; recycled rows take their holder
            // from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.class_attendance_item, null);
                holder = new TodayAttendanceActivity.AttendanceItemHolder();
                holder.avatar = (CircleImageView) convertView.findViewById(R.id.iv_parent_touxiang);
                holder.parentName = (TextView) convertView.findViewById(R.id.tv_parent_name);
                holder.punchTime = (TextView) convertView.findViewById(R.id.minutes);
                holder.punchStateIcon = (ImageView) convertView.findViewById(R.id.iv_punchState);
                holder.attendanceTypeIcon = (ImageView) convertView.findViewById(R.id.iv_attendance_type);
                holder.punchPhotoView = (ImageView) convertView.findViewById(R.id.iv_attendance_item_gallery);
                holder.punchPicView = (ImageView) convertView.findViewById(R.id.iv_attendance_item_gallery_two);
                convertView.setTag(holder);
            } else {
                holder = (AttendanceItemHolder) convertView.getTag();
            }
            String avatarUrl = MapUtil.getStringOrEmpty(items.get(position), "parentPhotoUrl");
            // A final copy is needed because the anonymous Glide target below refers to it.
            final AttendanceItemHolder itemHolder = holder;
            // Loads the parent's photo as a center-cropped bitmap and overrides setResource so it
            // is drawn as a circular RoundedBitmapDrawable. head_man is shown while loading and on
            // error.
            Glide.with(TodayAttendanceActivity.this.activity)
                    .load(avatarUrl)
                    .asBitmap()
                    .centerCrop()
                    .placeholder(R.mipmap.head_man)
                    .error(R.mipmap.head_man)
                    .into(new BitmapImageViewTarget(holder.avatar) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(TodayAttendanceActivity.this.activity.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            itemHolder.avatar.setImageDrawable(circularBitmapDrawable);
                        }
                    });
            holder.parentName.setText(MapUtil.getStringOrEmpty(items.get(position), "parentname"));
            holder.punchTime.setText(MapUtil.getStringOrEmpty(items.get(position), "PunchTime"));
            String punchState = MapUtil.getStringOrEmpty(items.get(position), "PunchState");
            // PunchState "1" gets icon_ru; every other value, including empty, gets icon_li.
            if ("1".equals(punchState) || punchState == "1") {
                holder.punchStateIcon.setBackgroundResource(R.mipmap.icon_ru);
            } else {
                holder.punchStateIcon.setBackgroundResource(R.mipmap.icon_li);
            }
            String attendanceType = MapUtil.getStringOrEmpty(items.get(position), "AttendanceType");
            // AttendanceType "1" shows the card icon and the second picture view, and "2" hides
            // that view. Any other value only sets icon_daiqian and leaves the view's visibility
            // as the recycled row had it.
            if ("1".equals(attendanceType) || attendanceType == "1") {
                holder.attendanceTypeIcon.setBackgroundResource(R.mipmap.icon_card);
                holder.punchPicView.setVisibility(View.VISIBLE);
            } else if ("2".equals(attendanceType) || attendanceType == "2") {
                holder.attendanceTypeIcon.setBackgroundResource(R.mipmap.icon_shouqian);
                holder.punchPicView.setVisibility(View.GONE);
            } else {
                holder.attendanceTypeIcon.setBackgroundResource(R.mipmap.icon_daiqian);
            }

            String punchPhoto = MapUtil.getStringOrEmpty(items.get(position), "PunchPhoto");
            // Both photo URLs go through appendSltSuffix before loading, and the gallery receives
            // these changed URLs.
            punchPhoto = ThumbnailNameUtil.appendSltSuffix(punchPhoto);
            Glide.with(TodayAttendanceActivity.this.activity)
                    .load(punchPhoto)
                    .asBitmap()
                    .centerCrop()
                    .placeholder(R.mipmap.default_photo)
                    .error(R.mipmap.default_photo)
                    .into(holder.punchPhotoView);
            String punchPic = MapUtil.getStringOrEmpty(items.get(position), "PunchPic");
            punchPic = ThumbnailNameUtil.appendSltSuffix(punchPic);
            // The second picture is loaded only for type "1", the only case where this method
            // makes its view visible.
            if ("1".equals(attendanceType) || attendanceType == "1") {
                Glide.with(TodayAttendanceActivity.this.activity)
                        .load(punchPic)
                        .asBitmap()
                        .centerCrop()
                        .placeholder(R.mipmap.default_photo)
                        .error(R.mipmap.default_photo)
                        .into(holder.punchPicView);
            }

            final String finalPunchPhoto = punchPhoto;
            final String finalPunchPic = punchPic;
            // The gallery list holds the punch photo at index 0 and, for type "1", the punch
            // picture at index 1. These positions match the start indexes the two click listeners
            // pass to start7.
            final ArrayList<String> urls = new ArrayList<>();
            urls.clear();
            urls.add(finalPunchPhoto);
            if ("1".equals(attendanceType) || attendanceType == "1") {
                urls.add(finalPunchPic);
            }
            holder.punchPhotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!urls.isEmpty()) {
                        ImageDetailGalleryActivity.start7(TodayAttendanceActivity.this.activity, 0, urls);
                    }
                }
            });
            holder.punchPicView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!urls.isEmpty()) {
                        ImageDetailGalleryActivity.start7(TodayAttendanceActivity.this.activity, 1, urls);
                    }
                }
            });
            return convertView;
        }

    }

    /**
     * Cached row views, so getView skips findViewById for recycled rows.
     */
    class AttendanceItemHolder {
        CircleImageView avatar;
        TextView parentName;
        TextView punchTime;
        ImageView punchStateIcon;

        ImageView attendanceTypeIcon;
        ImageView punchPhotoView;
        ImageView punchPicView;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears Glide's memory cache when the screen closes, dropping the bitmaps loaded for the
        // rows.
        Glide.get(activity).clearMemory();
    }
}
