/*
 * Shows a restaurant's management screen as two pages in a ViewPager under a TabLayout: a month
 * fragment first, then a day fragment. initData reads the restaurant map and class list from the
 * launching Intent's "data" and "classList" extras. initEvents finds the tab and pager views, and
 * initView creates both fragments with their arguments and attaches them through a
 * TabPagerAdapter. onCreate must keep this order, because initView uses the views and values set
 * by the first two calls. The static isActive flag is true from initView until onDestroy.
 */
package com.zalveno.ztteacher.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.fragment.EatingDayFragment;
import com.zalveno.ztteacher.fragment.EatingMonthFragment;
import com.zalveno.ztteacher.fragment.adapter.TabPagerAdapter;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.TabLayoutHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EatingManageActivity extends CommonActivity implements View.OnClickListener {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    List<Fragment> fragmentList = null;
    /**
     * Static and public, filled from R.array.eat_top_navigation in initView.
     */
    public static String[] tabTitles = null;
    public static boolean isActive = false; //界面是否存活

    private static final String TAG = "EatingManageActivity";
    private EatingDayFragment calendarFragment;
    private EatingMonthFragment foodListFragment;
    private List<Map> classList;
    private Map restaurantInfo;
    private String restaurantId;
    private String restaurantName;

    @Override
    public void onStart() {
        super.onStart();
        // Queues the margin change on the view's message queue, passing 50 for both margin
        // arguments.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                TabLayoutHelper.setTabMargins(tabLayout, 50, 50);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eating_manage);
        initData();
        initEvents();
        initView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void initData() {
        super.initData();
        // "data" must hold a Serializable Map. Its "mid" goes to the month fragment, and "name"
        // goes into the title.
        restaurantInfo = (Map) getIntent().getSerializableExtra("data");
        restaurantId = MapUtil.getStringOrEmpty(restaurantInfo, "mid");
        restaurantName = MapUtil.getStringOrEmpty(restaurantInfo, "name");
        classList = (List<Map>) getIntent().getSerializableExtra("classList");
    }


    @Override
    public void initEvents() {
        super.initEvents();
        tabLayout = (TabLayout) findViewById(R.id.category_tab_top);
        viewPager = (ViewPager) findViewById(R.id.category_vp_content);
    }

    @Override
    @SuppressLint("NewApi")
    public void initView() {
        setTitleBackOnly(restaurantName + getResources().getString(R.string.home_RestaurantManagement));
        tabTitles = getResources().getStringArray(R.array.eat_top_navigation);
        isActive = true;

        // The list is built only while null, and onDestroy sets it back to null.
        if (fragmentList == null) {
            fragmentList = new ArrayList<>();
            // Added first, so it becomes the first tab. It receives the restaurant's "mid" and the
            // class list.
            Fragment foodListFragment = EatingMonthFragment.getInstance();
            Bundle bundle = new Bundle();
            bundle.putString("mid", restaurantId);
            bundle.putSerializable("classList", (Serializable) classList);
            foodListFragment.setArguments(bundle);
            fragmentList.add(foodListFragment);
            Fragment dayFragment = EatingDayFragment.getInstance();
            Bundle bundle1 = new Bundle();
            // The day fragment receives the whole restaurant map under the key
            // "EatingDayFragment".
            bundle1.putSerializable("EatingDayFragment", (Serializable) restaurantInfo);
            bundle1.putSerializable("classList", (Serializable) classList);
            dayFragment.setArguments(bundle1);
            fragmentList.add(dayFragment);
        }
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), fragmentList);
        assert adapter != null;
        // Keeps both pages alive offscreen, since the limit equals the fragment count.
        viewPager.setOffscreenPageLimit(fragmentList.size());
        viewPager.setAdapter(adapter);
        // Passing true lets the TabLayout rebuild its tabs, taking their labels from the adapter,
        // whenever the adapter's data changes.
        tabLayout.setupWithViewPager(viewPager, true);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
        if (fragmentList != null){
            fragmentList = null;
        }
    }

}
