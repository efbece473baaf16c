/*
 * Edits a list of chosen photos and videos whose state lives in static BitmapUtil members. paths,
 * bitmaps and descriptions are parallel lists indexed by row, loadedCount counts paths already
 * turned into bitmaps, and selectedIndex is the cover row. loadBitmaps fills bitmaps for new paths
 * and asks the handler to redraw. getView binds each row and lets the user describe, delete,
 * reorder, preview or replace a photo, keeping the three lists and the cover index in step. Add,
 * replace and cover updates are sent as broadcasts.
 */
package com.zalveno.ztteacher.adapter;

import static com.zalveno.ztteacher.util.BitmapUtil.bitmaps;
import static com.zalveno.ztteacher.util.BitmapUtil.descriptions;
import static com.zalveno.ztteacher.util.BitmapUtil.loadedCount;
import static com.zalveno.ztteacher.util.BitmapUtil.paths;
import static com.zalveno.ztteacher.util.BitmapUtil.selectedIndex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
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

//相册相关
public class PhotoGridAdapter extends BaseAdapter {
    protected Context context;
    private LayoutInflater inflater;

    /**
     * The constructor replaces the shared descriptions with a new list of 30 empty strings, so
     * BitmapUtil no longer holds any texts stored before this adapter was created.
     */
    public PhotoGridAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        descriptions = createPlaceholderList();
    }

    @Override
    public int getCount() {
        // The count follows paths. getView leaves the photo empty for a row whose bitmap is
        // missing.
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void refresh() {
        loadBitmaps();
    }

    public List<String> createPlaceholderList() {
        List<String> tempList = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            tempList.add(i, "");
        }
        return tempList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each bind inflates a new row and tags every control with its position, so listeners read
        // the row they act on from the tapped view. The holder is stored in the tag and read
        // straight back.
        final PhotoHolder tagged = new PhotoHolder();
        convertView = inflater.inflate(R.layout.common_news_item, parent, false);
        tagged.addButton = (Button) convertView.findViewById(R.id.list_item_add);//添加多个修改按钮
        tagged.addButton.setTag(position);
        tagged.contentEdit = (EditText) convertView.findViewById(R.id.ed_photo);//文字描述框
        tagged.contentEdit.setTag(position);
        tagged.photoView = (ImageView) convertView.findViewById(R.id.iv_photo);//图片显示框
        tagged.photoView.setTag(position);
        tagged.coverView = (ImageView) convertView.findViewById(R.id.iv_cover);//封面显示框
        tagged.coverView.setTag(position);
        tagged.deleteButton = (ImageView) convertView.findViewById(R.id.iv_delete);//删除按钮
        tagged.deleteButton.setTag(position);
        tagged.upButton = (Button) convertView.findViewById(R.id.iv_up);//上移
        tagged.upButton.setTag(position);
        tagged.downButton = (Button) convertView.findViewById(R.id.iv_down);//下移
        tagged.downButton.setTag(position);
        convertView.setTag(tagged);

        PhotoHolder holder = (PhotoHolder) convertView.getTag();
        final Bitmap bitmap = position < bitmaps.size() ? bitmaps.get(position) : null;
        holder.photoView.setImageBitmap(bitmap);//加载选取的图片资源
        holder.photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = (int) v.getTag();
                showPhotoMenu(tagged.photoView, id, "notice");
            }
        });
        // The watcher is attached before setText, so loading the stored text fires
        // afterTextChanged once and writes the same string back to its index.
        holder.contentEdit.addTextChangedListener(new PhotoTextWatcher(holder));//监听输入文字
        // Padding with empty strings keeps descriptions longer than position, so both get and the
        // watcher's insert at this index stay in range.
        while (descriptions.size() <= position) {
            descriptions.add("");
        }
        holder.contentEdit.setText(descriptions.get(position));
        // The add button only broadcasts the row index as a string; the receiver decides what to
        // add.
        holder.addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int tag = (Integer) v.getTag();
                Intent intent = new Intent();
                intent.putExtra("index", String.valueOf(tag) + "");
                intent.setAction("onclick.add.commonNoticeFragment");
                context.sendBroadcast(intent);
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {//删除某一条照片
            @Override
            public void onClick(View v) {
                // A delete at or before the cover row moves the cover to row 0. For example, with
                // paths [a, b, c], cover 2 and id 1, the cover becomes 0 and the lists become [a,
                // c].
                int id = (int) v.getTag();
                if (id <= selectedIndex) selectedIndex = 0;
                int pos = 0;
                // The bitmap is removed through the iterator once it reaches index id, and the
                // path and description at that index go with it. loadedCount drops by one so it
                // still matches the number of loaded paths.
                for (Iterator<Bitmap> i = bitmaps.iterator(); i.hasNext(); ) {
                    i.next();
                    if (pos++ == id) {
                        i.remove();
                        paths.remove(id);
                        descriptions.remove(id);
                        loadedCount--;
                        break;
                    }
                }
                notifyDataSetChanged();
                if (paths.size() == 0) {//如果没有照片，则发出广播到主界面不予显示封面
                    Intent intent = new Intent();
                    intent.setAction("update.cover.commonNoticeFragment");
                    context.sendBroadcast(intent);
                }
            }
        });
        int id = (int) holder.coverView.getTag();
        // Only the cover row makes its cover view visible; other rows keep the layout's own
        // visibility.
        if (id == selectedIndex) {
            holder.coverView.setVisibility(View.VISIBLE);
        }
        // The first row shows the disabled up background and the last row the disabled down
        // background, matching the positions where the click handlers below make no swap.
        int up = (int) holder.upButton.getTag();
        if (up == 0) {
            holder.upButton.setBackgroundResource(R.mipmap.btn_bg_shangyi_disable);
        } else {
            holder.upButton.setBackgroundResource(R.mipmap.btn_bg_shangyi);
        }
        int down = (int) holder.downButton.getTag();
        if (down == paths.size() - 1) {
            holder.downButton.setBackgroundResource(R.mipmap.btn_bg_xiayi_disable);
        } else {
            holder.downButton.setBackgroundResource(R.mipmap.btn_bg_xiayi);
        }
        holder.upButton.setOnClickListener(new View.OnClickListener() {//排版上移照片
            @Override
            public void onClick(View v) {
                // The cover index follows its photo. Moving the row just under the cover up pushes
                // the cover photo down one, and moving the cover itself up lowers the index. For
                // example, with cover 2, tapping up on row 3 makes selectedIndex 3 and swaps rows
                // 2 and 3.
                int tag = (int) v.getTag();
                if (tag == selectedIndex + 1) {
                    selectedIndex++;
                } else if (tag == selectedIndex) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    }
                }
                if (tag != 0) {
                    // The loop only checks that the bitmap at tag is found. The swap always
                    // exchanges rows tag-1 and tag in paths, bitmaps and descriptions together, so
                    // the lists stay aligned.
                    for (Iterator<Bitmap> i = bitmaps.iterator(); i.hasNext(); ) {
                        if (i.next() == bitmaps.get(tag)) {//如果被选中的位置不是第一个，交换集合中的被选中的资源与其前一个资源
                            Collections.swap(paths, tag - 1, tag);
                            Collections.swap(bitmaps, tag - 1, tag);
                            Collections.swap(descriptions, tag - 1, tag);
                            break;
                        }
                    }
                    notifyDataSetChanged();//刷新数据
                }
            }
        });
        holder.downButton.setOnClickListener(new View.OnClickListener() {//排版下移照片
            @Override
            public void onClick(View v) {
                // This mirrors the up move. Moving the row just above the cover down pulls the
                // cover photo up one, and moving the cover itself down raises the index unless it
                // is already last. For example, with cover 2, tapping down on row 1 makes
                // selectedIndex 1 and swaps rows 1 and 2.
                int tag = (int) v.getTag();
                if (tag == selectedIndex - 1) {
                    selectedIndex--;
                } else if (tag == selectedIndex) {
                    if (selectedIndex < paths.size() - 1) {
                        selectedIndex++;
                    }
                }

                // No swap happens on the last row; otherwise rows tag and tag+1 trade places in
                // all three lists.
                if (tag < paths.size() - 1) {
                    for (Iterator<Bitmap> i = bitmaps.iterator(); i.hasNext(); ) {
                        Bitmap next = i.next();
                        if (next == bitmaps.get(tag)) { //如果被选中的位置不是最后一个，与后一个交换集合中的被选中位置的资源
                            Collections.swap(paths, tag, tag + 1);
                            Collections.swap(bitmaps, tag, tag + 1);
                            Collections.swap(descriptions, tag, tag + 1);
                            break;
                        }
                    }
                    notifyDataSetChanged();//刷新数据
                }
            }
        });
        return convertView;
    }

    /**
     * Turns each path from loadedCount onward into a bitmap, in order, so bitmaps[i] belongs to
     * paths[i]. A path containing "mp4" or "MP4" gets a video thumbnail and others a decoded
     * image, and each result is also written to the cache. Redraw requests go through the handler.
     */
    public void loadBitmaps() {
        while (loadedCount != paths.size()) {
            try {
                String filePath = paths.get(loadedCount);
                Bitmap bitmap;
                if (filePath.contains("mp4") || filePath.contains("MP4")) {
                    bitmap = MediaPathUtil.getVideoThumbnail(filePath);
                } else {
                    bitmap = BitmapUtil.loadBitmap(filePath);
                }
                bitmaps.add(loadedCount, bitmap);
                // The cache name is the file name without directory or extension:
                // "/sdcard/DCIM/a.jpg" gives "a". A path with no '.' after its last '/' uses the
                // whole file name.
                int dot = filePath.lastIndexOf(".");
                CacheUtil.saveBitmap(bitmap, filePath.substring(filePath.lastIndexOf("/") + 1, dot > filePath.lastIndexOf("/") ? dot : filePath.length()) + "");
                loadedCount++;
                Message m = new Message();
                m.what = 1;
                handler.sendMessage(m);
            } catch (IOException e) {
                e.printStackTrace();
                // On an IOException a null fills that slot so later bitmaps stay aligned with
                // their paths, and loadedCount still advances so the loop moves on.
                if (bitmaps.size() <= loadedCount) {
                    bitmaps.add(loadedCount, null);
                }
                loadedCount++;
            }
        }
        // This final message refreshes the list even when nothing needed loading.
        Message m = new Message();
        m.what = 1;
        handler.sendMessage(m);
    }

    //预览照片,修改,取消等操作
    public void showPhotoMenu(View view, final Integer id, final String source) {
        // Offers preview, replace and cancel for the photo at id; the popup needs the context to
        // be an Activity. Preview starts PreViewActivity with the index as an Integer extra "ID".
        new PopupBuilder.Builder((Activity) context)
                .setStyle(PopupBuilder.PopupStyle.PopUp)
                .addItem(new PopupItem("预览", PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick() {
                        Intent intent = new Intent(context, PreViewActivity.class);
                        intent.putExtra("ID", id);
                        context.startActivity(intent);
                    }
                }))
                .addItem(new PopupItem("修改", PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick() {
                        // Replacing is only broadcast for the "notice" source, carrying the index
                        // as a string; any other source makes this item do nothing.
                        if ("notice".equals(source)) {
                            Intent intent = new Intent();
                            intent.putExtra("index", String.valueOf(id) + "");
                            intent.setAction("photo.update.commonNoticeFragment");
                            context.sendBroadcast(intent);

                        }
                    }
                }))
                .addItem(new PopupItem("取消", PopupItem.ItemStyle.Cancel))
                .create().show();
    }

    /**
     * Handler() binds to the looper of the thread that creates the adapter, so message 1 from
     * loadBitmaps runs notifyDataSetChanged on that thread. Other message codes are ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    notifyDataSetChanged();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public class PhotoHolder {
        public Button addButton;
        public ImageView deleteButton;
        public EditText contentEdit;
        public ImageView photoView;
        public ImageView coverView;
        public Button upButton;
        public Button downButton;
    }

    class PhotoTextWatcher implements TextWatcher {

        private PhotoHolder holder;

        public PhotoTextWatcher(PhotoHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Removing the entry at index and inserting the new text there replaces just that
            // entry and leaves the other rows' texts at their indexes. The index is read from the
            // edit box's tag when the text changes.
            int index = (int) holder.contentEdit.getTag();
            int pos = 0;
            for (Iterator<String> i = descriptions.iterator(); i.hasNext(); pos++) {
                String next = i.next();
                if (pos == index) {
                    i.remove();
                    break;
                }
            }
            descriptions.add(index, s.toString());
        }
    }
}
