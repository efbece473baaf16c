package com.zalveno.ztteacher.util;

import android.view.MotionEvent;

public class Compat {

    /** The pointer index packed into a MotionEvent action. */
    public static int getPointerIndex(int action) {
        return (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }
}
