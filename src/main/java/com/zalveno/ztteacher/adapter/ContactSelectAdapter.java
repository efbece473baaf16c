/*
 * Fills a contact list with either teachers or children, showing an avatar, a name and a tick for
 * chosen rows. The role string given at construction decides which map keys are read. Two position
 * lists from the caller decide which rows get the tick. Avatars load asynchronously through
 * Universal Image Loader, using one shared set of display options.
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
import com.zalveno.ztteacher.model.ThumbnailNameUtil;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 发送对象（教师或幼儿）选择列表适配器
 */
public class ContactSelectAdapter extends BaseAdapter {

	/**
	 * Row data: each map carries PhotoUrl and Name for teachers, or kidPhoto and kidName
	 * otherwise.
	 */
	private List<Map> items;
	private Context context;
	private String role;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions;

	/**
	 * Both lists are held by reference, so positions the caller adds or removes show up on the
	 * next getView. A row is ticked if its position is in either list.
	 */
	private ArrayList<Integer> selectedPositions;
	private ArrayList<Integer> checkedPositions;

	/**
	 * A role equal to "teacher" selects the teacher keys; any other value, null included, selects
	 * the child keys.
	 */
	public ContactSelectAdapter(List<Map> list,
								ArrayList<Integer> selectedPositions,
								ArrayList<Integer> checkedPositions, Context context, String role) {
		items = list;
		this.selectedPositions = selectedPositions;
		this.checkedPositions = checkedPositions;
		this.context = context;
		this.role = role;
		// 头像显示选项，默认图片均为 head_man，解码类型 RGB_565
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		// One placeholder image covers loading, an empty URI and a failed load. Images are cached
		// in memory and on disk, and RoundedBitmapDisplayer(0) gives a corner radius of 0.
		displayOptions = builder.showImageOnLoading(R.mipmap.head_man)
				.showImageForEmptyUri(R.mipmap.head_man)
				.showImageOnFail(R.mipmap.head_man)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(0))
				.build();
	}

	@Override
	public int getCount() {
		return items.size();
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
		// A new row is inflated on every call and convertView is not reused, so no icon state
		// carries over from another row.
		View view = View.inflate(context, R.layout.send_object_list_item, null);
		CircleImageView iv_head = (CircleImageView) view
				.findViewById(R.id.iv_head);
		ImageView iv_selected = (ImageView) view
				.findViewById(R.id.iv_selected);
		TextView tv_name = (TextView) view.findViewById(R.id.tv_class_name);
		ImageView ivMore = (ImageView) view.findViewById(R.id.iv_more);
		ivMore.setVisibility(View.GONE);// 不显示更多标识
		// 设置头像和名称
		if ("teacher".equals(role)) {
			String photo = MapUtil.getStringOrEmpty(items.get(position), "PhotoUrl");
			// The thumbnail suffix is added only to a real path. An empty value or the literal
			// text "null" is passed on unchanged, and the loader then shows the placeholder image.
			photo = photo != null && !"null".equals(photo) && !"".equals(photo) ? ThumbnailNameUtil.appendSltSuffix(photo) : photo;
			imageLoader.displayImage("" + photo, iv_head, displayOptions);
			tv_name.setText(MapUtil.getStringOrEmpty(items.get(position), "Name"));
		} else {
			String photo = MapUtil.getStringOrEmpty(items.get(position), "kidPhoto");
			photo = photo != null && !"null".equals(photo) && !"".equals(photo) ? ThumbnailNameUtil.appendSltSuffix(photo) : photo;
			imageLoader.displayImage("" + photo, iv_head, displayOptions);
			tv_name.setText(MapUtil.getStringOrEmpty(items.get(position), "kidName"));
		}
		// 根据selectedPositions 和checkedPositions ，设置该联系人是否被选择
		for (int i = 0; i < selectedPositions.size(); i++) {
			if (position == selectedPositions.get(i)) {
				iv_selected.setImageResource(R.mipmap.icon_xuanze);
			}
		}
		for (int i = 0; i < checkedPositions.size(); i++) {
			if (position == checkedPositions.get(i)) {
				iv_selected.setImageResource(R.mipmap.icon_xuanze);
			}
		}
		return view;
	}
}
