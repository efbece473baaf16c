/*
 * Shows a class's teacher comments for one day, split across two ViewPager pages: kids whose
 * parents have not read the comment and kids whose parents have. The teacher can also step from
 * day to day. onCreate runs initView first, which reads credentials, the selected class and
 * today's date. It then runs initData, which builds the title bar, underline, tabs and pager, and
 * finally registers a receiver for class changes. onResume, each day step and each class change
 * call loadCommentData, which updates the counts and tab labels and broadcasts the date so both
 * page fragments reload. The static currentDate holds the browsed date for the detail screen.
 */
package com.zalveno.ztteacher.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.fragment.CommentingFragment;
import com.zalveno.ztteacher.fragment.ReadingCommentFragment;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.AppInfoRequest;
import com.zalveno.ztteacher.request.ClassDateRequest2;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.ClassSelectPopup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TeacherCommentingActivity extends CommonFragmentActivity {
	private String userId, appType, schoolId;
	private String mobileSerialNumber,className;
	private String appKey, timeSpan;
	private String classId;
	/**
	 * Replaced on each successful load; here they only feed the counts shown in the tab labels.
	 */
	private List<Map> readKids;
	private List<Map> unreadKids;// 已阅读家长及未阅读家长
	private TextView readTab, unreadTab, todayDateText;// 顶部tab切换按钮及点评人数
	private ImageView bottomLine;// 切换游标对应的下划线
	private CommentingFragment readFragment; // 已阅读fragment
	private ReadingCommentFragment unreadFragment;// 未阅读fragment
	ArrayList<Fragment> fragments = null;
	private ViewPager viewPager;// 用于切换家长未阅/已阅列表
	/**
	 * Last selected pager page (0 unread, 1 read), kept so onPageSelected knows which way to slide
	 * the underline.
	 */
	private int currentPage = 0;// 当前显示的页 用于tab切换
	/**
	 * Half the screen width in pixels, set in initBottomLine; the underline slides by exactly this
	 * amount between the two tabs.
	 */
	private int indicatorWidth;// 切换下划线滑动的距离
	private List<Map> classList;
	private ImageButton backButton, menuButton;
	private ImageView pullDownIcon;
	private TextView todayText = null;
	private int year = 0, month = 0, day = 0;
	/**
	 * Kept equal to currentDate after every step; todayDate is fixed at creation and caps forward
	 * stepping, while minDate caps backward stepping.
	 */
	private String selectedDate = "";
	private String todayDate = "";
	private String minDate = "2000-01-01";
	/**
	 * Static so TeacherCommentingDetailActivity can pick up the date being browsed; it is reset to
	 * today on each onCreate.
	 */
	public static String currentDate = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teacher_commenting);
		
		initView();
		// initData builds the title from className and classList, so initView must run first.
		initData();

		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("change.class.teachercommentingactivity");
		// Registered here and unregistered in onDestroy, so class-change broadcasts are handled
		// only while this activity exists.
		context.registerReceiver(classChangeReceiver, myIntentFilter);
	}

	@Override
	public void initView() {
		super.initView();
		// 获取xml中的数据
		userId = prefs.getString(PreferenceKeys.userId, "");
		schoolId = prefs.getString(PreferenceKeys.schoolId, "");
		mobileSerialNumber = prefs.getString(PreferenceKeys.mobileSerialNumber,"");
		HashToken hashToken = new HashToken();
		appType = hashToken.getPlatformCode();
		appKey = hashToken.getToken();
		timeSpan = hashToken.getDateStamp();
		// classList is shared from MainActivity and the stored classTag indexes into it; a tag
		// outside its range throws here.
		classList = MainActivity.classList;
		int classTag = prefs.getInt(PreferenceKeys.classTag, 0);
		classId = MapUtil.getStringOrEmpty(classList.get(classTag), "classID");
		className = MapUtil.getStringOrEmpty(classList.get(classTag), "className");
		// 默认当天时间
		Date date = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		currentDate = simpleDateFormat.format(date);
		selectedDate = currentDate;
		todayDate = currentDate;
		// Splitting the yyyy-MM-dd string on "-" and parsing each part drops leading zeros, so
		// "05" becomes 5 in the date label.
		year = Integer.parseInt((currentDate.split("-"))[0]);
		month = Integer.parseInt((currentDate.split("-"))[1]);
		day = Integer.parseInt((currentDate.split("-"))[2]);
	}

	@Override
	public void initData() {
		super.initData();
		
		// With more than one class the title gets a pull-down icon for switching classes; with one
		// class it is a plain title.
		if (classList.size() > 1) {
			setTitleBackRightPullDown(className + getResources().getString(R.string.home_Commentss));
			pullDownIcon = (ImageView) findViewById(R.id.title_bar_pull_down);
			pullDownIcon.setOnClickListener(this);
		} else {
			setTitleBackRight(getResources().getString(R.string.home_Comments));
		}
		backButton = (ImageButton) findViewById(R.id.title_bar_back);
		backButton.setOnClickListener(this);
		menuButton = (ImageButton) findViewById(R.id.title_bar_right);
		menuButton.setOnClickListener(this);
		initBottomLine();
		initTabsAndDateButtons();
		initViewPager();
	}
	
	/**
	 * 刷新当前日期的班级学生点评列表
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, including the first show after onCreate, so no
		// separate initial load is made.
		loadCommentData(currentDate);
	}
	
	/**
	 * 初始化底部游标下划线
	 */
	private void initBottomLine() {
		
		// 初始化bottom游标
		bottomLine = (ImageView) findViewById(R.id.iv_bottom_line);
		// 获取imageview实例,layoutParams获取图片的参数,为下一步设置宽做准备
		ViewGroup.LayoutParams lp = bottomLine.getLayoutParams();
		// 构造一个DisplayMetrics对象
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 获得屏幕的宽度
		int screenWidth = dm.widthPixels;// 获取分辨率宽度
		// The underline covers one of the two tabs, and indicatorWidth equals that width.
		lp.width = screenWidth / 2;// 设置下划线宽度
		bottomLine.setLayoutParams(lp);
		indicatorWidth = screenWidth / 2;

	}
	
	
	/**
	 * 初始化tab及日期切换按钮
	 */
	private void initTabsAndDateButtons() {
		// 铺设家长已阅/未阅切换按钮
		readTab = (TextView) findViewById(R.id.tv_yiyue);
		unreadTab = (TextView) findViewById(R.id.tv_weiyue);
		// Indexes match the pager order (0 unread page, 1 read page), so the read tab maps to page
		// 1.
		readTab.setOnClickListener(new TabClickListener(1));
		unreadTab.setOnClickListener(new TabClickListener(0));
		todayText = (TextView) findViewById(R.id.tv_today);
		todayText.setText(year + "年" + month + "月" + day + "日");
		findViewById(R.id.btn_prev_day).setOnClickListener(this);
		findViewById(R.id.btn_next_day).setOnClickListener(this);
		todayDateText = (TextView) findViewById(R.id.tv_today_date);

	}
	
	/**
	 * 初始化view pager
	 */
	private void initViewPager() {
		// 初始化view pager
		viewPager = (ViewPager) findViewById(R.id.teacher_commenting_viewpager);
		fragments = new ArrayList<Fragment>();
		// 按顺序填入未阅、已阅fragment
		readFragment = new CommentingFragment();
		unreadFragment = new ReadingCommentFragment();
		// This add order fixes the page positions that TabClickListener and TabPageChangeListener
		// rely on: 0 unread, 1 read.
		fragments.add(unreadFragment);
		fragments.add(readFragment);
		viewPager.setAdapter(new TabPagerAdapter(
				getSupportFragmentManager()));
		// 添加页面切换监听
		viewPager.setOnPageChangeListener(new TabPageChangeListener());
		viewPager.setCurrentItem(0);
	}
	
	/**
	 * 各控件的点击事件处理
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_bar_back: // 返回home
			finish();
			break;
		case R.id.btn_prev_day:
			// Steps from selectedDate; showPreviousDay and showNextDay keep it equal to
			// currentDate.
			showPreviousDay(selectedDate);
			break;
		case R.id.btn_next_day:
			showNextDay(selectedDate);
			break;
		// 进入点评的班级或宝贝列表
		case R.id.title_bar_right: {
			// Fetches app info for the user; if the returned classlist holds exactly one class,
			// the kid list opens directly, otherwise the class list screen opens.
			new RequestTask(
					context,
					new AppInfoRequest(userId, schoolId,
							appType, appKey, timeSpan,mobileSerialNumber),
					new HttpRequestThread.ResultCallback<String>() {
						@Override
						public void accept(String result) {
							// 解析result获取返回的结果
							Map json = JsonUtils.fromJsonWithClassDefault(result, Map.class);
							String status = MapUtil.getStringOrEmpty(json, "status");
							try {
								if (HttpApi.checkStatus(json)) {
				                   List<Map> classes = MapUtil.normalizeList((List) MapUtil.normalizeMap((Map)json.get("data")).get("classlist"));//取出classlist
                                   //判断是否只有一个班级
                                    if(classes.size()==1) {
				                    	CommentingKidListActivity.openKidList(context,classes.get(0));
				                    }else {
				                    	Intent intent = new Intent(context,CommentingClassListActivity.class);
				                    	startActivity(intent);
				                    }
								} else if ("-11".equals(status)) {
									ActivityNavigator.showLoginElsewhereDialog(
											context,
											json);
								} else {
									ToastUtils.showLong(
											context,
											"获取班级列表失败");
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}).start();
			break;
		}
		case R.id.title_bar_pull_down:
			// The popup is anchored on the pull-down icon and gets the class list plus a tag
			// string for this screen.
			new ClassSelectPopup(context, pullDownIcon, classList,"class-teachercommenting");
			break;
		default:
			break;
		}
	}


	/**
	 * 前一天
	 * @param selectedDay
	 */
	private void showPreviousDay(String selectedDay) {

		// Steps back only while compareDates reports selectedDay after minDate; at minDate a toast
		// is shown and nothing is loaded.
		if (DateUtil.compareDates(selectedDay, minDate) > 0) {
			currentDate = DateUtil.previousDay(selectedDay);
			selectedDate = currentDate;
			year = Integer.parseInt((currentDate.split("-"))[0]);
			month = Integer.parseInt((currentDate.split("-"))[1]);
			day = Integer.parseInt((currentDate.split("-"))[2]);
			todayText.setText(year + "年" + month + "月" + day + "日");
			loadCommentData(selectedDate);
		} else {
			ToastUtils.showLong(context, "无更早数据");
		}
	}

	/**
	 * 后一天
	 * @param selectedDay
	 */
	private void showNextDay(String selectedDay) {
		// Steps forward only while the selected day is before todayDate, so future dates are never
		// requested.
		if (DateUtil.compareDates(selectedDay, todayDate) < 0) {
			currentDate = DateUtil.nextDay(selectedDay);
			selectedDate = currentDate;
			year = Integer.parseInt((currentDate.split("-"))[0]);
			month = Integer.parseInt((currentDate.split("-"))[1]);
			day = Integer.parseInt((currentDate.split("-"))[2]);
			todayText.setText(year + "年" + month + "月" + day + "日");
			loadCommentData(selectedDate);
		} else {
			ToastUtils.showLong(context, "还未到达明天");
		}
	}
	

	/**
	 * 获取点评列表信息
	 */
	private void loadCommentData(final String date) {

		// The request uses the current classId and the given date; the callback fills the header
		// counts and tab labels, then notifies the fragments.
		new RequestTask(this.context,
				new ClassDateRequest2(userId, schoolId, classId, appType, date, appKey, timeSpan,mobileSerialNumber),
				new HttpRequestThread.ResultCallback<String>() {
					@Override
					public void accept(String result) {
						// 解析result获取返回的结果
						Map json = JsonUtils.fromJsonWithClassDefault(result,
								Map.class);

						try {
							if (HttpApi.checkStatus(json)) {
								Map data = MapUtil.normalizeMap((Map) json
										.get("data"));
								// The counts are shown as the strings returned, inside the
								// "今日已评…未评…" text, even when the date is not today.
								String kidcountyes = MapUtil.getStringOrEmpty(
										data, "kidcountyes");// 已评人数
								String kidcountno = MapUtil.getStringOrEmpty(
										data, "kidcountno");// 未评人数
								todayDateText.setText("今日已评" + kidcountyes + "人，"
										+ "未评" + kidcountno + "人");

								readKids = MapUtil.normalizeList((List) data
										.get("kidlistreadyes"));// 取出已阅读点评列表
								// Tab counts come from the list sizes, not from
								// kidcountyes/kidcountno, so the two figures can differ.
								readTab.setText("家长已阅(" + readKids.size() + ")");

								unreadKids = MapUtil.normalizeList((List) data
										.get("kidlistreadno"));// 取出未阅读评论列表
								unreadTab.setText("家长未阅(" + unreadKids.size()
										+ ")");
								
								// 根据点评日期来广播刷新
								//家长未阅
								Intent intent_weiyue = new Intent();
								intent_weiyue.setAction("refresh.weiyue.commentingfragment");
								intent_weiyue.putExtra("date", date);
								context.sendBroadcast(intent_weiyue);
								//家长已阅
								Intent intent_yiyue = new Intent();
								intent_yiyue.setAction("refresh.yiyue.commentingfragment");
								intent_yiyue.putExtra("date", date);
								context.sendBroadcast(intent_yiyue);
								
							}else {
								ToastUtils.showLong(context,"获取点评列表失败");
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}).start();
		}
	
	// fragment适配器
	private class TabPagerAdapter extends FragmentPagerAdapter {

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Serves the fragments list in insertion order; FragmentPagerAdapter keeps each
			// created fragment per position.
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

	}
	
	// tab切换监听
	public class TabPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		@SuppressLint("ResourceAsColor")
		public void onPageSelected(int pos) {
			// The slide is built only when moving between the two pages; for example, going from 0
			// to 1 moves the underline from 0 to indicatorWidth pixels.
			TranslateAnimation translateAnimation = null;
			switch (pos) {
			case 0:
				if (currentPage == 1)
					translateAnimation = new TranslateAnimation(
							indicatorWidth, 0, 0, 0);
				unreadTab.setTextColor(getResources().getColor(
						R.color.main_bottom_bar_tv_press));
				readTab.setTextColor(getResources().getColor(
						R.color.main_bottom_bar_hui_normal));
				break;
			case 1:
				if (currentPage == 0)
					translateAnimation = new TranslateAnimation(0,
							indicatorWidth, 0, 0);
				unreadTab.setTextColor(getResources().getColor(
						R.color.main_bottom_bar_hui_normal));
				readTab.setTextColor(getResources().getColor(
						R.color.main_bottom_bar_tv_press));
				break;
			}
			currentPage = pos;
			// A zero duration with fillAfter makes the underline jump and stay at its target,
			// because the animation does not move the view's layout position.
			translateAnimation.setDuration(0);
			translateAnimation.setFillAfter(true); // 动画终止时停留在最后一帧
			bottomLine.startAnimation(translateAnimation); // 执行动画

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	}
	
	public class TabClickListener implements View.OnClickListener {

		private int index = 0;

		public TabClickListener(int i) {
			index = i; // 0表示家长未阅页，1表示家长已阅页
		}

		@Override
		public void onClick(View v) {
			viewPager.setCurrentItem(index);
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(classChangeReceiver);
	}

	// 班级变更后刷新标题和点评列表
	private BroadcastReceiver classChangeReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Re-reads classTag, updates classId, className and the title, then reloads the
				// same date; any exception is printed and ignored.
				int classTag = prefs.getInt(PreferenceKeys.classTag, 0);
				classId = MapUtil.getStringOrEmpty(classList.get(classTag), "classID");
				className = MapUtil.getStringOrEmpty(classList.get(classTag), "className");
				setTitleBackRightPullDown(className
						+ "的点评");
				loadCommentData(currentDate);
			} catch (Exception e) {
				e.printStackTrace();
			}
				
		}
	};
}
