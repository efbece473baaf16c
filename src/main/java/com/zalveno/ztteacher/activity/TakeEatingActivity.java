/*
 * Edits which children of a class eat at school today, for the record passed in as the "data"
 * extra. start packs that map and the class list into extras, and initData reads them together
 * with the saved class index. onResume calls loadMealLists every time the screen shows, filling
 * eatingList and notEatingList from "kidlistyes" and "kidlistno". Tapping a child in either grid
 * moves it to the other list and redraws both grids through updateGrids. sendMealLists posts both
 * lists and reloads on success.
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.ParentGridAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ClassMealRequest;
import com.zalveno.ztteacher.request.KidAttendanceRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.ParentGridView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class TakeEatingActivity extends CommonActivity {

	private Map studentData;
	private String schoolId;
	private String userId;
	private String appType;
	private String classId;
	private String studentId;
	private String studentName;
	private String appKey;
	private String timeSpan;
	private String mobileSerialNumber;

	private ImageButton historyButton;
	private Button sendButton;
	private TextView dateText;
	private TextView notEatingCountText;
	private TextView eatingCountText;
	private ParentGridView notEatingGrid;
	private ParentGridView eatingGrid;
	private TextView sendTimeText;
	private TextView noteText;
	private TextView sendText;

	private ParentGridAdapter gridAdapter;
	/**
	 * This initial list is replaced in initData by the one from the intent extras.
	 */
	private List<Map> classList = new ArrayList<Map>();
	/**
	 * Stays null until the first successful load, which is why sendMealLists returns early while
	 * it is null.
	 */
	private List<Map> eatingList;
	private List<Map> notEatingList = new ArrayList<Map>();
	private int mealRecordCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_take_eating);
		initData();
		initView();
	}

	@Override
	public void initData() {
		super.initData();

		userId = preferences.getString(PreferenceKeys.userId, "");
		schoolId = preferences.getString(PreferenceKeys.schoolId, "");
		mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
		HashToken hashToken = new HashToken();
		appType = hashToken.getPlatformCode();
		appKey = hashToken.getToken();
		timeSpan = hashToken.getDateStamp();

		// Requires the "classList" extra that start supplies; the saved class index below selects
		// an entry from it.
		classList = (List<Map>) getIntent().getSerializableExtra("classList");

		int classTag = preferences.getInt(PreferenceKeys.classTag, 0);

		classId = MapUtil.getStringOrEmpty(classList.get(classTag), "classID");

		// The "mid" and "name" values of this map identify the record for the requests and the
		// title; missing keys read as "".
		studentData = (Map) getIntent().getSerializableExtra("data");
		studentId = MapUtil.getStringOrEmpty(studentData, "mid");
		studentName = MapUtil.getStringOrEmpty(studentData, "name");

	}

	/**
	 * Both arguments are cast to Serializable, so callers must pass implementations that are
	 * serializable, such as HashMap and ArrayList, or the cast throws ClassCastException.
	 */
	public static void start(Context context, Map data, List<Map> classList) {
		Intent intent = new Intent(context, TakeEatingActivity.class);
		intent.putExtra("data", (Serializable) data);
		intent.putExtra("classList", (Serializable) classList);
		context.startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here also runs after returning from EatingManageActivity. It rebuilds both
		// lists from the server, dropping any moves that were not sent.
		loadMealLists();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void initView() {
		super.initView();
		setTitleBackOnly(studentName
				+ getResources().getString(R.string.home_DiningReport));
		historyButton = (ImageButton) findViewById(R.id.title_bar_right);
		historyButton.setImageDrawable(getResources().getDrawable(
				R.mipmap.btn_chakanjilu));
		historyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, EatingManageActivity.class);
				intent.putExtra("data", (Serializable) studentData);
				intent.putExtra("classList", (Serializable) classList);
				startActivity(intent);
			}
		});

		sendButton = (Button) findViewById(R.id.btn_send_eating);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				sendMealLists();
			}
		});

		dateText = (TextView) findViewById(R.id.eating_date);
		// yyyy-mm-dd 时间显示格式
		Date day = new Date();
		// Formats today's date in the device's default time zone as four-digit year, two-digit
		// month and two-digit day, separated by dashes.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		dateText.setText(df.format(day));

		eatingCountText = (TextView) findViewById(R.id.tv_is_eating);
		eatingGrid = (ParentGridView) findViewById(R.id.is_eating_gridview);
		notEatingCountText = (TextView) findViewById(R.id.tv_not_eating);
		notEatingGrid = (ParentGridView) findViewById(R.id.not_eating_gridview);
		sendTimeText = (TextView) findViewById(R.id.tv_send_time);
		noteText = (TextView) findViewById(R.id.tv_eating_note);
		noteText.setOnClickListener(this);
		sendText = (TextView) findViewById(R.id.tv_eating_send);
		sendText.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_bar_back:
			finish();
			break;
		// Opens the same screen with the same extras as the title-bar history button.
		case R.id.tv_eating_note:
			Intent intent = new Intent(activity, EatingManageActivity.class);
			intent.putExtra("data", (Serializable) studentData);
			intent.putExtra("classList", (Serializable) classList);
			startActivity(intent);
			break;

		case R.id.tv_eating_send:
			sendMealLists();
			break;
		default:
			break;
		}
	}

	/**
	 * 显示吃饭名单（在学校吃饭，不在学校吃饭）
	 */
	private void loadMealLists() {
		ClassMealRequest request = new ClassMealRequest(userId, schoolId,
				classId, appType, studentId, appKey, timeSpan, mobileSerialNumber);
		new RequestTask(activity, request,
				new HttpRequestThread.ResultCallback<String>() {

					@Override
					public void accept(String resultString) {
						Map res = JsonUtils.fromJsonWithClassDefault(resultString,
								Map.class);
						String status = MapUtil.getStringOrEmpty(res, "status");
						try {
							if (HttpApi.checkStatus(res)) {
								// A missing "mealrecordcount" reads as "", and parseInt throws
								// NumberFormatException. The catch below then skips the listeners,
								// send time and grid updates for that response.
								mealRecordCount = Integer.parseInt(MapUtil
										.getStringOrEmpty(res,
												"mealrecordcount"));

								// Fresh listeners are set on each successful load. They read the
								// fields when tapped, so they always act on the latest lists.
								eatingGrid
										.setOnItemClickListener(new ToNotEatingItemClickListener());
								notEatingGrid
										.setOnItemClickListener(new ToEatingItemClickListener());

								// 发送时间
								String addTime = MapUtil.getStringOrEmpty(res,
										"addTime");
								sendTimeText.setText("最后发送时间：" + addTime);

								// 学生列表
								eatingList = MapUtil.normalizeList((List<Map>) res
										.get("kidlistyes"));
								notEatingList = MapUtil.normalizeList((List<Map>) res
										.get("kidlistno"));

								updateGrids(eatingList, notEatingList);

							} else if ("-11".equals(status)) {
								ActivityNavigator.showLoginElsewhereDialog(
										activity, res);
							} else {
								ToastUtils.showLong(activity, "获取就餐学生列表失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, true).start();
	}

	// 更新吃饭名单列表
	private void updateGrids(List<Map> eatingList, List<Map> notEatingList) {
		// The count comes from the list size, e.g. three children gives "(3人)" in the label.
		eatingCountText.setText("在园就餐宝宝名单(" + eatingList.size() + "人)");
		if (eatingList.size() >= 0) {
			// A new adapter is built for each grid on every call instead of updating the old one,
			// so gridAdapter ends up holding the not-eating grid's adapter.
			gridAdapter = new ParentGridAdapter(activity, eatingList,
					"PhotoUrl", "Name");
			eatingGrid.setAdapter(gridAdapter);
		}

		notEatingCountText
				.setText("不在园就餐宝宝名单(" + notEatingList.size() + "人)");
		if (notEatingList.size() >= 0) {
			gridAdapter = new ParentGridAdapter(activity, notEatingList,
					"PhotoUrl", "Name");
			notEatingGrid.setAdapter(gridAdapter);
		}
	}

	// 点击从不在园就餐名单中点击移动到在园就餐名单中
	class ToEatingItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position indexes notEatingList because that grid's adapter was built over it. The
			// child is added before the removal, so the same map is moved: with eating [C] and
			// not-eating [A,B], tapping position 1 gives eating [C,B] and not-eating [A].
			eatingList.add(notEatingList.get(position));
			notEatingList.remove(position);

			updateGrids(eatingList, notEatingList);

		}
	}

	// 点击从在园就餐名单中点击移动到不在园就餐名单中
	class ToNotEatingItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Mirror of ToEatingItemClickListener: the tapped child is appended to the end of
			// notEatingList and removed from eatingList at the same position.
			notEatingList.add(eatingList.get(position));
			eatingList.remove(position);

			updateGrids(eatingList, notEatingList);
		}
	}

	/**
	 * 点击发送
	 */
	private void sendMealLists() {
		if (eatingList == null) {
			return;
		}
		// Both lists are sent in their current state, including any taps made since the last load.
		KidAttendanceRequest request = new KidAttendanceRequest(userId,
				schoolId, classId, appType, appKey, timeSpan, studentId,
				eatingList, notEatingList, mobileSerialNumber);
		new RequestTask(activity, request,
				new HttpRequestThread.ResultCallback<String>() {

					@Override
					public void accept(String resultString) {
						Map res = JsonUtils.fromJsonWithClassDefault(resultString,
								Map.class);
						try {

							if (HttpApi.checkStatus(res)) {
								ToastUtils.showLong(activity, studentName + "就餐名单发布成功");
								// After a successful send the lists are reloaded, so the grids and
								// the last-sent time show what the server now holds.
								loadMealLists();

							} else {
								ToastUtils.showLong(activity, studentName + "就餐名单发布失败");

							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, true).start();
	}

	@Override
	public void initEvents() {
		super.initEvents();
	}

}
