/*
 * Shows the live monitor feeds as swipeable full-screen pages. The pager is filled from the
 * monitor list and opening position that KidOnlineActivity left in static fields, and
 * LivePagerAdapter hands each page the intent's token. The adapter's play windows are stopped when
 * the screen is destroyed.
 */
package com.zalveno.ztteacher.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.view.WindowManager;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.LivePagerAdapter;

import java.util.List;
import java.util.Map;

public class KidOnlineLorreNo2Activity extends CommonActivity {
    ViewPager viewPager;
    List<Map> pageList;
    LivePagerAdapter adapter;
    int currentIndex;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //保持屏幕亮屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The no-title feature has to be requested before setContentView adds content, or Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kid_online_le_change2);
        initEvents();
    }

    @Override
    public void initEvents() {
        viewPager=(ViewPager)findViewById(R.id.viewpager);
        String token=getIntent().getStringExtra("token");
        // Reads static state from KidOnlineActivity, so that screen must have filled monitorList
        // and monitorPosition before this one starts.
        pageList=KidOnlineActivity.monitorList;
        currentIndex=KidOnlineActivity.monitorPosition;
        adapter=new LivePagerAdapter(KidOnlineLorreNo2Activity.this,pageList,token);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentIndex);
    }

    @Override
    protected void onDestroy() {
        // adapter is always set here, because onCreate runs initEvents. Its windows are stopped
        // before the activity's own teardown.
        adapter.stopAllWindows();
        super.onDestroy();
    }
}
