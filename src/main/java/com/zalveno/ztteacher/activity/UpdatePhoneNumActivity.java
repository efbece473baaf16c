/*
 * Rebinds the signed-in account to a new mobile number in two steps, reusing the forgot-password
 * layout. Tapping the code text checks the number, starts a 60-second resend countdown and sends
 * ChangeMobileRequest; a success response stores the returned code and the number it was sent to.
 * Confirming compares the typed code and number with those stored values before sending
 * ChangeMobileConfirmRequest. A successful confirm saves the number in preferences, broadcasts a
 * refresh and finishes. The phone text opens a dialog that places a call, or asks for CALL_PHONE
 * first if it is missing.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.dialog.ConfirmDialog;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ChangeMobileConfirmRequest;
import com.zalveno.ztteacher.request.ChangeMobileRequest;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.PhoneUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

public class UpdatePhoneNumActivity extends CommonActivity implements View.OnClickListener {

    /**
     * Request code passed to EasyPermissions together with the CALL_PHONE request.
     */
    private static final int CALL_PHONE_REQUEST_CODE = 123;
    private ImageButton backButton;

    private Button nextButton;
    private EditText phoneEdit, codeEdit;
    private TextView getCodeText, telText,tipText;

    /**
     * The current number from preferences; it is shown in the tip and sent as the old number when
     * a code is requested.
     */
    private String phoneNum;
    private String mobileSerialNumber;
    /**
     * The code from the last successful send. It starts empty and is cleared in onFinish, so a
     * code can be confirmed only until its countdown ends.
     */
    private String verifyCode = "";
    private String userId, appType, appKey, timeSpan;
    private String schoolId;
    private String oldPhone;
    private String newPhone;
    private LinearLayout updateLayout;
    private CountDownTimer countDownTimer;
    /**
     * The number the stored code was sent to. Confirming fails if the phone field no longer
     * matches it.
     */
    private String codePhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        initData();
        initView();
        // initEvents must run after setContentView, because it looks up the layout's views and
        // attaches the click listeners.
        initEvents();
    }

    @Override
    protected void onDestroy() {
        // Cancelling keeps onTick and onFinish from updating views after the screen is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void initData() {
        super.initData();
        userId = prefsUtil.get(PreferenceKeys.ACCOUNT_ID, "");
        schoolId = prefsUtil.get(PreferenceKeys.SCHOOL_CODE, "");
        mobileSerialNumber = prefsUtil.get(PreferenceKeys.mobileSerialNumber, "");
        // appType, appKey and timeSpan are computed once and reused for both the send request and
        // the confirm request.
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();

    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly(getResources().getString(R.string.login_updatenum));
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(this);
    }

    @Override
    public void initEvents() {
        super.initEvents();
        phoneEdit = (EditText) findViewById(R.id.et_phonenum);
        phoneEdit.setHint("请输入最新的手机号码");

        codeEdit = (EditText) findViewById(R.id.et_code);
        getCodeText = (TextView) findViewById(R.id.tv_code);
        telText = (TextView) findViewById(R.id.tv_tel);
        nextButton = (Button) findViewById(R.id.bt_next);
        nextButton.setText("确定");
        tipText = (TextView)findViewById(R.id.tv_tip);
        phoneNum = prefsUtil.get(PreferenceKeys.MOBILE, "");
        tipText.setText(getResources().getString(R.string.updatePhoneNum)+phoneNum);
        updateLayout = (LinearLayout)findViewById(R.id.ll_updatenum);
        updateLayout.setVisibility(View.VISIBLE);
        getCodeText.setOnClickListener(this);
        telText.setOnClickListener(this);
        nextButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_bar_back:
                finish();
                break;
            case R.id.tv_code:
                newPhone = phoneEdit.getText().toString();
                if (!PhoneUtil.isValidPhone(newPhone)) {
                    ToastUtils.showLong(activity, "请输入正确的手机号");
                    return;
                }
                // The timer runs for 60000 ms and ticks every 1000 ms. onTick receives the
                // remaining milliseconds; for example, 45000 ms left shows "45s 秒后重新发送".
                countDownTimer = new CountDownTimer(60000, 1000) {

                    @Override
                    public void onFinish() {
                        getCodeText.setClickable(true);
                        getCodeText.setTextColor(activity.getResources().getColor(R.color.main_color));
                        getCodeText.setText("获取验证码");
                        verifyCode = "";
                    }

                    @Override
                    public void onTick(long arg0) {
                        // Making the text unclickable during the ticks blocks another send until
                        // onFinish makes it clickable again.
                        getCodeText.setClickable(false);
                        String text = (arg0 / 1000) + "s 秒";
                        getCodeText.setTextColor(activity.getResources().getColor(R.color.content_hint_text));
                        getCodeText.setText(text + "后重新发送");
                    }
                };
                countDownTimer.start();
                // The new number is sent along with phoneNum as the old number. The countdown is
                // already running, whatever the response turns out to be.
                RequestTask requestTask = new RequestTask(activity,new ChangeMobileRequest(userId,schoolId,appType,phoneNum,newPhone,appKey,timeSpan,mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {

                    @Override
                    public void accept(String content) {
                        //解析Json
                        Map forgetmap = JsonUtils.fromJsonWithClassDefault(content, Map.class);
                        String status = MapUtil.getStringOrEmpty(forgetmap, "status");
                        String msg = MapUtil.getStringOrEmpty(forgetmap, "msg");
                        try {
                            // Both "0" and "0.0" count as success because a numeric JSON status
                            // parsed into a Map can come back as a double.
                            if ("0".equals(status) || "0.0".equals(status)) {
                                ToastUtils.showLong(activity, "发送验证码成功");
                                // Storing newPhone as codePhone ties the received code to this
                                // number for the check on confirm.
                                verifyCode = MapUtil.getStringOrEmpty(forgetmap, "code");
                                codePhone = newPhone;

                            } else if("Mobile_REGISTERED".equals(msg)) {
                                ToastUtils.showLong(activity, "该账户已经被注册");
                            }else if("Mobile_ERROR".equals(msg)){
                                ToastUtils.showLong(activity, "手机号错误");
                            }

                            else {
                                ToastUtils.showLong(activity, "获取验证码失败");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
                requestTask.start();
                break;
            case R.id.bt_next:
                newPhone = phoneEdit.getText().toString();
                String code = codeEdit.getText().toString();
                // An empty code is rejected first. After that, both the code and the number must
                // match the last successful send. For example, a code received for one number
                // followed by editing the field gives 验证码不正确.
                if ("".equals(code)) {
                    ToastUtils.showLong(activity, "验证码不能为空");
                } else if (!code.equals(verifyCode) || !newPhone.equals(codePhone)) {
                    ToastUtils.showLong(activity, "验证码不正确");
                } else if (code.equals(verifyCode)) {
                    /**
                     * 请求接口，验证修改手机
                     */
                    oldPhone = prefsUtil.get(PreferenceKeys.MOBILE, "");
                    // oldPhone is re-read from preferences right before the confirm request is
                    // built.
                    RequestTask requestTask1 = new RequestTask(activity,new ChangeMobileConfirmRequest(userId,schoolId,appType,oldPhone,newPhone,appKey,timeSpan,mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {

                        @Override
                        public void accept(String content) {
                            //解析Json
                            Map forgetmap = JsonUtils.fromJsonWithClassDefault(content, Map.class);
                            String status = MapUtil.getStringOrEmpty(forgetmap, "status");
                            String msg = MapUtil.getStringOrEmpty(forgetmap, "msg");
                            try {
                                if (HttpApi.checkStatus(forgetmap)) {
                                    ToastUtils.showLong(activity, "更换绑定手机成功");
                                    // The new number is saved under MOBILE before the broadcast is
                                    // sent and the screen finishes.
                                    prefsUtil.put(PreferenceKeys.MOBILE, newPhone);

                                    //通知个人中心修改
                                    Intent intent = new Intent();
                                    // This action string must equal the one the profile screen's
                                    // receiver is registered for, or no refresh happens.
                                    intent.setAction("refresh.username.myInfoFragment");
                                    activity.sendBroadcast(intent);
                                    UpdatePhoneNumActivity.this.finish();

                                }else if("Mobile_ERROR".equals(msg)){
                                    ToastUtils.showLong(activity, "手机号错误");
                                }else if("Mobile_REGISTERED".equals(msg)){
                                    ToastUtils.showLong(activity, "手机号已注册");
                                }
                                else {
                                    ToastUtils.showLong(activity, "更换绑定手机失败");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    });
                    requestTask1.start();
                }
                break;
            case R.id.tv_tel:
                ConfirmDialog confirmDialog = new ConfirmDialog(activity);
                confirmDialog.setMessage("400-0000-000");
                confirmDialog.dialog.show();
                confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void ok() {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:400-0000-000"));
                        // ACTION_CALL without CALL_PHONE throws a SecurityException, so the
                        // permission is requested instead. The call is not retried from this
                        // method.
                        if (EasyPermissions.hasPermissions(activity, Manifest.permission.CALL_PHONE)) {
                            startActivity(intent);
                        } else {
                            EasyPermissions.requestPermissions(activity, "需要拨打电话权限",
                                    CALL_PHONE_REQUEST_CODE, Manifest.permission.CALL_PHONE);
                        }
                    }

                });
                break;
        }
    }

}
