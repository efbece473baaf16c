/*
 * Lets the logged-in user change their password. initData loads the user, school and device fields
 * from preferences and builds the HashToken values. initView labels the three inputs and routes
 * the submit button and the surrounding layout to onClick. onClick validates the inputs in a fixed
 * order and sends a ChangePasswordRequest only if every check passes; success logs the user out
 * and opens LoginActivity, while failure shows a dialog or a toast.
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ChangePasswordRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.Map;

/**
 * 修改密码
 *
 */
public class ModifyPasswordActivity extends CommonActivity {

    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private Button submitButton;
    private LinearLayout passwordLayout;
    private String schoolId;
    private String appType;
    private String appKey;
    private String timeSpan;
    private String userId;
    private String mobileSerialNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_pwd);
        initData();
        initView();
    }

    @Override
    public void initData() {
        //进入页面动态加载数据
        super.initData();
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
    }

    @Override
    public void initView() {
        //界面初始化
        super.initView();
        setTitleBackOnly(getResources().getString(R.string.mine_modifyPassword));
        // The three inputs reuse the layout fields ed_health, ed_weight and ed_temperature; the
        // hints set here give them their roles as old, new and repeated password.
        oldPasswordInput = (EditText) findViewById(R.id.ed_health);
        oldPasswordInput.setHint("请输入原密码");
        newPasswordInput = (EditText) findViewById(R.id.ed_weight);
        newPasswordInput.setHint("请输入新密码");
        confirmPasswordInput = (EditText) findViewById(R.id.ed_temperature);
        confirmPasswordInput.setHint("请重新输入新密码");
        submitButton = (Button) findViewById(R.id.bt_send);
        submitButton.setOnClickListener(this);
        passwordLayout = (LinearLayout) findViewById(R.id.ll_updatepass);
        // Tapping the layout outside the inputs hides the soft keyboard through the window token
        // of the tapped view.
        passwordLayout.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        // CommonActivity's handler runs first for every click, before this switch.
        super.onClick(view);
        switch (view.getId()) {
            default:
                break;
            case R.id.ll_updatepass:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                break;
            case R.id.bt_send:
                // The texts are not trimmed, so spaces count toward length and make a field
                // non-empty.
                String oldPassword = oldPasswordInput.getText().toString();
                String newPassword = newPasswordInput.getText().toString();
                String reappearPassword = confirmPasswordInput.getText().toString();


                // The checks stop at the first failure with one toast. For example, old "abc" and
                // new "12345" fail the six-character rule before the confirmation is examined.
                if (oldPassword.equals("")) {
                    ToastUtils.showLong(this.activity, "原密码不能为空");
                    return;
                }
                if (newPassword.equals("")) {
                    ToastUtils.showLong(this.activity, "新密码不能为空");
                    return;
                }
                if (newPassword.length() < 6) {
                    ToastUtils.showLong(this.activity, "新密码不能少于6位");
                    return;
                }
                if (reappearPassword.equals("")) {
                    ToastUtils.showLong(this.activity, "重新新密码不能为空");
                    return;
                }
                // Only the new password and its confirmation are compared here; the old password
                // is checked only by the server.
                if (newPassword.equals(reappearPassword)) {
                    requestPasswordChange(oldPassword, newPassword);
                    return;
                } else {
                    ToastUtils.showLong(this.activity, "两次输入密码不一致");
                    return;
                }
        }
    }

    private void requestPasswordChange(String oldPwd, String newPwd) {
        new RequestTask(this, new ChangePasswordRequest(userId, schoolId, appType, oldPwd, newPwd, appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String s) {

                Map map = JsonUtils.fromJsonWithClassDefault(s, Map.class);
                String status = MapUtil.getStringOrEmpty(map, "status");
                // On success, clearing autoLogin to "0" and emptying the stored password remove
                // the saved login. Push is then stopped and the analytics profile signed off
                // before the login screen opens.
                if (HttpApi.checkStatus(map)) {
                    ToastUtils.showLong(activity, "修改密码成功！");
                    preferences.putString(PreferenceKeys.autoLogin, "0");
                    preferences.putString(PreferenceKeys.password, "");
                    JPushInterface.stopPush(activity.getApplicationContext());
                    MobclickAgent.onProfileSignOff();
                    // finish is called before startActivity, so this screen leaves the stack and
                    // LoginActivity takes its place.
                    finish();
                    Intent intent = new Intent(activity,LoginActivity.class);
                    startActivity(intent);
                } else {
                    // Status "-11" opens the logged-in-elsewhere dialog with the response map;
                    // every other failure gets the generic toast.
                    if ("-11".equals(status)) {
                        ActivityNavigator.showLoginElsewhereDialog(activity, map);
                    } else {
                        ToastUtils.showLong(activity, "修改密码失败！");
                    }
                }
            }
        }).start();
    }
}
