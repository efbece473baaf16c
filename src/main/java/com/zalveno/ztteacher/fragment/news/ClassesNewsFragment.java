package com.zalveno.ztteacher.fragment.news;

/**
 * The chat tab of the main screen: the conversations and the class's groups, as NewsTabFragment
 * shows them. NewsPagerAdapter falls back to these page titles when neither the album nor the
 * daily-inspection screen is active.
 */
public class ClassesNewsFragment extends NewsTabFragment {

    public static String[] navTitles = {"消息", "通讯录"};
}
