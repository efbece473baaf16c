/*
 * Shows the stored username and routes taps on account rows to other screens: back finishes, the
 * phone row opens the phone-number update screen, the password row opens ModifyPasswordActivity,
 * and the device row opens the device list. A receiver registered in onCreate and unregistered in
 * onDestroy re-reads the username from preferences whenever the "refresh.username.myInfoFragment"
 * broadcast arrives, so the label follows changes made on other screens.
 */
package com.zalveno.ztteacher.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.util.ActivityNavigator;

public class AccountSafeActivity extends CommonActivity {
	
	private static final String TAG = AccountSafeActivity.class
			.getSimpleName();

    private ImageButton backButton;
	private RelativeLayout  modifyNumberLayout;
    private RelativeLayout  modifyPasswordLayout;
    private RelativeLayout  deviceListLayout;
	private TextView telView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_safe);
        // initEvents runs before initView here and only forwards to the base class; the listeners
        // are bound inside initView instead.
        initEvents();
        initView();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("refresh.username.myInfoFragment");
        // Registered only after initView has found telView, which onReceive writes to.
        registerReceiver(refreshReceiver, intentFilter);
	}

	@Override
	public void initEvents() {
		super.initEvents();
	}

	@Override
	public void initData() {
		super.initData();
	}

	@Override
	public void initView() {
		super.initView();
        telView = (TextView)findViewById(R.id.update_tel);
        // The empty default leaves the label blank when no username is stored.
        telView.setText(preferences.getString(PreferenceKeys.username, ""));

        modifyPasswordLayout = (RelativeLayout) findViewById(R.id.modify_password);
        backButton = (ImageButton) findViewById(R.id.title_bar_back);

        modifyNumberLayout = (RelativeLayout) findViewById(R.id.rl_modifyNumber);
        deviceListLayout = (RelativeLayout) findViewById(R.id.rl_DeviceLis);
        // All four views share this activity as listener; onClick tells them apart by view id.
        backButton.setOnClickListener(this);
        modifyPasswordLayout.setOnClickListener(this);
        modifyNumberLayout.setOnClickListener(this);
        deviceListLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// The base class sees every click first; ids outside this switch get no further action
		// here.
		super.onClick(view);
		switch (view.getId()) {
        case R.id.title_bar_back:
            finish();
            break;
        case R.id.rl_modifyNumber:
            ActivityNavigator.openUpdatePhoneNum(activity);
            break;
        case R.id.modify_password:
            ModifyPasswordActivity.launchActivity(activity,ModifyPasswordActivity.class);
            break;
        case R.id.rl_DeviceLis:
            ActivityNavigator.openDeviceList(activity);
            break;
		}
	}

    /**
     * 刷新username页面
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The broadcast's extras are not read; the new value comes from preferences, so it
                // must be saved there before the broadcast is sent.
                telView.setText(preferences.getString(PreferenceKeys.username, ""));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Matches the registration in onCreate; a receiver left registered after destroy leaks the
        // activity.
        unregisterReceiver(refreshReceiver);
	}
}
