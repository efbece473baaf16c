/*
 * Shows one class's medication records for a chosen day: a month calendar grid, a count of
 * students on medication, and two tabs listing students who still need medicine and those who have
 * taken it. initData reads today's date, the stored credentials and the selected class from
 * MainActivity.classList. initView then builds the calendar adapter and calls loadMedicineList for
 * today, so initData must run first. Each successful response refreshes the earliest month the
 * user may page back to, the calendar's marked dates and both lists, then rebuilds the first tab
 * through switchTab. The month buttons rebuild the adapter from monthOffset, and two broadcasts
 * registered in onCreate reload the list when a count changes or another class is picked.
 */
package com.zalveno.ztteacher.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.CalendarAdapter;
import com.zalveno.ztteacher.fragment.MedicineListFragment;
import com.zalveno.ztteacher.fragment.NoMedicineFragment;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.DailyClassRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.ClassSelectPopup;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class DocumentMedicineActivity extends CommonActivity {
    /**
     * Public and static, so other classes can read it. initData sets it true, and a calendar click
     * on a date found in dateList sets it to whether that date equals todayString.
     */
    public static boolean isToday = false;
    private GridView calendarGrid = null;
    private TextView monthTextView = null;
    private CalendarAdapter calendarAdapter = null;
    private int monthOffset = 0; //相对于当前月的偏移量
    /**
     * Passed unchanged to every CalendarAdapter; this class never changes it.
     */
    private int extraOffset = 0;
    private int currentYear = 0;
    private int currentMonth = 0;
    private int currentDay = 0;
    /**
     * Creation-time date as "yyyy-MM-dd", zero-padded, so splitting on "-" gives year, month and
     * day strings.
     */
    private String todayString = "";
    /**
     * Year-month of today; showNextMonth refuses to page past it.
     */
    private String monthString = "";
    /**
     * Lower bound for showPrevMonth, stored as year-month. It stays "" until the first successful
     * response sets it.
     */
    private String earliestMonth = "";
    /**
     * A calendar click overwrites it with the clicked day, so later month paging keeps that day.
     */
    private String dayOfMonth = "";
    private String userId;
    private String appType;
    private String classId;
    private String appKey;
    private String timeSpan;
    /**
     * Date handed to the need-medicine fragment as "today_onclick". It is set in initData, after
     * each successful load and on each calendar click.
     */
    private String selectedDate;
    private TextView todayTextView = null;
    private TextView medicineCountView;
    private LinearLayout medicineLayout;
    private TextView noMedicineTab;
    private TextView takenTab;
    private ImageView noMedicineIcon;
    private ImageView takenIcon;
    private MedicineListFragment takenFragment;
    private NoMedicineFragment noMedicineFragment;
    private String className;
    private ImageView pullDownIcon;
    private ImageButton backButton;
    private String schoolId;
    private String mobileSerialNumber;
    /**
     * Entries whose "date" values are compared with "yyyy-MM-dd" strings to decide whether a day
     * has records; null until the first successful response.
     */
    private List<Map> dateList;
    private List<Map> noMedicineList;
    private List<Map> takenList;
    private List<Map> classList;
    private DisplayImageOptions displayOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_medicine);
        initData();
        initView();
        //服药请假人数刷新自动查询当天列表
        IntentFilter filter = new IntentFilter();
        filter.addAction("refresh.class.documentMedicineActivity");
        // Both receivers are unregistered in onDestroy. The refresh action expects a
        // "todayOnClick" extra naming the date to load.
        activity.registerReceiver(refreshReceiver, filter);

        //切换班级重新加载页面
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("change.class.documentmedicineactivity");
        activity.registerReceiver(classChangeReceiver, filter1);
    }
    @Override
    public void initData() {
        super.initData();
        Date date = new Date();
        SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd");//设定日期格式
        todayString = sFormat.format(date); //当前日期
        isToday = true;
        selectedDate = todayString;
        // Kept as the zero-padded string. Month paging reuses it, so the same day number, capped
        // at the new month's length, is requested in the new month.
        dayOfMonth = todayString.split("-")[2];
        // The integer parts lose their zero padding and serve as the calendar adapter's base date.
        currentYear = Integer.parseInt(todayString.split("-")[0]);
        currentMonth = Integer.parseInt(todayString.split("-")[1]);
        currentDay = Integer.parseInt(todayString.split("-")[2]);
        monthString = todayString.split("-")[0] + "-" + todayString.split("-")[1];
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
        // The stored classTag indexes the class list shared from MainActivity. An index beyond the
        // list makes get throw.
        classList = MainActivity.classList;
        int classTag = preferences.getInt(PreferenceKeys.classTag, 0);
        classId = MapUtil.getStringOrEmpty(classList.get(classTag), "classID");
        className = MapUtil.getStringOrEmpty(classList.get(classTag), "className");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(refreshReceiver);
        unregisterReceiver(classChangeReceiver);
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // If the intent carries no extras, getExtras() returns null, and the exception is
                // caught below, so nothing reloads.
                String todayOnClick = intent.getExtras().getString("todayOnClick");
                loadMedicineList(todayOnClick);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private BroadcastReceiver classChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Rereads classTag from preferences, so the new index must already be stored there
                // when this broadcast arrives.
                int classTag = preferences.getInt(PreferenceKeys.classTag, 0);
                classId = MapUtil.getStringOrEmpty(classList.get(classTag), "classID");
                className = MapUtil.getStringOrEmpty(classList.get(classTag), "className");
                setTitleBackPullDown(className + "的服药管理");
                // Reloads today's records for the new class, whatever day was selected before. The
                // calendar keeps its displayed month.
                loadMedicineList(todayString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void initView() {
        super.initView();
        // The class pull-down appears only when there is more than one class; otherwise
        // pullDownIcon stays null.
        if (classList.size() > 1) {
            setTitleBackPullDown(className + getResources().getString(R.string.home_MedicationManagements));
            pullDownIcon = (ImageView) findViewById(R.id.title_bar_pull_down);
            pullDownIcon.setOnClickListener(this);
        } else {
            setTitleBackOnly(getResources().getString(R.string.home_MedicationManagement));
        }
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        calendarGrid = (GridView) findViewById(R.id.medicine_gridview);
        monthTextView = (TextView) findViewById(R.id.tv_month);
        todayTextView = (TextView) findViewById(R.id.tv_month_today);
        todayTextView.setText(todayString.split("-")[0] + "年" + todayString.split("-")[1] + "月" + todayString.split("-")[2] + "日");
        findViewById(R.id.btn_prev_month).setOnClickListener(this);
        findViewById(R.id.btn_next_month).setOnClickListener(this);
        medicineCountView = (TextView) findViewById(R.id.tv_medicine_count);
        // With monthOffset 0 the adapter shows the month of currentYear and currentMonth.
        calendarAdapter = new CalendarAdapter(activity, getResources(), monthOffset, extraOffset, currentYear, currentMonth, currentDay);
        calendarGrid.setAdapter(calendarAdapter);
        showMonthTitle(monthTextView);
        loadMedicineList(todayString);
        calendarGrid.setOnItemClickListener(itemClickListener);

        medicineLayout = (LinearLayout) findViewById(R.id.ll_tv_medicine);
        noMedicineTab = (TextView) findViewById(R.id.tv_no_medicine);
        noMedicineIcon = (ImageView) findViewById(R.id.iv_no_medicine);
        takenTab = (TextView) findViewById(R.id.tv_yes_medicine);
        takenIcon = (ImageView) findViewById(R.id.iv_yes_medicine);
        noMedicineTab.setOnClickListener(this);
        takenTab.setOnClickListener(this);
        // Placeholder photo for loading, empty and failed images, with memory and disk caching,
        // RGB_565 bitmaps and a corner radius of 0.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_photo)
                .showImageForEmptyUri(R.mipmap.default_photo)
                .showImageOnFail(R.mipmap.default_photo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();
    }

    /**
     * Requests one day's medication data for the current class and applies it to the calendar, the
     * count text and both tabs. The callback parses the reply into a Map. On success it updates
     * the screen. Status "-11" shows the logged-in-elsewhere dialog, and any other failure shows a
     * toast.
     */
    private void loadMedicineList(final String date) {
        RequestTask requestTask = new RequestTask(getApplicationContext(), new DailyClassRequest(userId, schoolId, classId, appType, date
                , appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(final String result) {
                Map resultMap = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                String status = MapUtil.getStringOrEmpty(resultMap, "status");
                try {
                    if (HttpApi.checkStatus(resultMap)) {
                        earliestMonth = MapUtil.getStringOrEmpty(resultMap, "leftDay");
                        // A missing leftDay falls back to "2000-01". Otherwise only the first two
                        // "-" parts are kept, turning a full date into year-month.
                        if ("".equals(earliestMonth) || earliestMonth == null) {
                            earliestMonth = "2000-01";
                        } else {
                            earliestMonth = earliestMonth.split("-")
                                    [0] + "-" + earliestMonth.split("-")[1];
                        }
                        // If "drugmanNum" is absent, toString throws and the catch below skips
                        // every later update in this block.
                        String drugmanCount = resultMap.get("drugmanNum").toString();
                        medicineCountView.setText("当天服药人数：" + drugmanCount + "人");
                        dateList = MapUtil.normalizeList((List) resultMap.get("drugdateList"));
                        calendarAdapter.setDateList(dateList);
                        calendarAdapter.notifyDataSetChanged();
                        noMedicineList = MapUtil.normalizeList((List) resultMap.get("drugmanListno"));
                        takenList = MapUtil.normalizeList((List) resultMap.get("drugmanListyes"));
                        medicineLayout.setVisibility(View.VISIBLE);
                        noMedicineTab.setText("需服药(" + noMedicineList.size() + ")");
                        takenTab.setText("已服药(" + takenList.size() + ")");
                        // selectedDate changes only after a successful load, and before switchTab,
                        // so the new fragment receives it.
                        selectedDate = date;
                        // Every successful load reopens the need-medicine tab.
                        switchTab(0);
                    } else if ("-11".equals(status)) {
                        ActivityNavigator.showLoginElsewhereDialog(activity, resultMap);
                    } else {
                        ToastUtils.showLong(getApplicationContext(), "获取服药信息失败！");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        requestTask.start();
    }

    /**
     * 日期表格的设置显示
     *
     * @param textView
     */
    public void showMonthTitle(TextView textView) {
        // Builds "<year>年<month>月\t" from the adapter's getAttendanceData() and getHolidayInfo(),
        // so it must run after the adapter has been replaced.
        StringBuffer textDate = new StringBuffer();
        textDate.append(calendarAdapter.getAttendanceData()).append("年").append(calendarAdapter.getHolidayInfo()).append("月").append("\t");
        textView.setText(textDate);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_back:
                finish();
                break;

            case R.id.btn_prev_month:
                showPrevMonth(0);
                break;
            case R.id.btn_next_month:
                showNextMonth(0);
                break;
            case R.id.tv_no_medicine:
                switchTab(0);
                break;
            case R.id.tv_yes_medicine:
                switchTab(1);
                break;
            case R.id.title_bar_pull_down:
                // The popup is anchored at pullDownIcon and given the class list and the tag
                // "class-documentmedicine".
                new ClassSelectPopup(activity, pullDownIcon, classList, "class-documentmedicine");
                break;
        }
    }

    /**
     * Moves the calendar back one month by rebuilding the adapter with monthOffset minus one. If
     * that year-month is not earlier than earliestMonth, it retitles the view and loads the same
     * day number in that month. Otherwise it restores the offset and the adapter and shows a
     * toast. Example: from monthOffset 0, one press gives -1; if that month compares below
     * earliestMonth, the offset returns to 0.
     */
    private void showPrevMonth(int i) {
        monthOffset = monthOffset - 1;
        calendarAdapter = new CalendarAdapter(activity, getResources(), monthOffset, extraOffset, currentYear, currentMonth, currentDay);
        //加入相应的帮助类作用的上一个月
        calendarGrid.setAdapter(calendarAdapter);
        i = i + 1;
        String attendanceData = calendarAdapter.getAttendanceData();
        String holidayInfo = calendarAdapter.getHolidayInfo();
        // The date is built from the new year and month plus the last chosen day of month,
        // capped at the new month's length.
        String date = attendanceData + "-" + holidayInfo + "-" + DateUtil.dayInMonth(attendanceData, holidayInfo, dayOfMonth);
        if (DateUtil.compareYearMonths(attendanceData + "-" + holidayInfo, earliestMonth) >= 0) {
            //将标题修改
            showMonthTitle(monthTextView);
            loadMedicineList(date);
            // Checks the currently held dateList for the built date. A match shows the list area
            // and loads that date; each non-matching entry hides it.
            if (dateList != null) {
                for (int j = 0; j < dateList.size(); j++) {
                    Object today = dateList.get(j).get("date");
                    if (today.equals(date)) {
                        medicineLayout.setVisibility(View.VISIBLE);
                        loadMedicineList(date);
                        return;
                    } else {
                        medicineLayout.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // Undoes the step back so the calendar shows the month it had before the press.
            monthOffset = monthOffset + 1;
            calendarAdapter = new CalendarAdapter(activity, getResources(), monthOffset, extraOffset, currentYear, currentMonth, currentDay);
            //加入相应的帮助类作用的当前月
            calendarGrid.setAdapter(calendarAdapter);
            // A fresh adapter has no marked days until dateList is applied again.
            calendarAdapter.setDateList(dateList);
            calendarAdapter.notifyDataSetChanged();
            ToastUtils.showLong(activity, "无更早数据");
        }

    }

    /**
     * Forward counterpart of showPrevMonth, bounded above by monthString, so paging cannot go past
     * the current month.
     */
    private void showNextMonth(int i) {
        monthOffset = monthOffset + 1;
        calendarAdapter = new CalendarAdapter(activity, getResources(), monthOffset, extraOffset, currentYear, currentMonth, currentDay);
        //加入相应的帮助类作用的下一个月
        calendarGrid.setAdapter(calendarAdapter);
        i = i + 1;
        String attendanceData = calendarAdapter.getAttendanceData();
        String holidayInfo = calendarAdapter.getHolidayInfo();
        String date = attendanceData + "-" + holidayInfo + "-" + DateUtil.dayInMonth(attendanceData, holidayInfo, dayOfMonth);
        if (DateUtil.compareYearMonths(attendanceData + "-" + holidayInfo, monthString) <= 0) {
            //将标题修改
            showMonthTitle(monthTextView);
            loadMedicineList(date);
            if (dateList != null) {
                for (int j = 0; j < dateList.size(); j++) {
                    Object today = dateList.get(j).get("date");
                    if (today.equals(date)) {
                        medicineLayout.setVisibility(View.VISIBLE);
                        loadMedicineList(date);
                        return;
                    } else {
                        medicineLayout.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // Undoes the step forward and restores the previous month's adapter and marks.
            monthOffset = monthOffset - 1;
            calendarAdapter = new CalendarAdapter(activity, getResources(), monthOffset, extraOffset, currentYear, currentMonth, currentDay);
            //加入相应的帮助类作用的当前月
            calendarGrid.setAdapter(calendarAdapter);
            calendarAdapter.setDateList(dateList);
            calendarAdapter.notifyDataSetChanged();
            ToastUtils.showLong(activity, "还未到达下个月");
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The selection is recorded on the adapter before the range check, so any clicked cell
            // is highlighted.
            calendarAdapter.setSelectedIndex(position);
            calendarAdapter.notifyDataSetChanged();//必须添加否则页面无法重绘，实现刷新
            int startPosition = calendarAdapter.getFirstWeekEnd();
            int endPosition = calendarAdapter.getGridLastIndex();
            // Accepts only cells from getFirstWeekEnd() minus 7 to getGridLastIndex() minus 7. For
            // example, values 10 and 41 allow positions 3 to 34.
            if (startPosition <= position + 7 && position <= endPosition - 7) {
                String scheduleDay = calendarAdapter.getDayString(position);//这一天的阳历
                // The part of getDayString before the first "." must be a "-"-separated date; its
                // third part is the day, kept as given.
                String dayNumStr = scheduleDay.split("\\.")[0];
                String dateDay = dayNumStr.split("-")[2];
                dayOfMonth = dayNumStr.split("-")[2];
                String scheduleYear = calendarAdapter.getAttendanceData();
                String scheduleMonth = calendarAdapter.getHolidayInfo();
                todayTextView.setText(scheduleYear + "年" + scheduleMonth + "月" + dateDay + "日");
                // Must match the "date" values in dateList exactly for the day to be found.
                String trueDate = scheduleYear + "-" + scheduleMonth + "-" + dateDay;
                selectedDate = trueDate;
                if (dateList != null) {
                    // Each non-matching entry hides the list and sets the count to 0. A later
                    // match shows the list, loads the date and returns. With an empty dateList,
                    // the view is left unchanged.
                    for (int i = 0; i < dateList.size(); i++) {
                        Object today = dateList.get(i).get("date");
                        if (today.equals(trueDate)) {
                            medicineLayout.setVisibility(View.VISIBLE);
                            System.out.println(trueDate + "今天有服药信息");
                            loadMedicineList(trueDate);
                            if (trueDate.equals(todayString)) {
                                isToday = true;
                            } else {
                                isToday = false;
                            }
                            return;
                        } else {
                            medicineLayout.setVisibility(View.GONE);
                            medicineCountView.setText("当天服药人数：0人");
                            System.out.println(trueDate + "今天没有服药信息");
                        }
                    }
                }
            }
        }
    };

    /**
     * Removes any existing tab fragments and then adds a fresh one for the chosen index, so only
     * the newest one is attached.
     */
    @SuppressLint("NewApi")
    private void switchTab(int index) {
        // Resets both tab texts to the normal color, then the chosen tab is highlighted below.
        resetTabColors();
        //获取FragmentManager对象
        FragmentManager fragmentManager = getSupportFragmentManager();
        //获取FragmentTransaction对象
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        hideFragments(fragmentTransaction);
        switch (index) {
            case 0: //未服药
                noMedicineTab.setTextColor(getResources().getColor(R.color.main_color));
                noMedicineIcon.setVisibility(View.VISIBLE);
                takenIcon.setVisibility(View.GONE);
                noMedicineFragment = new NoMedicineFragment();
                Bundle noMedicineBundle = new Bundle();
                // The cast requires the list object to be Serializable. The fragment reads it
                // under "lists".
                noMedicineBundle.putSerializable("lists", (Serializable) noMedicineList);
                // Only the need-medicine fragment receives the selected date.
                noMedicineBundle.putString("today_onclick", selectedDate);
                noMedicineFragment.setArguments(noMedicineBundle);
                fragmentTransaction.add(R.id.frame_content, noMedicineFragment);
                break;
            case 1: //已服药
                takenTab.setTextColor(getResources().getColor(R.color.main_color));
                noMedicineIcon.setVisibility(View.GONE);
                takenIcon.setVisibility(View.VISIBLE);
                takenFragment = new MedicineListFragment();
                Bundle takenBundle = new Bundle();
                takenBundle.putSerializable("lists", (Serializable) takenList);
                takenFragment.setArguments(takenBundle);
                fragmentTransaction.add(R.id.frame_content, takenFragment);
                break;
        }
        fragmentTransaction.commit();


    }

    /**
     * 清除掉所有的选中状态。
     */
    private void resetTabColors() {
        noMedicineTab.setTextColor(getResources().getColor(R.color.main_bottom_bar_hui_normal));
        takenTab.setTextColor(getResources().getColor(R.color.main_bottom_bar_hui_normal));
    }

    /**
     * 移除Fragment
     *
     * @param fragmentTransaction
     */
    @SuppressLint("NewApi")
    private void hideFragments(FragmentTransaction fragmentTransaction) {
        // Removes each attached fragment and nulls its field, so the next call does not remove it
        // again.
        if (noMedicineFragment != null) {
            fragmentTransaction.remove(noMedicineFragment);
            noMedicineFragment = null;
        }
        if (takenFragment != null) {
            fragmentTransaction.remove(takenFragment);
            takenFragment = null;
        }
    }

    @Override
    public void initEvents() {
        super.initEvents();
    }
}
