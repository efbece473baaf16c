/*
 * Drives a list of child-work photos and videos whose state lives in static fields of BitmapUtil:
 * paths, bitmaps, descriptions, loadedCount and coverIndex, kept aligned by index. loadBitmaps
 * turns each path not yet loaded into a thumbnail, caches it, and posts to refreshHandler so the
 * list redraws. getView builds every row afresh and wires its controls: delete and the up/down
 * moves edit the three lists together and shift coverIndex, the text watcher writes descriptions,
 * and the photo opens a preview/replace menu. Adding, replacing and emptying the list are
 * announced by broadcasts for a listening activity.
 */
package com.zalveno.ztteacher.adapter;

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

public class KidWorksAdapter2 extends BaseAdapter {

	protected Context context;
	private LayoutInflater inflater;

	public KidWorksAdapter2(Context context) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		// Every new adapter replaces the shared descriptions with 30 empty strings, clearing text
		// typed while an earlier adapter was in use.
		BitmapUtil.descriptions = createDescriptionList();
	}

	@Override
	public int getCount() {
		// The count follows paths. getView leaves the photo empty for a row whose bitmap has not
		// been loaded yet.
		return BitmapUtil.paths.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows read their data from BitmapUtil by position, so getItem has nothing to return.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void refresh() {
		// Runs loadBitmaps on the calling thread and returns only after every remaining path has
		// been tried.
		loadBitmaps();
	}

    public List<String> createDescriptionList() {
        List<String> list = new ArrayList<String>();
        // Exactly 30 slots; a row at position 30 or beyond would make descriptions.get throw.
        // Deletion removes one slot and appends one, so the size stays 30.
        for (int i = 0; i < 30; i++) {
            list.add(i,"");
        }
        return list;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row and ignores convertView, so no tag or listener carries over
		// from an earlier row.
		KidWorksViewHolder holder = new KidWorksViewHolder();
		convertView = inflater.inflate(R.layout.kid_works_item, parent,
				false);

		holder.addButton = (Button) convertView.findViewById(R.id.list_item_add);
		// Each control is tagged with its row position, which the listeners parse back out to know
		// which item they act on.
		holder.addButton.setTag(position);

		holder.descriptionEdit = (EditText) convertView.findViewById(R.id.ed_photo);
		holder.descriptionEdit.setTag(position);

		holder.photoView = (ImageView) convertView.findViewById(R.id.iv_photo);
		holder.photoView.setTag(position);

		holder.coverView = (ImageView) convertView.findViewById(R.id.iv_cover);
		holder.coverView.setTag(position);

		holder.deleteButton = (ImageView) convertView.findViewById(R.id.iv_delete);
		holder.deleteButton.setTag(position);

        holder.upButton =(Button)convertView.findViewById(R.id.iv_up);
        holder.upButton.setTag(position);

        holder.downButton =(Button)convertView.findViewById(R.id.iv_down);
        holder.downButton.setTag(position);

		convertView.setTag(holder);

		final KidWorksViewHolder holderKidWorks = (KidWorksViewHolder) convertView
				.getTag();

		// bitmaps can be shorter than paths while loading; such rows show no image.
		holderKidWorks.photoView.setImageBitmap(position < BitmapUtil.bitmaps.size() ? BitmapUtil.bitmaps.get(position) : null);

		holderKidWorks.photoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = Integer.parseInt(v.getTag() + "");
				showPhotoMenu(holderKidWorks.photoView, index, "kidworks");
			}
		});


        // The watcher is attached before setText, so setText itself fires afterTextChanged and
        // writes the same text back to descriptions at this position.
        holderKidWorks.descriptionEdit.addTextChangedListener(new DescriptionTextWatcher(holderKidWorks));
        holderKidWorks.descriptionEdit.setText(BitmapUtil.descriptions.get(position));

		holderKidWorks.addButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
                int i = Integer.parseInt(String.valueOf(view.getTag()));
                Intent intent = new Intent();
                // The index travels as a string extra, so the receiving activity must parse it.
                intent.putExtra("index", ""+i);
                intent.setAction("onclick.add.sendKidWorksActivity");
                context.sendBroadcast(intent);
			}

		});

		holderKidWorks.deleteButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				int i = Integer.parseInt(view.getTag() + "");
                // Deleting the cover or any row before it resets the cover to the first item: with
                // cover 2, deleting row 1 gives 0, while deleting row 3 leaves 2.
                if (i<=BitmapUtil.coverIndex){
                    BitmapUtil.coverIndex = 0;
                }
				int index = 0;
				// Removal happens only when bitmaps has an entry at i; for a row whose bitmap is
				// not loaded yet the loop ends without changing any list.
				for ( Iterator it = BitmapUtil.bitmaps.iterator(); it.hasNext(); ) {
					it.next();
					if (index++ == i) {
						it.remove();
						BitmapUtil.paths.remove(i);
                        BitmapUtil.descriptions.remove(i);
                        // Appending an empty string keeps descriptions at 30 entries after the
                        // removal.
                        BitmapUtil.descriptions.add("");
						// Lowered so loadedCount still equals the number of paths already handled,
						// and loadBitmaps neither skips nor repeats a path.
						BitmapUtil.loadedCount--;
						break;
					}
				}
                notifyDataSetChanged();
				// With no items left, a broadcast tells the activity to update its cover.
				if (BitmapUtil.paths.size() == 0) {
					Intent intent = new Intent();
					intent.setAction("update.cover.sendKidWorksActivity");
					context.sendBroadcast(intent);
				}

			}
		});

//封面标记显示
        int j =Integer.parseInt(holderKidWorks.coverView.getTag() + "");
        // Only the row whose position equals coverIndex is made visible here; other rows keep the
        // layout's setting.
        if (j==BitmapUtil.coverIndex){
            holderKidWorks.coverView.setVisibility(View.VISIBLE);
        }
//按钮填充
        if (Integer.parseInt(holderKidWorks.upButton.getTag()+"")==0){
            holderKidWorks.upButton.setBackgroundResource(R.mipmap.btn_bg_shangyi_disable);
        }else{
            holderKidWorks.upButton.setBackgroundResource(R.mipmap.btn_bg_shangyi);
        }
        if (Integer.parseInt(holderKidWorks.downButton.getTag()+"")==BitmapUtil.paths.size()-1){
            holderKidWorks.downButton.setBackgroundResource(R.mipmap.btn_bg_xiayi_disable);
        }else{
            holderKidWorks.downButton.setBackgroundResource(R.mipmap.btn_bg_xiayi);
        }

        holderKidWorks.upButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                int i = Integer.parseInt(view.getTag() + "");

                // Moving row i up swaps it with row i-1, so the cover follows whichever of the two
                // it was on: with cover 2, up on row 3 makes it 3, and up on row 2 makes it 1.
                if (i==BitmapUtil.coverIndex+1){
                    BitmapUtil.coverIndex = BitmapUtil.coverIndex+1;
                }else if(i==BitmapUtil.coverIndex){
                    if (BitmapUtil.coverIndex>0){
                        BitmapUtil.coverIndex = BitmapUtil.coverIndex-1;
                    }
                }
                if (i==0){
                }else{
                    // The loop only gates the swaps: the entry at i matches itself or an earlier
                    // identical entry, and the swaps always use i-1 and i on all three lists so
                    // they stay aligned.
                    for ( Iterator it = BitmapUtil.bitmaps.iterator(); it.hasNext(); ) {
                        if (it.next() == BitmapUtil.bitmaps.get(i)) {
                            Collections.swap(BitmapUtil.paths, i - 1, i);
                            Collections.swap(BitmapUtil.bitmaps, i-1, i);
                            Collections.swap(BitmapUtil.descriptions, i-1, i);
                            break;
                        }
                    }
                    notifyDataSetChanged();
                }
            }
        });
        holderKidWorks.downButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                int i = Integer.parseInt(view.getTag() + "");
                // Mirror of the up case: with cover 2, down on row 1 makes it 1, and down on row 2
                // makes it 3 unless row 2 is the last.
                if (i==BitmapUtil.coverIndex-1){
                    BitmapUtil.coverIndex = BitmapUtil.coverIndex-1;
                }else if(i==BitmapUtil.coverIndex){
                    if (BitmapUtil.coverIndex<BitmapUtil.paths.size()-1){
                        BitmapUtil.coverIndex = BitmapUtil.coverIndex+1;
                    }
                }
                // The last row cannot move down, so nothing is swapped.
                if (i<BitmapUtil.paths.size()-1){
                    for ( Iterator it = BitmapUtil.bitmaps.iterator(); it.hasNext(); ) {
                        if (it.next() == BitmapUtil.bitmaps.get(i)) {
                            Collections.swap(BitmapUtil.paths, i, i+1);
                            Collections.swap(BitmapUtil.bitmaps, i, i + 1);
                            Collections.swap(BitmapUtil.descriptions, i, i+1);
                            break;
                        }
                    }
                    notifyDataSetChanged();
                }
            }
        });



		return convertView;
	}

	public void loadBitmaps() {
		// On IOException, an empty slot is kept in bitmaps for that path and loadedCount moves on
		// to the next path.
		while (BitmapUtil.loadedCount != BitmapUtil.paths.size()) {
			try {
				Bitmap bmp;
				String str = BitmapUtil.paths.get(BitmapUtil.loadedCount);
                //视频处理
                if (str.contains("mp4") || str.contains("MP4")){
                    bmp = MediaPathUtil.getVideoThumbnail(str);
                }else {
                    bmp = BitmapUtil.loadBitmap(str);
                }
				// Inserted at loadedCount so bitmaps stays index-aligned with paths.
				BitmapUtil.bitmaps.add(BitmapUtil.loadedCount, bmp);
				// The cache name is the file name without its extension, so "/a/b/photo.jpg"
				// becomes "photo". A path with no '.' after its last '/' uses the whole file name.
				int dot = str.lastIndexOf(".");
				CacheUtil.saveBitmap(bmp, str.substring(str.lastIndexOf("/") + 1, dot > str.lastIndexOf("/") ? dot : str.length()) + "");
				BitmapUtil.loadedCount++;
				Message msg = new Message();
				msg.what = 1;
				// One message per item lets rows fill in as they load; the handler was built
				// without a Looper, so notifyDataSetChanged runs on the thread that created the
				// adapter.
				refreshHandler.sendMessage(msg);
			} catch (IOException e) {
				e.printStackTrace();
				// The empty slot is added only if the bitmap was not inserted before the
				// exception, so each path gets exactly one slot.
				if (BitmapUtil.bitmaps.size() == BitmapUtil.loadedCount) {
					BitmapUtil.bitmaps.add(BitmapUtil.loadedCount, null);
				}
				BitmapUtil.loadedCount++;
			}
		}

		// A last message after the loop redraws the list even when no path needed loading.
		Message msg = new Message();
		msg.what = 1;
		refreshHandler.sendMessage(msg);
	}

	Handler refreshHandler = new Handler() {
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
    /**
     * 作品图片操作菜单：预览、修改、取消
     */
    public void showPhotoMenu(View v, final Integer position, final String type) {

            // context must be an Activity for this cast; the menu offers preview, replace and
            // cancel.
            new PopupBuilder.Builder(
                            (Activity)context)
                    .setStyle(PopupBuilder.PopupStyle.PopUp)
                    .addItem(new PopupItem("预览", PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {

                        @SuppressLint("NewApi")
                        @Override
                        public void onClick() {

                            Intent intent = new Intent(context, PreViewActivity.class);
                            // The preview screen receives the row position as an Integer extra
                            // named "ID".
                            intent.putExtra("ID", position);
                            context.startActivity(intent);

                        }
                    }))
                    .addItem(new PopupItem("修改", PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {

                        @SuppressLint("NewApi")
                        @Override
                        public void onClick() {

                            // Replace broadcasts only for type "kidworks", which is the only type
                            // getView passes.
                            if ("kidworks".equals(type)) {
                                Intent intent = new Intent();
                                intent.putExtra("index", "" + String.valueOf(position));
                                intent.setAction("photo.update.sendKidWorksActivity");
                                context.sendBroadcast(intent);
                            }
                        }
                    }))
                    .addItem(new PopupItem("取消", PopupItem.ItemStyle.Cancel))
                    .build().show();

    }
	public class KidWorksViewHolder {
		public EditText descriptionEdit;
		public ImageView photoView;
        public Button upButton,downButton;
		public ImageView coverView;
		public ImageView deleteButton;
		public Button addButton;

	}

    /**
     * Bound to one row's holder; the position is read from the EditText's tag at each change
     * rather than stored.
     */
    class DescriptionTextWatcher implements TextWatcher {

        private KidWorksViewHolder holder;

        public DescriptionTextWatcher(KidWorksViewHolder holders ) {

            holder = holders;

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {


           int position = ((Integer) holder.descriptionEdit.getTag()).intValue();
            // 按位置替换描述，相同内容的其他条目不受影响
            BitmapUtil.descriptions.set(position, s.toString());
        }
    }
}
