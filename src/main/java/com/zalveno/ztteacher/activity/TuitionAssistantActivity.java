/*
 * Hosts two tabbed pages for the tuition screen, a refund fragment and a payment fragment, and
 * gives each the class list in its arguments under "classlist". onCreate calls initView,
 * initEvents and initData in that order. The first resolves classList and className, the second
 * finds the TabLayout and ViewPager, and the third needs both to set the title and wire the pager.
 * A class-change broadcast only rewrites the title. The static isForeground flag is true from
 * initData until onDestroy.
 */
package com.zalveno.ztteacher.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.fragment.TuitionPaymentFragment;
import com.zalveno.ztteacher.fragment.TuitionRefundFragment;
import com.zalveno.ztteacher.fragment.adapter.TabPagerAdapter;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.TabLayoutHelper;
import com.zalveno.ztteacher.view.ClassSelectPopup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TuitionAssistantActivity extends CommonFragmentActivity {

    /**
     * Filled from R.array.tui_top_navigation in initData; it is static, so every instance shares
     * it.
     */
    public static String[] tabTitles = null;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ImageView pullDownIcon;
    private List<Map> classList;
    private String className;

    public static boolean isForeground = false;
    List<Fragment> fragments = null;


    @Override
    public void onStart() {
        super.onStart();
        // Posted so the margins are applied after the tabs have been laid out; the two 50 values
        // are passed straight to TabLayoutHelper.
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
        setContentView(R.layout.activity_tuition_assistant);
        initView();
        initEvents();
        initData();

        //注册切换班级后更改班级名称的广播
        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("change.class.tuitionassistantactivity");
        context.registerReceiver(classChangeReceiver, intentFilter1);
    }

    @Override
    public void initView() {
        super.initView();

        classList = MainActivity.classList;
        // Precondition: classList has an entry at the saved classTag index (default 0), otherwise
        // get throws here.
        int pos = prefs.getInt(PreferenceKeys.classTag,0);
        className = MapUtil.getStringOrEmpty(classList.get(pos),"className");
    }

    @Override
    public void initEvents() {
        super.initEvents();
        tabLayout = (TabLayout) findViewById(R.id.category_tab_top);
        viewPager = (ViewPager) findViewById(R.id.category_vp_content);
    }

    @Override
    public void initData() {
        super.initData();

        // With several classes the title uses home_TuitionAssistants plus the pull-down icon; with
        // one class it uses home_TuitionAssistant and pullDownIcon stays null.
        if(classList.size() > 1){

            setTitleBackPullDown(className+getResources().getString(R.string.home_TuitionAssistants));
            pullDownIcon = (ImageView) findViewById(R.id.title_bar_pull_down);
            pullDownIcon.setOnClickListener(this);
        }else{
            setTitleBackOnly(getResources().getString(R.string.home_TuitionAssistant));
        }

        tabTitles = getResources().getStringArray(R.array.tui_top_navigation);
        isForeground = true;

        // The fragments are built once per instance, refund at index 0 and payment at index 1. The
        // Serializable cast throws ClassCastException if the list's runtime type is not
        // serializable.
        if(fragments == null){
            fragments = new ArrayList<>();
            Fragment refundFrag = TuitionRefundFragment.getInstance();
            Bundle bundle = new Bundle();
            bundle.putSerializable("classlist", (Serializable) classList);
            refundFrag.setArguments(bundle);
            fragments.add(refundFrag);

            Fragment paymentFrag = TuitionPaymentFragment.getInstance();
            Bundle bundle1 = new Bundle();
            bundle1.putSerializable("classlist", (Serializable) classList);
            paymentFrag.setArguments(bundle1);
            fragments.add(paymentFrag);
        }

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), fragments);
        assert adapter != null;
        // The offscreen limit equals the page count (2), which keeps both fragments alive while
        // switching tabs.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager, true);

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.title_bar_back:
                finish();
                break;
            case R.id.title_bar_pull_down:{
                new ClassSelectPopup(context,pullDownIcon,classList,"class-tuition");
            }
            break;
        }
    }

    /**
     * Only the title changes; the fragments keep the classList they were given at creation.
     */
    private BroadcastReceiver classChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int pos = prefs.getInt(PreferenceKeys.classTag, 0);
                className = MapUtil.getStringOrEmpty(classList.get(pos), "className");
                setTitleBackPullDown(className + getResources().getString(R.string.home_TuitionAssistants));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(classChangeReceiver);

        // Resets the static flag and drops the fragment list when this activity is destroyed.
        isForeground = false;
        if (fragments != null)
            fragments = null;
    }

}
