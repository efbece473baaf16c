/*
 * Common contract for detectors: feed them touch events, ask whether a pinch is underway, and set
 * the callback that receives gestures.
 */
package com.zalveno.ztteacher.gesture;

import android.view.MotionEvent;

public interface TouchGestureDetector {

    boolean onTouchEvent(MotionEvent ev);

    boolean isInProgress();

    void setListener(GestureCallback listener);
}
