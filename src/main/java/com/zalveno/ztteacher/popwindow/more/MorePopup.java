/*
 * Wraps a Dialog built from the pop_more layout and passes its four option views to the caller's
 * listeners. The views are looked up once in the constructor, so the setters work at any time
 * after construction, before or after show(). Nothing here closes the menu on a tap, so a listener
 * that wants it gone calls dismiss().
 */
package com.zalveno.ztteacher.popwindow.more;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zalveno.ztteacher.R;

/**
 * 班级圈右上角的"发布"菜单：发布动态、拍照、相册、小视频。
 * 各项的点击由调用方设置（set*Listener），show() 弹出，dismiss() 关闭。
 */
public class MorePopup {

    private final Dialog dialog;
    private final View shareView;
    private final View cameraView;
    private final View albumView;
    private final View videoView;

    public MorePopup(Activity activity) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.pop_more);
        // A touch outside the menu closes it without calling any listener.
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Places the window, sized to its content, at the top-right corner of the screen, and
            // the transparent background lets the layout's own shape show.
            window.setGravity(Gravity.TOP | Gravity.RIGHT);
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        shareView = dialog.findViewById(R.id.more_share);
        cameraView = dialog.findViewById(R.id.more_camera);
        albumView = dialog.findViewById(R.id.more_album);
        videoView = dialog.findViewById(R.id.more_video);
    }

    /**
     * Replaces any listener set before; a null listener leaves the row with no click handling.
     */
    public void setShareListener(View.OnClickListener listener) {
        shareView.setOnClickListener(listener);
    }

    public void setCameraListener(View.OnClickListener listener) {
        cameraView.setOnClickListener(listener);
    }

    public void setAlbumListener(View.OnClickListener listener) {
        albumView.setOnClickListener(listener);
    }

    public void setVideoListener(View.OnClickListener listener) {
        videoView.setOnClickListener(listener);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
