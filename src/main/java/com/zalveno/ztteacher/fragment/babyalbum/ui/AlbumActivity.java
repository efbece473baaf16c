/*
 * Hosts a kid's album as two swipeable tabs, a photo page and a video page, each given the kid id
 * and name from the starting intent. onCreate reads those extras, finds the views, then builds the
 * fragments and ties the ViewPager to the TabLayout; onStart later adjusts the tab margins. The
 * static isActive flag is true from initView until onDestroy.
 */
package com.zalveno.ztteacher.fragment.babyalbum.ui;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.CommonActivity;
import com.zalveno.ztteacher.fragment.babyalbum.BabyAlbumVideoFragment;
import com.zalveno.ztteacher.fragment.babyalbum.PhotoFragment;
import com.zalveno.ztteacher.fragment.news.NewsPagerAdapter;
import com.zalveno.ztteacher.util.TabLayoutHelper;

import java.util.ArrayList;
import java.util.List;

public class AlbumActivity extends CommonActivity {

    private ImageButton backButton;
    //头部导航
    private TabLayout tabLayout;
    private ViewPager viewPager;
    List<Fragment> fragments = null;
    /**
     * Static, so the titles read in initView are shared by every instance.
     */
    public static String[] tabTitles = null;
    public static boolean isActive = false;

    @Override
    public void onStart() {
        super.onStart();
        // Posted to the view's queue, so the margin change runs after onStart returns, on tabs
        // already created in onCreate.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                TabLayoutHelper.setTabMargins(tabLayout, 60, 60);
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);

        // Order matters: initData sets name and kidId, initEvents finds tabLayout and viewPager,
        // and initView needs both.
        initData();
        initEvents();
        initView();
    }

    private int kidId;
    private String name;
    @Override
    public void initData(){
        super.initData();
        name = getIntent().getStringExtra("name");
        // Defaults to 0 when the "kidid" extra is absent.
        kidId = getIntent().getIntExtra("kidid", 0);
    }
    @Override
    public void initEvents() {
        super.initEvents();
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tabLayout = (TabLayout) findViewById(R.id.category_tab_top);
        viewPager = (ViewPager) findViewById(R.id.category_vp_content);
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly(name);
        tabTitles = getResources().getStringArray(R.array.babyalbum_top_navigation);

        isActive = true;
        // Built once per instance; each fragment gets its own Bundle carrying the same "kidid" and
        // "name".
        if(fragments == null) {
            fragments = new ArrayList<>();
            Fragment photoFragment = PhotoFragment.getInstance();
            Bundle bundle = new Bundle();
            bundle.putInt("kidid", kidId);
            bundle.putString("name", name);
            photoFragment.setArguments(bundle);
            fragments.add(photoFragment);

            Fragment videoFragment = BabyAlbumVideoFragment.getInstance();
            Bundle bundle1 = new Bundle();
            bundle1.putInt("kidid", kidId);
            bundle1.putString("name", name);
            videoFragment.setArguments(bundle1);
            fragments.add(videoFragment);

        }

        NewsPagerAdapter adapter = new NewsPagerAdapter(getSupportFragmentManager(), fragments);
        assert adapter != null;
        // 该方法是提前（预加载）在滑动到后一页或前一页时，将其加载出来，从而减少页面切换时的卡顿。(指定加载数量)
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(adapter);
        // Passing true makes the tabs rebuild when the adapter's data changes.
        tabLayout.setupWithViewPager(viewPager, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so isActive reads false once this screen is destroyed.
        isActive = false;
        if(fragments != null) {
            fragments = null;
        }
    }
}
