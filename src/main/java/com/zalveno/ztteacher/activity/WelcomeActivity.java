/*
 * Splash screen that waits a fixed delay, checks connectivity, and then either tries an automatic
 * login with stored credentials or opens LoginActivity. onCreate shows the package version,
 * gathers the login parameters from HashToken and DeviceUtil, and posts a delayed message to
 * messageHandler. The handler runs checkLoginStatus when a network is connected; otherwise it
 * shows a toast and a dialog that leads to Wi-Fi settings. A successful response is saved to
 * preferences, starts the chat connection and opens MainActivity with the parsed class list, while
 * other outcomes end at LoginActivity. Each navigation path also finishes this activity.
 */
package com.zalveno.ztteacher.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.zalveno.ztteacher.App;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.dialog.ConfirmDialog;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.LoginRequest;
import com.zalveno.ztteacher.util.AppLog;
import com.zalveno.ztteacher.util.DeviceUtil;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.StringUtils2;
import com.zalveno.ztteacher.util.ToastUtils;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends CommonActivity{
	private static final int DEFAULT_TIMEOUT = 2000;
	/**
	 * Delay in milliseconds between onCreate and the network and login check, so the splash stays
	 * up for 2 seconds before anything else happens.
	 */
	private static final long SPLASH_DELAY = 2000;
	private static final int MSG_CHECK_NETWORK = 1001;
	public static String aliasNum = "ALIASNUM";
	/**
	 * Sent with the login request. It is recomputed on each check from
	 * LoginActivity.rememberLogin, and because it is public static, other classes see the last
	 * value written.
	 */
	public static String loginState = "0";

	private TextView versionText;
	/**
	 * Sent as the version field of the login request, separately from the package versionName
	 * shown in versionText.
	 */
	private String appVersion = "1.0";
	private String appType;
	private String deviceId;
	private String appKey;
	private String timeSpan;
	private String macAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(R.style.AppTheme);
		setContentView(R.layout.activity_welcome);
		// Handled on the main thread after SPLASH_DELAY. onDestroy removes it if the activity goes
		// away before then.
		messageHandler.sendEmptyMessageDelayed(MSG_CHECK_NETWORK, SPLASH_DELAY);

		versionText = (TextView) findViewById(R.id.top_version_content);

		/*版本获取**/
		PackageManager packageManager = getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String appVersionName = packageInfo.versionName;
		// For example, versionName "2.3" is displayed as "v 2.3".
		versionText.setText("v "+appVersionName);
		//版本号获取结束

		HashToken hashToken = new HashToken();
		appKey = hashToken.getToken();
		timeSpan = hashToken.getDateStamp();
		appType = hashToken.getPlatformCode();
		deviceId = DeviceUtil.getBrand();
		macAddress = DeviceUtil.getUniqueId(activity);
		// Both ids are persisted before any login attempt, whatever the login outcome.
		prefsUtil.put(PreferenceKeys.DEVICE_ID, deviceId);
		prefsUtil.put(PreferenceKeys.MAC_ADDRESS, macAddress);
	}

	/**自动登录**/
	private void checkLoginStatus(){
		final String username = prefsUtil.getString(PreferenceKeys.USERNAME, "");
		final String password = prefsUtil.getString(PreferenceKeys.PASSWORD, "");
		final String autologin = prefsUtil.getString(PreferenceKeys.AUTO_LOGIN, "0");
		// The disconnected and single-point-login states are reset to empty every time the login
		// check runs, whatever the outcome.
		prefsUtil.put(PreferenceKeys.disconnectedState, "");
		prefsUtil.put(PreferenceKeys.singlePointLogin, "");
        // "1" only when LoginActivity.rememberLogin is set. onDestroy clears that flag, so a later
        // check sends "0" unless it is set again.
        if(!LoginActivity.rememberLogin){
            loginState = "0";
        }else{
            loginState = "1";
        }

		// Auto-login runs only when both stored credentials are non-empty and the flag is exactly
		// "1". Any other combination, including the default "0", goes to LoginActivity.
		if(!StringUtils2.isEmpty(username)&&!StringUtils2.isEmpty(password)&&autologin.equals("1")){
			LoginRequest loginForm=new LoginRequest(username,password,appType,appKey,
					timeSpan,appVersion,deviceId,macAddress,loginState);
			//自动登录
			new RequestTask(getApplicationContext(),loginForm,new HttpRequestThread.ResultCallback<String>(){

				@Override
				public void accept(String string) {
					try {
						// the response carries the chat token and profile data, so only its size is logged
						AppLog.logDebugForward("---obj","length=" + (string == null ? 0 : string.length()));
						JSONObject jsonObject = new JSONObject(string);
						String status = jsonObject.getString("status");
						// Any status other than "0" goes straight to LoginActivity. A missing key
						// or a malformed body throws JSONException, and the catch routes to
						// goToLogin.
						if (status.equals("0")) {
							Integer latestVersion = jsonObject.getInt("latest_versioncode");
							Integer updateForce = jsonObject.getInt("updateqiangzhi");
							String updateUrl = jsonObject.getString("dl_url");
							String token = jsonObject.getString("token");
							String updateStatue = jsonObject.getString("updateMsg");
							String updateSchName = jsonObject.getString("schoolName");
							// Update info and the token are saved before the profile is parsed, so
							// they stay stored even if a later key is missing and the flow falls
							// into the catch.
							prefsUtil.put(PreferenceKeys.LATEST_VERSION_CODE, latestVersion.intValue());
							prefsUtil.put(PreferenceKeys.FORCE_UPDATE, updateForce.intValue());
							prefsUtil.put(PreferenceKeys.DOWNLOAD_URL, updateUrl);
							prefsUtil.put(PreferenceKeys.TOKEN, token);
							prefsUtil.put(PreferenceKeys.UPDATE_MESSAGE, updateStatue);
							prefsUtil.put(PreferenceKeys.SCHOOL_NAME, updateSchName);

							// The chat connection starts asynchronously while parsing continues.
							// Its outcome only writes CHAT_USER_ID and never changes navigation.
							connectRongIM(token);

							JSONObject msg = jsonObject.getJSONObject("info");
							String strSchId = msg.getString("schoolid");
							String intSex ="";
							String strSex = msg.getString("sex");
							// Every value other than "0", including unexpected ones, maps to the
							// second label.
							if (strSex.equals("0"))
								intSex = "女";
							else
								intSex = "男";
							String strDuty = msg.getString("duty");
							String strAge = msg.getString("age");
							String strName = msg.getString("name");
							String strUserid = msg.getString("userid");
							String strNationalName = msg.getString("NationalName");
							String strClassPhoto = msg.getString("photo");
							JSONArray classListArray = msg.getJSONArray("classlist");
							// Each class becomes a map with classID, className, showclassCover and
							// kidList, where kidList holds maps with kidName, kidID and kidPhoto.
							// This list is what MainActivity receives.
							List<Map> mapList = new ArrayList<Map>();
							for (int i = 0; i < classListArray.length(); i++) {
								JSONObject classList = classListArray.getJSONObject(i);
								Map map = new HashMap();
								String strClassId = classList.getString("classID");
								String strClassName = classList.getString("className");
								String strCover = classList.getString("showclassCover");
								JSONArray kidListArray = classList.getJSONArray("kidList");
								List<Map> kidLists = new ArrayList<Map>();
								for (int j = 0; j < kidListArray.length(); j++) {
									JSONObject kidMap = kidListArray.getJSONObject(j);
									Map kidsMap = new HashMap();
									String strKidName = kidMap.getString("kidName");
									String strKidID = kidMap.getString("kidID");
									String strCKidPhoto = kidMap.getString("kidPhoto");
									kidsMap.put("kidName", strKidName);
									kidsMap.put("kidID", strKidID);
									kidsMap.put("kidPhoto", strCKidPhoto);
									kidLists.add(kidsMap);
								}
								map.put("classID", strClassId);
								map.put("className", strClassName);
								map.put("showclassCover", strCover);
								map.put("kidList", kidLists);
								mapList.add(map);
							}
							// 跳转界面
							if(mapList.size() == 0){
								ToastUtils.showLong(activity,"该教师没有绑定班级，请先绑定班级！");
								goToLogin();
							}else{
								// With two or more classes, a combined entry with classID "0" is
								// inserted at index 0, so classes A and B become [all, A, B]. A
								// single class stays alone at index 0.
								if (mapList.size() > 1) {
									Map classAll = new HashMap();
									classAll.put("classID", "0");
									classAll.put("className", "全部班级");
									mapList.add(0, classAll);
								}
								prefsUtil.put(PreferenceKeys.SELECTED_CLASS_POSITION, 0);
								// Covers are keyed by CLASS_COVER_PREFIX plus the list index
								// starting at 1, which skips the combined entry at 0. For [all, A,
								// B], A is stored under prefix+1 and B under prefix+2. With a
								// single class the size is 1, so the loop body never runs and no
								// cover is stored.
								for(int i = 1;i<mapList.size();i++){
									String strCover = MapUtil.getStringOrEmpty(mapList.get(i),"showclassCover");
									prefsUtil.put(PreferenceKeys.CLASS_COVER_PREFIX+i,strCover);
								}
								prefsUtil.put(PreferenceKeys.SCHOOL_ID, strSchId);
								prefsUtil.put(PreferenceKeys.SEX, intSex);
								prefsUtil.put(PreferenceKeys.DUTY, strDuty);
								prefsUtil.put(PreferenceKeys.AGE, strAge);
								prefsUtil.put(PreferenceKeys.NAME, strName);
								prefsUtil.put(PreferenceKeys.USER_ID, strUserid);
								prefsUtil.put(PreferenceKeys.NATIONAL_NAME, strNationalName);
								prefsUtil.put(PreferenceKeys.PHOTO, strClassPhoto);
								// Credentials are written back only on this success path.
								prefsUtil.put(PreferenceKeys.USERNAME, username);
								prefsUtil.put(PreferenceKeys.PASSWORD, password);
					
								MainActivity.startActivity(activity, mapList);
								finish();
							}
						} else {
	                        Intent intent = new Intent(WelcomeActivity.this,LoginActivity.class);
	                        startActivity(intent);
	                        finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						goToLogin();
					}
					
				}
				
			}).start();
			//自动登录结束
		}else {
	        goToLogin();
		}
	}
	/*自动登录***结束**/

	/**RongIM连接**/
	private void connectRongIM(String token){
		// The token-incorrect and error callbacks are empty, so a failed connection leaves
		// CHAT_USER_ID unchanged. On success the user id is saved and App.setDebugMode(true) is
		// called.
		RongIM.connect(token, new RongIMClient.ConnectCallback() {
			@Override
			public void onTokenIncorrect() {
			}

			@Override
			public void onSuccess(String userId) {
				saveChatUserId(userId);
			}

			@Override
			public void onError(RongIMClient.ErrorCode errorCode) {
			}

			public void saveChatUserId(String userId) {
				//保存用户id
				prefsUtil.put(PreferenceKeys.CHAT_USER_ID, userId);
				App.setDebugMode(true);
			}
		});
	}

	private void goToLogin() {
		startActivity(new Intent(activity, LoginActivity.class));
		finish();
	}

	/**
	 * Created with the looper of the thread that constructs the activity, which is the main
	 * thread. That is why checkLoginStatus and the dialog run on the UI thread.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CHECK_NETWORK:
				if (isNetworkAvailable()) {
					checkLoginStatus();
				} else {
					ToastUtils.showLong(activity,getResources().getString(R.string.login_noNetwork));
					showNetworkSettingsDialog();
				}
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Returns true as soon as any entry from getAllNetworkInfo is CONNECTED. A null manager, a
	 * null array or an empty array gives false.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
			if (networkInfos != null && networkInfos.length > 0) {
				for (int i = 0; i < networkInfos.length; i++) {
					if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private void showNetworkSettingsDialog() {
		ConfirmDialog confirmDialog = new ConfirmDialog(activity);
		confirmDialog.setMessage("网络不可用，如果继续，请先设置网络！");
		confirmDialog.alertDialog.show();
		confirmDialog.confirmButton.setText("设置");
		confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
			@Override
			public void ok() {
				Intent intent = null;

				// API levels above 10 open the system Wi-Fi settings action. Older levels target
				// the settings app's wireless screen through an explicit component.
				if (Build.VERSION.SDK_INT > 10) {
					intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
				} else {
					intent = new Intent();
					ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
					intent.setComponent(comp);
					intent.setAction("android.intent.action.VIEW");
				}

				startActivity(intent);
				// Finishing here means that returning from settings does not rerun the network
				// check.
				finish();

			}
		});
	}
	@Override
	protected void onDestroy() {
		// Removing the pending message keeps the delayed check from running on a destroyed
		// activity.
		messageHandler.removeMessages(MSG_CHECK_NETWORK);
		super.onDestroy();
		LoginActivity.rememberLogin = false;
	}
}
