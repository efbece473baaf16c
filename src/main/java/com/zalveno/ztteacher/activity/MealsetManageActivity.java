/*
 * Shows a grid of meal sets for one class and opens TakeEatingActivity for a tapped set. The class
 * list arrives in the launching Intent. When that list has more than one entry, its first entry is
 * dropped and the shared classTag preference is shifted down by one so it indexes the trimmed
 * list; onDestroy writes the full-list index back. A broadcast with the action
 * "change.class.mealsetmanageactivity" makes the screen reread classTag, retitle itself and
 * refetch. onResume also refetches, so the first load happens there, after onCreate has set
 * classId; initData must run before initView because the title uses className and the list size.
 */
package com.zalveno.ztteacher.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MealGridAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ClassRoomRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.ClassSelectPopup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MealsetManageActivity extends CommonActivity {
    /**
     * Identity and request fields are filled once in initData from preferences and a HashToken.
     * Every ClassRoomRequest sent by loadMealsets reuses them, so timeSpan stays the stamp taken
     * when the screen opened.
     */
    private String userId;
    private String schoolId;
    private String appType;
    private String appKey;
    private String timeSpan;
    private String mobileSerialNumber;
    /**
     * Entries are read by index with the keys classID and className. initData replaces this
     * initial empty list with the Intent's list, which may then be one entry shorter.
     */
    private List<Map> classList = new ArrayList<>();
    /** The full class list's index that onDestroy puts back in classTag: as saved on entering, then that of a class chosen here; -1 when initData kept the list whole. */
    private int savedTag = -1;
    private ImageView pullDownButton;
    /**
     * The class whose meal sets are shown; set in initData and replaced by the receiver on each
     * class change.
     */
    private String classId;
    private String className;
    /**
     * Holds the last non-empty list that was loaded; item clicks index into it, matching the
     * adapter built from the same list.
     */
    private List<Map> mealsets;
    private GridView mealsetGrid;
    private MealGridAdapter mealsetAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mealset_manage);
        initData();
        initView();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("change.class.mealsetmanageactivity");
        // Registered on every create and unregistered in onDestroy, so the receiver lives exactly
        // as long as the screen.
        activity.registerReceiver(classChangeReceiver, intentFilter);
    }

    private BroadcastReceiver classChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // classTag is read here as an index into the trimmed list, so adding 1 gives the
                // full-list index that onDestroy restores; for example, position 1 gives savedTag
                // 2. If initData left the list whole, savedTag stays -1 and nothing is restored.
                int position = preferences.getInt(PreferenceKeys.classTag, 0);
                savedTag = savedTag < 0 ? -1 : position + 1;
                // An index outside classList throws; the catch below then leaves the old title and
                // meal sets in place, though savedTag has already changed.
                classId = MapUtil.getStringOrEmpty(classList.get(position), "classID");
                className = MapUtil.getStringOrEmpty(classList.get(position), "className");
                setTitleBackPullDown(className + "的餐点管理");
                loadMealsets();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The list must be Serializable to travel as an Intent extra; any other List implementation
     * fails at this cast.
     */
    public static void start(Context context, List<Map> classList) {
        Intent intent = new Intent(context, MealsetManageActivity.class);
        intent.putExtra("classList", (Serializable) classList);
        context.startActivity(intent);
    }

    @Override
    public void initData() {
        //进入页面动态加载数据
        super.initData();
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
        // Launches must supply this extra, as start does; the size check below assumes a non-null
        // list.
        classList = (List<Map>) getIntent().getSerializableExtra("classList");

        // Worked case: with four entries and classTag 2, savedTag becomes 2, the first entry is
        // removed and classTag becomes 1. Index 1 of the trimmed list is the same class as index 2
        // of the full list. With classTag 0, the preference stays 0, which now selects the full
        // list's second entry.
        int position = preferences.getInt(PreferenceKeys.classTag, 0);
        if (classList.size() > 1) {
            savedTag = position;
            classList.remove(0);
            if (position > 0) {
                preferences.putInt(PreferenceKeys.classTag, position - 1);
            }
        }
        // Reread after the possible rewrite above, so tag always indexes the list as it now
        // stands.
        int tag = preferences.getInt(PreferenceKeys.classTag, 0);
        classId = MapUtil.getStringOrEmpty(classList.get(tag), "classID");
        className = MapUtil.getStringOrEmpty(classList.get(tag), "className");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and again each time the screen returns to the front, for example
        // after TakeEatingActivity.
        loadMealsets();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(classChangeReceiver);
        // Back to an index into the full list: as saved on entering, or of a class chosen here.
        if (savedTag >= 0) {
            preferences.putInt(PreferenceKeys.classTag, savedTag);
        }
    }

    @Override
    public void initView() {
        //界面初始化
        super.initView();
        // This size is that of the trimmed list, so a two-entry Intent list leaves one class and a
        // back-only title without the pull-down.
        if (classList.size() > 1) {
            setTitleBackPullDown(className + getResources().getString(R.string.home_MealManagements));
            pullDownButton = (ImageView) findViewById(R.id.title_bar_pull_down);
            pullDownButton.setOnClickListener(this);
        } else {
            setTitleBackOnly(getResources().getString(R.string.home_MealManagement));
        }
        mealsetGrid = (GridView) findViewById(R.id.mealset_gridview);
    }

    private void loadMealsets() {
        // Fetches the meal sets for the current classId. A grid adapter is built only when the
        // list is non-empty. An empty result clears any earlier adapter. Status "-11"
        // opens the logged-in-elsewhere dialog, and any other failure shows a toast.
        new RequestTask(activity, new ClassRoomRequest(userId, schoolId, classId, appType, appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String s) {
                // status is taken before checkStatus so that the failure branch can test for
                // "-11".
                Map map = JsonUtils.fromJsonWithClassDefault(s, Map.class);
                String status = MapUtil.getStringOrEmpty(map, "status");
                try {
                    if (HttpApi.checkStatus(map)) {
                        Map data = MapUtil.normalizeMap((Map) map.get("data"));
                        mealsets = MapUtil.normalizeList((List<Map>) data.get("mealsetyes"));
                        if (mealsets.size() > 0) {
                            mealsetAdapter = new MealGridAdapter(activity, mealsets, "PhotoUrl", "name");
                            mealsetGrid.setAdapter(mealsetAdapter);
                            mealsetGrid.setOnItemClickListener(new MealItemClickListener());
                        } else {
                            mealsetGrid.setAdapter(null);
                        }
                    } else {
                        if ("-11".equals(status)) {
                            ActivityNavigator.showLoginElsewhereDialog(activity, map);
                        } else {
                            ToastUtils.showLong(activity, "获取餐点管理列表失败");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, true).start();
    }

    @Override
    public void onClick(View view) {
        //点击事件处理
        switch (view.getId()) {
            default:
                break;
            case R.id.title_bar_back:
                //点击返回按钮
                finish();
                break;
            case R.id.title_bar_pull_down:
                // classList here is the trimmed list, the same one whose indexes the receiver
                // reads from classTag.
                new ClassSelectPopup(activity, pullDownButton, classList, "class-mealset");
                break;
        }
    }

    @Override
    public void initEvents() {
        super.initEvents();
    }

    class MealItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Passes on the tapped meal set and the trimmed class list.
            TakeEatingActivity.start(MealsetManageActivity.this, mealsets.get(position),classList);
        }
    }
}
