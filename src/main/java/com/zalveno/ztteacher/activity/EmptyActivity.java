/*
 * Shows a titled "详情" screen whose only content is a not-yet-available notice, inflated from a
 * ViewStub as soon as the view is set up.
 */
package com.zalveno.ztteacher.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.zalveno.ztteacher.R;

public class EmptyActivity extends CommonActivity {
    private View emptyView;
    private ViewStub emptyStub;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        // initEvents runs before initView here, so nothing in initEvents can use the views found
        // in initView.
        initData();
        initEvents();
        initView();
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly("详情");
        emptyStub = (ViewStub) findViewById(R.id.emptyView);
        showEmptyView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    private void showEmptyView() {
        // A ViewStub can be inflated only once, so the inflated view is cached in emptyView and
        // reused on later calls.
        if (emptyView == null) {
            emptyView = emptyStub.inflate();
            TextView emptyText = (TextView) findViewById(R.id.empty_text);
            emptyText.setText("功能尚未开放，敬请期待");
        }
        emptyView.setVisibility(View.VISIBLE);
    }

    private void hideEmptyView() {
        // Inflates the stub if needed so there is a view to hide; a view first inflated here has
        // no notice text set.
        if (emptyView == null) {
            emptyView = emptyStub.inflate();
        }
        emptyView.setVisibility(View.GONE);
    }

}
