/*
 * Lists the entries passed in the "zanList" intent extra, each row showing an avatar, a name and a
 * time. initData reads the extra before initView binds it to the list view through ZanAdapter.
 * displayOptions is built after that, which still works because the ListView creates its rows
 * during layout, after onCreate returns. Each row reads the Photo, Name and CreateTime keys of its
 * map and loads the avatar through the shared ImageLoader.
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.ThumbnailNameUtil;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class ZanListActivity extends CommonActivity {
	private ZanAdapter zanAdapter;
	private ListView listView;
	/**
	 * Replaced by the intent extra in initData, so this empty list is only the initial value.
	 */
	private List<Map> zanList = new ArrayList();
	private ImageView titleBackButton;
	//头像加载
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_list);

		initData();
		initView();

		// The head_man image is used while loading, for empty URIs and on failure. RGB_565 uses
		// two bytes per pixel, and RoundedBitmapDisplayer(0) means a zero corner radius.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.head_man)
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
	public void initData() {
		super.initData();

		// Has to run before initView, which hands this list to the adapter.
		zanList = (List<Map>) getIntent().getSerializableExtra("zanList");
	}

	@Override
	public void initView() {
		super.initView();
        setTitleBackOnly(getResources().getString(R.string.home_ZanList));
        titleBackButton = (ImageButton) this.findViewById(R.id.title_bar_back);
        titleBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ZanListActivity.this.finish();
			}
		});

		listView = (ListView) findViewById(R.id.lv_class_list);
		zanAdapter = new ZanAdapter(activity);
		zanAdapter.setItems(zanList);
		listView.setAdapter(zanAdapter);
	}

	@Override
	public void initEvents() {
		super.initEvents();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	class ZanAdapter extends MapListAdapter{

		public ZanAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ZanViewHolder holder;
			// A holder is created only when a row view is inflated. Recycled rows get it back from
			// the view tag, which avoids repeated findViewById calls.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.zan_list_item, null);
				holder          = new ZanViewHolder();
				holder.avatar   = (CircleImageView) convertView.findViewById(R.id.iv_zan_head);
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_zan_name);
				holder.timeView = (TextView) convertView.findViewById(R.id.tv_zan_time);

				convertView.setTag(holder);
			} else {
				holder = (ZanViewHolder) convertView.getTag();
			}
			String url = MapUtil.getStringOrEmpty(items.get(position),"Photo");
			// Empty values and the literal string "null" are passed on unchanged. Any other URL
			// gets the thumbnail suffix from ThumbnailNameUtil before loading.
			if(url == null || "null".equals(url) || "".equals(url)){

			}else{
				url = ThumbnailNameUtil.appendSltSuffix(url);
			}
			imageLoader.displayImage("" + url, holder.avatar, displayOptions);
			holder.nameView.setText(MapUtil.getStringOrEmpty(items.get(position),"Name"));
			holder.timeView.setText(MapUtil.getStringOrEmpty(items.get(position),"CreateTime"));

			return convertView;
		}
	}

	/**
	 * Caches the three child views of a row so getView can refill a recycled row directly.
	 */
	class ZanViewHolder {
		CircleImageView avatar;
		TextView nameView;
		TextView timeView;
	}
}
