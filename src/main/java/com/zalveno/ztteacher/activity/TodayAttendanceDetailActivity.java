/*
 * Shows daily detail with two tabs in frame_content: AttendanceFragment for sign-in, which
 * receives the caller's "from" extra, and FragmentQianTui for sign-out. The title's class name
 * comes from MainActivity.classList at the index stored under the classTag preference. initData
 * reads it first, and a receiver for the "change.class.todayattendancedetailactivity" broadcast
 * reads it again. The receiver is registered in onCreate and unregistered in onDestroy. With more
 * than one class, the title gets a pull-down that opens ClassSelectPopup.
 */
package com.zalveno.ztteacher.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.fragment.AttendanceFragment;
import com.zalveno.ztteacher.fragment.FragmentQianTui;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.view.ClassSelectPopup;

import java.util.List;
import java.util.Map;

public class TodayAttendanceDetailActivity extends CommonActivity {
    private ImageView pullDownButton;
    private TextView signInTab;
    private TextView signOutTab;
    private AttendanceFragment dailyFragment;
    private FragmentQianTui leaveFragment;
    private List<Map> classList;
    private String fromSource;
    private String className;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_today_detail);

        // initData must run before initView, which reads classList and className. showTab needs
        // the tab views that initView finds.
        initData();
        initView();
        showTab(0);
        //注册切换班级的广播
        IntentFilter filter = new IntentFilter();
        // The intent carries no class index; the receiver reads it from preferences.
        filter.addAction("change.class.todayattendancedetailactivity");
        activity.registerReceiver(classChangeReceiver, filter);
    }


    //广播接收器(切换班级)
    private BroadcastReceiver classChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                //获取班级名称
                int classTag = preferences.getInt(PreferenceKeys.classTag, 0);
                className = MapUtil.getStringOrEmpty(classList.get(classTag), "className");
                setTitleBackPullDown(className + "的每日详情");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    @Override
    public void initData() {
        super.initData();

        fromSource = getIntent().getStringExtra("from");

        // Shares the static list held by MainActivity. classTag must be a valid index into it, or
        // get throws here.
        classList = MainActivity.classList;
        int classTag = preferences.getInt(PreferenceKeys.classTag, 0);
        className = MapUtil.getStringOrEmpty(classList.get(classTag), "className");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(classChangeReceiver);
        Glide.get(activity).clearMemory();
    }

    @Override
    public void initView() {
        super.initView();
        // Only several classes get the pull-down and its listener; a single class gets the fixed
        // daily-details title.
        if (classList.size() > 1) {
            setTitleBackPullDown(className + "的每日详情");
            pullDownButton = (ImageView) findViewById(R.id.title_bar_pull_down);
            pullDownButton.setOnClickListener(this);
        } else {
            setTitleBackOnly(getResources().getString(R.string.home_DailyDetails));
        }
        signInTab = (TextView) findViewById(R.id.tv_qiandao);
        signOutTab = (TextView) findViewById(R.id.tv_qiantui);
        signInTab.setOnClickListener(this);
        signOutTab.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // super.onClick runs before this switch.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.title_bar_back:
                finish();
                break;
            case R.id.title_bar_pull_down:
                // The popup receives the class list and a tag naming this screen.
                new ClassSelectPopup(activity, pullDownButton, classList, "class-todayattendancedetail");
                break;
            case R.id.tv_qiandao:
                showTab(0);
                break;
            case R.id.tv_qiantui:
                showTab(1);
                break;
        }
    }

    @SuppressLint("NewApi")
    private void showTab(int index) {
        resetTabColors();
        FragmentManager manager = getSupportFragmentManager();
        // 开启Fragment事务
        FragmentTransaction transaction = manager.beginTransaction();
        // 先隐藏所有Fragment
        hideFragments(transaction);
        switch (index) {
            case 0:
                signInTab.setTextColor(getResources().getColor(R.color.main_color));
                dailyFragment = new AttendanceFragment();
                Bundle bundleSignIn = new Bundle();
                bundleSignIn.putString("from", fromSource);
                dailyFragment.setArguments(bundleSignIn);
                transaction.add(R.id.frame_content, dailyFragment);
                break;
            case 1:
                signOutTab.setTextColor(getResources().getColor(R.color.main_color));
                leaveFragment = new FragmentQianTui();
                transaction.add(R.id.frame_content, leaveFragment);
                break;
        }
        transaction.commit();
    }

    private void resetTabColors() {
        // Both tabs go back to the normal colour before showTab highlights one.
        signInTab.setTextColor(getResources().getColor(R.color.main_bottom_bar_hui_normal));
        signOutTab.setTextColor(getResources().getColor(R.color.main_bottom_bar_hui_normal));
    }

    @SuppressLint("NewApi")
    private void hideFragments(FragmentTransaction transaction) {
        // The null checks skip a kind that has not been created yet.
        if (dailyFragment != null) {
            transaction.hide(dailyFragment);
        }
        if (leaveFragment != null) {
            transaction.hide(leaveFragment);
        }
    }
}
