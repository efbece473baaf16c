/*
 * Wraps one title-less Dialog built from dialog_confirm, made once in the constructor and reused
 * across shows. The button handlers read confirmListener and cancelListener only at click time, so
 * listeners set after show() still take effect. The public fields give screens direct access to
 * the dialog and its buttons.
 */
package com.zalveno.ztteacher.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalveno.ztteacher.R;

/**
 * A message with 取消 / 确定. Callers show {@link #dialog} (also reachable as alertDialog) and set
 * the listeners afterwards; 确定 closes the dialog and calls ConfirmListener.ok(), 取消 closes it and
 * calls CancelListener.onCancel() if one is set.
 */
public class ConfirmDialog {

    public interface ConfirmListener {
        void ok();
    }

    public interface CancelListener {
        void onCancel();
    }

    public Dialog dialog;
    /**
     * The same Dialog instance as dialog; either name shows or dismisses it.
     */
    public Dialog alertDialog;
    public Button confirmButton;
    /**
     * The same Button as confirmButton; changing one's text changes the other.
     */
    public Button positiveButton;
    public Button cancelButton;
    private TextView messageView;
    private ConfirmListener confirmListener;
    private CancelListener cancelListener;

    public ConfirmDialog(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(context, R.layout.dialog_confirm, null);
        dialog.setContentView(view);
        alertDialog = dialog;
        messageView = (TextView) view.findViewById(R.id.dialog_confirm_message);
        confirmButton = (Button) view.findViewById(R.id.dialog_confirm_ok);
        positiveButton = confirmButton;
        cancelButton = (Button) view.findViewById(R.id.dialog_confirm_cancel);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before ok() runs, so the dialog is already closed even if the listener
                // throws. With no listener set, 确定 only closes it.
                dialog.dismiss();
                if (confirmListener != null) confirmListener.ok();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (cancelListener != null) cancelListener.onCancel();
            }
        });
    }

    /**
     * Replaces the text each time, so one instance can be reused with different messages.
     */
    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setConfirmListener(ConfirmListener listener) {
        confirmListener = listener;
    }

    /**
     * One of three setters that all store the same single confirm listener; the last one called
     * wins.
     */
    public void setListener(ConfirmListener listener) {
        setConfirmListener(listener);
    }

    public void setOnConfirmListener(ConfirmListener listener) {
        setConfirmListener(listener);
    }

    public void setCancelListener(CancelListener listener) {
        cancelListener = listener;
    }
}
