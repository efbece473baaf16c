/*
 * Builds the update prompt as a title-less dialog from the dialog_update layout. Its five views
 * are package-visible final fields, so UpdateManager fills in their text, visibility and click
 * handlers directly.
 */
package com.zalveno.ztteacher.update;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalveno.ztteacher.R;

/** The new-version dialog: title, notes, download progress, 以后再说 / 立即更新. */
public class UpdateDialog extends Dialog {
    final TextView titleView;
    final TextView messageView;
    final ProgressBar progressBar;
    final Button laterButton;
    final Button downloadButton;

    public UpdateDialog(Context context) {
        super(context);
        // requestWindowFeature has to run before setContentView, because the platform rejects
        // window features once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(context, R.layout.dialog_update, null);
        setContentView(view);
        titleView = (TextView) view.findViewById(R.id.dialog_update_title);
        messageView = (TextView) view.findViewById(R.id.dialog_update_message);
        progressBar = (ProgressBar) view.findViewById(R.id.dialog_update_progress);
        laterButton = (Button) view.findViewById(R.id.dialog_update_later);
        downloadButton = (Button) view.findViewById(R.id.dialog_update_download);
    }
}
