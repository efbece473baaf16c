/*
 * A ListView with pull-to-refresh and load-more, built from a code-made header and footer whose
 * sizes track the finger. onTouchEvent measures each move's vertical step and grows the header
 * height or the footer's bottom padding. On release it either starts the matching callback or
 * springs the view back. The pullRefreshing and pullLoading flags block a second start until
 * stopRefresh or stopLoadMore clears them, so the listener gets one call per load.
 */
package com.zalveno.ztteacher.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的 ListView。
 * 列表第一个 header 是刷新提示（所以条目点击的 position 比数据下标大 1），
 * 设置 adapter 时在末尾加"查看更多"footer。下拉超过提示高度松手时回调 onRefresh，
 * 上拉超过一定距离松手或点 footer 时回调 onLoadMore；数据回来后调用 stopRefresh / stopLoadMore。
 */
public class XListView extends ListView {

    /** Refresh / load-more callbacks. */
    public interface XListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /** The same listener under the name some screens implement. */
    public interface IXListViewListener extends XListViewListener {
    }

    /**
     * The finger travel is divided by this, so the views grow slower than the drag. For example, a
     * 90 px move adds 50 px.
     */
    private static final float OFFSET_RADIO = 1.8f;
    private static final int PULL_LOAD_MORE_DELTA_DP = 50;

    private XListViewListener listener;
    /**
     * A value of -1 means no move is being tracked. The next event seeds it from the raw Y
     * position.
     */
    private float lastY = -1;

    private LinearLayout headerView;
    private LinearLayout headerContainer;
    private TextView headerHintView;
    private TextView headerTimeView;
    /**
     * The pull-to-refresh threshold: the header must be taller than this on release to start a
     * refresh. It is also the height the header holds while refreshing.
     */
    private int headerContentHeight;
    private boolean enablePullRefresh = true;
    private boolean pullRefreshing = false;

    private LinearLayout footerLayout;
    private TextView footerView;
    /**
     * The extra bottom padding under the footer text, in px. It is never negative.
     */
    private int footerBottom = 0;
    private int pullLoadMoreDelta;
    private boolean enablePullLoad = false;
    private boolean pullLoading = false;
    /**
     * This ensures the footer is added only once, even if setAdapter is called again.
     */
    private boolean footerReady = false;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Rounds to the nearest pixel. For example, at density 1.5, dp(60) = (int)(90 + 0.5) = 90.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void init(Context context) {
        headerContentHeight = dp(60);
        pullLoadMoreDelta = dp(PULL_LOAD_MORE_DELTA_DP);

        // the outer header wraps headerContainer, whose height is the visible part of the pull
        headerContainer = new LinearLayout(context);
        headerContainer.setOrientation(LinearLayout.VERTICAL);
        headerContainer.setGravity(Gravity.CENTER | Gravity.BOTTOM);
        headerHintView = new TextView(context);
        headerHintView.setText("下拉刷新");
        headerHintView.setTextColor(Color.parseColor("#666666"));
        headerHintView.setGravity(Gravity.CENTER);
        headerTimeView = new TextView(context);
        headerTimeView.setTextColor(Color.parseColor("#999999"));
        headerTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        headerTimeView.setGravity(Gravity.CENTER);
        headerContainer.addView(headerHintView);
        headerContainer.addView(headerTimeView);
        headerContainer.setVisibility(View.INVISIBLE);
        headerView = new LinearLayout(context);
        // The container starts at height 0, so the header takes no room until a pull sets its
        // height.
        headerView.addView(headerContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        headerView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The header is not selectable and sits at position 0, so item clicks see positions one
        // above the data indices.
        addHeaderView(headerView, null, false);

        footerView = new TextView(context);
        footerView.setText("查看更多");
        footerView.setTextColor(Color.parseColor("#666666"));
        footerView.setGravity(Gravity.CENTER);
        footerView.setPadding(0, dp(12), 0, dp(12));
        footerView.setVisibility(View.GONE);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        // the container wraps its content, so a GONE footerView takes no room
        footerLayout = new LinearLayout(context);
        footerLayout.addView(footerView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer has to be added before super.setAdapter wraps the adapter, so it is added
        // here on the first call.
        if (!footerReady) {
            footerReady = true;
            addFooterView(footerLayout, null, false);
        }
        super.setAdapter(adapter);
    }

    public void setXListViewListener(XListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        enablePullRefresh = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        enablePullLoad = enable;
        // Disabling also clears a pending load, so re-enabling later is not blocked by the
        // pullLoading guard.
        if (!enable) {
            pullLoading = false;
            footerView.setVisibility(View.GONE);
        } else {
            footerView.setText("查看更多");
            footerView.setVisibility(View.VISIBLE);
        }
    }

    public void stopRefresh() {
        // The header text and height are reset even if no refresh was running, so this also closes
        // a partly pulled header.
        if (pullRefreshing) {
            pullRefreshing = false;
        }
        headerHintView.setText("下拉刷新");
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        if (pullLoading) {
            pullLoading = false;
        }
        footerView.setText("查看更多");
        setFooterBottom(0);
    }

    public void setRefreshTime(String time) {
        headerTimeView.setText("最后更新：" + time);
    }

    /** Starts a refresh as a completed pull-down would. */
    public void startRefresh() {
        // This guard makes repeated calls no-ops until stopRefresh, so onRefresh fires once per
        // refresh.
        if (!enablePullRefresh || pullRefreshing) {
            return;
        }
        pullRefreshing = true;
        headerHintView.setText("正在加载...");
        setHeaderHeight(headerContentHeight);
        if (listener != null) {
            listener.onRefresh();
        }
    }

    /** Starts loading the next page as a completed pull-up or a footer tap would. */
    public void startLoadMore() {
        // This is the same one-shot guard as startRefresh, cleared by stopLoadMore or by
        // setPullLoadEnable(false).
        if (!enablePullLoad || pullLoading) {
            return;
        }
        pullLoading = true;
        footerView.setText("正在加载...");
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    private int getHeaderHeight() {
        return headerContainer.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        android.view.ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
        // Negative heights are clamped to 0. A zero height also hides the container's text.
        lp.height = Math.max(0, height);
        headerContainer.setLayoutParams(lp);
        headerContainer.setVisibility(lp.height > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    private void setFooterBottom(int bottom) {
        footerBottom = Math.max(0, bottom);
        // The footer grows by adding footerBottom to its fixed 12 dp bottom padding.
        footerView.setPadding(0, dp(12), 0, dp(12) + footerBottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // This covers a first event that is not ACTION_DOWN, for example a move that arrives after
        // the list was re-laid out.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // The header branch runs only when the top row is visible. It needs either an open
                // header or a downward move, so upward moves can shrink an open header back to 0.
                if (enablePullRefresh && !pullRefreshing && getFirstVisiblePosition() == 0
                        && (getHeaderHeight() > 0 || deltaY > 0)) {
                    // For example, a 36 px downward step adds 20 px to the header. An upward step
                    // subtracts, and setHeaderHeight stops it at 0.
                    setHeaderHeight((int) (getHeaderHeight() + deltaY / OFFSET_RADIO));
                    headerHintView.setText(getHeaderHeight() > headerContentHeight ? "松开刷新数据" : "下拉刷新");
                    // This pins the list to the top so the growing header stays in view instead of
                    // scrolling.
                    setSelection(0);
                } else if (enablePullLoad && !pullLoading && getLastVisiblePosition() == getCount() - 1
                        && (footerBottom > 0 || deltaY < 0)) {
                    setFooterBottom((int) (footerBottom - deltaY / OFFSET_RADIO));
                    footerView.setText(footerBottom > pullLoadMoreDelta ? "松开载入更多" : "查看更多");
                }
                break;
            // Every action other than DOWN and MOVE, including UP and CANCEL, ends the pull and
            // resets tracking.
            default:
                lastY = -1;
                // On release, a header taller than the threshold starts a refresh and keeps that
                // height. A shorter header snaps closed.
                if (getFirstVisiblePosition() == 0 && !pullRefreshing && getHeaderHeight() > 0) {
                    if (enablePullRefresh && getHeaderHeight() > headerContentHeight) {
                        startRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                if (footerBottom > 0) {
                    // The decision is read before setFooterBottom(0) clears the value it depends
                    // on.
                    boolean load = footerBottom > pullLoadMoreDelta;
                    setFooterBottom(0);
                    if (load) {
                        startLoadMore();
                    }
                }
                break;
        }
        // Every event is still passed to ListView, so normal scrolling and clicks continue during
        // a pull.
        return super.onTouchEvent(ev);
    }
}
