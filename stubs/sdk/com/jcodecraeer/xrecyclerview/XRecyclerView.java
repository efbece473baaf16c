// Stand-in for XRecyclerView (com.jcodecraeer:xrecyclerview, 2017; not served): a support RecyclerView that reports a pull down at the top as refresh and reaching the last item as load-more.
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class XRecyclerView extends RecyclerView {

    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    /** Height (dp) the refresh header must be pulled out to start a refresh; the header follows the finger at 1/3. */
    private static final int REFRESH_PULL_DP = 60;
    private static final float DRAG_RATE = 3f;

    private LoadingListener loadingListener;
    private boolean pullRefreshEnabled = true;
    private boolean loadingMoreEnabled = true;
    private boolean refreshing;
    private boolean loadingData;
    /**
     * These three values are only stored and change nothing on screen, because this stub draws no
     * refresh header or load-more footer. The library's XRecyclerView shows both as extra rows
     * around the adapter's items and applies these progress styles and this arrow image to them.
     * Its refreshComplete and loadMoreComplete also return those rows to their idle look, while
     * the ones here only clear a flag.
     */
    private int refreshProgressStyle;
    private int loadingMoreProgressStyle;
    private int arrowImageRes;
    private float lastY = -1;
    private float pulled;

    public XRecyclerView(Context context) {
        this(context, null);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPullRefreshEnabled(boolean enabled) { pullRefreshEnabled = enabled; }

    public void setLoadingMoreEnabled(boolean enabled) {
        loadingMoreEnabled = enabled;
        if (!enabled) loadingData = false;
    }

    /** Style of the refresh header's progress indicator (the library's ProgressStyle codes). */
    public void setRefreshProgressStyle(int style) { refreshProgressStyle = style; }

    /** Style of the load-more footer's progress indicator (the library's ProgressStyle codes). */
    public void setLoadingMoreProgressStyle(int style) { loadingMoreProgressStyle = style; }

    /** Arrow image of the refresh header. */
    public void setArrowImageView(int resId) { arrowImageRes = resId; }

    public void setLoadingListener(LoadingListener listener) { loadingListener = listener; }

    public void refreshComplete() {
        refreshing = false;
    }

    public void loadMoreComplete() {
        loadingData = false;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != SCROLL_STATE_IDLE || loadingListener == null || loadingData || refreshing || !loadingMoreEnabled) {
            return;
        }
        LayoutManager lm = getLayoutManager();
        if (lm == null || lm.getChildCount() == 0) {
            return;
        }
        int last = lastVisiblePosition(lm);
        if (last >= lm.getItemCount() - 1 && lm.getItemCount() > lm.getChildCount()) {
            loadingData = true;
            loadingListener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (lastY == -1) {
            lastY = e.getRawY();
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = e.getRawY();
                pulled = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = e.getRawY() - lastY;
                lastY = e.getRawY();
                if (isOnTop() && pullRefreshEnabled && !refreshing) {
                    pulled = Math.max(0, pulled + dy / DRAG_RATE);
                }
                break;
            default:
                lastY = -1;
                if (pulled >= REFRESH_PULL_DP * getResources().getDisplayMetrics().density
                        && isOnTop() && pullRefreshEnabled && !refreshing && loadingListener != null) {
                    refreshing = true;
                    loadingListener.onRefresh();
                }
                pulled = 0;
                break;
        }
        return super.onTouchEvent(e);
    }

    private boolean isOnTop() {
        return !canScrollVertically(-1);
    }

    private static int lastVisiblePosition(LayoutManager lm) {
        if (lm instanceof GridLayoutManager || lm instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) lm).findLastVisibleItemPosition();
        }
        if (lm instanceof StaggeredGridLayoutManager) {
            int[] last = ((StaggeredGridLayoutManager) lm).findLastVisibleItemPositions(null);
            int max = last[0];
            for (int p : last) max = Math.max(max, p);
            return max;
        }
        return lm.getItemCount() - 1;
    }
}
