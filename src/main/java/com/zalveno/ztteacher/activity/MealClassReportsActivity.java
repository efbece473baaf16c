/*
 * Shows one meal's per-class report for a single day, with totals for all, halal and other meals,
 * and lets the user change the day, the meal type and the meal. The date arrives in the intent as
 * publicDay and the meal as a serialized data map; initData parses both before initView builds the
 * views, so onCreate must keep that order. Each accepted change (prev/next day, the wheel picker's
 * ok, the type spinner or the pull-down meal list) updates shared fields such as currentDate,
 * mealType or mealId and then calls loadReports. loadReports refills the class list, the counts,
 * the title and earliestDate from the response, and onResume calls it again whenever the screen
 * returns to the foreground.
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalveno.ztteacher.App;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.MealRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.wheelview.NumericWheelAdapter;
import com.zalveno.ztteacher.wheelview.WheelChangeListener;
import com.zalveno.ztteacher.wheelview.WheelView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 就餐汇报详情
 */
public class MealClassReportsActivity extends CommonActivity {
    private ImageButton backButton;
    private ImageView pullDownButton;
    private TextView allCountText, halalCountText, otherCountText;
    private LinearLayout typeLayout;
    private Spinner typeSpinner;
    private ListView reportListView;
    /**
     * Replaced by a new adapter each time a pull-down popup is built, so it only ever backs the
     * most recent popup.
     */
    private PullDownAdapter pullDownAdapter;
    ClassReportAdapter classAdapter;
    /**
     * Both are taken from the latest successful response and stay null until the first one
     * arrives; they are passed unchanged to the detail screen and the pull-down popup.
     */
    private List<Map> classList, mealSetList;
    private LayoutInflater inflater;
    private LinearLayout monthLayout;
    private TextView monthText =null;
    /**
     * Integer copy of currentDate used for the header text, which is therefore not zero padded:
     * "2024-03-05" is shown as "2024-3-5".
     */
    private int year= 0, month = 0, day = 0;
    /**
     * currentDate and selectedDate are always assigned together; today is formatted yyyy-MM-dd,
     * and earliestDate stays empty until a response supplies leftDay or the fallback.
     */
    private String currentDate = "", selectedDate="",today="",earliestDate="";
    private int mealType = 0; //餐类型 0:全(默认) 1:非清真 2:清真(选择状态)
    private Map reportData;
    private String userId, schoolId, appType, mealId, mealName, appKey, timeSpan, mobileSerialNumber;
    /**
     * Index of mealId inside mealSetList, recomputed after each load; if no entry matches, the
     * previous index is kept.
     */
    private int selectedMealIndex = 0;
    /**
     * Order matters: the spinner position is stored directly as mealType and sent to the server,
     * so index 0, 1, 2 must line up with the type codes.
     */
    private static final String[] typeNames = {"类型(全)","类型(非)","类型(清)"};
    /**
     * Defaults only; createDatePicker overwrites all three with the device's current date before
     * the picker can be shown.
     */
    private int pickedYear = 2000,pickedMonth = 1,pickedDay=1;
    private LinearLayout wheelViewLayout;
    private TextView  wheelCancelText,wheelOkText;
    private WheelView yearWheel,monthWheel,dayWheel;
    private ArrayAdapter<String> typeAdapter;

    /**
     * 就餐汇报详情页面，供外部调用
     */
    public static void start(Context context, Map data,String time) {
        Intent starter = new Intent(context, MealClassReportsActivity.class);
        // The cast requires the map to be Serializable at runtime, otherwise it throws
        // ClassCastException; publicDay must be a dash-separated date because initData splits it.
        starter.putExtra("data", (Serializable) data);
        starter.putExtra("publicDay",time);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meal_class_reports);
        // initData must run first because initView writes year, month and day into the header.
        initData();
        initView();
    }

    /**
     * 初始化参数
     */
    @Override
    public void initData() {
        super.initData();
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode(); //校园ID
        appKey = hashToken.getToken();    //角色

        timeSpan = hashToken.getDateStamp(); //用户编码(登录账号)

        //获取当前时间
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        today = simpleDateFormat.format(date);
        // Precondition: publicDay needs at least three dash-separated numeric parts, otherwise the
        // split indexing or parseInt below throws and the screen fails to start.
        currentDate = getIntent().getStringExtra("publicDay");
        selectedDate = currentDate;
        // Example: "2024-03-05" gives year 2024, month 3, day 5; parseInt drops the leading zeros.
        year = Integer.parseInt(currentDate.split("-")[0]);
        month = (Integer.parseInt(currentDate.split("-")[1]));
        day = Integer.parseInt(currentDate.split("-")[2]);

        // Initial meal; mealId and mealName are later replaced when another meal is picked from
        // the pull-down list.
        reportData = (Map) getIntent().getSerializableExtra("data");
        mealId = MapUtil.getStringOrEmpty(reportData,"mid");
        mealName = MapUtil.getStringOrEmpty(reportData, "name");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate also refreshes the data after returning from the
        // detail screen.
        loadReports(currentDate);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 初始化view
     */
    @Override
    public void initView() {
        super.initView();
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(this);
        pullDownButton = (ImageView) findViewById(R.id.title_bar_pull_down);
        pullDownButton.setOnClickListener(this);
        allCountText = (TextView) findViewById(R.id.tv_all_count);
        halalCountText = (TextView) findViewById(R.id.tv_qingzhen_count);
        otherCountText = (TextView) findViewById(R.id.tv_feiqingzhen_count);
        typeLayout = (LinearLayout) findViewById(R.id.ll_type);
        typeSpinner = (Spinner) findViewById(R.id.sp_type);

        //Spinner数据设置
        typeAdapter = new ArrayAdapter<>(this, com.zalveno.ztteacher.R.layout.simple_spinner_item_meal, typeNames);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setOnItemSelectedListener(new TypeSelectedListener());
        typeSpinner.setVisibility(View.VISIBLE);

        reportListView = (ListView) findViewById(R.id.lv_meal_class_reports);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The adapter is only attached to the list inside the success branch of loadReports, so
        // the list stays empty until a response arrives.
        classAdapter = new ClassReportAdapter(activity);
        monthLayout = (LinearLayout) findViewById(R.id.ll_month);
        monthLayout.setOnClickListener(this);
        monthText = (TextView) findViewById(R.id.tv_month);
        // Shows the incoming publicDay, while the wheel picker below starts at the device's
        // current date.
        monthText.setText(year+"-"+month+"-"+day);
        findViewById(R.id.btn_prev_month).setOnClickListener(this);
        findViewById(R.id.btn_next_month).setOnClickListener(this);

        reportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /**
             * 点击某项汇报后的页面跳转
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //跳转界面
                MealReportsDetailActivity.start(activity, classList, position, mealSetList, selectedMealIndex, currentDate);

            }
        });
        wheelViewLayout = (LinearLayout) findViewById(R.id.ll_wheelView);
        // The picker is built once and its container is only toggled visible or gone by the month
        // layout and the cancel/ok texts.
        wheelViewLayout.addView(createDatePicker());
        wheelCancelText = (TextView) findViewById(R.id.tv_wheelview_cancel);
        wheelCancelText.setOnClickListener(this);
        wheelOkText = (TextView) findViewById(R.id.tv_wheelview_ok);
        wheelOkText.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_back://返回
                finish();
                break;
            case R.id.btn_prev_month://上一天

                // Both prev and next pass selectedDate, which always equals currentDate, and rely
                // on DateUtil for the bounds check and the day step.
                goPrevMonth(selectedDate);
                break;

            case R.id.btn_next_month://下一天

                goNextMonth(selectedDate);
                break;
            case R.id.title_bar_pull_down://下拉

                // The popup lists the meals from the last response and shows itself from its own
                // constructor, so no reference needs to be kept.
                new PullDownPopupWindow(activity, pullDownButton, mealSetList);
                break;
            case R.id.ll_month:
                wheelViewLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.tv_wheelview_cancel:
                wheelViewLayout.setVisibility(View.GONE);
                break;
            case R.id.tv_wheelview_ok:
                wheelViewLayout.setVisibility(View.GONE);
                // Built from the picker values without zero padding, e.g. 2024, 3 and 5 become
                // "2024-3-5", the same form the header uses.
                currentDate = pickedYear+"-"+pickedMonth+"-"+pickedDay;
                selectedDate = currentDate;
                monthText.setText(currentDate);
                loadReports(currentDate);
                break;

            default:
        }
    }

    /**
     * 前一天
     */
    private void goPrevMonth(String selectedDate) {
        // Only steps back while the selected day compares later than earliestDate, which the last
        // response set from leftDay or to "2000-01-01".
        if (DateUtil.compareDates(selectedDate,earliestDate) > 0){
            // Fields, header and reload are updated in the same order as in goNextMonth so the
            // request always uses the new day.
            currentDate = DateUtil.getPreDate(selectedDate);
            this.selectedDate = currentDate;
            year = Integer.parseInt(currentDate.split("-")[0]);
            month = (Integer.parseInt(currentDate.split("-")[1]));
            day = Integer.parseInt(currentDate.split("-")[2]);
            monthText.setText(year + "-" + month + "-" + day);
            loadReports(currentDate);
        }else {
            ToastUtils.showLong(activity,"无更早数据");
        }
    }

    /**
     * 后一天
     */
    private void goNextMonth(String selectedDate){
        // Only steps forward while the selected day compares earlier than today, so the newest
        // reachable day is today.
        if (DateUtil.compareDates(selectedDate,today) < 0) {
            currentDate = DateUtil.getNextDate(selectedDate);
            this.selectedDate = currentDate;
            year = Integer.parseInt(currentDate.split("-")[0]);
            month = (Integer.parseInt(currentDate.split("-")[1]));
            day = Integer.parseInt(currentDate.split("-")[2]);
            monthText.setText(year + "-" + month + "-" + day);
            loadReports(currentDate);

        } else {
            ToastUtils.showLong(activity, "还没有明日就餐汇报");
        }
    }

    @Override
    public void initEvents() {
        super.initEvents();

    }

    /**
     * 加载汇报详情
     */
    private void loadReports(String menuDate) {
        // The request carries the current meal id, the spinner's mealType and the requested day,
        // so any of those must be set before calling this method.
        new RequestTask(activity, new MealRequest(userId, schoolId, appType, mealId, mealType, menuDate, appKey, timeSpan, mobileSerialNumber),
                new HttpRequestThread.ResultCallback<String>() {
                    @Override
                    public void accept(String reportModel) {
                        // The raw response is parsed into a Map; status is read separately so the
                        // failure branches can tell a session problem from other errors.
                        Map reportMap = JsonUtils.fromJsonWithClassDefault(reportModel, Map.class);
                        String status = MapUtil.getStringOrEmpty(reportMap, "status");
                        try {
                            if (HttpApi.checkStatus(reportMap)) {
                                // The data map is normalized before reading classlist, mealsetyes,
                                // count and leftDay from it.
                                Map mapData = MapUtil.normalizeMap((Map) reportMap.get("data"));
                                classList = MapUtil.normalizeList((List) mapData.get("classlist"));
                                classAdapter.setItems(classList);
                                // Setting the adapter again after setItems attaches it on the
                                // first load and redraws rows on later ones.
                                reportListView.setAdapter(classAdapter);
                                //获取选择的餐的Id
                                mealSetList = MapUtil.normalizeList((List) mapData.get("mealsetyes"));
                                // Finds the position of the current meal so the pull-down can
                                // highlight it and the detail screen gets the matching index; the
                                // first match wins.
                                for (int i = 0; i < mealSetList.size(); i++) {
                                    String mealIdOther = MapUtil.getStringOrEmpty(mealSetList.get(i), "mid");
                                    if (mealId.equals(mealIdOther)) {
                                        selectedMealIndex = i;
                                        break;
                                    }
                                }
                                // One meal gets a plain back title, several get a title with the
                                // pull-down arrow; an empty list leaves the title untouched.
                                if (mealSetList.size() == 1) {
                                    setTitleBackOnly(mealName);
                                }
                                if (mealSetList.size() > 1) {
                                    setTitleBackPullDown(mealName);
                                }

                                // The three counters are shown exactly as the server sends them,
                                // as text.
                                Map countMap = MapUtil.normalizeMap((Map) mapData.get("count"));
                                allCountText.setText(MapUtil.getStringOrEmpty(countMap, "total"));
                                halalCountText.setText(MapUtil.getStringOrEmpty(countMap, "halalfood"));
                                otherCountText.setText(MapUtil.getStringOrEmpty(countMap, "other"));
                                // earliestDate is the lower bound used by goPrevMonth.
                                earliestDate = MapUtil.getStringOrEmpty(mapData,"leftDay");
                                if (!"".equals(earliestDate)&& earliestDate !=null){
                                    // Keeps only the first three dash-separated parts, so
                                    // "2024-03-01" stays unchanged and any extra dash-separated
                                    // suffix is dropped.
                                    earliestDate = earliestDate.split("-")[0]+"-"+earliestDate.split("-")[1] +"-"+ earliestDate.split("-")[2];
                                }else {
                                    // With no leftDay from the server, stepping back is allowed
                                    // down to this fixed date.
                                    earliestDate = "2000-01-01";
                                }
                                // Leaves the callback after a successful update so nothing below
                                // runs.
                                return;
                            } else if ("-11".equals(status)) {
                                //登录异常
                                ActivityNavigator.showLoginElsewhereDialog(activity, reportMap);
                            } else {
                                // Any other failed status only shows a toast and leaves the
                                // previous list, counts and earliestDate in place.
                                ToastUtils.showLong(activity, "获取就餐汇报列表失败");
                            }
                        } catch (Exception e) {
                            // Parsing or view errors inside the callback are printed and
                            // swallowed, so a bad response leaves the screen as it was.
                            e.printStackTrace();
                        }
                    }
                }, true).start();

    }

    /**
     * Spinner内部类
     */
    class TypeSelectedListener implements Spinner.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Position 0, 1 or 2 becomes the type code sent to the server, then the same day is
            // reloaded.
            mealType = position;
            loadReports(currentDate);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * ListView的Adapter
     */
    class ClassReportAdapter extends MapListAdapter {

        public ClassReportAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ClassReportViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.meal_class_reports_list_item, null);
                holder = new ClassReportViewHolder();
                holder.classNameText = (TextView) convertView.findViewById(R.id.tv_class_name);
                holder.typeText = (TextView) convertView.findViewById(R.id.tv_type);
                holder.countText = (TextView) convertView.findViewById(R.id.tv_count);
                holder.submitterText = (TextView) convertView.findViewById(R.id.tv_submit_person);
                holder.submitTimeText = (TextView) convertView.findViewById(R.id.tv_submit_time);
                convertView.setTag(holder);
            } else {
                holder = (ClassReportViewHolder) convertView.getTag();
            }
            // Even rows are white and odd rows light grey, so rows alternate regardless of view
            // recycling.
            if (position % 2 == 0) {
                convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            } else {
                convertView.setBackgroundColor(Color.parseColor("#EEEEEE"));
            }
            holder.classNameText.setText(MapUtil.getStringOrEmpty(items.get(position), "classname"));
            // The type label comes from the activity-wide mealType rather than from the row data,
            // so every row shows the currently selected filter.
            if (mealType == 0) {
                holder.typeText.setText("全部");
            } else if (mealType == 1) {
                holder.typeText.setText("非清真餐");
            } else if (mealType == 2) {
                holder.typeText.setText("清真餐");
            }
            holder.countText.setText(MapUtil.getStringOrEmpty(items.get(position), "mealcount"));
            // A submittype of "2" shows a fixed auto-submission label; any other value shows the
            // submitter's name.
            if ("2".equals(MapUtil.getStringOrEmpty(items.get(position),"submittype"))) {
                holder.submitterText.setText("自动报送");
            } else {
                holder.submitterText.setText(MapUtil.getStringOrEmpty(items.get(position), "submitname"));
            }
            // Row fields are read with getStringOrEmpty, so missing keys display as empty text.
            holder.submitTimeText.setText(MapUtil.getStringOrEmpty(items.get(position), "submittime"));

            return convertView;
        }
    }

    /**
     * 就餐汇报列表项的ViewHolder
     */
    class ClassReportViewHolder {
        TextView classNameText;//班级名称
        TextView typeText;//就餐类型(全部、清真、非清真)
        TextView countText;//就餐人数
        TextView submitterText;//提交方式(自动上报、手动：提交人的姓名)
        TextView submitTimeText;//提交时间
    }

    /**
     * PullDownAdapter
     */
    private class PullDownAdapter extends MapListAdapter {
        public PullDownAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PullDownViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.pull_down_list_item, null);
                viewHolder = new PullDownViewHolder();
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.pull_down_list_item_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PullDownViewHolder) convertView.getTag();
            }
            // String concatenation turns whatever value is stored under name into display text.
            viewHolder.nameText.setText(items.get(position).get("name") + "");
            // The row matching selectedMealIndex uses the main color to mark the meal currently
            // shown.
            if (selectedMealIndex == position) {
                viewHolder.nameText.setTextColor(App.getAppInstance().getResources().getColor(R.color.main_color));
            } else {
                viewHolder.nameText.setTextColor(App.getAppInstance().getResources().getColor(R.color.content_text));
            }
            return convertView;
        }
    }

    /**
     * PullDownViewHolder
     */
    class PullDownViewHolder {
        TextView nameText;
    }

    /**
     * 下拉项
     */
    public class PullDownPopupWindow extends PopupWindow {
        public PullDownPopupWindow(Context context, View parent, List<Map> list) {

            View view = View.inflate(context, R.layout.pull_down_popupwindows, null);
            view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_ins));
            LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
            ll_popup.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_bottom_in_2));

            // The popup covers the whole window and is anchored to the bottom of the parent view.
            setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            setHeight(WindowManager.LayoutParams.MATCH_PARENT);
            setBackgroundDrawable(new BitmapDrawable());
            setFocusable(true);
            setOutsideTouchable(true);
            setContentView(view);
            showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            update();

            // Tapping the popup's container area closes it without changing the meal.
            ll_popup.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            ListView listView = (ListView) view.findViewById(R.id.pull_down_listview);
            // A fresh adapter is created for each popup and filled with the list passed in.
            pullDownAdapter = new PullDownAdapter(context);
            pullDownAdapter.setItems(list);
            listView.setAdapter(pullDownAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dismiss();
                    // Only mealId and mealName change here; selectedMealIndex is recomputed from
                    // the reload's response.
                    mealId = MapUtil.getStringOrEmpty(list.get(position),"mid");
                    mealName = MapUtil.getStringOrEmpty(list.get(position), "name");
                    loadReports(currentDate);
                }
            });
        }

    }

    /**
     * 自定义滚轮时间
     */
    private View createDatePicker() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero based, so adding one gives 1 to 12 as used by the month wheel and
        // daysInMonth.
        month = month +1;
        View dateView = inflater.inflate(R.layout.wheel_date_picker, null);
        // 年
        yearWheel = (WheelView) dateView.findViewById(R.id.year);
        // The year wheel spans 2000 through the current year, so a year maps to index year - 2000.
        yearWheel.setAdapter(new NumericWheelAdapter(2000, year));
        yearWheel.setLabel("年");
        yearWheel.setCyclic(true);
        yearWheel.addChangingListener(wheelChangeListener);
        // 月
        monthWheel = (WheelView) dateView.findViewById(R.id.month);
        monthWheel.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
        monthWheel.setLabel("月");
        monthWheel.setCyclic(true);
        monthWheel.addChangingListener(wheelChangeListener);
        // 日
        dayWheel = (WheelView) dateView.findViewById(R.id.day);
        // Fills the day wheel for the current month and records pickedYear and pickedMonth before
        // the wheels are positioned.
        updateDayWheel(year,month);
        dayWheel.setLabel("日");
        dayWheel.setCyclic(true);
        dayWheel.addChangingListener(wheelChangeListener);
        // Example: for 2024-03-15 the wheels are set to indices 24, 2 and 14.
        yearWheel.setCurrentItem(year - 2000);
        monthWheel.setCurrentItem(month - 1);
        dayWheel.setCurrentItem(day - 1);
        // updateDayWheel read the day before setCurrentItem moved the wheel, so the actual day is
        // stored here explicitly.
        pickedDay = day;
        return dateView;
    }

    private int daysInMonth(int year, int month) {
        // Treats every year divisible by 4 as a leap year, e.g. 2024 gives February 29 days and
        // 2023 gives 28.
        boolean leap = (year % 4 == 0);
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                return 31;
            case 2:
                return leap ? 29 : 28;
            default:
                // Covers April, June, September and November, and also any other value passed in.
                return 30;
        }
    }

    WheelChangeListener wheelChangeListener = new WheelChangeListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            // This reverses the index mapping used in createDatePicker: item + 2000 for the year and
            // item + 1 for the month.
            int currentYear = yearWheel.getCurrentItem() + 2000;
            int currentMonth = monthWheel.getCurrentItem() + 1;
            // Runs after any of the three wheels stops, so the day range and the picked values
            // stay in step with the year and month shown.
            updateDayWheel(currentYear,currentMonth);

        }
    };

    /**
     * This also stores the picked values after each scroll, so the ok button uses whatever was
     * recorded last, either at build time or after the last scroll.
     */
    private void updateDayWheel(int year, int month) {
        // The day range is rebuilt for the given month, e.g. 2023 and 2 give 1 to 28.
        dayWheel.setAdapter(new NumericWheelAdapter(1,
                daysInMonth(year, month), "%02d"));
        pickedYear = year;
        pickedMonth = month;
        // Taken from the day wheel's current index after the new range is set, so it is one-based
        // like the wheel's labels.
        pickedDay = dayWheel.getCurrentItem()+1;
    }
}
