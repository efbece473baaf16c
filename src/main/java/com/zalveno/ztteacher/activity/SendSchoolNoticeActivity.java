/*
 * Hosts a two-page editor for posting school notices, reusing the school-news layout and
 * relabeling its tabs with notice strings. A ViewPager holds a plain-notice fragment at page 0 and
 * a link-notice fragment at page 1. Tab clicks move the pager, and the page-change listener
 * recolors the tabs, swaps the strip background, slides the underline by tabOffset and stores the
 * page in currentTab. The send button only broadcasts an action string picked from currentTab.
 * initBottomLine runs before the pager is wired because the listener reads tabOffset.
 */
package com.zalveno.ztteacher.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.dialog.ConfirmDialog;
import com.zalveno.ztteacher.fragment.CommonNoticeFragment;
import com.zalveno.ztteacher.fragment.LinkNoticeFragment;

import java.util.ArrayList;

/**
 * 发布校园通知页面
 *
 */
public class SendSchoolNoticeActivity extends CommonFragmentActivity {

    private LinearLayout tabLayout;  // the TextView is in th TabLayout
    private TextView commonTab;
    private TextView linkTab;

    private ImageButton backButton;
    private TextView sendButton;

    private ViewPager viewPager;
    private ImageView bottomLine;
    /**
     * 0 for plain notice, 1 for link notice. Only onPageSelected changes it, and onClick reads it
     * to choose the broadcast.
     */
    private int currentTab = 0;  // the current TabCtrlSelected
    /**
     * Pixels the underline travels between tabs, set to a third of the screen width.
     */
    private int tabOffset;

    private int screenWidth;
    ArrayList<Fragment> fragments = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is the same layout as the news editor, so the view ids looked up below carry news
        // names.
        setContentView(R.layout.activity_send_school_news);
        // initView adds nothing beyond the parent's version; all view setup happens in initData.
        initView();
        initData();
    }

    @Override
    public void initView() {
        super.initView();

    }

    @Override
    public void initData() {
        super.initData();
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaving needs confirmation, and finish is called only from the dialog's ok
                // callback.
                ConfirmDialog confirmDilog=new ConfirmDialog(context);
                confirmDilog.setMessage("确定返回，将退出此编辑页面?");
                confirmDilog.dialog.show();
                confirmDilog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void ok() {
                        finish();

                    }
                });

            }
        });

        sendButton = (TextView)findViewById(R.id.title_bar_right_send);
        sendButton.setOnClickListener(this);

        initBottomLine();
        initTabs();
        initViewPager();
    }

    /**
     * 设置底部线的宽度和位置
     */
    private void initBottomLine() {
        // justify the position of the bottomLine
        bottomLine = (ImageView) findViewById(R.id.iv_bottom_line);
        // The current params are copied so their other settings survive. The line then gets a
        // width of a third of the screen and a left margin of a seventh. On a 1080-pixel screen
        // that is a width of 360 and a margin of 154 (integer division), and tabOffset is 360.
        // Page 1 therefore puts the line's left edge at 514 pixels.
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(bottomLine.getLayoutParams());
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        lp.width = screenWidth / 3;
        lp.setMargins(screenWidth / 7, 0, 0, 0);
        // Applied as LinearLayout params, which keep the width and margin set above.
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(lp);
        bottomLine.setLayoutParams(linearParams);
        tabOffset =  screenWidth / 3;
    }

    /**
     * 初始化标签及其点击事件
     */
    private void initTabs() {
        tabLayout = (LinearLayout)findViewById(R.id.ll_link);
        commonTab = (TextView)findViewById(R.id.tv_common_news);
        // Overwrites the layout's news labels with notice labels right after each lookup.
        commonTab.setText(R.string.common_notice);
        linkTab = (TextView)findViewById(R.id.tv_link_news);
        linkTab.setText(R.string.link_notice);
        commonTab.setOnClickListener(new TabClickListener(0));
        linkTab.setOnClickListener(new TabClickListener(1));
    }

    private void initViewPager() {
        viewPager = (ViewPager)findViewById(R.id.myviewpager);
        fragments = new ArrayList<Fragment>();
        // Insertion order sets the page indices: 0 is the plain notice and 1 is the link notice.
        fragments.add(new CommonNoticeFragment());
        fragments.add(new LinkNoticeFragment());
        // The adapter reads the fragments list, so the list is filled before the adapter is set.
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        viewPager.setOnPageChangeListener(new TabPageChangeListener());
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_bar_right_send:
                // Page 0 broadcasts publish.commonNoticeFragment and any other page broadcasts
                // publish.linkNoticeFragment. Nothing from the editor is read here.
                if(currentTab == 0){
                    Intent intent = new Intent();
                    intent.setAction("publish.commonNoticeFragment");
                    context.sendBroadcast(intent);
                }else{
                    Intent intent = new Intent();
                    intent.setAction("publish.linkNoticeFragment");
                    context.sendBroadcast(intent);
                }
                break;
        }

    }

    /**
     * 标签点击事件
     */
    public class TabClickListener implements View.OnClickListener {

        private int index = 0;

        public TabClickListener(int i) {
            index = i;
        }

        @Override
        public void onClick(View v) {
            // Only moves the pager; styling and the underline are handled by onPageSelected.
            viewPager.setCurrentItem(index);
        }
    }

    /**
     * 页面滑动事件
     */
    public class TabPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        @SuppressLint("ResourceAsColor")
        public void onPageSelected(int arg0) {
            // An animation exists only for a switch between the two pages. It shifts the underline
            // between offset 0 and tabOffset from its laid-out spot, for example from 0 to 360
            // pixels when going to page 1 on a 1080-pixel screen.
            TranslateAnimation animation = null;
            switch (arg0) {
                case 0:
                    if (currentTab == 1) {
                        animation = new TranslateAnimation(tabOffset, 0, 0, 0);
                    }
                    tabLayout.setBackgroundResource(R.mipmap.nav_btn_1);
                    commonTab.setTextColor(getResources().getColor(R.color.white));
                    linkTab.setTextColor(getResources().getColor(R.color.main_color));
                    break;
                case 1:
                    if (currentTab == 0) {
                        animation = new TranslateAnimation(0, tabOffset, 0, 0);
                    }
                    tabLayout.setBackgroundResource(R.mipmap.nav_btn_link);
                    commonTab.setTextColor(getResources().getColor(R.color.main_color));
                    linkTab.setTextColor(getResources().getColor(R.color.white));
                    break;
            }
            currentTab = arg0;
            // Zero duration with fill-after makes the underline jump and stay at its new position.
            animation.setDuration(0);
            animation.setFillAfter(true);
            bottomLine.startAnimation(animation);
        }
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {}
        @Override
        public void onPageScrollStateChanged(int arg0) {}
    }

    /**
     * Pages come directly from the fragments list, by index.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public int getCount() {
            return fragments.size();
        }
        @Override
        public Fragment getItem(int arg0) {
            return fragments.get(arg0);
        }
    }


}
