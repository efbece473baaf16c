/*
 * Shows the details of one daily check record, fetched from the server by the id passed in the
 * launching intent. onCreate runs initData first, which reads the account values from preferences,
 * the HashToken values and the id. It then runs initEvents, which finds the text views, and
 * finally initView, which sets the title and starts the request. The request callback parses the
 * reply and writes the fields into those views, so the views must be found before loadCheckDetail
 * runs. Coded fields are turned into fixed labels; the other fields are shown as the text
 * received.
 */
package com.zalveno.ztteacher.fragment.threenspections.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.CommonActivity;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.DayCheckRequest2;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.Map;

public class ExceptionDetailsActivity extends CommonActivity {
	private ViewStub contentStub;
	private View emptyView;
	private String dateKey = DailyThreeInspectionsActivity.currentDate;

	private TextView classNameText;
	private TextView kidNameText;
	private TextView exceptionTypeText;
	private TextView remarksText;
	private TextView exhortText;
	private TextView solutionText;
	private TextView checkTypeText;

	private String userId;
	private String schoolId;
	private String appType;
	private String appKey;
	private String timeSpan;
	private String mobileSerialNumber;

	// 当前网络请求所需的要素:
	// userId schoolId appType dayCheckId appKey timeSpan mobileSerialNumber
	private int dayCheckId;// 日检ID

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exception_details);

		initData();
		initEvents();
		// initView comes last because it starts the request whose callback writes into the views
		// that initEvents has just found.
		initView();
	}

	@Override
	public void initData() {
		super.initData();
		userId = preferences.getString(PreferenceKeys.userId, "");
		schoolId = preferences.getString(PreferenceKeys.schoolId, "");
		mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");

		HashToken hashToken=new HashToken();
		appType = hashToken.getPlatformCode();
		appKey = hashToken.getToken();
		timeSpan = hashToken.getDateStamp();


		// A missing extra gives 0, which is still sent in the request as the id.
		dayCheckId = getIntent().getIntExtra("dayCheckId", 0);
	}

	@Override
	public void initEvents() {
		super.initEvents();
		checkTypeText = (TextView) findViewById(R.id.tv_check_type);
		classNameText = (TextView) findViewById(R.id.tv_class);
		exceptionTypeText = (TextView) findViewById(R.id.tv_exceptionType);
		kidNameText = (TextView) findViewById(R.id.tv_name);
		remarksText = (TextView) findViewById(R.id.tv_Remarks);
		exhortText = (TextView) findViewById(R.id.tv_exhort);
		solutionText = (TextView) findViewById(R.id.tv_solution);

	}

	@Override
	public void initView() {
		super.initView();
		setTitleBackOnly("检查详情");
		loadCheckDetail();
	}

	private void loadCheckDetail() {
		RequestTask requestTask = new RequestTask(activity, new DayCheckRequest2(userId, schoolId, appType, dayCheckId,
				appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
					@SuppressWarnings("rawtypes")
					@Override
					public void accept(String result) {
						// The reply is read as an untyped map; its status is checked before its
						// data entry is used.
						Map json = JsonUtils.fromJsonWithClassDefault(result, Map.class);

						// Any exception here, such as a reply with no "data" map, is printed and
						// shown as a failure toast, and the views keep whatever text they had.
						try {
							if (HttpApi.checkStatus(json)) {
								// The record's fields are then read from the normalized data map
								// by key, each as a string.
								Map data = MapUtil.normalizeMap((Map) json.get("data"));

								String className = MapUtil.getStringOrEmpty(data, "className");
								String kidName = MapUtil.getStringOrEmpty(data, "kidName");
								String exceptionType = MapUtil.getStringOrEmpty(data, "exceptionType");
								String exceptionDescription = MapUtil.getStringOrEmpty(data, "exceptionDescription");
								String solution = MapUtil.getStringOrEmpty(data, "solution");
								String checkType = MapUtil.getStringOrEmpty(data, "checkType");
								MapUtil.getStringOrEmpty(data, "createTime");
								String entrust = MapUtil.getStringOrEmpty(data, "entrust");

								// The check type code picks the label: "1" is the morning check,
								// "2" the midday check, and any other value falls through to the
								// evening check.
								if ("1".equals(checkType)) {
									checkTypeText.setText("晨检");
								} else if ("2".equals(checkType)) {
									checkTypeText.setText("午检");
								} else {
									checkTypeText.setText("晚检");
								}

								// Only "1" shows staying in for observation; every other value
								// shows going home.
								if ("1".equals(solution)) {
									solutionText.setText("入园观察");
								} else {
									solutionText.setText("离园返家");
								}
								// The entrust code maps "1" to needing observation, "2" to
								// medicine on request, and any other value to infectious-disease
								// prevention.
								if ("1".equals(entrust)) {
									exhortText.setText("需要观察");
								} else if ("2".equals(entrust)) {
									exhortText.setText("委托吃药");
								} else {
									exhortText.setText("传染病预防");
								}

								classNameText.setText(className);
								kidNameText.setText(kidName);
								exceptionTypeText.setText(exceptionType);
								remarksText.setText(exceptionDescription);
							} else {
								// A reply whose status check fails leaves the views as they were
								// and only shows a toast.
								ToastUtils.showLong(activity, "获取异常详情失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.showLong(activity, "获取异常详情失败");
						}

					}
				});
		requestTask.start();
	}

}
