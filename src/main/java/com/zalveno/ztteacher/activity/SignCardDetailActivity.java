/*
 * Shows the card number the server has bound for the signed-in teacher, lets the teacher scan a
 * new one, and posts it back. onCreate fills the user, school and token fields, wires the views,
 * then calls loadSignCard, whose callback stores the returned number in cardNo. A scan that passes
 * the ten-digit check in onActivityResult replaces cardNo, and the bind button sends whatever
 * cardNo then holds through bindCard, which closes the screen on status "0".
 */
package com.zalveno.ztteacher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.dialog.ConfirmDialog;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.BindCardRequest;
import com.zalveno.ztteacher.request.SchoolRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.Map;

/**
 * Shows the card number the server has bound, lets the teacher scan a new one, and submits it with
 * the bind request. cardNo holds the number that bindCard sends.
 */
public class SignCardDetailActivity extends CommonActivity {

	private ImageView signCardImage;

	/**
	 * Request code for every scanner launch in this class; onActivityResult only handles results
	 * that carry it.
	 */
	private static final int REQUEST_SCAN_CODE = 1;
	private TextView cardNumberText;
	private ImageButton deleteButton;
	private Button bindButton;
	private LinearLayout cardLayout;

	private String userId;
	private String schoolId;
	/**
	 * An empty string means the server reported no bound card. It is null until the loadSignCard
	 * callback runs, and the ("").equals tests below then take their non-empty branch.
	 */
	private String cardNo;
	private String appType;
	private String appKey;
	private String timeSpan;
	private String mobileSerialNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_card_detail);
		// initData must run before initView. initView ends with loadSignCard, which builds its
		// request from the fields initData sets.
		initData();
		initView();

	}

	@Override
	public void initData() {
		super.initData();

		userId = preferences.getString(PreferenceKeys.userId, "");
		schoolId = preferences.getString(PreferenceKeys.schoolId, "");
		mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
		// appType, appKey and timeSpan all come from the same HashToken instance, so the
		// three values sent with a request belong together.
		HashToken hashToken = new HashToken();
		appType = hashToken.getPlatformCode();
		appKey = hashToken.getToken();
		timeSpan = hashToken.getDateStamp();

	}

	@Override
	public void initView() {
		super.initView();

		setTitleBackOnly(getResources().getString(R.string.mine_transferCardSettings));

		signCardImage = (ImageView) findViewById(R.id.sign_card_detail_saoyidao);
		cardNumberText = (TextView) findViewById(R.id.sign_card_detail_kahao);
		deleteButton = (ImageButton) findViewById(R.id.sign_card_detail_delete);
		bindButton = (Button) findViewById(R.id.btn_bangding);
		cardLayout = (LinearLayout) findViewById(R.id.ll_card);

		signCardImage.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		bindButton.setOnClickListener(this);
		cardLayout.setOnClickListener(this);

		loadSignCard();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * 显示签到卡
	 */
	private void loadSignCard() {
		SchoolRequest request = new SchoolRequest(userId, schoolId,
				appType, appKey, timeSpan, mobileSerialNumber);
		new RequestTask(activity, request,
				new HttpRequestThread.ResultCallback<String>() {

					@Override
					public void accept(String resultString) {
						Map res = JsonUtils.fromJsonWithClassDefault(resultString,
								Map.class);
						// Status is read before the try so the "-11" branch below can compare it.
						String status = MapUtil.getStringOrEmpty(res, "status");
						try {
							// Only a status accepted by checkStatus leads to reading "cardno"; a
							// missing key reads as "", which shows the scan prompt instead of a
							// number.
							if (HttpApi.checkStatus(res)) {
								cardNo = MapUtil.getStringOrEmpty(res, "cardno");
								if ("".equals(cardNo)) {
									cardNumberText.setText("请扫描考勤卡二维码");
								} else {
									cardNumberText.setText(cardNo);
								}
							} else if ("-11".equals(status)) {
								ActivityNavigator.showLoginElsewhereDialog(
										activity, res);
							} else {
								ToastUtils.showLong(activity, "获取签到卡失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, true).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_bar_back:
			finish();
			break;
		case R.id.ll_card:// 点击任意地方键盘消失
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			break;
		case R.id.sign_card_detail_saoyidao:

			// With no bound number the scanner opens at once. Otherwise a dialog first warns that
			// rebinding invalidates the old card, and only its ok() opens the scanner.
			if (("").equals(cardNo)) {
				Intent intent = new Intent(SignCardDetailActivity.this,
						SimpleCaptureActivity.class);
				startActivityForResult(intent, REQUEST_SCAN_CODE);
			} else {
				ConfirmDialog dialog = new ConfirmDialog(activity);
				dialog.setMessage("重新扫描绑定考勤卡则会导致原考勤卡号失效，请慎重选择");
				dialog.dialog.show();
				dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {

					@Override
					public void ok() {
						Intent intent = new Intent(SignCardDetailActivity.this,
								SimpleCaptureActivity.class);
						startActivityForResult(intent, REQUEST_SCAN_CODE);
					}
				});
			}

			break;
		case R.id.btn_bangding:
			bindCard();
			break;
		case R.id.sign_card_detail_delete:
			// Only the label is cleared; cardNo keeps its value.
			cardNumberText.setText("");
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked, so any non-null data returned for this request code is
		// handled.
		if (requestCode == REQUEST_SCAN_CODE && data != null) {
			String resultString = data.getStringExtra("resultString");
			int barCodeLength = resultString.length();
			// Only exactly ten digits are accepted: "0123456789" is shown and stored, while
			// "01234" or a URL shows the toast and leaves cardNo unchanged.
			if (isAllDigits(resultString) && barCodeLength == 10) {
				cardNumberText.setText(resultString);
				cardNo = resultString;
			} else {
				ToastUtils.showLong(activity, "请扫描考勤卡上的二维码或者条形码");
			}
		}

	}

	/**
	 * With no bound number, the dialog's ok() opens the scanner under the same request code.
	 * Otherwise it shows the bound number, and its ok() does nothing.
	 */
	private void showCardStatusDialog() {
		if (("").equals(cardNo)) {
			ConfirmDialog dialog = new ConfirmDialog(activity);
			dialog.setMessage("当前暂未绑定考勤卡，快去绑定吧！");
			dialog.dialog.show();
			dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {

				@Override
				public void ok() {
					Intent intent = new Intent(SignCardDetailActivity.this,
							SimpleCaptureActivity.class);
					startActivityForResult(intent, REQUEST_SCAN_CODE);
				}
			});
		} else {
			ConfirmDialog dialog = new ConfirmDialog(activity);
			dialog.setMessage("您当前绑定的接送卡卡号为：" + cardNo);
			dialog.dialog.show();

			dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
				@Override
				public void ok() {

				}
			});
		}

	}

	/**
	 * 绑定
	 */
	private void bindCard() {

		// cardNo is sent as it stands, whether it came from loadSignCard or from a scan.
		BindCardRequest request = new BindCardRequest(userId, schoolId,
				cardNo, appType, appKey, timeSpan, mobileSerialNumber);
		new RequestTask(activity, request,
				new HttpRequestThread.ResultCallback<String>() {

					@Override
					public void accept(String resultString) {
						Map res = JsonUtils.fromJsonWithClassDefault(resultString,
								Map.class);
						try {
							String status = MapUtil.getStringOrEmpty(res,
									"status");
							// Status is compared directly instead of through checkStatus: "0"
							// toasts and finishes, "2" reports the number as already registered,
							// and any other value shows the invalid-number toast.
							if ("0".equals(status)) {
								ToastUtils.showLong(activity, "绑定成功");
								finish();
							} else if ("2".equals(status)) {
								ToastUtils.showLong(activity, "该卡号已经被注册");
							} else {
								ToastUtils.showLong(activity,
										"您输入的卡号无效，请联系400-000-0000");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}).start();
	}

	/**
	 * An empty string returns true, so callers need their own length check, as onActivityResult
	 * does with == 10. Character.isDigit also accepts digits from non-Latin scripts.
	 */
	private static boolean isAllDigits(String s) {
		for (int i = 0; i < s.length(); ++i)
			if (!Character.isDigit(s.charAt(i)))
				return false;
		return true;
	}

}
