/*
 * Shows a paged list of abnormal check records for one date, each row with a kid's photo, name and
 * class, fetched from the server with CheckListRequest. The first page loads in onActivityCreated
 * for defaultDate. Pull-to-refresh returns to page 1, load-more asks for the next page, and a
 * "change.fragment.UnNormalFragment" broadcast switches the date and reloads page 1. Every
 * response goes through one callback, which drops stale replies by comparing a captured sequence
 * number with requestSeq, then replaces or extends records and turns load-more on or off. One
 * shared instance serves every screen, so onCreate resets the date and page, and the receiver
 * registered in onAttach is unregistered in onDestroy.
 */
package com.zalveno.ztteacher.fragment.threenspections;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.fragment.BaseTitleFragment;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.fragment.threenspections.ui.DailyThreeInspectionsActivity;
import com.zalveno.ztteacher.request.CheckListRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 异常列表Fragment
 */
public class AbnormalFragment extends BaseTitleFragment implements
		XListView.XListViewListener {
	/**
	 * Holds the single object returned by getInstance; it is never cleared, so a later screen
	 * reuses the same fragment.
	 */
	private static AbnormalFragment instance;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private static final String TAG = "UnNormalFragment";
	private DisplayImageOptions displayOptions;
	private AbnormalListAdapter adapter;
	private ViewStub emptyViewStub;
	private View emptyView;
	/**
	 * Read from the "checkType" argument in onCreate and sent with every list request; stays 0
	 * when no arguments were set.
	 */
	private int checkType;
	private String userId;
	private String appType;
	private String schoolId;
	private String appKey;
	private String timeSpan;
	private String mobileSerialNumber;
	/**
	 * Rows on screen and the list handed to the adapter: page 1 replaces the contents, later pages
	 * append to them.
	 */
	private ArrayList<Map> records = new ArrayList<Map>();
	/**
	 * Rows asked for per request.
	 */
	private int pageSize = 10;
	/**
	 * One-based page number: onLoadMore raises it before the request, onRefresh and a date change
	 * reset it to 1, and onLoadFailed steps back a failed later page.
	 */
	private int pageIndex = 1;
	/**
	 * Counts issued list requests; only the response of the latest one is applied.
	 */
	private int requestSeq;
	private XListView listView;
	/**
	 * Set when the fragment is created for a screen and replaced by the date of each change
	 * broadcast; refresh and load-more use it.
	 */
	private String defaultDate = DailyThreeInspectionsActivity.currentDate;

	/**
	 * 单例模式
	 */
	public static Fragment getInstance() {
		// Creates the fragment on the first call only; every later call returns that same object.
		if (instance == null) {
			synchronized (AbnormalFragment.class) {
				if (instance == null) {
					instance = new AbnormalFragment();
				}
			}
		}
		return instance;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		//日期改变广播
		IntentFilter changeFilter = new IntentFilter();
		// Only broadcasts with exactly this action reach dateChangeReceiver.
		changeFilter.addAction("change.fragment.UnNormalFragment");
		// Registered on each attach; onDestroy removes the same receiver.
		this.activity.registerReceiver(dateChangeReceiver, changeFilter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the instance is shared by every list screen: each starts at page 1 of the overview's day
		defaultDate = DailyThreeInspectionsActivity.currentDate;
		pageIndex = 1;
		userId = preferences.getString(PreferenceKeys.userId, "");
		schoolId = preferences.getString(PreferenceKeys.schoolId, "");
		mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
		// Platform code, token and stamp are taken once here and sent with every list request from
		// this fragment.
		HashToken hashToken = new HashToken();
		appType = hashToken.getPlatformCode();
		appKey = hashToken.getToken();
		timeSpan = hashToken.getDateStamp();
		Bundle bundle = getArguments();
		if (bundle != null) {
			checkType = bundle.getInt("checkType");
		}

		// Memory and disk caching, the head_man placeholder while loading, for an empty URL and on
		// failure, RGB_565 to halve bitmap memory compared with ARGB_8888, and a corner radius of
		// 0.
		displayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true).showImageOnLoading(R.mipmap.head_man)
				.showImageForEmptyUri(R.mipmap.head_man).showImageOnFail(R.mipmap.head_man)
				.bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(0)).build();

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_normal, container, false);

	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (XListView) view.findViewById(R.id.lv_normal_list);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		// Load-more stays off until a page comes back with rows.
		listView.setPullLoadEnable(false);
		adapter = new AbnormalListAdapter(activity);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//查看异常详情
				int exceptionId = Integer.parseInt(MapUtil.getStringOrEmpty(records.get(position - 1), "id"));
				ActivityNavigator.openExceptionDetails(activity, exceptionId);
			}
		});

		// Kept for showEmptyView and hideEmptyView, which inflate it on first use.
		emptyViewStub = (ViewStub) view.findViewById(R.id.emptyView);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first load waits until the activity exists and uses the date set in onCreate.
		loadData(defaultDate);
	}

	private void loadData(final String date) {
		// Each call raises requestSeq, so only the newest request is applied: a refresh as seq 3
		// followed by a date change as seq 4 means the reply to 3 sees 3 != 4 and is dropped.
		final int seq = ++requestSeq;
		new RequestTask(activity,
				new CheckListRequest(userId,schoolId,appType,date,checkType,pageSize,pageIndex,appKey,timeSpan,mobileSerialNumber),
				new HttpRequestThread.ResultCallback<String>() {
					@Override
					public void accept(String response) {
						if (seq != requestSeq) {
							return;
						}
						Map map = JsonUtils.fromJsonWithClassDefault(response, Map.class);
						try {
							//返回状态
							if (HttpApi.checkStatus(map)){
								List<Map> list = (List<Map>) map.get("data");
								List<Map> dataList = MapUtil.normalizeList(list);

								// With 10 rows on page 1 and 10 on page 2, records holds 20 after
								// the second reply; a page with rows also re-enables load-more.
								if (dataList.size() > 0) {
									if (pageIndex == 1) {
										records.clear();
										records.addAll(dataList);
									} else {
										records.addAll(dataList);
									}
									listView.setPullLoadEnable(true);
									listView.setPullRefreshEnable(true);
									adapter.setItems(records);
								} else {
									// An empty page 1 clears the old rows, and any empty page
									// turns load-more off so no further page is asked for.
									if (pageIndex==1){
										records.clear();
									}
									listView.setPullLoadEnable(false);
								}
								// Page 1 ends the refresh and invalidates the adapter; a later
								// page ends load-more and only notifies of a change.
								if (pageIndex == 1){
									adapter.notifyDataSetInvalidated();
									listView.stopRefresh();
								}else {
									adapter.notifyDataSetChanged();
									listView.stopLoadMore();
								}

								String nowTime = DateUtil.getNowDateTime();
								// The header's refresh time is updated only after a successful
								// reply.
								listView.setRefreshTime(nowTime);

							}else {
								//获取异常列表失败
								onLoadFailed();
								ToastUtils.showLong(activity, "获取异常列表失败");
							}

						} catch (Exception e) {
							e.printStackTrace();
							onLoadFailed();
							ToastUtils.showLong(activity, "获取异常列表失败");
						}
					}
				}
		).start();
	}

	/**
	 * Ends the pending refresh or load-more state; a failed later page is requested again next time.
	 */
	private void onLoadFailed() {
		// If load-more moved pageIndex from 2 to 3 and the request fails, it returns to 2, so the
		// next load-more asks for page 3 again.
		if (pageIndex == 1) {
			listView.stopRefresh();
		} else {
			pageIndex -= 1;
			listView.stopLoadMore();
		}
	}

	@Override
	public String getPageName() {
		return TAG;
	}


	// 获取日期变化广播信息
	private BroadcastReceiver dateChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			try {
				String exceptionTime = intent.getStringExtra("date");
				// Loads page 1 of the broadcast's "date" extra, which refresh and load-more then
				// keep using. Any exception is only logged.
				defaultDate = exceptionTime;
				pageIndex = 1;
				loadData(exceptionTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onRefresh() {
		// Refresh reloads from page 1 for the date currently held in defaultDate.
		pageIndex = 1;
		loadData(defaultDate);
	}

	@Override
	public void onLoadMore() {
		// Advances the page before the request, so loadData sends the new page number.
		pageIndex += 1;
		loadData(defaultDate);
	}

	/**
	 * 列表适配器
	 */
	class AbnormalListAdapter extends MapListAdapter {

		public AbnormalListAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItemHolder holder;
			// Inflates only when no recycled row is given; the holder stored in the tag lets
			// reused rows skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.normal_list_item, null
				);
				holder = new ListItemHolder();
				holder.photo = (ImageView) convertView.findViewById(
						R.id.iv_kid_photo
				);
				holder.nameView = (TextView) convertView.findViewById(
						R.id.tv_kid_name
				);
				holder.classView = (TextView) convertView.findViewById(
						R.id.tv_class
				);
				convertView.setTag(holder);
			} else {
				holder = (ListItemHolder) convertView.getTag();
			}
			String imgUrl = MapUtil.getStringOrEmpty(items.get(position), "photoUrl");
			String kidName = MapUtil.getStringOrEmpty(items.get(position), "kidName");
			String className = MapUtil.getStringOrEmpty(items.get(position), "className");
			// An empty URL shows the head_man placeholder set by showImageForEmptyUri.
			imageLoader.displayImage("" + imgUrl, holder.photo,displayOptions);
			holder.nameView.setText(kidName);
			holder.classView.setText(className);

			return convertView;
		}
	}

	/**
	 * 列表内容缓存
	 */
	class ListItemHolder {
		ImageView photo;
		TextView nameView;
		TextView classView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registration made in onAttach.
		getActivity().unregisterReceiver(dateChangeReceiver);
	}

	/**
	 * Inflates the stub once and sets its message, then shows it in place of the list.
	 */
	private void showEmptyView() {

		if (emptyView == null) {
			emptyView = emptyViewStub.inflate();
			TextView textView = (TextView) emptyView
					.findViewById(R.id.empty_text);
			textView.setText("暂无异常列表数据！");
		}
		emptyView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	private void hideEmptyView() {
		// Inflates the stub if needed so emptyView is never null before it is hidden.
		if (emptyView == null) {
			emptyView = emptyViewStub.inflate();
		}
		emptyView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}
}
