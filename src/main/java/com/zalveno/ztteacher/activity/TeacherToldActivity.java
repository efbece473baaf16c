/*
 * Keeps the selected day in the static currentDate, which the two pages and
 * TeacherToldListActivity read. The prev and next buttons move that day between 2000-01-01 and
 * today, and broadcast each new date to both pages. The class is the entry of
 * MainActivity.classList at the index stored under classTag. When a class change arrives through
 * classChangeReceiver, the title is rebuilt and the current day is broadcast again. The receiver
 * is registered in onCreate and unregistered in onDestroy.
 */
package com.zalveno.ztteacher.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.fragment.TeacherToldFragment;
import com.zalveno.ztteacher.fragment.UnreadNoticeFragment;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.ClassSelectPopup;

import java.util.List;
import java.util.Map;

/**
 * 老师告知: for one class and one day, the kids whose parents have not read the teacher's told notices (page 0,
 * UnreadNoticeFragment) and those whose parents have (page 1, TeacherToldFragment). Days step from 2000-01-01 to
 * today; a teacher with more than one class switches class from the title.
 */
public class TeacherToldActivity extends CommonFragmentActivity {
	/** The selected day (yyyy-MM-dd); the fragments and TeacherToldListActivity read it when they are created. */
	public static String currentDate = "";
	/**
	 * Set once when the screen is created. Next-day stepping stops at this value, even if the
	 * screen stays open past midnight.
	 */
	private String todayDate;
	private List<Map> classList;
	private TextView dayText;
	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teacher_commenting);
		// Every open resets the shared static date, so a day picked on an earlier visit does not
		// carry over.
		currentDate = todayDate = DateUtil.getToday();
		// The same list object MainActivity holds, read at creation time.
		classList = MainActivity.classList;
		setTitle();
		dayText = (TextView) findViewById(R.id.tv_today);
		dayText.setText(currentDate);
		findViewById(R.id.btn_prev_day).setOnClickListener(this);
		findViewById(R.id.btn_next_day).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_weiyue)).setText("家长未阅");
		((TextView) findViewById(R.id.tv_yiyue)).setText("家长已阅");
		findViewById(R.id.tv_weiyue).setOnClickListener(this);
		findViewById(R.id.tv_yiyue).setOnClickListener(this);
		viewPager = (ViewPager) findViewById(R.id.teacher_commenting_viewpager);
		// Both pages are created here. The adapter hands back these same instances, page 0 for
		// unread and page 1 for read.
		final Fragment[] pages = {new UnreadNoticeFragment(), new TeacherToldFragment()};
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public Fragment getItem(int position) {
				return pages[position];
			}
		});
		registerReceiver(classChangeReceiver, new IntentFilter("change.class.teachertoldactivity"));
	}

	private void setTitle() {
		// The stored class index picks the class, defaulting to 0. Its className appears in the
		// title only when the teacher has more than one class.
		String className = MapUtil.getStringOrEmpty(classList.get(prefs.getInt(PreferenceKeys.classTag, 0)), "className");
		if (classList.size() > 1) {
			setTitleBackPullDown(className + getString(R.string.home_Tolds));
			// The pull-down listener is attached only in the multi-class branch, so with one class
			// the popup case in onClick is never reached.
			findViewById(R.id.title_bar_pull_down).setOnClickListener(this);
		} else {
			setTitleBackOnly(getString(R.string.home_Told));
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_bar_back:
			finish();
			break;
		case R.id.title_bar_pull_down:
			// The popup gets the class list and a tag. The chosen class comes back through
			// classChangeReceiver, not through a return value.
			new ClassSelectPopup(context, view, classList, "class-teachertold");
			break;
		case R.id.tv_weiyue:
			viewPager.setCurrentItem(0);
			break;
		case R.id.tv_yiyue:
			viewPager.setCurrentItem(1);
			break;
		case R.id.btn_prev_day:
			// Steps back only while currentDate compares above 2000-01-01. So 2000-01-02 moves to
			// 2000-01-01, and the next press shows the "无更早数据" toast.
			if (DateUtil.compareDates(currentDate, "2000-01-01") > 0) {
				showDay(DateUtil.previousDay(currentDate));
			} else {
				ToastUtils.showLong(context, "无更早数据");
			}
			break;
		case R.id.btn_next_day:
			// Steps forward only while currentDate is before the date fixed at creation. Once it
			// reaches that date, the "还未到达明天" toast is shown instead.
			if (DateUtil.compareDates(currentDate, todayDate) < 0) {
				showDay(DateUtil.nextDay(currentDate));
			} else {
				ToastUtils.showLong(context, "还未到达明天");
			}
			break;
		default:
			break;
		}
	}

	/** Shows this day and has both pages reload it (they re-read the class when told). */
	private void showDay(String date) {
		currentDate = date;
		dayText.setText(date);
		// Each page listens for its own action, and both receive the same date in the "date"
		// extra.
		for (String action : new String[]{"refresh.weiyue.toldfragment", "refresh.yiyue.toldfragment"}) {
			sendBroadcast(new Intent(action).putExtra("date", date));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(classChangeReceiver);
	}

	// ClassSelectPopup has stored the new class index
	private BroadcastReceiver classChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setTitle();
			// Re-sending the unchanged day makes both pages fetch again, now for the newly stored
			// class.
			showDay(currentDate);
		}
	};
}
