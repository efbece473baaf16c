/*
 * Shows the school notices for the current class as two pages, held in a ViewPager under a
 * TabLayout. The intent's "data" map supplies the notice permission flags, and the class list plus
 * the preference index of the current class set the title. onCreate runs initView, then
 * initEvents, then initData. That order matters: initData needs the permissions, the class name
 * and the tab and pager views already in place. A broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, rebuilds the title when another screen switches the class.
 */
package com.zalveno.ztteacher.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.fragment.notice.SchoolNoticeFragment;
import com.zalveno.ztteacher.fragment.notice.SendSchoolNoticeFragment;
import com.zalveno.ztteacher.fragment.adapter.TabPagerAdapter;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.TabLayoutHelper;
import com.zalveno.ztteacher.view.ClassSelectPopup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 校方通知界面
 */

public class SchoolNoticeActivity extends CommonFragmentActivity implements View.OnClickListener {
    /**
     * Log tag for this screen.
     */
    private static final String TAG = "SchoolNoticeActivity";


    //最上面的顶部导航栏
    public static String[] noticeTopNavigation = null;

    //所有ui控键
    private ImageView pullDown;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ImageButton titleBarRight;

    //传过来的data
    private Map noticeData, notifyMap;//公告
    /**
     * Permission flags from notifyMap. Only addRole is read here, and the value "1" turns on the
     * compose button in the title bar.
     */
    private String addRole, deleteRole, updateRole, queryRole, readStatisticRole;

    //下拉框
    private List<Map> classList;
    private String className;

    //多个fragment在vp中，左右翻页用
    List<Fragment> fragments = null;

    @Override
    public void onStart() {
        super.onStart();
        // Posted to the view's queue so the indicator is adjusted after the tabs have been laid
        // out and measured, not before.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                TabLayoutHelper.setIndicator(tabLayout, 50, 50);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_notice);
        initView();
        initEvents();
        initData();

        IntentFilter filter = new IntentFilter();
        filter.addAction("change.class.schoolnotifyactivity");
        // Registered on every onCreate and paired with unregisterReceiver in onDestroy, so each
        // instance holds exactly one registration.
        context.registerReceiver(classChangeReceiver, filter);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void initView() {
        super.initView();
        noticeData = (Map) getIntent().getSerializableExtra("data");
        // Throws if the extra is missing, because noticeData is dereferenced directly; start() is
        // the intended way in and always puts "data".
        notifyMap = MapUtil.toMap((Map) noticeData.get("notify"));
        deleteRole = MapUtil.getString(notifyMap, "deleterole");
        addRole = MapUtil.getString(notifyMap, "addrole");
        queryRole = MapUtil.getString(notifyMap, "queryrole");
        readStatisticRole = MapUtil.getString(notifyMap, "readstatisticrole");
        updateRole = MapUtil.getString(notifyMap, "updaterole");
        //加载下拉框
        classList = MainActivity.classList;
        // The stored index must lie inside classList, otherwise get() throws; with no stored value
        // it falls back to 0, the first class.
        int currentClassIndex = preferences.getInt(PreferenceKeys.classTag, 0);//默认是班级列表第一项
        className = MapUtil.getString(classList.get(currentClassIndex), "className");

    }

    @SuppressLint("NewApi")
    @Override
    public void initData() {
        // With more than one class the title carries the class name and a pull-down arrow for
        // switching. With a single class it shows the generic notice title and no arrow.
        if (classList.size() > 1) {
            if ("1".equals(addRole)) {
                setTitleBackRightPullDown(className + "的校园通知");
                titleBarRight = (ImageButton) findViewById(R.id.title_bar_right);
                titleBarRight.setOnClickListener(this);
            } else {
                setTitleBackPullDown(className + "的校园通知");
            }
            //多个班级时显示下拉框
            pullDown = (ImageView) findViewById(R.id.title_bar_pull_down);
            pullDown.setOnClickListener(this);
        } else {
            if ("1".equals(addRole)) {
                setTitleBackRight(getResources().getString(R.string.home_CampusNotice));
                titleBarRight = (ImageButton) findViewById(R.id.title_bar_right);
                titleBarRight.setOnClickListener(this);
            } else {
                setTitleBackOnly(getResources().getString(R.string.home_CampusNotice));
            }
        }
        noticeTopNavigation = getResources().getStringArray(R.array.notice_top_navigation);
        // Built only once per instance, so a second initData call reuses the same fragment objects
        // instead of creating duplicates.
        if (fragments == null) {
            fragments = new ArrayList<>();
            fragments.add(SchoolNoticeFragment.getInstance());
            fragments.add(SendSchoolNoticeFragment.getInstance());
            Bundle classes = new Bundle();
            // Both pages get the same Bundle instance, holding the class list under the key
            // SchoolNoticeFragment defines.
            classes.putSerializable(SchoolNoticeFragment.KEY_CLASS_LIST, (Serializable) classList);
            for (Fragment page : fragments) {
                page.setArguments(classes);
            }
        }
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), fragments);
        assert adapter != null;
        // The limit equals the page count, here 2, so neither page is destroyed when the user
        // swipes away from it.
        viewPager.setOffscreenPageLimit(fragments.size());//缓存所有页
        viewPager.setAdapter(adapter);
        //为TabLayout和ViewPager关联起来。
        tabLayout.setupWithViewPager(viewPager, true);
    }


    /**
     * Entry point for callers. The map must be Serializable, because the cast here fails
     * otherwise.
     */
    public static void start(Context context, Map data) {
        Intent intent = new Intent(context, SchoolNoticeActivity.class);
        intent.putExtra("data", (Serializable) data);
        context.startActivity(intent);
    }

    @Override
    public void initEvents() {
        super.initEvents();
        // These lookups must run before initData, which attaches the adapter to viewPager and
        // links tabLayout to it.
        tabLayout = (TabLayout) findViewById(R.id.category_tab_top);
        viewPager = (ViewPager) findViewById(R.id.category_vp_content);

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.title_bar_back:
                finish();
                break;
            case R.id.title_bar_right:
                // Opens the compose screen with module "notify". The button only exists when
                // addRole is "1".
                Intent intent = new Intent(context, SendSchoolNoticeActivity.class);
                intent.putExtra("module", "notify");
                startActivity(intent);
                break;
            case R.id.title_bar_pull_down:
                // Class picker anchored under the arrow. Its "class-notify" tag tells the popup
                // which screen it serves.
                new ClassSelectPopup(context, pullDown, classList, "class-notify");
                break;
            default:
                break;
        }
    }

    //切换班级后广播过来，更新标题
    private BroadcastReceiver classChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Reads the same preference key as initView, so the title follows whatever index
                // the picker stored before broadcasting.
                int currentClassIndex = preferences.getInt(PreferenceKeys.classTag, 0);
                className = MapUtil.getString(classList.get(currentClassIndex), "className");
                // The receiver uses only the pull-down title variants, which match the multi-class
                // layout, the only one that shows the picker.
                if ("1".equals(addRole)) {
                    setTitleBackRightPullDown(className + "的校园通知");
                } else {
                    setTitleBackPullDown(className + "的校园通知");
                }
            } catch (Exception e) {
                // Errors such as an index outside classList are printed rather than allowed to
                // crash the receiver.
                e.printStackTrace();
            }

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(classChangeReceiver);
        // Drops the fragment list along with the activity.
        if (fragments != null) fragments = null;
    }


}
