/*
 * Shows a paged list of children's charges still awaiting refund in an XListView with
 * pull-to-refresh and load-more. Tapping a row opens a detail screen, and the notes bar opens the
 * refund records screen. onRefresh, onResume and the class-switch broadcast reset pageNum to 1,
 * onLoadMore advances it, and all of them go through loadRefundList. The shared state is pageNum
 * plus refundList, the one list given to the adapter, which a page-1 response replaces and later
 * pages extend. getInstance hands out a single instance that onDestroy releases, and classId comes
 * from the argument class list indexed by the saved class position.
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
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.TuitionAssistantDetailActivity;
import com.zalveno.ztteacher.activity.TuitionAssistantNotesActivity;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.request.ChargeListRequest;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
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
public class TuitionRefundFragment extends Fragment implements XListView.IXListViewListener{

	public static final String TAG = "TuifeiFragment";
	public static final String ARG_CLASS_LIST = "classlist";
	protected Activity activity;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Read and written under the class lock both where it is created and where it is cleared.
	 */
	private static TuitionRefundFragment instance;
	protected PreferenceHelper prefs;

	RefundAdapter adapter;
	private String userId;
	private String schoolId;
	private String classId;
	/**
	 * Sent as the page size with every request and never changed in this class.
	 */
	private int pageSize = 5;
	private int pageNum = 1;
	/**
	 * stateFilter and orderType are sent unchanged in every ChargeListRequest; nothing in this
	 * class reassigns them.
	 */
	private int stateFilter = 2;
	private int orderType = 2;
	private DisplayImageOptions imageOptions;
	private String appType;
	private String appKey;
	private String timeSpan;
	private String mobileSerialNumber;

	private List<Map> classList;
	/**
	 * Created once and afterwards only cleared or appended to, so the adapter and the click
	 * handler always work on the same list object.
	 */
	private ArrayList<Map> refundList= new ArrayList<Map>();

    private XListView listView;
    private TextView noDataText;
    private ImageView noDataIcon;
    private TextView notesText;
    private LinearLayout notesLayout;

	/**
	 * Creates the fragment on the first call and returns that same object until it is destroyed.
	 * No arguments are set here, so classId stays null unless the caller sets them.
	 */
	public static Fragment getInstance() {
		if (instance == null) {
			synchronized (TuitionRefundFragment.class) {
				if (instance == null) {
					instance = new TuitionRefundFragment();
				}
			}
		}
		return instance;
	}
	@Override
	@SuppressLint("NewApi")
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("change.class.tuitionassistantfragment");
		activity.registerReceiver(refreshReceiver, intentFilter);
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_jiaofei, container, false);
	}
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		prefs = new PreferenceHelper(activity);
		userId = prefs.getString(PreferenceKeys.userId, "");
		schoolId = prefs.getString(PreferenceKeys.schoolId, "");
		mobileSerialNumber=prefs.getString(PreferenceKeys.mobileSerialNumber, "");
		HashToken hashToken = new HashToken();
		appType = hashToken.getPlatformCode();
		appKey = hashToken.getToken();
		timeSpan = hashToken.getDateStamp();

		imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.head_man)
				.showImageForEmptyUri(R.mipmap.head_man).showImageOnFail(R.mipmap.head_man).cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(0)).build();
		Bundle args = getArguments();
		// Without arguments, classList and classId stay null: requests go out with a null classId,
		// and the receiver's classList.get throws and is caught, so a class switch then causes no
		// reload.
		if (args != null) {
			classList = (List<Map>) args.getSerializable(ARG_CLASS_LIST);
			int currentClas = prefs.getInt(PreferenceKeys.classTag, 0);
			classId = MapUtil.getStringOrEmpty(classList.get(currentClas), "classID");
		}
	}
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activity.setProgressBarVisibility(true);

		listView = (XListView) view.findViewById(R.id.lv_jiaofei);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		// Load-more starts off and is switched on only after a page returns rows, so an empty
		// first page never offers to load more.
		listView.setPullLoadEnable(false);

		adapter = new RefundAdapter(activity);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
									int position, long arg3) {
				// Positions are offset by one from refundList: position 1 opens refundList.get(0),
				// and position 0 is ignored.
				if (position >= 1) {
					TuitionAssistantDetailActivity.start(
							activity, refundList.get(position-1),"weituifei");
				}

			}
		});
		notesLayout = (LinearLayout) view.findViewById(R.id.ll_look_tuiton_notes);
		notesText = (TextView) view.findViewById(R.id.tv_look_tuiton_notes);
		notesText.setText("查看退费记录");
		notesLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent it =new Intent(activity, TuitionAssistantNotesActivity.class);
				it.putExtra("from", "tuifei");
				startActivity(it);
			}
		});
        noDataIcon = (ImageView) view.findViewById(R.id.iv_tuition_nodata);
        noDataIcon.setBackgroundResource(R.mipmap.tuition_assistant_icon_tuifei);
        noDataText = (TextView) view.findViewById(R.id.tv_tuition_nodata);
        noDataText.setText("当前没有需要退的学费!");
	}
	@Override
	public void onResume() {
		super.onResume();
		
		// This starts again from page 1, which clears the list, as pull-to-refresh does.
		pageNum = 1;
		loadRefundList();
		
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onRefresh() {
		pageNum = 1;
		loadRefundList();
	}

	@Override
	public void onLoadMore() {
		// pageNum advances before the request; a failed response rolls it back in loadRefundList,
		// so the next load-more asks for the same page again.
		pageNum = pageNum + 1;
		loadRefundList();
	}

	/**
	 * 发起网络请求，获取未退费列表
	 */
	private void loadRefundList() {
		// requestPage freezes the page this call asked for, because refresh, load-more or the
		// broadcast can change pageNum before the response arrives; the callback chooses between
		// clearing and appending, and which indicator to stop, from requestPage alone.
		final int requestPage = pageNum;
		final RequestTask task = new RequestTask(activity,
				new ChargeListRequest(userId, schoolId, classId, appType,
						stateFilter, orderType, pageNum, pageSize, appKey,
						timeSpan,mobileSerialNumber),
				new HttpRequestThread.ResultCallback<String>() {

					@Override
					public void accept(String reslut) {
						Map map = JsonUtils.fromJsonWithClassDefault(reslut,
								Map.class);
						// 状态码
						String state = MapUtil.getStringOrEmpty(map,
								"status");
						try{
							if(HttpApi.checkStatus(map)){
								//解析json
								List<Map> dataList = MapUtil.normalizeList((List) map.get("tui"));
								// For a non-empty page, page 1 replaces refundList and later pages
								// append, refresh and load-more are enabled and the empty-state
								// views hidden; pages of 5, 5 and 2 rows leave 12 rows.
								if (dataList.size()>0) {
									if (requestPage == 1) {
										refundList.clear();
						 				refundList.addAll(dataList);
									}else {
		 								refundList.addAll(dataList);
									}
									listView.setPullLoadEnable(true);
									listView.setPullRefreshEnable(true);
		 							adapter.setItems(refundList);

									// 有数据时，隐藏没有数据图片
									noDataIcon.setVisibility(View.GONE);
									noDataText.setVisibility(View.GONE);
								}else {
									// An empty page 1 clears refundList and shows the empty-state
									// icon and text, while an empty later page keeps the rows and
									// only shows a toast; either way load-more is switched off.
									if (requestPage == 1) {
										refundList.clear();
										// 当刷新时，如果没有数据，就显示没有数据图片
		 								noDataIcon.setVisibility(View.VISIBLE);
		 								noDataText.setVisibility(View.VISIBLE);
									}else {
		 								ToastUtils.showLong(activity, "暂无更多内容");
									}
									listView.setPullLoadEnable(false);
								}

								// A page-1 response ends the refresh indicator and any later page
								// ends the load-more indicator, so the one matching requestPage is
								// stopped.
								if (requestPage == 1) {
									adapter.notifyDataSetInvalidated();
									listView.stopRefresh();
								} else {
									adapter.notifyDataSetChanged();
									listView.stopLoadMore();
								}
								String currentTimeString = DateUtil
										.getNowDateTime();
								// The refresh time shown by the list is updated only after a
								// successful response.
								listView.setRefreshTime(currentTimeString);

							}else{
								// A status of "-11", read before the try block, opens the
								// login-elsewhere dialog with the full response map; any other
								// failure shows a toast.
								if ("-11".equals(state)) {
									ActivityNavigator.showLoginElsewhereDialog(
											activity, map);
								} else {
									ToastUtils.showLong(activity,
											"获取未退费列表失败");
								}
								if (requestPage == 1) {
									listView.stopRefresh();
								} else {
									// The rollback applies only while pageNum still equals the
									// failed page: if page 3 fails, pageNum goes from 3 to 2, so
									// the next onLoadMore asks for 3 again, but if a refresh has
									// already set pageNum to 1 it stays 1.
									if (pageNum == requestPage) {
										pageNum = requestPage - 1;
									}
									listView.stopLoadMore();
								}
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}, true);
		task.start();
	}

	/**
	 * 设置未退费列表Item类
	 *
	 */
	class RefundViewHolder {

		CircleImageView avatar;
		TextView nameView;
		TextView moneyView;
		TextView typeView;
	}

	/**
	 * 设置未退费列表Item
	 *
	 */
	class RefundAdapter extends MapListAdapter {

		public RefundAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RefundViewHolder viewHolder;
			// A row is inflated only when none is recycled; otherwise the RefundViewHolder kept in
			// its tag is reused.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.jiaofei_list_item,
						null);
				viewHolder = new RefundViewHolder();
				viewHolder.avatar = (CircleImageView) convertView
						.findViewById(R.id.iv_jiaofei_list_item_photo);
				viewHolder.nameView = (TextView) convertView
						.findViewById(R.id.tv_jiaofei_list_item_name);
				viewHolder.moneyView = (TextView) convertView
						.findViewById(R.id.tv_jiaofei_list_item_money);
				viewHolder.typeView = (TextView) convertView
						.findViewById(R.id.tv_jiaofei_list_item_type);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (RefundViewHolder) convertView.getTag();
			}
			// Fields come from "Photo", "KidName" and "Charge"; the name gets a bill suffix and
			// the amount a currency unit, and every row shows the same pending-refund label in the
			// done color.
			String kidAvatar = MapUtil.getStringOrEmpty(items.get(position),"Photo");
			imageLoader.displayImage("" + kidAvatar,viewHolder.avatar, imageOptions);
			viewHolder.nameView.setText(""
					+ MapUtil.getStringOrEmpty(items.get(position),"KidName") + "账单");
			viewHolder.moneyView.setText(""
					+ MapUtil.getStringOrEmpty(items.get(position),"Charge") + "元");
			viewHolder.moneyView.setTextColor(getResources().getColor(
					R.color.tuition_assistant_done));
			viewHolder.typeView.setText("待退费");
			viewHolder.typeView.setTextColor(getResources().getColor(
					R.color.tuition_assistant_done));
			return convertView;

		}

	}

	/**
	 * 接收班级切换时切换数据
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// On a class switch classId is recomputed from the saved class position and the
				// list restarts from page 1.
				int currentClassTag = prefs.getInt(
						PreferenceKeys.classTag, 0);
				classId = MapUtil.getStringOrEmpty(classList.get(currentClassTag),"classID");
				pageNum = 1;
				loadRefundList();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onDestroy() {
		// Unregisters the receiver registered in onAttach, then releases the shared instance only
		// if it is still this fragment, so destroying an older fragment never clears a newer one.
		super.onDestroy();
		//注销广播
		getActivity().unregisterReceiver(refreshReceiver);
		synchronized (TuitionRefundFragment.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}
}
