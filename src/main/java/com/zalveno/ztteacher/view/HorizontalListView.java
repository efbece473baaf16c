/*
 * An AdapterView that creates one child per adapter item, lines the children up from left to right
 * and shifts them left by offsetX. Every touch goes to the children first and then to a
 * GestureDetector. The detector's scroll callback clamps offsetX to 0..maxOffsetX and requests a
 * layout. onLayout rebuilds all children when the data is marked changed, then measures and places
 * each one and recomputes maxOffsetX. setAdapter and the adapter's DataSetObserver mark the data
 * changed, so the next layout pass rebuilds the children.
 */
package com.zalveno.ztteacher.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * 横向滚动的列表：条目从左到右排开，手指左右拖动滚动，支持条目点击和长按
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Starts true so that the first layout builds the children. setAdapter and the observer set
     * it, and onLayout clears it.
     */
    private boolean dataChanged = true;
    /**
     * Pixels the content is scrolled to the left, kept between 0 and maxOffsetX.
     */
    private int offsetX = 0;
    /**
     * The total width of the children minus the view's width, never below 0. It is only known
     * after a layout pass.
     */
    private int maxOffsetX = 0;
    private final GestureDetector gestureDetector;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            // Invalidation also scrolls back to the start, while onChanged keeps the current
            // scroll position.
            offsetX = 0;
            dataChanged = true;
            requestLayout();
            invalidate();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // The detector only reports later scroll, tap and long-press events for a gesture
                // whose down event returned true.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                int old = offsetX;
                // distanceX is positive when the finger moves left, which raises the offset. For
                // example, an offset of 50, a distance of 30 and a max of 60 give 60.
                offsetX = Math.max(0, Math.min(maxOffsetX, offsetX + (int) distanceX));
                if (old != offsetX) {
                    requestLayout();
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // All children are built together, one per item in order, so a child's index is
                // its adapter position.
                int position = positionAt(e);
                if (position >= 0) {
                    performItemClick(getChildAt(position), position, adapter.getItemId(position));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int position = positionAt(e);
                if (position >= 0 && getOnItemLongClickListener() != null) {
                    getOnItemLongClickListener().onItemLongClick(HorizontalListView.this,
                            getChildAt(position), position, adapter.getItemId(position));
                }
            }
        });
    }

    /**
     * Returns the index of the first child whose hit rectangle contains the touch point, or -1
     * when the point lies past the last child or between children.
     */
    private int positionAt(MotionEvent e) {
        Rect rect = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).getHitRect(rect);
            if (rect.contains((int) e.getX(), (int) e.getY())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        // Unregistering keeps changes in the old adapter from triggering layouts here.
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataObserver);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        // A new adapter always starts scrolled to the left edge.
        offsetX = 0;
        dataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            removeAllViewsInLayout();
            return;
        }
        int height = bottom - top;
        // Also rebuilds when the adapter's count changed without a notification reaching the
        // observer.
        if (dataChanged || getChildCount() != adapter.getCount()) {
            dataChanged = false;
            removeAllViewsInLayout();
            for (int i = 0; i < adapter.getCount(); i++) {
                // Each child is created fresh with a null convertView; no view is recycled between
                // rebuilds.
                View child = adapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    // A child without params wraps its width and fills the height.
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                // addViewInLayout adds the child without the requestLayout that addView would
                // trigger during this layout pass.
                addViewInLayout(child, -1, params, true);
            }
        }
        // The first child starts offsetX to the left of the view, and each later child starts
        // where the previous one ended.
        int x = -offsetX;
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        // Each child may be at most as wide as the view and is measured with exactly the view's
        // height.
        int widthSpec = MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(widthSpec, heightSpec);
            int w = child.getMeasuredWidth();
            child.layout(x, 0, x + w, child.getMeasuredHeight());
            x += w;
        }
        // x ends at the total width minus offsetX, so adding offsetX back gives the total. For
        // example, children 500 px wide in a 300 px view give 200.
        maxOffsetX = Math.max(0, x + offsetX - (right - left));
        // If the content has become narrower than the current scroll allows, the offset is clamped
        // and another pass moves the children back into range.
        if (offsetX > maxOffsetX) {
            offsetX = maxOffsetX;
            requestLayout();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The children get the event first and the detector then sees every event as well. The
        // event counts as handled if either one handled it.
        boolean handled = super.dispatchTouchEvent(ev);
        handled |= gestureDetector.onTouchEvent(ev);
        return handled;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Matches the fallback params that onLayout gives children without their own.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }
}
