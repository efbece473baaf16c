/*
 * Shows one bitmap from BitmapUtil.thumbnails at the position given by the "ID" extra (0 when
 * absent). Tapping the image closes the screen.
 */
package com.zalveno.ztteacher.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.util.BitmapUtil;

/**
 * 预览发布页里选中的第 ID 张照片（BitmapUtil.thumbnails），点图片返回
 */
public class PhotoActivity extends CommonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        setTitleBackOnly(getResources().getString(R.string.home_PhotoPreview));
        int index = getIntent().getIntExtra("ID", 0);
        ImageView imageView = (ImageView) findViewById(R.id.photo_image);
        // An index outside the list leaves the image view empty instead of throwing.
        if (index >= 0 && index < BitmapUtil.thumbnails.size()) {
            Bitmap bitmap = BitmapUtil.thumbnails.get(index);
            imageView.setImageBitmap(bitmap);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
