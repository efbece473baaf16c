/*
 * Turns single and double taps on a PhotoViewAttacher's image into callbacks and zoom steps. A
 * confirmed single tap inside the displayed image rectangle goes to the photo-tap listener as
 * fractions of that rectangle, and other single taps go to the view-tap listener in view pixels. A
 * double tap moves the zoom through medium, maximum and minimum scale, animated around the tap
 * point.
 */
package com.zalveno.ztteacher.gesture;

import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.zalveno.ztteacher.view.PhotoViewAttacher;

public class ImageTapListener implements GestureDetector.OnDoubleTapListener {
    private PhotoViewAttacher photoViewAttacher;

    public ImageTapListener(PhotoViewAttacher attacher) {
        this.setPhotoView(attacher);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (photoViewAttacher == null) return false;

        ImageView imageView = photoViewAttacher.getImageView();
        if (photoViewAttacher.getOnPhotoTapListener() != null) {
            final RectF displayRect = photoViewAttacher.getDisplayRect();
            if (null != displayRect) {
                final float x = e.getX(), y = e.getY();

                // Check to see if the user tapped on the photo
                if (displayRect.contains(x, y)) {
                    // The position is converted to fractions of the image. Example: x 150 on a
                    // rect with left 100 and width 200 gives (150 - 100) / 200 = 0.25.
                    float xResult = (x - displayRect.left) / displayRect.width();
                    float yResult = (y - displayRect.top) / displayRect.height();

                    photoViewAttacher.getOnPhotoTapListener().onPhotoTap(imageView, xResult, yResult);
                    // Returning here skips the view-tap listener, so a tap on the photo reaches
                    // only the photo listener.
                    return true;
                }
            }
        }
        // Reached when there is no photo listener, no display rect, or the tap fell outside it.
        // Coordinates here are raw view pixels, and false is returned even after notifying.
        if (photoViewAttacher.getOnViewTapListener() != null) {
            photoViewAttacher.getOnViewTapListener().onViewTap(imageView, e.getX(), e.getY());
        }

        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent ev) {
        if (photoViewAttacher == null)
            return false;

        try {
            float scale = photoViewAttacher.getScale();
            float x = ev.getX();
            float y = ev.getY();

            // Zoom cycle: below medium goes to medium, from medium up to just under maximum goes
            // to maximum, and at or above maximum goes back to minimum.
            if (scale < photoViewAttacher.getMediumScale()) {
                photoViewAttacher.setScale(photoViewAttacher.getMediumScale(), x, y, true);
            } else if (scale >= photoViewAttacher.getMediumScale() &&
                    scale < photoViewAttacher.getMaximumScale()) {
                photoViewAttacher.setScale(photoViewAttacher.getMaximumScale(), x, y, true);
            } else {
                photoViewAttacher.setScale(photoViewAttacher.getMinimumScale(), x, y, true);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // ignored
        }

        // The double tap is claimed even when setScale threw and the exception was swallowed.
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    public void setPhotoView(PhotoViewAttacher photoViewAttacher) {
        this.photoViewAttacher = photoViewAttacher;
    }
}
