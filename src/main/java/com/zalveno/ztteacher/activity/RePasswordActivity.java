/*
 * Lets the user set a new password. onCreate loads the signing values and device serial from
 * HashToken and prefs, then wires the back and finish buttons. onClick checks the two entries
 * before sending a MobileLoginRequest through RequestTask. The reply is parsed into a map. On
 * success the returned mobile and password are written back to prefs and the screen closes; status
 * "-11" opens the login-elsewhere dialog; any other status, or an exception while reading the
 * reply, shows a failure toast.
 */
package com.zalveno.ztteacher.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread.ResultCallback;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.MobileLoginRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.Map;

public class RePasswordActivity extends CommonActivity {

    private static final String TAG = "RePasswordActivity";
    /*定义控件*/
    private EditText newPasswordEdit;
    private ImageButton backButton;
    private EditText secondPasswordEdit;
    private Button finishButton;

    /**
     * Read from prefs under the username key each time finish is pressed, not in initData, and
     * sent as the account for the reset.
     */
    private String phone;
    /**
     * appKey, timeSpan and appType come from one HashToken built in initData and are reused by
     * every request this screen sends.
     */
    private String appKey;
    private String timeSpan;
    private String appType;
    private String mobileSerialNumber;

    //初始化activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_re_password);
        // initData runs first so the request fields are set before any click can use them.
        // initEvents here looks up the two password fields and the finish button; initView sets up
        // the title bar and back button.
        initData();
        initView();
        initEvents();
    }

    @Override
    public void initData() {
       super.initData();
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
        // Empty string when no serial has been stored under that key.
        mobileSerialNumber = prefs.getString(PreferenceKeys.mobileSerialNumber,"");
    }

    //初始化控件
    @Override
    public void initEvents() {
        super.initEvents();
        newPasswordEdit = (EditText) findViewById(R.id.et_new_password);
        secondPasswordEdit = (EditText) findViewById(R.id.et_second_password);
        finishButton = (Button) findViewById(R.id.bt_finish);
        finishButton.setOnClickListener(this);
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly(getResources().getString(R.string.home_ResetPassword));
        backButton = (ImageButton)findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.title_bar_back:
                finish();
                break;
            case R.id.bt_finish:
                String newPassword = newPasswordEdit.getText().toString();
                String second = secondPasswordEdit.getText().toString();
                // Checks run in order: empty, shorter than 6, then equal to the confirmation. For
                // example "abc12" stops at the length check, while "abc123" with confirmation
                // "abc124" reaches the mismatch toast. An empty confirmation can never equal a
                // password that passed the first two checks, so it needs no check of its own.
                if ("".equals(newPassword)){
                    ToastUtils.showLong(activity, "密码不能为空");
                }else if (newPassword.length()<6){
                    ToastUtils.showLong(activity, "新密码不能少于6位");
                }else if (newPassword.equals(second)){
                    phone = prefs.getString(PreferenceKeys.username, "");
                    new RequestTask(activity, new MobileLoginRequest(phone, newPassword, appKey, timeSpan, appType, mobileSerialNumber),new ResultCallback<String>() {
                        @Override
                        public void accept(String result) {
                            // status is read before the try so the "-11" branch can compare it;
                            // checkStatus decides success from the whole map.
                            Map<String,Object> map = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                            String status = MapUtil.getStringOrEmpty(map, "status");

                            try {
                                if (HttpApi.checkStatus(map)) {
                                    ToastUtils.showLong(activity, "重置密码成功");
                                    // The credentials stored in prefs come from the server's data
                                    // object, not from the typed text, so prefs hold whatever the
                                    // server returns for mobile and password.
                                    Map<String,Object> dataMap = MapUtil.normalizeMap((Map)map.get("data"));
                                    String phone = MapUtil.getStringOrEmpty(dataMap, "mobile");
                                    String password = MapUtil.getStringOrEmpty(dataMap, "password");
                                    prefs.putString(PreferenceKeys.username, phone);
                                    prefs.putString(PreferenceKeys.password, password);
                                    finish();
                                }else if("-11".equals(status)){
                                    ActivityNavigator.showLoginElsewhereDialog(activity, map);
                                }else {
                                    ToastUtils.showLong(activity, "重置密码失败");
                                }
                            } catch (Exception e) {
                                // Any exception while reading the reply, such as data not being a
                                // map, ends in the same failure toast as a rejected request.
                                e.printStackTrace();
                                ToastUtils.showLong(activity, "重置密码失败");
                            }
                        }
                    }).start();
                }else {
                    ToastUtils.showLong(activity, "请确认密码是否相同");
                }
                break;
        }
    }
}
