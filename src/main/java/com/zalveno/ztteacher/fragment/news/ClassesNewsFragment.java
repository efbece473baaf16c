package com.zalveno.ztteacher.fragment.news;

import android.support.v4.app.Fragment;

/**
 * The chat tab (conversations and contacts). Only its page titles are used so far: NewsPagerAdapter
 * falls back to them when neither the album nor the daily-inspection screen is active.
 */
public class ClassesNewsFragment extends Fragment {

    public static String[] navTitles = {"消息", "通讯录"};
}
