// Stand-in for youth Banner 1.4's Banner (com.youth.banner 1.4 is not served; 2.x is androidx): a support ViewPager of images with circle indicators, auto-play and slide clicks.
package com.youth.banner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class Banner extends FrameLayout {
    /** BannerConfig.NOT_INDICATOR / CIRCLE_INDICATOR */
    private static final int NOT_INDICATOR = 0;
    /** BannerConfig.LEFT / CENTER / RIGHT */
    private static final int LEFT = 5;
    private static final int RIGHT = 7;

    private final ViewPager pager;
    private final LinearLayout indicators;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Object> images = new ArrayList<>();
    private com.youth.banner.loader.ImageLoader imageLoader;
    private com.youth.banner.listener.OnBannerListener listener;
    private int style = 1;
    private boolean autoPlay = true;
    private int delayTime = 2000;

    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            if (images.size() > 1 && autoPlay) {
                // From the last slide this scrolls back across every slide to the first, since
                // with 3 images (2 + 1) % 3 = 0. The library instead pads its pages so that play
                // keeps moving forward in an endless loop.
                pager.setCurrentItem((pager.getCurrentItem() + 1) % images.size(), true);
                handler.postDelayed(this, delayTime);
            }
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Banner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicators = new LinearLayout(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = dp(8);
        addView(indicators, lp);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markIndicator(position);
            }
        });
    }

    /** 1 = circle indicator, 0 = none */
    public Banner setBannerStyle(int bannerStyle) {
        style = bannerStyle;
        return this;
    }

    public Banner setImageLoader(com.youth.banner.loader.ImageLoader loader) {
        imageLoader = loader;
        return this;
    }

    public Banner setBannerAnimation(Class<? extends ViewPager.PageTransformer> transformer) {
        try {
            pager.setPageTransformer(true, transformer.newInstance());
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("cannot create " + transformer, e);
        }
        return this;
    }

    public Banner isAutoPlay(boolean isAutoPlay) {
        autoPlay = isAutoPlay;
        return this;
    }

    /** delay in ms */
    public Banner setDelayTime(int delay) {
        delayTime = delay;
        return this;
    }

    /** 5 left, 6 centre, 7 right */
    public Banner setIndicatorGravity(int gravity) {
        LayoutParams lp = (LayoutParams) indicators.getLayoutParams();
        lp.gravity = Gravity.BOTTOM | (gravity == LEFT ? Gravity.LEFT : gravity == RIGHT ? Gravity.RIGHT
                : Gravity.CENTER_HORIZONTAL);
        indicators.setLayoutParams(lp);
        return this;
    }

    public Banner setOnBannerListener(com.youth.banner.listener.OnBannerListener l) {
        listener = l;
        return this;
    }

    public Banner setImages(List<?> imageUrls) {
        images.clear();
        if (imageUrls != null) {
            images.addAll(imageUrls);
        }
        return this;
    }

    /** Builds the slides and indicators from the images and starts auto-play. */
    public Banner start() {
        handler.removeCallbacks(advance);
        pager.setAdapter(new SlideAdapter());
        indicators.removeAllViews();
        // Any style other than 0 gets plain circle dots here. The library's BannerConfig also has
        // number and title styles (2 to 5), which draw other indicators.
        indicators.setVisibility(style == NOT_INDICATOR || images.size() < 2 ? GONE : VISIBLE);
        for (int i = 0; i < images.size(); i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(8), dp(8));
            lp.leftMargin = lp.rightMargin = dp(3);
            indicators.addView(dot, lp);
        }
        markIndicator(0);
        if (autoPlay && images.size() > 1) {
            handler.postDelayed(advance, delayTime);
        }
        return this;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (autoPlay) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                handler.removeCallbacks(advance);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                handler.removeCallbacks(advance);
                handler.postDelayed(advance, delayTime);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(advance);
        super.onDetachedFromWindow();
    }

    private void markIndicator(int selected) {
        for (int i = 0; i < indicators.getChildCount(); i++) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(i == selected ? Color.WHITE : 0x88888888);
            indicators.getChildAt(i).setBackground(circle);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private class SlideAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView view = new ImageView(getContext());
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (imageLoader != null) {
                // Each slide's image is loaded again whenever the pager re-creates it, and is
                // never loaded if no loader was set. The library's 1.4 banner also builds extra
                // wrap-around pages that this adapter does not have.
                imageLoader.displayImage(getContext(), images.get(position), view);
            }
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.OnBannerClick(position);
                    }
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
