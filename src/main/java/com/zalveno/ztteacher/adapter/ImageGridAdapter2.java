/*
 * Shows every path in the shared BitmapUtil.imagePaths list as a grid cell. Each bind decodes
 * image files directly and takes a frame for videos. The grid keeps no list of its own, so the
 * caller must change imagePaths and then notify the adapter.
 */
package com.zalveno.ztteacher.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.util.MediaPathUtil;

import java.io.IOException;

/**
 * 图片网格适配器
 */
public class ImageGridAdapter2 extends BaseAdapter {

	protected Context context;
	private int selectedCount = 0;

	public ImageGridAdapter2(Context context) {
		this.context = context;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public int getCount() {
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Rows are recycled through the ViewHolder stored in the view tag; only the picture is
		// refreshed on reuse.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_image_grid, null);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
			viewHolder.image.setTag(position);
			viewHolder.selectedIcon = (ImageView) convertView.findViewById(R.id.isselected);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// 视频文件取帧作为缩略图
		Bitmap bitmap = null;
		try {
			String path = BitmapUtil.imagePaths.get(position);
			// Any path containing "mp4" or "MP4" anywhere, not only as its extension, is treated
			// as a video.
			if (path.contains("mp4") || path.contains("MP4")) {
				bitmap = MediaPathUtil.loadVideoFrame(path);
			} else {
				bitmap = BitmapUtil.loadBitmap(path);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// On an IOException the bitmap stays null, which clears the cell instead of leaving a
		// recycled cell's old picture.
		viewHolder.image.setImageBitmap(bitmap);
		return convertView;
	}

	class ViewHolder {
		private ImageView image;
		private TextView label;
		private ImageView selectedIcon;
	}
}
