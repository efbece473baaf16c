/*
 * An overlay view rather than a Dialog: a vertical, centred stack of a spinning ProgressBar above
 * a white message line. It shows and hides itself by switching its own visibility between VISIBLE
 * and GONE.
 */
package com.zalveno.ztteacher.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 放在直播画面上的加载提示：setStart(文字) 显示转圈和文字，setStop() / dismiss() 隐藏
 */
public class LorreNoProgressDialog extends LinearLayout {

    private TextView messageView;

    public LorreNoProgressDialog(Context context) {
        super(context);
        init(context);
    }

    public LorreNoProgressDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        addView(new ProgressBar(context));
        messageView = new TextView(context);
        messageView.setTextColor(Color.WHITE);
        messageView.setGravity(Gravity.CENTER);
        addView(messageView);
        // Starts hidden, so nothing shows until setStart is called.
        setVisibility(GONE);
    }

    public void setStart(String message) {
        // Setting the text before showing the view means an old message is never seen.
        messageView.setText(message);
        setVisibility(VISIBLE);
    }

    public void setStop() {
        setVisibility(GONE);
    }

    public void dismiss() {
        // Only hides the view; it stays in its parent and can be started again.
        setStop();
    }
}
