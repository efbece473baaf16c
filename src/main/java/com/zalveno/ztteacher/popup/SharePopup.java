package com.zalveno.ztteacher.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.zalveno.ztteacher.R;

/**
 * 分享弹框: a bottom popup listing the share targets (WeChat friend, Moments, QQ, QZone, Weibo).
 * Every row's click goes to the caller's listener, which tells the rows apart by view id and
 * dismisses the popup itself. While the popup shows, the activity's window is dimmed; any
 * dismissal restores it.
 */
public class SharePopup extends PopupWindow {

    private Activity activity;

    public SharePopup(Activity activity, View.OnClickListener listener) {
        this(activity, listener, null, false);
    }

    /**
     * @param fromPage the detail page that opens the popup ("news", "homework", "notify",
     *                 "kidworks"), null from lists. A detail page adds the read-count row, except
     *                 kid works, whose page shows no read information.
     * @param ownPost  the user posted the item: adds the update and delete rows.
     */
    public SharePopup(Context context, View.OnClickListener listener, String fromPage, boolean ownPost) {
        super(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.popup_share, null);
        int[] ids = {R.id.share_wechat, R.id.share_wechat_circle, R.id.share_qq, R.id.share_qqzone,
                R.id.share_sina, R.id.rl_read_count, R.id.rl_read_update, R.id.rl_read_delete};
        for (int id : ids) {
            view.findViewById(id).setOnClickListener(listener);
        }
        boolean readCount = fromPage != null && !"kidworks".equals(fromPage);
        view.findViewById(R.id.rl_read_count).setVisibility(readCount ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.rl_read_update).setVisibility(ownPost ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.rl_read_delete).setVisibility(ownPost ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.share_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setFocusable(true);
        setOutsideTouchable(true);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(activity, 1f);
            }
        });
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        setBackgroundAlpha(activity, 0.5f);
    }

    /**
     * Sets the alpha of the activity's window: below 1 dims the screen behind the popup.
     */
    public void setBackgroundAlpha(Activity activity, float alpha) {
        if (activity == null) {
            return;
        }
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = alpha;
        activity.getWindow().setAttributes(params);
    }
}
