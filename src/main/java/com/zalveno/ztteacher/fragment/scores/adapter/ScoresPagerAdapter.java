/*
 * Serves a fixed list of fragments to a ViewPager, one page per entry, and takes each tab title by
 * position from the static MyScoresActivity.tabTitles. That array must be filled, with at least as
 * many titles as there are fragments, before tabs ask for titles, or getPageTitle throws.
 */
package com.zalveno.ztteacher.fragment.scores.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.zalveno.ztteacher.fragment.scores.ui.MyScoresActivity;

import java.util.ArrayList;
import java.util.List;

public class ScoresPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments = new ArrayList<>();

    public ScoresPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return MyScoresActivity.tabTitles[position];
    }
}
