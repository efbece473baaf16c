/*
 * Makes every existing tab of a TabLayout take an equal share of the strip's width, with dp
 * margins on both sides of each tab.
 */
package com.zalveno.ztteacher.util;

import android.content.res.Resources;
import android.support.design.widget.TabLayout;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

/**
 * Tablayout tab item,auto fill space
 */
public class TabLayoutHelper {
    /**
     * Reads TabLayout's private tab strip field (slidingTabIndicator in support library 28) by
     * reflection. getDeclaredField does not search superclasses, so a TabLayout subclass fails here.
     */
    public static void setTabMargins(TabLayout tabLayout, int leftDp, int rightDp) {
        Class tabLayoutClass = tabLayout.getClass();
        Field tabStrip = null;
        try {
            tabStrip = tabLayoutClass.getDeclaredField("slidingTabIndicator");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        tabStrip.setAccessible(true);
        LinearLayout llTabs = null;
        try {
            llTabs = (LinearLayout) tabStrip.get(tabLayout);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // dp are turned into pixels with the system display metrics and truncated: at density
        // 2.625, 10dp gives 26.25 and so 26px.
        int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, leftDp, Resources.getSystem().getDisplayMetrics());
        int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rightDp, Resources.getSystem().getDisplayMetrics());

        // Only tabs present at call time are changed, so this must run after all tabs are added; a
        // tab added later keeps its default layout.
        for (int i = 0; i < llTabs.getChildCount(); i++) {
            View child = llTabs.getChildAt(i);
            child.setPadding(0, 0, 0, 0);
            // Width 0 with weight 1 splits the space left after margins evenly: four tabs with
            // 10px margins on each side in a 1080px strip get (1080 - 80) / 4 = 250px each.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            params.leftMargin = left;
            params.rightMargin = right;
            child.setLayoutParams(params);
            child.invalidate();
        }
    }

    public static void setIndicator(TabLayout tabLayout, int leftDp, int rightDp) {
        setTabMargins(tabLayout, leftDp, rightDp);
    }
}
