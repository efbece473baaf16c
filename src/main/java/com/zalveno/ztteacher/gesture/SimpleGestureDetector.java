/*
 * Turns a raw single-pointer touch stream into drags and flings. Down starts a velocity tracker
 * and records the start point. Moves become drags only once the distance from that point reaches
 * the touch slop, after which each move reports its delta. An up event after a drag reports a
 * fling when either velocity axis reaches the minimum fling speed. Subclasses pick the pointer by
 * overriding getEventX and getEventY.
 */
package com.zalveno.ztteacher.gesture;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public class SimpleGestureDetector implements TouchGestureDetector {

    private static final String TAG = "CupcakeGestureDetector";

    private VelocityTracker mVelocityTracker;
    private boolean mIsDragging;

    /**
     * Package-visible so that the multi-pointer subclass can re-anchor them when its active finger
     * lifts.
     */
    float mLastTouchX;
    float mLastTouchY;
    /**
     * Both come from ViewConfiguration scaled to screen density, in pixels and in pixels per
     * second.
     */
    final float mTouchSlop;
    final float mMinimumVelocity;

    protected GestureCallback mListener;

    public SimpleGestureDetector(Context context) {
        final ViewConfiguration configuration = ViewConfiguration
                .get(context);
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public void setListener(GestureCallback listener) {
        this.mListener = listener;
    }

    float getEventX(MotionEvent e) {
        return e.getX();
    }

    float getEventY(MotionEvent e) {
        return e.getY();
    }

    @Override
    public boolean isInProgress() {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The raw action is compared, so pointer-down and pointer-up events, whose action carries
        // a pointer index, match no case.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mVelocityTracker = VelocityTracker.obtain();
                if (null != mVelocityTracker) {
                    mVelocityTracker.addMovement(ev);
                } else {
                    Log.i(TAG, "Velocity tracker is null");
                }

                mLastTouchX = getEventX(ev);
                mLastTouchY = getEventY(ev);
                mIsDragging = false;
                break;

            case MotionEvent.ACTION_MOVE: {
                final float x = getEventX(ev);
                final float y = getEventY(ev);
                final float dx = x - mLastTouchX;
                final float dy = y - mLastTouchY;

                // Until the slop is crossed, the last point stays at the down position and the
                // distance grows across moves. Example: with slop 8, dx 6 and dy 8 measure 10,
                // which starts the drag, and that first onDrag carries the full 6 and 8.
                if (!mIsDragging) {
                    // Use Pythagoras to see if drag length is larger than
                    // touch slop
                    mIsDragging = Math.sqrt((dx * dx) + (dy * dy)) >= mTouchSlop;
                }

                if (mIsDragging) {
                    mListener.onDrag(dx, dy);

                    mLastTouchX = x;
                    mLastTouchY = y;

                    // The tracker is fed only while dragging, so movement inside the slop does not
                    // count toward fling velocity.
                    if (null != mVelocityTracker) {
                        mVelocityTracker.addMovement(ev);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                // Recycle Velocity Tracker
                if (null != mVelocityTracker) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mIsDragging) {
                    if (null != mVelocityTracker) {
                        mLastTouchX = getEventX(ev);
                        mLastTouchY = getEventY(ev);

                        // Compute velocity within the last 1000ms
                        mVelocityTracker.addMovement(ev);
                        // Units of 1000 give pixels per second, the same unit as mMinimumVelocity.
                        mVelocityTracker.computeCurrentVelocity(1000);

                        final float vX = mVelocityTracker.getXVelocity(), vY = mVelocityTracker
                                .getYVelocity();

                        // If the velocity is at least minVelocity, perform
                        // a fling
                        if (Math.max(Math.abs(vX), Math.abs(vY)) >= mMinimumVelocity) {
                            // Velocities are negated, so the listener gets the opposite sign of
                            // the finger's motion. Example: vX -300 and vY 50 with a minimum of
                            // 100 pass because 300 >= 100, and 300 and -50 are reported.
                            mListener.onFling(mLastTouchX, mLastTouchY, -vX,
                                    -vY);
                        }
                    }
                }

                // Recycle Velocity Tracker
                if (null != mVelocityTracker) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }

                break;
            }
        }

        // Every event is reported as handled, whatever its action.
        return true;
    }
}
