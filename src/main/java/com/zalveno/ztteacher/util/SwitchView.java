/*
 * Draws a pill-shaped on/off switch and turns a tap into a request to change state, not a change.
 * With a listener set, performClick calls the six to-off methods when on, or the six to-on methods
 * when off, and leaves the state alone. The listener then calls setOpened or one of its aliases.
 * With no listener, the tap flips the state directly. Every state change goes through setOpened,
 * which redraws.
 */
package com.zalveno.ztteacher.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch. A tap does not flip it by itself: it asks the listener (to-on or to-off),
 * and the listener flips it with toggleSwitch / setChecked when it agrees. setOpened sets the
 * state without asking. The listener's two methods go by several names in the screens; each
 * screen implements one pair, and a tap calls every pair.
 */
public class SwitchView extends View {

    /**
     * All methods default to no-ops, so an implementer overrides only the pair it uses; overriding
     * more than one pair runs each of them on a single tap.
     */
    public interface OnStateChangedListener {
        default void toggleToOn(SwitchView view) {}
        default void toggleToOff(SwitchView view) {}
        default void onStateOn(SwitchView view) {}
        default void onStateOff(SwitchView view) {}
        default void onOpened(SwitchView view) {}
        default void onClosed(SwitchView view) {}
        default void onSwitchOn(SwitchView view) {}
        default void onSwitchOff(SwitchView view) {}
        default void Opened(SwitchView view) {}
        default void Closed(SwitchView view) {}
        default void onOpen(SwitchView view) {}
        default void onClose(SwitchView view) {}
    }

    private static final int COLOR_ON = Color.parseColor("#2E9E6B");
    private static final int COLOR_OFF = Color.parseColor("#CCCCCC");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean opened;
    private OnStateChangedListener listener;

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Being clickable is what routes taps into performClick.
        setClickable(true);
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.listener = listener;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
        invalidate();
    }

    public void toggleSwitch(boolean opened) {
        setOpened(opened);
    }

    public void setChecked(boolean opened) {
        setOpened(opened);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (listener != null) {
            // The branch follows the current state: an opened switch asks to go off, and a closed
            // one asks to go on.
            if (opened) {
                listener.toggleToOff(this);
                listener.onStateOff(this);
                listener.onClosed(this);
                listener.onSwitchOff(this);
                listener.Closed(this);
                listener.onClose(this);
            } else {
                listener.toggleToOn(this);
                listener.onStateOn(this);
                listener.onOpened(this);
                listener.onSwitchOn(this);
                listener.Opened(this);
                listener.onOpen(this);
            }
        } else {
            // With no listener to confirm, the switch toggles itself.
            setOpened(!opened);
        }
        return handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // The default size is 50x30 dp converted with the screen density, so density 2 gives
        // 100x60 px; resolveSize lets an exact or tighter parent limit win.
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is half the height, so the track has round ends and the knob fills its
        // height.
        float w = getWidth(), h = getHeight(), r = h / 2f;
        paint.setColor(opened ? COLOR_ON : COLOR_OFF);
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setColor(Color.WHITE);
        // The knob center sits one radius in from the right edge when on and from the left edge
        // when off; r - 2 leaves a 2 px rim of track color around it.
        canvas.drawCircle(opened ? w - r : r, r, r - 2, paint);
    }
}
