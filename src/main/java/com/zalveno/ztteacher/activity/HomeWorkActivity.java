/*
 * Shows the daily homework list for one class. Results from a ClassPagedRequest are paged into an
 * XListView, and an empty-state view replaces the list when a page has no items. The class comes
 * from the shared MainActivity.classList at the index stored under the classTag preference. A
 * class-change broadcast makes the receiver reread that index, retitle the screen and reload page
 * 1. The addrole flag from the homework map in the launching intent decides whether the title bar
 * offers an add button leading to SendHomeWorkActivity. Refresh, load-more and the response
 * callback all share pageIndex: the callback uses it to choose between replacing and appending
 * rows, and stopLoading rolls back a failed page increment.
 */
package com.zalveno.ztteacher.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.model.ThumbnailNameUtil;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ClassPagedRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.ClassSelectPopup;
import com.zalveno.ztteacher.view.XListView;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 每日作业
 */
public class HomeWorkActivity extends CommonActivity implements
		XListView.XListViewListener {

	/**
	 * Built in onCreate after initView. Rows use it for cover photos: the default photo is shown
	 * while loading and for empty or failed URLs, and corners are rounded by 10.
	 */
	private DisplayImageOptions imageOptions;

	private ImageButton rightButton;
	private ImageView pullDownIcon;
	private String mobileSerialNumber;
	private XListView listView;
	private ViewStub emptyViewStub;
	private View emptyView;

	private String classId , className, userId,
			schoolId;

	private int pageSize = 10;
	/**
	 * 1-based. Refresh, onResume and the class-change receiver reset it to 1; load-more increments
	 * it before sending the request.
	 */
	private int pageIndex = 1;

	private String timeSpan, appKey, appType;
	/**
	 * 传入的数据Map
	 */
	private Map dataMap,homeworkMap;

	/** 删除权限 */
	private String deleteRole;
	/** 添加权限 */
	private String addRole;
	/** 查询权限 */
	private String queryRole;
	/** 阅读统计权限 */
	private String readStatisticRole;
	/** 编辑权限 */
	private String updateRole;
	
	HomeWorkListAdapter adapter;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Backing list for the adapter and for item clicks. Page 1 replaces its contents and later
	 * pages append to it.
	 */
	private ArrayList<Map> newsList = new ArrayList<Map>();
	private List<Map> classList = new ArrayList<Map>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_school_news);
		initData();
		initView();

		imageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.default_photo).showImageOnLoading(R.mipmap.default_photo)
				.showImageOnFail(R.mipmap.default_photo).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(10)).build();

		IntentFilter filter = new IntentFilter();
		filter.addAction("change.class.homeworkactivity");
		// Registered here and unregistered in onDestroy, so class changes reach this screen for
		// its whole lifetime.
		activity.registerReceiver(classChangeReceiver, filter);

	}

	@Override
	public void initData() {

		super.initData();

		userId = preferences.getString(PreferenceKeys.userId, "");
		schoolId = preferences.getString(PreferenceKeys.schoolId, "");
		mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
		HashToken token = new HashToken();
		appType = token.getPlatformCode();
		appKey = token.getToken();
		timeSpan = token.getDateStamp();

		// Requires the data extra that start() puts in; without it dataMap is null and the next
		// line throws.
		dataMap = (Map) getIntent().getSerializableExtra("data");
		homeworkMap = MapUtil.normalizeMap((Map)dataMap.get("homework"));
		// A missing key yields an empty string. For addRole this means no add button, since only
		// "1" enables it.
		deleteRole = MapUtil.getStringOrEmpty(homeworkMap, "deleterole");
		addRole = MapUtil.getStringOrEmpty(homeworkMap, "addrole");
		queryRole = MapUtil.getStringOrEmpty(homeworkMap, "queryrole");
		readStatisticRole = MapUtil.getStringOrEmpty(homeworkMap, "readstatisticrole");
		updateRole = MapUtil.getStringOrEmpty(homeworkMap, "updaterole");

		classList = MainActivity.classList;
		// 提取班级ID
		int classTag = preferences.getInt(PreferenceKeys.classTag, 0);
		// List.get throws IndexOutOfBoundsException if the stored classTag is not a valid index,
		// for example when the shared list is empty.
		classId = MapUtil.getStringOrEmpty(classList.get(classTag), "classID");
		className = MapUtil.getStringOrEmpty(classList.get(classTag), "className");

	}

	@Override
		protected void onResume() {
			super.onResume();
			// Because every resume reloads page 1, the list is also refreshed after returning from
			// SendHomeWorkActivity.
			pageIndex = 1;
			loadHomeWorkList();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(classChangeReceiver);
	}

	@Override
	public void initView() {

		super.initView();
		// With more than one class the title carries the class name and a pull-down icon for
		// switching classes; with one class the title is plain text.
		if (classList.size() > 1) {
			if ("1".equals(addRole)) {
				setTitleBackRightPullDown(className+getResources().getString(
						R.string.home_DailyHomeworks));
				rightButton = (ImageButton) findViewById(R.id.title_bar_right);
				rightButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity,SendHomeWorkActivity.class);
						intent.putExtra("module", "homework");
						startActivity(intent);
					}
				});
			} else {
				setTitleBackPullDown(className+getResources().getString(
						R.string.home_DailyHomeworks));
			}
			pullDownIcon = (ImageView) findViewById(R.id.title_bar_pull_down);
			pullDownIcon.setOnClickListener(this);

		} else {
			if ("1".equals(addRole)) {
				setTitleBackRight(getResources().getString(
						R.string.home_DailyHomework));
				rightButton = (ImageButton) findViewById(R.id.title_bar_right);
				rightButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity,SendHomeWorkActivity.class);
						intent.putExtra("module", "homework");
						startActivity(intent);
					}
				});
			} else {
				setTitleBackOnly(getResources().getString(
						R.string.home_DailyHomework));
			}
		}
		listView = (XListView) this.findViewById(R.id.lv_school_news);
		listView.setPullRefreshEnable(true);
		// 暂不允许上拉加载
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);

		adapter = new HomeWorkListAdapter(getApplicationContext());
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is skipped and later rows shift down by one, so row 3 opens
				// newsList.get(2).
				if (position >= 1) {
					NewsDetailActivity.start(HomeWorkActivity.this, newsList.get(position - 1),
							"homework");
				}
			}
		});
		// The stub is inflated on first use, by either showEmptyView or hideEmptyView.
		emptyViewStub = (ViewStub) findViewById(R.id.emptyView);
	}

	/**
	 * The map is cast to Serializable before being stored, so a map that is not Serializable
	 * throws ClassCastException here.
	 */
	public static void start(Context context,Map map) {
		Intent intent = new Intent(context, HomeWorkActivity.class);
		intent.putExtra("data", (Serializable) map);
		context.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_bar_back:
			finish();
			break;
		case R.id.title_bar_pull_down:
			// 点击班级选择
			new ClassSelectPopup(activity, pullDownIcon,
					classList,
					"class-homework");
			break;
		default:
			break;
		}
	}

	@Override
	public void initEvents() {
		super.initEvents();

	}

	private void loadHomeWorkList() {

		new RequestTask(
				activity,
				new ClassPagedRequest(userId, schoolId,classId,appType, pageIndex,
						pageSize, appKey, timeSpan,mobileSerialNumber),
			new HttpRequestThread.ResultCallback<String>() {
					@Override
					public void accept(String json) {
						Map data = JsonUtils.fromJsonWithClassDefault(json, Map.class);
						String status = MapUtil.getStringOrEmpty(data, "status");
						try {
							if (HttpApi.checkStatus(data)) {
								List<Map> dataList = (List<Map>) data.get("data");
								dataList = MapUtil.normalizeList(dataList);
								if (dataList.size() > 0) {
									// Page 1 replaces the list, so a refresh drops rows loaded
									// from earlier pages.
									if (pageIndex == 1) {
										newsList.clear();
										newsList.addAll(dataList);
									} else {
										newsList.addAll(dataList);
									}
									// Load-more is switched on only after a non-empty page, and
									// off again after an empty one.
									listView.setPullLoadEnable(true);
									listView.setPullRefreshEnable(true);
									adapter.setItems(newsList);
									// 之前显示过空视图时恢复列表
									if (emptyView != null) {
										hideEmptyView();
									}
								} else {
									// On page 1 an empty result also clears the list; on a later
									// page the rows already loaded are kept.
									showEmptyView();
									if (pageIndex == 1) {
										newsList.clear();
									}
									listView.setPullLoadEnable(false);
								}
								// On a later page, the empty view shown above is hidden again, so
								// an empty extra page leaves the list visible.
								if (pageIndex == 1) {
									adapter.notifyDataSetInvalidated();
									listView.stopRefresh();
								} else {
									adapter.notifyDataSetChanged();
									listView.stopLoadMore();
									hideEmptyView();
								}
								String refreshTime = DateUtil.getNowDateTime();
								listView.setRefreshTime(refreshTime);
							} else if ("-11".equals(status)) {// 异地登录，强制下线
								ActivityNavigator.showLoginElsewhereDialog(activity, data);
							} else {
								ToastUtils.showLong(
										activity,
										"获取每日作业列表失败");
								// Failure and exceptions both end the spinner through stopLoading,
								// which also undoes a load-more page increment.
								stopLoading();
							}
						} catch (Exception e) {
							e.printStackTrace();
							stopLoading();
						}
					}

				}, true)

		.start();
	}

	/**
	 * classId is assigned before className and the title, so if classList.get throws for an
	 * out-of-range classTag, the previous class stays in place and the exception is only printed.
	 */
	private BroadcastReceiver classChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				int classTag = preferences.getInt(PreferenceKeys.classTag, 0);
				classId = MapUtil.getStringOrEmpty(classList.get(classTag),
						"classID");
				className = MapUtil.getStringOrEmpty(classList.get(classTag),
						"className");
				setTitleBackPullDown(className+"的每日作业");
				pageIndex = 1;
				loadHomeWorkList();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	@Override
	public void onRefresh() {

		pageIndex = 1;
		loadHomeWorkList();
	}

	@Override
	public void onLoadMore() {

		pageIndex++;
		loadHomeWorkList();
	}

	private void stopLoading() {
		// A failed later page rolls pageIndex back, so the next load-more asks for the same page
		// again. For page 1 only the refresh header is stopped.
		if (pageIndex == 1) {
			listView.stopRefresh();
		} else {
			pageIndex--;
			listView.stopLoadMore();
		}
	}

	class HomeWorkListAdapter extends MapListAdapter {
		public HomeWorkListAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Recycled rows reuse the holder stored in their tag, so the findViewById lookups run
			// only for newly inflated rows.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.school_news_list_item, null);
				holder = new ViewHolder();
				holder.topIcon = (ImageView) convertView
						.findViewById(R.id.iv_top);
				holder.newIcon = (ImageView) convertView
						.findViewById(R.id.iv_new);

				holder.titleText = (TextView) convertView
						.findViewById(R.id.tv_school_news_list_item_title);
				holder.schoolText = (TextView) convertView
						.findViewById(R.id.tv_school_news_list_item_garten);
				holder.timeText = (TextView) convertView
						.findViewById(R.id.tv_school_news_list_item_time);
				holder.photoView = (ImageView) convertView
						.findViewById(R.id.iv_school_news_list_item_photo);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 阅读状态 isread
			String isread = MapUtil.getStringOrEmpty(items.get(position), "isread");
			// An isread value of "0" marks an unread item and shows the new icon; any other value,
			// including a missing one, hides it.
			if ("0".equals(isread)) {
				holder.newIcon.setVisibility(View.VISIBLE);
			} else {
				holder.newIcon.setVisibility(View.GONE);
			}

			// 是否置顶，1为置顶
			String TopFlag = MapUtil.getStringOrEmpty(items.get(position), "TopFlag");
			// 标题
			String Title = MapUtil.getStringOrEmpty(items.get(position), "Title");
			try {
				// Any percent sign not followed by two hex digits is escaped first, so URLDecoder
				// does not throw. For example, "a%41%" becomes "a%41%25" and decodes to "aA%".
				Title = URLDecoder.decode(Title.replaceAll(
						"%(?![0-9a-fA-F]{2})", "%25"), "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			Drawable drawable = getResources().getDrawable(R.mipmap.icon_top);
			// The icon is drawn with its left bound at 5 and its right and bottom bounds at the
			// intrinsic size.
			drawable.setBounds(5, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			ImageSpan image = new ImageSpan(drawable);
			// A trailing space is appended so the icon span can cover exactly that last character:
			// "ab" becomes "ab ", length 3, with the span over [2, 3). Rows that are not pinned
			// also show the added space.
			Title += " ";
			int length = Title.length();

			SpannableString span = new SpannableString(Title);
			span.setSpan(image, length - 1, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

			if ("1".equals(TopFlag)) {
				holder.titleText.setText(span.subSequence(0, length));
			} else {
				holder.titleText.setText(Title);
			}

			// 添加时间
			holder.timeText
					.setText(items.get(position).get("AddTime") + "");
			// 园所
			holder.schoolText.setText(items.get(position).get(
					"SchoolName")
					+ "");
			// 图片
			String photoUrl = ThumbnailNameUtil
					.appendSltSuffix(MapUtil.getStringOrEmpty(items.get(position),
							"coverPhoto"));
			// The cover URL gets the thumbnail suffix before loading, and rows with no cover fall
			// back to the default photo set in imageOptions.
			imageLoader.displayImage(photoUrl + "",
					holder.photoView, imageOptions);
			return convertView;
		}
	}

	class ViewHolder {
		ImageView topIcon;
		ImageView newIcon;
		TextView titleText;
		TextView timeText;
		TextView schoolText;
		ImageView photoView;
	}

	private void showEmptyView() {
		// The stub is inflated only once, and the empty message text is set only at that first
		// inflation.
		if (emptyView == null) {
			emptyView = emptyViewStub.inflate();
			TextView emptyTextView = (TextView) findViewById(R.id.empty_text);
			emptyTextView.setText("还没有作业，快去发布吧！");
		}
		emptyView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	private void hideEmptyView() {
		// Inflates the stub if needed so the GONE state applies to a real view, even when nothing
		// was shown before.
		if (emptyView == null) {
			emptyView = emptyViewStub.inflate();
		}
		emptyView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}
}
