/*
 * Hosts three bottom tabs for the midday screens, each tab a freshly created fragment given the
 * class list under "tag_lists". initData takes the list passed by launch, drops its first entry
 * when there is more than one, and shifts the stored classTag down by one so it indexes the
 * shorter list. The entry value is kept in savedTag for onDestroy to write back. Broadcasts let
 * the fragments switch to the second or third tab, close the screen, or report a class change that
 * updates savedTag. All four receivers are registered in onCreate and unregistered in onDestroy.
 */
package com.zalveno.ztteacher.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.fragment.HuodongFragment;
import com.zalveno.ztteacher.fragment.LunchBreakFragment;
import com.zalveno.ztteacher.fragment.WufanFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NoonManageActivity extends CommonActivity implements View.OnClickListener{
    private static final String TAG = "NoonManageActivity";
    private LinearLayout wufanT, wuxiuT, huodongT;
    private WufanFragment wufanF;
    private LunchBreakFragment wuxiuF;
    private HuodongFragment huodongF;
    /**
     * Replaced in initData by the list carried in the launch intent.
     */
    private List<Map> classList = new ArrayList<Map>();
    /** The full class list's index that onDestroy puts back in classTag: as saved on entering, then that of a class chosen here; -1 when initData kept the list whole. */
    private int savedTag = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        initView();
        // The first tab is shown only after initView, because showFragment looks up the tab
        // buttons inside the layouts found there.
        showFragment(0);
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("turn.class.wuxiufragment");
        activity.registerReceiver(wuxiuReceiver, filter1);
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("turn.class.huodongfragment");
        activity.registerReceiver(huodongReceiver, filter2);
        IntentFilter filter3 = new IntentFilter();
        filter3.addAction("finish.class.noonManageActivity");
        activity.registerReceiver(finishReceiver, filter3);
        // One receiver covers the class-change action of all three tabs.
        IntentFilter filter4 = new IntentFilter("change.class.wufanfragment");
        filter4.addAction("change.class.wuxiufragment");
        filter4.addAction("change.class.huodongfragment");
        activity.registerReceiver(classChangeReceiver, filter4);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 不调用 super，不保存实例状态
    }

    private BroadcastReceiver wuxiuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            try {
                showFragment(1);
            }catch(Exception es){
                es.printStackTrace();
            }
        }
    };
    private BroadcastReceiver huodongReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            try {
                showFragment(2);
            }catch(Exception es){
                es.printStackTrace();
            }
        }
    };
    /** A class chosen in a tab's pull-down: its index in the full list is what onDestroy puts back. */
    private BroadcastReceiver classChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // Adding one turns an index into the shortened list back into one for the full list,
            // using classTag as it stands when the broadcast arrives: full list [A, B, C]
            // shortened to [B, C] with classTag 1 (C) gives savedTag 2. A negative savedTag means
            // the list was never shortened, so it stays -1.
            savedTag = savedTag < 0 ? -1 : preferences.getInt(PreferenceKeys.classTag, 0) + 1;
        }
    };
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            try {
                // onDestroy moves classTag back to the full class list
                NoonManageActivity.this.finish();
            }catch(Exception es){
                es.printStackTrace();
            }
        }
    };

    @Override
    public void initData() {
        super.initData();
        // The list must arrive through launch; without the "classList" extra this is null and the
        // size check below fails.
        classList = (List<Map>) getIntent().getSerializableExtra("classList");
        int currentPosition = preferences.getInt(PreferenceKeys.classTag,0);
        /*多个班级时去掉第一项，并调整保存的位置*/
        if (classList.size() > 1) {
            // Example: three classes with classTag 2 save 2, drop entry 0 and store 1, the same
            // class in the shorter list. With classTag 0 nothing is stored, so 0 then names the
            // shorter list's first entry, the full list's second.
            savedTag = currentPosition;
            classList.remove(0);
            // A single-class list is left whole, and savedTag stays -1, so onDestroy does not
            // touch classTag.
            if(currentPosition>0){
                preferences.putInt(PreferenceKeys.classTag,--currentPosition);
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void initView() {
        // The layout is set here rather than in onCreate, so initView must run before any view
        // lookup.
        setContentView(R.layout.activity_noon_manage);
        wufanT = (LinearLayout) findViewById(R.id.id_tab_bottom_wufan);
        wuxiuT = (LinearLayout) findViewById(R.id.id_tab_bottom_wuxiu);
        huodongT = (LinearLayout) findViewById(R.id.id_tab_bottom_huodong);
        wufanT.setOnClickListener(this);
        wuxiuT.setOnClickListener(this);
        huodongT.setOnClickListener(this);

    }

    /**
     * The list is cast to Serializable to go into the intent, so it must be a serializable List
     * implementation at runtime.
     */
    public static void launch(Context context,List<Map> list) {
        Intent i = new Intent(context, NoonManageActivity.class);
        i.putExtra("classList", (Serializable)list);
        context.startActivity(i);
    }

    private void showBackButton() {
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first; then the tab ids switch fragments, and the back
        // id finishes the screen.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.title_bar_back:
                this.finish();
                break;
            case R.id.id_tab_bottom_wufan:
                showFragment(0);
                break;
            case R.id.id_tab_bottom_wuxiu:
                showFragment(1);
                break;
            case R.id.id_tab_bottom_huodong:
                showFragment(2);
                break;

        }
    }

    @SuppressLint("NewApi")
    private void showFragment(int position) {
        // 点击后改变底部按钮图片和显示相应子Fragment
        resetTabIcons();
        // Every call removes the fragments added earlier and adds a new instance, so switching
        // tabs rebuilds the chosen tab from its arguments instead of keeping its state.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // 为了要不所有的Fragment都不显示出来,让所有的Fragment都隐藏掉
        hideFragments(transaction);
        // 点击后改变按钮背景图片

        switch (position) {
            case 0:
                ImageButton imgbtn1 = (ImageButton) wufanT
                        .findViewById(R.id.btn_tab_bottom_wufan);
                imgbtn1.setImageResource(R.mipmap.icon_wufan_pre);
                wufanF = new WufanFragment();
                Bundle bundle1 = new Bundle();
                // All three tabs receive the same shortened list under "tag_lists", so their
                // classTag indexes match this list, not the full one.
                bundle1.putSerializable("tag_lists", (Serializable)classList);
                wufanF.setArguments(bundle1);
                transaction.add(R.id.frame_content, wufanF);
                break;
            case 1:
                ImageButton imgbtn2 = (ImageButton) wuxiuT
                        .findViewById(R.id.btn_tab_bottom_wuxiu);
                imgbtn2.setImageResource(R.mipmap.icon_wuxiu_pre);
                wuxiuF = new LunchBreakFragment();
                Bundle bundle2 = new Bundle();
                bundle2.putSerializable("tag_lists", (Serializable)classList);
                wuxiuF.setArguments(bundle2);
                transaction.add(R.id.frame_content, wuxiuF);
                break;
            case 2:
                ImageButton imgbtn3 = (ImageButton) huodongT
                        .findViewById(R.id.btn_tab_bottom_huodong);
                imgbtn3.setImageResource(R.mipmap.icon_houdong_pre);
                huodongF = new HuodongFragment();
                Bundle bundle3 = new Bundle();
                bundle3.putSerializable("tag_lists", (Serializable)classList);
                huodongF.setArguments(bundle3);
                transaction.add(R.id.frame_content, huodongF);
                break;
        }
        // Icon changes apply at once; the removals and the add take effect together when this
        // transaction runs.
        transaction.commit();
    }

    //初始化颜色
    private void resetTabIcons() {
        // Restores all three unselected icons so that only the tab chosen in showFragment shows
        // its selected icon.
        ImageButton imgbtn1 = (ImageButton) wufanT
                .findViewById(R.id.btn_tab_bottom_wufan);
        ImageButton imgbtn2 = (ImageButton) wuxiuT
                .findViewById(R.id.btn_tab_bottom_wuxiu);
        ImageButton imgbtn3 = (ImageButton) huodongT
                .findViewById(R.id.btn_tab_bottom_huodong);

        imgbtn1.setImageResource(R.mipmap.icon_wufan);
        imgbtn2.setImageResource(R.mipmap.icon_wuxiu);
        imgbtn3.setImageResource(R.mipmap.icon_houdong);

    }

    /**
     * 隐藏Fragment
     */
    @SuppressLint("NewApi")
    private void hideFragments(FragmentTransaction transaction) {
        // Despite the method's name, fragments are removed, not hidden; a field still points at
        // its removed instance until the next showFragment for that tab replaces it.
        if (wufanF != null) {
            transaction.remove(wufanF);
        }
        if (wuxiuF != null) {
            transaction.remove(wuxiuF);
        }
        if (huodongF != null) {
            transaction.remove(huodongF);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @SuppressLint("NewApi")
    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(wuxiuReceiver);
        activity.unregisterReceiver(huodongReceiver);
        activity.unregisterReceiver(finishReceiver);
        activity.unregisterReceiver(classChangeReceiver);
        // The write is skipped when the list was never shortened, leaving classTag as the
        // fragments left it.
        if(savedTag >= 0){
            // Back to the full class list: as saved on entering, or the class chosen here.
            preferences.putInt(PreferenceKeys.classTag,savedTag); //恢复保存的位置
        }
    }

}
