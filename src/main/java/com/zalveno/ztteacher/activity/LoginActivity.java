/*
 * Runs the teacher login screen. It fills the account and password fields from saved preferences,
 * warns about a forced logout or a login on another device, and on a debounced button press checks
 * connectivity before calling performLogin. performLogin checks the phone number, builds a
 * LoginRequest from the typed credentials plus the token, timestamp and device values collected in
 * setUpLoginViews, and runs it on a RequestTask. The callback parses the JSON reply; on status "0"
 * it stores the profile and class data, connects RongIM and opens MainActivity. A broadcast with
 * action "auto.class.loginactivity" repeats the last attempt while the screen exists.
 */
package com.zalveno.ztteacher.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.zalveno.ztteacher.App;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.dialog.ConfirmDialog;
import com.zalveno.ztteacher.dialog.DialogBuilder;
import com.zalveno.ztteacher.dialog.LoadingDialog;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.LoginRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.ClickUtil;
import com.zalveno.ztteacher.util.DeviceUtil;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.PhoneUtil;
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

/**
 * The preferences store, the activity reference and the base onClick used throughout come from the
 * parent class, since none of them are declared here.
 */
public class LoginActivity extends CommonActivity {

    private Button loginButton;
    private TextView noAccountText, forgetPasswordText;
    private ImageView deleteAccountButton, deletePasswordButton, passwordVisibleToggle;
    private boolean passwordVisible = false;
    private EditText accountInput, passwordInput;

    /**
     * Only appVersion has an initial value; the rest start null. setUpLoginViews fills the token,
     * device and platform values, and the login button fills accountName and passwordText, which
     * the broadcast receiver sends again.
     */
    private String accountName, passwordText, appKey, timeSpan, deviceId, deviceType, channel, appVersion = "1.0", deviceInfo;

    /**
     * Replaced by a new dialog on every performLogin call, so later dismiss calls and the delayed
     * timer act on the most recent one.
     */
    private LoadingDialog loadingDialog3;//登录等待提示框
    /**
     * Public and static, so other screens can set it before a login; it only selects
     * loginFlagValue "1" or "0", and onDestroy resets it to false.
     */
    public static boolean rememberLogin = false;
    private static String loginFlagValue = "0";


    /**
     * Used only to post the delayed dismissal in showLoggingInDialog; handleMessage adds nothing
     * to the default.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };


    /**
     * 重写系统接口
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setUpLoginViews();

        // The receiver stays registered from here until unregisterReceiver in onDestroy, so a
        // broadcast can start a login at any point in between.
        IntentFilter filter = new IntentFilter();
        filter.addAction("auto.class.loginactivity");
        this.registerReceiver(loginReceiver, filter);
    }

    /**
     * 初始化视图等默认信息
     */
    private void setUpLoginViews() {
        //bind views
        loginButton = (Button) findViewById(R.id.login_btn);
        accountInput = (EditText) findViewById(R.id.zhanghao);
        passwordInput = (EditText) findViewById(R.id.mima);

        noAccountText = (TextView) findViewById(R.id.tv_noAccount);
        forgetPasswordText = (TextView) findViewById(R.id.forget_password);//忘记密码
        passwordVisibleToggle = (ImageView) findViewById(R.id.iv_visible);//控制显示密码
        deleteAccountButton = (ImageView)findViewById(R.id.iv_DeleteText1);
        deletePasswordButton = (ImageView)findViewById(R.id.iv_DeleteText2);

        passwordVisibleToggle.setOnClickListener(this);
        forgetPasswordText.setOnClickListener(this);
        noAccountText.setOnClickListener(this);
        deleteAccountButton.setOnClickListener(this);
        deletePasswordButton.setOnClickListener(this);

        findViewById(R.id.forget_password).setOnClickListener(this);

        // These values are written by a successful login, or by the JSON error path, which keeps
        // the account and stores an empty password, so only the account is filled in next time.
        String username = preferences.getString(PreferenceKeys.USERNAME, "");
        String password = preferences.getString(PreferenceKeys.PASSWORD, "");
        if (!StringUtils2.isEmpty(username)) {
            System.out.println("username" + username);
            accountInput.setText(username);
        }
        if (!StringUtils2.isEmpty(password)) {
            passwordInput.setText(password);
        }

        //get app_id,app_seceret
        HashToken token = new HashToken();
        appKey = token.getToken();
        timeSpan = token.getDateStamp();
        deviceType = token.getPlatformCode();
        // deviceType and channel both take the platform code; deviceType is the one passed into
        // LoginRequest.
        channel = token.getPlatformCode();

        //default settings of deleteButton
        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is visible only while the field holds at least one character;
                // the password watcher below follows the same rule.
                if (s.length() == 0) {
                    deleteAccountButton.setVisibility(View.GONE);
                } else {
                    deleteAccountButton.setVisibility(View.VISIBLE);
                }
            }
        });

        //default settings of deletePasswordButton
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    deletePasswordButton.setVisibility(View.GONE);
                } else {
                    deletePasswordButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // notify the user about a forced logout or a login on another device
        String message = preferences.getString(PreferenceKeys.CONNECTION_STATE, "");
        // A stored connection state of "DISCONNECTED" means the session was ended elsewhere, so
        // the user sees the forced-offline notice as soon as the screen opens.
        if ("DISCONNECTED".equals(message)) {
            showForcedOfflineDialog();
        }

        String message2 = preferences.getString(PreferenceKeys.LOGIN_STATE, "");
        // LOGIN_STATE is cleared by the dialog's positive button and at the start of each
        // performLogin, after which this warning no longer shows.
        if ("SINGLEPOINTLOGIN".equals(message2)) {
            showOtherDeviceLoginDialog();
        }

        // The brand and unique id are saved to preferences and also sent with each login request
        // as deviceId and deviceInfo.
        deviceId = DeviceUtil.getBrand();
        deviceInfo = DeviceUtil.getUniqueId(activity);
        preferences.put(PreferenceKeys.DEVICE_ID, deviceId);
        preferences.put(PreferenceKeys.DEVICE_INFO, deviceInfo);

        // set onclick listener
        loginButton.setOnClickListener(new ClickUtil.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                accountName = accountInput.getEditableText().toString();
                passwordText = passwordInput.getEditableText().toString();
                // With no connected network no request is sent; the user gets a toast and the
                // Wi-Fi settings dialog.
                if (isNetworkConnected()) {
                    performLogin(accountName, passwordText);
                } else {
                    ToastUtils.showLong(activity, getResources().getString(R.string.login_noNetwork));
                    showNetworkSettingsDialog();
                }
            }
        });

    }

    /**
     * The positive button's handler is empty, so pressing it changes no stored state.
     */
    public void showForcedOfflineDialog() {
        new DialogBuilder(activity)
                .builder()
                .setTitle("提示")
                .setMessage("当前账号已经在其他设备登录，您已经被迫下线!")
                .setPositiveButton("知道了", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                })
                .show();

    }

    public void showOtherDeviceLoginDialog() {
        // The message places the stored last login time and device into the text, using empty
        // strings when either key is missing.
        new DialogBuilder(activity)
                .builder()
                .setTitle("提示")
                .setDetailMessage("您的园信通账号于" + preferences.getString(PreferenceKeys.LAST_LOGINTIME, "") + "在" + preferences.getString(PreferenceKeys.LAST_LOGINDEVICE,
                        "") + "设备上登录。如果这不是您的操作，您的园信通账号和密码已经泄漏。请尽快登录园信通修改密码。或致电4000000000冻结账号")
                .setPositiveButton(getResources().getString(R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        preferences.put(PreferenceKeys.LOGIN_STATE, "");
                    }
                })
                .show();

    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first; this switch then deals only with this screen's
        // own view ids.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_DeleteText1:
                accountInput.setText("");
                break;

            case R.id.iv_DeleteText2:
                passwordInput.setText("");
                break;

            case R.id.iv_visible://是否显示密码
                // Each press flips the flag and the icon, and switches the input type between the
                // visible-password and password variations, keeping TYPE_CLASS_TEXT in both.
                if (!passwordVisible) {
                    passwordVisible = true;
                    passwordVisibleToggle.setImageResource(R.mipmap.btn_visible);
                    // show password
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType
                            .TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passwordVisible = false;
                    passwordVisibleToggle.setImageResource(R.mipmap.btn_invisible);
                    // hide password
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                break;

            case R.id.forget_password:
                //open forget password workflow
                ActivityNavigator.openForgetPassword(activity);
                break;

            case R.id.tv_noAccount:
                // Accounts can't be created from the app, so this only shows a notice telling the
                // user to get an account from the school.
                new DialogBuilder(activity)
                        .builder()
                        .setMessage("当前还没有开通在线注册服务，请联系园所获取账号！")
                        .setPositiveButton("知道了", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        })
                        .show();
                break;
            default:
                break;
        }
    }

    private void performLogin(final String name, final String password) {

        // The waiting dialog appears before validation, so the invalid-number branch has to
        // dismiss it again before returning.
        showLoggingInDialog();
        // Clearing LOGIN_STATE on every attempt keeps the other-device warning from coming back on
        // the next screen creation.
        preferences.put(PreferenceKeys.LOGIN_STATE, "");

        //	判断手机号输入是否正确
        if (!PhoneUtil.isPhoneNumber(name)) {
            ToastUtils.showLong(activity, getResources().getString(R.string.login_number));
            shakeLoginForm();
            loadingDialog3.dismiss();
            return;
        }

        // rememberLogin true sends loginFlagValue "1", otherwise "0"; the value is kept in a
        // static field shared by all instances.
        if (!rememberLogin) {
            loginFlagValue = "0";
        } else {
            loginFlagValue = "1";
        }

        LoginRequest loginRequest = new LoginRequest(name, password, deviceType, appKey, timeSpan, appVersion,
                deviceId, deviceInfo, loginFlagValue);

        // The callback gets the raw response string; a malformed body or any missing key makes a
        // JSONObject getter throw, which lands in the catch clause below.
        RequestTask requestTask = new RequestTask(getApplicationContext(), loginRequest, new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String object) {

                try {
                    JSONObject obj = new JSONObject(object);
                    // Status handling: "0" logs in, "-2" means the account doesn't exist, "-7"
                    // opens device verification, "-6", "-8", "-9" and "-10" all show the same
                    // account-risk notice, and any other value is shown as wrong credentials with
                    // a shake.
                    final String status = obj.getString("status");
                    if (status.equals("0")) { //返回登录正常的验证符（0 登录正常状态）
                        loadingDialog3.dismiss();
                        preferences.put(PreferenceKeys.LOGIN_STATE, "");
                        preferences.put(PreferenceKeys.USERNAME, name);
                        // Saving name and password here is what fills in both fields the next time
                        // this screen is created.
                        preferences.put(PreferenceKeys.PASSWORD, password);

                        // getInt throws JSONException if the field is missing or not numeric, so a
                        // bad update field stops the whole success path.
                        Integer latest_versioncode = obj.getInt("latest_versioncode");
                        Integer updateqiangzhi = obj.getInt("updateqiangzhi");
                        String dl_url = obj.getString("dl_url");
                        String token = obj.getString("token");
                        String updateMsg = obj.getString("updateMsg");
                        String schoolName = obj.getString("schoolName");

                        preferences.put(PreferenceKeys.LATEST_VERSIONCODE, latest_versioncode.intValue());
                        preferences.put(PreferenceKeys.UPDATEQIANGZHI, updateqiangzhi.intValue());
                        preferences.put(PreferenceKeys.DL_URL, dl_url);
                        preferences.put(PreferenceKeys.TOKEN, token);
                        preferences.put(PreferenceKeys.UPDATEMSG, updateMsg);
                        preferences.put(PreferenceKeys.SCHOOLNAME, schoolName);

                        // The RongIM connection starts before the "info" block is parsed, so the
                        // token is stored and the connection attempted even if a later key is
                        // missing.
                        connectRongIM(token);

                        JSONObject jsonObject = obj.getJSONObject("info");
                        String schoolid = jsonObject.getString("schoolid");
                        String sex0 = jsonObject.getString("sex");
                        String sex;
                        if (sex0.equals("0"))
                            sex = "女";
                        else
                            sex = "男";
                        String duty = jsonObject.getString("duty");
                        String age = jsonObject.getString("age");
                        // From here to the end of this block, name is the teacher's name from the
                        // server and shadows the login account parameter; the "-7" branch and the
                        // catch clause are outside this block and still see the account.
                        String name = jsonObject.getString("name");
                        String userid = jsonObject.getString("userid");
                        String NationalName = jsonObject.getString("NationalName");
                        String photo = jsonObject.getString("photo");

                        // Each class becomes a map of classID, className, showclassCover and
                        // kidList, where kidList is a list of maps with kidName, kidID and
                        // kidPhoto; for example, two classes with three kids each give two maps,
                        // each holding a list of three.
                        JSONArray ClassList = jsonObject.getJSONArray("classlist");
                        List<Map<String, Object>> classes = new ArrayList<>();
                        for (int i = 0; i < ClassList.length(); i++) {
                            JSONObject classItem = ClassList.getJSONObject(i);
                            Map<String, Object> mClassList = new HashMap<>();
                            String classID = classItem.getString("classID");
                            String className = classItem.getString("className");
                            String showClassCover = classItem.getString("showclassCover");

                            JSONArray KidList = classItem.getJSONArray("kidList");
                            List<Map<String, Object>> kids = new ArrayList<>();
                            for (int j = 0; j < KidList.length(); j++) {
                                JSONObject kidItem = KidList.getJSONObject(j);
                                Map<String, Object> mKidList = new HashMap<>();
                                String kidName = kidItem.getString("kidName");
                                String kidID = kidItem.getString("kidID");
                                String kidPhoto = kidItem.getString("kidPhoto");

                                mKidList.put("kidName", kidName);
                                mKidList.put("kidID", kidID);
                                mKidList.put("kidPhoto", kidPhoto);
                                kids.add(mKidList);
                            }
                            mClassList.put("classID", classID);
                            mClassList.put("className", className);
                            mClassList.put("showclassCover", showClassCover);
                            mClassList.put("kidList", kids);

                            classes.add(mClassList);
                        }// for end
                        //	判断用户是（0无班级，1只有一个班级，2多个班级）
                        if (classes.size() == 0) { //提示未绑班级
                            preferences.put(PreferenceKeys.LOGIN_STATE, "");
                            ToastUtils.showLong(activity, "该教师没有绑定班级，请先绑定班级！");
                        } else { //班级大于1.存入全部班级
                            // With more than one class, an extra entry with classID "0" and the
                            // all-classes label goes first; it has no showclassCover or kidList
                            // keys.
                            if (classes.size() > 1) {
                                preferences.put(PreferenceKeys.LOGIN_STATE, "");
                                Map<String, Object> firstMap = new HashMap<>();
                                firstMap.put("classID", "0");
                                firstMap.put("className", "全部班级");
                                classes.add(0, firstMap);
                            }

                            // Index 0 selects the combined entry when there are several classes,
                            // and the only class when there is one.
                            preferences.put(PreferenceKeys.SELECTED_CLASS_INDEX, 0);
                            // Covers are saved under CLASS_COVER plus the list position; for three
                            // classes the list has four entries, and keys suffixed 0 to 3 are
                            // written, with position 0 for the combined entry.
                            for (int i = 0; i < classes.size(); i++) {
                                String thisClassCover = "";
                                Map<String, Object> map = classes.get(i);
                                thisClassCover = MapUtil.getStringOrEmpty(map, "showclassCover");

                                preferences.put(PreferenceKeys.CLASS_COVER + i, thisClassCover);
                            }


                            // LOGINED is set to "1" only on this path, where the reply held at
                            // least one class.
                            preferences.put(PreferenceKeys.LOGINED, "1");
                            preferences.put(PreferenceKeys.SCHOOLID, schoolid);
                            preferences.put(PreferenceKeys.TEACHER_PHONESEX, sex);
                            preferences.put(PreferenceKeys.TEACHERDUTY, duty);
                            preferences.put(PreferenceKeys.TEACHERAGE, age);
                            preferences.put(PreferenceKeys.TEACHERNAME, name);
                            preferences.put(PreferenceKeys.TEACHERUSERID, userid);
                            preferences.put(PreferenceKeys.TEACHERNATIONALNAME, NationalName);
                            preferences.put(PreferenceKeys.TEACHERIMG, photo);
                            // MainActivity gets the same list whose positions match the stored
                            // cover keys, and finish removes the login screen from the back stack.
                            MainActivity.startActivity(activity, classes);
                            finish();

                        }
                    } else if (status.equals("-2")) {
                        ToastUtils.showLong(activity, "账号信息不存在！");
                        loadingDialog3.dismiss();
                    } else if (status.equals("-6")) {
                        ToastUtils.showLong(activity, "您的账号存在风险，已停止使用，请尽快联系园所！");
                    } else if (status.equals("-7")) {
                        // Here name is still the login account, because the server-name variable
                        // is only in scope inside the status "0" block.
                        ActivityNavigator.openVerificationEquipment(activity, name);
                    } else if (status.equals("-8")) {
                        ToastUtils.showLong(activity, "您的账号存在风险，已停止使用，请尽快联系园所！");
                    } else if (status.equals("-9")) {
                        ToastUtils.showLong(activity, "您的账号存在风险，已停止使用，请尽快联系园所！");
                    } else if (status.equals("-10")) {
                        ToastUtils.showLong(activity, "您的账号存在风险，已停止使用，请尽快联系园所！");
                    } else {
                        ToastUtils.showLong(activity, getResources().getString(R.string.login_wrong));
                        shakeLoginForm();
                        loadingDialog3.dismiss();
                    }
                } catch (JSONException e) {
                    // A parse failure keeps the account but clears the stored password; the
                    // loading dialog is left for the five-second timer to close.
                    e.printStackTrace();
                    preferences.put(PreferenceKeys.USERNAME, name);
                    preferences.put(PreferenceKeys.PASSWORD, "");
                    ToastUtils.showLong(activity, getResources().getString(R.string.login_loginfailed));
                }

            }
        });
        requestTask.start();
    }

    /**
     * Repeats the login with the account and password captured at the last button press, and any
     * exception thrown while starting it is only printed.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                performLogin(accountName, passwordText);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Resetting the static flag means the next instance starts with loginFlagValue "0" unless
        // another screen sets rememberLogin again.
        super.onDestroy();
        passwordVisible = false;
        rememberLogin = false;
        unregisterReceiver(loginReceiver);
    }

    /**
     * Connects to RongIM with the token returned by the login request.
     */

    private void connectRongIM(final String cacheToken) {
        // Only onSuccess acts; token errors and connection errors are received and ignored.
        RongIM.connect(cacheToken, new RongIMClient.ConnectCallback() {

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

            // Stores the RongIM user id under CHATUSERID and switches App into debug mode after
            // each successful connection.
            public void saveChatUserId(String userId) {
                preferences.put(PreferenceKeys.CHATUSERID, userId);
                App.setDebugMode(true);
            }
        });
    }

    /**
     * Checks whether any network is connected.
     *
     * @return true if a connected network exists
     */
    public boolean isNetworkConnected() {
        // Looks at every network the manager reports and returns true at the first one in the
        // CONNECTED state, or false if the manager or the list is missing.
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        boolean netConnected = false;
        if (connectivityManager != null) {
            NetworkInfo[] networkinfo = connectivityManager.getAllNetworkInfo();
            if (networkinfo != null && networkinfo.length > 0) {
                for (int i = 0; i < networkinfo.length; i++) {
                    if (networkinfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        netConnected = true;
                        break;
                    }
                }
            }
        }
        return netConnected;
    }

    /**
     * 跳转到网络设置提示框
     */
    private void showNetworkSettingsDialog() {
        final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
        confirmDialog.setMessage(getResources().getString(R.string.noNetwork));
        confirmDialog.dialog.show();
        confirmDialog.positiveButton.setText(getResources().getString(R.string.set));
        confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void ok() {
                Intent intent = null;
                //判断手机系统的版本 即API大于10 就是3.0或以上版本
                if (Build.VERSION.SDK_INT > 10) {
                    intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                } else {
                    intent = new Intent();
                    ComponentName comp = new ComponentName("com.android.settings",
                            "com.android.settings.WirelessSettings");
                    intent.setComponent(comp);
                    intent.setAction("android.intent.action.VIEW");
                }
                startActivity(intent);
                // The login screen closes after settings are opened, so returning from settings
                // doesn't come back to this instance.
                finish();
            }
        });
    }

    /**
     * 登录错误时震动提示
     */
    public void shakeLoginForm() {
        // Shakes the view with id deng_lu for 700 ms to mark a rejected number or wrong
        // credentials.
        YoYo.with(Techniques.Shake)
                .duration(700L)
                .playOn(findViewById(R.id.deng_lu));
    }

    /**
     * 登录动态提示
     */
    public void showLoggingInDialog() {
        // The dialog can't be cancelled by the user, so it stays up until a result branch
        // dismisses it or the timer below fires.
        loadingDialog3 = new LoadingDialog
                .LoadingDialogBuilder(this)
                .setMessage(getResources().getString(R.string.login_loggingIn))
                .setCancelable(false)
                .create();
        loadingDialog3.show();
        // After 5000 ms this dismisses whichever dialog the field points to at that time, which
        // may be a newer one if the user started another attempt in between.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog3 != null) {
                    loadingDialog3.dismiss();
                }
            }
        }, 5000L);
    }
}
