/*
 * Builds a title-less Dialog from dialog_builder through chained setters. builder(), create() or
 * init() must come first: it creates the Dialog and finds its views, and every setter and show()
 * use those fields, throwing NullPointerException if it was skipped. Calling a start method again
 * replaces the Dialog and views, so earlier settings are lost. The title and each button are made
 * visible only by their setter.
 */
package com.zalveno.ztteacher.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalveno.ztteacher.R;

/**
 * Chained dialog: new DialogBuilder(ctx).builder().setTitle(..).setMessage(..)
 * .setPositiveButton(text, listener).setNegativeButton(text, listener).show().
 * A button runs its listener and closes the dialog. builder(), create() and init() are the
 * same start call under the names the screens use.
 */
public class DialogBuilder {
    private final Context context;
    private Dialog dialog;
    private TextView titleView;
    private TextView messageView;
    private Button positiveButton;
    private Button negativeButton;

    public DialogBuilder(Context context) {
        this.context = context;
    }

    /**
     * Returns this so the setters can be chained straight after.
     */
    public DialogBuilder builder() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(context, R.layout.dialog_builder, null);
        dialog.setContentView(view);
        titleView = (TextView) view.findViewById(R.id.dialog_builder_title);
        messageView = (TextView) view.findViewById(R.id.dialog_builder_message);
        positiveButton = (Button) view.findViewById(R.id.dialog_builder_positive);
        negativeButton = (Button) view.findViewById(R.id.dialog_builder_negative);
        return this;
    }

    public DialogBuilder create() {
        return builder();
    }

    public DialogBuilder init() {
        return builder();
    }

    public DialogBuilder setTitle(String title) {
        titleView.setText(title);
        // Only this call makes the title visible; without it the title view keeps its layout
        // visibility.
        titleView.setVisibility(View.VISIBLE);
        return this;
    }

    public DialogBuilder setMessage(String message) {
        messageView.setText(message);
        return this;
    }

    public DialogBuilder setMsg(String message) {
        return setMessage(message);
    }

    /** A longer text, left-aligned. */
    public DialogBuilder setDetailMessage(String message) {
        // The gravity is changed before the text is set; the plain setMessage leaves the layout's
        // alignment as it is.
        messageView.setGravity(Gravity.LEFT);
        return setMessage(message);
    }

    public DialogBuilder setPositiveButton(String text, final View.OnClickListener listener) {
        return setButton(positiveButton, text, listener);
    }

    public DialogBuilder setNegativeButton(String text, final View.OnClickListener listener) {
        return setButton(negativeButton, text, listener);
    }

    /**
     * Both buttons share this path: label, show and click handler.
     */
    private DialogBuilder setButton(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller's listener runs first and the dialog is dismissed afterwards. A null
                // listener just closes the dialog.
                if (listener != null) listener.onClick(v);
                dialog.dismiss();
            }
        });
        return this;
    }

    public void show() {
        dialog.show();
    }
}
