/*
 * Each callback has an empty default body, so a listener overrides only the names it uses and
 * ignores the rest.
 */
package com.zalveno.ztteacher.wheelview;

/**
 * 滚轮开始和停止转动时的回调。三个日期页面各用一对名字（onScrollStart/onScrollEnd、
 * onScrollingStarted/onScrollingFinished、onChangeStarted/onChangeFinished），WheelView 每次都调三对。
 */
public interface WheelChangeListener {
    default void onScrollStart(WheelView wheel) {
    }

    default void onScrollEnd(WheelView wheel) {
    }

    default void onScrollingStarted(WheelView wheel) {
    }

    default void onScrollingFinished(WheelView wheel) {
    }

    default void onChangeStarted(WheelView wheel) {
    }

    default void onChangeFinished(WheelView wheel) {
    }
}
