/*
 * ImageView that can be placed by a PointF, moving its X and Y to the point's coordinates.
 */
package com.zalveno.ztteacher.fragment.recipefragment.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FakeAddImageView extends ImageView {
    private PointF pointF;

    public FakeAddImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FakeAddImageView(Context context) {
        super(context);
    }

    public FakeAddImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * Four-argument constructor, passed to the API 21 super constructor.
     */
    @TargetApi(21)
    public FakeAddImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr,defStyleRes);
    }

    /**
     * Only moves the view; unlike setmPointF it does not store the point, so getmPointF still
     * returns the last point given to setmPointF, or null if there was none.
     */
    public void setMPointF(PointF pointF) {
        this.setX(pointF.x);
        this.setY(pointF.y);
    }

    public PointF getmPointF() {

        return pointF;
    }

    public void setmPointF(PointF pointF) {
        this.pointF = pointF;
        this.setX(pointF.x);
        this.setY(pointF.y);
    }
}
