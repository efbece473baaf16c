/*
 * Backs a grid of GridItem thumbnails where tapping a thumbnail toggles its selection. getView
 * binds a recycled cell and asks BitmapCache to load the thumbnail, and imageCallback draws the
 * result only if the cell still belongs to that image. The click listener keeps item.isSelected,
 * selectedCount and selectedItems in step and reports each new count to the SelectionListener.
 * Once selectedCount plus BitmapUtil.selectedBitmaps.size() reaches 30, only deselection is
 * accepted, and a refused tap sends a what=0 message to the handler given to the constructor.
 */
package com.zalveno.ztteacher.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.util.BitmapCache;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.view.GridItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageGridAdapter3 extends BaseAdapter {
    /**
     * 选中的的监听回调.
     */
    public static interface SelectionListener {
        /**
         * 总的选中数量发生了变化.
         */
        void onCountChanged(int count);
    }

    /**
     * Stays null until setSelectionListener is called, and every count change checks for null
     * before calling it.
     */
    private SelectionListener selectionListener = null;
    final String tag = getClass().getSimpleName();
    Activity activity;
    List<GridItem> items;
    BitmapCache imageCache;
    /**
     * 被选中的图片
     */
    public Map<String, String> selectedItems = new HashMap<String, String>();
    /**
     * Counts only selections made through this adapter, while the cap of 30 also adds
     * BitmapUtil.selectedBitmaps.size(): with 25 there and 5 here, the total is 30 and new
     * selections stop.
     */
    private int selectedCount = 0;
    private Handler handler;

    /**
     * The handler receives a message with what=0 whenever a tap on an unselected item is refused
     * at the cap.
     */
    public ImageGridAdapter3(Activity activity, List<GridItem> items, Handler handler) {
        this.activity = activity;
        this.items = items;
        imageCache = new BitmapCache();
        this.handler = handler;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public int getCount() {
        // A null list gives an empty grid instead of throwing.
        return items != null ? items.size() : 0;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder = null;
        // A new cell inflates the layout once and stores its three views in a ViewHolder tag, and
        // a recycled cell reuses that holder.
        if (view == null) {
            view = View.inflate(activity, R.layout.item_image_grid, null);
            holder = new ViewHolder();
            holder.image = (ImageView) view.findViewById(R.id.image);
            holder.selectIcon = (ImageView) view.findViewById(R.id.isselected);
            holder.titleView = (TextView) view.findViewById(R.id.item_image_grid_text);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final GridItem item = items.get(position);
        // The image path is stored as the tag before loading starts, so imageCallback can drop a
        // bitmap that arrives after this cell has been rebound to another item.
        holder.image.setTag(item.imagePath);
        imageCache.displayBitmap(holder.image, item.thumbnailPath, item.imagePath, imageCallback);
        // Both branches set the icon and background, because a recycled cell may still show the
        // previous item's state.
        if (item.isSelected) {// 表示已经被选中
            holder.selectIcon.setImageResource(R.mipmap.icon_data_select);
            holder.titleView.setBackgroundResource(R.drawable.bgd_relatly_line);
        } else {
            holder.selectIcon.setImageResource(R.color.transparent);
            holder.titleView.setBackgroundResource(R.color.transparent);
        }
        final ViewHolder finalHolder = holder;
        // A new listener is attached on each bind and captures this position and item.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = items.get(position).imagePath;
                // 如果选中的图片数量小于30
                if ((BitmapUtil.selectedBitmaps.size() + selectedCount) < 30) {
                    // 切换item的选中状态
                    item.isSelected = !item.isSelected;
                    /**
                     * true代表被选中
                     */
                    if (item.isSelected) {
                        finalHolder.selectIcon.setImageResource(R.mipmap.icon_data_select);
                        finalHolder.titleView.setBackgroundResource(R.drawable.bgd_relatly_line);
                        // 缩略图被点击.
                        selectedCount++;
                        if (selectionListener != null) {
                            selectionListener.onCountChanged(selectedCount);
                        }
                        // The path is both key and value, so a path holds at most one entry.
                        selectedItems.put(path, path);
                    } else if (!item.isSelected) {
                        finalHolder.selectIcon.setImageResource(R.color.transparent);
                        finalHolder.titleView.setBackgroundResource(R.color.transparent);
                        // 缩略图又被取消了.
                        selectedCount--;
                        if (selectionListener != null) {
                            selectionListener.onCountChanged(selectedCount);
                        }
                        selectedItems.remove(path);
                    }
                } else {
                    // 选中图片数量大于等于30
                    if ((BitmapUtil.selectedBitmaps.size() + selectedCount) >= 30) {
                        /**
                         * 已被选中的图片可以取消选中
                         */
                        if (item.isSelected) {
                            // At or above the cap, a selected item can still be deselected, which
                            // brings the total from 30 to 29 and lets the next selection through.
                            item.isSelected = !item.isSelected;
                            finalHolder.selectIcon.setImageResource(R.color.transparent);
                            finalHolder.titleView.setBackgroundResource(R.color.transparent);
                            selectedCount--;
                            if (selectionListener != null) {
                                selectionListener.onCountChanged(selectedCount);
                            }
                            selectedItems.remove(path);
                        } else {
                            // Nothing changes for an unselected item at the cap, and the handler
                            // is left to react to the what=0 message.
                            Message msg = Message.obtain(handler, 0);
                            msg.sendToTarget();
                        }
                    }
                }
            }
        });
        return view;
    }

    BitmapCache.ImageCallback imageCallback = new BitmapCache.ImageCallback() {

        @Override
        public void imageLoaded(ImageView imageView, Bitmap bitmap,
                             Object... params) {
            // A failed load or a missing view is logged and leaves the cell as it was.
            if (imageView == null || bitmap == null) {
                Log.e(tag, "callback, bmp null");
                return;
            }
            // The first extra parameter is compared with the tag set in getView, and a mismatch
            // means the cell was recycled meanwhile.
            String path = (String) params[0];
            if (path == null || !path.equals((String) imageView.getTag())) {
                Log.e(tag, "callback, bmp not match");
                return;
            }
            imageView.setImageBitmap(bitmap);
        }
    };

    /**
     * Holds the cell's views so recycled cells skip findViewById.
     */
    class ViewHolder {
        private ImageView image;
        private ImageView selectIcon;
        private TextView titleView;
    }
}
