/*
 * Extends the single-pointer detector so that it follows one active pointer while several fingers
 * are down. onTouchEvent updates the active pointer id on down, up, cancel and pointer-up. It then
 * resolves that id to the event's current index before the base class runs. The base drag and
 * fling logic reads coordinates through getEventX and getEventY, so it sees only that finger's
 * position.
 */
package com.zalveno.ztteacher.gesture;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.MotionEvent;

import com.zalveno.ztteacher.util.Compat;

@TargetApi(5)
public class MultiPointerGestureDetector extends SimpleGestureDetector {

    private static final int INVALID_POINTER_ID = -1;

    /**
     * Pointer ids stay the same across events, but indices can shift when other fingers go down or
     * up, so the index is recomputed from the id on every event.
     */
    private int mActivePointerId = INVALID_POINTER_ID;
    private int mActivePointerIndex = 0;

    public MultiPointerGestureDetector(Context context) {
        super(context);
    }

    @Override
    float getEventX(MotionEvent e) {
        try {
            // Falls back to the primary pointer when the stored index is not valid for this event,
            // for example the -1 that findPointerIndex returns for an absent id.
            return e.getX(mActivePointerIndex);
        } catch (Exception e1) {
            return e.getX();
        }
    }

    @Override
    float getEventY(MotionEvent e) {
        try {
            return e.getY(mActivePointerIndex);
        } catch (Exception e1) {
            return e.getY();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                mActivePointerId = ev.getPointerId(0);
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                mActivePointerId = INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = Compat.getPointerIndex(ev.getAction());
                final int pointerId = ev.getPointerId(pointerIndex);

                // Re-anchoring the last touch point to the new finger stops the next move from
                // reporting a jump equal to the distance between the two fingers.
                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mActivePointerId = ev.getPointerId(newPointerIndex);
                    mLastTouchX = ev.getX(newPointerIndex);
                    mLastTouchY = ev.getY(newPointerIndex);
                }
                break;
            }
        }

        // With no active pointer the lookup uses id 0. The index is set before calling super, so
        // the base class reads this same event through the new index.
        int pointerId = mActivePointerId != INVALID_POINTER_ID ? mActivePointerId : 0;
        mActivePointerIndex = ev.findPointerIndex(pointerId);
        return super.onTouchEvent(ev);
    }
}
