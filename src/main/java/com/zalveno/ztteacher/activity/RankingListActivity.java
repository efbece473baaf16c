/*
 * Builds a leaderboard screen of four tabs whose titles, highlight colors and section layouts
 * switch together. initView and onResume both run computeTabOffsets, which splits the screen width
 * into quarter-width offsets, and bindTabViews, which finds the tab and section views and attaches
 * listeners. Tapping a title moves the ViewPager to that index. TabPageChangeListener then colors
 * the chosen title, shows only its section and builds a slide animation starting at the offset of
 * the page in currentPage. TabPagerAdapter serves prebuilt page views, each built by
 * createPageView as a list fed from rankingData's "mdata" entry; the other taps show toasts.
 */
package com.zalveno.ztteacher.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 排行榜
 */
public class RankingListActivity extends CommonActivity {
    private ImageButton backButton;
    private TextView ruleButton;
    private ViewPager viewPager; //页卡内容
    /**
     * Entries indexed by tab position, each holding its rows under the "mdata" key. It must be
     * set, with an entry for each position, before getRankingList or createPageView is called.
     */
    private List<Map> rankingData; //排行榜列表
    /**
     * Shows head_man while loading, for an empty URI and on failure, and caches in memory and on
     * disk.
     */
    private DisplayImageOptions imageOptions9;
    private ArrayList<View> pageViews;
    private LinearLayout placeholderLayout;
    private LinearLayout beautyTeacherMoreLayout;
    private LinearLayout classStarMoreLayout;
    private LinearLayout parentStarMoreLayout;
    private TextView textBeautyTeacher, textClassRanking, textClassStar, textParentStar;
    private int tabOffset1 = 0;// 页卡1 -> 页卡2 偏移量
    private int tabOffset2 = 0;// 页卡1 -> 页卡3 偏移量
    private int tabOffset3 = 0;// 页卡1 -> 页卡4 偏移量
    private TextView beautyTeacherNum, unusedCountView, classStarNum, parentStarNum;
    private LinearLayout layoutBeautyTeacher, layoutClassRanking, layoutClassStar, layoutParentStar;

    private String userId;
    private String schoolId;
    private String appType;
    private String appKey;
    private String timeSpan;


    /**
     * Last selected page, from 0 to 3. onPageSelected reads it as the animation's starting point
     * and overwrites it afterwards.
     */
    private int currentPage = 0;
    protected ImageLoader imageLoader17 = ImageLoader.getInstance(); // 图片加载
    private String extraParam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking_list);
        initData();
        initView();
        // Built only after initView returns, so these options are still null while initView runs.
        imageOptions9 = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.head_man)
                .showImageForEmptyUri(R.mipmap.head_man)
                .showImageOnFail(R.mipmap.head_man)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0)).build();

    }

    @Override
    protected void onResume() {

        super.onResume();
        // Repeats what initView already did. On first start the views are looked up twice, and
        // each resume replaces the tab and section click listeners with new ones. The offsets
        // follow the current screen width.
        computeTabOffsets();
        bindTabViews();
    }



    @Override
    public void initData() {
        super.initData();
        userId = preferences.getString(PreferenceKeys.USER_ID, "");
        schoolId = preferences.getString(PreferenceKeys.SCHOOL_ID, "");
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackAndSend(getResources().getString(R.string.home_Leaderboards));

        // The back button finishes this activity directly.
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RankingListActivity.this.finish();
            }
        });

        // The right send slot shows the rule label. Its click is routed to this activity's
        // onClick, which tells it apart by view id.
        ruleButton = (TextView) findViewById(R.id.title_bar_right_send);
        ruleButton.setText(getResources().getString(R.string.RuleDescription));
        ruleButton.setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.myviewpager);

        computeTabOffsets();
        bindTabViews();

    }

    /**
     * Inflates a new page and gives it its own RankingAdapter, filled from
     * getRankingList(position). A page built again is a new view with a new adapter.
     */
    private View createPageView(int position) {
        View view = getLayoutInflater().inflate(R.layout.everyday_recipe_viewpager_lay, null);
        ListView mListView = (ListView) view.findViewById(R.id.lv_everday_recipe);
        RankingAdapter adapter = new RankingAdapter(activity);
        adapter.setItems(getRankingList(position));
        mListView.setAdapter(adapter);

        return view;
    }

    /**
     * 初始化动画，这个就是页卡滑动时，下面的横线也滑动的效果
     */
    private void computeTabOffsets() {
        // The screen width is split into four equal tabs, so tab n starts n quarter-widths from
        // the left. On a 1080-pixel-wide screen the offsets are 270, 540 and 810. Integer division
        // drops any remainder, so a 1081-pixel width also gives 270.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        tabOffset1 = dm.widthPixels / 4;
        tabOffset2 = tabOffset1 * 2;
        tabOffset3 = tabOffset1 * 3;
    }


    /**
     * 初始化页卡标题与各排行区域的控件
     */
    private void bindTabViews() {
        textBeautyTeacher = (TextView) findViewById(R.id.tv_beautiful_teacher);
        textClassRanking = (TextView) findViewById(R.id.tv_class_ranking);
        textClassStar = (TextView) findViewById(R.id.tv_class_star);
        textParentStar = (TextView) findViewById(R.id.tv_parent_star);
        // The indexes 0 to 3 follow the title order and match the cases in
        // TabPageChangeListener.onPageSelected.
        textBeautyTeacher.setOnClickListener(new TabClickListener(0));
        textClassRanking.setOnClickListener(new TabClickListener(1));
        textClassStar.setOnClickListener(new TabClickListener(2));
        textParentStar.setOnClickListener(new TabClickListener(3));
        layoutBeautyTeacher = (LinearLayout) findViewById(R.id.ll_beautiful_teacher);
        layoutClassRanking = (LinearLayout) findViewById(R.id.ll_class_ranking);
        layoutClassStar = (LinearLayout) findViewById(R.id.ll_class_star);
        layoutParentStar = (LinearLayout) findViewById(R.id.ll_parent_star);
        beautyTeacherNum = (TextView) findViewById(R.id.tv_beautiful_teacher_num);
        classStarNum = (TextView) findViewById(R.id.tv_class_star_num);
        parentStarNum = (TextView) findViewById(R.id.tv_parent_star_num);
        // The three "more" areas and the rule button share onClick, which tells them apart by view
        // id.
        beautyTeacherMoreLayout = (LinearLayout) findViewById(R.id.ll_beautiful_teacher_more);
        beautyTeacherMoreLayout.setOnClickListener(this);
        classStarMoreLayout = (LinearLayout) findViewById(R.id.ll_class_star_more);
        classStarMoreLayout.setOnClickListener(this);
        parentStarMoreLayout = (LinearLayout) findViewById(R.id.ll_parent_star_more);
        parentStarMoreLayout.setOnClickListener(this);
    }


    /**
     * Returns the "mdata" value of the entry at position with an unchecked cast. A value that is
     * not a list fails here with a ClassCastException, an element that is not a Map fails only
     * where it is read, and a missing key returns null.
     */
    public List<Map> getRankingList(int position) {
        return (List<Map>) rankingData.get(position).get("mdata");
    }

    /**
     * 顶部导航栏点击事件监听
     */
    public class TabClickListener implements View.OnClickListener {
        /**
         * Page index that this title moves the pager to.
         */
        private int index = 0;

        public TabClickListener(int i) {
            index = i;
        }

        @Override
        public void onClick(View view) {

            // Only moves the pager. Coloring the titles and switching the sections are done in
            // TabPageChangeListener.onPageSelected, not here.
            viewPager.setCurrentItem(index);
        }
    }

    /**
     * 页卡切换监听
     */
    public class TabPageChangeListener implements ViewPager.OnPageChangeListener {

        @SuppressLint("ResourceAsColor")
        @Override
        public void onPageSelected(int position) {
            // The start x is the offset of the page being left and the end x is the new page's
            // offset, both measured from tab 0. With 270-pixel tabs, going from page 3 to page 1
            // slides from 810 to 270.
            TranslateAnimation animation = null;
            switch (position) {
                case 0:
                    if (currentPage == 1) {
                        animation = new TranslateAnimation(tabOffset1, 0, 0, 0);
                    }
                    if (currentPage == 2) {
                        animation = new TranslateAnimation(tabOffset2, 0, 0, 0);
                    }
                    if (currentPage == 3) {
                        animation = new TranslateAnimation(tabOffset3, 0, 0, 0);
                    }
                    // Each case gives only the chosen title the pressed color and the other three
                    // the normal color, and leaves only its own section layout visible.
                    textBeautyTeacher.setTextColor(getResources().getColor(R.color.main_bottom_bar_tv_press));
                    textClassRanking.setTextColor(getResources().getColor(R.color.main_bottom_bar_hui_normal));
                    textClassStar.setTextColor(getResources().getColor(R.color.main_bottom_bar_hui_normal));
                    textParentStar.setTextColor(getResources().getColor(R.color.main_bottom_bar_hui_normal));
                    layoutBeautyTeacher.setVisibility(View.VISIBLE);
                    layoutClassRanking.setVisibility(View.GONE);
                    layoutClassStar.setVisibility(View.GONE);
                    layoutParentStar.setVisibility(View.GONE);
                    break;
                case 1:
                    if (currentPage == 0) {
                        animation = new TranslateAnimation(0, tabOffset1, 0, 0);
                    }
                    if (currentPage == 2) {
                        animation = new TranslateAnimation(tabOffset2, tabOffset1, 0, 0);
                    }
                    if (currentPage == 3) {
                        animation = new TranslateAnimation(tabOffset3, tabOffset1, 0, 0);
                    }
                    textBeautyTeacher.setTextColor(getResources().getColor(R.color.main_bottom_bar_hui_normal));
                    textClassRanking.setTextColor(getResources().getColor(R.color.main_bottom_bar_tv_press));
                    textClassStar.setTextColor(getResources().getColor(R.color.main_bottom_bar_hui_normal));
                    textParentStar.setTextColor(getResources().getColor(R.color.main_bottom_bar_hui_normal));
                    layoutBeautyTeacher.setVisibility(View.GONE);
                    layoutClassRanking.setVisibility(View.VISIBLE);
                    layoutClassStar.setVisibility(View.GONE);
                    layoutParentStar.setVisibility(View.GONE);
                    break;
                case 2:
                    if (currentPage == 0) {
                        animation = new TranslateAnimation(0, tabOffset2, 0, 0);
                    }
                    if (currentPage == 1) {
                        animation = new TranslateAnimation(tabOffset1, tabOffset2, 0, 0);
                    }
                    if (currentPage == 3) {
                        animation = new TranslateAnimation(tabOffset3, tabOffset2, 0, 0);
                    }
                    textBeautyTeacher.setTextColor(getResources().getColor(R.color.main_bottom_bar_hui_normal));
                    textClassRanking.setTextColor(getResources().getColor(R.color.main_bottom_bar_hui_normal));
                    textClassStar.setTextColor(getResources().getColor(R.color.main_bottom_bar_tv_press));
                    textParentStar.setTextColor(getResources().getColor(R.color.main_bottom_bar_hui_normal));
                    layoutBeautyTeacher.setVisibility(View.GONE);
                    layoutClassRanking.setVisibility(View.GONE);
                    layoutClassStar.setVisibility(View.VISIBLE);
                    layoutParentStar.setVisibility(View.GONE);

                    break;
                case 3:
                    if (currentPage == 0) {
                        animation = new TranslateAnimation(0, tabOffset3, 0, 0);
                    }
                    if (currentPage == 1) {
                        animation = new TranslateAnimation(tabOffset1, tabOffset3, 0, 0);
                    }
                    if (currentPage == 2) {
                        animation = new TranslateAnimation(tabOffset2, tabOffset3, 0, 0);
                    }
                    textBeautyTeacher.setTextColor(getResources().getColor(R.color.main_bottom_bar_hui_normal));
                    textClassRanking.setTextColor(getResources().getColor(R.color.main_bottom_bar_hui_normal));
                    textClassStar.setTextColor(getResources().getColor(R.color.main_bottom_bar_hui_normal));
                    textParentStar.setTextColor(getResources().getColor(R.color.main_bottom_bar_tv_press));
                    layoutBeautyTeacher.setVisibility(View.GONE);
                    layoutClassRanking.setVisibility(View.GONE);
                    layoutClassStar.setVisibility(View.GONE);
                    layoutParentStar.setVisibility(View.VISIBLE);
                    break;

            }
            // Updated only after the switch, so each case still sees the page being left.
            currentPage = position;
            // Runs for 100 ms, and setFillAfter(true) keeps the end offset instead of snapping
            // back.
            animation.setDuration(100);
            animation.setFillAfter(true);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    }

    /**
     * 定义适配器
     */
    public class TabPagerAdapter extends PagerAdapter {


        /**
         * Holds the caller's list by reference, so adding to or removing from it changes getCount.
         * The pager still needs notifyDataSetChanged to notice the change.
         */
        public List<View> pages;

        public TabPagerAdapter(ArrayList<View> pageViews) {
            pages = pageViews;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as its key, so an identity check
            // matches a page to its view.
            return arg0 == arg1;
        }

        /**
         * Adds the prebuilt page at child index 0 and returns it as the key. The same View object
         * is reused whenever its position is instantiated again, so destroyItem must have removed
         * it from the pager first.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pages.get(position), 0);
            return pages.get(position);
        }

        /**
         * Removes the page by position rather than by the object argument. Both name the same view
         * because instantiateItem uses the view as its key.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pages.get(position));
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        /**
         * Returning null saves no pager state, and the empty restoreState restores none.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }

    }


    @Override
    public void onClick(View view) {
        // super.onClick runs first so CommonActivity can handle its own ids. The cases here only
        // show a toast naming the area that was tapped.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.ll_beautiful_teacher_more:
                ToastUtils.showLong(activity,"最美老师查看任务");
                break;
            case R.id.ll_class_star_more:
                ToastUtils.showLong(activity,"班级之星查看任务");
                break;
            case R.id.ll_parent_star_more:
                ToastUtils.showLong(activity,"明星家长查看任务");
                break;
            case R.id.title_bar_right_send:
                ToastUtils.showLong(activity,"规则说明");
                break;
        }
    }

    @Override
    public void initEvents() {
        super.initEvents();
    }

    /**
     * 排行榜列表适配器
     */
    class RankingAdapter extends MapListAdapter {

        public RankingAdapter(Context paramContext) {
            super(paramContext);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // ranking_list_item is inflated once per row view and its four children are cached in
            // a RankingViewHolder on the tag. Recycled rows take the holder back from the tag.
            RankingViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.ranking_list_item, null);
                holder = new RankingViewHolder();

                holder.rankText = (android.widget.TextView) view.findViewById(R.id.tv_xuhao);
                holder.avatar = (CircleImageView) view.findViewById(R.id.iv_photo);
                holder.nameText = (android.widget.TextView) view.findViewById(R.id.tv_name);
                holder.scoreText = (android.widget.TextView) view.findViewById(R.id.tv_zhishu);
                view.setTag(holder);
            } else {
                holder = (RankingViewHolder) view.getTag();
            }


            return view;
        }
    }

    /**
     * Cached child views of one ranking_list_item row.
     */
    class RankingViewHolder {
        TextView rankText;
        CircleImageView avatar;
        TextView nameText;
        TextView scoreText;

    }
}
