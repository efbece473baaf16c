/*
 * Verifies a phone number when binding a device: the user must enter the same number they log in
 * with, request an SMS code and type that code back. Requesting a code starts a 60-second
 * countdown on the button and sends a MobileRequest built from values that initData gathered from
 * preferences, HashToken and the Intent; a successful response stores the server's code in the
 * code field. The confirm button compares the typed text with that field and, on a match, sets
 * LoginActivity.rememberLogin, broadcasts a login action and closes. When the countdown ends, code
 * is cleared so an old code no longer matches. A second control dials a service number after a
 * confirm dialog, asking for the call permission if it has not been granted.
 */
package com.zalveno.ztteacher.activity;

import android.Manifest;
import android.annotation.SuppressLint;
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
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.MobileRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.PhoneUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 描述：绑定设备验证手机号码
 */
public class VerificationEquipmentActivity extends CommonActivity{

    private static final String TAG = "VerificationEquipmentActivity";
    /**
     * Identifies the CALL_PHONE permission request made from the dial confirmation.
     */
    private static final int CALL_PHONE_REQUEST_CODE = 123;
    private EditText phoneEdit;
    private EditText codeEdit;
    private TextView getCodeText;
    private ImageButton backButton;
    private Button nextButton;
    private TextView telText;

    private String userId;
    private String storedPassword;
    private String schoolId;

    private String appType;
    private String appKey;
    private String timeSpan;
    private String mobileType;
    private String mobileSerialNumber;

    private String inputPhone;
    private String loginUsername;

    /**
     * The code returned by the server. It is empty until a request succeeds and is reset to empty
     * when the countdown ends; empty input is rejected before the comparison, so an empty code
     * never matches.
     */
    private String code = "";

    /**
     * Set to false after a successful match, so later presses of the confirm button do nothing.
     */
    private boolean flag = true;//为 true 时才校验验证码

    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        // initData must run first because initView writes loginUsername into the phone field, and
        // initEvents must come before initView because that field is looked up there.
        initData();
        initEvents();
        initView();
    }

    /**
     * 初始化各控件
     */
    @Override
    public void initEvents() {
        super.initEvents();
        phoneEdit=(EditText)findViewById(R.id.et_phonenum);
        codeEdit=(EditText)findViewById(R.id.et_code);
        getCodeText=(TextView)findViewById(R.id.tv_code);
        telText=(TextView)findViewById(R.id.tv_tel);
        nextButton=(Button)findViewById(R.id.bt_next);
        nextButton.setText(getResources().getString(R.string.yes));
        getCodeText.setOnClickListener(this);
        telText.setOnClickListener(this);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (flag) {
                    // The typed text is compared verbatim with no trimming, so "1234 " does not
                    // match "1234".
                    String inputcode = codeEdit.getText().toString();
                    if("".equals(inputcode)){
                        ToastUtils.showLong(activity, "验证码不能为空");
                    }else if(!code.equals(inputcode)){
                        ToastUtils.showLong(activity, "验证码不正确");
                    }else{
                        if(code.equals(inputcode)){
                            //匹配成功，跳转到登录
                            LoginActivity.rememberLogin=true;
                            // Receivers registered for this action are told that the verification
                            // succeeded; this screen then closes.
                            Intent in = new Intent();
                            in.setAction("auto.class.loginactivity");
                            activity.sendBroadcast(in);
                            finish();
                        }
                        flag = false;
                    }
                }
            }
        });
    }

    /**
     * 初始化数据
     */
    @Override
    public void initData() {
        super.initData();
        //取缓存
        userId= preferences.getString(PreferenceKeys.userId,"");
        schoolId= preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber,"");

        // The platform code fills both appType and mobileType. These values are computed once when
        // the screen opens, so timeSpan stays at that moment for every code request.
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
        mobileType = hashToken.getPlatformCode();

        // The account the user logged in with; it is pre-filled into the phone field, and the
        // number must still equal it before a code is requested.
        loginUsername=getIntent().getStringExtra("username");

    }

    /**
     * 初始化布局
     */
    @Override
    public void initView() {
        super.initView();

        //初始化标题
        setTitleBackOnly(getResources().getString(R.string.login_verificationequipment));

        backButton=(ImageButton)findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(this);

        phoneEdit.setText(loginUsername);


    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.title_bar_back:
                finish();
                break;
            case R.id.tv_code:
                inputPhone=phoneEdit.getText().toString();
                // The match with the login account is checked before the number format, so a
                // mismatched number reports the mismatch even if it is malformed.
                if (!loginUsername.equals(inputPhone)){
                    ToastUtils.showLong(activity,"当前输入手机号与登陆账号不一致，请检查手机号");
                }else if (!PhoneUtil.isPhoneNumber(inputPhone)){
                    ToastUtils.showLong(activity,"请输入正确的手机号");
                }else {
                    //进入验证码等待方式
                    timer = new CountDownTimer(60000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {//按钮上的倒计时
                            // The button is disabled on every tick and enabled again only in
                            // onFinish, which blocks repeat requests during the 60 seconds.
                            getCodeText.setClickable(false);
                            // Integer division truncates: 59500 ms left shows as "59s".
                            String str = (millisUntilFinished / 1000) + "s 秒";
                            getCodeText.setTextColor(activity.getResources().getColor(R.color.content_hint_text));
                            getCodeText.setText(str + "后重新发送");
                        }

                        @Override
                        public void onFinish() {//验证码等待时间结束
                            getCodeText.setClickable(true);
                            getCodeText.setTextColor(activity.getResources().getColor(R.color.main_color));
                            getCodeText.setText("获取验证码");
                            code = "";//验证码失效
                        }
                    };
                    // The countdown starts before the request is sent, so it runs even when the
                    // request fails.
                    timer.start();

                    RequestTask mTask1 = new RequestTask(activity, new MobileRequest(inputPhone,appType,mobileType,appKey,timeSpan,mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
                        @SuppressLint("LongLogTag")
                        @Override
                        public void accept(String msg) {
                            String status = null;
                            // The JSON reply is read as a Map; status becomes an empty string when
                            // the key is absent.
                            Map map = JsonUtils.fromJsonWithClassDefault(msg, Map.class);
                            status = MapUtil.getStringOrEmpty(map, "status");

                            try {
                                // HttpApi.checkStatus decides success; otherwise a status of "-11"
                                // shows the logged-in-elsewhere dialog and anything else shows a
                                // failure message.
                                if (HttpApi.checkStatus(map)) {//请求成功
                                    ToastUtils.showLong(activity,"发送验证码成功");

                                    //获取服务器传来的验证码
                                    code = MapUtil.getStringOrEmpty(map, "code");
                                } else if ("-11".equals(status)) {
                                    //用户认证码失效
                                    ActivityNavigator.showLoginElsewhereDialog(activity, map);
                                } else {
                                    ToastUtils.showLong(activity,"发送验证码失败");
                                }
                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }
                    });
                    mTask1.start();

                }
                break;
            case R.id.tv_tel:
                // The dialog only shows the number; the call is started from its ok callback.
                final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
                confirmDialog.setMessage("400-000-0000");
                confirmDialog.dialog.show();
                confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void ok() {
                        Intent in = new Intent();
                        in.setAction(Intent.ACTION_CALL);
                        in.setData(Uri.parse("tel:400-000-0000"));
                        // When CALL_PHONE has not been granted, no call is placed and the
                        // permission is requested instead under CALL_PHONE_REQUEST_CODE.
                        if (EasyPermissions.hasPermissions(activity, Manifest.permission.CALL_PHONE)) {
                            startActivity(in);
                        } else {
                            EasyPermissions.requestPermissions(activity, "需要拨打电话权限",
                                    CALL_PHONE_REQUEST_CODE, Manifest.permission.CALL_PHONE);
                        }

                    }
                });
                break;


        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // timer is null if no code was ever requested; cancelling stops pending ticks from
        // updating views after the activity is destroyed.
        if (timer != null) {
            timer.cancel();
        }

    }


}
