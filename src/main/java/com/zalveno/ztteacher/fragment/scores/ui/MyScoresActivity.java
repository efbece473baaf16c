/*
 * Hosts the three shared score fragments in a ViewPager with a TabLayout and a date row that opens
 * a picker. initData stores today as yyyy-MM-dd in the static currentDate and splits it into year,
 * month and day. initEvents binds the tab bar, pager and date row, and initView sets up the title
 * bar, gives each fragment a "date" argument with currentDate, and connects the pager to the tabs.
 * Picking a date updates the row and posts a sticky "date" MessageEvent, and any fragment
 * subscribed to that event reloads from it.
 */
package com.zalveno.ztteacher.fragment.scores.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.CommonActivity;
import com.zalveno.ztteacher.dialog.DialogBuilder;
import com.zalveno.ztteacher.fragment.recipefragment.model.MessageEvent;
import com.zalveno.ztteacher.fragment.scores.AllScoresFragment;
import com.zalveno.ztteacher.fragment.scores.ExpenditureScoresFragment;
import com.zalveno.ztteacher.fragment.scores.IncomeScoresFragment;
import com.zalveno.ztteacher.fragment.scores.adapter.ScoresPagerAdapter;
import com.zalveno.ztteacher.util.EventBusUtils;
import com.zalveno.ztteacher.util.TabLayoutHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MyScoresActivity extends CommonActivity {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ImageView backButton;
    private TextView helpButton;
    private AllScoresFragment allScoresFragment;
    private IncomeScoresFragment incomeFragment;
    private ExpenditureScoresFragment goodsFragment;
    /**
     * Static so that ScoresPagerAdapter can read titles by position. It is filled in initView from
     * the scores_top_navigation array and needs at least three entries, one per fragment.
     */
    public static String[] tabTitles = null;
    /**
     * Null until the first initView; the null check keeps a later initView call from adding the
     * fragments again.
     */
    List<Fragment> fragments = null;
    private ImageView dropDownIcon;
    private TextView dateText = null;
    private int year = 0;
    private int month = 0;
    private int day = 0;

    /**
     * Today's date as yyyy-MM-dd, set in initData and handed to each fragment as its "date"
     * argument.
     */
    public static String currentDate = "";

    @Override
    public void onStart() {
        super.onStart();
        // Posted so that it runs in a later pass of the main loop, after onCreate has added the
        // tabs through setupWithViewPager. It also depends on tabLayout having been found in
        // initEvents.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                TabLayoutHelper.setTabMargins(tabLayout, 20, 20);

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_scores);
        // The order matters: initEvents displays year, month and day from initData, and initView
        // needs the tab bar and pager that initEvents looks up.
        initData();
        initEvents();
        initView();
    }

    @Override
    public void initData() {
        super.initData();
        Date curDate = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        currentDate = formatter.format(curDate);
        // Parsing to int drops leading zeros, so the date row shows single-digit months and days
        // without padding, unlike the picker's yyyy-MM-dd text.
        year = Integer.parseInt(currentDate.split("-")[0]);
        month = Integer.parseInt(currentDate.split("-")[1]);
        day = Integer.parseInt(currentDate.split("-")[2]);
    }

    @Override
    public void initEvents() {
        super.initEvents();
        tabLayout = (TabLayout) findViewById(R.id.category_tab_top);
        viewPager = (ViewPager) findViewById(R.id.category_vp_content);
        dropDownIcon = (ImageView) findViewById(R.id.iv_pull_down);
        // The activity itself is the click listener; onClick sends this id to pickDate.
        dropDownIcon.setOnClickListener(this);
        dateText = (TextView) findViewById(R.id.tv_date);
        dateText.setText(year + "-" + month + "-" + day);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.title_bar_back:
                this.finish();
                break;
            case R.id.iv_pull_down:
                pickDate();
                break;
            // The title bar's right button opens the help dialog; the positive button's listener
            // does nothing itself.
            case R.id.title_bar_right_send:
                DialogBuilder builder = new DialogBuilder(activity);
                builder.create()
                        .setTitle("积分说明")
                        .setMessage("1、完成积分任务可获得积分。\n\n2、每个积分任务可获得的积分次数有限(请参考我的>积分任务)。\n\n3、宝宝积分可用于积分商城的抽奖等。\n")
                        .setPositiveButton("知道了", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }).show();
                break;
            default:
                break;
        }
    }

    public void pickDate(){
        // Only the year, month and day columns are enabled, and each column wraps around because
        // isCyclic is true.
        TimePickerView pvTime = new TimePickerView.Builder(activity, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                String formatDate = formatDate(date);
                dateText.setText(formatDate);
                // Posted as sticky, so EventBus also keeps it as the latest MessageEvent.
                // IncomeScoresFragment, when registered, gets it on the main thread and reloads
                // from page 1.
                EventBusUtils.postSticky(new MessageEvent("date", formatDate));
            }
        }).setType(new boolean[]{true, true, true, false, false, false})
                .setCancelText("取消")
                .setSubmitText("确定")
                .setContentSize(16)
                .setTitleSize(16)
                .setTitleText("选择时间")
                .setOutSideCancelable(true)
                .isCyclic(true)
                .setTextColorCenter(Color.BLACK)
                .setTitleColor(Color.BLACK)
                .setSubmitColor(getResources().getColor(R.color.pop_item_text_normal_color))
                .setCancelColor(getResources().getColor(R.color.pop_item_text_normal_color))
                .isCenterLabel(false)
                .build();
        Calendar calendar = Calendar.getInstance();
        // The picker opens on the current date each time, not on the last date picked.
        pvTime.setDate(calendar);
        pvTime.show();
    }

    public String formatDate(Date date) {
        // Same pattern as currentDate, so dates from events match the format the fragments
        // received as arguments.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String formatDate = format.format(date);
        return formatDate;
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackAndSend("积分明细");
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(this);

        helpButton = (TextView) findViewById(R.id.title_bar_right_send);
        helpButton.setText("积分是什么");
        helpButton.setOnClickListener(this);

        tabTitles = getResources().getStringArray(R.array.scores_top_navigation);
        if (fragments == null) {
            fragments = new ArrayList<>();
            // getInstance returns a shared static fragment, and each one gets a new bundle with
            // today's date; IncomeScoresFragment reads it in onAttach.
            Fragment instance = AllScoresFragment.getInstance();

            Bundle bundle = new Bundle();
            bundle.putString("date", currentDate);
            instance.setArguments(bundle);
            fragments.add(instance);

            Fragment incomeFragment = IncomeScoresFragment.getInstance();
            Bundle bundle1 = new Bundle();
            bundle1.putString("date", currentDate);
            incomeFragment.setArguments(bundle1);
            fragments.add(incomeFragment);

            Fragment goodsFragment = ExpenditureScoresFragment.getInstance();

            Bundle bundle2 = new Bundle();
            bundle2.putString("date", currentDate);
            goodsFragment.setArguments(bundle2);
            fragments.add(goodsFragment);
        }

        ScoresPagerAdapter pagerAdapter = new ScoresPagerAdapter(getSupportFragmentManager(), fragments);
        Log.i("TAG", "fragments" + fragments.size());
        assert pagerAdapter != null;
        // The offscreen limit equals the fragment count, so with three pages the pager creates
        // every page and keeps all of them attached while the user switches tabs.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(pagerAdapter);
        // Passing true makes the tabs rebuild when the adapter's data changes.
        tabLayout.setupWithViewPager(viewPager, true);
    }
}
