/*
 * Feeds a ViewPager from the fragment list given by the caller, one page per entry, with each tab
 * title taken by position from NormalAndAbnormalActivity.tabTitles.
 */
package com.zalveno.ztteacher.fragment.threenspections.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.zalveno.ztteacher.fragment.threenspections.ui.NormalAndAbnormalActivity;

import java.util.ArrayList;
import java.util.List;

public class CheckPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments = new ArrayList<Fragment>();

    public CheckPagerAdapter(FragmentManager fm,
                             List<Fragment> fragments) {
        super(fm);
        // The caller's list replaces the initial empty one, so the page count follows that list.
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

    /**
     * 此方法用来显示tab上的名字
     */
    @Override
    public CharSequence getPageTitle(int position) {

        // tabTitles needs at least as many entries as there are fragments, or this throws
        // ArrayIndexOutOfBoundsException.
        return NormalAndAbnormalActivity.tabTitles[position];

    }

}
