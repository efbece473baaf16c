/*
 * Hosts a two-page editor for posting school news: a ViewPager shows a plain-news fragment at page
 * 0 and a link-news fragment at page 1, with two tab labels above it. Tab clicks only move the
 * pager. The page-change listener then recolors the tabs, swaps the tab strip background, slides
 * an underline image and records the page in currentTab. The send button does not post anything
 * itself; it broadcasts an action string chosen by currentTab. initBottomLine runs before the
 * pager is wired because the listener uses the tabOffset it computes.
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
import com.zalveno.ztteacher.fragment.CommonNewsFragment;
import com.zalveno.ztteacher.fragment.LinkNewsFragment;

import java.util.ArrayList;

/**
 * 发布校园新鲜事页面
 *
 */
public class SendSchoolNewsActivity extends CommonFragmentActivity {

    private LinearLayout tabLayout;  // the TextView is in th TabLayout
    private TextView commonTab;
    private TextView linkTab;

    private ImageButton backButton;
    private TextView sendButton;

    private ViewPager viewPager;
    private ImageView bottomLine;
    /**
     * Index of the selected page: 0 for plain news, 1 for link news. It is written only by
     * onPageSelected and read by onClick to pick the broadcast action.
     */
    private int currentTab = 0;  // the current TabCtrlSelected
    /**
     * Pixels the underline moves between the two tabs, set to a quarter of the screen width.
     */
    private int tabOffset;
    private int screenWidth;
    /**
     * The order of this list fixes the page indices that TabClickListener and currentTab rely on.
     */
    ArrayList<Fragment> fragments = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_send_school_news);
        initData();
    }

    @Override
    public void initData() {
        super.initData();

        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaving asks for confirmation first. The activity finishes only when the
                // dialog's ok callback fires; otherwise the editor stays open.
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
        // Copies the existing layout params so their other settings are kept, then sets both the
        // width and the left margin to a quarter of the screen. On a 1080-pixel-wide screen the
        // line is 270 pixels wide, starts 270 pixels from the left, and tabOffset becomes 270.
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(bottomLine.getLayoutParams());
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        lp.width = screenWidth / 4;
        lp.setMargins(screenWidth / 4, 0, 0, 0);
        // Wraps the params as LinearLayout params, keeping the width and margin set above.
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(lp);
        bottomLine.setLayoutParams(linearParams);
        tabOffset =  screenWidth / 4;
    }

    /**
     * 初始化标签及其点击事件
     */
    private void initTabs() {
        tabLayout = (LinearLayout)findViewById(R.id.ll_link);
        commonTab = (TextView)findViewById(R.id.tv_common_news);
        linkTab = (TextView)findViewById(R.id.tv_link_news);
        commonTab.setOnClickListener(new TabClickListener(0));
        linkTab.setOnClickListener(new TabClickListener(1));
    }

    private void initViewPager() {
        viewPager = (ViewPager)findViewById(R.id.myviewpager);
        fragments = new ArrayList<Fragment>();
        fragments.add(new CommonNewsFragment());
        fragments.add(new LinkNewsFragment());
        // The adapter reads the fragments list, so the list is filled before the adapter is set.
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        viewPager.setOnPageChangeListener(new TabPageChangeListener());
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_bar_right_send:
                // Only the action string differs: page 0 sends publish.commonNewsFragment and any
                // other page sends publish.linkNewsFragment. No content is read here.
                if(currentTab == 0){
                    Intent intent = new Intent();
                    intent.setAction("publish.commonNewsFragment");
                    context.sendBroadcast(intent);
                }else{
                    Intent intent = new Intent();
                    intent.setAction("publish.linkNewsFragment");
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
            // Only changes the page; the tab colors and the underline follow from onPageSelected.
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
            // An animation is built only for a move between the two pages, shifting the underline
            // between offset 0 and tabOffset from its laid-out position. For example, going from
            // page 0 to page 1 with tabOffset 270 shifts it from 0 to 270 pixels.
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
            // Zero duration with fill-after makes the underline jump to its end position and stay
            // there instead of snapping back.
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
     * Serves pages straight from the fragments list, so the page count and order follow that list.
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
