// Stand-in for the camera SDK's LCOpenSDK_PlayWindow (com.lorreno.opensdk: a vendor live-video SDK with native code and a vendor account, not served): no camera stream; a plain black video surface in the container that plays for a token the backend stand-in issued while the school's camera service runs ("lc-token-<service end yyyy-MM-dd>"): it reports onPlayBegan, then onPlayerTime (epoch seconds) every second; any other token, an expired one or no device gets onPlayerResult with an error code and no picture. Taps, pinches and drags become the SDK's window callbacks, with doScale/doTranslate moving the picture.
package com.lorreno.opensdk.media;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lorreno.opensdk.listener.LCOpenSDK_EventListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LCOpenSDK_PlayWindow {
    private static final String TOKEN_PREFIX = "lc-token-";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ViewGroup container;
    private View surface;
    private int winIndex;
    private LCOpenSDK_EventListener listener;
    private boolean playing;
    private float scale = 1f;
    private boolean slipping;
    private LCOpenSDK_EventListener.Direction slipDirection;
    private float slipDx, slipDy;

    public LCOpenSDK_PlayWindow() {
    }

    /** Puts the video surface into the container. */
    public void initPlayWindow(Context context, ViewGroup container, int winIndex) {
        this.container = container;
        this.winIndex = winIndex;
        surface = new View(context);
        surface.setBackgroundColor(Color.BLACK);
        container.addView(surface, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setWindowListener(LCOpenSDK_EventListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the live stream of the device's channel: the window reports, on the main thread, onPlayBegan and then the
     * stream's time each second; a refused token or device gets onPlayerResult(win, "401" or "404", 0). Returns 0.
     */
    public int playRtspReal(String token, final String deviceId, int channel, int quality) {
        final String refused = !serviceRuns(token) ? "401" : (deviceId == null || deviceId.length() == 0 ? "404" : null);
        playing = refused == null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (refused != null) {
                    listener.onPlayerResult(winIndex, refused, 0);
                } else if (playing) {
                    listener.onPlayBegan(winIndex);
                    mainHandler.postDelayed(clock, 1000);
                }
            }
        });
        return 0;
    }

    private final Runnable clock = new Runnable() {
        @Override
        public void run() {
            if (playing && listener != null) {
                listener.onPlayerTime(winIndex, System.currentTimeMillis() / 1000);
                mainHandler.postDelayed(this, 1000);
            }
        }
    };

    /** A token of the backend stand-in whose service end date (inclusive) is today or later. */
    private static boolean serviceRuns(String token) {
        if (token == null || !token.startsWith(TOKEN_PREFIX)) {
            return false;
        }
        try {
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            day.setLenient(false);
            Date end = day.parse(token.substring(TOKEN_PREFIX.length()));
            return day.format(new Date()).compareTo(day.format(end)) <= 0;
        } catch (ParseException e) {
            return false;
        }
    }

    public int stopRtspReal() {
        mainHandler.removeCallbacks(clock);
        if (playing) {
            playing = false;
            if (listener != null) {
                listener.onPlayFinished(winIndex);
            }
        }
        return 0;
    }

    public int stopAudio() {
        return 0;
    }

    public int stopRecord() {
        return 0;
    }

    public void uninitPlayWindow() {
        if (container != null && surface != null) {
            container.removeView(surface);
        }
        surface = null;
    }

    public void doScale(float scale) {
        this.scale = Math.max(1f, this.scale * scale);
        if (surface != null) {
            surface.setScaleX(this.scale);
            surface.setScaleY(this.scale);
        }
    }

    public void doTranslate(float dx, float dy) {
        if (surface != null) {
            surface.setTranslationX(surface.getTranslationX() - dx);
            surface.setTranslationY(surface.getTranslationY() - dy);
        }
    }

    /** Tap, double tap, pinch and drag on the surface go to the window listener. */
    public void openTouchListener() {
        if (surface == null) {
            return;
        }
        final Context context = surface.getContext();
        final GestureDetector gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) listener.onControlClick(winIndex, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null) listener.onWindowDBClick(winIndex, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (listener == null) return false;
                LCOpenSDK_EventListener.Direction dir = Math.abs(dx) > Math.abs(dy)
                        ? (dx > 0 ? LCOpenSDK_EventListener.Direction.Left : LCOpenSDK_EventListener.Direction.Right)
                        : (dy > 0 ? LCOpenSDK_EventListener.Direction.Up : LCOpenSDK_EventListener.Direction.Down);
                if (!slipping) {
                    slipping = true;
                    listener.onSlipBegin(winIndex, dir, dx, dy);
                } else {
                    listener.onSlipping(winIndex, dir, dx, dy, e2.getX(), e2.getY());
                }
                slipDirection = dir;
                slipDx = dx;
                slipDy = dy;
                return true;
            }
        });
        final ScaleGestureDetector pinch = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        if (listener != null) listener.onZoomBegin(winIndex);
                        return true;
                    }

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        if (listener != null) listener.onZooming(winIndex, detector.getScaleFactor());
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        if (listener != null) {
                            listener.onZoomEnd(winIndex, scale > 1f
                                    ? LCOpenSDK_EventListener.ZoomType.ZOOM_IN : LCOpenSDK_EventListener.ZoomType.ZOOM_OUT);
                        }
                    }
                });
        surface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                pinch.onTouchEvent(event);
                if (!pinch.isInProgress()) {
                    gestures.onTouchEvent(event);
                }
                int action = event.getActionMasked();
                if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && slipping) {
                    slipping = false;
                    if (listener != null) listener.onSlipEnd(winIndex, slipDirection, slipDx, slipDy);
                }
                return true;
            }
        });
    }
}
