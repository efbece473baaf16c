package com.zalveno.ztteacher.scroll;

/**
 * Common face of the fling scrollers: LegacyScroller wraps android.widget.Scroller,
 * GingerbreadScroller and IcsScroller wrap OverScroller.
 */
public abstract class ScrollerImpl {

    public abstract boolean computeScrollOffset();

    public abstract void fling(int startX, int startY, int velocityX, int velocityY,
            int minX, int maxX, int minY, int maxY, int overX, int overY);

    public abstract void forceFinished(boolean finished);

    public abstract boolean isFinished();

    public abstract int getCurrX();

    public abstract int getCurrY();

}
