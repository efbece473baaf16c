/*
 * Lets the user pick a cover from a grid of images and reports the choice by broadcast. Tapping an
 * item sends its position on the "cover.index.sendKidWorksActivity" action, then closes the
 * screen.
 */
package com.zalveno.ztteacher.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.ImageGridAdapter2;

public class KidWorksCoverActivity extends CommonActivity {
	private GridView gridView;
	private ImageGridAdapter2 coverAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kid_works_cover);
		initView();
	}

	@Override
	public void initView() {
		super.initView();
		setTitleBackOnly(getResources().getString(R.string.home_ChangeTheCover));

		gridView = (GridView) findViewById(R.id.kid_works_cover_gridview);
		// ColorDrawable(0) is a fully transparent colour, so tapped items show no selector
		// highlight.
		gridView.setSelector(new ColorDrawable(0)); 
		coverAdapter = new ImageGridAdapter2(activity);
		gridView.setAdapter(coverAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// The position goes out as a string in the "index" extra: the third item sends
				// "2", so receivers must parse it back to a number.
				intent.putExtra("index", ""+position);
				intent.setAction("cover.index.sendKidWorksActivity");
				activity.sendBroadcast(intent);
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
