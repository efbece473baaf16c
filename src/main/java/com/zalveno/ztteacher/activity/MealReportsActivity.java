/*
 * Shows a school's per-meal diner counts for one day, and lets the user step a day back or forward
 * or pick a date on year, month and day wheels. onCreate runs initData, which reads the session
 * and class from preferences and takes today's date, and then initView, which builds the views.
 * onResume and every date change call loadMealReports, whose callback fills MealAdapter and
 * records the earliest allowed day in minDate. The fields date and currentDate hold the day on
 * show, while selectedYear, selectedMonth and selectedDay follow the wheels until OK copies them
 * into date. Tapping a row opens the class breakdown for that meal and day.
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread.ResultCallback;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.DateRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.wheelview.NumericWheelAdapter;
import com.zalveno.ztteacher.wheelview.WheelChangeListener;
import com.zalveno.ztteacher.wheelview.WheelView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

//就餐汇报
public class MealReportsActivity extends CommonActivity {

    private String userId;//登录者id
    private String schoolId;//学校id
    private String authToken;//加密token
    private String timeSpan;
    private String userSecret;
    private String mobileSerialNumber;
    private List<Map> classList;//班级列表
    private String classId;//班级id
    private String className;//班级名

    private ImageButton backButton;
    //就餐报列表
    private ListView listView;
	/**
	 * Replaced on each successful load; the row click indexes it by position, so it must hold the
	 * same list the adapter was given.
	 */
	private List<Map> mealList;
	MealAdapter adapter;
	private LayoutInflater inflater;

    //日期选择
    private LinearLayout monthLayout; // 月选择View
    private TextView monthText = null; // 月选择显示文本
    private LinearLayout wheelLayout;
    private TextView wheelCancel,wheelOk;//滚轮相关
    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;

    // 日期
    private int year = 0;
    private int month = 0;
    private int day = 0;
    private String date = "";
    private String currentDate = "";
    /**
     * Upper bound for goNextMonth, fixed to the day initData ran, in zero-padded yyyy-MM-dd form.
     */
    private String today = "";
    /**
     * Lower bound for goPrevMonth, set from the server's leftDay after each successful load.
     */
    private String minDate = "";

    // 选中的系统时间
    private int selectedYear = 2000;
    private int selectedMonth = 1;
    private int selectedDay = 1;
    /**
     * Caches the four TextViews of a row so recycled rows skip findViewById.
     */
    class ViewHolder{
    	TextView tvMealName;
    	TextView tvAllCount;
    	TextView tvHalalCount;
    	TextView tvOtherCount;
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_meal_reports);
        // initData must run first, because initView writes year, month and day into monthText.
        initData();
        initView();
    }

    @Override
    public void initData() {
        super.initData();

        userId = prefs.getString(PreferenceKeys.userId, "");
        schoolId = prefs.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = prefs.getString(PreferenceKeys.mobileSerialNumber, "");

        HashToken hashToken = new HashToken();
        authToken = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
        userSecret = hashToken.getToken();

        // Reads the list held by MainActivity at the saved classTag index, default 0; an empty
        // list or an index past its end leaves classId and className unset.
        classList = MainActivity.classList;
        int index = prefs.getInt(PreferenceKeys.classTag,0);

        if (index >= 0 && index < classList.size()) {
            classId = MapUtil.getStringOrEmpty(classList.get(index), "classID");
            className = MapUtil.getStringOrEmpty(classList.get(index), "className");
        }

        Date sysDate = new Date();
        //获取当前天日期
        date = new SimpleDateFormat("yyyy-MM-dd").format(sysDate);

        currentDate = date;
        // For "2024-03-05" this gives year 2024, month 3, day 5, while today keeps the padded text
        // "2024-03-05".
        year = Integer.parseInt(date.split("-")[0]);// 年份
        month = Integer.parseInt(date.split("-")[1]);// 月份
        day = Integer.parseInt(date.split("-")[2]);// 天
        today = date.split("-")[0] + "-" + date.split("-")[1] + "-" + date.split("-")[2];// 当前时间
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on first start and again on every return to the screen, reloading whichever day
        // date holds.
        loadMealReports(date);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void initView() {
        super.initView();

        setTitleBackOnly(getResources().getString(R.string.home_NumberOfDiners));

        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.lv_meal_reports);
        inflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        adapter =new MealAdapter(activity);

        monthLayout = (LinearLayout) findViewById(R.id.ll_month);
        monthLayout.setOnClickListener(this);
        monthText = (TextView) findViewById(R.id.tv_month);
        monthText.setText(year + "-" + month + "-" + day);

        findViewById(R.id.btn_prev_month).setOnClickListener(this);
        findViewById(R.id.btn_next_month).setOnClickListener(this);
        //listview子项点击事件--跳转
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
            	// Passes the tapped meal's map and the day on show, so the next screen reports the
            	// same day.
            	MealClassReportsActivity.start(activity, mealList.get(position),currentDate);
            }
      });

        wheelLayout = (LinearLayout) findViewById(R.id.ll_wheelView);
        // createDatePicker inflates through inflater, so inflater must be assigned above this line.
        wheelLayout.addView(createDatePicker());
        wheelCancel = (TextView) findViewById(R.id.tv_wheelview_cancel);
        wheelCancel.setOnClickListener(this);
        wheelOk = (TextView) findViewById(R.id.tv_wheelview_ok);
        wheelOk.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_bar_back:
                finish();
                break;
            case R.id.btn_prev_month:
                goPrevMonth(currentDate);
                break;
            case R.id.btn_next_month:
                goNextMonth(currentDate);
                break;
            case R.id.ll_month:
                // 显示滚轮
                wheelLayout.setVisibility(View.VISIBLE);
                break;

            case R.id.tv_wheelview_cancel:
                // 隐藏滚轮
                wheelLayout.setVisibility(View.GONE);
                break;

            case R.id.tv_wheelview_ok:
                wheelLayout.setVisibility(View.GONE);
                // Built from unpadded ints, so picking March 5 gives "2024-3-5", unlike the padded
                // form initData produces.
                date = selectedYear + "-" + selectedMonth + "-" + selectedDay;
                currentDate = date;
                monthText.setText(date);
                loadMealReports(date);
                break;
        }
    }
    /**
     * 上一天
     */
    private void goPrevMonth(String currentDate) {
        // The parameter shadows the field, so the new day is written through this.currentDate;
        // stepping back only happens while the shown day is after minDate.
        if (DateUtil.compareDates(currentDate, minDate) > 0) {
            date = DateUtil.previousDay(currentDate);
            this.currentDate = date;

            year = Integer.parseInt(date.split("-")[0]);// 年份
            month = Integer.parseInt(date.split("-")[1]);// 月份
            day = Integer.parseInt(date.split("-")[2]);// 天
            monthText.setText(year + "-" + month + "-" + day);
            loadMealReports(date);
        } else {
            ToastUtils.showLong(activity, "无更早数据");
        }
    }

    /**
     * 下一天
     */
    private void goNextMonth(String currentDate) {
        // Moves forward only while the shown day is before today, so the newest reachable day is
        // today.
        if (DateUtil.compareDates(currentDate, today) < 0) {
            date = DateUtil.nextDay(currentDate);
            this.currentDate = date;

            year = Integer.parseInt(date.split("-")[0]);// 年份
            month = Integer.parseInt(date.split("-")[1]);// 月份
            day = Integer.parseInt(date.split("-")[2]);// 天
            monthText.setText(year + "-" + month + "-" + day);
            loadMealReports(date);
        } else {
            ToastUtils.showLong(activity, "还没有明日就餐汇报");
        }
    }
    @Override
    public void initEvents() {
        super.initEvents();
    }

	private void loadMealReports(String date) {

        // Each load sends the same session values read in initData, with the requested day as the
        // only thing that changes.
        DateRequest request = new DateRequest(userId, schoolId, authToken, date, timeSpan, userSecret, mobileSerialNumber);

        new RequestTask(activity,request, new ResultCallback<String>() {
            @Override
            public void accept(String result) {
                // The status is read before the check so that the "-11" branch below can test it
                // when checkStatus fails.
                Map resultMap = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                String status = MapUtil.getStringOrEmpty(resultMap, "status");
                try {
                    if (HttpApi.checkStatus(resultMap)) {
                        // The data list becomes both mealList and the adapter's items, and the
                        // adapter is set again so the ListView rebuilds its rows.
                        List<Map> jsonMealList = MapUtil.normalizeList((List) resultMap.get("data"));
                        mealList=jsonMealList;

                        adapter.setItems(mealList);
                        listView.setAdapter(adapter);

                        minDate = MapUtil.getStringOrEmpty(resultMap, "leftDay");
                        // With no leftDay the floor falls back to 2000-01-01, which matches the
                        // first year on the year wheel.
                        if ("".equals(minDate) || minDate == null) {
                            minDate = "2000-01-01";
                        }
                        else {
                            // Keeps only the first three dash-separated parts, dropping anything
                            // after a third dash.
                            minDate = minDate.split("-")[0] + "-" + minDate.split("-")[1] + "-" + minDate.split("-")[2];
                        }
                    } else if ("-11".equals(status)) {
                        ActivityNavigator.showLoginElsewhereDialog(activity, resultMap);
                    } else {
                        ToastUtils.showLong(activity, "获取就餐汇报列表失败");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, true).start();
	} 

    /**
     * 显示滚轮
     *
     * @return 年月日滚轮视图
     */
    private View createDatePicker() {
        Calendar c = Calendar.getInstance();
        // 获取当前年份,月份,日期
        int curYear = c.get(Calendar.YEAR);
        int curMonth = c.get(Calendar.MONTH) + 1;
        int curDay = c.get(Calendar.DAY_OF_MONTH);
        View yearMonthDay = inflater.inflate(R.layout.wheel_date_picker,
                null);
        yearWheel = (WheelView) yearMonthDay.findViewById(R.id.year);
        // 年份最小2000年
        NumericWheelAdapter numericWheelAdapter1 = new NumericWheelAdapter(2000, curYear);
        yearWheel.setAdapter(numericWheelAdapter1);
        yearWheel.setLabel("年");
        yearWheel.setCyclic(true);
        yearWheel.addScrollListener(wheelListener);

        monthWheel = (WheelView) yearMonthDay.findViewById(R.id.month);
        NumericWheelAdapter numericWheelAdapter2 = new NumericWheelAdapter(1, 12, "%02d");
        monthWheel.setAdapter(numericWheelAdapter2);
        monthWheel.setLabel("月");
        monthWheel.setCyclic(true);
        monthWheel.addScrollListener(wheelListener);

        dayWheel = (WheelView) yearMonthDay.findViewById(R.id.day);
        // Sets the day wheel's range for the current month and seeds selectedYear and
        // selectedMonth before any scroll happens.
        updateDayWheel(curYear, curMonth);
        dayWheel.setLabel("日");
        dayWheel.setCyclic(true);
        dayWheel.addScrollListener(wheelListener);

        yearWheel.setCurrentItem(curYear - 2000);
        monthWheel.setCurrentItem(curMonth - 1);
        // Items are zero-based, so day 5 is item 4 and March is item 2.
        dayWheel.setCurrentItem(curDay - 1);
        // updateDayWheel ran before the day item was set and read item 0 then, so selectedDay is
        // corrected here.
        selectedDay = curDay;

        return yearMonthDay;
    }

    /**
     * Treats any year divisible by 4 as a leap year; for example (2024, 2) gives 29 and (2023, 2)
     * gives 28. Months 4, 6, 9 and 11, and any value outside 1 to 12, fall to the default of 30.
     */
    private int daysInMonth(int y, int m) {
        int d = 0;
        int normalYear = y % 4;
        boolean run = false;
        if (normalYear == 0) {
            // 闰年
            run = true;
        } else {
            // 平年
            run = false;
        }
        switch (m) {
            case 1:
                d = 31;
                break;
            case 2:
                d = run ? 29 : 28;
                break;
            case 3:
                d = 31;
                break;
            case 5:
                d = 31;
                break;
            case 7:
                d = 31;
                break;
            case 8:
                d = 31;
                break;
            case 10:
                d = 31;
                break;
            case 12:
                d = 31;
                break;
            default:
                d = 30;
                break;
        }
        return d;
    }

    /**
     * 滚动中监听
     */
    WheelChangeListener wheelListener = new WheelChangeListener() {
        @Override
        public void onScrollStart(WheelView wheel) {
        }

        @Override
        public void onScrollEnd(WheelView wheel) {
            // 拖动停止
            int year0 = yearWheel.getCurrentItem() + 2000;// 年
            int month0 = monthWheel.getCurrentItem() + 1;// 月
            updateDayWheel(year0, month0);
        }

    };

    private void updateDayWheel(int year0, int month0) {
        // Replacing the adapter keeps the day range valid for the month, for example 1 to 30 for
        // April or 1 to 29 for February 2024.
        NumericWheelAdapter adapter3 = new NumericWheelAdapter(1, daysInMonth(year0, month0), "%02d");
        dayWheel.setAdapter(adapter3);

        selectedYear = year0;
        selectedMonth = month0;
        // Reads the day after the new adapter is set, so it reflects whatever item the wheel holds
        // once resized.
        selectedDay = dayWheel.getCurrentItem() + 1;
    }
    //就餐报listview数据适配器
	class MealAdapter extends MapListAdapter {

		public MealAdapter(Context context) {
			super(context);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.meal_reports_list_item,null);
				holder=new ViewHolder();
				holder.tvMealName=(TextView) convertView.findViewById(R.id.tv_meal_name);
				holder.tvAllCount=(TextView) convertView.findViewById(R.id.tv_meal_all_count);
				holder.tvHalalCount=(TextView) convertView.findViewById(R.id.tv_meal_qingzhen_count);
				holder.tvOtherCount=(TextView) convertView.findViewById(R.id.tv_meal_feiqingzhen_count);

				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			
			// Even rows are white and odd rows light grey, chosen by position so that recycled
			// views are recoloured each time.
			if(position%2==0){
				convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
			}else{
				convertView.setBackgroundColor(Color.parseColor("#EEEEEE"));
			}	
			// Each row shows the meal name, the total, and the halal and other counts from its
			// map, using an empty string for a missing key.
			holder.tvMealName.setText(MapUtil.getStringOrEmpty(items.get(position),"name"));//供餐名
			holder.tvAllCount.setText(MapUtil.getStringOrEmpty(items.get(position),"total"));//全部
			holder.tvHalalCount.setText(MapUtil.getStringOrEmpty(items.get(position),"halalfood"));//清真
			holder.tvOtherCount.setText(MapUtil.getStringOrEmpty(items.get(position), "other"));//非清真
			
			return convertView;
		}
		
	}
    
     
}
