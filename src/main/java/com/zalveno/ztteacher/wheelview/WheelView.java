/*
 * A picker drawn entirely in onDraw from a NumericWheelAdapter. A drag changes currentItem by
 * whole rows, counted from where the finger went down. setCurrentItem wraps or clamps each index
 * against the adapter count, then redraws. Listeners are told at touch down and again at release,
 * with all three name pairs called on each.
 */
package com.zalveno.ztteacher.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚轮：显示当前项和上下各两项，当前项后面跟 label；上下拖动一项高度换一项，
 * 循环时首尾相接。拖动开始和松手时通知监听者。
 */
public class WheelView extends View {
    /**
     * An odd count gives one centre row with the same number of rows above and below it.
     */
    private static final int VISIBLE_ITEMS = 5;

    private NumericWheelAdapter adapter;
    private String label = "";
    private boolean cyclic;
    private int currentItem;
    private final List<WheelChangeListener> listeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Each row is twice the text size, so the text has half a row of space around it.
     */
    private final int itemHeight;
    private float downY;
    private int downItem;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
        itemHeight = (int) (paint.getTextSize() * 2);
    }

    public void setAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        // The current index is re-applied so it wraps or clamps against the new adapter's count.
        setCurrentItem(currentItem);
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count > 0) {
            // Cyclic example: with count 12, index -1 becomes ((-1 % 12) + 12) % 12 = 11.
            // Otherwise the index is clamped to 0..count-1. With no items, currentItem keeps its
            // old value.
            currentItem = cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(index, count - 1));
        }
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void addScrollListener(WheelChangeListener listener) {
        listeners.add(listener);
    }

    public void addChangingListener(WheelChangeListener listener) {
        // Alias for addScrollListener: it shares the same list, so the listener gets all six
        // callbacks.
        addScrollListener(listener);
    }

    public void addChangeListener(WheelChangeListener listener) {
        addScrollListener(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width follows the parent's spec, but the height is always five rows.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), itemHeight * VISIBLE_ITEMS);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downItem = currentItem;
                // Iterating over a copy lets a callback add listeners without breaking the loop.
                for (WheelChangeListener l : new ArrayList<>(listeners)) {
                    l.onScrollStart(this);
                    l.onScrollingStarted(this);
                    l.onChangeStarted(this);
                }
                // Returning true claims the gesture, so the view keeps receiving the MOVE and UP
                // events.
                return true;
            case MotionEvent.ACTION_MOVE:
                // The offset is absolute from the down point, not incremental. A finger moving up
                // raises the index. With itemHeight 96, a 150 px upward drag gives round(1.56) = 2
                // rows.
                setCurrentItem(downItem + Math.round((downY - event.getY()) / itemHeight));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setCurrentItem(downItem + Math.round((downY - event.getY()) / itemHeight));
                for (WheelChangeListener l : new ArrayList<>(listeners)) {
                    l.onScrollEnd(this);
                    l.onScrollingFinished(this);
                    l.onChangeFinished(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        float x = getWidth() / 2f;
        // Rows run from -2 to 2 around currentItem.
        for (int row = -VISIBLE_ITEMS / 2; row <= VISIBLE_ITEMS / 2; row++) {
            int index = currentItem + row;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                // Rows past either end are left blank when the wheel does not wrap.
                continue;
            }
            paint.setColor(row == 0 ? Color.BLACK : Color.GRAY);
            // Subtracting half of descent plus ascent centres the text vertically in its row.
            float y = (row + VISIBLE_ITEMS / 2) * itemHeight + itemHeight / 2f - (paint.descent() + paint.ascent()) / 2;
            // Only the centre row carries the label.
            canvas.drawText(row == 0 ? adapter.getItem(index) + label : adapter.getItem(index), x, y, paint);
        }
    }
}
