/*
 * Receives the gestures a detector recognises: drag deltas, a fling's end point and velocity, and
 * a pinch's scale factor with its focus point.
 */
package com.zalveno.ztteacher.gesture;

public interface GestureCallback {

    void onDrag(float dx, float dy);

    void onFling(float startX, float startY, float velocityX, float velocityY);

    void onScale(float scaleFactor, float focusX, float focusY);
}
