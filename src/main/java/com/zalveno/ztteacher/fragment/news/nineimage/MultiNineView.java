/*
 * Builds a vertical stack of horizontal rows of square image cells, and has the Universal Image
 * Loader singleton fetch each cell's URL. Each call to setImages throws away the previous rows and
 * cells and builds new ones, so no views are reused between calls.
 */
package com.zalveno.ztteacher.fragment.news.nineimage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.R;

import java.util.List;

/**
 * Nine-grid of pictures (a teacher's album on the personal page): up to nine images, three to a
 * row, loaded by URL.
 */
public class MultiNineView extends LinearLayout {
    private static final int MAX_COUNT = 9;
    private static final int COLUMNS = 3;

    private final ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Every cell shows default_photo while loading, for a null or empty URL and when loading
     * fails, and keeps loaded images in both the memory and the disk cache.
     */
    private final DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.default_photo)
            .showImageForEmptyUri(R.mipmap.default_photo).showImageOnFail(R.mipmap.default_photo).cacheInMemory(true).cacheOnDisk(true).build();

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
        // The old rows are removed first, so a null list also clears whatever was shown.
        removeAllViews();
        if (urls == null) {
            return;
        }
        // Only the first nine URLs are used: 12 URLs give 9 cells in three full rows, and 4 URLs
        // give a row of three and a row of one.
        int count = Math.min(urls.size(), MAX_COUNT);
        // The cell side is a third of the screen width, not of this view's own width: a 1080 px
        // wide screen gives 360 px squares.
        int size = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        LinearLayout row = null;
        for (int i = 0; i < count; i++) {
            // A new row starts at i = 0, 3 and 6, and i = 0 always creates one, so row is set
            // before the first cell is added.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(2, 2, 2, 2);
            row.addView(imageView, new LayoutParams(size, size));
            imageLoader.displayImage(urls.get(i), imageView, imageOptions);
        }
    }
}
