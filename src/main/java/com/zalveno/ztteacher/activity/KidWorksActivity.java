/*
 * Loads kids' works ten per page through ClassPagedRequest2 into a shared worksList, which the
 * KidWorksAdapter grid shows. User and device fields come from preferences and HashToken. The
 * class comes from MainActivity's static class list at the stored classTag index, and the receiver
 * re-reads that index when the class changes. Pull-to-refresh resets to page 1 and load-more
 * advances pageIndex; each reply is merged according to the page it asked for. Tapping a work
 * opens NewsDetailActivity with that work.
 */
package com.zalveno.ztteacher.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.KidWorksAdapter;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.model.ThumbnailNameUtil;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ClassPagedRequest2;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.OnItemClickListener;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.ClassSelectPopup;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * Paged two-column list of kids' works for the class currently selected. It reloads from page 1
 * each time it comes to the front, and when a class-change broadcast arrives.
 */
public class KidWorksActivity extends CommonActivity {
	private ImageButton rightButton;
	private ImageView titleIcon;
	private DisplayImageOptions imageOptions6;
	private GridView gridView;
	// 作品列表 Adapter
	private WorksGridAdapter worksGridAdapter;
	// 作品列表数据集
	private List<Map> pageList;
	private String userId;// 当前用户ID
	private String schoolId;// 机构ID
	private String classId;// 班级id
	private String appType;// 教师ID
	private String appKey;// 当前登录的用户名
	private String timeSpan;// 用户类型
	private String mobileSerialNumber;// 硬件设备唯一标识
	private List<Map> classList;
	private String className;

	private XRecyclerView recyclerView;
	private KidWorksAdapter worksAdapter;
	private int pageSize = 10;
	private int pageIndex = 1;
	private ArrayList<Map> worksList = new ArrayList<>();
	protected ImageLoader imageLoader9 = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kid_works);
		// initView must run here, because onResume, which always follows onCreate, loads the first
		// page and its callback notifies worksAdapter.
		initData();
		initView();
		// Cover images show the default photo while loading, for empty URLs and on failure. They
		// are cached in memory and on disk and decoded as RGB_565, which uses half the pixel
		// memory of ARGB_8888.
		imageOptions6 = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.default_photo)
				.showImageForEmptyUri(R.mipmap.default_photo)
				.showImageOnFail(R.mipmap.default_photo)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(0))
				.build();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("change.class.kidworksactivity");
		// Registered on creation and unregistered in onDestroy, so class changes are picked up
		// only while this screen exists.
		activity.registerReceiver(classChangeReceiver, intentFilter);
	}

	@Override
	public void initData() {
		super.initData();
		// 获取用户数据
		userId = preferences.getValue(PreferenceKeys.userId, "");
		schoolId = preferences.getValue(PreferenceKeys.schoolId,
				"");
		// 硬件设备唯一标识
		mobileSerialNumber = preferences.getValue(PreferenceKeys.mobileSerialNumber,
				"");
		HashToken entity = new HashToken();
		appType = entity.getPlatformCode();// 获取教师ID
		appKey = entity.getToken();// 获取用户名称
		timeSpan = entity.getDateStamp();// 获取用户类型
		// 获取班级ID
		classList = MainActivity.classList;
		int classTag = preferences.getValue(PreferenceKeys.classTag, 0);
		// classTag indexes MainActivity.classList, so that list must already be filled and the
		// index in range, or get throws.
		classId = MapUtil.getStringOrEmpty(classList.get(classTag), "classID");
		className = MapUtil
				.getStringOrEmpty(classList.get(classTag), "className");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resetting to page 1 makes every return to this screen, including the first start after
		// onCreate, reload the list from scratch.
		pageIndex = 1;
		loadWorksList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(classChangeReceiver);
		pageIndex = 1;
		worksList.clear();
	}

	@Override
	public void initView() {
		super.initView();
		// 设置标题
		setTitleBackRight(getResources().getString(R.string.home_BabyWorks));
		rightButton = (ImageButton) findViewById(R.id.title_bar_right);
		rightButton.setOnClickListener(this);

		recyclerView = (XRecyclerView) findViewById(R.id.kid_recyclerview);

		GridLayoutManager linearLayoutManager = new GridLayoutManager(this, 2);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setRefreshProgressStyle(22);
		recyclerView.setLoadingMoreProgressStyle(2);
		recyclerView.setArrowImageView(R.mipmap.xlistview_arrow);
		recyclerView.setLoadingListener( new XRecyclerView.LoadingListener (){
			@Override
			public void onRefresh() {
				pageIndex=1;
				loadWorksList();
				// Completion is reported right after loadWorksList returns, not from the result
				// callback.
				recyclerView.refreshComplete();
			}
			@Override
			public void onLoadMore() {
				// The page number rises even if the request brings nothing back, so the next
				// load-more asks for the page after it.
				pageIndex++;
				loadWorksList();
				recyclerView.loadMoreComplete();
			}
		});
		worksAdapter = new KidWorksAdapter(activity,worksList,itemClickListener);
		recyclerView.setAdapter(worksAdapter);
	}

	private void loadWorksList(){
		// Captures the page number at send time. pageIndex can change before the reply arrives,
		// and the reply must be merged according to the page it asked for.
		final int requestPage = pageIndex;
		// 调用获取宝贝作品列表接口
		new RequestTask(activity, new ClassPagedRequest2(userId, schoolId, classId,
				appType, pageIndex, pageSize, appKey, timeSpan, mobileSerialNumber),
				new HttpRequestThread.ResultCallback<String>() {
					@Override
					public void accept(String resultClass) {
						Map map = JsonUtils.fromJsonWithClassDefault(resultClass,
								Map.class);
						String status = MapUtil.getStringOrEmpty(map, "status");
						try {
							// On success the "data" list is normalised and merged. Status "-11"
							// shows the logged-in-elsewhere dialog, and any other status shows a
							// failure toast. Exceptions while handling the reply are only printed.
							if (HttpApi.checkStatus(map)) {
								pageList = MapUtil.normalizeList((List) map
										.get("data"));
								// Page 1 replaces the shown list, even when empty; an empty later page leaves it unchanged.
								if (pageList.size() > 0 || requestPage == 1) {
									if(requestPage==1){
										worksList.clear();
										worksList.addAll(pageList);
									}else {
										worksList.addAll(pageList);
									}
									worksAdapter.notifyDataSetChanged();
								}
							} else if ("-11".equals(status)) {
								ActivityNavigator.showLoginElsewhereDialog(activity, map);
							} else {
								ToastUtils.showLong(activity,"获取宝贝作品列表失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, true).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_bar_back:
				finish();
				break;
			case R.id.title_bar_right:
				// 相机标题栏点击事件
				startActivity(new Intent(activity, SendKidWorksActivity.class));
				break;
			case R.id.title_bar_pull_down:
				// 设置标题栏切换班级弹框
				new ClassSelectPopup(activity, titleIcon, classList,
						"class-kidworks");
				break;
		}
	}

	@Override
	public void initEvents() {
		super.initEvents();
	}

	// 内部类，宝贝作品列表提供者
	class WorksGridAdapter extends MapListAdapter {
		public WorksGridAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WorkViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.kid_works_grid_item,
						null);
				holder = new WorkViewHolder();
				holder.coverImage = (ImageView) convertView
						.findViewById(R.id.iv_kid_work_cover);
				holder.clockIcon = (ImageView) convertView
						.findViewById(R.id.iv_kid_work_clock);
				holder.coverText = (TextView) convertView
						.findViewById(R.id.tv_kid_work_cover);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.tv_kid_work_name);
				holder.timeText = (TextView) convertView
						.findViewById(R.id.tv_kid_work_time);
				convertView.setTag(holder);
			} else {
				holder = (WorkViewHolder) convertView.getTag();
			}
			// 宝贝作品封面
			String thumbnailUrl = ThumbnailNameUtil
					.appendSltSuffix(MapUtil.getStringOrEmpty(items.get(
							position), "CoverPhoto"));
			imageLoader9.displayImage("" + thumbnailUrl,
					holder.coverImage, imageOptions6);
			// 判断标志位，显示隐藏时钟图片
			if ("0".equals(MapUtil.getStringOrEmpty(
					items.get(position), "isread"))) {
				holder.clockIcon.setVisibility(View.VISIBLE);
			} else {
				holder.clockIcon.setVisibility(View.GONE);
			}
			// 封面文字
			String title = MapUtil.getStringOrEmpty(items.get( position), "Title");
			// A '%' not followed by two hex digits would make URLDecoder throw
			// IllegalArgumentException, so it is escaped first. "100% done" becomes "100%25 done"
			// and decodes back to "100% done", while a valid escape such as %20 is left for
			// decoding. The decoder also turns '+' into a space.
			title = title.replaceAll("%(?![0-9a-fA-F]{2})","%25");
			try {
				title = URLDecoder.decode(title,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			holder.coverText.setText(title);
			// 老师名字
			holder.nameText.setText(MapUtil.getStringOrEmpty(
					items.get(position), "Poster"));
			// 发表时间
			holder.timeText.setText(MapUtil.getStringOrEmpty(
					items.get(position), "AddTime").substring(0, 10));
			return convertView;
		}
	}

	// 内部类，创建ViewHolder
	class WorkViewHolder {
		ImageView coverImage;
		ImageView clockIcon;
		TextView coverText;
		TextView nameText;
		TextView timeText;
	}

	// 内部类，GridView 单击事件响应
	class WorkItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
			NewsDetailActivity.start12(activity, pageList.get(position), "kidworks");
		}
	}


	OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(View view, int position) {
			// The position is shifted down by one before indexing worksList, so position 1 opens
			// the first loaded work.
			NewsDetailActivity.start12(activity, worksList.get(position-1), "kidworks");
		}
	};


	private static LinearLayout topLayout;
	private BroadcastReceiver classChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				// Re-reads the selected class, puts its name in the title with the pull-down
				// arrow, and reloads from page 1. Any failure, such as an out-of-range index, is
				// only printed.
				int classTag = preferences.getValue(PreferenceKeys.classTag,0);
				classId = MapUtil.getStringOrEmpty(classList.get(classTag), "classID");
				className = MapUtil.getStringOrEmpty(classList.get(classTag), "className");
				setTitleBackRightPullDown(className+getResources().getString(R.string.home_BabyWorkss));
				pageIndex = 1;
				loadWorksList();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	};

}
