/*
 * Shows news image and video entries as list rows, each with a thumbnail, an editable description,
 * a cover marker and add, delete, move-up and move-down controls. The rows are read from static
 * lists in BitmapUtil: paths, bitmaps and descriptions share row indexes, loadedCount is how many
 * leading paths have been handled, and selectedPosition is the cover row. loadImages decodes the
 * unhandled paths, drops any path that cannot be read, and posts messages that make the handler
 * call notifyDataSetChanged. getView builds each row from the shared lists; its handlers edit the
 * lists directly or send broadcasts whose actions end in commonNewsFragment.
 */
package com.zalveno.ztteacher.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.PreViewActivity;
import com.zalveno.ztteacher.popwindow.PopupBuilder;
import com.zalveno.ztteacher.popwindow.PopupItem;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.util.CacheUtil;
import com.zalveno.ztteacher.util.MediaPathUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class NewsPhotoAdapter extends BaseAdapter {

    /**
     * Must be an Activity, because showPopup casts it. It also sends the broadcasts and starts the
     * preview.
     */
    protected Context context;

    private LayoutInflater inflater;

    public NewsPhotoAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        // Each new adapter resets descriptions to 30 empty strings, discarding earlier ones, while
        // paths, bitmaps and loadedCount are kept.
        BitmapUtil.descriptions = createDescriptionList();
    }

    /**
     * The count follows paths. getView adds missing descriptions and leaves the photo empty for a
     * row without a bitmap.
     */
    public int getCount() {
        return BitmapUtil.paths.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Loads only paths past loadedCount; with none pending it still queues one redraw.
     */
    public void refresh() {
        loadImages();
    }

    /**
     * Only positions 0 to 29 get an entry here; getView adds empty entries for any further rows.
     */
    public List<String> createDescriptionList() {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < 30; i++) {
            result.add(i, "");
        }
        return result;
    }


    /**
     * The passed-in view is never reused: each call inflates a new row, so visibility and
     * backgrounds start from the layout. Every control carries position as its tag, and the
     * listeners take the index from there.
     */
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder = new ViewHolder();
        // Padding happens first so that descriptions.get(position) further down finds an entry.
        // For example, 32 paths against the initial 30 entries adds two empty strings.
        while (BitmapUtil.descriptions.size() < BitmapUtil.paths.size()) {
            BitmapUtil.descriptions.add("");
        }
// 根据自定义的Item布局加载布局
        view = inflater.inflate(R.layout.common_news_item, viewGroup, false);
        holder.addButton = (Button) view.findViewById(R.id.list_item_add);
        holder.addButton.setTag(position);
        holder.descriptionEdit = (EditText) view.findViewById(R.id.ed_photo);
        holder.descriptionEdit.setTag(position);
        holder.photoView = (ImageView) view.findViewById(R.id.iv_photo);
        holder.photoView.setTag(position);
        holder.coverView = (ImageView) view.findViewById(R.id.iv_cover);
        holder.coverView.setTag(position);
        holder.deleteView = (ImageView) view.findViewById(R.id.iv_delete);
        holder.deleteView.setTag(position);
        holder.upButton = (Button) view.findViewById(R.id.iv_up);
        holder.upButton.setTag(position);
        holder.downButton = (Button) view.findViewById(R.id.iv_down);
        holder.downButton.setTag(position);

        view.setTag(holder);
        // This is the holder stored just above; it is held in a final local so the listeners can
        // use it.
        final ViewHolder viewHolder = (ViewHolder) view.getTag();

        // Rows without a loaded bitmap yet, at or past bitmaps.size(), get no image.
        viewHolder.photoView.setImageBitmap(position < BitmapUtil.bitmaps.size() ? BitmapUtil.bitmaps.get(position) : null);
        viewHolder.photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int id = (Integer) v.getTag();
                showPopup(viewHolder.photoView, id, "news");
            }
        });

        // Because the watcher is attached before setText, setText triggers afterTextChanged, which
        // stores the same text back at this row.
        viewHolder.descriptionEdit.addTextChangedListener(new DescriptionWatcher(viewHolder));
        viewHolder.descriptionEdit.setText(BitmapUtil.descriptions.get(position));

        viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int addId = (Integer) v.getTag();
                Intent intent = new Intent();
                intent.putExtra("index", "" + addId);
                intent.setAction("onclick.add.commonNewsFragment");
                context.sendBroadcast(intent);
            }
        });

        viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int addId = (Integer) v.getTag();

                // Deleting the cover row or a row above it resets the cover to row 0. For example,
                // with the cover at 3, deleting row 3 sets selectedPosition to 0.
                if (addId <= BitmapUtil.selectedPosition) {
                    BitmapUtil.selectedPosition = 0;
                }
                // The bitmap at index addId is removed, then the same index is removed from
                // paths and descriptions. loadedCount drops by one so loadImages resumes at the
                // first unloaded path.
                int index = 0;
                for (Iterator<Bitmap> bm = BitmapUtil.bitmaps.iterator(); bm.hasNext(); ) {
                    Bitmap b = bm.next();
                    if (index++ == addId) {
                        bm.remove();
                        BitmapUtil.paths.remove(addId);
                        BitmapUtil.descriptions.remove(addId);
                        BitmapUtil.loadedCount--;
                        break;
                    }
                }
                notifyDataSetChanged();
                // After the last row is removed, the fragment is asked to update its cover.
                if (BitmapUtil.paths.size() == 0) {
                    Intent intent = new Intent();
                    intent.setAction("update.cover.commonNewsFragment");
                    context.sendBroadcast(intent);
                }
            }
        });

        // Only the cover row changes visibility here; freshly inflated rows otherwise keep the
        // layout's setting.
        if ((Integer) viewHolder.coverView.getTag() == BitmapUtil.selectedPosition)
            viewHolder.coverView.setVisibility(View.VISIBLE);

        // Row 0 shows the disabled move-up background and the last row the disabled move-down one.
        // The click handlers still run and do their own bounds checks.
        if ((Integer) viewHolder.upButton.getTag() == 0) {
            viewHolder.upButton.setBackgroundResource(R.mipmap.btn_bg_shangyi_disable);
        } else {
            viewHolder.upButton.setBackgroundResource(R.mipmap.btn_bg_shangyi);
        }
        if ((Integer) viewHolder.downButton.getTag() == BitmapUtil.paths.size() - 1) {
            viewHolder.downButton.setBackgroundResource(R.mipmap.btn_bg_xiayi_disable);
        } else {
            viewHolder.downButton.setBackgroundResource(R.mipmap.btn_bg_xiayi);
        }

        viewHolder.upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Example: with the cover at 4, pressing up on row 5 swaps rows 4 and 5, so
                // selectedPosition becomes 5. Pressing up on row 4 itself makes it 3.
                int id = (Integer) v.getTag();
                // keep the cover marker on the same item after the move
                if (id == BitmapUtil.selectedPosition + 1) {
                    BitmapUtil.selectedPosition++;
                } else if (id == BitmapUtil.selectedPosition && BitmapUtil.selectedPosition > 0) {
                    BitmapUtil.selectedPosition--;
                }
                // Row 0 stays in place. Otherwise the loop stops at the entry at id, swaps rows id
                // - 1 and id in all three lists together, and breaks. This requires bitmaps to
                // have an entry at id.
                if (id != 0) {
                    for (Bitmap b : BitmapUtil.bitmaps) {
                        if (b == BitmapUtil.bitmaps.get(id)) {
                            Collections.swap(BitmapUtil.paths, id - 1, id);
                            Collections.swap(BitmapUtil.bitmaps, id - 1, id);
                            Collections.swap(BitmapUtil.descriptions, id - 1, id);
                            break;
                        }
                    }
                    notifyDataSetChanged();
                }
            }
        });
        viewHolder.downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Example: with the cover at 4, pressing down on row 3 swaps rows 3 and 4, so
                // selectedPosition becomes 3. Pressing down on row 4 makes it 5 when row 4 is not
                // last.
                int id = (Integer) v.getTag();
                // keep the cover marker on the same item after the move
                if (id == BitmapUtil.selectedPosition - 1) {
                    BitmapUtil.selectedPosition--;
                } else if (id == BitmapUtil.selectedPosition
                        && BitmapUtil.selectedPosition < BitmapUtil.paths.size() - 1) {
                    BitmapUtil.selectedPosition++;
                }
                // The last row stays in place. Otherwise rows id and id + 1 trade places in paths,
                // bitmaps and descriptions.
                if (id < BitmapUtil.paths.size() - 1) {
                    for (Bitmap b : BitmapUtil.bitmaps) {
                        if (b == BitmapUtil.bitmaps.get(id)) {
                            Collections.swap(BitmapUtil.paths, id, id + 1);
                            Collections.swap(BitmapUtil.bitmaps, id, id + 1);
                            Collections.swap(BitmapUtil.descriptions, id, id + 1);
                            break;
                        }
                    }
                    notifyDataSetChanged();
                }
            }
        });

        return view;


    }

    /**
     * Works on the calling thread until loadedCount equals paths.size(). Any path with "mp4" or
     * "MP4" anywhere in it is treated as a video and gets a thumbnail.
     */
    public void loadImages() {

        while (BitmapUtil.loadedCount != BitmapUtil.paths.size()) {
            try {
                String path = BitmapUtil.paths.get(BitmapUtil.loadedCount);

                Bitmap bitmap;
                if (path.contains("mp4") || path.contains("MP4")) {
                    bitmap = MediaPathUtil.getVideoThumbnail(path);
                } else {
                    bitmap = BitmapUtil.loadBitmap(path);
                }
                // Inserting at loadedCount keeps bitmaps at the same index as their path.
                BitmapUtil.bitmaps.add(BitmapUtil.loadedCount, bitmap);

                // The cache name is the file name without its extension: "/a/b/img.jpg" gives
                // "img". A file name with no '.' is used whole.
                String name = path.substring(path.lastIndexOf("/") + 1);
                CacheUtil.saveBitmap(bitmap, "" + (name.lastIndexOf(".") >= 0 ? name.substring(0, name.lastIndexOf(".")) : name));
                BitmapUtil.loadedCount++;
                // One refresh is queued per loaded item. The handler processes it on its thread's
                // loop, so on that same thread the redraws come after loadImages returns.
                android.os.Message msg = new android.os.Message();
                msg.what = 1;
                handler.sendMessage(msg);
            } catch (IOException e) {
                e.printStackTrace();
                // If the bitmap was already stored, only caching failed, so the row is kept and
                // loadedCount advances. Otherwise the path is dropped, along with its description
                // when one exists. loadedCount stays put, so the loop retries at the same index.
                // Example: three paths with path 1 unreadable leaves two paths and two bitmaps,
                // and the loop ends at 2.
                if (BitmapUtil.bitmaps.size() > BitmapUtil.loadedCount) {
                    BitmapUtil.loadedCount++;
                } else {
                    BitmapUtil.paths.remove(BitmapUtil.loadedCount);
                    if (BitmapUtil.descriptions.size() > BitmapUtil.loadedCount) {
                        BitmapUtil.descriptions.remove(BitmapUtil.loadedCount);
                    }
                }
            }
        }
        // Sent even when the loop did nothing, so each call redraws at least once.
        android.os.Message msg = new android.os.Message();
        msg.what = 1;
        handler.sendMessage(msg);
    }

    /**
     * Bound to the looper of the thread that constructs the adapter; only message 1 triggers a
     * redraw.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(final android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    notifyDataSetChanged();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public class ViewHolder {
        public Button addButton;
        public EditText descriptionEdit;
        public ImageView photoView;
        public ImageView coverView;
        public ImageView deleteView;
        public Button upButton;
        public Button downButton;
    }

    /**
     * Copies typed text into the shared descriptions, so it is still there when getView rebuilds
     * the row.
     */
    class DescriptionWatcher implements TextWatcher {

        private ViewHolder viewHolder;

        public DescriptionWatcher(ViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            int position = (Integer) viewHolder.descriptionEdit.getTag();
            // Removing and then re-adding at the same index replaces the text while keeping the
            // list length.
            BitmapUtil.descriptions.remove(position);
            BitmapUtil.descriptions.add(position, s.toString());

        }
    }

    /**
     * 弹出PopWindow菜单
     */
    public void showPopup(View view, final Integer id, final String type) {
        // Casting requires context to be an Activity. Preview starts PreViewActivity with the row
        // as an Integer extra named ID. Modify broadcasts the row as a string index, and only when
        // type is "news". The cancel item has no listener.
        PopupBuilder.Builder builder = new PopupBuilder.Builder((Activity) context)
                .setStyle(PopupBuilder.PopupStyle.PopUp)
                .addItem(new PopupItem("预览", PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onItemClick() {
                        Intent intent = new Intent(context, PreViewActivity.class);
                        intent.putExtra("ID", id);
                        context.startActivity(intent);
                    }
                }))
                .addItem(new PopupItem("修改", PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onItemClick() {
                        if ("news".equals(type)) {
                            Intent intent = new Intent();
                            intent.putExtra("index", "" + String.valueOf(id));
                            intent.setAction("photo.update.commonNewsFragment");
                            context.sendBroadcast(intent);
                        }
                    }
                }))
                .addItem(new PopupItem("取消", PopupItem.ItemStyle.Cancel));
        builder.create().show();
    }
}
