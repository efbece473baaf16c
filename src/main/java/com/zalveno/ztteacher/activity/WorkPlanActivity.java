/*
 * Shows a class's weekly plan as seven pages in a ViewPager, Monday to Sunday, above a row of day
 * tabs that highlights the chosen day. onCreate runs initData, which reads preferences, session
 * values, the class list and role flags, and then initView, which builds the title bar and sets
 * the starting year and week. onResume then requests that week's plans, computes the tab widths
 * and binds the date row. The request callback fills pageViews with list, photo or empty pages and
 * installs a new PlanPagerAdapter. previousWeek and nextWeek move year and weekOfYear within
 * bounds taken from earliestDate and latestDate, then reload. A class-change broadcast switches
 * classId and reloads, and onDestroy writes savedTag back to classTag.
 */
package com.zalveno.ztteacher.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpRequestThread.ResultCallback;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.GetWeekOrderRequest;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.ClassSelectPopup;
import com.zalveno.ztteacher.view.ParentListView;
import com.zalveno.ztteacher.view.ViewPagerSlide;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class WorkPlanActivity extends CommonActivity {

	private List<Map> weekPlans;

	private List<Map> previousPlans;

	/**
	 * 时间滚动使用
	 */
	private LinearLayout saturdayLayout,sundayLayout;
	/**
	 * Day-of-month numbers on the Monday to Sunday tabs. bindDateViews fills them and
	 * onPageSelected recolours them.
	 */
	private TextView dateOne,dateTwo,dateThree,dateFour,dateFive,dateSix,dateSeven;
	/**
	 * Weekday captions under the date numbers. They are recoloured together with the matching date
	 * TextView.
	 */
	private TextView mondayLabel,tuesdayLabel,wednesdayLabel,thursdayLabel,fridayLabel,saturdayLabel,sundayLabel;
	/**
	 * The "data" extra passed to launch. Only its "studentbook" entry is read, and that entry
	 * supplies the role flags.
	 */
	private Map planData;
	private Map studentBook;
	/**
	 * Exists only when addRole is "1". Its click opens UpdateWorkPlanActivity for the week
	 * currently shown.
	 */
	private ImageButton rightButton;
	/**
	 * Bound only when classList still holds more than one entry after initData trims it. Example:
	 * three classes leave two, so the pull-down is shown; two classes leave one, so it is not.
	 */
	private ImageView pullDownIcon;
	private ViewPagerSlide pager;
	/**
	 * One list object reused for every load. It is cleared and refilled with seven views, and
	 * PlanPagerAdapter keeps this same reference.
	 */
	private ArrayList<View> pageViews;
	/**
	 * Page selected before the current one. onPageSelected uses it as the start offset of the tab
	 * animation and then overwrites it.
	 */
	private int currentPage = 0;
	/**
	 * Width of one day tab in pixels, one seventh of the screen width. It is set by
	 * computeDayWidths.
	 */
	private int dayWidth;
	/**
	 * Scratch flag set by createDayPage on each call. It tells whether any half-day entry of that
	 * day has a non-empty schoolbook_list.
	 */
	private boolean hasSchoolbook = false;
	private List<Map> classList = new ArrayList<Map>();
	/** The full class list's index that onDestroy puts back in classTag: as saved on entering, then that of a class chosen here; -1 when initData kept the list whole. */
	private int savedTag = -1;


	/**
	 * Shows the Monday and Sunday dates of the displayed week. bindDateViews, previousWeek and
	 * nextWeek rewrite it.
	 */
	private TextView weekTitle = null;

	private String userId;
	private String schoolId;
	private String classId;
	/**
	 * Date stamp from the HashToken made once in initData. It is sent with every week request made
	 * by this screen.
	 */
	private String timeSpan;
	private String sessionToken;
	private String sessionSecret;
	private String mobileSerialNumber;
	private String className;

    /*读取的日期*/
	private Integer weekOfYear;
	private Integer year;

	/**
	 * 今天是星期几，0 为星期日
	 */
    Date today = new Date();
    /**
     * Full dates for the week title, and the format used to compute todayIndex.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
	/**
	 * Chooses the page opened after each load. 0 (Sunday) maps to page 6; any other value n maps
	 * to page n - 1.
	 */
	int todayIndex = DateUtil.getWeekDayIndexOrZero(dateFormat.format(today));
	/**
	 * Today's week number, saved in initView. nextWeek uses it as the upper bound when latestDate
	 * is empty or "null".
	 */
	private Integer currentWeek;

	/**
	 * Lower bound for previousWeek, taken from the reply's "leftDay". It stays empty until the
	 * first reply arrives, and previousWeek refuses to move while it is empty.
	 */
	private String earliestDate = "";
	/**
	 * Upper bound for nextWeek. Nothing in this class reassigns it, so its year prefix 3000 sends
	 * nextWeek into the unbounded branch for any earlier year.
	 */
	private String latestDate = "3000-01-01";

	/**
	 * The reply's "data" list, one entry per weekday, each holding its plans under "mdata". It is
	 * also passed to UpdateWorkPlanActivity.
	 */
	private List<Map> dataMap;

	private String deleteRole;
	/**
	 * Compared with "1" to decide whether the add or edit button and the add-capable title bar are
	 * shown.
	 */
	private String addRole;
	private String queryRole;
	private String readStatRole;
	private String updateRole;

	/**
	 * 1 selects per-day list pages; any other value selects photo pages. It is parsed from the
	 * reply's "type" and keeps its last value when the reply has none.
	 */
	private Integer planType = 1;
	private Integer studentBookAddFlag = -1;
	/**
	 * Built in onCreate after initView. createPhotoPage reads it when a reply arrives.
	 */
	private DisplayImageOptions imageOptions;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Start and end offsets of the tab animation, each the day index times dayWidth. Example:
	 * dayWidth 154 gives an offset of 308 for two days.
	 */
	private int twoDayOffset;
	private int threeDayOffset;
	private int fourDayOffset;
	private int fiveDayOffset;
	private int sixDayOffset;
	/**
	 * Holds the weekday tabs. It is shown for list plans and hidden for photo and empty weeks.
	 */
	private LinearLayout dateLayout;
	private LinearLayout mondayLayout;
	private LinearLayout tuesdayLayout;
	private LinearLayout wednesdayLayout;
	private LinearLayout thursdayLayout;
	private LinearLayout fridayLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_everday_recipe);

		// initData must run first, because initView reads classList, className and addRole, which
		// initData sets.
		initData();
		initView();

		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.default_photo)
				.showImageForEmptyUri(R.mipmap.default_photo)
				.showImageOnFail(R.mipmap.default_photo)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(0))
				.build();

		// The matching unregisterReceiver call is in onDestroy. Any broadcast with this action
		// makes the screen reload for the class now stored in classTag.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("change.class.workplanactivity");
		activity.registerReceiver(classChangeReceiver, intentFilter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, so returning from UpdateWorkPlanActivity shows the saved plan.
		// The callback sets dateLayout's visibility, and only bindDateViews assigns that field, so
		// the reply must arrive after bindDateViews has run.
		loadWeekPlans(weekOfYear,year);
		// Widths come before any page change, because onPageSelected builds its offsets from them.
		computeDayWidths();
		bindDateViews();
	}

	@Override
	public void initData() {
		super.initData();
		userId = preferenceHelper.getString(PreferenceKeys.userId, "");
		schoolId = preferenceHelper.getString(PreferenceKeys.schoolId, "");
		mobileSerialNumber = preferenceHelper.getString(PreferenceKeys.mobileSerialNumber, "");
		// One HashToken serves the whole screen. Both sessionSecret and sessionToken receive its
		// getToken() value.
		HashToken session = new HashToken();
		timeSpan = session.getDateStamp();
		sessionSecret = session.getToken();
		sessionToken = session.getToken();
		// initData needs this extra to be present, because size() is called on it right away.
		classList = (List<Map>) getIntent().getSerializableExtra("classList");
		int curentTag = preferenceHelper.getInt(PreferenceKeys.classTag,0);
		// With more than one class, the leading entry is dropped and the stored index is shifted
		// to keep pointing at the same class. Example: [A, B, C] with saved index 2 (C) becomes
		// [B, C] with index 1, still C. onDestroy puts back savedTag.
		if (classList.size() > 1) {
			savedTag = curentTag;
			classList.remove(0);
			if (curentTag > 0) {
				//移除了第一个班级，因此保存的索引要减一
				preferenceHelper.putInt(PreferenceKeys.classTag, curentTag - 1);
			}
		}

		// Read again after the possible decrement, so it indexes the trimmed list. Example: from
		// [A, B, C] with index 0, the list becomes [B, C] and index 0 now selects B.
		int classTag = preferenceHelper.getInt(PreferenceKeys.classTag, 0);
		// A stored index at or beyond the trimmed list's size makes get throw here.
		classId = MapUtil.getStringOrEmpty(classList.get(classTag), "classID");
		className = MapUtil.getStringOrEmpty(classList.get(classTag), "className");
		planData = (Map) getIntent().getSerializableExtra("data");
		// The role flags below are read from this normalised map and default to empty strings.
		studentBook = MapUtil.normalizeMap((Map) planData.get("studentbook"));
		deleteRole = MapUtil.getStringOrEmpty(studentBook,"deleterole");
		addRole = MapUtil.getStringOrEmpty(studentBook,"addrole");
		queryRole = MapUtil.getStringOrEmpty(studentBook,"queryrole");
		readStatRole = MapUtil.getStringOrEmpty(studentBook,"readstatisticrole");
		updateRole = MapUtil.getStringOrEmpty(studentBook,"updaterole");

	}

	@Override
	public void initView() {
		super.initView();
		// Tests the size after initData has trimmed the list, so one remaining class gives the
		// single-class title bar.
		if (classList.size() > 1) {
			if ("1".equals(addRole)) {
				setTitleBackRightPullDown(className + getResources().getString(R.string.home_WeeklyPlans));
				rightButton = (ImageButton) findViewById(R.id.title_bar_right);
				rightButton.setImageResource(R.mipmap.nav_btn_add);
				rightButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity,UpdateWorkPlanActivity.class);
						// Sent as a string. Example: planType 1 gives "1".
						intent.putExtra("type",""+String.valueOf(planType));
						intent.putExtra("year",year);
						intent.putExtra("week",weekOfYear);
						// Passes the current week's reply data so the editor can start from it. It
						// is null until the first reply arrives.
						intent.putExtra("dataMap",(Serializable)dataMap);
						intent.putExtra("classList",(Serializable)classList);
						startActivity(intent);
					}
				});
			} else {
				setTitleBackPullDown(className + getResources().getString(R.string.home_WeeklyPlans));
			}
			pullDownIcon = (ImageView)findViewById(R.id.title_bar_pull_down);
			pullDownIcon.setOnClickListener(this);
		} else {
			if ("1".equals(addRole)) {
				setTitleBackRight(getResources().getString(R.string.home_WeeklyPlan));
				rightButton = (ImageButton) findViewById(R.id.title_bar_right);
				rightButton.setImageResource(R.mipmap.btn_write);
				rightButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity,UpdateWorkPlanActivity.class);
						intent.putExtra("type",""+String.valueOf(planType));
						intent.putExtra("year",year);
						intent.putExtra("week",weekOfYear);
						intent.putExtra("dataMap",(Serializable)dataMap);
						intent.putExtra("classList",(Serializable)classList);
						startActivity(intent);
					}
				});
			} else {
				setTitleBackOnly(getResources().getString(R.string.home_WeeklyPlan));
			}
		}

		findViewById(R.id.btn_prev_week).setOnClickListener(this);
		findViewById(R.id.btn_next_week).setOnClickListener(this);
		weekTitle = (TextView) findViewById(R.id.tv_week);
		pager = (ViewPagerSlide) this.findViewById(R.id.myviewpager);
		// Turns off swiping; pages change only through tab taps or setCurrentItem.
		pager.setSlide(false);
		pageViews = new ArrayList<View>();
		// Both values describe today. The week buttons move them, and onResume and the
		// class-change receiver reload whatever week they point at.
		year = Calendar.getInstance().get(Calendar.YEAR);
		weekOfYear = DateUtil.getWeekOfYear(today);
		//保存初始周
		currentWeek = weekOfYear;
	}

	/**
	 * Sends both extras that initData reads: "data", which supplies the role flags, and
	 * "classList".
	 */
	public static void launch(Context context, Map item, List<Map> list
	) {
		Intent intent = new Intent(context, WorkPlanActivity.class);
		intent.putExtra("data", (Serializable) item);
		intent.putExtra("classList", (Serializable) list);
		context.startActivity(intent);
	}

    @Override
	public void initEvents() {
		super.initEvents();
	}


    /**
     * Requests one week's plans for classId and rebuilds every page from the reply. pageViews,
     * dataMap, earliestDate and planType are all replaced in the callback.
     */
    private void loadWeekPlans(Integer weekNumber,Integer year){
        new RequestTask(
                activity,
				new GetWeekOrderRequest(userId, schoolId, classId,
						timeSpan, weekNumber, year, sessionSecret, sessionToken, mobileSerialNumber),
				new ResultCallback<String>() {
					@Override
					public void accept(final String rst) {

						// Reset before parsing, so when the reply has neither a success status nor
						// "NOT_EXISTS", dataMap is left empty while the pager keeps its old pages.
						dataMap = new ArrayList<Map>();
						Map map = JsonUtils.fromJsonWithClassDefault(rst,
								Map.class);
 						earliestDate = MapUtil.getStringOrEmpty(map, "leftDay");
						// A missing "leftDay" falls back to a fixed early date, so previousWeek
						// still has a year and week to compare against.
						if ("".equals(earliestDate) || earliestDate == null) {
							earliestDate = "2000-01-01";
						}

						String typeStr = MapUtil.getStringOrEmpty(map, "type");
						// Keeps only the digits before the dot. Example: "2.0" gives planType 2; a
						// value with no dot leaves planType unchanged.
						if (typeStr.indexOf(".") >= 0) {
							String tempStr = typeStr.substring(0, typeStr.indexOf("."));
							planType = Integer.parseInt(tempStr);
						}

						String studentBookAddFlagStr = MapUtil.getStringOrEmpty(map, "studentbookaddrole");
						// Same parsing as type. Example: "1.0" gives 1.
						if (studentBookAddFlagStr.indexOf(".") >= 0) {
							String tempStr = studentBookAddFlagStr.substring(0, studentBookAddFlagStr.indexOf("."));
							studentBookAddFlag = Integer.parseInt(tempStr);
						}

						try {
							if (HttpApi.checkStatus(map)) {
								dataMap = MapUtil.normalizeList((List<Map>) map
										.get("data"));
								// All seven pages are rebuilt in order, because page index i must
								// match dataMap entry i and tab i.
								if (planType == 1) {
									pageViews.clear();
									pageViews.add(createDayPage(0));
									pageViews.add(createDayPage(1));
									pageViews.add(createDayPage(2));
									pageViews.add(createDayPage(3));
									pageViews.add(createDayPage(4));
									pageViews.add(createDayPage(5));
									pageViews.add(createDayPage(6));

									dateLayout.setVisibility(View.VISIBLE);
								} else {
									pageViews.clear();
									pageViews.add(createPhotoPage(0));
									pageViews.add(createPhotoPage(1));
									pageViews.add(createPhotoPage(2));
									pageViews.add(createPhotoPage(3));
									pageViews.add(createPhotoPage(4));
									pageViews.add(createPhotoPage(5));
									pageViews.add(createPhotoPage(6));

									dateLayout.setVisibility(View.GONE);
								}
								// 加载数据成功
								pager.setAdapter(new PlanPagerAdapter(pageViews));
								pager.setOnPageChangeListener(new PageChangeListener());
							} else {

								// "NOT_EXISTS" means the week has no plan. Each of the seven pages
								// then shows the week-empty message and the tab row is hidden. A
								// reply without "msg" throws here, and the catch below handles it.
								if (map.get("msg").toString().equals("NOT_EXISTS")) {
									dataMap = MapUtil.normalizeList((List) map.get("data"));
									pageViews.clear();
									pageViews.add(createEmptyPage(0));
									pageViews.add(createEmptyPage(1));
									pageViews.add(createEmptyPage(2));
									pageViews.add(createEmptyPage(3));
									pageViews.add(createEmptyPage(4));
									pageViews.add(createEmptyPage(5));
									pageViews.add(createEmptyPage(6));

									dateLayout.setVisibility(View.GONE);

									pager.setAdapter(new PlanPagerAdapter(pageViews));
									pager.setOnPageChangeListener(new PageChangeListener());
								}
							}
							// The selection follows today's weekday whichever week is shown.
							// Example: todayIndex 3, Wednesday, selects page 2.
							if (todayIndex == 0) {
								pager.setCurrentItem(6);
							} else {
								pager.setCurrentItem(todayIndex - 1);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
                }
        }, true).start();
    }

    /**
     * Keeps the day tabs in step with the pager. Only page selection is handled; scroll events are
     * ignored.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }



        @Override
        @SuppressLint("ResourceAsColor")
        public void onPageSelected(int i) {
        	TranslateAnimation animation = null;
            // Page i is tab i, from Monday at 0 to Sunday at 6. The animation runs from
            // currentPage * dayWidth to i * dayWidth. Example: dayWidth 154, moving from page 1 to
            // page 4, runs from 154 to 616.
            switch (i) {
                case 0:
                	// Each case lists every previous page except the target itself, so reselecting
                	// the same page leaves animation null.
                	if (currentPage == 1) {
	                	animation = new TranslateAnimation(dayWidth, 0, 0, 0);
                	}
                	if (currentPage == 2) {
	                	animation = new TranslateAnimation(twoDayOffset, 0, 0, 0);
                	}
                	if (currentPage == 3) {
                		animation = new TranslateAnimation(threeDayOffset, 0, 0, 0);
                	}
                	if (currentPage == 4) {
                		animation = new TranslateAnimation(fourDayOffset, 0, 0, 0);
                	}
                	if (currentPage == 5) {
                		animation = new TranslateAnimation(fiveDayOffset, 0, 0, 0);
                	}
                	if (currentPage == 6) {
                		animation = new TranslateAnimation(sixDayOffset, 0, 0, 0);
                	}
                	// Exactly one tab gets the selector background and white text. The other six
                	// are cleared to no background and content_text, so an earlier highlight, such
                	// as today's from bindDateViews, is removed.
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
                case 1:
                	if (currentPage == 0) {
                		animation = new TranslateAnimation(0, dayWidth, 0, 0);
                	}
                	if (currentPage == 2) {
                		animation = new TranslateAnimation(twoDayOffset, dayWidth, 0, 0);
                	}
                	if (currentPage == 3) {
                		animation = new TranslateAnimation(threeDayOffset, dayWidth, 0, 0);
                	}
                	if (currentPage == 4) {
                		animation = new TranslateAnimation(fourDayOffset, dayWidth, 0, 0);
                	}
                	if (currentPage == 5) {
                		animation = new TranslateAnimation(fiveDayOffset, dayWidth, 0, 0);
                	}
                	if (currentPage == 6) {
                		animation = new TranslateAnimation(sixDayOffset, dayWidth, 0, 0);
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
                		animation = new TranslateAnimation(0, twoDayOffset, 0, 0);
                	}
                	if (currentPage == 1) {
                		animation = new TranslateAnimation(dayWidth, twoDayOffset, 0, 0);
                	}
                	if (currentPage == 3) {
                		animation = new TranslateAnimation(threeDayOffset, twoDayOffset, 0, 0);
                	}
                	if (currentPage == 4) {
                		animation = new TranslateAnimation(fourDayOffset, twoDayOffset, 0, 0);
                	}
                	if (currentPage == 5) {
                		animation = new TranslateAnimation(fiveDayOffset, twoDayOffset, 0, 0);
                	}
                	if (currentPage == 6) {
                		animation = new TranslateAnimation(sixDayOffset, twoDayOffset, 0, 0);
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
                		animation = new TranslateAnimation(0, threeDayOffset, 0, 0);
                	}
                	if (currentPage == 1) {
                		animation = new TranslateAnimation(dayWidth, threeDayOffset, 0, 0);
                	}
                	if (currentPage == 2) {
                		animation = new TranslateAnimation(twoDayOffset, threeDayOffset, 0, 0);
                	}
                	if (currentPage == 4) {
                		animation = new TranslateAnimation(fourDayOffset, threeDayOffset, 0, 0);
                	}
                	if (currentPage == 5) {
                		animation = new TranslateAnimation(fiveDayOffset, threeDayOffset, 0, 0);
                	}
                	if (currentPage == 6) {
                		animation = new TranslateAnimation(sixDayOffset, threeDayOffset, 0, 0);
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
                case 4:
                	if (currentPage == 0) {
	                	animation = new TranslateAnimation(0, fourDayOffset, 0, 0);
                	}
                	if (currentPage == 1) {
                		animation = new TranslateAnimation(dayWidth, fourDayOffset, 0, 0);
                	}
                	if (currentPage == 2) {
                		animation = new TranslateAnimation(twoDayOffset, fourDayOffset, 0, 0);
                	}
                	if (currentPage == 3) {
                		animation = new TranslateAnimation(threeDayOffset, fourDayOffset, 0, 0);
                	}
                	if (currentPage == 5) {
                		animation = new TranslateAnimation(fiveDayOffset, fourDayOffset, 0, 0);
                	}
                	if (currentPage == 6) {
                		animation = new TranslateAnimation(sixDayOffset, fourDayOffset, 0, 0);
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
                		animation = new TranslateAnimation(0, fiveDayOffset, 0, 0);
                	}
                	if (currentPage == 1) {
                		animation = new TranslateAnimation(dayWidth, fiveDayOffset, 0, 0);
                	}
                	if (currentPage == 2) {
                		animation = new TranslateAnimation(twoDayOffset, fiveDayOffset, 0, 0);
                	}
                	if (currentPage == 3) {
                		animation = new TranslateAnimation(threeDayOffset, fiveDayOffset, 0, 0);
                	}
                	if (currentPage == 4) {
                		animation = new TranslateAnimation(fourDayOffset, fiveDayOffset, 0, 0);
                	}
                	if (currentPage == 6) {
                		animation = new TranslateAnimation(sixDayOffset, fiveDayOffset, 0, 0);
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
                		animation = new TranslateAnimation(0, sixDayOffset, 0, 0);
                	}
                	if (currentPage == 1) {
                		animation = new TranslateAnimation(dayWidth, sixDayOffset, 0, 0);
                	}
                	if (currentPage == 2) {
                		animation = new TranslateAnimation(twoDayOffset, sixDayOffset, 0, 0);
                	}
                	if (currentPage == 3) {
                		animation = new TranslateAnimation(threeDayOffset, sixDayOffset, 0, 0);
                	}
                	if (currentPage == 4) {
                		animation = new TranslateAnimation(fourDayOffset, sixDayOffset, 0, 0);
                	}
                	if (currentPage == 5) {
                		animation = new TranslateAnimation(fiveDayOffset, sixDayOffset, 0, 0);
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
                default:
                    break;
            }
            // Saved after the switch so the next selection animates from this page's offset.
            currentPage = i;
            // 重新设置适配器后选中同一页时不会创建动画
            if (animation != null) {
                animation.setDuration(1000);
                animation.setFillAfter(true);
            }
        }

    }

	/**
	 * Returns a list of the day's half-day plans, or the "not set" placeholder when no entry of
	 * that day has any schoolbook items.
	 */
	private View createDayPage(int dayIndex) {
		LayoutInflater inflater = getLayoutInflater();
		View view = null;
		List<Map> dayPlans = this.getDayPlans(dayIndex);
		// Cleared first because the field keeps the result of the previous day's call.
		hasSchoolbook = false;
		for (int i = 0; i < dayPlans.size(); i++) {
			Map plan = dayPlans.get(i);
			List<Map> schoolbookList = (List)plan.get("schoolbook_list");
			// The first entry with items settles the result. An entry with a null or empty list
			// keeps the flag false and moves on.
			if (schoolbookList != null && !schoolbookList.equals(null) && schoolbookList.size() != 0) {
				hasSchoolbook = true;
				break;
			} else {
				hasSchoolbook = false;
				continue;
			}
		}
		if (hasSchoolbook) {
			view = inflater.inflate(R.layout.everyday_recipe_viewpager_lay,
					null);
			ListView menuList = (ListView) view
					.findViewById(R.id.lv_everday_recipe);

			DayPlanAdapter adapter = new DayPlanAdapter(activity);
			// getDayPlans returns the same "mdata" list read above, so the adapter receives every
			// entry of the day, including entries with empty lists, which getView hides.
			adapter.setItems(this.getDayPlans(dayIndex));
			menuList.setAdapter(adapter);
		} else {
			view = inflater.inflate(R.layout.everyday_recipe_no_set, null);
			TextView noRecipeTV = (TextView) view
					.findViewById(R.id.tv_today_recipe);
			noRecipeTV.setText("今日计划未设置");
		}

		return view;
	}

	/**
	 * One row per half-day entry: a morning or afternoon label above a nested list of its
	 * schoolbook names.
	 */
	class DayPlanAdapter extends MapListAdapter {

		public DayPlanAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated for every position and convertView is never reused, so each
			// row gets a new holder and a new nested adapter.
			View view = inflater.inflate(R.layout.work_plan_list_item, null);
			PlanHolder holder = new PlanHolder();
			holder.container = (LinearLayout) view.findViewById(R.id.ll_work_plan);
			holder.periodLabel = (TextView) view.findViewById(R.id.work_plan_item_name);
			holder.detailList = (ParentListView) view.findViewById(R.id.lv_work_plan_detail);
			view.setTag(holder);
			holder = (PlanHolder) view.getTag();

			List<Map> schoolbookList = (List<Map>) items.get(position).get("schoolbook_list");
			// An entry with no items collapses its row, so a day with only a morning plan shows
			// only the morning block.
			if (schoolbookList != null && !schoolbookList.equals(null) && schoolbookList.size() != 0) {
				holder.container.setVisibility(View.VISIBLE);
				// Only the exact value "am" counts as morning. Any other value, including a
				// missing one, is treated as afternoon.
				if ("am".equals(MapUtil.getStringOrEmpty(items.get(position),"ampm"))) {
					holder.periodLabel.setText("上午");
					MorningAdapter adapter = new MorningAdapter(activity);
					adapter.setItems(schoolbookList);
					holder.detailList.setAdapter(adapter);
				} else {
					holder.periodLabel.setText("下午");
					AfternoonAdapter adapter = new AfternoonAdapter(activity);
					adapter.setItems(schoolbookList);
					holder.detailList.setAdapter(adapter);
				}
			} else {
				holder.container.setVisibility(View.GONE);
			}


			return view;
		}
	}

	/**
	 * View references for one half-day row, read back through the row's tag.
	 */
	class PlanHolder {
		LinearLayout container;
		TextView periodLabel;
		ParentListView detailList;
	}

	/**
	 * Lists the names of a morning block's items. Rows are recycled through convertView and
	 * ContentHolder.
	 */
	class MorningAdapter extends MapListAdapter {

		public MorningAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContentHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.work_plan_list_item_list_item, null);
				holder = new ContentHolder();
				holder.contentText = (TextView) convertView.findViewById(R.id.work_plan_item_content);
				convertView.setTag(holder);
			} else {
				holder = (ContentHolder) convertView.getTag();
			}
			holder.contentText.setText(MapUtil.getStringOrEmpty(items.get(position),"schoolbookname"));
			// Backgrounds cycle through three colours by position. Example: positions 0 and 3 get
			// bg_1, position 1 gets bg_2, and position 5 gets bg_3.
			if (position % 3 == 0) {
				convertView.setBackgroundColor(getResources().getColor(R.color.work_plan_item_bg_1));
			} else if (position % 3 == 1) {
				convertView.setBackgroundColor(getResources().getColor(R.color.work_plan_item_bg_2));
			} else if (position % 3 == 2) {
				convertView.setBackgroundColor(getResources().getColor(R.color.work_plan_item_bg_3));
			}

			return convertView;
		}
	}

	/**
	 * Same as MorningAdapter but uses the bg_4 to bg_6 cycle, so afternoon items can be told apart
	 * from morning items.
	 */
	class AfternoonAdapter extends MapListAdapter {

		public AfternoonAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContentHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.work_plan_list_item_list_item, null);
				holder = new ContentHolder();
				holder.contentText = (TextView) convertView.findViewById(R.id.work_plan_item_content);
				convertView.setTag(holder);
			} else {
				holder = (ContentHolder) convertView.getTag();
			}
			holder.contentText.setText(MapUtil.getStringOrEmpty(items.get(position),"schoolbookname"));
			// Same cycle rule: position % 3 picks bg_4, bg_5 or bg_6.
			if (position % 3 == 0) {
				convertView.setBackgroundColor(getResources().getColor(R.color.work_plan_item_bg_4));
			} else if (position % 3 == 1) {
				convertView.setBackgroundColor(getResources().getColor(R.color.work_plan_item_bg_5));
			} else if (position % 3 == 2) {
				convertView.setBackgroundColor(getResources().getColor(R.color.work_plan_item_bg_6));
			}

			return convertView;
		}
	}

	/**
	 * Holds the single text view of a recycled item row.
	 */
	class ContentHolder {
		TextView contentText;
	}

	/**
	 * Shows a plan image that opens in a gallery when tapped.
	 */
	private View createPhotoPage(int dayIndex) {
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.everyday_recipe_photo_type, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.iv_recipe_photo);
		// Always reads the first plan of day 0, whatever dayIndex is, so all seven photo pages
		// show the same attachment. An empty day 0 makes get(0) throw, and the catch in
		// loadWeekPlans absorbs it.
		Map item = this.getDayPlans(0).get(0);
		final String attachmentUrl = MapUtil.getStringOrEmpty(item, "attachmentUrl");
		imageLoader.displayImage(""+ attachmentUrl,
				imageView, imageOptions);

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The gallery receives a one-item list and opens at index 0.
				ArrayList<String> sources = new ArrayList<String>();
				sources.add(attachmentUrl);
				ImageDetailGalleryActivity.start(
						WorkPlanActivity.this, 0, sources);
			}
		});
		return view;
	}

	/**
	 * Builds the same week-empty page for every index. The per-day text is hidden and only the
	 * week message is shown.
	 */
	private View createEmptyPage(int dayIndex) {
		LayoutInflater inflater = getLayoutInflater();
		 View view = inflater.inflate(R.layout.everyday_recipe_allweek_no_set,
				null);
		 TextView noRecipeTV = (TextView) view.findViewById(R.id.tv_today_recipe);
		 noRecipeTV.setVisibility(View.GONE);
		 noRecipeTV.setText("今日计划未设置");

		TextView textView = (TextView) view.findViewById(R.id.tv_week_recipe);
		textView.setText("本周没有数据！");
		return view;
	}

	/**
	 * Serves a fixed list of prebuilt views. Page positions index straight into views.
	 */
	public class PlanPagerAdapter extends PagerAdapter {
		/**
		 * The same list object as pageViews, not a copy, so refilling pageViews changes this
		 * adapter's contents as well.
		 */
		public List<View> views;

		public PlanPagerAdapter(ArrayList<View> pageViews) {
			views = pageViews;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(views.get(arg1));
			// 把该位置的View对象从滚动页面中去除。
		}

		@Override
		public void finishUpdate(View arg0) {

		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(views.get(arg1) , 0);// 将当前的View视图添加到滚动页面中
			return views.get(arg1);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;// 判断是否由单个对象生成页面
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}

	}

	/**
	 * Splits the screen width into seven tab widths using integer division. Example: 1080 px gives
	 * dayWidth 154 (the remaining 2 px are dropped) and sixDayOffset 924.
	 */
	private void computeDayWidths() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		dayWidth = metrics.widthPixels / 7;
		twoDayOffset = dayWidth * 2;
		threeDayOffset = dayWidth * 3;
		fourDayOffset = dayWidth * 4;
		fiveDayOffset = dayWidth * 5;
		sixDayOffset = dayWidth * 6;
	}

	/**
	 * Looks up the tab views again on every resume, wires each tab to its page, labels the dates
	 * of the shown week and highlights today's weekday.
	 */
	private void bindDateViews() {
		dateLayout = (LinearLayout)findViewById(R.id.ll_date);
		mondayLayout = (LinearLayout)findViewById(R.id.ll_monday);
		tuesdayLayout = (LinearLayout) findViewById(R.id.ll_tuesday);
		wednesdayLayout = (LinearLayout)findViewById(R.id.ll_wednesday);
		thursdayLayout = (LinearLayout)findViewById(R.id.ll_thursday);
		fridayLayout = (LinearLayout) findViewById(R.id.ll_friday);
		saturdayLayout = (LinearLayout)findViewById(R.id.ll_saturday);
		sundayLayout = (LinearLayout) findViewById(R.id.ll_sunday);

		// Tab order and page order match, Monday at 0 through Sunday at 6, which is the mapping
		// onPageSelected assumes.
		mondayLayout.setOnClickListener(new DayTabClickListener(0));
		tuesdayLayout.setOnClickListener(new DayTabClickListener(1));
		wednesdayLayout.setOnClickListener(new DayTabClickListener(2));
		thursdayLayout.setOnClickListener(new DayTabClickListener(3));
		fridayLayout.setOnClickListener(new DayTabClickListener(4));
		saturdayLayout.setOnClickListener(new DayTabClickListener(5));
		sundayLayout.setOnClickListener(new DayTabClickListener(6));

		dateOne = (TextView) findViewById(R.id.date_one);
		dateTwo = (TextView) findViewById(R.id.date_two);
		dateThree = (TextView)findViewById(R.id.date_three);
		dateFour = (TextView)findViewById(R.id.date_four);
		dateFive = (TextView)findViewById(R.id.date_five);
		dateSix = (TextView)findViewById(R.id.date_six);
		dateSeven = (TextView)findViewById(R.id.date_seven);

		mondayLabel = (TextView)findViewById(R.id.Monday);
		tuesdayLabel = (TextView)findViewById(R.id.Tuesday);
		wednesdayLabel = (TextView)findViewById(R.id.Wednesday);
		thursdayLabel = (TextView)findViewById(R.id.Thursday);
		fridayLabel = (TextView)findViewById(R.id.Friday);
		saturdayLabel = (TextView)findViewById(R.id.Saturday);
		sundayLabel = (TextView)findViewById(R.id.Sunday);

		// The title joins the Monday and Sunday dates of the week in yyyy-MM-dd form with "至".
		weekTitle.setText(dateFormat.format(DateUtil.getMondayOfWeek(year, weekOfYear))+"至"+
				dateFormat.format(DateUtil.getSundayOfWeek(year, weekOfYear)));
		dateOne.setText(dayFormat.format(DateUtil.getMondayOfWeek(year, weekOfYear)));
		dateTwo.setText(dayFormat.format(DateUtil.getTuesdayOfWeek(year, weekOfYear)));
		dateThree.setText(dayFormat.format(DateUtil.getWednesdayOfWeek(year, weekOfYear)));
		dateFour.setText(dayFormat.format(DateUtil.getThursdayOfWeek(year, weekOfYear)));
		dateFive.setText(dayFormat.format(DateUtil.getFridayOfWeek(year, weekOfYear)));
		dateSix.setText(dayFormat.format(DateUtil.getSaturdayOfWeek(year, weekOfYear)));
		dateSeven.setText(dayFormat.format(DateUtil.getSundayOfWeek(year, weekOfYear)));

		// Maps todayIndex to a tab: 1 to 6 are Monday to Saturday and 0 is Sunday. Other tabs are
		// not cleared here, and the tab is chosen even when another week is shown.
		if (todayIndex == 1) {
			mondayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
			dateOne.setTextColor(getResources().getColor(R.color.white));
			mondayLabel.setTextColor(getResources().getColor(R.color.white));
		} else if (todayIndex ==2) {
			tuesdayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
			dateTwo.setTextColor(getResources().getColor(R.color.white));
			tuesdayLabel.setTextColor(getResources().getColor(R.color.white));
		} else if (todayIndex == 3) {
			wednesdayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
			dateThree.setTextColor(getResources().getColor(R.color.white));
			wednesdayLabel.setTextColor(getResources().getColor(R.color.white));
		} else if (todayIndex == 4) {
			thursdayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
			dateFour.setTextColor(getResources().getColor(R.color.white));
			thursdayLabel.setTextColor(getResources().getColor(R.color.white));
		} else if (todayIndex == 5) {
			fridayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
			dateFive.setTextColor(getResources().getColor(R.color.white));
			fridayLabel.setTextColor(getResources().getColor(R.color.white));
		} else if (todayIndex == 6) {
			saturdayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
			dateSix.setTextColor(getResources().getColor(R.color.white));
			saturdayLabel.setTextColor(getResources().getColor(R.color.white));
		}else if (todayIndex == 0) {
			sundayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
			dateSeven.setTextColor(getResources().getColor(R.color.white));
			sundayLabel.setTextColor(getResources().getColor(R.color.white));
		}
	}

	/**
	 * The page index is the dataMap index. The call throws when dataMap has not been filled yet or
	 * has fewer entries than dayIndex + 1.
	 */
	public List<Map> getDayPlans(int dayIndex) {
		Map day = dataMap.get(dayIndex);
		return (List<Map>) day.get("mdata");
	}

	/**
	 * Steps one week back unless that would pass earliestDate. It then relabels the tabs and title
	 * and reloads.
	 */
	private void previousWeek() {
		// earliestDate is empty only before the first reply, so the button does nothing until a
		// week has loaded.
		if ("".equals(earliestDate)) {
			ToastUtils.showLong(activity, "往左滑动限制日期获取失败");
			return;
		}
		// The year prefix of earliestDate decides the branch. Any later year steps back freely,
		// and week 0 wraps to the last week of the previous year.
		if (year > Integer.parseInt(earliestDate.substring(0, 4))) {
			this.weekOfYear--;
			if (this.weekOfYear < 1) {
				this.year--;
				this.weekOfYear = DateUtil.getLastWeekNumber(this.year);
			}
		} else {
			this.weekOfYear--;
			// In the earliest year the step is kept only if the new week is not before
			// earliestDate's week. Example: bound week 10, from 11 to 10 is kept; from 10 to 9 is
			// undone and a toast is shown.
			if (DateUtil.getAdjustedWeekOfYear(earliestDate) <= weekOfYear) {
				if (this.weekOfYear < 1) {
					this.year--;
					this.weekOfYear = DateUtil.getLastWeekNumber(this.year);
				}
			} else {
				this.weekOfYear++;
				ToastUtils.showLong(activity, "无更早数据");
				return;
			}
		}
		// The labels change before the reply arrives, so for a moment they show the new week over
		// the old pages.
		dateOne.setText(dayFormat.format(DateUtil.getMondayOfWeek(year, weekOfYear)));
		dateTwo.setText(dayFormat.format(DateUtil.getTuesdayOfWeek(year, weekOfYear)));
		dateThree.setText(dayFormat.format(DateUtil.getWednesdayOfWeek(year, weekOfYear)));
		dateFour.setText(dayFormat.format(DateUtil.getThursdayOfWeek(year, weekOfYear)));
		dateFive.setText(dayFormat.format(DateUtil.getFridayOfWeek(year, weekOfYear)));
		dateSix.setText(dayFormat.format(DateUtil.getSaturdayOfWeek(year, weekOfYear)));
		dateSeven.setText(dayFormat.format(DateUtil.getSundayOfWeek(year, weekOfYear)));
		weekTitle.setText(dateFormat.format(DateUtil.getMondayOfWeek(year, weekOfYear))+"至"+
				dateFormat.format(DateUtil.getSundayOfWeek(year, weekOfYear)));
		this.loadWeekPlans(weekOfYear,year);


	}

	/**
	 * Steps one week forward within latestDate and wraps past the year's last week. Example: with
	 * a last week of 52, week 52 becomes week 1 of the next year.
	 */
	private void nextWeek() {
		if ("".equals(latestDate)) {
			ToastUtils.showLong(activity, "往右滑动限制日期获取失败");
			return;
		}
		if (year < Integer.parseInt(latestDate.substring(0, 4))) {
			this.weekOfYear++;
			if (this.weekOfYear > DateUtil.getLastWeekNumber(this.year)) {
				this.year++;
				this.weekOfYear = 1;
			}
		} else {
			this.weekOfYear++;
			int maxWeek = 0;
			// When latestDate is empty or the text "null", the week saved at startup becomes the
			// limit.
			if ("".equals(latestDate) || latestDate == null || latestDate.equals("null")) {
				maxWeek = currentWeek;
			} else {
				maxWeek = DateUtil.getWeekOfYearFromString(latestDate);
			}

			// Moving past maxWeek is undone and a toast is shown. Example: maxWeek 20, from 20 to
			// 21 is undone and the week stays 20.
			if (this.weekOfYear <= maxWeek) {
				if (this.weekOfYear > DateUtil.getLastWeekNumber(this.year)) {
					this.year++;
					this.weekOfYear = 1;
				}
			} else {
				this.weekOfYear--;
				ToastUtils.showLong(activity, "还未到达下个星期");
				return;
			}
		}
		dateOne.setText(dayFormat.format(DateUtil.getMondayOfWeek(year, weekOfYear)));
		dateTwo.setText(dayFormat.format(DateUtil.getTuesdayOfWeek(year, weekOfYear)));
		dateThree.setText(dayFormat.format(DateUtil.getWednesdayOfWeek(year, weekOfYear)));
		dateFour.setText(dayFormat.format(DateUtil.getThursdayOfWeek(year, weekOfYear)));
		dateFive.setText(dayFormat.format(DateUtil.getFridayOfWeek(year, weekOfYear)));
		dateSix.setText(dayFormat.format(DateUtil.getSaturdayOfWeek(year, weekOfYear)));
		dateSeven.setText(dayFormat.format(DateUtil.getSundayOfWeek(year, weekOfYear)));
		weekTitle.setText(dateFormat.format(DateUtil.getMondayOfWeek(year, weekOfYear))+"至"+
				dateFormat.format(DateUtil.getSundayOfWeek(year, weekOfYear)));
		this.loadWeekPlans(weekOfYear,year);

	}


	/**
	 * Handles the title bar back button, the two week buttons and the class pull-down. The tabs
	 * use DayTabClickListener instead.
	 */
	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
			case R.id.title_bar_back:
				finish();
				break;
			case R.id.btn_prev_week:
				previousWeek();
				break;
			case R.id.btn_next_week:
				nextWeek();
				break;
			case R.id.title_bar_pull_down:
				// The popup gets the trimmed classList, so an index stored from it refers to that
				// shorter list.
				new ClassSelectPopup(activity, pullDownIcon, classList, "class-workplan");
				break;
			default:
				break;
		}
	}

	/**
	 * Jumps the pager to a fixed day. onPageSelected then moves the highlight and updates
	 * currentPage.
	 */
	public class DayTabClickListener implements View.OnClickListener {
		private int targetPage = 0;

		public DayTabClickListener(int p) {
			targetPage = p;
		}

		@Override
		public void onClick(View view) {
			pager.setCurrentItem(targetPage);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Back to an index into the full list: as saved on entering, or of a class picked here.
		if (savedTag >= 0) {
			// Writes the index back only when initData trimmed the list. Otherwise classTag keeps
			// whatever value it holds.
			preferenceHelper.putInt(PreferenceKeys.classTag, savedTag);
		}

		unregisterReceiver(classChangeReceiver);
	}

	/**
	 * Reloads the shown week for the class now stored in classTag, read as an index into the
	 * trimmed classList.
	 */
	private BroadcastReceiver classChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				int curentTag = preferenceHelper.getInt(PreferenceKeys.classTag,0);
				// Adds 1 to turn a trimmed-list index into a full-list index. Example: in [B, C],
				// index 1 (C) stores 2, C's position in [A, B, C]. A savedTag of -1 stays -1.
				savedTag = savedTag < 0 ? -1 : curentTag + 1;
				classId = MapUtil.getStringOrEmpty(classList.get(curentTag), "classID");
				className = MapUtil.getStringOrEmpty(classList.get(curentTag), "className");
				// With add rights only the title text changes, so the add button stays. Without
				// them the title is set again through setTitleBackPullDown.
				if ("1".equals(addRole)) {
					setTitleText(className + getResources().getString(R.string.home_WeeklyPlans));
				} else {
					setTitleBackPullDown(className + getResources().getString(R.string.home_WeeklyPlans));
				}
				loadWeekPlans(weekOfYear, year);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
