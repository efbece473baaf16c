/*
 * Shows a title-less Dialog holding the dialog_loading layout, with its message set once at
 * construction. The nested builder only collects the message and cancelable flag, then applies the
 * flag in create(). It must be built through create() to get that flag.
 */
package com.zalveno.ztteacher.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zalveno.ztteacher.R;

/**
 * A spinner with a message:
 * new LoadingDialog.LoadingDialogBuilder(ctx).setMessage(..).setCancelable(false).create().show().
 */
public class LoadingDialog extends Dialog {

    /**
     * The message is fixed here; no setter changes it once the dialog exists.
     */
    public LoadingDialog(Context context, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(context, R.layout.dialog_loading, null);
        ((TextView) view.findViewById(R.id.dialog_loading_message)).setText(message);
        setContentView(view);
    }

    public static class LoadingDialogBuilder {
        private final Context context;
        private String message;
        /**
         * Defaults to cancelable, so without setCancelable(false) the back key and an outside tap
         * both close the spinner.
         */
        private boolean cancelable = true;

        public LoadingDialogBuilder(Context context) {
            this.context = context;
        }

        public LoadingDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public LoadingDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public LoadingDialog create() {
            // A null message reaches setText as null, which shows an empty line.
            LoadingDialog dialog = new LoadingDialog(context, message);
            dialog.setCancelable(cancelable);
            // One flag drives both the back key and an outside touch.
            dialog.setCanceledOnTouchOutside(cancelable);
            return dialog;
        }
    }
}
