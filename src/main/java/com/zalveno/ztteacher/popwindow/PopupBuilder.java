/*
 * Builds a Dialog anchored at the bottom of the screen whose content is a column of text rows made
 * in code, one row per PopupItem. The Builder collects the items in order. build() creates the
 * dialog and all its rows at once, so items added after that do not appear. show, dismiss and
 * isShowing pass straight to that one dialog, which is also what each row's click closes.
 */
package com.zalveno.ztteacher.popwindow;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 从底部弹出的选项菜单（拍照 / 相册 / 取消 …）。
 * new PopupBuilder.Builder(activity).setStyle(PopUp).addItem(...).build().show()
 * 点任何一项都先关闭菜单，再调用该项的回调；"取消"样式的项排在最下面。
 */
public class PopupBuilder {

    public enum PopupStyle {
        PopUp
    }

    private final Dialog dialog;

    private PopupBuilder(Builder builder) {
        Context context = builder.context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.parseColor("#EEEEEE"));

        // Cancel-style items are held back and added after all the others. Each group keeps the
        // order its items were added in, and an item with any other style, including null, counts
        // as normal.
        List<PopupItem> cancelItems = new ArrayList<PopupItem>();
        for (PopupItem item : builder.items) {
            if (item.getStyle() == PopupItem.ItemStyle.Cancel) {
                cancelItems.add(item);
            } else {
                root.addView(createRow(context, item, Color.parseColor("#333333"), 1));
            }
        }
        for (PopupItem item : cancelItems) {
            // Cancel rows get a lighter text colour and an 8 dp top margin instead of 1 dp, so a
            // wider strip of the grey background separates them from the other rows.
            root.addView(createRow(context, item, Color.parseColor("#999999"), 8));
        }

        dialog.setContentView(root);
        // A touch outside the rows closes the dialog without calling any item's listener.
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent window background lets the grey column and its white rows show as
            // drawn.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    private TextView createRow(Context context, final PopupItem item, int textColor, int topMarginDp) {
        TextView row = new TextView(context);
        row.setText(item.getText());
        row.setTextColor(textColor);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setGravity(Gravity.CENTER);
        row.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 50));
        lp.topMargin = dp(context, topMarginDp);
        row.setLayoutParams(lp);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the callback runs, so anything the callback opens
                // appears with the menu already gone. An item with a null listener just closes the
                // menu.
                dialog.dismiss();
                if (item.getListener() != null) {
                    item.getListener().onItemClick();
                }
            }
        });
        return row;
    }

    private static int dp(Context context, int dp) {
        // Rounds dp to pixels: at density 3.0, 50 dp gives 150 px; at density 1.5, 1 dp gives
        // (int)(1.5 + 0.5) = 2 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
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

    public static class Builder {
        private final Context context;
        private PopupStyle style = PopupStyle.PopUp;
        private final List<PopupItem> items = new ArrayList<PopupItem>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setStyle(PopupStyle style) {
            this.style = style;
            return this;
        }

        public Builder addItem(PopupItem item) {
            items.add(item);
            return this;
        }

        public PopupBuilder build() {
            return new PopupBuilder(this);
        }

        /** Same as {@link #build()}. */
        public PopupBuilder create() {
            return build();
        }
    }
}
