/*
 * Measures the video view at whatever size its parent offers and ignores the video's own
 * dimensions.
 */
package com.zalveno.ztteacher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * 铺满父布局的 VideoView（不按视频宽高比缩小自身）
 */
public class FllScreenVideoView extends VideoView {

    public FllScreenVideoView(Context context) {
        super(context);
    }

    public FllScreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FllScreenVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a fallback of 0, getDefaultSize takes the spec's size for AT_MOST and EXACTLY and
        // gives 0 only for UNSPECIFIED.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }
}
