/*
 * Shows a pull-to-refresh list of school notices of type 1 for the class selected in preferences,
 * paged ten at a time through ContentBoxRequest. Resume, pull gestures and two broadcasts all lead
 * to loadNotices: one broadcast reloads the same class, while the other first re-reads classId
 * from the classTag preference. Each response is merged into noticeList and shown through
 * SendNoticeAdapter, or the empty view is shown instead. The fields read in onCreate must be set
 * before any load, and the receivers registered in onAttach are removed in onDestroy.
 */
package com.zalveno.ztteacher.fragment.notice;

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
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.NewsDetailActivity;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.model.ThumbnailNameUtil;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ContentBoxRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.PreferenceHelper;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.XListView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

@SuppressLint("NewApi")
public class SendSchoolNoticeFragment extends Fragment implements XListView.XListViewListener{

	public static final String TAG = "SendSchoolNoticeFragment";
	public static final String KEY_CLASS_LIST = "classlist";
	/**
	 * Set by getInstance and cleared in onDestroy when it still refers to the fragment being
	 * destroyed.
	 */
	private static SendSchoolNoticeFragment instance;
	// 教师界面内页可以访问的变量----------------------------
	protected PreferenceHelper prefs;
	protected Activity activity;
	private XListView listView;// 班级相关的内容列表
	private SendNoticeAdapter adapter;
	 // 设置ImageLoader相关的参数
	private DisplayImageOptions imageOptions;
	private String userId;
	private String schoolId;
	/**
	 * Taken from classList at the classTag index in onCreate and in classChangeReceiver, and sent
	 * with every request.
	 */
	private String classId;
	/**
	 * appType, appKey and timeSpan come once from HashToken in onCreate and are reused for every
	 * request.
	 */
	private String appType;
	private String appKey;
	private String timeSpan;
	private String mobileSerialNumber;
	private List<Map> classList; //班级列表
	private ViewStub emptyStub;
	private View emptyView;
    protected ImageLoader imageLoader = ImageLoader.getInstance(); // 初始化ImageLoader工具类
    /**
     * Holds all loaded pages in order: page 1 replaces the contents and later pages append. Row
     * taps read from it at position minus one.
     */
    private ArrayList<Map> noticeList = new ArrayList<Map>();
    /**
     * Sent with the 1-based pageIndex in every request. Only onLoadMore raises pageIndex.
     */
    private int pageSize = 10;
	private int pageIndex = 1;
	private int noticeType = 1; // 请求中的通知类型
	
	@SuppressLint("NewApi")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		// The refresh action reloads the same class. The class-change action uses the same action
		// name that SchoolNoticeFragment listens for, so both lists follow a class switch.
		IntentFilter filter = new IntentFilter();
		filter.addAction("refresh.sendschoolnotice.fragment");
		activity.registerReceiver(refreshReceiver, filter);
		IntentFilter classFilter = new IntentFilter();
		classFilter.addAction("change.class.schoolnotifyfragment");
		activity.registerReceiver(classChangeReceiver, classFilter);
	}
	
	/**
	 * Creates the shared instance on the first call under a class lock. Later calls return the
	 * same object until it is destroyed, so page state and classId carry over.
	 */
	public static Fragment getInstance(){		
		if(instance == null){
			synchronized (SendSchoolNoticeFragment.class) {
				if(instance == null)
					instance = new SendSchoolNoticeFragment();
			}
		}
		return instance;
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		//加载自定义的布局文件
		View rootView = inflater.inflate(R.layout.fragment_get_school_notice, container, false);
		return rootView;
	}
	
	/**
	 * Reloads on every resume from page 1, as onRefresh and the class-change broadcast do.
	 */
	@Override
	public void onResume() {
		super.onResume();
		pageIndex = 1;
		loadNotices();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// activity is set in onAttach, which runs first, so prefs can be built from it here.
		prefs = new PreferenceHelper(activity);
		userId = prefs.getString(PreferenceKeys.userId, "");
		schoolId = prefs.getString(PreferenceKeys.schoolId, "");
		mobileSerialNumber = prefs.getString(PreferenceKeys.mobileSerialNumber, "");
		// The token values are read once here, not per request.
		HashToken ht = new HashToken();
		appType = ht.getPlatformCode();
		appKey = ht.getToken();
		timeSpan = ht.getDateStamp();
		// default_photo covers an empty uri, loading and failure. Bitmaps are decoded as RGB_565
		// and drawn with 10-pixel rounded corners.
		imageOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.mipmap.default_photo) // 设置图片下载期间显示的图片
		.showImageOnLoading(R.mipmap.default_photo) // 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.mipmap.default_photo) // 设置图片加载或解码过程中发生错误显示的图片
		.cacheInMemory(true)            // 设置下载的图片是否缓存在内存中
		.cacheOnDisk(true)            // 设置下载的图片是否缓存在SD卡中
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
		.displayer(new RoundedBitmapDisplayer(10))   // 设置圆角
		.build(); // 构建完成
		
		Bundle bundle = getArguments();
		if(bundle != null){
			// classTag is an index into the argument class list; for example, 0 selects the first
			// class. Without arguments, classList and classId stay null.
			classList = (List<Map>) bundle.getSerializable(KEY_CLASS_LIST);
			int position = prefs.getInt(PreferenceKeys.classTag, 0);
			classId = MapUtil.getStringOrEmpty(classList.get(position), "classID");					
		}
	}
	
	


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activity.setProgressBarVisibility(true);
		
		listView = (XListView)view.findViewById(R.id.xv_get_school_notice);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		// Load more is off until a page with items arrives.
		listView.setPullLoadEnable(false);
		adapter = new SendNoticeAdapter(activity);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				if(position >= 1){// 第0行是列表头
					NewsDetailActivity.start(activity,noticeList.get(position-1),"notify");
				}
			}
		});
		// Inflated later by showEmpty or showList, whichever runs first.
		emptyStub = (ViewStub)view.findViewById(R.id.emptyView);
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		
	}
	
	private void loadNotices(){
		
		// Built from the current fields, so classId and pageIndex must be updated before calling.
		RequestTask rt = new RequestTask(activity, 
        new ContentBoxRequest(userId, schoolId, classId, noticeType, appType, pageIndex, pageSize, appKey, timeSpan, mobileSerialNumber),
		new HttpRequestThread.ResultCallback<String>() {

			@Override
			public void accept(String response) {

				Map ret = JsonUtils.fromJsonWithClassDefault(response, Map.class);
				String status = MapUtil.getStringOrEmpty(ret, "status");
				try {
					// 返回来的是一个请求返回的结果列表
		            if(HttpApi.checkStatus(ret)) {
		                List<Map> resultList = MapUtil.normalizeList(((List) ret.get("data")));
		                if (resultList.size() > 0) {
				                    // Trace: page 1 with 10 items replaces the list with those 10.
				                    // Page 2 with 2 items appends them, giving 12.
				                    if (pageIndex == 1) {
										noticeList.clear();
										noticeList.addAll(resultList);
									} else {
										noticeList.addAll(resultList);
									}
				                    listView.setPullLoadEnable(true);
									listView.setPullRefreshEnable(true);
				                    adapter.setItems(noticeList);
				                    showList();
								} else {
									// An empty page 1 keeps the empty view. For an empty later
									// page, showList runs below, so the items already loaded stay
									// visible.
									showEmpty();
									if (pageIndex == 1) {
										noticeList.clear();
									}
									listView.setPullLoadEnable(false);
								}
				                if (pageIndex == 1) {
									adapter.notifyDataSetInvalidated();
									listView.stopRefresh();
								} else {
									adapter.notifyDataSetChanged();
									listView.stopLoadMore();
									showList();
								}
								// The refresh time changes only after a successful response.
								String refreshTime = DateUtil.getNowDateTime();
								listView.setRefreshTime(refreshTime);
		            } else {
		                if("-11".equals(status)) {
		                    //用户身份验证失败
		                    ActivityNavigator.showLoginElsewhereDialog(activity,ret);
		                } else {
		                    ToastUtils.showLong(activity, "获取校园通知列表失败");
		                }
		                // Undoes the increment from onLoadMore, so the failed page is requested
		                // again by the next load more. Page 1 stays at 1.
		                if (pageIndex > 1) {
		                    pageIndex--;
		                }
		            }
				} catch (Exception e) {
					// An exception while applying the response is logged and dropped, and
					// pageIndex keeps its value in that case.
					e.printStackTrace();
				}				
			}
		}, true);
		rt.start();		
	}

	
	
	
	@Override
	public void onRefresh() {
		pageIndex = 1;
		loadNotices();
	}

	@Override
	public void onLoadMore() {
		// Rolled back when the request fails. Not rolled back when it returns nothing, so the
		// next load more asks for the page after it.
		pageIndex++;
		loadNotices();
	}
	
	
	@SuppressLint("NewApi")
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both receivers registered in onAttach are removed here.
		getActivity().unregisterReceiver(refreshReceiver);
		getActivity().unregisterReceiver(classChangeReceiver);
		// Only clears the shared reference if it still points at this fragment.
		if (instance == this) {
			instance = null;
		}
	}
	
////////////////////////////Adapter设置区域//////////////////////////////////////////////////////	
	
	class SendNoticeViewHolder {

		/**
		 * The views of one row, found once and stored in the row's tag.
		 */
		TextView titleView;
		TextView timeView;
		TextView schoolView;
		ImageView photoView;
	}
	
	/**
	 * Binds the title, time, school name and cover photo. Unlike the rows in SchoolNoticeFragment,
	 * it sets no unread marker and no top icon, so those views in the shared layout are left as
	 * inflated.
	 */
	class SendNoticeAdapter extends MapListAdapter{
		public SendNoticeAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SendNoticeViewHolder holder = null;
			// A recycled row reuses the holder from its tag.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.school_news_list_item, null);
				holder = new SendNoticeViewHolder();
				holder.titleView = (TextView)convertView.findViewById(R.id.tv_school_news_list_item_title);
				holder.schoolView = (TextView)convertView.findViewById(R.id.tv_school_news_list_item_garten);
				holder.timeView = (TextView)convertView.findViewById(R.id.tv_school_news_list_item_time);
				holder.photoView = (ImageView)convertView.findViewById(R.id.iv_school_news_list_item_photo);
				convertView.setTag(holder);
			} else {
				holder = (SendNoticeViewHolder)convertView.getTag();
			}

			String newTitle = MapUtil.getStringOrEmpty(items.get(position), "Title");
			
			// A lone % not followed by two hex digits becomes %25 so that decoding does not throw.
			// For example, "10%" becomes "10%25" and decodes to "10%".
			try {
				newTitle = URLDecoder.decode(newTitle
						.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),
						"utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
			// Set as plain text, with no appended space or icon.
			holder.titleView.setText(newTitle);
			holder.timeView.setText(""+items.get(position).get("AddTime"));
			holder.schoolView.setText(""+items.get(position).get("SchoolName"));
			String url = MapUtil.getStringOrEmpty(items.get(position), "coverPhoto");
			// The cover url passes through appendSltSuffix. If the result is empty, imageOptions
			// shows default_photo.
			url = ThumbnailNameUtil.appendSltSuffix(url);
			imageLoader.displayImage(""+url, holder.photoView, imageOptions);

			return convertView;
		}


	}
	
	/**
	 * A ViewStub can be inflated only once, so the inflated view is kept in emptyView and reused.
	 * The message is set by whichever of showEmpty and showList does the inflating.
	 */
	private void showEmpty(){
		if(emptyView == null){
			emptyView =  emptyStub.inflate();
			((TextView)emptyView.findViewById(R.id.empty_text)).setText("还没有通知内容，快去发布吧！");
		}
		emptyView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}
	
	private void showList(){
		if(emptyView == null){
			emptyView =  emptyStub.inflate();
			((TextView)emptyView.findViewById(R.id.empty_text)).setText("还没有通知内容，快去发布吧！");
		}
		emptyView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}
	

	/**
	 * Reloads with the current classId. Like classChangeReceiver, it goes back to page 1.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				pageIndex = 1;
				loadNotices();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Re-reads the class index from preferences, picks the new classId and reloads from page 1.
	 * Failures, such as a null classList when no arguments were given, are logged and dropped.
	 */
	private BroadcastReceiver classChangeReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				int position = prefs.getInt(PreferenceKeys.classTag, 0);
				classId = MapUtil.getStringOrEmpty(classList.get(position), "classID");
				pageIndex = 1;
				loadNotices();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
