/*
 * Lists school news a page at a time in an XListView with pull-to-refresh and load-more. initData
 * reads the request identity from preferences and the module's role flags from the "new" map of
 * the Intent's data. An addrole of "1" adds a title button that opens SendSchoolNewsActivity.
 * pageNum is the shared cursor: onResume and onRefresh set it to 1, and onLoadMore raises it.
 * loadNewsList replaces or extends newsList according to pageNum and switches between the list and
 * an empty view. Tapping a row opens NewsDetailActivity with that news map.
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.content.Intent;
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
import com.zalveno.ztteacher.request.PagedListRequest;
import com.zalveno.ztteacher.request.ReplyContentRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.XListView;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 校园新闻页面
 */
public class SchoolNewsActivity extends CommonActivity implements XListView.IXListViewListener{
	private static final String TAG = "SchoolNewsActivity";
	
	private ImageButton rightButton;
	private XListView newsListView;//校园新闻列表
	/**
	 * Module data from the Intent; its "new" entry holds the role flags read below.
	 */
	private Map dataMap;
	private Map new_controll;
	NewsListAdapter adapter;

	/**
	 * Flags copied as text from new_controll. On this page only addrole changes anything: it
	 * decides the title bar button.
	 */
	private String deleterole;
	private String addrole;
	private String queryrole;
	private String readstatisticrole;
	private String updaterole;

	private DisplayImageOptions options;

	/**
	 * Inflated lazily on the first show or hide, then kept in emptyView.
	 */
	private ViewStub emptyViewStub;
	private View emptyView;
	private String userId;
	private String schoolId;
	
	private String appType;
	private String appKey;
	private String timeSpan;
	private String mobileSerialNumber;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Holds every page loaded since the last page-1 load; row clicks index into it.
	 */
	private ArrayList<Map> newsList = new ArrayList<Map>();
	
	// 每页显示大小
	private int pageSize = 10;
	// 当前页码
	private int pageNum = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_school_news);
		initData();
		initView();

		// Radius 10 rounds the cover thumbnails. The default photo stands in while loading, for an
		// empty URI and on failure.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.default_photo).showImageOnLoading(R.mipmap.default_photo)
						.showImageOnFail(R.mipmap.default_photo).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
						.bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(10)).build();
	}
	
	@Override
	public void initData() {
		super.initData();
		userId = preferences.getString(PreferenceKeys.userId,"");
		schoolId = preferences.getString(PreferenceKeys.schoolId,"");
		mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber,"");
		HashToken hashToken = new HashToken();
		appType = hashToken.getPlatformCode();
		appKey = hashToken.getToken();
		timeSpan = hashToken.getDateStamp();

		dataMap = (Map) getIntent().getSerializableExtra("data");
		// dataMap must be present, or dataMap.get throws a NullPointerException. This page
		// therefore has to be opened through start with a non-null map.
		new_controll = MapUtil.normalizeMap((Map) dataMap.get("new"));
		deleterole = MapUtil.getStringOrEmpty(new_controll,"deleterole");
		addrole = MapUtil.getStringOrEmpty(new_controll,"addrole");
		queryrole = MapUtil.getStringOrEmpty(new_controll,"queryrole");
		readstatisticrole = MapUtil.getStringOrEmpty(new_controll,"readstatisticrole");
		updaterole = MapUtil.getStringOrEmpty(new_controll,"updaterole");

	}
	
	@Override
    protected void onResume() {
        super.onResume();
		// Starts again from page 1, as pull-to-refresh does, so what changed meanwhile shows.
		pageNum = 1;
		loadNewsList();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void initView() {
		super.initView();
		// Only exactly "1" grants the add button. Any other value, including an empty one, gets a
		// back-only title.
		if ("1".equals(addrole)){
			setTitleBackRight(getResources().getString(R.string.home_CampusNews));
			rightButton = (ImageButton) findViewById(R.id.title_bar_right);
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, SendSchoolNewsActivity.class);
					intent.putExtra("module", "news");
					startActivity(intent);
				}
			});
		} else {
			setTitleBackOnly(getResources().getString(R.string.home_CampusNews));
		}
		
		newsListView = (XListView) findViewById(R.id.lv_school_news);
		newsListView.setPullRefreshEnable(true);// 刷新可用
		newsListView.setXListViewListener(this);// 设置监听
		// Load-more starts disabled and is enabled only after a page returns items, so paging
		// cannot begin before the first load.
		newsListView.setPullLoadEnable(false);// 加载不可用

		adapter = new NewsListAdapter(getApplicationContext());
		newsListView.setAdapter(adapter);

		newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is treated as a non-item row and the rest are shifted by one. For
				// example, position 3 opens newsList index 2.
				int index = position - 1;
				if (position >= 1) {
					final Map resultMap = newsList.get(index);
					NewsDetailActivity.start12(SchoolNewsActivity.this, resultMap, "news");
				}
			}
		});
		// Only the stub is found here; showEmptyView or hideEmptyView inflates it.
		emptyViewStub = (ViewStub) findViewById(R.id.emptyView);
	}

	/**
	 * @param context 上下文
	 * @param data 模块权限数据
	 */
	public static void start(Context context, Map data) {
		// "data" is the key initData reads back.
		Intent intent = new Intent(context, SchoolNewsActivity.class);
		intent.putExtra("data",(Serializable) data);
		context.startActivity(intent);
	}

	@Override
	public void initEvents() {
		super.initEvents();
	}

	class NewsListAdapter extends MapListAdapter {

		public NewsListAdapter(Context context) {
			super(context);
		}

		/**
		 * Binds one news map: unread badge, title with an optional top icon, time, school name and
		 * cover thumbnail. Inflated rows are reused through NewsItemHolder.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NewsItemHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.school_news_list_item, null);
				holder = new NewsItemHolder();
				holder.topImage = (ImageView) convertView.findViewById(R.id.iv_top);
				holder.newImage = (ImageView) convertView.findViewById(R.id.iv_new);
				holder.titleText = (TextView) convertView.findViewById(R.id.tv_school_news_list_item_title);
				holder.schoolNameText = (TextView) convertView.findViewById(R.id.tv_school_news_list_item_garten);
				holder.timeText = (TextView) convertView.findViewById(R.id.tv_school_news_list_item_time);
				holder.coverImage = (ImageView) convertView.findViewById(R.id.iv_school_news_list_item_photo);

				convertView.setTag(holder);
			} else {
				holder = (NewsItemHolder) convertView.getTag();
			}
			String isread = MapUtil.getStringOrEmpty(items.get(position),"isread");
			String newType = MapUtil.getStringOrEmpty(items.get(position),"TopFlag");
            // Only an isread of "0" shows the new badge. Any other value hides it, which also
            // clears the badge on recycled rows that showed it before.
            if ("0".equals(isread)){
                holder.newImage.setVisibility(View.VISIBLE);
            } else {
                holder.newImage.setVisibility(View.GONE);
            }
			
			String titleStr = MapUtil.getStringOrEmpty(items.get(position),"Title");
			try {
				// A '%' not followed by two hex digits is rewritten to %25 before decoding, so
				// URLDecoder does not throw on it. "50% off" becomes "50%25 off" and decodes back
				// to "50% off", while "a%20b" decodes to "a b". URLDecoder also turns '+' into a
				// space.
				titleStr = URLDecoder.decode(titleStr.replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			Drawable drawable= getResources().getDrawable(R.mipmap.icon_top);
			// The icon's bounds start 5 px from the left and end at its intrinsic width and
			// height.
			drawable.setBounds(5, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			ImageSpan imgSpan = new ImageSpan(drawable);
			// A trailing space is appended so the ImageSpan has one character to cover: index
			// end-1 up to end. For example, title "Hi" becomes "Hi " with end 3, and the icon
			// replaces index 2.
			String str = titleStr + " ";
			int end = str.length();
			SpannableString spannableString = new SpannableString(str);
			spannableString.setSpan(imgSpan, end - 1, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // TopFlag "1" shows the spanned text with the icon. Otherwise the plain text is shown,
            // still with its trailing space.
            if ("1".equals(newType)){
				holder.titleText.setText(spannableString.subSequence(0, end));
            } else {
                holder.titleText.setText(str);
            }
			holder.timeText.setText(""+items.get(position).get("AddTime"));
			holder.schoolNameText.setText(""+items.get(position).get("SchoolName"));
			// The cover URL gets the thumbnail suffix from ThumbnailNameUtil before loading.
			String thumbPath = MapUtil.getStringOrEmpty(items.get(position), "coverPhoto");
			thumbPath = ThumbnailNameUtil.appendSltSuffix(thumbPath);
			SchoolNewsActivity.this.imageLoader.displayImage("" + thumbPath, holder.coverImage, options);
			return convertView;
		}
	}

	class NewsItemHolder {
		ImageView topImage;
		ImageView newImage;
		TextView titleText;
		TextView timeText;
		TextView schoolNameText;
		ImageView coverImage;
	}
	
	/**
	 * 获取校园新闻列表
	 */
	private void loadNewsList(){
		// Requests page pageNum with pageSize rows. The callback reads pageNum again when the
		// reply arrives, so it assumes pageNum has not changed since the request.
		new RequestTask(activity, new PagedListRequest(userId, schoolId, appType, pageNum, pageSize, appKey, timeSpan, mobileSerialNumber),
				new HttpRequestThread.ResultCallback<String>() {
					@Override
					public void accept(String result) {
						final Map resultMap = JsonUtils.fromJsonWithClassDefault(result, Map.class);
						final String code = MapUtil.getStringOrEmpty(resultMap, "status");
						try {
							if (HttpApi.checkStatus(resultMap)) {
								// A successful reply carries the page as a list under data.
								List<Map> dataList = MapUtil.normalizeList((List) resultMap.get("data"));
								if (dataList.size() > 0) {
									// Page 1 replaces newsList and later pages append to it. For
									// example, after three pages of 10, a refresh leaves only the
									// 10 rows just received.
									if (pageNum == 1) {
										newsList.clear();
										newsList.addAll(dataList);
									} else {
										newsList.addAll(dataList);
									}
									newsListView.setPullLoadEnable(true);// 加载可用
									newsListView.setPullRefreshEnable(true);
									adapter.setItems(newsList);
									hideEmptyView();
								} else {
									// An empty page shows the empty view and disables load-more.
									// On page 1, newsList is cleared as well.
									showEmptyView();
									if (pageNum == 1) {
										newsList.clear();
									}
									newsListView.setPullLoadEnable(false);// 加载不可用
								}

								// Page 1 ends the pull-to-refresh animation. Later pages end the
								// load-more footer and hide the empty view again. So an empty page
								// 3 shows the empty view and hides it at once, leaving pages 1 and
								// 2 visible with load-more turned off.
								if (pageNum == 1) {
									adapter.notifyDataSetInvalidated();
									newsListView.stopRefresh();
								} else {
									adapter.notifyDataSetChanged();
									newsListView.stopLoadMore();
									hideEmptyView();
								}

								// The refresh header shows when the last successful load finished.
								String time = DateUtil.getNowDateTime();
								newsListView.setRefreshTime(time);
							} else {
								// A failure ends whichever indicator is active. For later pages,
								// pageNum steps back so the next load-more asks for the same page
								// again.
								if (pageNum == 1) {
									newsListView.stopRefresh();
								} else {
									newsListView.stopLoadMore();
									pageNum -= 1;
								}
								// Status "-11" gets the ActivityNavigator dialog instead of the
								// failure toast.
								if ("-11".equals(code)) {
									ActivityNavigator.showLoginElsewhereDialog(activity,resultMap);
								} else {
									ToastUtils.showLong(activity, "获取校园新闻列表失败");
								}
							}
						} catch (Exception e) {
							// An exception anywhere above is only printed, and the steps after the
							// failing one are skipped.
							e.printStackTrace();
						}
					}
				},true).start();
	}
	
	@Override
	public void onRefresh() {
		// Back to the first page, so loadNewsList replaces newsList instead of appending.
		pageNum = 1;
		loadNewsList();
	}

	@Override
	public void onLoadMore() {
		// Moves to the next page before requesting it; the page number is rolled back if the
		// server reports a failure.
		pageNum += 1;
		loadNewsList();
	}

	private void markAsRead(String pageIndex) {
	    new RequestTask(activity, new ReplyContentRequest(userId, schoolId, pageIndex, "2", appType, appKey, timeSpan, mobileSerialNumber),
	            new HttpRequestThread.ResultCallback<String>() {
	                @Override
	                public void accept(String result) {
	                    final Map resultMap = JsonUtils.fromJsonWithClassDefault(result, Map.class);
	                    try {
	                        HttpApi.checkStatus(resultMap);
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
	                }
	            }).start();
	}

	/**
	 * 当没有数据显示时，使用的空View
	 */
	private void showEmptyView() {
		// A ViewStub can be inflated only once, so the inflated view is kept and reused. The empty
		// text is set on that first inflation only.
		if (emptyView == null) {
			emptyView = emptyViewStub.inflate();
			// empty_text is found through the activity once inflation has put it into the view
			// hierarchy.
			TextView emptyText = (TextView) findViewById(R.id.empty_text);
			emptyText.setText("还没有新闻，快去发布吧！");
		}
		emptyView.setVisibility(View.VISIBLE);
		newsListView.setVisibility(View.GONE);
	}

	private void hideEmptyView() {
		// The stub is inflated here too if it was never shown, so emptyView is non-null for the
		// visibility change below.
		if (emptyView == null) {
			emptyView = emptyViewStub.inflate();
		}
		emptyView.setVisibility(View.GONE);
		newsListView.setVisibility(View.VISIBLE);
	}
}
