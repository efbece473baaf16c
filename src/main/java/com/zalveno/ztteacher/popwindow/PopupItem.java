package com.zalveno.ztteacher.popwindow;

/**
 * 底部弹出菜单的一项：文字、样式（普通 / 取消）和点击回调
 */
public class PopupItem {

    public enum ItemStyle {
        Normal, Cancel
    }

    /** The same two styles under the name some screens use. */
    public static final class Style {
        public static final ItemStyle Normal = ItemStyle.Normal;
        public static final ItemStyle Cancel = ItemStyle.Cancel;

        private Style() {
        }
    }

    /**
     * The menu calls onItemClick(); screens implement it under that name or as onClick().
     */
    public interface ItemClickListener {
        default void onItemClick() {
            onClick();
        }

        default void onClick() {
        }
    }

    private final String text;
    private final ItemStyle style;
    private final ItemClickListener listener;

    public PopupItem(String text, ItemStyle style) {
        this(text, style, null);
    }

    public PopupItem(String text, ItemStyle style, ItemClickListener listener) {
        this.text = text;
        this.style = style;
        this.listener = listener;
    }

    public String getText() {
        return text;
    }

    public ItemStyle getStyle() {
        return style;
    }

    public ItemClickListener getListener() {
        return listener;
    }
}
