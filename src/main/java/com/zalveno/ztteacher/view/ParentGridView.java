/*
 * Gets the grid to measure itself at the full height of all its cells by swapping the height spec
 * it is given for a very large AT_MOST limit, so the scrolling parent gets the whole height.
 */
package com.zalveno.ztteacher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 放在可滚动父布局里的 GridView：不自己滚动，高度撑开到全部格子
 */
public class ParentGridView extends GridView {

    public ParentGridView(Context context) {
        super(context);
    }

    public ParentGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParentGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 fits in the size bits of a MeasureSpec, whose top two bits hold
        // the mode. AT_MOST lets the grid take only what its rows need.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
