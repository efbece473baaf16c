/*
 * Feeds a ViewPager from a caller-supplied list of fragments, one page per element. Each page
 * title comes from a static title array on one of three activities, picked by static flags that
 * those activities expose.
 */
package com.zalveno.ztteacher.fragment.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.zalveno.ztteacher.activity.EatingManageActivity;
import com.zalveno.ztteacher.activity.SchoolNoticeActivity;
import com.zalveno.ztteacher.activity.TuitionAssistantActivity;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Replaced by the constructor argument, so this initial empty list is never used for paging.
	 */
	private List<Fragment> fragments = new ArrayList<>();

	public TabPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		// Stores the caller's list itself rather than a copy, so getItem and getCount read
		// whatever that list holds at the time they are called.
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

	// The tab titles come from whichever of these activities is currently in use
	@Override
	public CharSequence getPageTitle(int position) {
		// isActive is checked before isForeground. When neither flag is set, the notice navigation
		// array is used, and position must fall within the chosen array.
		if(EatingManageActivity.isActive)
			return EatingManageActivity.tabTitles[position];
		else if(TuitionAssistantActivity.isForeground)
			return TuitionAssistantActivity.tabTitles[position];
		else
			return SchoolNoticeActivity.noticeTopNavigation[position];
	}

}
