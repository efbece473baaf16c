package com.zalveno.ztteacher.fragment.news.nineimage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.e.a.b.c_2;
import com.e.a.b.d_2;
import com.zalveno.ztteacher.R;

import java.util.List;

/**
 * Nine-grid of pictures (a teacher's album on the personal page): up to nine images, three to a
 * row, loaded by URL.
 */
public class MultiNineView extends LinearLayout {
    private static final int MAX_COUNT = 9;
    private static final int COLUMNS = 3;

    private final d_2 imageLoader = d_2.a();
    private final c_2 imageOptions = new c_2.a_2().b(R.mipmap.default_photo)
            .c(R.mipmap.default_photo).d(R.mipmap.default_photo).b(true).d(true).d();

    public MultiNineView(Context context) {
        this(context, null);
    }

    public MultiNineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Shows the given pictures in place of the ones shown before; an empty list leaves the grid
     * empty.
     */
    public void setImages(List<String> urls) {
        removeAllViews();
        if (urls == null) {
            return;
        }
        int count = Math.min(urls.size(), MAX_COUNT);
        int size = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        LinearLayout row = null;
        for (int i = 0; i < count; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(2, 2, 2, 2);
            row.addView(imageView, new LayoutParams(size, size));
            imageLoader.a(urls.get(i), imageView, imageOptions);
        }
    }
}
