/*
 * Adds pinch scaling on top of multi-pointer dragging. Each event goes first to the platform
 * ScaleGestureDetector, whose scale steps are forwarded as onScale with the focus point, and then
 * to the drag and fling logic. isInProgress reports the scale detector's state instead of always
 * false.
 */
package com.zalveno.ztteacher.gesture;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

@TargetApi(8)
public class ScaleAwareGestureDetector extends MultiPointerGestureDetector {

    protected final ScaleGestureDetector mScaleDetector;

    public ScaleAwareGestureDetector(Context context) {
        super(context);

        ScaleGestureDetector.OnScaleGestureListener mScaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();

                // NaN or infinite factors are not forwarded. Returning false tells the platform
                // detector the step was not handled, so it keeps accumulating from the earlier
                // span.
                if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor))
                    return false;

                mListener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Returning true lets the pinch begin; false would make the detector ignore this
                // gesture.
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        };

        mScaleDetector = new ScaleGestureDetector(context, mScaleListener);
    }

    @Override
    public boolean isInProgress() {
        return mScaleDetector.isInProgress();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The scale detector sees every event first, but nothing stops the drag logic, so a pinch
        // also produces drag deltas from the active pointer.
        mScaleDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }
}
