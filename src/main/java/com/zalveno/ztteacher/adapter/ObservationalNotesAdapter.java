/*
 * Edits an ordered list of observation notes, where each row pairs a photo or video frame with a
 * text description. Each row can be previewed, replaced, deleted, moved up or down, or used to add
 * an entry after it. State lives in the static BitmapUtil lists imagePaths, bitmaps and
 * descriptions, plus selectedIndex and loadedCount. The three lists must stay index-aligned, so
 * every delete and swap touches all three together. loadBitmaps decodes paths not yet loaded and
 * messages the handler to refresh; add and replace requests are only sent out as broadcasts
 * carrying the row index.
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

/**
 * 观察笔记
 */
public class ObservationalNotesAdapter extends BaseAdapter {
	// 负责所有的界面更新
	Handler handler = new Handler() {
		// The no-argument Handler binds to the looper of the thread that builds the adapter, so
		// message 1 from loadBitmaps runs notifyDataSetChanged on that thread. Other codes are
		// ignored.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				notifyDataSetChanged();
				break;
			}
			super.handleMessage(msg);
		}
	};

	protected Context context;
	private LayoutInflater inflater;

	public ObservationalNotesAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		// Every new adapter replaces the shared descriptions with fresh placeholders, discarding
		// earlier text, while imagePaths and bitmaps are left untouched.
		BitmapUtil.descriptions = createPlaceholders();
	}

	@Override
	public int getCount() {
		// The count follows imagePaths. Bitmaps and descriptions must stay index-aligned with it;
		// getView extends descriptions beyond the 30 slots made by createPlaceholders when needed.
		return BitmapUtil.imagePaths.size();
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

	// 将editText填充对应List位置描述内容
	class NoteTextWatcher implements TextWatcher {
		private ViewHolder holder;

		public NoteTextWatcher(ViewHolder holder) {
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
			// The index is read from the EditText tag on every change. Remove-then-add at that
			// index acts as a replace, so descriptions must already hold the index.
			int position = (Integer) holder.editText.getTag();
			BitmapUtil.descriptions.remove(position);
			BitmapUtil.descriptions.add(position, s.toString());
		}
	}

	// 创建占位描述列表
	public List<String> createPlaceholders() {
		List<String> holderList = new ArrayList<String>();
		// 30 slots are made up front; getView adds more when there are more rows.
		for (int i = 0; i < 30; i++) {
			holderList.add(i, "");
		}
		return holderList;
	}

	public class ViewHolder {
		public EditText editText;
		public ImageView photo;
		public Button addButton;
		public Button upButton;
		public Button downButton;
		public ImageView deleteIcon;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is ignored and a fresh row is inflated each time, so every tag below equals
		// this position. Each listener reads its index from the tag of the clicked view.
		final ViewHolder holder = new ViewHolder();
		convertView = inflater.inflate(R.layout.common_news_item, parent, false);
		holder.addButton = (Button) convertView.findViewById(R.id.list_item_add);
		holder.addButton.setTag(position);
		holder.editText = (EditText) convertView.findViewById(R.id.ed_photo);
		holder.editText.setTag(position);
		holder.photo = (ImageView) convertView.findViewById(R.id.iv_photo);
		holder.photo.setTag(position);
		holder.deleteIcon = (ImageView) convertView.findViewById(R.id.iv_delete);
		holder.deleteIcon.setTag(position);
		holder.upButton = (Button) convertView.findViewById(R.id.iv_up);
		holder.upButton.setTag(position);
		holder.downButton = (Button) convertView.findViewById(R.id.iv_down);
		holder.downButton.setTag(position);
		convertView.setTag(holder);

		final ViewHolder holder2 = (ViewHolder) convertView.getTag();
		// 使用Bitmaps
		holder2.photo.setImageBitmap(position < BitmapUtil.bitmaps.size() ? BitmapUtil.bitmaps.get(position) : null);
		holder2.photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int index = (Integer) view.getTag();
				showEditPopup(holder2.photo, index, "observal");
			}
		});

		// 为全部EditText事件绑定
		holder2.editText.addTextChangedListener(new NoteTextWatcher(holder2));
		// 填充EditText内容
		while (BitmapUtil.descriptions.size() < BitmapUtil.imagePaths.size()) {
			BitmapUtil.descriptions.add("");
		}
		holder2.editText.setText(BitmapUtil.descriptions.get(position));

		// 新增按钮监听 广播监听添加
		holder2.addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int index = (Integer) view.getTag();
				Intent intent = new Intent();
				intent.putExtra("index", "" + index);
				intent.setAction("onclick.add.observationalNotesActivity");
				context.sendBroadcast(intent);
			}
		});

		//删除监听
		holder2.deleteIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int index = (Integer) view.getTag();
				// Deleting a row at or above the selected one resets the selection to 0 rather
				// than shifting it.
				if (index <= BitmapUtil.selectedIndex) {
					BitmapUtil.selectedIndex = 0;
				}
				//先从资源中删除 位图、description、 path 字符串
				Iterator<Bitmap> iterator = BitmapUtil.bitmaps.iterator();
				int i = 0;
				while (iterator.hasNext()) {
					iterator.next();
					if (i++ == index) {
						iterator.remove();
						BitmapUtil.imagePaths.remove(index);
						BitmapUtil.descriptions.remove(index);
						BitmapUtil.loadedCount--;
						break;
					}
				}
				notifyDataSetChanged();
				// 当全部删除完主界面更新一下	
				if (BitmapUtil.imagePaths.size() == 0) {
					Intent intent = new Intent();
					intent.setAction("update.cover.observationalNotesActivity");
					context.sendBroadcast(intent);
				}
			}
		});

		//初始第1项和最后一项，设置为disable；
		if ((Integer) holder2.upButton.getTag() == 0) {
			holder2.upButton.setBackgroundResource(R.mipmap.btn_bg_shangyi_disable);
		} else {
			holder2.upButton.setBackgroundResource(R.mipmap.btn_bg_shangyi);
		}

		if ((Integer) holder2.downButton.getTag() == BitmapUtil.imagePaths.size() - 1) {
			holder2.downButton.setBackgroundResource(R.mipmap.btn_bg_xiayi_disable);
		} else {
			holder2.downButton.setBackgroundResource(R.mipmap.btn_bg_xiayi);
		}

		//上移事件
		holder2.upButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int index = (Integer) view.getTag();

				// selectedIndex follows the selected row. With selection 2, moving row 3 up swaps
				// rows 2 and 3, so the selection becomes 3; moving row 2 itself up makes it 1.
				if (index == BitmapUtil.selectedIndex + 1) {
					++BitmapUtil.selectedIndex;
				} else if (index == BitmapUtil.selectedIndex && BitmapUtil.selectedIndex > 0) {
					--BitmapUtil.selectedIndex;
				}
				// 上移item
				if (index != 0) {
					// The reference match on bitmaps.get(index) breaks after one hit, so all three
					// lists swap index-1 and index exactly once.
					for (Bitmap bitmap : BitmapUtil.bitmaps) {
						if (bitmap == BitmapUtil.bitmaps.get(index)) {
							Collections.swap(BitmapUtil.imagePaths, index - 1, index);
							Collections.swap(BitmapUtil.bitmaps, index - 1, index);
							Collections.swap(BitmapUtil.descriptions, index - 1, index);
							break;
						}
					}
					notifyDataSetChanged();
				}
			}
		});

		//下移事件
		holder2.downButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				int index = (Integer) view.getTag();
				// This mirrors moving up. With selection 2, moving row 1 down makes the selection
				// 1; moving the selected row down raises it unless it is already last.
				if (index == BitmapUtil.selectedIndex - 1) {//选上一项
					--BitmapUtil.selectedIndex;
				} else if (index == BitmapUtil.selectedIndex && BitmapUtil.selectedIndex < BitmapUtil.imagePaths.size() - 1) {
					++BitmapUtil.selectedIndex;
				}
				if (index < BitmapUtil.imagePaths.size() - 1) {
					for (Bitmap bitmap : BitmapUtil.bitmaps) {
						if (bitmap == BitmapUtil.bitmaps.get(index)) {
							Collections.swap(BitmapUtil.imagePaths, index, index + 1);
							Collections.swap(BitmapUtil.bitmaps, index, index + 1);
							Collections.swap(BitmapUtil.descriptions, index, index + 1);
							break;
						}
					}
					notifyDataSetChanged();
				}
			}
		});
		return convertView;
	}

	//加载图片，显示在界面中
	public void loadBitmaps() {
		// Loads from loadedCount until it equals the path count, inserting each bitmap at its own
		// index to keep it aligned. A later call after appending paths loads only the new ones.
		// The loop runs synchronously on the caller's thread.
		while (BitmapUtil.loadedCount != BitmapUtil.imagePaths.size()) {
			try {
				String imagepath = BitmapUtil.imagePaths.get(BitmapUtil.loadedCount);
				Bitmap bitmap;
				if (imagepath.contains("mp4") || imagepath.contains("MP4")) {
					bitmap = MediaPathUtil.loadVideoFrame(imagepath);
				} else {
					bitmap = BitmapUtil.loadBitmap(imagepath);
				}
				BitmapUtil.bitmaps.add(BitmapUtil.loadedCount, bitmap);
				//保存所缓存图片
				int dot = imagepath.lastIndexOf(".");
				CacheUtil.saveBitmap(bitmap, "" + imagepath.substring(imagepath.lastIndexOf("/") + 1, dot > imagepath.lastIndexOf("/") ? dot : imagepath.length()));
				
				BitmapUtil.loadedCount++;
				// 通关Handler通知UI更新
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			} catch (IOException e) {
				e.printStackTrace();
				// A failed load leaves a null bitmap in the slot to keep alignment, and
				// loadedCount still advances to the next path.
				if (BitmapUtil.bitmaps.size() <= BitmapUtil.loadedCount) {
					BitmapUtil.bitmaps.add(BitmapUtil.loadedCount, null);
				}
				BitmapUtil.loadedCount++;
			}
		}
		Message message = new Message();
		message.what = 1;
		handler.sendMessage(message);
	}

	/**
	 * context is cast to Activity for the popup. "预览" opens PreViewActivity with an Integer extra,
	 * while "修改" broadcasts the index as a string, and only when source is "observal".
	 */
	public void showEditPopup(View v, final Integer index, final String source) {
		new PopupBuilder.Builder((Activity) context)
				.setStyle(PopupBuilder.PopupStyle.PopUp)
				.addItem(new PopupItem("预览", PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
					@Override
					@SuppressLint("NewApi")
					public void onClick() {
						Intent it = new Intent(context, PreViewActivity.class);
						it.putExtra("ID", index);
						context.startActivity(it);
					}
				}))
				.addItem(new PopupItem("修改", PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
					@Override
					@SuppressLint("NewApi")
					public void onClick() {
						if ("observal".equals(source)) {
							Intent intent = new Intent();
							intent.putExtra("index", "" + String.valueOf(index));
							intent.setAction("photo.update.observationalNotesActivity");
							context.sendBroadcast(intent);
						}
					}
				}))
				.addItem(new PopupItem("取消", PopupItem.ItemStyle.Cancel))
				.build().show();
	}
}
