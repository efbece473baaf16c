/*
 * Builds its views in onViewCreated in a fixed order: the indicator line first, then the tab
 * labels, then the pager, whose page listener uses the width, views and index set by the first
 * two. Tapping a label only moves the pager. The page listener alone recolors the labels, swaps
 * the header background and moves the line, keeping currentIndex so it knows from which side the
 * line comes. A class list passed as arguments is forwarded to the conversations tab as its own
 * arguments.
 */
package com.zalveno.ztteacher.fragment.news;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalveno.ztteacher.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Two-tab pager. Tab 0 holds the conversations (NewsDetailFragment) and tab 1 the class's groups
 * (NewsContactFragment). A line under the tabs slides one quarter of the screen width between them.
 */
public class NewsTabFragment extends Fragment {
    private static NewsTabFragment instance;
    private ImageView indicatorLine;
    private TextView commonTab, linkTab;
    private ViewPager viewPager;
    private LinearLayout indicatorContainer;
    private int currentIndex = 0;
    private int indicatorWidth;
    private int screenWidth;
    ArrayList<Fragment> fragments = null;
    private List<Map> classList = new ArrayList<Map>();

    /**
     * One shared fragment, created on the first call under the class lock and returned unchanged
     * afterwards.
     */
    public static Fragment getInstance() {
        if (instance == null) {
            synchronized (NewsTabFragment.class) {
                if (instance == null) {
                    instance = new NewsTabFragment();
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments classList stays the empty ArrayList from its declaration, which
        // initViewPager still forwards.
        if (null != args) {
            classList = (List) args.getSerializable("classList");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_address_book, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initIndicator(view);
        initTabs(view);
        initViewPager(view);
    }

    private void initIndicator(View view) {

        indicatorLine = (ImageView) view.findViewById(R.id.iv_bottom_line);
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(indicatorLine.getLayoutParams());
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        screenWidth = dm.widthPixels;
        // The line's width and left margin are both a quarter of the screen by integer division.
        // On a 1080-pixel screen the line is 270 wide and starts at 270, and indicatorWidth 270 is
        // the shift that moves it under the second tab, to span 540 to 810.
        layoutParams.width = screenWidth / 4;
        layoutParams.setMargins(screenWidth / 4, 0, 0, 0);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(layoutParams);
        indicatorLine.setLayoutParams(layout);

        indicatorWidth = screenWidth / 4;
    }

    private void initTabs(View view) {
        indicatorContainer = (LinearLayout) view.findViewById(R.id.ll_link);
        commonTab = (TextView) view.findViewById(R.id.tv_common_news);
        linkTab = (TextView) view.findViewById(R.id.tv_link_news);

        // Tab indexes match the pager pages: 0 for the conversations, 1 for the groups.
        commonTab.setOnClickListener(new TabClickListener(0));
        linkTab.setOnClickListener(new TabClickListener(1));
    }

    private void initViewPager(View view) {
        viewPager = (ViewPager) view.findViewById(R.id.myviewpager);
        fragments = new ArrayList<Fragment>();
        // A new view starts with the line under tab 0.
        currentIndex = 0;

        // Fresh fragment objects are built for each new view; the getInstance singletons of these
        // classes are not used here.
        Fragment newsGroupsFragment = new NewsDetailFragment();
        Bundle data = new Bundle();
        // The cast holds because classList is either the ArrayList declared above or the
        // Serializable list read from the arguments.
        data.putSerializable("classList", (Serializable) classList);
        newsGroupsFragment.setArguments(data);
        fragments.add(newsGroupsFragment);

        fragments.add(new NewsContactFragment());

        viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager()));
        viewPager.setOnPageChangeListener(new TabPageChangeListener());
        viewPager.setCurrentItem(0);
    }

    public class TabClickListener implements View.OnClickListener {
        private int index = 0;

        public TabClickListener(int i) {
            index = i;
        }

        public void onClick(View v) {
            viewPager.setCurrentItem(index);
        }
    }

    private class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Reads the outer fragments list on each call, so it reflects the list built in
         * initViewPager.
         */
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

    public class TabPageChangeListener implements ViewPager.OnPageChangeListener {
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        public void onPageScrollStateChanged(int arg0) {
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public void onPageSelected(int position) {
            TranslateAnimation animation = null;
            switch (position) {
                case 0:
                    // The line moves relative to its laid-out place under tab 0, so returning to 0
                    // runs from indicatorWidth back to 0, e.g. 270 to 0.
                    if (currentIndex == 1)
                        animation = new TranslateAnimation(indicatorWidth, 0, 0, 0);

                    indicatorContainer.setBackgroundResource(R.mipmap.nav_btn_1);
                    commonTab.setTextColor(getResources().getColor(R.color.white));
                    linkTab.setTextColor(getResources().getColor(R.color.main_color));
                    break;
                case 1:
                    // Going to tab 1 runs from 0 to indicatorWidth, shifting the line one quarter
                    // of the screen to the right.
                    if (currentIndex == 0)
                        animation = new TranslateAnimation(0, indicatorWidth, 0, 0);

                    indicatorContainer.setBackgroundResource(R.mipmap.nav_btn_link);
                    commonTab.setTextColor(getResources().getColor(R.color.main_color));
                    linkTab.setTextColor(getResources().getColor(R.color.white));
                    break;
            }

            // currentIndex is updated here so the next selection knows where the line now sits;
            // zero duration with fillAfter makes the line jump at once and hold its end position.
            currentIndex = position;
            animation.setDuration(0);
            animation.setFillAfter(true);
            indicatorLine.startAnimation(animation);
        }
    }
}
