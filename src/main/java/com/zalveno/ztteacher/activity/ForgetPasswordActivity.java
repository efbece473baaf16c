/*
 * Runs the forgotten-password screen: the user enters a phone number, requests a verification
 * code, and moves on to the password reset screen once the typed code matches the one the server
 * returned. Requesting a code starts a 60-second countdown on the code label and sends a
 * MobileCauseRequest. The response callback stores the returned mobile number and code in fields
 * that the next-button handler later checks. When the countdown finishes it clears the stored
 * code, so a code passes only within that window. A second label opens a confirm dialog that
 * places a phone call if the call permission is granted.
 */
package com.zalveno.ztteacher.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.dialog.ConfirmDialog;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.MobileCauseRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.PhoneUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 忘记密码
 * */
public class ForgetPasswordActivity extends CommonActivity implements
		View.OnClickListener {
	/**
	 * Request code passed to EasyPermissions when asking for the call permission.
	 */
	private static final int CALL_PHONE_REQUEST_CODE = 123;
	private EditText phoneEdit, codeEdit;
	private TextView codeText, telText;
	private Button nextButton;
	/**
	 * phoneNumber stays null until a code is requested. verifyCode starts empty and is emptied
	 * again when the countdown ends, so it holds a value only between a successful response and
	 * the end of that countdown.
	 */
	private String phoneNumber, verifyCode = "";
	// 验证码类型
	private int codeType = 8;

	private String appKey, timeSpan, appType, mobileSerialNumber;
	private ImageButton backButton;
	private CountDownTimer countDownTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		initData();
		initView();
		initEvents();
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so its callbacks no longer update the label after the screen is
		// gone.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void initData() {
		super.initData();
		// The token, date stamp and platform code are taken once here and reused for every code
		// request made while this screen is open.
		HashToken tag = new HashToken();
		appKey = tag.getToken();
		timeSpan = tag.getDateStamp();
		appType = tag.getPlatformCode();
		mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
	}

	@Override
	public void initView() {
		super.initView();
		this.setTitleBackOnly(getResources().getString(R.string.login_forgetPassword));
		backButton = (ImageButton) findViewById(R.id.title_bar_back);
		backButton.setOnClickListener(this);
	}

	@Override
	public void initEvents() {

		super.initEvents();
		phoneEdit = (EditText) findViewById(R.id.et_phonenum);
		codeEdit = (EditText) findViewById(R.id.et_code);
		codeText = (TextView) findViewById(R.id.tv_code);
		telText = (TextView) findViewById(R.id.tv_tel);
		nextButton = (Button) findViewById(R.id.bt_next);

		codeText.setOnClickListener(this);
		telText.setOnClickListener(this);
		nextButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.tv_code:// 获取验证码
			// Kept in a field so the next step can check that the number was not edited after the
			// code was sent.
			phoneNumber = phoneEdit.getText().toString();
			if (!PhoneUtil.isValidPhone(phoneNumber)) {
				ToastUtils.showLong(activity, "请输入正确的手机号");
				return;
			}

			// 60000 ms with 1000 ms ticks, so a tick with 59000 ms left shows 59 seconds. The
			// label stays unclickable until onFinish, which blocks a second request during the
			// countdown.
			countDownTimer = new CountDownTimer(60000, 1000) {
				public void onTick(long millisUntilFinished) {
					codeText.setClickable(false);// 设置不能点击
					String restSeconds = millisUntilFinished / 1000 + "s 秒";
					codeText.setTextColor(activity.getResources().getColor(R.color.content_hint_text));
					codeText.setText(restSeconds + "后重新发送");// 设置倒计时时间
				}

				public void onFinish() {
					codeText.setClickable(true);
					codeText.setTextColor(activity.getResources().getColor(R.color.main_color));
					codeText.setText("获取验证码");
					// After this, any entry fails the comparison, because an empty entry is
					// rejected before it and a non-empty one cannot equal "".
					verifyCode = "";
				}
			}.start();

			new RequestTask(
					activity,
					new MobileCauseRequest(phoneNumber, appType,codeType, appKey, timeSpan, mobileSerialNumber),
					new HttpRequestThread.ResultCallback<String>() {
						@Override
						public void accept(String json) {

							Map mapData = JsonUtils.fromJsonWithClassDefault(
									json, Map.class);
							String serverStatus = MapUtil.getStringOrEmpty(
									mapData, "status");
							String serverMsg = MapUtil.getStringOrEmpty(
									mapData, "msg");
							try {
								// Both the integer and the decimal text forms of zero count as
								// success.
								if ("0".equals(serverStatus) || "0.0".equals(serverStatus)) {
									Map data = MapUtil
											.normalizeMap((Map) mapData
													.get("data"));
									// On success the server's mobile value replaces the typed
									// number, and the returned code becomes what the next step
									// compares against.
									phoneNumber = MapUtil.getStringOrEmpty(data,
											"mobile");
									verifyCode = MapUtil.getStringOrEmpty(data,
											"code");
								} else if ("account_inexistence"
										.equals(serverMsg)) {
									ToastUtils.showLong(activity,
											"账户不存在");
								} else if ("Mobile_ERROR"
										.equals(serverMsg)) {
									ToastUtils.showLong(activity,
											"不存在此号段");
								} else {
									ToastUtils.showLong(activity,"获取验证码失败");
								}

							} catch (Exception localException) {
								localException.printStackTrace();
							}

						}
					}).start();
			break;

		case R.id.tv_tel:// 拨打电话
			ConfirmDialog dialog = new ConfirmDialog(activity);
			dialog.setMessage("400-0000-000");
			dialog.dialog.show();
			dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
				
				@Override
				public void ok() {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:400-0000-000"));
					// Without the permission only the request is made; this branch does not start
					// the call.
					if (EasyPermissions.hasPermissions(activity, Manifest.permission.CALL_PHONE)) {
						startActivity(intent);
					} else {
						EasyPermissions.requestPermissions(activity, "需要拨打电话权限",
								CALL_PHONE_REQUEST_CODE, Manifest.permission.CALL_PHONE);
					}
				}
			});
			break;

		case R.id.bt_next:// 下一步
			String phone = phoneEdit.getText().toString();
			if (!PhoneUtil.isValidPhone(phone)) {
				ToastUtils.showLong(activity, "请输入正确的手机号");
				return;
			}
			// 手机号未修改
			if (!phone.equals(phoneNumber)) {
				ToastUtils.showLong(activity, "请勿修改手机号");
				return;
			}
			// 比对验证码
			String cuCuseCode = codeEdit.getText().toString();
			if ("".equals(cuCuseCode)) {
				ToastUtils.showLong(activity,"验证码不能为空");
				return;
			}
			if (!cuCuseCode.equals(verifyCode)) {
				ToastUtils.showLong(activity,"验证码不正确");
				return;
			} else {
				// 保存一下手机号
				preferences.putString(PreferenceKeys.username, phone);
				// The number is saved as the username before the reset screen opens, and this
				// screen finishes so going back does not return to it.
				ActivityNavigator.openRePassword(activity);
				finish();
			}
			break;

		case R.id.title_bar_back:
			finish();
			break;
		}

	}
}
