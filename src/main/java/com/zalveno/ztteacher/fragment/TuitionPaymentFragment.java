/*
 * Shows the pending tuition charges for the selected class as a paged pull-to-refresh list,
 * fetched from the server with ChargeListRequest. onAttach registers a receiver for class
 * switches. onCreate reads the user, school and device values from preferences, takes a token from
 * HashToken, and picks the class from the argument list by the stored index. onViewCreated wires
 * the list, adapter and click handlers. onResume, onRefresh, onLoadMore and the class-switch
 * broadcast all set pageIndex and call loadData, whose callback merges the page into dataList and
 * updates the list and the empty-state views. getInstance shares one static instance, which
 * onDestroy clears.
 */
package com.zalveno.ztteacher.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.TuitionAssistantDetailActivity;
import com.zalveno.ztteacher.activity.TuitionAssistantNotesActivity;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.request.ChargeListRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.PreferenceHelper;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.CircleImageView;
import com.zalveno.ztteacher.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

@SuppressLint("NewApi")
public class TuitionPaymentFragment extends Fragment implements XListView.XListViewListener {

	public static final String FRAGMENT_TAG = "JiaofeiFragment";
	
	protected Activity activity;
	protected PreferenceHelper prefs;
	protected ImageLoader imageLoader = ImageLoader.getInstance();//通过单例模模式，获得实例
	private DisplayImageOptions imageOptions;//头像加载的设置属性
	
	public static final String CLASS_LIST_KEY = "classlist";
	/**
	 * Set by getInstance and reset to null in onDestroy, but only when it still points at the
	 * fragment being destroyed.
	 */
	private static TuitionPaymentFragment instance;
	private XListView listView;
	private LinearLayout notesLayout;//查看收费记录
	private TextView notesText;
	private ImageView noDataImage; //无数据图标
	private TextView noDataText; //无数据提示
	private String userId;//用户ID
	private String schoolId;//机构编号
	private String currentClassId;//班级编号
	private String appType;
	private String appKey;
	private String timeSpan;
	private String mobileSerialNumber;
	TuitionAdapter adapter;//未收费列表适配器
	private List<Map> classList;
	/**
	 * Holds every loaded page in order; a page-1 response replaces it, later pages append to it,
	 * and the item click handler indexes into it.
	 */
	private ArrayList<Map> dataList = new ArrayList<Map>();
	/**
	 * Sent unchanged with every request, so each page asks for at most 5 items.
	 */
	private int pageSize = 5;//每页展示条目
	private int pageIndex = 1;//当前页码
	/**
	 * queryType and queryStatus are sent unchanged with every request.
	 */
	private int queryType = 1;//查询类型
	private int queryStatus = 2;//查询状态

	//切换班级后重新加载列表
	private BroadcastReceiver classChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Reads the class index again from preferences and resets to page 1, so the new
				// class's list replaces the old one. If classList is null or the index is out of
				// range, the exception is caught and only printed.
				int classTag = prefs.getInt(PreferenceKeys.classTag, 0);
				currentClassId = MapUtil.getStringOrEmpty(classList.get(classTag), "classID");
				pageIndex = 1;
				loadData();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	@SuppressLint("NewApi")
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		// Registered on the host activity and unregistered in onDestroy, so the receiver lives as
		// long as the fragment.
		activity.registerReceiver(classChangedReceiver, new IntentFilter("change.class.tuitionassistantfragment"));
	}

	/**
	 * Double-checked locking, so every caller shares one fragment instance until it is destroyed.
	 */
	public static Fragment getInstance() {
		// The check outside the lock skips locking once an instance exists; the second check
		// inside the lock keeps concurrent first callers from each creating one.
		if (instance == null) {
			synchronized (TuitionPaymentFragment.class) {
				if(instance == null)
					instance = new TuitionPaymentFragment();
			}
		}
		return instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_jiaofei, container, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the activity stored in onAttach, which runs before onCreate.
		prefs = new PreferenceHelper(activity);
		//取得相应的值
		userId = prefs.getString(PreferenceKeys.userId, "");
		schoolId = prefs.getString(PreferenceKeys.schoolId, "");
		mobileSerialNumber = prefs.getString(PreferenceKeys.mobileSerialNumber, "");
		//获得令牌
		HashToken hashToken = new HashToken();
		appType = hashToken.getPlatformCode();
		appKey = hashToken.getToken();
		timeSpan = hashToken.getDateStamp();
		
		//头像加载设置属性
        imageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.mipmap.head_man)
		.showImageForEmptyUri(R.mipmap.head_man)
		.showImageOnFail(R.mipmap.head_man)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new RoundedBitmapDisplayer(0))
		.build();

        // classList must arrive as a serializable list of maps under CLASS_LIST_KEY; with no
        // stored index the first class, index 0, is used. Without arguments currentClassId stays
        // null and is sent as such.
        Bundle arguments = this.getArguments();
		if (arguments != null) {
			classList = (List<Map>) arguments.getSerializable(CLASS_LIST_KEY);
			int classTag = prefs.getInt(PreferenceKeys.classTag, 0);
			currentClassId = MapUtil.getStringOrEmpty(classList.get(classTag), "classID");
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		//显示进度条
		activity.setProgressBarVisibility(true);
		//获得相应的控件ID
		listView = (XListView)view.findViewById(R.id.lv_jiaofei);
		listView.setPullRefreshEnable(true);//XListView允许刷新
		listView.setXListViewListener(this);
		//暂不允许上拉加载
		listView.setPullLoadEnable(false);
		//未收费列表适配器
		adapter = new TuitionAdapter(activity);
		listView.setAdapter(adapter);
		//设置条目的点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				//position 0 为列表头部
				if(position >= 1){
					// Position 0 is the list header, so a tap at position 3 opens dataList index
					// 2. Only type "bu" selects "weibufei"; "1", "2" and any other value fall
					// through to "weijiaofei".
					String type = MapUtil.getStringOrEmpty(dataList.get(position-1), "type");
					String dataType = "weijiaofei";
					if ("1".equals(type)) { 
						dataType = "weijiaofei";
					}else if ("bu".equals(type)) { 
						dataType = "weibufei";
			        }else if ("2".equals(type)) { 
			        	dataType = "weijiaofei";
			        }
					TuitionAssistantDetailActivity.start(activity, dataList.get(position-1), dataType);
				}
			}
		});
		//查看收费记录
		notesLayout = (LinearLayout)view.findViewById(R.id.ll_look_tuiton_notes);
		notesText = (TextView)view.findViewById(R.id.tv_look_tuiton_notes);
		notesText.setText("查看收费记录");
		notesLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, TuitionAssistantNotesActivity.class);
				// Tells the notes activity that it was opened from this list.
				intent.putExtra("from", "jiaofei");
				startActivity(intent);
			}
		});
		//无数据时展示
		noDataImage = (ImageView) view.findViewById(R.id.iv_tuition_nodata);
		noDataText = (TextView) view.findViewById(R.id.tv_tuition_nodata);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads from page 1 each time the fragment resumes, for example after returning from the
		// detail screen.
		pageIndex = 1;
		loadData();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onRefresh() {
		pageIndex = 1;
		loadData();
	}

	@Override
	public void onLoadMore() {
		// Advances the page before requesting it; a failed request rolls pageIndex back in the
		// callback.
		pageIndex++;
		loadData();
	}
	
	/**
	 *  请求当前班级的未收费列表
	 */
	private void loadData(){
			// Captures the page this request is for, so the callback can still tell a first-page
			// response from a later one if pageIndex changes before the reply arrives.
			final int requestPage = pageIndex;
			// 开始请求未收费列表数据
			new RequestTask(activity, new ChargeListRequest(userId,
					schoolId, currentClassId, appType, queryType,
					queryStatus, pageIndex, pageSize, appKey, timeSpan, mobileSerialNumber),
					new HttpRequestThread.ResultCallback<String>() {
						@Override
						public void accept(String result) {

							// The status is read before the try block so it is available when the
							// error branch checks for "-11".
							Map resultMap = JsonUtils.fromJsonWithClassDefault(result, Map.class);
							String status= MapUtil.getStringOrEmpty(resultMap, "status");
							try {
								if (HttpApi.checkStatus(resultMap)) {
									// The charge items come back under the "shou" key.
									List<Map> dataListOne = MapUtil.normalizeList((List) resultMap
											.get("shou"));
									if (dataListOne.size() > 0) {
										// A page-1 response replaces the list and later pages
										// append to it: pages 1 and 2 of 5 items each leave 10
										// items.
										if (requestPage == 1) {
											dataList.clear();
											dataList.addAll(dataListOne);
										} else {
											dataList.addAll(dataListOne);
										}
										// Load-more is enabled whenever a page returns any items,
										// even fewer than pageSize; the next page then comes back
										// empty, shows the toast and turns load-more off again.
										listView.setPullLoadEnable(true);
										listView.setPullRefreshEnable(true);
										adapter.setItems(dataList);
										noDataImage.setVisibility(View.GONE);
										noDataText.setVisibility(View.GONE);
									} else { 
										// An empty first page clears the list and shows the
										// no-data image and text; an empty later page keeps the
										// loaded items and only shows a toast.
										if (requestPage == 1) {
											dataList.clear();
											noDataImage.setVisibility(View.VISIBLE);
											noDataText.setVisibility(View.VISIBLE);
										} else {
											ToastUtils.showLong(activity , "暂无更多内容");
										}
										listView.setPullLoadEnable(false);
									}
									// The indicator that is stopped matches the request:
									// stopRefresh for page 1, stopLoadMore for later pages.
									if (requestPage == 1) {
										adapter.notifyDataSetInvalidated();
										listView.stopRefresh();
									} else {
										adapter.notifyDataSetChanged();
										listView.stopLoadMore();
									}
									String t = DateUtil.getNowDateTime();
									listView.setRefreshTime(t);
								} else {
									// Status "-11" opens the logged-in-elsewhere dialog; any other
									// failure shows a toast.
									if ("-11".equals(status))
										ActivityNavigator.showLoginElsewhereDialog(activity, resultMap);
									else
										ToastUtils.showLong(activity, "获取未收费列表失败");
									if (requestPage == 1) {
										listView.stopRefresh();
									} else {
										// Rolls back only if pageIndex still equals this request's
										// page, so a refresh that reset it to 1 meanwhile is not
										// overwritten. If page 3 fails, pageIndex returns to 2,
										// and the next load-more asks for page 3 again.
										if (pageIndex == requestPage) {
											pageIndex = requestPage - 1;
										}
										listView.stopLoadMore();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, true).start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(classChangedReceiver);
		// The identity check keeps a newer instance from getInstance from being cleared when an
		// older one is destroyed.
		synchronized (TuitionPaymentFragment.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}
	
	/**
	 * Binds each charge map to a row; items and inflater come from MapListAdapter.
	 */
	class TuitionAdapter extends MapListAdapter{
		
		public TuitionAdapter(Context context) {
			super(context);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TuitionItemHolder holder = null;
			// Inflates and caches child views only for new rows; recycled rows reuse the holder
			// stored in their tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.jiaofei_list_item, null);
				holder = new TuitionItemHolder();
				holder.photo = (CircleImageView)convertView.findViewById(R.id.iv_jiaofei_list_item_photo);
				holder.nameView = (TextView)convertView.findViewById(R.id.tv_jiaofei_list_item_name);
				holder.moneyView = (TextView)convertView.findViewById(R.id.tv_jiaofei_list_item_money);
				holder.typeView = (TextView)convertView.findViewById(R.id.tv_jiaofei_list_item_type);
				convertView.setTag(holder);
			} else {
				holder = (TuitionItemHolder) convertView.getTag();
			}
			String imgPath = MapUtil.getStringOrEmpty(items.get(position),
					"Photo");
			//完成头像加载
			imageLoader.displayImage("" + imgPath, holder.photo, imageOptions);
			// Row text is the child's name plus "账单" and the charge plus "元".
			holder.nameView.setText(MapUtil
					.getStringOrEmpty(items.get(position), "KidName")
							+ "账单");
			holder.moneyView.setText(MapUtil
					.getStringOrEmpty(items.get(position), "Charge") + "元");
			String type = MapUtil.getStringOrEmpty(items.get(position), "type");
			// Uses the same "bu" test as the click handler, so rows marked 待补费 open the "weibufei"
			// detail view.
			if ("bu".equals(type)) { 
				holder.typeView.setText("待补费");
	        }else { 
	        	holder.typeView.setText("待交费");
	        }
			return convertView;
			}
	}

	class TuitionItemHolder{//收费条目持有者
		CircleImageView photo;
		TextView nameView, moneyView ,typeView;
	}
	
}
