/*
 * Shows one class's meal list for a single day and lets the user step through a month calendar to
 * choose other days. onCreate collects the ids and request tokens sent with every request, and
 * splits today's date into the numbers and texts used as navigation bounds. onViewCreated builds
 * the calendar grid and loads today's record. Each response sets earliestMonth and fills an eating
 * grid and a not-eating grid; tapping a child in either grid opens KidMealActivity for that child.
 * The month buttons shift monthOffset by one and load the same day in the new month, or undo the
 * shift when it would go before earliestMonth or past the current month.
 */
package com.zalveno.ztteacher.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.KidMealActivity;
import com.zalveno.ztteacher.adapter.CalendarAdapter;
import com.zalveno.ztteacher.adapter.EatingGridAdapter;
import com.zalveno.ztteacher.adapter.ParentGridAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ClassDateMealRequest;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.ParentGridView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 按日显示班级就餐名单
 */
@SuppressLint("NewApi")
public class EatingDayFragment extends BaseTitleFragment {
    /**
     * getInstance returns this one shared object until it is destroyed, so monthOffset, selectedDay,
     * earliestMonth and the loaded lists carry over between uses instead of starting fresh.
     */
    private static EatingDayFragment instance;
    /**
     * Also the argument key under which the meal info map arrives in onCreate.
     */
    public static final String NAME = "EatingDayFragment";
    /**
     * Argument key of the serialized class list; onCreate picks one entry of it by the stored
     * class index.
     */
    public static final String CLASS_LIST_KEY = "classList";
    private String appType;
    private String appKey;
    private String timeSpan;
    private List<Map> classList;
    private String mobileSerialNumber;
    /**
     * Only its "mid" value is read, and it becomes mealId.
     */
    private Map eatingDayInfo;

    /**
     * Sent unchanged with every daily request; stays null when the fragment has no arguments.
     */
    private String mealId;
    private String extra;
    private String userId;
    private String schoolId;
    private String classId;

    /**
     * Set from the latest response before its adapter is built, so the click listener's position
     * indexes the same list the grid shows.
     */
    private List<Map> eatingKids;
    private List<Map> notEatingKids;
    private TextView eatingTitle;
    private ParentGridView eatingGrid;
    private TextView notEatingTitle;
    private ParentGridView notEatingGrid;
    private EatingGridAdapter eatingAdapter;
    private ParentGridAdapter notEatingAdapter;

    /**
     * Replaced on every month change; setMonthTitle and the day click listener read the year and
     * month text from whichever adapter is current.
     */
    private CalendarAdapter calendarAdapter = null;
    //弹出日历列表
    private GridView calendarGrid = null;
    //当前年月标题
    private TextView monthTitle = null;
    //与当前月份的差距
    private int monthOffset = 0;
    /**
     * Stays 0 in this class; it is passed to every CalendarAdapter that is built.
     */
    private int dayOffset = 0;
    //当前年份
    private int year = 0;
    //当前月份
    private int month = 0;
    //当前日期
    private int day = 0;
    /**
     * Text of the form year-month-day, set once in onCreate and split on "-" wherever a part is
     * needed.
     */
    private String today = "";
    /**
     * Upper bound for showNextMonth; keeps the two-digit month text so it matches the calendar's
     * year-month strings.
     */
    private String currentYearMonth = "";
    /**
     * Lower bound for showPreviousMonth; empty until the first successful response sets it.
     */
    private String earliestMonth = "";
    private TextView dayLabel = null;
    /**
     * Day of month of the last tapped cell, today's until one is tapped. The month buttons join it
     * to the new year and month to build the requested date, capped at that month's last day.
     */
    private String selectedDay = "";

    @Override
    public String getPageName() {
        return NAME;
    }

    /**
     * The first call creates the fragment inside a lock on the class; later calls return the same
     * object until onDestroy clears it.
     */
    public static Fragment getInstance() {
        if (instance == null) {
            synchronized (EatingDayFragment.class) {
                if (instance == null) {
                    instance = new EatingDayFragment();
                }
            }
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_eating_day, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs before onViewCreated, which needs today, the date numbers and the ids set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //指定运行使用策略
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .penaltyLog()
                .build());
        // A leaked closable or SQLite object is logged. Both policies are process-wide and are set
        // again on every onCreate.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .detectLeakedClosableObjects()
                .penaltyLog()
                .build());

        // Missing preferences give empty strings, which are then sent as they are in each request.
        userId = PreferenceHelper.getString(PreferenceKeys.userId, "");
        schoolId = PreferenceHelper.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = PreferenceHelper.getString(PreferenceKeys.mobileSerialNumber, "");
        // Platform code, token and date stamp are taken once here and reused by every later
        // request this fragment makes.
        HashToken ht = new HashToken();
        appType = ht.getPlatformCode();
        appKey = ht.getToken();
        timeSpan = ht.getDateStamp();

        // --------------day 的特殊处理----------------
        // 设置当前的天数 记录当前的年月份
        Date d = new Date();
        // Splitting on "-" yields year, month and day; parseInt turns a month text of "03" into 3,
        // while currentYearMonth and selectedDay keep the zero-padded text.
        today = new SimpleDateFormat("yyyy-MM-dd").format(d);
        year = Integer.parseInt(today.split("-")[0]);
        month = Integer.parseInt(today.split("-")[1]);
        day = Integer.parseInt(today.split("-")[2]);
        currentYearMonth = today.split("-")[0] + "-" + today.split("-")[1];
        selectedDay = today.split("-")[2];

        // 初始化接收参数
        final Bundle args = getArguments();
        // Without arguments, mealId, classList and classId stay null.
        if (args != null) {
            eatingDayInfo = (Map) args.getSerializable(NAME);
            mealId = MapUtil.getStringOrEmpty(eatingDayInfo, "mid");
            classList = (List<Map>) args.getSerializable(CLASS_LIST_KEY);
            // The stored class index must be a valid position in classList, or get throws.
            int classTag = PreferenceHelper.getInt(PreferenceKeys.classTag, 0);
            classId = MapUtil.getStringOrEmpty(classList.get(classTag), "classID");
        }

    }

    /**
     * Clears the shared instance only when it is this fragment, so the next getInstance call
     * starts with fresh offsets and lists.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * On a reused instance monthOffset may be nonzero, so the calendar opens on the last viewed
     * month while the first load still asks for today.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //显示进度条
        activity.setProgressBarVisibility(true);
        calendarGrid = (GridView) view.findViewById(R.id.attendance_gridview);
        monthTitle = (TextView) view.findViewById(R.id.tv_month);
        //设置日历中当前天
        dayLabel = (TextView) view.findViewById(R.id.tv_month_today);
        // Shows today's day text with its leading zero, followed by "日".
        dayLabel.setText(today.split("-")[2] + "日");
        //安排好控制键的监听
        view.findViewById(R.id.btn_prev_month).setOnClickListener(this);
        view.findViewById(R.id.btn_next_month).setOnClickListener(this);
        calendarAdapter = new CalendarAdapter(this.activity, this.getResources(), monthOffset, dayOffset, year, month, day);
        calendarGrid.setAdapter(calendarAdapter);
        // 显示指定月份
        setMonthTitle(monthTitle);
        // 加载当天的就餐信息
        String date = today;
        // The title and grid views used by the response callback are looked up just below, after
        // this request has started.
        loadEatingRecord(date);
        calendarGrid.setOnItemClickListener(dayClickListener);

        eatingTitle = (TextView) view.findViewById(R.id.tv_is_eating);
        eatingGrid = (ParentGridView) view.findViewById(R.id.is_eating_gridview);
        notEatingTitle = (TextView) view.findViewById(R.id.tv_not_eating);
        notEatingGrid = (ParentGridView) view.findViewById(R.id.not_eating_gridview);
    }

    // 加载进餐信息
    private void loadEatingRecord(String date) {
        // Request arguments are positional and must stay aligned with ClassDateMealRequest's
        // constructor. Any exception in the callback is printed and reported with a toast, which can leave the screen
        // partly updated.
        RequestTask task = new RequestTask(activity, new ClassDateMealRequest(userId, schoolId, classId, appType, date, mealId, appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
            // Runs when the response arrives; the result is parsed, the bounds and titles are
            // updated, and both grids are rebuilt.
            @Override
            public void accept(String json) {
                Map res = JsonUtils.fromJsonWithClassDefault(json, Map.class);
                try {
                    // A failed status leaves earlier lists and titles on screen and only shows a
                    // toast.
                    if (HttpApi.checkStatus(res)) {
                        // leftDay is cut to its year and month parts, so it compares with the
                        // calendar's year-month text; when it is empty, "2000-01" becomes the
                        // lower bound.
                        earliestMonth = MapUtil.getStringOrEmpty(res, "leftDay");
                        if (!"".equals(earliestMonth) && earliestMonth != null) {
                            earliestMonth = earliestMonth.split("-")[0] + "-" + earliestMonth.split("-")[1];
                        } else {
                            earliestMonth = "2000-01";
                        }
                        String eatNum = MapUtil.getStringOrEmpty(res, "eatnumyes");
                        String notEatNum = MapUtil.getStringOrEmpty(res, "eatnumno");
                        String clearEatNum = MapUtil.getStringOrEmpty(res, "halalfoodnumyes");
                        String noneClearEatNum = MapUtil.getStringOrEmpty(res, "halalfoodnumno");
                        // The counts are shown as the response gives them; a missing count appears
                        // as an empty string.
                        eatingTitle.setText("今日就餐名单(共" + eatNum + "人  清真餐:" + clearEatNum + "人 非清真餐:" + noneClearEatNum + "人)");
                        notEatingTitle.setText("不就餐名单(" + notEatNum + "人)");
                        // Stored in the field first, because EatingItemClickListener reads this
                        // field at click time.
                        eatingKids = MapUtil.normalizeList((List<Map>) res.get("kidlistyes"));
                        showEatingKids(eatingKids);
                        notEatingKids = MapUtil.normalizeList((List<Map>) res.get("kidlistno"));
                        showNotEatingKids(notEatingKids);
                    } else {
                        ToastUtils.showLong(activity, "获取餐饮记录信息失败！");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.showLong(activity, "获取餐饮记录信息失败！");
                }
            }
        }, true);
        task.start();
    }

    /**
     * getAttendanceData gives the calendar's year text and getHolidayInfo its month text; they are
     * joined as year年month月 plus a tab.
     */
    public void setMonthTitle(TextView monthTitle) {
        StringBuffer textData = new StringBuffer();
        //当前的年月份
        textData.append(calendarAdapter.getAttendanceData()).append("年").append(calendarAdapter.getHolidayInfo()).append("月").append("\t");
        monthTitle.setText(textData);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_prev_month:
                showPreviousMonth(0);
                break;
            case R.id.btn_next_month:
                showNextMonth(0);
                break;
        }
    }

    /**
     * monthOffset moves first, so the new adapter shows the previous month and its year and month
     * are what get checked.
     */
    private void showPreviousMonth(final int dateIndex) {
        monthOffset--;
        calendarAdapter = new CalendarAdapter(activity, this.getResources(), monthOffset,
                dayOffset, year, month, day);
        calendarGrid.setAdapter(calendarAdapter);
        int index = dateIndex + 1;

        String yearStr = calendarAdapter.getAttendanceData();
        String monthStr = calendarAdapter.getHolidayInfo();

        // 这里增加具体日期
        String newDate = yearStr + "-" + monthStr + "-" + DateUtil.dayInMonth(yearStr, monthStr, selectedDay);

        String currentMonth = yearStr + "-" + monthStr;

        // A result of 0 or more means the new month is not earlier than earliestMonth; then the
        // title changes and the day is loaded.
        int rs = DateUtil.compareYearMonths(currentMonth, earliestMonth);
        if (rs >= 0) {
            setMonthTitle(monthTitle);
            loadEatingRecord(newDate);
        } else {
            // Restores the offset and rebuilds the grid; the title was never changed, so the
            // former month stays on screen.
            monthOffset++;
            calendarAdapter = new CalendarAdapter(activity, this.getResources(), monthOffset,
                    dayOffset, year, month, day);
            calendarGrid.setAdapter(calendarAdapter);
            ToastUtils.showLong(activity,"无更早数据");
        }
    }

    /**
     * Mirror of showPreviousMonth bounded by the current month: from offset 0, pressing next gives
     * offset 1, compares above currentYearMonth, and returns to 0 with a toast.
     */
    private void showNextMonth(final int dateIndex) {
        monthOffset++;
        calendarAdapter = new CalendarAdapter(activity, this.getResources(), monthOffset,
                dayOffset, year, month, day);
        calendarGrid.setAdapter(calendarAdapter);
        int index = dateIndex + 1;

        String yearStr = calendarAdapter.getAttendanceData();
        String monthStr = calendarAdapter.getHolidayInfo();
        // 这里增加具体日期
        String newDate = yearStr + "-" + monthStr + "-" + DateUtil.dayInMonth(yearStr, monthStr, selectedDay);

        String currentMonth = yearStr + "-" + monthStr;
        // A result of 0 or less means the month is not after the real current month.
        int rs = DateUtil.compareYearMonths(currentMonth, currentYearMonth);
        if (rs <= 0) {
            setMonthTitle(monthTitle);
            loadEatingRecord(newDate);
        } else {
            monthOffset--;
            calendarAdapter = new CalendarAdapter(activity, this.getResources(), monthOffset,
                    dayOffset, year, month, day);
            calendarGrid.setAdapter(calendarAdapter);
            ToastUtils.showLong(activity,"还未到达下个月");
        }
    }

    /**
     * Loads the tapped date, keeping its day in selectedDay so the month buttons reuse it.
     */
    AdapterView.OnItemClickListener dayClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> v, View view, int position, long id) {

            // The highlighted cell is updated before the range check below.
            calendarAdapter.setSelectedIndex(position);
            calendarAdapter.notifyDataSetChanged();

            int first = calendarAdapter.getFirstWeekEnd();
            int last = calendarAdapter.getGridLastIndex();

            // Example with first 10 and last 40: positions 0 to 2 and 34 upward return here, and 3
            // to 33 load a date.
            if (first > position + 7 || position > last - 7)
                return;// 不能点击灰色日期
            // The text before the first "." holds a year-month-day date; its third part becomes
            // the new selectedDay.
            String dateDay = calendarAdapter.getDayString(position);

            String[] cutDate = dateDay.split("\\.");

            selectedDay = cutDate[0].split("-")[2];
            String yearStr = calendarAdapter.getAttendanceData();
            String monStr = calendarAdapter.getHolidayInfo();


            // The label and the request use the day text as the calendar gives it.
            dayLabel.setText(selectedDay + "日");
            // 这里增加具体日期
            String newDate = yearStr + "-" + monStr + "-" + selectedDay;

            // 查询出新的就餐信息
            loadEatingRecord(newDate);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * A new adapter is built for every response, reading the photo URL from "PhotoUrl" and the
     * caption from "Name".
     */
    private void showEatingKids(List<Map> kids) {
        if (kids.size() >= 0) {
            eatingAdapter = new EatingGridAdapter(activity, kids,
                    "PhotoUrl", "Name");
            eatingGrid.setAdapter(eatingAdapter);
            eatingGrid.setOnItemClickListener(new EatingItemClickListener());
        }
    }

    /**
     * Reads eatingKids when clicked, so it follows the list from the latest response.
     */
    class EatingItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {
            // KidMealActivity receives the child's "UserID" as "kidid" and their "Name" as
            // "kidName".
            Intent intent = new Intent(activity, KidMealActivity.class);
            intent.putExtra("kidid", MapUtil.getStringOrEmpty(eatingKids.get(position), "UserID"));
            intent.putExtra("kidName", MapUtil.getStringOrEmpty(eatingKids.get(position), "Name"));
            startActivity(intent);
        }
    }

    /**
     * Same as showEatingKids, but for not-eating children and with a ParentGridAdapter.
     */
    private void showNotEatingKids(List<Map> kids) {
        if (kids.size() >= 0) {
            notEatingAdapter = new ParentGridAdapter(activity, kids,
                    "PhotoUrl", "Name");
            notEatingGrid.setAdapter(notEatingAdapter);
            notEatingGrid.setOnItemClickListener(new NotEatingItemClickListener());
        }
    }

    /**
     * Reads notEatingKids when clicked, so the position matches the grid built from the same
     * response.
     */
    class NotEatingItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {
            Intent intent = new Intent(activity, KidMealActivity.class);
            intent.putExtra("kidid", MapUtil.getStringOrEmpty(notEatingKids.get(position), "UserID"));
            intent.putExtra("kidName", MapUtil.getStringOrEmpty(notEatingKids.get(position), "Name"));
            startActivity(intent);
        }
    }
}
