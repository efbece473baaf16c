/*
 * Maps a wheel index to a number counted from min, formatted as text. Index 0 is min and the last
 * index is max.
 */
package com.zalveno.ztteacher.wheelview;

/**
 * 滚轮的数字项：min 到 max，按 format（如 "%02d"）显示，没有 format 时显示数字本身
 */
public class NumericWheelAdapter {
    private final int min;
    private final int max;
    private final String format;

    public NumericWheelAdapter(int min, int max) {
        this(min, max, null);
    }

    public NumericWheelAdapter(int min, int max, String format) {
        this.min = min;
        this.max = max;
        this.format = format;
    }

    public int getItemsCount() {
        // Both ends are included: min 1 and max 12 give 12 items. A max below min gives zero or
        // fewer items.
        return max - min + 1;
    }

    public String getItem(int index) {
        // The index is not range-checked, so an index past the end yields a number above max.
        int value = min + index;
        return format == null ? String.valueOf(value) : String.format(format, value);
    }
}
