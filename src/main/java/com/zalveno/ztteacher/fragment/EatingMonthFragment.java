/*
 * Shows a month report for one class, one row per child with photo, name, whether the meal fee is
 * paid and the number of meal days. onCreate gathers ids, tokens, the meal id from arguments and
 * the image options for row photos. onViewCreated uses a CalendarAdapter only to get the year and
 * month for monthOffset, shows them as the title and loads that month. The month buttons shift
 * monthOffset by one and reload, or undo the shift when it would go before earliestMonth or past
 * the current month. Each successful response resets earliestMonth and gives its child list to
 * MonthReportAdapter.
 */
package com.zalveno.ztteacher.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.zalveno.ztteacher.request.ClassMonthlyMealRequest;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 按月显示班级就餐报表
 */
@SuppressLint("NewApi")
public class EatingMonthFragment extends BaseTitleFragment {
    /**
     * getInstance returns this one shared object until it is destroyed, so monthOffset and
     * earliestMonth carry over between uses.
     */
    private static EatingMonthFragment instance;
    /**
     * Name returned by getPageName.
     */
    public static final String NAME = "EatingMonthFragment";
    /**
     * Argument key of the serialized class list.
     */
    public static final String CLASS_LIST_KEY = "classList";
    private List<Map> classList;
    private String mobileSerialNumber;

    private LayoutInflater inflater;
    private ListView monthList;
    /**
     * Created once in onViewCreated; each response replaces its items, so the callback needs
     * onViewCreated to have run.
     */
    MonthReportAdapter kidAdapter;
    //默认图标
    private DisplayImageOptions imageOptions;
    /**
     * The shared image loader that MonthReportAdapter uses to fill row photos.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    private String userId;
    private String schoolId;
    /**
     * Picked from classList in onCreate; stays null when there are no arguments.
     */
    private String classId;
    /**
     * Read from the "mid" string argument, whereas the daily fragment takes it from a serialized
     * map.
     */
    private String mealId;
    private String appType;
    private String appKey;
    private String timeSpan;

    /**
     * Never attached to a view here; it only turns monthOffset into year and month text.
     */
    private CalendarAdapter calendarAdapter = null;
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
    private String today = "";
    /**
     * Upper bound for showNextMonth, with a two-digit month so it matches the calendar's text.
     */
    private String currentYearMonth = "";
    /**
     * Lower bound for showPreviousMonth; empty until the first successful response.
     */
    private String earliestMonth = "";

    @Override
    public String getPageName() {
        return NAME;
    }

    /**
     * The first call builds the fragment inside a class lock; later calls return the same object
     * until onDestroy clears it.
     */
    public static Fragment getInstance() {
        if (instance == null) {
            synchronized (EatingMonthFragment.class) {
                if (instance == null) {
                    instance = new EatingMonthFragment();
                }
            }
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_month_reports, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs before onViewCreated, which depends on the date numbers and ids set here.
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

        // Logs leaked closable and SQLite objects; like the thread policy, it is process-wide and
        // set again on every onCreate.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .detectLeakedClosableObjects()
                .penaltyLog()
                .build());

        // Missing preferences give empty strings, sent as they are in each monthly request.
        userId = PreferenceHelper.getString(PreferenceKeys.userId, "");
        schoolId = PreferenceHelper.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = PreferenceHelper.getString(PreferenceKeys.mobileSerialNumber, "");
        // Platform code, token and date stamp are taken once and reused by every monthly request.
        HashToken ht = new HashToken();
        appType = ht.getPlatformCode();
        appKey = ht.getToken();
        timeSpan = ht.getDateStamp();

        // --------------day 的特殊处理----------------
        // 设置当前的天数 记录当前的年月份
        Date d = new Date();
        // Split on "-" into year, month and day; parseInt drops leading zeros, while
        // currentYearMonth keeps the padded text.
        today = new SimpleDateFormat("yyyy-MM-dd").format(d);
        year = Integer.parseInt(today.split("-")[0]);
        month = Integer.parseInt(today.split("-")[1]);
        day = Integer.parseInt(today.split("-")[2]);
        currentYearMonth = today.split("-")[0] + "-" + today.split("-")[1];

        // Rows show head_man while a photo loads, when its URL is empty and when it fails; the
        // loader keeps photos neither in memory nor on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.head_man)            // resource or drawable
                .showImageForEmptyUri(R.mipmap.head_man)        // resource or drawable
                .showImageOnFail(R.mipmap.head_man)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();
        // 初始化接收参数
        final Bundle args = getArguments();
        // Without arguments, classList, classId and mealId stay null.
        if (args != null) {
            classList = (List<Map>) args.getSerializable(CLASS_LIST_KEY);
            // The stored class index must be a valid position in classList, or get throws.
            int classTag = PreferenceHelper.getInt(PreferenceKeys.classTag, 0);
            classId = MapUtil.getStringOrEmpty(classList.get(classTag), "classID");
            mealId = args.getString("mid");
        }
    }

    /**
     * Clears the shared instance only when it is this fragment, so a later getInstance starts at
     * offset 0.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Asks the host activity to show its progress bar.
        activity.setProgressBarVisibility(true);

        monthList = (ListView) view.findViewById(R.id.lv_month_reports);
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        kidAdapter = new MonthReportAdapter(activity);

        monthTitle = (TextView) view.findViewById(R.id.tv_month);

        //安排好控制键的监听
        view.findViewById(R.id.btn_prev_month).setOnClickListener(this);
        view.findViewById(R.id.btn_next_month).setOnClickListener(this);
        // Uses the current monthOffset, so a reused instance loads the month it last showed.
        calendarAdapter = new CalendarAdapter(this.activity, this.getResources(), monthOffset, dayOffset, year, month, day);
        // 显示指定月份
        setMonthTitle(monthTitle);

        // The first load uses the year and month shown in the title. earliestMonth is set only when
        // this response arrives.
        loadMonthReport(Integer.parseInt(calendarAdapter.getAttendanceData()),
                Integer.parseInt(calendarAdapter.getHolidayInfo()));
    }

    /**
     * Title is the adapter's year text, "年", its month text, "月", then a tab.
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
     * The offset moves first so the rebuilt adapter reports the previous month; a result of 0 or
     * more against earliestMonth accepts it.
     */
    private void showPreviousMonth(final int dateIndex) {
        monthOffset--;
        calendarAdapter = new CalendarAdapter(activity, this.getResources(), monthOffset,
                dayOffset, year, month, day);

        int index = dateIndex + 1;

        String yearStr = calendarAdapter.getAttendanceData();
        String monthStr = calendarAdapter.getHolidayInfo();

        String currentMonth = yearStr + "-" + monthStr;

        int rs = DateUtil.compareYearMonths(currentMonth, earliestMonth);
        if (rs >= 0) {
            setMonthTitle(monthTitle);
            loadMonthReport(Integer.parseInt(yearStr), Integer.parseInt(monthStr));
        } else {
            // Only the offset is restored; the title stays on the old month, and the next press
            // rebuilds the adapter from the restored offset.
            monthOffset++;
            ToastUtils.showLong(activity,"无更早数据");
        }
    }

    /**
     * From offset 0, pressing next gives offset 1, which compares above currentYearMonth, so the
     * offset returns to 0 with a toast.
     */
    private void showNextMonth(final int dateIndex) {
        monthOffset++;
        calendarAdapter = new CalendarAdapter(activity, this.getResources(), monthOffset,
                dayOffset, year, month, day);

        int index = dateIndex + 1;

        String yearStr = calendarAdapter.getAttendanceData();
        String monthStr = calendarAdapter.getHolidayInfo();
        String currentMonth = yearStr + "-" + monthStr;
        int rs = DateUtil.compareYearMonths(currentMonth, currentYearMonth);

        if (rs <= 0) {
            setMonthTitle(monthTitle);
            loadMonthReport(Integer.parseInt(yearStr), Integer.parseInt(monthStr));
        } else {
            monthOffset--;
            ToastUtils.showLong(activity,"还未到达下个月");
        }
    }

    // 加载月报信息
    private void loadMonthReport(Integer year, Integer month) {
        // Arguments are positional and must stay aligned with ClassMonthlyMealRequest's
        // constructor. mealId comes before appType here, unlike the daily request.
        RequestTask task = new RequestTask(activity, new ClassMonthlyMealRequest(userId, schoolId, classId, mealId, appType, year, month, appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
            // A failed status or any exception shows a toast and keeps the previous rows.
            @Override
            public void accept(String json) {
                Map res = JsonUtils.fromJsonWithClassDefault(json, Map.class);
                try {
                    if (HttpApi.checkStatus(res)) {
                        // leftDay is cut to its year and month; if empty, "2000-01" becomes the
                        // lower bound.
                        earliestMonth = MapUtil.getStringOrEmpty(res, "leftDay");
                        if (!"".equals(earliestMonth) && earliestMonth != null) {
                            earliestMonth = earliestMonth.split("-")[0] + "-" + earliestMonth.split("-")[1];
                        } else {
                            earliestMonth = "2000-01";
                        }
                        // The adapter is set again after its items change, so the list redraws
                        // from the top with the new month.
                        List<Map> kidlist = MapUtil.normalizeList((List<Map>) res.get("kidlist"));
                        kidAdapter.setItems(kidlist);
                        monthList.setAdapter(kidAdapter);
                    } else {
                        ToastUtils.showLong(activity, "获取月度报表列表失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.showLong(activity, "获取月度报表列表失败");
                }
            }
        }, true);
        task.start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Keeps a row's four child views so a recycled row skips findViewById.
     */
    class ViewHolder {
        CircleImageView photo;
        TextView kidName;
        TextView feeStatus;
        TextView mealDays;
    }

    /**
     * The item list and inflater come from MapListAdapter; getView binds one child map to one row.
     */
    class MonthReportAdapter extends MapListAdapter {
        public MonthReportAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and tags a new row only when no recycled view is given; otherwise it reuses
            // the tagged holder.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.meal_month_reports_list_item, null);
                holder = new ViewHolder();
                holder.photo = (CircleImageView) convertView.findViewById(R.id.iv_kid_photo);
                holder.kidName = (TextView) convertView.findViewById(R.id.tv_kid_name);
                holder.feeStatus = (TextView) convertView.findViewById(R.id.tv_is_jiaofei);
                holder.mealDays = (TextView) convertView.findViewById(R.id.tv_shijijiucan);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String photoUrl = MapUtil.getStringOrEmpty(this.items.get(position), "PhotoUrl");

            // With an empty URL the options show head_man in place of a photo.
            imageLoader.displayImage("" + photoUrl, holder.photo, imageOptions);

            holder.kidName.setText(MapUtil.getStringOrEmpty(this.items.get(position), "Name"));
            // Only "0" gives 未; any other value, empty included, shows 是.
            if ("0".equals(MapUtil.getStringOrEmpty(this.items.get(position), "ismealfee"))) {
                holder.feeStatus.setText("未");
            } else {
                holder.feeStatus.setText("是");
            }
            // The "mealdays" text is shown unchanged.
            holder.mealDays.setText(MapUtil.getStringOrEmpty(this.items.get(position), "mealdays"));
            return convertView;
        }
    }
}
