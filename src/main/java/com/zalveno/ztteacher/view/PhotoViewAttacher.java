/*
 * Adds zoom and pan to an ImageView by setting its image matrix. The matrix drawn is baseMatrix
 * followed by suppMatrix. baseMatrix fits the drawable, centred, into the padded view, and
 * suppMatrix holds the user's zoom and pan. update rebuilds baseMatrix and clears suppMatrix.
 * Touches go to a plain GestureDetector, whose double taps are handled by ImageTapListener, and to
 * a TouchGestureDetector that calls onDrag and onScale. Each of those changes suppMatrix and then
 * pulls the picture back against the view's edges. A global layout listener reruns update whenever
 * the view's size changes.
 */
package com.zalveno.ztteacher.view;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.zalveno.ztteacher.gesture.GestureCallback;
import com.zalveno.ztteacher.gesture.GestureDetectorFactory;
import com.zalveno.ztteacher.gesture.ImageTapListener;
import com.zalveno.ztteacher.gesture.TouchGestureDetector;

/**
 * 让 ImageView 里的图片可以双指缩放、拖动、双击放大，单击回调 OnPhotoTapListener。
 * 图片换了（加载完成）以后调用 update() 重新按控件大小居中显示。
 */
public class PhotoViewAttacher implements View.OnTouchListener, GestureCallback,
        ViewTreeObserver.OnGlobalLayoutListener {

    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);
    }

    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    /**
     * Zoom limits relative to the fitted picture; 1 means just the fit done by baseMatrix.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MID_SCALE = 1.75f;
    private static final float MAX_SCALE = 3.0f;

    private final ImageView imageView;
    private final Activity activity;
    private final String imageUrl;
    private final Matrix baseMatrix = new Matrix();
    /**
     * The user's zoom and pan, applied after baseMatrix. Identity shows the fitted picture.
     */
    private final Matrix suppMatrix = new Matrix();
    /**
     * Reused by getDrawMatrix, so each call overwrites the matrix returned by the previous one.
     */
    private final Matrix drawMatrix = new Matrix();
    private final float[] matrixValues = new float[9];
    /**
     * Reused by getDisplayRect, so the next call overwrites the rectangle that was returned.
     */
    private final RectF displayRect = new RectF();
    private final TouchGestureDetector scaleDragDetector;
    private final GestureDetector gestureDetector;
    private OnPhotoTapListener photoTapListener;
    private OnViewTapListener viewTapListener;
    /**
     * View size at the last refit. Both start at 0, so the first layout with a non-zero size calls
     * update.
     */
    private int lastWidth, lastHeight;

    public PhotoViewAttacher(ImageView imageView, Activity activity, String imageUrl) {
        this.imageView = imageView;
        this.activity = activity;
        this.imageUrl = imageUrl;
        imageView.setOnTouchListener(this);
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        imageView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // An attach adds the layout listener back after a detach removed it. Removing it
                // first keeps it from being registered twice.
                v.getViewTreeObserver().removeOnGlobalLayoutListener(PhotoViewAttacher.this);
                v.getViewTreeObserver().addOnGlobalLayoutListener(PhotoViewAttacher.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(PhotoViewAttacher.this);
            }
        });
        scaleDragDetector = GestureDetectorFactory.create(imageView.getContext(), this);
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener());
        gestureDetector.setOnDoubleTapListener(new ImageTapListener(this));
        // Also runs during construction. If the view has no size or no drawable yet, baseMatrix
        // stays identity until a layout or a later update fits it.
        update();
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        this.photoTapListener = listener;
    }

    public OnPhotoTapListener getOnPhotoTapListener() {
        return photoTapListener;
    }

    public OnViewTapListener getOnViewTapListener() {
        return viewTapListener;
    }

    public float getMinimumScale() {
        return MIN_SCALE;
    }

    public float getMediumScale() {
        return MID_SCALE;
    }

    public float getMaximumScale() {
        return MAX_SCALE;
    }

    public float getScale() {
        suppMatrix.getValues(matrixValues);
        // Length of the first column of suppMatrix, so this is the user's zoom alone, not counting
        // the fit. For example, a plain 2× zoom gives sqrt(4 + 0) = 2.
        return (float) Math.sqrt(matrixValues[Matrix.MSCALE_X] * matrixValues[Matrix.MSCALE_X]
                + matrixValues[Matrix.MSKEW_Y] * matrixValues[Matrix.MSKEW_Y]);
    }

    public void setScale(float scale, float focalX, float focalY, boolean animate) {
        // The requested scale is clamped to MIN_SCALE..MAX_SCALE.
        scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        // Matrix.setScale replaces suppMatrix, so any earlier pan is dropped and the zoom is
        // centred on the focal point.
        suppMatrix.setScale(scale, scale, focalX, focalY);
        checkBoundsAndApply();
    }

    /** The drawable's bounds on screen, or null when there is no drawable. */
    public RectF getDisplayRect() {
        Drawable d = imageView.getDrawable();
        if (d == null) {
            return null;
        }
        displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Mapping the drawable's own bounds through the fit and the zoom gives where it lands in
        // view coordinates.
        getDrawMatrix().mapRect(displayRect);
        return displayRect;
    }

    /** Fits the current drawable into the view again and drops any zoom. */
    public void update() {
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        Drawable d = imageView.getDrawable();
        // Padding is subtracted so the fit targets the content area.
        int vw = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int vh = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        baseMatrix.reset();
        // Without a drawable, a laid-out view or a known intrinsic size, the base stays identity.
        // For example, a 1000×500 image in a 400×400 area is scaled by 0.4 to 400×200 and moved
        // down by 100.
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, vw, vh);
            baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        // Clearing suppMatrix drops any earlier zoom and pan.
        suppMatrix.reset();
        imageView.setImageMatrix(getDrawMatrix());
    }

    private Matrix getDrawMatrix() {
        drawMatrix.set(baseMatrix);
        // postConcat applies suppMatrix after baseMatrix, so zoom and pan act in view coordinates
        // on the already fitted picture.
        drawMatrix.postConcat(suppMatrix);
        return drawMatrix;
    }

    /** Keeps the picture from being dragged away from the view's edges. */
    private void checkBoundsAndApply() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            // These bounds use the full view size, without subtracting padding.
            int vw = imageView.getWidth();
            int vh = imageView.getHeight();
            float dx = 0, dy = 0;
            // A picture no wider than the view is centred. A wider one may not show a gap at its
            // left or right edge: in a 400 px view, a rect from 50 to 850 gets dx = -50.
            if (rect.width() <= vw) {
                dx = (vw - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < vw) {
                dx = vw - rect.right;
            }
            // The vertical rule is the same: a picture no taller than the view is centred, and a
            // taller one may not show a gap above or below.
            if (rect.height() <= vh) {
                dy = (vh - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < vh) {
                dy = vh - rect.bottom;
            }
            // The correction goes into suppMatrix, so the next gesture starts from the corrected
            // position.
            suppMatrix.postTranslate(dx, dy);
        }
        imageView.setImageMatrix(getDrawMatrix());
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Without a drawable the touch is not consumed and the view and its parent handle it as
        // usual.
        if (imageView.getDrawable() == null) {
            return false;
        }
        // Both detectors see each event: taps and double taps go through the first, drags and
        // pinches through the second.
        gestureDetector.onTouchEvent(ev);
        scaleDragDetector.onTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_DOWN && v.getParent() != null) {
            // On each new touch, a parent such as a pager may intercept only while the picture is
            // at its fitted scale.
            v.getParent().requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE);
        }
        return true;
    }

    @Override
    public void onDrag(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        checkBoundsAndApply();
        // let the pager take over at the picture's left and right edges
        RectF rect = getDisplayRect();
        // Skipped during a pinch so the zoom keeps the touch. Dragging a zoomed picture until
        // rect.left reaches 0 sets atEdge and lets the parent intercept.
        if (rect != null && imageView.getParent() != null && !scaleDragDetector.isInProgress()) {
            boolean atEdge = rect.left >= 0 || rect.right <= imageView.getWidth();
            imageView.getParent().requestDisallowInterceptTouchEvent(!atEdge);
        }
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        float scale = getScale();
        // Zooming in stops at MAX_SCALE and zooming out at MIN_SCALE. Otherwise the target is
        // clamped and the factor is recomputed, so at scale 2.8 a factor of 1.2 gives 3.36,
        // clamped to 3, and applies 3/2.8 ≈ 1.07.
        if ((scale < MAX_SCALE || scaleFactor < 1f) && (scale > MIN_SCALE || scaleFactor > 1f)) {
            float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * scaleFactor));
            float factor = target / scale;
            suppMatrix.postScale(factor, factor, focusX, focusY);
            checkBoundsAndApply();
        }
    }

    @Override
    public void onGlobalLayout() {
        // Only a change of size refits, so ordinary layout passes keep the user's zoom.
        if (imageView.getWidth() != lastWidth || imageView.getHeight() != lastHeight) {
            lastWidth = imageView.getWidth();
            lastHeight = imageView.getHeight();
            update();
        }
    }
}
