/*
 * Holds the editor for a new homework, with two swipeable pages: a common homework form and a link
 * homework form. initData wires the back and send buttons, then sizes the tab underline, labels
 * the tabs and fills the ViewPager, in that order. PageChangeListener tracks currentPage,
 * recolours the tabs and moves the underline. The send button does no sending itself; it
 * broadcasts an action chosen by currentPage for the matching page to handle.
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
import com.zalveno.ztteacher.fragment.CommonHomeWorkFragment;
import com.zalveno.ztteacher.fragment.LinkHomeWorkFragment;

import java.util.ArrayList;

/**
 * 发送/编辑 作业
 * 包括普通作业（CommonHomeWorkFragment）和链接作业（LinkHomeWorkFragment）
 */
public class SendHomeWorkActivity extends CommonFragmentActivity {
    private LinearLayout tabBackground;//tab背景
    private TextView commonTab, linkTab;//两个tab
    private ImageButton backButton;
    private TextView sendButton;
    private ImageView bottomLine;//tab的下画线
    private ViewPager viewPager;
    /**
     * Index of the page shown, 0 for common and 1 for link. It is updated in onPageSelected and
     * read by onClick.
     */
    private int currentPage = 0;//当前fragment页号
    /**
     * Distance in pixels the underline moves between the two tabs: a quarter of the screen width.
     */
    private int indicatorOffset;//下面白色指示条的偏移量
    private int screenWidth;


    //多个fragment在vp中，tab用
    ArrayList<Fragment> fragments = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the school news layout. The tab labels are replaced with the homework strings in
        // initTabs.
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

                // The back button asks for confirmation first, and the screen closes only when the
                // dialog's ok callback fires.
                ConfirmDialog confirmDialog = new ConfirmDialog(context);
                confirmDialog.setMessage("确定返回，将退出此编辑页面?");
                confirmDialog.dialog.show();

                //点击“确定”后退出
                confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void ok() {
                        finish();
                    }
                });
            }
        });

        sendButton = (TextView) findViewById(R.id.title_bar_right_send);
        sendButton.setOnClickListener(this);
        // initBottomLine must run first because it sets indicatorOffset, which the page listener
        // reads.
        initBottomLine();
        initTabs();
        initViewPager();
    }

    private void initBottomLine() {
        bottomLine = (ImageView) findViewById(R.id.iv_bottom_line);
        //为下画线设置宽和外边距
        ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(
                bottomLine.getLayoutParams());
        //获取手机的分辨率，主要是为了得到手机的宽度
        DisplayMetrics displayMetrics = new DisplayMetrics();
        //获取默认的显示设备
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        // For a 1080 px wide screen, the line is 270 px wide and starts 270 px from the left.
        // Switching to the link page moves it another 270 px.
        marginParams.width = screenWidth / 4;//下画线宽度为屏幕的四分之一
        marginParams.setMargins(screenWidth / 4, 0, 0, 0);
        // Wrapped in LinearLayout params so the margin survives, since the line sits inside a
        // LinearLayout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(marginParams);
        bottomLine.setLayoutParams(params);
        indicatorOffset = screenWidth / 4;
    }

    private void initTabs() {
        tabBackground = (LinearLayout) findViewById(R.id.ll_link);//tab的背景
        commonTab = (TextView) findViewById(R.id.tv_common_news);
        // Overwrites the news labels from the reused layout with the homework tab names.
        commonTab.setText(R.string.common_homework);
        linkTab = (TextView) findViewById(R.id.tv_link_news);
        linkTab.setText(R.string.link_homework);
        // Each tab carries its page index, 0 or 1, and a tap jumps the pager to that page.
        commonTab.setOnClickListener(new TabClickListener(0));
        linkTab.setOnClickListener(new TabClickListener(1));
    }

    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.myviewpager);
        // The list is filled before setAdapter, because HomeWorkPagerAdapter reads it for both the
        // count and the items.
        fragments = new ArrayList<Fragment>();
        fragments.add(new CommonHomeWorkFragment());
        fragments.add(new LinkHomeWorkFragment());
        viewPager.setAdapter(new HomeWorkPagerAdapter(getSupportFragmentManager()));
        viewPager.setOnPageChangeListener(new PageChangeListener());
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_right_send:
                // Send goes out as a broadcast whose action names the current page's fragment, so
                // only that form publishes.
                if (currentPage == 0) {//当前为普通作业，发广播
                    Intent intent = new Intent();
                    intent.setAction("publish.commonHomeWorkFragment");
                    context.sendBroadcast(intent);
                } else {//当前为链接作业
                    Intent intent = new Intent();
                    intent.setAction("publish.linkHomeWorkFragment");
                    context.sendBroadcast(intent);

                }
                break;
        }
    }

    public class TabClickListener implements View.OnClickListener { //点击tab切换到对应页

        private int page = 0;

        public TabClickListener(int page){
            this.page = page;

        }
        @Override
        public void onClick(View v) {
            viewPager.setCurrentItem(page);
        }
    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public void onPageSelected(int position) {
            TranslateAnimation animation = null;
            switch (position) {
                case 0:
                    // Compares with the old currentPage before it is overwritten: moving from page
                    // 1 back to 0 slides the line from indicatorOffset to 0.
                    if (currentPage == 1) {
                        animation = new TranslateAnimation(indicatorOffset, 0, 0, 0);
                    }
                    tabBackground.setBackgroundResource(R.mipmap.nav_btn_1);
                    commonTab.setTextColor(getResources().getColor(R.color.white));
                    linkTab.setTextColor(getResources().getColor(R.color.main_color));
                    break;
                case 1:
                    if (currentPage == 0) {
                        animation = new TranslateAnimation(0, indicatorOffset, 0, 0);
                    }
                    tabBackground.setBackgroundResource(R.mipmap.nav_btn_link);
                    commonTab.setTextColor(getResources().getColor(R.color.main_color));
                    linkTab.setTextColor(getResources().getColor(R.color.white));
                    break;
                default:
                    break;
            }
            // Saved after the animation choice so the next selection can tell which direction to
            // slide.
            currentPage = position;
            // A zero duration with fillAfter makes the line jump at once and stay at its new
            // position instead of snapping back.
            animation.setDuration(0);
            animation.setFillAfter(true);
            bottomLine.startAnimation(animation);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

    }

    /**
     * Serves pages straight from the activity's fragments list, so the count is 2.
     */
    private class HomeWorkPagerAdapter extends FragmentPagerAdapter {
        public HomeWorkPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

}
