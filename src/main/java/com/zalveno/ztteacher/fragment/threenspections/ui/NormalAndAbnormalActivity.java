/*
 * Hosts two tabbed pages, abnormal first and normal second, for one check type and one day, and
 * lets the user step that day backward or forward. The starting day comes from the overview
 * screen's static date. Each step rewrites the shared static currentDate, redraws the date label
 * and sends two broadcasts carrying the new date, one for each page's action string. Stepping back
 * stops at minDate and stepping forward stops at today's date. onCreate must run initData before
 * initEvents, which prints the parsed year, month and day, and initEvents before initView, which
 * needs the pager and tab views.
 */
package com.zalveno.ztteacher.fragment.threenspections.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.CommonActivity;
import com.zalveno.ztteacher.fragment.threenspections.AbnormalFragment;
import com.zalveno.ztteacher.fragment.threenspections.NormalInspectionFragment;
import com.zalveno.ztteacher.fragment.threenspections.adapter.CheckPagerAdapter;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.TabLayoutHelper;
import com.zalveno.ztteacher.util.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 正常/异常页面的顶层导航
 */

public class NormalAndAbnormalActivity extends CommonActivity {

	private TabLayout tabLayout;
	private ViewPager viewPager;

	/**
	 * Public and static, so it is shared; each initData sets it to the overview's day ("yyyy-MM-dd").
	 */
	public static String currentDate = "";// 当前日期
	/**
	 * year, month and day are parsed from the selected date and only used to build the label shown
	 * in todayText.
	 */
	private TextView todayText = null; // 文本输出的今天
	private int year = 0;
	private int month = 0;
	private int day = 0;
	public static String[] tabTitles = null; // 选项卡的标题
	public static boolean dataChanged = false;
	List<Fragment> fragments = null;

	private String selectedDate = "";//当前选择的日期
	private String todayDate = "";//当前日期
	/**
	 * Lower bound for stepping back; like the other dates here it is a yyyy-MM-dd string.
	 */
	private String minDate = "2000-01-01";//最小日期

	/**
	 * tab设置间距
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The margin change is posted to the UI thread's queue, so it runs after onStart returns
		// rather than during it.
		tabLayout.post(new Runnable() {
			@Override
			public void run() {
				TabLayoutHelper.setTabMargins(tabLayout, 60, 60);
			}
		});
	}

	private String title;
	private int checkType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_normal_and_abnormal);

		initData();
		initEvents();
		initView();
	}

	@Override
	public void initData() {
		super.initData();
		Date nowDate = new Date();

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		todayDate = formatter.format(nowDate);
		// starts at the day picked on the overview
		currentDate = DailyThreeInspectionsActivity.currentDate;
		selectedDate = currentDate;

		// The date is split on dashes, so it must hold three numeric parts; parseInt drops leading
		// zeros, so a month part of "03" is shown as 3.
		year = Integer.parseInt(currentDate.split("-")[0]);
		month = Integer.parseInt(currentDate.split("-")[1]);
		day = Integer.parseInt(currentDate.split("-")[2]);

		title = getIntent().getStringExtra("title");
		// The check type, 0 when absent, is handed to both pages in their arguments.
		checkType = getIntent().getIntExtra("checkType", 0);
	}

	@Override
	public void initEvents() {
		super.initEvents();
		tabLayout = (TabLayout) findViewById(R.id.category_tab_top1);
		viewPager = (ViewPager) findViewById(R.id.category_vp_content1);
		todayText = (TextView) findViewById(R.id.tv_today);
		todayText.setText(year + "年" + month + "月" + day + "日");

		findViewById(R.id.btn_prev_day).setOnClickListener(this);
		findViewById(R.id.btn_next_day).setOnClickListener(this);
	}

	@Override
	public void initView() {
		super.initView();
		setTitleBackOnly(title);
		tabTitles = getResources().getStringArray(R.array.normal_top_navigation);

		// The page list is built only while it is null, so the same fragments are reused if
		// initView runs again.
		if (fragments == null) {
			fragments = new ArrayList<Fragment>();

			//异常
			Fragment unNormalFragment = AbnormalFragment.getInstance();
			Bundle data0 = new Bundle();
			data0.putInt("checkType", checkType);
			unNormalFragment.setArguments(data0);
			fragments.add(unNormalFragment);

			//正常
			Fragment normalFragment = NormalInspectionFragment.getInstance();
			Bundle data1 = new Bundle();
			data1.putInt("checkType", checkType);
			normalFragment.setArguments(data1);
			fragments.add(normalFragment);
		}

		CheckPagerAdapter pagerAdapter = new CheckPagerAdapter(getSupportFragmentManager(), fragments);
		assert pagerAdapter != null;
		// With the limit set to the page count, two here, neither page is destroyed when the other
		// tab is shown.
		viewPager.setOffscreenPageLimit(fragments.size());
		viewPager.setAdapter(pagerAdapter);
		// The tabs take their titles from the pager adapter and are rebuilt if the adapter's data
		// changes.
		tabLayout.setupWithViewPager(viewPager, true);

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.btn_prev_day:// 前一天
				goToPreviousDay(selectedDate);
				break;
			case R.id.btn_next_day:// 后一天
				goToNextDay(selectedDate);
				break;
			default:
				break;
		}
	}

	//前一天
	private void goToPreviousDay(String date) {
		// A step back is allowed only while compareDates reports the selected date after minDate;
		// otherwise a toast says there is no earlier data.
		if (DateUtil.compareDates(date, minDate) > 0) {
			// The static date is set before the broadcasts go out, so any code reading it in
			// response sees the new day.
			currentDate = DateUtil.previousDay(date);
			selectedDate = currentDate;
			year = Integer.parseInt(currentDate.split("-")[0]);
			month = Integer.parseInt(currentDate.split("-")[1]);
			day = Integer.parseInt(currentDate.split("-")[2]);
			todayText.setText(year + "年" + month + "月" + day + "日");

			Intent normalIntent = new Intent();
			normalIntent.setAction("change.fragment.NormalFragment");
			normalIntent.putExtra("date", currentDate);
			activity.sendBroadcast(normalIntent);

			Intent unNormalIntent = new Intent();
			unNormalIntent.setAction("change.fragment.UnNormalFragment");
			unNormalIntent.putExtra("date", currentDate);
			activity.sendBroadcast(unNormalIntent);
		} else {
			ToastUtils.showLong(activity, "无更早数据");
		}

	}

	//后一天
	private void goToNextDay(String date) {
		// A step forward is allowed only while the selected date is before today, so the view
		// never moves past today.
		if (DateUtil.compareDates(date, todayDate) < 0) {
			currentDate = DateUtil.nextDay(date);
			selectedDate = currentDate;
			year = Integer.parseInt(currentDate.split("-")[0]);
			month = Integer.parseInt(currentDate.split("-")[1]);
			day = Integer.parseInt(currentDate.split("-")[2]);
			todayText.setText(year + "年" + month + "月" + day + "日");

			Intent normalIntent = new Intent();
			normalIntent.setAction("change.fragment.NormalFragment");
			normalIntent.putExtra("date", currentDate);
			activity.sendBroadcast(normalIntent);

			Intent unNormalIntent = new Intent();
			unNormalIntent.setAction("change.fragment.UnNormalFragment");
			unNormalIntent.putExtra("date", currentDate);
			activity.sendBroadcast(unNormalIntent);
		} else {
			ToastUtils.showLong(activity, "还未到达明天");
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (fragments != null) {
			fragments = null;
		}
	}

}
