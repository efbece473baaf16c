/*
 * Shows a grid of news cover images. Tapping one sends its position in the "index" extra with the
 * cover.index.commonNewsFragment action, then finishes the activity.
 */
package com.zalveno.ztteacher.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.ImageGridAdapter2;

/**
 * 更换资讯封面
 *
 */
public class CommonNewsCoverActivity extends CommonActivity {

    private GridView coverGrid;
    private ImageGridAdapter2 coverAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_cover);
        // Calls initView alone; this screen uses no preference values.
        initView();
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly(getResources().getString(R.string.home_ChangeTheCover));
        coverGrid = (GridView) findViewById(R.id.news_cover_gridview);
        // A transparent selector keeps cells from showing a pressed highlight.
        coverGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        coverAdapter = new ImageGridAdapter2(activity);
        coverGrid.setAdapter(coverAdapter);
        coverGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                System.out.println("更换封面position++++++++++++++++++++"+position);
                Intent intent=new Intent();
                // The index travels as a string built from the position, e.g. position 0 is sent
                // as "0"; a receiver has to parse it back into a number.
                intent.putExtra("index",""+position);
                intent.setAction("cover.index.commonNewsFragment");
                CommonNewsCoverActivity.this.activity.sendBroadcast(intent);
                // Finishing right after sending returns the user to the screen that opened the
                // picker.
                finish();
            }
        });

    }

    @Override
    public void initEvents() {
        super.initEvents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
