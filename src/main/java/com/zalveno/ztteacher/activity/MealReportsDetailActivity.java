/*
 * Shows which students of one class take halal and non-halal meals for one meal and one day, and
 * lets the user change the class, meal and day. The launcher passes class and meal lists, starting
 * indexes and a date. initData turns these into the current class id, meal id and selected date,
 * and initView binds the title bar, the date bar, two photo grids and a hidden wheel date picker.
 * Every change of class, meal or date ends in loadMeals, which requests that day's data and
 * redraws both grids through showMealLists. Stepping by day is bounded by today and by the
 * earliest day given in the last successful response.
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalveno.ztteacher.App;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.adapter.ParentGridAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ClassDayMealRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.ParentGridView;
import com.zalveno.ztteacher.wheelview.NumericWheelAdapter;
import com.zalveno.ztteacher.wheelview.WheelChangeListener;
import com.zalveno.ztteacher.wheelview.WheelView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MealReportsDetailActivity extends CommonActivity {

  private String userId;
  private String schoolId;
  private String appType;
  private String appKey;
  private String timeSpan;
  private String mobileSerialNumber;

  private ImageButton titleBackButton;
  private LinearLayout classPullDown;
  private TextView titleClassText;
  private ClassAdapter classAdapter;

  private LinearLayout mealPullDown;
  private TextView titleMealText;
  private MealAdapter mealAdapter;

  private LinearLayout monthLayout;
  private TextView monthText = null;
  /**
   * Parts of the date set by initData and by the day buttons but not by the picker; they only
   * build the date bar text.
   */
  private int selectedYear=0;
  private int selectedMonth=0;
  private int selectedDay=0;
  /**
   * selectedDate is the date sent to the server, and currentDate is set with it everywhere and is
   * the base for day stepping.
   */
  private String selectedDate = "";
  private String currentDate = "";
  private String todayDate = ""; // 默认今天的日期
  private String earliestDate = ""; // 当前班级最早多少天之前的数据

  private TextView halalLabel;
  private TextView noHalalLabel;
  private ParentGridAdapter photoAdapter;
  private ParentGridView halalGrid;
  private ParentGridView noHalalGrid;
  private List<Map> nonHalalList = new ArrayList<>();
  private List<Map> halalList = new ArrayList<>();

  private LinearLayout wheelContainer;
  private WheelView yearWheel;
  private WheelView monthWheel;
  private WheelView dayWheel;
  private TextView wheelCancelButton;
  private TextView wheelOkButton;
  /**
   * These are the values the picker's OK button turns into a date; createDatePicker replaces these
   * defaults before the picker can be shown.
   */
  private int pickedYear = 2000;
  private int pickedMonth = 1;
  private int pickedDay = 1;

  private List<Map> classList = new ArrayList<>();
  private String classId;
  private String className;
  /**
   * This is the index into classList of the highlighted class, kept in step with classId and
   * className.
   */
  private int classIndex = 0;

  private List<Map> mealList = new ArrayList<>();
  private String mealId;
  private String mealName;
  /**
   * This is the index into mealList of the highlighted meal, kept in step with mealId and
   * mealName.
   */
  private int mealIndex = 0;

  /**
   * Both lists are packed as Serializable extras, and the meal list goes under the key
   * "mealsetyes", which initData reads back, so both sides must change together. publicDay must be
   * a dash-separated date such as "2024-03-05", and both indexes must point into their lists, or
   * initData throws.
   */
  public static void start(Context context,List<Map> classList,Integer classIndex, List<Map> meals,Integer mealIndex,String publicDay) {
    Intent intent = new Intent(context, MealReportsDetailActivity.class);
    intent.putExtra("classList",(Serializable)classList);
    intent.putExtra("classIndex",classIndex);
    intent.putExtra("mealsetyes",(Serializable)meals);
    intent.putExtra("mealIndex",mealIndex);
    intent.putExtra("publicDay",publicDay);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_meal_reports_detail);
    // initData must run before initView, since initView writes className, mealName and the parsed
    // date into the title and the date bar.
    initData();
    initView();
  }

  @Override
  public void initData() {
    super.initData();
    userId = preferences.getString(PreferenceKeys.userId, "");
    schoolId = preferences.getString(PreferenceKeys.schoolId, "");
    mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");

    // Platform code, token and date stamp are taken once here and sent with every request for the
    // life of the activity.
    HashToken hashToken = new HashToken();
    appType = hashToken.getPlatformCode();
    appKey = hashToken.getToken();
    timeSpan = hashToken.getDateStamp();

    // 默认今天的日期
    Date date = new Date();
    // todayDate is zero-padded, e.g. "2024-03-05", and is the upper bound for stepping forward in
    // showNextDay.
    todayDate = new SimpleDateFormat("yyyy-MM-dd").format(date);


    selectedDate=getIntent().getStringExtra("publicDay");
    currentDate = selectedDate;
    // publicDay is split on dashes, so "2024-03-05" gives year 2024, month 3 and day 5; a date
    // with fewer than three numeric parts throws here.
    selectedYear=Integer.parseInt(selectedDate.split("-")[0]);
    selectedMonth=Integer.parseInt(selectedDate.split("-")[1]);
    selectedDay=Integer.parseInt(selectedDate.split("-")[2]);

    // 班级信息列表
    classList = (List) getIntent().getSerializableExtra("classList");
    classIndex = getIntent().getIntExtra("classIndex",0);
    // An empty list or an index past its end throws here; the classId and mealId read below go
    // into every request.
    classId = MapUtil.getStringOrEmpty(classList.get(classIndex), "classid");
    className = MapUtil.getStringOrEmpty(classList.get(classIndex), "classname");

    // 食谱信息列表
    mealList = (List) getIntent().getSerializableExtra("mealsetyes");
    mealIndex = getIntent().getIntExtra("mealIndex",0);
    mealId = MapUtil.getStringOrEmpty(mealList.get(mealIndex), "mid");
    mealName = MapUtil.getStringOrEmpty(mealList.get(mealIndex), "name");

  }

  @Override
  protected void onResume() {
    // This runs after initView on first start and again on every return to the screen, so the
    // grids are fetched anew each time.
    super.onResume();
    // 加载当前班级所选日期的就餐记录信息
    loadMeals(selectedDate);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void initView() {
    super.initView();

    titleBackButton = (ImageButton) findViewById(R.id.title_bar_back);
    titleBackButton.setOnClickListener(this);

    // 标题栏部分：班级下拉框
    classPullDown = (LinearLayout) findViewById(R.id.class_pull_down);
    classPullDown.setOnClickListener(this);
    titleClassText = (TextView) findViewById(R.id.title_bar_class);
    titleClassText.setText(className); // 设置标题栏初始值

    mealPullDown = (LinearLayout) findViewById(R.id.meal_pull_down);
    mealPullDown.setOnClickListener(this);
    titleMealText = (TextView) findViewById(R.id.title_bar_meal);
    titleMealText.setText(mealName);

    monthLayout = (LinearLayout) findViewById(R.id.ll_month);
    monthLayout.setOnClickListener(this);

    // 时间部分：设置初始时间
    monthText = (TextView) findViewById(R.id.tv_month);
    // The date is shown unpadded, so "2024-03-05" appears as "2024-3-5".
    monthText.setText(selectedYear+"-"+selectedMonth+"-"+selectedDay);

    findViewById(R.id.btn_prev_month).setOnClickListener(this);
    findViewById(R.id.btn_next_month).setOnClickListener(this);

    // 汇报详情案例
    halalLabel = (TextView) findViewById(R.id.tv_is_qingzhen);
    halalGrid = (ParentGridView) findViewById(R.id.is_qingzhen_gridview);
    noHalalLabel = (TextView) findViewById(R.id.tv_no_qingzhen);
    noHalalGrid = (ParentGridView) findViewById(R.id.no_qingzhen_gridview);

    // 日期选择器
    wheelContainer = (LinearLayout) findViewById(R.id.ll_wheelView);
    // The picker view is built once and stays in the layout; onClick only switches its container
    // between visible and gone.
    wheelContainer.addView(createDatePicker()); // 动态加载日期选择器

    wheelCancelButton = (TextView) findViewById(R.id.tv_wheelview_cancel);
    wheelCancelButton.setOnClickListener(this);
    wheelOkButton = (TextView) findViewById(R.id.tv_wheelview_ok);
    wheelOkButton.setOnClickListener(this);
  }

  private void loadMeals(final String selectedDate) {

    // The request is built from the current userId, schoolId, classId, mealId and token fields, so
    // callers pass only the date, and fields changed before the call are sent with it.
    new RequestTask(activity,
        new ClassDayMealRequest(userId, schoolId, classId, selectedDate, appType, mealId, appKey,
            timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
      @Override
      public void accept(String json) {
        Map map = JsonUtils.fromJsonWithClassDefault(json, Map.class);
        String status = MapUtil.getStringOrEmpty(map, "status");

        try {
          if (HttpApi.checkStatus(map)) {

            // On success both lists are replaced as a whole and redrawn; on a failed status the
            // lists and grids are left untouched.
            halalList = MapUtil.normalizeList((List) map.get("halalfood")); // 清真餐学生信息集合
            nonHalalList = MapUtil.normalizeList((List) map.get("other")); // 普通餐学生信息集合

            showMealLists(halalList,nonHalalList); //  初始化汇报详情

            // 当前班级最早日期计算
            earliestDate = MapUtil.getStringOrEmpty(map, "leftDay");
            if ("".equals(earliestDate) || earliestDate == null) {
              earliestDate =  "2000-01-01";
            }else {

                earliestDate = earliestDate.split("-")[0] + "-" +
                    earliestDate.split("-")[1] + "-" +
                    earliestDate.split("-")[2];
            }

          } else if ("-11".equals(status)) {
            // Status "-11" is handled apart from the other failures and leads to the
            // login-elsewhere dialog instead of a toast.
            ActivityNavigator.showLoginElsewhereDialog(activity, map);
          } else {
            ToastUtils.showLong(activity, "获取就餐学生列表失败");
          }

        } catch (Exception e) {
          // Any exception in parsing or drawing is only printed and never shown to the user.
          e.printStackTrace();
        }
      }
    }, true).start();
  }

  /*
   * 方法名：showMealLists
   * 权限：private
   * 功能：就餐学生列表信息
   * @param halalList
   * @param nonHalalList
   * @return void
   */
  private void showMealLists(List<Map> halalList, List<Map> nonHalalList) {

    // Each label shows its count, e.g. three halal students give "清真餐(3人)". A list size is never
    // negative, so each grid gets a new adapter on every call, also when its list is empty, and
    // the previous day's photos are replaced. photoAdapter is left holding the non-halal adapter.
    halalLabel.setText("清真餐" + "(" + halalList.size() + "人)");
    if (halalList.size() >= 0) {
      photoAdapter = new ParentGridAdapter(activity, halalList, "PhotoUrl", "Name");
      halalGrid.setAdapter(photoAdapter);
    }

    noHalalLabel.setText("非清真餐" + "(" + nonHalalList.size() + "人)");
    if (nonHalalList.size() >= 0) {
      photoAdapter = new ParentGridAdapter(activity, nonHalalList, "PhotoUrl", "Name");
      noHalalGrid.setAdapter(photoAdapter);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.title_bar_back:
        finish();

        break;

      case R.id.btn_prev_month: // <-
        // Prev and next step from currentDate, so they go on from whichever date was last set by
        // initData, the picker or an earlier step.
        showPreviousDay(currentDate);
        break;
      case R.id.btn_next_month: // ->
        showNextDay(currentDate);
        break;

      case R.id.ll_month: // 弹出日期选择器
        wheelContainer.setVisibility(View.VISIBLE);
        break;

      case R.id.class_pull_down: // 弹出班级菜单列表
        // Each tap builds a new popup and adapter, and the row at classIndex is highlighted.
        new ClassPopupWindow(activity, classPullDown, classList);
        break;

      case R.id.meal_pull_down: // 弹出菜单列表
        new MealPopupWindow(activity, mealPullDown, mealList);
        break;

      case R.id.tv_wheelview_cancel:
        // Cancel hides the picker without touching the selected date; the picked fields keep their
        // scrolled values for the next OK.
        wheelContainer.setVisibility(View.GONE);
        break;

      case R.id.tv_wheelview_ok:
        wheelContainer.setVisibility(View.GONE);
        // pickedYear, pickedMonth and pickedDay are set when the picker is built and change in
        // updateDayWheel, which runs after any wheel finishes scrolling. The date is built unpadded, so 2024, 3 and 5 give
        // "2024-3-5".
        selectedDate = pickedYear + "-" + pickedMonth + "-" + pickedDay;
        currentDate = selectedDate;
        monthText.setText(selectedDate);
        loadMeals(selectedDate);
        break;

      default:
        break;
    }

  }

  /*
   * <- Previous
   * 针对当前选中的天查询
   * */
  private void showPreviousDay(String currentDate) {

    // The date moves back one day only while compareDates reports currentDate after earliestDate.
    // The new date is then split and shown unpadded, the same way initData parses publicDay.
    if (DateUtil.compareDates(currentDate, earliestDate) > 0) {

      selectedDate = DateUtil.previousDay(currentDate);
      this.currentDate = selectedDate;

      selectedYear=Integer.parseInt(selectedDate.split("-")[0]);
      selectedMonth=Integer.parseInt(selectedDate.split("-")[1]);
      selectedDay=Integer.parseInt(selectedDate.split("-")[2]);

      monthText.setText(selectedYear+"-"+selectedMonth+"-"+selectedDay);
      loadMeals(selectedDate);

    } else {
      ToastUtils.showLong(activity, "无更早数据");
    }
  }

  /*
   * Next ->
   * */
  private void showNextDay(String currentDate) {

    // Forward steps stop once currentDate is no longer before todayDate, so the latest day
    // reachable by stepping is today.
    if (DateUtil.compareDates(currentDate, todayDate) < 0) {

      selectedDate = DateUtil.nextDay(currentDate);
      this.currentDate = selectedDate;

      selectedYear=Integer.parseInt(selectedDate.split("-")[0]);
      selectedMonth=Integer.parseInt(selectedDate.split("-")[1]);
      selectedDay=Integer.parseInt(selectedDate.split("-")[2]);

      monthText.setText(selectedYear+"-"+selectedMonth+"-"+selectedDay);
      loadMeals(selectedDate);

    } else {
      ToastUtils.showLong(activity, "还没有明日就餐汇报");
    }
  }

  @Override
  public void initEvents() {
    super.initEvents();

  }



  /*
   * 方法名：createDatePicker
   * 权限：private
   * 功能：添加日期选择器
   * @return View
   */
  private View createDatePicker() {

    // The picker opens on the device's current date, not on selectedDate, so it doesn't follow the
    // date passed in or reached by stepping.
    Calendar c = Calendar.getInstance();
    int curYear = c.get(Calendar.YEAR);
    int curMonth = c.get(Calendar.MONTH) + 1; //通过Calendar算出的月数要+1
    int curDate = c.get(Calendar.DATE);

    View dateView = layoutInflater.inflate(R.layout.wheel_date_picker, null);

    // year
    yearWheel = (WheelView) dateView.findViewById(R.id.year);
    // Wheel items are offsets: the year item is year - 2000, the month item is month - 1 and the
    // day item is day - 1, so 2024-03-15 gives items 24, 2 and 14. onChangeFinished reverses the
    // same offsets.
    yearWheel.setAdapter(new NumericWheelAdapter(2000, curYear));
    yearWheel.setLabel("年");
    yearWheel.setCyclic(true);
    yearWheel.addChangeListener(wheelChangeListener);

    // month
    monthWheel = (WheelView) dateView.findViewById(R.id.month);
    monthWheel.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
    monthWheel.setLabel("月");
    monthWheel.setCyclic(true);
    monthWheel.addChangeListener(wheelChangeListener);

    // day
    dayWheel = (WheelView) dateView.findViewById(R.id.day);
    // This sizes the day wheel for the current month and sets pickedYear and pickedMonth; the
    // pickedDay it reads is overwritten below once the day item is set.
    updateDayWheel(curYear, curMonth);
    dayWheel.setLabel("日");
    dayWheel.setCyclic(true);
    dayWheel.addChangeListener(wheelChangeListener);

    // set current time
    yearWheel.setCurrentItem(curYear - 2000);
    monthWheel.setCurrentItem(curMonth - 1);
    dayWheel.setCurrentItem(curDate - 1);
    pickedDay = curDate;

    return dateView;
  }

  /*
   * 日期选择器的滚动监听：滚动结束后按所选年月刷新日的范围
   * */
  WheelChangeListener wheelChangeListener = new WheelChangeListener() {
    @Override
    public void onChangeStarted(WheelView wheel) {
    }

    @Override
    public void onChangeFinished(WheelView wheel) {
      int pickedYear = yearWheel.getCurrentItem() + 2000;
      int pickedMonth = monthWheel.getCurrentItem() + 1;
      updateDayWheel(pickedYear, pickedMonth);
    }
  };

  /**
   * Divisibility by 4 alone decides February, so 2024 gives 29 and 2023 gives 28. Months 4, 6, 9
   * and 11, and any value outside 1 to 12, fall to the default of 30.
   */
  private int getDaysInMonth(int year, int month) {
    int days = 30;
    boolean isLeapYear = ((year % 4) == 0);
    switch (month) {
      case 1:
      case 3:
      case 5:
      case 7:
      case 8:
      case 10:
      case 12: {
        days = 31;
      }
      break;

      case 2: {
        days = isLeapYear ? 29 : 28;
      }
      break;

      default: {
        days = 30;
      }
      break;
    }

    return days;
  }

  /**
   * The day adapter is replaced with 1 to numDays, and the values that OK will use are recorded;
   * pickedDay is read from the wheel after the new adapter is set.
   */
  private void updateDayWheel(int year, int month) {
    int numDays = getDaysInMonth(year, month);
    NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, numDays, "%02d");
    dayWheel.setAdapter(numericWheelAdapter);
    pickedYear = year;
    pickedMonth = month;
    pickedDay = dayWheel.getCurrentItem() + 1;
  }


  /**
   * 方法名：class MealAdapter extends MapListAdapter
   * 权限：private
   * 功能：获取就餐菜单列表
   */
  class MealViewHolder {
    TextView nameText;
  }
  /**
   * Rows reuse convertView, with the holder kept in its tag. The row at mealIndex is drawn in the
   * main color and the others in the content color, so the highlight follows the last meal picked.
   */
  private class MealAdapter extends MapListAdapter {

    public MealAdapter(Context context) {
      super(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      MealViewHolder vh = null;

      if (convertView == null) {
        convertView = inflater.inflate(R.layout.pull_down_list_item, null);

        vh = new MealViewHolder();
        vh.nameText = (TextView) convertView.findViewById(R.id.pull_down_list_item_name);

        convertView.setTag(vh);
      } else {
        vh = (MealViewHolder) convertView.getTag();
      }

      // A map without "name" shows the text "null", since the value is joined to an empty string.
      vh.nameText.setText(items.get(position).get("name") + "");
      // 下拉列表里初始化高亮显示
      if (mealIndex == position) {
        vh.nameText.setTextColor(App.getAppInstance().getResources().getColor(R.color.main_color));
      } else {
        vh.nameText.setTextColor(App.getAppInstance().getResources().getColor(R.color.content_text));
      }

      return convertView;
    }
  }

  /**
   * 方法名： public class MealPopupWindow extends PopupWindow
   * 权限：public
   * 功能：获取就餐菜单列表
   */
  public class MealPopupWindow extends PopupWindow {

    /**
     * The popup fills the window and is shown at the bottom of parent as soon as it is
     * constructed, so callers only need to create it. A tap on the inner panel dismisses it.
     */
    public MealPopupWindow(Context mContext, View parent, final List<Map> items) {

      View view = View.inflate(mContext, R.layout.pull_down_popupwindows, null);
      view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_ins));
      LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
      ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in_2));

      setWidth(WindowManager.LayoutParams.MATCH_PARENT);
      setHeight(WindowManager.LayoutParams.MATCH_PARENT);
      setBackgroundDrawable(new BitmapDrawable());
      setFocusable(true);
      setOutsideTouchable(true);
      setContentView(view);
      showAtLocation(parent, Gravity.BOTTOM, 0, 0);
      update();

      ll_popup.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dismiss();
        }
      });

      ListView listView = (ListView) view.findViewById(R.id.pull_down_listview);
      mealAdapter = new MealAdapter(mContext);
      // 初始化下拉列表
      mealAdapter.setItems(items);
      listView.setAdapter(mealAdapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // A pick stores the new index, id and name, updates the title and reloads the same
          // selectedDate for the new meal, and earliestDate is refreshed from that response.
          dismiss();
          mealIndex = position; // 选中时对mealIndex进行赋值

          mealId = MapUtil.getStringOrEmpty(items.get(position), "mid");
          mealName = MapUtil.getStringOrEmpty(items.get(position), "name");
          titleMealText.setText(mealName);
          loadMeals(selectedDate);
        }
      });
    }
  }

  /**
   * 方法名：class ClassAdapter extends MapListAdapter
   * 权限：private
   * 功能：获取班级列表
   */
  class ClassViewHolder {
    TextView nameText;

  }
  /**
   * This works like MealAdapter but shows "classname" and highlights the row at classIndex.
   */
  private class ClassAdapter extends MapListAdapter {

    public ClassAdapter(Context context) {
      super(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      ClassViewHolder vh = null;

      if (convertView == null) {
        convertView = inflater.inflate(R.layout.pull_down_list_item, null);

        vh = new ClassViewHolder();
        vh.nameText = (TextView) convertView.findViewById(R.id.pull_down_list_item_name);

        convertView.setTag(vh);
      } else {
        vh = (ClassViewHolder) convertView.getTag();
      }

      vh.nameText.setText(items.get(position).get("classname") + "");
      // 下拉列表里初始化高亮显示
      if (classIndex == position) {
        vh.nameText.setTextColor(App.getAppInstance().getResources().getColor(R.color.main_color));
      } else {
        vh.nameText.setTextColor(App.getAppInstance().getResources().getColor(R.color.content_text));
      }

      return convertView;
    }
  }

  /**
   * This popup uses the same layout and dismissal as MealPopupWindow, but a pick switches the
   * class.
   */
  public class ClassPopupWindow extends PopupWindow {

    public ClassPopupWindow(Context mContext, View parent, final List<Map> items) {

      View view = View.inflate(mContext, R.layout.pull_down_popupwindows, null);
      view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_ins));
      LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
      ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in_2));

      setWidth(WindowManager.LayoutParams.MATCH_PARENT);
      setHeight(WindowManager.LayoutParams.MATCH_PARENT);
      setBackgroundDrawable(new BitmapDrawable());
      setFocusable(true);
      setOutsideTouchable(true);
      setContentView(view);
      showAtLocation(parent, Gravity.BOTTOM, 0, 0);
      update();

      ll_popup.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dismiss();
        }
      });

      ListView listView = (ListView) view.findViewById(R.id.pull_down_listview);
      classAdapter = new ClassAdapter(mContext);
      // 初始化下拉列表
      classAdapter.setItems(items);
      listView.setAdapter(classAdapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          dismiss();
          // classIndex, classId and className change together so the highlight, the request and
          // the title agree; the reload keeps the current date.
          classIndex = position; // 选中时对classIndex进行赋值

          classId = MapUtil.getStringOrEmpty(items.get(position), "classid");
          className = MapUtil.getStringOrEmpty(items.get(position), "classname");
          titleClassText.setText(className);
          loadMeals(selectedDate);
        }
      });
    }
  }


}
