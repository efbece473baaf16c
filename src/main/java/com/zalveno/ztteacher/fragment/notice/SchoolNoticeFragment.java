/*
 * Shows a pull-to-refresh list of school notices for the class selected in preferences, fetched
 * ten at a time through ContentBoxRequest with notice type 2. Resume, pull gestures and the
 * class-change broadcast all lead to loadNotices, which reads the shared pageIndex and classId
 * fields. Its callback merges each page into noticeList, hands that list to NoticeAdapter, and
 * switches between the list and a lazily inflated empty view. onCreate must run before any load
 * because it fills the user, school, token and class fields the request is built from. Tapping a
 * row opens the notice detail screen.
 */
package com.zalveno.ztteacher.fragment.notice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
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
public class SchoolNoticeFragment extends Fragment implements XListView.XListViewListener{

	public static final String TAG = "GetSchoolNoticeFragment";
	public static final String KEY_CLASS_LIST = "classlist";
	/**
	 * Set by getInstance and cleared in onDestroy only when it still points at the fragment being
	 * destroyed.
	 */
	private static SchoolNoticeFragment instance;
	// 教师界面内页可以访问的变量----------------------------
	protected PreferenceHelper prefs;
	protected Activity activity;
	private XListView listView;// 班级相关的内容列表
	private NoticeAdapter adapter;
	 // 设置ImageLoader相关的参数
	private DisplayImageOptions imageOptions;
	private String userId;
	private String schoolId;
	/**
	 * Taken from classList at the index stored under classTag. It is set in onCreate and again by
	 * the class-change broadcast, and it is sent with every request.
	 */
	private String classId;
	/**
	 * appType, appKey and timeSpan are filled once from HashToken in onCreate and reused unchanged
	 * for every request this fragment makes.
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
     * Holds every loaded page in order: page 1 replaces the contents and later pages append. Row
     * taps index straight into it.
     */
    private ArrayList<Map> noticeList = new ArrayList<Map>();
    /**
     * Sent with pageIndex in every request. pageIndex starts at 1, and only onLoadMore raises it.
     */
    private int pageSize = 10;
	private int pageIndex = 1;
	private int noticeType = 2; // 请求中的通知类型
	
	@SuppressLint("NewApi")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		// The receiver is registered on the activity, so onDestroy has to unregister it there. It
		// reloads the list when the selected class changes.
		IntentFilter filter = new IntentFilter();
		filter.addAction("change.class.schoolnotifyfragment");
		activity.registerReceiver(refreshReceiver, filter);
	}
	
	/**
	 * Creates the shared instance on the first call under a class lock. Later calls return the
	 * same object until it is destroyed, so its fields and page state carry over between uses.
	 */
	public static Fragment getInstance(){		
		if(instance == null){
			synchronized (SchoolNoticeFragment.class) {
				if(instance == null)
					instance = new SchoolNoticeFragment();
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
		// activity is set in onAttach, which runs before onCreate, so prefs can be built from it
		// here.
		prefs = new PreferenceHelper(activity);
		userId = prefs.getString(PreferenceKeys.userId, "");
		schoolId = prefs.getString(PreferenceKeys.schoolId, "");
		mobileSerialNumber = prefs.getString(PreferenceKeys.mobileSerialNumber, "");
		// The platform code, token and date stamp are read once here, not per request.
		HashToken ht = new HashToken();
		appType = ht.getPlatformCode();
		appKey = ht.getToken();
		timeSpan = ht.getDateStamp();
		// The same default_photo is shown for an empty uri, while loading and on failure. Bitmaps
		// are decoded as RGB_565 and drawn with 10-pixel rounded corners.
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
			// classTag stores an index into the class list passed in the arguments; for example, 2
			// selects the third class. Without arguments, classList and classId stay null.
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
		// Load more stays off until a page with items arrives.
		listView.setPullLoadEnable(false);
		adapter = new NoticeAdapter(activity);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				if(position >= 1){// 第0行是列表头
					NewsDetailActivity.start(activity,noticeList.get(position-1),"notify");
				}
			}
		});
		// Only looked up here. showEmpty or showList inflates it on first use.
		emptyStub = (ViewStub)view.findViewById(R.id.emptyView);
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		
	}
	
	private void loadNotices(){
		
		// The request is built from the field values at call time, so callers must set classId or
		// pageIndex before calling.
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
				                    // Trace: page 1 with 4 items clears the old list and fills it
				                    // with those 4. Page 2 with 3 more appends them, giving 7.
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
								// Only successful responses update the refresh time shown by the
								// list.
								String refreshTime = DateUtil.getNowDateTime();
								listView.setRefreshTime(refreshTime);
		            } else {
		                // Undoes the increment from onLoadMore, so the failed page is requested
		                // again next time. Page 1 is never lowered.
		                if (pageIndex > 1) {
		                    pageIndex--;
		                }
		                if("-11".equals(status)) {
		                    //用户身份验证失败
		                    ActivityNavigator.showLoginElsewhereDialog(activity,ret);
		                } else {
		                    ToastUtils.showLong(activity, "获取校园通知列表失败");
		                }
		            }
				} catch (Exception e) {
					// An exception while applying the response is logged and dropped, and
					// pageIndex is not rolled back in that case.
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
		// Rolled back in loadNotices when the request fails, so the next load more asks for the
		// same page again. Not rolled back when the request returns nothing.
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
		// Pairs with the registration in onAttach.
		getActivity().unregisterReceiver(refreshReceiver);
		synchronized (SchoolNoticeFragment.class) {
			// Clears the shared reference only if it still points here, so a newer instance
			// created since then is kept.
			if (instance == this) {
				instance = null;
			}
		}
	}
	
////////////////////////////Adapter设置区域//////////////////////////////////////////////////////	
	
	class NoticeViewHolder {

		/**
		 * The views of one row, found once per inflated row and kept in the row's tag.
		 */
		TextView titleView;
		TextView timeView;
		TextView schoolView;
		ImageView photoView;
		ImageView newView;// 未读标记
		ImageView topFlagView;
	

	}
	
	/**
	 * Binds each notice map to school_news_list_item: an unread marker, the title with an optional
	 * top icon, the time, the school name and the cover photo.
	 */
	class NoticeAdapter extends MapListAdapter{
		public NoticeAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NoticeViewHolder holder = null;
			// Recycled rows reuse the holder stored in their tag instead of finding the views
			// again.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.school_news_list_item, null);
				holder = new NoticeViewHolder();

				holder.topFlagView = (ImageView) convertView.findViewById(R.id.iv_top);
				holder.newView = (ImageView) convertView.findViewById(R.id.iv_new);
				holder.titleView = (TextView)convertView.findViewById(R.id.tv_school_news_list_item_title);
				holder.schoolView = (TextView)convertView.findViewById(R.id.tv_school_news_list_item_garten);
				holder.timeView = (TextView)convertView.findViewById(R.id.tv_school_news_list_item_time);
				holder.photoView = (ImageView)convertView.findViewById(R.id.iv_school_news_list_item_photo);
				convertView.setTag(holder);
			} else {
				holder = (NoticeViewHolder)convertView.getTag();
			}
			// 未读的通知显示未读标记
			if ("0".equals(MapUtil.getStringOrEmpty(items.get(position), "isread"))) {
				holder.newView.setVisibility(View.VISIBLE);
			} else {
				holder.newView.setVisibility(View.GONE);
			}
			
			String topFlag = MapUtil.getStringOrEmpty(items.get(position), "TopFlag");
			String newTitle = MapUtil.getStringOrEmpty(items.get(position), "Title");
			
			// A % not followed by two hex digits is first turned into %25, so URLDecoder gets a
			// valid escape. For example, "50% off" becomes "50%25 off" and decodes back to "50%
			// off" instead of throwing.
			try {
				newTitle = URLDecoder.decode(newTitle
						.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),
						"utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			// The icon's bounds start at x=5, which leaves a small gap before it inside the span.
			Drawable drawable = getResources().getDrawable(R.mipmap.icon_top);
			drawable.setBounds(5, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			ImageSpan imageSpan = new ImageSpan(drawable);
			// A trailing space is added as the character the icon replaces. For example, "Exam"
			// becomes "Exam " with length 5, and the span covers indexes 4 to 5.
			newTitle = newTitle + " ";
			int length = newTitle.length();
			SpannableString spannableString = new SpannableString(newTitle);
			spannableString.setSpan(imageSpan, length - 1, length,
					Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			
			if ("1".equals(topFlag)) {
				// subSequence over the full length keeps the span, so only notices with TopFlag
				// "1" show the icon. Other notices get the plain title, trailing space included.
				holder.titleView.setText(spannableString.subSequence(0, length));
			} else {
				holder.titleView.setText(newTitle);
			}

			holder.timeView.setText(""+items.get(position).get("AddTime"));
			holder.schoolView.setText(""+items.get(position).get("SchoolName"));
			String url = MapUtil.getStringOrEmpty(items.get(position), "coverPhoto");
			// The cover url passes through appendSltSuffix before loading. If the result is empty,
			// imageOptions shows default_photo.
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
			((TextView)emptyView.findViewById(R.id.empty_text)).setText("还没有收到通知！");
		}
		emptyView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}
	
	private void showList(){
		if(emptyView == null){
			emptyView =  emptyStub.inflate();
			((TextView)emptyView.findViewById(R.id.empty_text)).setText("还没有收到通知！");
		}
		emptyView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}
	

	/**
	 * Re-reads classTag from preferences, switches classId and reloads from page 1. Any failure
	 * here, such as an index outside classList, is logged and dropped.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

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
