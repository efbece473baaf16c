/*
 * Shows one week of a school's recipes as seven pager pages, Monday to Sunday, under a row of date
 * columns. initData reads user, school and device values from preferences, a request token from
 * HashToken and permission flags from the "data" extra. initView builds the title bar, starts
 * loadRecipes for the current week and binds the date row. loadRecipes sends a week request, and
 * its callback stores the dishes, meal sets and per-day data, rebuilds the seven pages as meal
 * lists, photos or empty-week pages, and selects today's page. The previous and next week buttons
 * move the week and year fields within limits, rewrite the date row and reload, and an EventBus
 * refresh message reloads the shown week.
 */
package com.zalveno.ztteacher.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.commonsdk.statistics.common.MLog;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.fragment.recipefragment.model.MessageEvent;
import com.zalveno.ztteacher.fragment.recipefragment.ui.UpdateRecipeActivity;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.MobileWeekRequest;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.EventBusUtils;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.ChaoGridView;
import com.zalveno.ztteacher.view.ViewPagerSlide;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * Builds on CommonActivity for preferences, the activity field, the title helpers and the
 * initData, initView, initEvents and onClick hooks. It registers itself as the click listener of
 * the two week buttons through setOnClickListener(this).
 */
public class EverdayRecipeActivity extends CommonActivity {

    /**
     * Always holds seven views after a handled response. The same list instance is passed to each
     * new WeekPagerAdapter, so clearing it here also empties the adapter that is showing.
     */
    private ArrayList<View> pageViews;// 存放页面视图的列表
    /**
     * Stays null until bindDateRow runs. Each response shows it in day-list mode and hides it for
     * photo and empty-week pages.
     */
    private LinearLayout dateRowLayout;
    /**
     * Column layouts indexed 0 for Monday through 6 for Sunday, matching the pager pages and the
     * DayClickListener positions.
     */
    private LinearLayout mondayLayout, tuesdayLayout, wednesdayLayout, thursdayLayout,
            fridayLayout, saturdayLayout, sundayLayout;
    /**
     * Day-of-month texts in dayFormat, turned white when their column is selected and content_text
     * otherwise.
     */
    private TextView dateOne, dateTwo, dateThree, dateFour, dateFive, dateSix, dateSeven;
    /**
     * Weekday labels that change colour together with the date text in the same column.
     */
    private TextView mondayLabel, tuesdayLabel, wednesdayLabel, thursdayLabel,
            fridayLabel, saturdayLabel, sundayLabel;

    // 动画图片的偏移量定义
    private int dayWidth, dayOffset2, dayOffset3, dayOffset4, dayOffset5, dayOffset6;
    /**
     * Scratch flag that each createDayPage call sets again before it reads it, so its value
     * carries no meaning between calls.
     */
    private boolean hasMeals = false;//判断是否有食谱
    /**
     * Pages are indexed 0 for Monday through 6 for Sunday, and the adapter is replaced on every
     * handled response.
     */
    private ViewPagerSlide viewPager;// 实现滑动的Viewpager类
    // 记录当前的页号，实现Viewpager的活动
    private int currentPage = 0;
    /**
     * Shows the Monday and Sunday of the shown week in yyyy-MM-dd form, joined by "至".
     */
    private TextView weekRangeText = null;


    /**
     * Captured once when the activity is constructed. todayWeekday and the starting week come from
     * it, so they do not change while the screen stays open.
     */
    Date today = new Date();
    /**
     * Full date pattern used for the week range text.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd");
    /**
     * Two-digit day of month, so a column for the 5th shows "05".
     */
    SimpleDateFormat dayFormat = new SimpleDateFormat(
            "dd");
    /**
     * The code treats 1 to 6 as Monday to Saturday and 0 as Sunday. loadRecipes turns it into a
     * page index, 0 to 6 and n to n-1, so 3 (Wednesday) selects page 2.
     */
    int todayWeekday = DateUtil.getWeekDayIndexOrZero(dateFormat.format(today));
    /**
     * Empty until the first response. showPrevWeek reads its first four characters as the earliest
     * year and passes the whole string to DateUtil for the earliest week.
     */
    private String earliestDate = "";
    /**
     * showNextWeek compares year with its first four characters (3000). The week-limited branch
     * runs only when year is at least that value, and before that every step forward is allowed.
     */
    private String latestDate = "3000-01-01";
    /**
     * 1 means per-day meal lists and any other value means photo pages. It changes only when the
     * response "type" contains a dot, and it is passed to UpdateRecipeActivity as text.
     */
    private Integer dataType = 1;
    /**
     * 菜谱周索引
     */
    private Integer week;
    /**
     * 菜谱年份
     */
    private Integer year;
    /**
     * 当周
     */
    private Integer currentWeek;
    /**
     * Meal-set list from the last handled response, forwarded unchanged to UpdateRecipeActivity.
     * It is null before the first response.
     */
    private List<Map> mealSets;
    /**
     * Dish list from the last handled response, forwarded to UpdateRecipeActivity. It is null
     * before the first response.
     */
    private List<Map> dishes;
    /**
     * One map per weekday whose "mdata" list getDayMeals returns. Each callback starts it as an
     * empty list, so a response that neither branch handles leaves it empty rather than holding
     * the previous week.
     */
    private List<Map> weekData;
    /**
     * Stays -1 until a response carries "cookbookaddrole" with a dot in it.
     */
    private Integer cookbookAddRole = -1;
    /**
     * Shared Universal Image Loader instance used by the photo pages and by the dish grid cells.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Reused buffer that is cleared and refilled with every dish URL of a grid on each image tap.
     */
    ArrayList<String> imageUrls = new ArrayList<String>();


    /**
     * Built in onCreate and used for every displayImage call in this class.
     */
    private DisplayImageOptions imageOptions;

    //数据传递
    private String userId;
    /**
     * Read once in initData, with an empty string when the key is absent, and sent with every week
     * request.
     */
    private String schoolId;
    private String mobileSerialNumber;

    /**
     * appType and mobileType both take HashToken's platform code. appKey and timeSpan are taken
     * once, so every later week request reuses the same token and stamp.
     */
    private String appType;
    private String appKey;
    private String timeSpan;
    private String mobileType;
    /**
     * Map passed by start4. initData needs it to be non-null and to carry a "cookbook" entry.
     */
    private Map intentData;
    /**
     * Permission map read from the "cookbook" entry, holding the role strings below.
     */
    private Map cookbookPermissions;
    /**
     * Role flags read as strings. Only addRole is tested, and only the exact value "1" enables the
     * write button.
     */
    private String deleteRole;
    private String addRole;
    private String queryRole;
    private String readStatisticRole;
    private String updateRole;
    /**
     * Set only when addRole is "1"; it stays null otherwise.
     */
    private ImageButton rightTitleButton;

    /**
     * The layout must be set before initData and initView, because initView and bindDateRow look
     * up views in it. EventBus registration comes last, so refresh events cannot reach onEvent
     * before those fields are filled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_everday_recipe);
        initData();
        initView();
        // The default photo covers loading, an empty URI and a failed load. RGB_565 stores 2 bytes
        // per pixel against 4 for ARGB_8888, and the displayer rounds corners with a 10-pixel
        // radius.
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.default_photo)
                .showImageForEmptyUri(R.mipmap.default_photo)
                .showImageOnFail(R.mipmap.default_photo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)//设置图片的色彩
                .displayer(new RoundedBitmapDisplayer(10))
                .build();
        // Paired with the unregister in onDestroy.
        EventBusUtils.register(this);
    }

    /**
     * Adds nothing on resume. Reloads come from the EventBus refresh message instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs on the main thread because it rewrites views. It reloads the week and year fields as
     * they stand, so after navigation it refreshes the navigated week, not the current one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent messageEvent) {
        // Only this exact message text triggers a reload, and any other MessageEvent is ignored.
        if ("refresh.EverdayRecipeActivity".equals(messageEvent.getMessage().toString())) {
            MLog.d("refresh");
            loadRecipes(week, year);
            // computeDayWidths recomputes the per-day width used by the page animations.
            // bindDateRow rebinds the date row and rewrites its dates for the shown week.
            computeDayWidths();
            bindDateRow();
        }
    }


    /**
     * Unregisters from the bus so it no longer holds this finished activity as a subscriber.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);
    }

    /**
     * Must run before initView, which reads addRole and whose loadRecipes call sends the values
     * read here.
     */
    @Override
    public void initData() {
        super.initData();
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        // One HashToken gives the platform code, token and date stamp used for every request of
        // this activity.
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
        mobileType = hashToken.getPlatformCode();

        // A missing "data" extra leaves intentData null, and the next line then throws
        // NullPointerException.
        intentData = (Map) getIntent().getSerializableExtra("data");
        // Each role value comes through MapUtil.getStringOrEmpty, so an absent role reads as an
        // empty string.
        cookbookPermissions = MapUtil.normalizeMap((Map) intentData.get("cookbook"));
        deleteRole = MapUtil.getStringOrEmpty(cookbookPermissions, "deleterole");
        addRole = MapUtil.getStringOrEmpty(cookbookPermissions, "addrole");
        queryRole = MapUtil.getStringOrEmpty(cookbookPermissions, "queryrole");
        readStatisticRole = MapUtil.getStringOrEmpty(cookbookPermissions, "readstatisticrole");
        updateRole = MapUtil.getStringOrEmpty(cookbookPermissions, "updaterole");
    }

    /**
     * Starts the first week load before bindDateRow, which is safe only because the response
     * callback is the first code that needs dateRowLayout.
     */
    @Override
    public void initView() {
        super.initView();
        // Any addRole other than "1", including the empty default, leaves a back-only title
        // without the write button.
        if ("1".equals(addRole)) {
            setTitleBackRight(getResources().getString(R.string.home_WeeklyRecipes));
            rightTitleButton = (ImageButton) findViewById(R.id.title_bar_right);
            rightTitleButton.setImageResource(R.mipmap.btn_write);
            // Sends the fields as they are at tap time, meaning the most recently loaded week.
            // Before the first response, dishes and mealSets are still null.
            rightTitleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //录入
                    Intent data = new Intent(activity, UpdateRecipeActivity.class);
                    // The number becomes text, so dataType 1 is sent as "1".
                    data.putExtra("type", "" + String.valueOf(dataType));
                    data.putExtra("year", year);
                    data.putExtra("week", week);
                    data.putExtra("dataMap", (Serializable) weekData);
                    data.putExtra("dishes", (Serializable) dishes);
                    data.putExtra("mealset", (Serializable) mealSets);
                    startActivity(data);
                }
            });
        } else {
            setTitleBackOnly(getResources().getString(R.string.home_WeeklyRecipes));
        }
        // 上一周
        findViewById(R.id.btn_prev_week).setOnClickListener(this);
        // 下一周
        findViewById(R.id.btn_next_week).setOnClickListener(this);
        // Must be found before bindDateRow and the week buttons write the range text into it.
        weekRangeText = (TextView) findViewById(R.id.tv_week);
        viewPager = (ViewPagerSlide) findViewById(R.id.myviewpager);
        pageViews = new ArrayList<View>();
        //加载周食谱
        year = Calendar.getInstance().get(Calendar.YEAR);
        week = DateUtil.getWeekOfYear(today);
        currentWeek = week;

        // loadRecipes only starts the request. dateRowLayout, which the response callback uses, is
        // bound afterwards in bindDateRow.
        loadRecipes(week, year);
        // The widths depend only on the screen width, so computing them here before any page
        // change gives the page listener its offsets.
        computeDayWidths();
        bindDateRow();
    }


    //跳转至本页面的方法
    public static void start4(Context context, Map data) {
        // data is cast to Serializable, so a map that is not Serializable throws
        // ClassCastException here. The map must hold a "cookbook" entry for initData.
        Intent intent = new Intent(context, EverdayRecipeActivity.class);
        intent.putExtra("data", (Serializable) data);
        context.startActivity(intent);
    }


    /**
     * Each call sends a new request for the given week and year. The callback then replaces the
     * shared fields and pages, so the last response to arrive decides what is shown.
     */
    private void loadRecipes(Integer weekIndex, Integer yearIndex) {
        //数据请求
        new RequestTask(activity, new MobileWeekRequest(userId, schoolId, appType, weekIndex, yearIndex,
                appKey, timeSpan, mobileType, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String s) {
                // Reset before parsing so that a response neither branch handles leaves an empty
                // week instead of the previous one.
                weekData = new ArrayList<Map>();
                Map data = JsonUtils.fromJsonWithClassDefault(s, Map.class);

                // Becomes the lower bound that showPrevWeek checks.
                earliestDate = MapUtil.getStringOrEmpty(data, "leftDay");
                // A missing leftDay falls back to 2000-01-01. Because of this, the empty-string
                // check in showPrevWeek only fires before the first response arrives.
                if ("".equals(earliestDate) || earliestDate == null) {
                    earliestDate = "2000-01-01";
                }
                // Keeps the digits before the first dot, so "1.0" gives 1 and "2.0" gives 2. A
                // value without a dot, such as "2", leaves dataType unchanged, and a non-numeric
                // prefix throws NumberFormatException, which the try below does not cover.
                String type = MapUtil.getStringOrEmpty(data, "type");
                int typeDot = type.indexOf(".");
                if (typeDot >= 0) {
                    type = type.substring(0, type.indexOf("."));
                    dataType = Integer.parseInt(type);
                }
                // Parsed the same way as type, so "0.0" gives 0 and a value without a dot keeps
                // the previous role.
                String addRoleText = MapUtil.getStringOrEmpty(data, "cookbookaddrole");
                int roleDot = addRoleText.indexOf(".");
                if (roleDot >= 0) {
                    addRoleText = addRoleText.substring(0, addRoleText.indexOf("."));
                    cookbookAddRole = Integer.parseInt(addRoleText);
                }
                // Any exception below, such as a missing "msg", fewer than seven day maps or an
                // empty photo day, is printed. Pages built before the failure remain in pageViews.
                try {
                    // A passing status gives a full week whose form depends on dataType.
                    if (HttpApi.checkStatus(data)) {
                        dishes = MapUtil.normalizeList((List) data.get("dishes"));
                        mealSets = MapUtil.normalizeList((List) data.get("mealset"));
                        weekData = MapUtil.normalizeList((List) data.get("data"));
                        // Builds one list page per weekday from weekData indices 0 to 6. This
                        // needs at least seven day maps.
                        if (dataType == 1) {
                            // Cleared first so the list always ends with exactly seven pages, the
                            // count that WeekPagerAdapter reports.
                            pageViews.clear();
                            pageViews.add(createDayPage(0));
                            pageViews.add(createDayPage(1));
                            pageViews.add(createDayPage(2));
                            pageViews.add(createDayPage(3));
                            pageViews.add(createDayPage(4));
                            pageViews.add(createDayPage(5));
                            pageViews.add(createDayPage(6));
                            dateRowLayout.setVisibility(View.VISIBLE);
                        } else {
                            // Photo mode builds seven photo pages and hides the date row, so
                            // swiping has no date columns to highlight.
                            pageViews.clear();
                            pageViews.add(createPhotoPage(0));
                            pageViews.add(createPhotoPage(1));
                            pageViews.add(createPhotoPage(2));
                            pageViews.add(createPhotoPage(3));
                            pageViews.add(createPhotoPage(4));
                            pageViews.add(createPhotoPage(5));
                            pageViews.add(createPhotoPage(6));
                            dateRowLayout.setVisibility(View.GONE);
                        }
                        // 填充ViewPager的数据适配器
                        viewPager.setAdapter(new WeekPagerAdapter(pageViews));
                        viewPager.setOnPageChangeListener(new DayPageChangeListener());
                        viewPager.setSlide(false);
                    } else if (data.get("msg").toString().equals("NOT_EXISTS")) {
                        dishes = MapUtil.normalizeList((List) data.get("dishes"));
                        mealSets = MapUtil.normalizeList((List) data.get("mealset"));
                        weekData = MapUtil.normalizeList((List) data.get("data"));
                        // Seven empty-week pages, with the date row hidden. This branch does not
                        // call setSlide, so the pager keeps its previous slide setting.
                        pageViews.clear();
                        pageViews.add(createNoSetPage(0));
                        pageViews.add(createNoSetPage(1));
                        pageViews.add(createNoSetPage(2));
                        pageViews.add(createNoSetPage(3));
                        pageViews.add(createNoSetPage(4));
                        pageViews.add(createNoSetPage(5));
                        pageViews.add(createNoSetPage(6));
                        dateRowLayout.setVisibility(View.GONE);
                        viewPager.setAdapter(new WeekPagerAdapter(pageViews));
                        viewPager.setOnPageChangeListener(new DayPageChangeListener());
                    }
                    // Selects today's page after every response, even for other weeks.
                    // todayWeekday 0 selects page 6 and 5 selects page 4. If neither branch ran,
                    // this acts on the previous adapter.
                    if (todayWeekday == 0) {
                        viewPager.setCurrentItem(6);
                    } else {
                        viewPager.setCurrentItem(todayWeekday - 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, true).start();

    }

    /**
     * 设计日视图页面
     *
     * @param index 周几
     */
    private View createDayPage(int index) {
        // Called once per weekday from the response callback. index 0 to 6 selects a day map in
        // weekData.
        LayoutInflater inflater = getLayoutInflater();
        View view;
        // Each entry is one meal of the day, and its "meal_list" holds that meal's dishes.
        List<Map> mealSet = getDayMeals(index);
        hasMeals = false;
        //检查当天各餐是否有菜品
        for (int i = 0; i < mealSet.size(); i++) {
            Map itemdata = mealSet.get(i);
            List meals = (List) itemdata.get("meal_list");
            if (meals != null && !meals.equals(null) && meals.size() != 0) {
                hasMeals = true;
                break;
            } else {
                hasMeals = false;
            }
        }
        if (hasMeals == true) {
            // The list gets every meal of the day, including empty ones, which MealListAdapter
            // hides row by row.
            view = inflater.inflate(R.layout.everyday_recipe_viewpager_lay, null);
            ListView listView = (ListView) view
                    .findViewById(R.id.lv_everday_recipe);
            // The adapter is built on the application context.
            MealListAdapter listAdapter = new MealListAdapter(getApplicationContext());
            listAdapter.setItems(getDayMeals(index));
            listView.setAdapter(listAdapter);

        } else {
            // A day without any dish gets the no-set layout instead of a list.
            view = inflater.inflate(R.layout.everyday_recipe_no_set, null);
        }
        return view;
    }

    /**
     * 设计照片
     *
     * @param index 周几
     */
    private View createPhotoPage(int index) {
        // Always reads the first meal set of weekday 0. An empty list for that day throws
        // IndexOutOfBoundsException, which the response callback catches.
        LayoutInflater inflater = getLayoutInflater();
        View view;
        view = inflater.inflate(R.layout.everyday_recipe_photo_type, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.iv_recipe_photo);
        List<Map> mealSet = getDayMeals(0);
        Map mealSetMap = mealSet.get(0);
        // An absent attachmentUrl reads as empty, and imageOptions then shows the default photo.
        final String url = MapUtil.getStringOrEmpty(mealSetMap, "attachmentUrl");
        imageLoader.displayImage("" + url, imageView, imageOptions);
        // A tap opens the gallery at position 0 with a one-item list holding this page's URL.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> list = new ArrayList<String>();
                list.add(url);
                ImageDetailGalleryActivity.start7(EverdayRecipeActivity.this, 0, list);
            }
        });
        return view;
    }

    /**
     * 没有设计食谱
     */
    private View createNoSetPage(int index) {
        // Inflates a new view on each call, because the pager adds every page as its own child and
        // one view cannot be in two places.
        LayoutInflater inflater = getLayoutInflater();
        View view;
        view = inflater.inflate(R.layout.everyday_recipe_allweek_no_set, null);
        return view;

    }


    /**
     * Integer division by seven drops the remainder. A 1080-pixel screen gives dayWidth 154 and
     * offsets 308, 462, 616, 770 and 924.
     */
    private void computeDayWidths() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        dayWidth = dm.widthPixels / 7;
        dayOffset2 = dayWidth * 2;
        dayOffset3 = dayWidth * 3;
        dayOffset4 = dayWidth * 4;
        dayOffset5 = dayWidth * 5;
        dayOffset6 = dayWidth * 6;
    }

    /**
     * Finds every date-row view again and sets new column listeners on each call. It then writes
     * the shown week's dates, so it must run after year and week are set.
     */
    private void bindDateRow() {
        dateRowLayout = (LinearLayout) findViewById(R.id.ll_date);
        mondayLayout = (LinearLayout) findViewById(R.id.ll_monday);
        tuesdayLayout = (LinearLayout) findViewById(R.id.ll_tuesday);
        wednesdayLayout = (LinearLayout) findViewById(R.id.ll_wednesday);
        thursdayLayout = (LinearLayout) findViewById(R.id.ll_thursday);
        fridayLayout = (LinearLayout) findViewById(R.id.ll_friday);
        saturdayLayout = (LinearLayout) findViewById(R.id.ll_saturday);
        sundayLayout = (LinearLayout) findViewById(R.id.ll_sunday);
        // Each column jumps the pager to its own index, Monday 0 through Sunday 6.
        mondayLayout.setOnClickListener(new DayClickListener(0));
        tuesdayLayout.setOnClickListener(new DayClickListener(1));
        wednesdayLayout.setOnClickListener(new DayClickListener(2));
        thursdayLayout.setOnClickListener(new DayClickListener(3));
        fridayLayout.setOnClickListener(new DayClickListener(4));
        saturdayLayout.setOnClickListener(new DayClickListener(5));
        sundayLayout.setOnClickListener(new DayClickListener(6));

        dateOne = (TextView) findViewById(R.id.date_one);
        dateTwo = (TextView) findViewById(R.id.date_two);
        dateThree = (TextView) findViewById(R.id.date_three);
        dateFour = (TextView) findViewById(R.id.date_four);
        dateFive = (TextView) findViewById(R.id.date_five);
        dateSix = (TextView) findViewById(R.id.date_six);
        dateSeven = (TextView) findViewById(R.id.date_seven);

        mondayLabel = (TextView) findViewById(R.id.Monday);
        tuesdayLabel = (TextView) findViewById(R.id.Tuesday);
        wednesdayLabel = (TextView) findViewById(R.id.Wednesday);
        thursdayLabel = (TextView) findViewById(R.id.Thursday);
        fridayLabel = (TextView) findViewById(R.id.Friday);
        saturdayLabel = (TextView) findViewById(R.id.Saturday);
        sundayLabel = (TextView) findViewById(R.id.Sunday);

        MLog.d("----" + year + week);

        // Both ends come from DateUtil for the same year and week, giving the Monday and the
        // Sunday of that week.
        weekRangeText.setText(dateFormat.format(DateUtil.getMondayOfWeek(year, week)) + "至" + dateFormat.format(DateUtil.getSundayOfWeek(year, week)));
        // Each column gets the day of month of its weekday in the shown week.
        dateOne.setText(dayFormat.format(DateUtil.getMondayOfWeek(year, week)));
        dateTwo.setText(dayFormat.format(DateUtil.getTuesdayOfWeek(year, week)));
        dateThree.setText(dayFormat.format(DateUtil.getWednesdayOfWeek(year, week)));
        dateFour.setText(dayFormat.format(DateUtil.getThursdayOfWeek(year, week)));
        dateFive.setText(dayFormat.format(DateUtil.getFridayOfWeek(year, week)));
        dateSix.setText(dayFormat.format(DateUtil.getSaturdayOfWeek(year, week)));
        dateSeven.setText(dayFormat.format(DateUtil.getSundayOfWeek(year, week)));

        // Highlights the column of today's weekday whatever week is shown, and does not clear the
        // others. onPageSelected later resets all seven columns together.
        if (todayWeekday == 1) {
            mondayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
            dateOne.setTextColor(getResources().getColor(R.color.white));
            mondayLabel.setTextColor(getResources().getColor(R.color.white));
        } else if (todayWeekday == 2) {
            tuesdayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
            dateTwo.setTextColor(getResources().getColor(R.color.white));
            tuesdayLabel.setTextColor(getResources().getColor(R.color.white));
        } else if (todayWeekday == 3) {
            wednesdayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
            dateThree.setTextColor(getResources().getColor(R.color.white));
            wednesdayLabel.setTextColor(getResources().getColor(R.color.white));
        } else if (todayWeekday == 4) {
            thursdayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
            dateFour.setTextColor(getResources().getColor(R.color.white));
            thursdayLabel.setTextColor(getResources().getColor(R.color.white));
        } else if (todayWeekday == 5) {
            fridayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
            dateFive.setTextColor(getResources().getColor(R.color.white));
            fridayLabel.setTextColor(getResources().getColor(R.color.white));
        } else if (todayWeekday == 6) {
            saturdayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
            dateSix.setTextColor(getResources().getColor(R.color.white));
            saturdayLabel.setTextColor(getResources().getColor(R.color.white));
        } else if (todayWeekday == 0) {
            sundayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
            dateSeven.setTextColor(getResources().getColor(R.color.white));
            sundayLabel.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Index 0 to 6 picks a day map. An index past the end of weekData throws, and a day map
     * without "mdata" returns null.
     */
    public List<Map> getDayMeals(int index) {
        List<Map> dayMeals = (List<Map>) weekData.get(index).get("mdata");
        return dayMeals;
    }

    // 上一周按钮响应函数
    private void showPrevWeek() {
        // earliestDate is still empty before the first response arrives, so the earliest bound is
        // unknown and no step is taken.
        if ("".equals(earliestDate)) {
            ToastUtils.showLong(activity, "往左滑动限制日期获取失败");
        } else if (year > Integer.parseInt(earliestDate.substring(0, 4))) {
            // When year is after the earliest year, a step back is always allowed. Week 1 becomes
            // 0, which rolls to the last week number of the previous year.
            week--;
            if (week < 1) {
                year--;
                week = DateUtil.getLastWeekNumber(year);
            }
            // The date row changes at once, while the pages change only when loadRecipes' response
            // arrives.
            dateOne.setText(dayFormat.format(DateUtil.getMondayOfWeek(year, week)));
            dateTwo.setText(dayFormat.format(DateUtil.getTuesdayOfWeek(year, week)));
            dateThree.setText(dayFormat.format(DateUtil.getWednesdayOfWeek(year, week)));
            dateFour.setText(dayFormat.format(DateUtil.getThursdayOfWeek(year, week)));
            dateFive.setText(dayFormat.format(DateUtil.getFridayOfWeek(year, week)));
            dateSix.setText(dayFormat.format(DateUtil.getSaturdayOfWeek(year, week)));
            dateSeven.setText(dayFormat.format(DateUtil.getSundayOfWeek(year, week)));
            weekRangeText.setText(dateFormat.format(DateUtil.getMondayOfWeek(year, week))
                    + "至" + dateFormat.format(DateUtil.getSundayOfWeek(year, week)));
            loadRecipes(week, year);
        } else {
            // Same year as the earliest date, or earlier: the decremented week is checked against
            // the earliest adjusted week.
            week--;
            // With an earliest week of 10, stepping from week 11 gives 10, and 10 <= 10 allows it.
            // Stepping from 10 gives 9, which fails.
            if (DateUtil.getAdjustedWeekOfYear(earliestDate) <= week) {
                // This rollover is reached only when the earliest adjusted week is below 1.
                if (week < 1) {
                    year--;
                    week = DateUtil.getLastWeekNumber(year);
                }
                dateOne.setText(dayFormat.format(DateUtil.getMondayOfWeek(year, week)));
                dateTwo.setText(dayFormat.format(DateUtil.getTuesdayOfWeek(year, week)));
                dateThree.setText(dayFormat.format(DateUtil.getWednesdayOfWeek(year, week)));
                dateFour.setText(dayFormat.format(DateUtil.getThursdayOfWeek(year, week)));
                dateFive.setText(dayFormat.format(DateUtil.getFridayOfWeek(year, week)));
                dateSix.setText(dayFormat.format(DateUtil.getSaturdayOfWeek(year, week)));
                dateSeven.setText(dayFormat.format(DateUtil.getSundayOfWeek(year, week)));
                weekRangeText.setText(dateFormat.format(DateUtil.getMondayOfWeek(year, week))
                        + "至" + dateFormat.format(DateUtil.getSundayOfWeek(year, week)));
                loadRecipes(week, year);
            } else {
                // Undoes the decrement so week stays on the last allowed week.
                week++;
                ToastUtils.showLong(activity, "无更早数据");
            }
        }
    }

    // 下一个按钮响应函数
    private void showNextWeek() {
        // latestDate is empty only if it is set to an empty string, and the code then refuses to
        // move forward.
        if ("".equals(latestDate)) {
            ToastUtils.showLong(activity, "往右滑动限制日期获取失败");
        } else if (year < Integer.parseInt(latestDate.substring(0, 4))) {
            // A year below the latest year allows any step. Going past DateUtil's last week of the
            // year gives week 1 of the next year.
            week++;
            if (week > DateUtil.getLastWeekNumber(year)) {
                year++;
                week = 1;
            }
            dateOne.setText(dayFormat.format(DateUtil.getMondayOfWeek(year, week)));
            dateTwo.setText(dayFormat.format(DateUtil.getTuesdayOfWeek(year, week)));
            dateThree.setText(dayFormat.format(DateUtil.getWednesdayOfWeek(year, week)));
            dateFour.setText(dayFormat.format(DateUtil.getThursdayOfWeek(year, week)));
            dateFive.setText(dayFormat.format(DateUtil.getFridayOfWeek(year, week)));
            dateSix.setText(dayFormat.format(DateUtil.getSaturdayOfWeek(year, week)));
            dateSeven.setText(dayFormat.format(DateUtil.getSundayOfWeek(year, week)));
            weekRangeText.setText(dateFormat.format(DateUtil.getMondayOfWeek(year, week))
                    + "至" + dateFormat.format(DateUtil.getSundayOfWeek(year, week)));
            loadRecipes(week, year);
        } else {
            // In or after the latest year, the incremented week is checked against maxWeek before
            // any change to the view.
            week++;
            //可前进到的最大周：有限制日期时取其周，否则取当周
            int maxWeek = currentWeek;
            // An empty value or the text "null" keeps currentWeek as the limit.
            if (!"".equals(latestDate) && latestDate != null && !latestDate.equals("null")) {
                maxWeek = DateUtil.getWeekOfYearFromString(latestDate);
            }
            // With maxWeek 20, stepping from 19 to 20 is allowed, while stepping from 20 to 21
            // restores 20 and shows a toast.
            if (week <= maxWeek) {
                // Rolls into week 1 of the next year only when maxWeek is above the year's last
                // week number.
                if (week > DateUtil.getLastWeekNumber(year)) {
                    year++;
                    week = 1;
                }

                dateOne.setText(dayFormat.format(DateUtil.getMondayOfWeek(year, week)));
                dateTwo.setText(dayFormat.format(DateUtil.getTuesdayOfWeek(year, week)));
                dateThree.setText(dayFormat.format(DateUtil.getWednesdayOfWeek(year, week)));
                dateFour.setText(dayFormat.format(DateUtil.getThursdayOfWeek(year, week)));
                dateFive.setText(dayFormat.format(DateUtil.getFridayOfWeek(year, week)));
                dateSix.setText(dayFormat.format(DateUtil.getSaturdayOfWeek(year, week)));
                dateSeven.setText(dayFormat.format(DateUtil.getSundayOfWeek(year, week)));
                weekRangeText.setText(dateFormat.format(DateUtil.getMondayOfWeek(year, week))
                        + "至" + dateFormat.format(DateUtil.getSundayOfWeek(year, week)));
                loadRecipes(week, year);
            } else {
                // Undoes the increment so week stays on the last allowed week.
                week--;
                ToastUtils.showLong(activity, "还未到达下个星期");
            }
        }
    }

    /**
     * The superclass handles its clicks first. Only the two week buttons are dispatched here, and
     * other ids fall through.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_prev_week:
                showPrevWeek();
                break;
            case R.id.btn_next_week:
                showNextWeek();
                break;
            default:
                break;
        }
    }


    /**
     * Adds no listeners of its own, because all click wiring happens in initView and bindDateRow.
     */
    @Override
    public void initEvents() {
        super.initEvents();

    }

    /**
     * 实现ViewPager的填充
     */
    public class WeekPagerAdapter extends PagerAdapter {
        /**
         * The same list instance as pageViews, so the callback's clear and refill change this
         * adapter's contents and count.
         */
        public List<View> views;

        /**
         * Keeps the given list itself, not a copy.
         */
        public WeekPagerAdapter(ArrayList<View> views) {
            this.views = views;
        }

        /**
         * Removes the view from the pager but keeps it in the list, so instantiateItem can add the
         * same instance back.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(views.get(position));

        }

        @Override
        public void finishUpdate(View container) {

        }

        /**
         * Seven after every handled response.
         */
        @Override
        public int getCount() {
            return views.size();
        }

        /**
         * Inserts the stored page at child index 0 and returns the view itself as its key.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(views.get(position), 0);
            return views.get(position);
        }

        /**
         * The key is the view, so identity comparison matches each page with its view.
         */
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

        /**
         * Returning null gives the pager no adapter state to restore.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {

        }
    }

    /**
     * 设置监听器，点击对应天切换不同的ViewPage
     */
    public class DayClickListener implements View.OnClickListener {
        /**
         * Pager index for this column, from 0 for Monday to 6 for Sunday.
         */
        private int position = 0;

        public DayClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Changing the page also fires onPageSelected, which moves the highlight.
            viewPager.setCurrentItem(position);
        }
    }

    /**
     * 当页面切换的时候进行动画操作
     */
    public class DayPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * 页面选了页面后的响应函数
         * <p>
         * position 当前页面号码
         */
        @SuppressLint("ResourceAsColor")
        @Override
        public void onPageSelected(int position) {
            // Built from the x offset of the previously selected column to the new one, and stays
            // null when the page is reselected.
            TranslateAnimation anim = null;
            // 选了页面后，所有按钮回到未选中状态。
            switch (position) {
                // Each case picks the start offset from currentPage and ends at its own column.
                // Going to page 0 from page 3 with dayWidth 154 runs from 462 to 0.
                case 0:
                    if (currentPage == 1) {
                        anim = new TranslateAnimation(dayWidth, 0, 0, 0);
                    }
                    if (currentPage == 2) {
                        anim = new TranslateAnimation(dayOffset2, 0, 0, 0);
                    }
                    if (currentPage == 3) {
                        anim = new TranslateAnimation(dayOffset3, 0, 0, 0);
                    }
                    if (currentPage == 4) {
                        anim = new TranslateAnimation(dayOffset4, 0, 0, 0);
                    }
                    if (currentPage == 5) {
                        anim = new TranslateAnimation(dayOffset5, 0, 0, 0);
                    }
                    if (currentPage == 6) {
                        anim = new TranslateAnimation(dayOffset6, 0, 0, 0);
                    }

                    // Every case sets all seven backgrounds and all fourteen colours, so only the
                    // selected column stays highlighted, whatever was set before.
                    mondayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
                    tuesdayLayout.setBackgroundResource(0);
                    wednesdayLayout.setBackgroundResource(0);
                    thursdayLayout.setBackgroundResource(0);
                    fridayLayout.setBackgroundResource(0);
                    saturdayLayout.setBackgroundResource(0);
                    sundayLayout.setBackgroundResource(0);

                    dateOne.setTextColor(getResources().getColor(R.color.white));
                    mondayLabel.setTextColor(getResources().getColor(R.color.white));
                    dateTwo.setTextColor(getResources().getColor(R.color.content_text));
                    tuesdayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateThree.setTextColor(getResources().getColor(R.color.content_text));
                    wednesdayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateFour.setTextColor(getResources().getColor(R.color.content_text));
                    thursdayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateFive.setTextColor(getResources().getColor(R.color.content_text));
                    fridayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateSix.setTextColor(getResources().getColor(R.color.content_text));
                    saturdayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateSeven.setTextColor(getResources().getColor(R.color.content_text));
                    sundayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    break;
                // Page 1 ends at dayWidth, so coming from page 5 on a 1080-pixel screen runs from
                // 770 to 154.
                case 1:
                    if (currentPage == 0) {
                        anim = new TranslateAnimation(0, dayWidth, 0, 0);
                    }

                    if (currentPage == 2) {
                        anim = new TranslateAnimation(dayOffset2, dayWidth, 0, 0);
                    }
                    if (currentPage == 3) {
                        anim = new TranslateAnimation(dayOffset3, dayWidth, 0, 0);
                    }
                    if (currentPage == 4) {
                        anim = new TranslateAnimation(dayOffset4, dayWidth, 0, 0);
                    }
                    if (currentPage == 5) {
                        anim = new TranslateAnimation(dayOffset5, dayWidth, 0, 0);
                    }
                    if (currentPage == 6) {
                        anim = new TranslateAnimation(dayOffset6, dayWidth, 0, 0);
                    }

                    mondayLayout.setBackgroundResource(0);
                    tuesdayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
                    wednesdayLayout.setBackgroundResource(0);
                    thursdayLayout.setBackgroundResource(0);
                    fridayLayout.setBackgroundResource(0);
                    saturdayLayout.setBackgroundResource(0);
                    sundayLayout.setBackgroundResource(0);

                    dateOne.setTextColor(getResources().getColor(R.color.content_text));
                    mondayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateTwo.setTextColor(getResources().getColor(R.color.white));
                    tuesdayLabel.setTextColor(getResources().getColor(R.color.white));
                    dateThree.setTextColor(getResources().getColor(R.color.content_text));
                    wednesdayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateFour.setTextColor(getResources().getColor(R.color.content_text));
                    thursdayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateFive.setTextColor(getResources().getColor(R.color.content_text));
                    fridayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateSix.setTextColor(getResources().getColor(R.color.content_text));
                    saturdayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateSeven.setTextColor(getResources().getColor(R.color.content_text));
                    sundayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    break;
                case 2:
                    if (currentPage == 0) {
                        anim = new TranslateAnimation(0, dayOffset2, 0, 0);
                    }
                    if (currentPage == 1) {
                        anim = new TranslateAnimation(dayWidth, dayOffset2, 0, 0);
                    }
                    if (currentPage == 3) {
                        anim = new TranslateAnimation(dayOffset3, dayOffset2, 0, 0);
                    }
                    if (currentPage == 4) {
                        anim = new TranslateAnimation(dayOffset4, dayOffset2, 0, 0);
                    }
                    if (currentPage == 5) {
                        anim = new TranslateAnimation(dayOffset5, dayOffset2, 0, 0);
                    }
                    if (currentPage == 6) {
                        anim = new TranslateAnimation(dayOffset6, dayOffset2, 0, 0);
                    }

                    mondayLayout.setBackgroundResource(0);
                    tuesdayLayout.setBackgroundResource(0);
                    wednesdayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
                    thursdayLayout.setBackgroundResource(0);
                    fridayLayout.setBackgroundResource(0);
                    saturdayLayout.setBackgroundResource(0);
                    sundayLayout.setBackgroundResource(0);

                    dateOne.setTextColor(getResources().getColor(R.color.content_text));
                    mondayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateTwo.setTextColor(getResources().getColor(R.color.content_text));
                    tuesdayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateThree.setTextColor(getResources().getColor(R.color.white));
                    wednesdayLabel.setTextColor(getResources().getColor(R.color.white));
                    dateFour.setTextColor(getResources().getColor(R.color.content_text));
                    thursdayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateFive.setTextColor(getResources().getColor(R.color.content_text));
                    fridayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateSix.setTextColor(getResources().getColor(R.color.content_text));
                    saturdayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateSeven.setTextColor(getResources().getColor(R.color.content_text));
                    sundayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    break;

                case 3:
                    if (currentPage == 0) {
                        anim = new TranslateAnimation(0, dayOffset3, 0, 0);
                    }
                    if (currentPage == 1) {
                        anim = new TranslateAnimation(dayWidth, dayOffset3, 0, 0);
                    }
                    if (currentPage == 2) {
                        anim = new TranslateAnimation(dayOffset2, dayOffset3, 0, 0);
                    }
                    if (currentPage == 4) {
                        anim = new TranslateAnimation(dayOffset4, dayOffset3, 0, 0);
                    }
                    if (currentPage == 5) {
                        anim = new TranslateAnimation(dayOffset5, dayOffset3, 0, 0);
                    }
                    if (currentPage == 6) {
                        anim = new TranslateAnimation(dayOffset6, dayOffset3, 0, 0);
                    }

                    mondayLayout.setBackgroundResource(0);
                    tuesdayLayout.setBackgroundResource(0);
                    wednesdayLayout.setBackgroundResource(0);
                    thursdayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
                    fridayLayout.setBackgroundResource(0);
                    saturdayLayout.setBackgroundResource(0);
                    sundayLayout.setBackgroundResource(0);

                    dateOne.setTextColor(getResources().getColor(R.color.content_text));
                    mondayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateTwo.setTextColor(getResources().getColor(R.color.content_text));
                    tuesdayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateThree.setTextColor(getResources().getColor(R.color.content_text));
                    wednesdayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateFour.setTextColor(getResources().getColor(R.color.white));
                    thursdayLabel.setTextColor(getResources().getColor(R.color.white));
                    dateFive.setTextColor(getResources().getColor(R.color.content_text));
                    fridayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateSix.setTextColor(getResources().getColor(R.color.content_text));
                    saturdayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateSeven.setTextColor(getResources().getColor(R.color.content_text));
                    sundayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    break;
                // From page 1 to page 4 with dayWidth 154 runs from 154 to 616.
                case 4:
                    if (currentPage == 0) {
                        anim = new TranslateAnimation(0, dayOffset4, 0, 0);
                    }
                    if (currentPage == 1) {
                        anim = new TranslateAnimation(dayWidth, dayOffset4, 0, 0);
                    }
                    if (currentPage == 2) {
                        anim = new TranslateAnimation(dayOffset2, dayOffset4, 0, 0);
                    }
                    if (currentPage == 3) {
                        anim = new TranslateAnimation(dayOffset3, dayOffset4, 0, 0);
                    }
                    if (currentPage == 5) {
                        anim = new TranslateAnimation(dayOffset5, dayOffset4, 0, 0);
                    }
                    if (currentPage == 6) {
                        anim = new TranslateAnimation(dayOffset6, dayOffset4, 0, 0);
                    }

                    mondayLayout.setBackgroundResource(0);
                    tuesdayLayout.setBackgroundResource(0);
                    wednesdayLayout.setBackgroundResource(0);
                    thursdayLayout.setBackgroundResource(0);
                    fridayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
                    saturdayLayout.setBackgroundResource(0);
                    sundayLayout.setBackgroundResource(0);

                    dateOne.setTextColor(getResources().getColor(R.color.content_text));
                    mondayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateTwo.setTextColor(getResources().getColor(R.color.content_text));
                    tuesdayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateThree.setTextColor(getResources().getColor(R.color.content_text));
                    wednesdayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateFour.setTextColor(getResources().getColor(R.color.content_text));
                    thursdayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateFive.setTextColor(getResources().getColor(R.color.white));
                    fridayLabel.setTextColor(getResources().getColor(R.color.white));
                    dateSix.setTextColor(getResources().getColor(R.color.content_text));
                    saturdayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateSeven.setTextColor(getResources().getColor(R.color.content_text));
                    sundayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    break;
                case 5:
                    if (currentPage == 0) {
                        anim = new TranslateAnimation(0, dayOffset5, 0, 0);
                    }
                    if (currentPage == 1) {
                        anim = new TranslateAnimation(dayWidth, dayOffset5, 0, 0);
                    }
                    if (currentPage == 2) {
                        anim = new TranslateAnimation(dayOffset2, dayOffset5, 0, 0);
                    }
                    if (currentPage == 3) {
                        anim = new TranslateAnimation(dayOffset3, dayOffset5, 0, 0);
                    }
                    if (currentPage == 4) {
                        anim = new TranslateAnimation(dayOffset4, dayOffset5, 0, 0);
                    }
                    if (currentPage == 6) {
                        anim = new TranslateAnimation(dayOffset6, dayOffset5, 0, 0);
                    }

                    mondayLayout.setBackgroundResource(0);
                    tuesdayLayout.setBackgroundResource(0);
                    wednesdayLayout.setBackgroundResource(0);
                    thursdayLayout.setBackgroundResource(0);
                    fridayLayout.setBackgroundResource(0);
                    saturdayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
                    sundayLayout.setBackgroundResource(0);

                    dateOne.setTextColor(getResources().getColor(R.color.content_text));
                    mondayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateTwo.setTextColor(getResources().getColor(R.color.content_text));
                    tuesdayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateThree.setTextColor(getResources().getColor(R.color.content_text));
                    wednesdayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateFour.setTextColor(getResources().getColor(R.color.content_text));
                    thursdayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateFive.setTextColor(getResources().getColor(R.color.content_text));
                    fridayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateSix.setTextColor(getResources().getColor(R.color.white));
                    saturdayLabel.setTextColor(getResources().getColor(R.color.white));
                    dateSeven.setTextColor(getResources().getColor(R.color.content_text));
                    sundayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    break;
                case 6:
                    if (currentPage == 0) {
                        anim = new TranslateAnimation(0, dayOffset6, 0, 0);
                    }
                    if (currentPage == 1) {
                        anim = new TranslateAnimation(dayWidth, dayOffset6, 0, 0);
                    }
                    if (currentPage == 2) {
                        anim = new TranslateAnimation(dayOffset2, dayOffset6, 0, 0);
                    }
                    if (currentPage == 3) {
                        anim = new TranslateAnimation(dayOffset3, dayOffset6, 0, 0);
                    }
                    if (currentPage == 4) {
                        anim = new TranslateAnimation(dayOffset4, dayOffset6, 0, 0);
                    }
                    if (currentPage == 5) {
                        anim = new TranslateAnimation(dayOffset5, dayOffset6, 0, 0);
                    }

                    mondayLayout.setBackgroundResource(0);
                    tuesdayLayout.setBackgroundResource(0);
                    wednesdayLayout.setBackgroundResource(0);
                    thursdayLayout.setBackgroundResource(0);
                    fridayLayout.setBackgroundResource(0);
                    saturdayLayout.setBackgroundResource(0);
                    sundayLayout.setBackgroundResource(R.drawable.calendar_selector_background);

                    dateOne.setTextColor(getResources().getColor(R.color.content_text));
                    mondayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateTwo.setTextColor(getResources().getColor(R.color.content_text));
                    tuesdayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateThree.setTextColor(getResources().getColor(R.color.content_text));
                    wednesdayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateFour.setTextColor(getResources().getColor(R.color.content_text));
                    thursdayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateFive.setTextColor(getResources().getColor(R.color.content_text));
                    fridayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateSix.setTextColor(getResources().getColor(R.color.content_text));
                    saturdayLabel.setTextColor(getResources().getColor(R.color.content_text));
                    dateSeven.setTextColor(getResources().getColor(R.color.white));
                    sundayLabel.setTextColor(getResources().getColor(R.color.white));
                    break;
            }

            // Updated after the animation is built, because the start offset needs the previous
            // page. The value carries over when a new week's adapter is set.
            currentPage = position;
            // 重新选中同一页（如换周后重建适配器）时没有动画
            if (anim != null) {
                // A 100-millisecond duration.
                anim.setDuration(100);
                // 将此属性置为true可以使得图片停在动画结束时的位置
                anim.setFillAfter(true);
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

    }

    /**
     * Counts 1 to 4 map directly to columns, and any other count, such as 0 or 7, gives 4.
     */
    private void setGridColumns(GridView grid, int num) {// 设置网格列数
        switch (num) {
            case 1:
                grid.setNumColumns(1);
                break;
            case 2:
                grid.setNumColumns(2);
                break;
            case 3:
                grid.setNumColumns(3);
                break;
            case 4:
                grid.setNumColumns(4);
                break;
            default:
                grid.setNumColumns(4);
                break;
        }
    }

    /**
     * Uses the items list and inflater inherited from MapListAdapter, one item per meal of the
     * day.
     */
    class MealListAdapter extends MapListAdapter {

        public MealListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call instead of reusing convertView, so each row gets a
            // fresh holder and grid adapter.
            View view = inflater.inflate(R.layout.everdayrecipe_list_item, null);
            MealSetHolder holder = new MealSetHolder();
            holder.container = (LinearLayout) view.findViewById(R.id.ll_everday_recipe);
            holder.nameView = (TextView) view.findViewById(R.id.everday_recipe_item_name);
            holder.timeView = (TextView) view.findViewById(R.id.everday_recipe_item_time);
            holder.gridView = (ChaoGridView) view.findViewById(R.id.recipe_gridview);
            view.setTag(holder);
            holder = (MealSetHolder) view.getTag();
            // This local list of dishes shadows the activity's mealSets field.
            List mealSets = (List) items.get(position).get("meal_list");
            // Meals without dishes get a hidden row, which is how createDayPage's full list shows
            // only non-empty meals.
            if (mealSets != null && !mealSets.equals(null) && mealSets.size() != 0) {
                holder.container.setVisibility(View.VISIBLE);
                // toString is called on name, begin_time and over_time, so each shown meal must
                // carry all three. The time reads begin-over.
                holder.nameView.setText("" + items.get(position).get("name").toString());
                holder.timeView.setText(items.get(position).get("begin_time").toString() + "-" + items.get(position).get("over_time").toString());
                //根据菜品自动选择列数
                if (mealSets.size() == 1) {
                    setGridColumns(holder.gridView, 1);
                } else if (mealSets.size() == 2) {
                    setGridColumns(holder.gridView, 2);
                } else if (mealSets.size() == 3) {
                    setGridColumns(holder.gridView, 3);
                } else {
                    setGridColumns(holder.gridView, 4);
                }
                //将本餐的菜品加到grid中
                DishGridAdapter dishAdapter = new DishGridAdapter(getApplicationContext());
                dishAdapter.setItems(mealSets);
                holder.gridView.setAdapter(dishAdapter);
            } else {
                holder.container.setVisibility(View.GONE);
            }
            return view;
        }


    }

    /**
     * Views of one meal row, set in getView and read back through the row tag.
     */
    class MealSetHolder {
        LinearLayout container;
        TextView nameView;
        TextView timeView;
        ChaoGridView gridView;

    }

    /**
     * One cell per dish of a meal, reusing convertView and its holder when the grid passes one.
     */
    class DishGridAdapter extends MapListAdapter {

        public DishGridAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = null;
            GridItemHolder holder = null;
            if (convertView == null) {
                view = inflater.inflate(R.layout.everdayrecipe_list_item_grid_item, null);
                holder = new GridItemHolder();
                holder.imageView = (ImageView) view.findViewById(R.id.everday_recipe_item_iv);
                // The position is stored only when the cell is first inflated, and the click
                // handler reads it back as the gallery start index.
                holder.imageView.setTag(position);
                holder.nameView = (TextView) view.findViewById(R.id.everday_recipe_item_content);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (GridItemHolder) view.getTag();
            }
            // A missing attachmentUrl becomes an empty string, and imageOptions then shows the
            // default photo.
            String url = (items.get(position).get("attachmentUrl") == null ? "" : items.get(position).get("attachmentUrl")).toString();
            imageLoader.displayImage(url, holder.imageView, imageOptions);
            // A missing meal_name shows as an empty text.
            holder.nameView.setText((items.get(position).get("meal_name") == null ? "" : items.get(position).get("meal_name")).toString());
            // A new listener is set on every bind, so each cell's listener reads this adapter's
            // current items.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    // Nothing opens when the adapter has no dishes.
                    if (items == null || items.isEmpty()) {
                        return;
                    }
                    // Rebuilds the shared URL list from every dish in order, with empty strings
                    // for missing URLs, so the gallery indices match the grid positions.
                    imageUrls.clear();
                    for (int i = 0; i < items.size(); i++) {
                        Map mapAdv = items.get(i);
                        String url = MapUtil.getStringOrEmpty(mapAdv, "attachmentUrl");
                        imageUrls.add(url);
                    }
                    ImageDetailGalleryActivity.start7(activity, pos, imageUrls);
                }
            });
            return view;
        }

    }

    /**
     * Image and name views of one dish cell, kept in the cell's tag for reuse.
     */
    class GridItemHolder {
        ImageView imageView;
        TextView nameView;
    }
}
