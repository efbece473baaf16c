/*
 * Pages through a list of fragments supplied by the caller, with tab titles picked from one of
 * three static title arrays.
 */
package com.zalveno.ztteacher.fragment.news;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.zalveno.ztteacher.fragment.babyalbum.ui.AlbumActivity;
import com.zalveno.ztteacher.fragment.threenspections.ui.DailyThreeInspectionsActivity;

import java.util.ArrayList;
import java.util.List;

public class NewsPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments = new ArrayList<Fragment>();

    public NewsPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        // Keeps the caller's list itself, so getCount and getItem follow any later change the
        // caller makes to it.
        this.fragments = fragments;
    }


    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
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
        // AlbumActivity.isActive is checked first, then DailyThreeInspectionsActivity.isAlive,
        // otherwise ClassesNewsFragment.navTitles is used; position must lie within whichever
        // array is chosen.
        return  (AlbumActivity.isActive) ? AlbumActivity.tabTitles[position] : ((DailyThreeInspectionsActivity.isAlive) ? DailyThreeInspectionsActivity.navigationTitles[position] : ClassesNewsFragment.navTitles[position]);
    }
}
