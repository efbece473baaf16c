/*
 * Draws the 27 index letters in equal slices of the view's height and maps a touch's y position to
 * one slice. A move onto a new slice updates the highlight, the listener and the popup once. Up or
 * cancel resets the highlight to none and hides the popup.
 */
package com.zalveno.ztteacher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 通讯录右侧的字母索引条 A-Z、#。手指按到某个字母时回调 onTouchingLetterChanged，
 * 并在 setTextView 给的浮动提示里显示该字母，抬起手指后提示隐藏。
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String letter);
    }

    public static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private OnTouchingLetterChangedListener listener;
    private TextView textView;
    /**
     * Index into LETTERS of the highlighted letter, -1 while no finger is down.
     */
    private int chosen = -1;
    private final Paint paint = new Paint();

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        if (height == 0) {
            return;
        }
        // Each letter gets an equal slice, so a 540 px bar gives 20 px per letter.
        float cell = height / (float) LETTERS.length;
        paint.setAntiAlias(true);
        // The text size is 80% of the slice height or of the width, whichever is smaller, so
        // letters fit both ways.
        paint.setTextSize(Math.min(cell * 0.8f, width * 0.8f));
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == chosen ? Color.parseColor("#2E9E6B") : Color.parseColor("#666666"));
            paint.setFakeBoldText(i == chosen);
            float x = width / 2f - paint.measureText(LETTERS[i]) / 2f;
            // Each baseline sits 80% of the way down its slice.
            float y = cell * i + cell * 0.8f;
            canvas.drawText(LETTERS[i], x, y, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int height = getHeight();
        // y 105 in a 540 px bar gives (int)(105 / 540 × 27) = 5, the letter F. A touch below the
        // bar gives an index past 26, which the check below ignores.
        int index = height > 0 ? (int) (event.getY() / height * LETTERS.length) : -1;
        switch (event.getAction()) {
            // Lifting or cancelling clears the highlight and hides the popup without calling the
            // listener.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                chosen = -1;
                if (textView != null) {
                    textView.setVisibility(View.INVISIBLE);
                }
                invalidate();
                break;
            default:
                // Only a change of slice fires the listener, so holding still on one letter
                // reports it once.
                if (index != chosen && index >= 0 && index < LETTERS.length) {
                    chosen = index;
                    if (listener != null) {
                        listener.onTouchingLetterChanged(LETTERS[index]);
                    }
                    if (textView != null) {
                        textView.setText(LETTERS[index]);
                        textView.setVisibility(View.VISIBLE);
                    }
                    invalidate();
                }
                break;
        }
        // Always consumes the event, so the bar keeps getting the rest of the gesture.
        return true;
    }
}
