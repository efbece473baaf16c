/*
 * Shows who has and has not read a news item, as two counts and two photo grids, for either
 * students or teachers. The "from" extra picks the source. For "kid", the lists arrive in the
 * launching intent and are drawn in initEvents. For "teacher", initView starts a network request,
 * and its callback fills the same two count labels and grids. Fields are set in initData and views
 * found in initView, so onCreate must keep the order initData, initView, initEvents. Tapping a
 * grid cell opens a per-person detail screen and passes it the news map and that person's row.
 */
package com.zalveno.ztteacher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.ParentGridAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ContentReadRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.ParentGridView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsReadCountDetailActivity extends CommonActivity{
	private final static String TAG = NewsReadCountDetailActivity.class.getSimpleName();
	
	/**
	 * Shared by both grids, and each bind replaces it, so after binding it refers to the adapter
	 * of whichever grid was set last.
	 */
	private ParentGridAdapter gridAdapter;
	/**
	 * Read by initView and initEvents as "kid" or "teacher"; any other non-null value leaves the
	 * counts and grids unset.
	 */
	private String from;
	private TextView classNameText;
	private TextView unreadCountText,readCountText;
	/**
	 * The row lists start empty so their sizes can be read before any data is loaded; later loads
	 * replace them rather than append to them.
	 */
	private List<Map> unreadKidList = new ArrayList<Map>();
	private List<Map> readKidList = new ArrayList<Map>();
	private List<Map> unreadTeacherList = new ArrayList<Map>();
	private List<Map> readTeacherList = new ArrayList<Map>();
	private Map newsData = new HashMap();
	/**
	 * Only readCountData gets an initial map; readKidDetail stays null unless the kid branch of
	 * initData fills it.
	 */
	private Map readKidDetail,readCountData = new HashMap();
	/**
	 * All four are sent unchanged with the teacher read request, and readPersonType also decides
	 * whether its reply is shown.
	 */
	private String contentId,contentType,posterType,readPersonType;
	private String userId;
	private String schoolId;
	private String mobileSerialNumber;
	private String appType,appKey,timeSpan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_read_count_detail);
		initData();
		initView();
		initEvents();
	}

	@Override
	public void initData() {
		super.initData();
		// Missing preferences fall back to empty strings.
		userId = preferences.getString(PreferenceKeys.userId, "");
		schoolId = preferences.getString(PreferenceKeys.schoolId, "");
		mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
		// One HashToken instance supplies the platform code, token and date stamp that are later
		// sent together.
		HashToken hv = new HashToken();
		appType = hv.getPlatformCode();
		appKey = hv.getToken();
		timeSpan = hv.getDateStamp();
		// Without extras every intent-backed field keeps its initial value and from stays null.
		Bundle args = getIntent().getExtras();
		if (args != null) {
			from = args.getString("from");
			contentId = args.getString("contentid");
			contentType = args.getString("contenttype");
			posterType = args.getString("posterType");
			readPersonType = args.getString("readPersonType");
			newsData = (Map)args.getSerializable("data");
			// Only the kid path carries its lists in the intent, and get is called on
			// readkidDetail directly, so that extra must be present whenever from is "kid".
			if("kid".equals(from)){
				readKidDetail = (Map)args.getSerializable("readkidDetail");
				unreadKidList = MapUtil.normalizeList((List)readKidDetail.get("readkidnoList"));
				readKidList = MapUtil.normalizeList((List)readKidDetail.get("readkidyesList"));
			}
		}
	}
	
	@Override
	public void initView() {
		super.initView();
		setTitleBackOnly(getResources().getString(R.string.home_ReadingDetails));
		classNameText = (TextView) findViewById(R.id.tv_class_name);
		unreadCountText = (TextView) findViewById(R.id.tv_kid_noread);
		readCountText = (TextView) findViewById(R.id.tv_kid_yesread);
		// Teacher data comes over the network, and its callback writes into the count labels, so
		// the request starts only after those views have been found.
		if ("teacher".equals(from)) {
			loadTeacherReadStats();
		}
	}
	
	private void loadTeacherReadStats() {
		
		// The request is built from the identity fields set in initData, so this must run after
		// initData.
		new RequestTask(activity, new ContentReadRequest(userId, schoolId, appType, contentId, contentType, posterType,readPersonType,appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
			@Override
			public void accept(String result) {
				// The status is read before the check so that the failure branch can test for
				// "-11".
				Map resutMap = JsonUtils.fromJsonWithClassDefault(result, Map.class);
				String status = MapUtil.getStringOrEmpty(resutMap, "status");
				try {
					if (HttpApi.checkStatus(resutMap)) {
						readCountData = MapUtil.normalizeMap((Map)resutMap.get("data"));
						// Only readPersonType "1" is rendered; any other value accepts the reply
						// but leaves the counts and grids as they were.
						if("1".equals(readPersonType)){
							unreadTeacherList = MapUtil.normalizeList((List)readCountData.get("readteachernoList"));
							readTeacherList = MapUtil.normalizeList((List)readCountData.get("readteacheryesList"));
							unreadCountText.setText("未读："+unreadTeacherList.size());
							readCountText.setText("已读："+readTeacherList.size());
							// The teacher path reuses the kid grid views; the cast to
							// ParentGridView assigned to a GridView shows ParentGridView is a
							// GridView subtype.
							GridView unreadGridView = (ParentGridView) findViewById(R.id.kid_noread_gridview);
							// An empty list gets no adapter and no click listener, so the grid
							// stays blank and cannot be tapped.
							if (unreadTeacherList.size() > 0) {
								gridAdapter = new ParentGridAdapter(activity, unreadTeacherList, "PhotoUrl", "readName");
								unreadGridView.setAdapter(gridAdapter);
								unreadGridView.setOnItemClickListener(new UnreadTeacherItemClickListener());
							}
							readCountText.setText("已读："+readTeacherList.size());
							GridView readGridView = (ParentGridView) findViewById(R.id.kid_yesread_gridview);
							if (readTeacherList.size() > 0) {
								gridAdapter = new ParentGridAdapter(activity, readTeacherList, "PhotoUrl", "readName");
								readGridView.setAdapter(gridAdapter);
								readGridView.setOnItemClickListener(new ReadTeacherItemClickListener());
							}
						}
					} else if ("-11".equals(status)) {
						ActivityNavigator.showLoginElsewhereDialog(activity, resutMap);
					} else {
						ToastUtils.showLong(activity, "获取教师阅读统计失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, true).start();
	}
	
	@Override
	public void initEvents() {
		super.initEvents();
		if ("kid".equals(from)) {
			classNameText.setText(MapUtil.getStringOrEmpty(readKidDetail, "ClassName")+"学生阅读详情");
			unreadCountText.setText("未读："+unreadKidList.size());
			readCountText.setText("已读："+readKidList.size());
		}
		// This check calls equals on from itself, so from must be non-null by the time initEvents
		// runs.
		if (from.equals("kid")) {
			unreadCountText.setText("未读："+unreadKidList.size());
			GridView unreadGridView = (ParentGridView) findViewById(R.id.kid_noread_gridview);
			if (unreadKidList.size() > 0) {
				// Kid rows label each cell with key "Name", where teacher rows use "readName".
				gridAdapter = new ParentGridAdapter(activity, unreadKidList, "PhotoUrl", "Name");
				unreadGridView.setAdapter(gridAdapter);
				unreadGridView.setOnItemClickListener(new UnreadKidItemClickListener());
			}
			readCountText.setText("已读："+readKidList.size());
			GridView readGridView = (ParentGridView) findViewById(R.id.kid_yesread_gridview);
			if (readKidList.size() > 0) {
				gridAdapter = new ParentGridAdapter(activity, readKidList, "PhotoUrl", "Name");
				readGridView.setAdapter(gridAdapter);
				readGridView.setOnItemClickListener(new ReadKidItemClickListener());
			}
		}
	}
	
	/**
	 * The position indexes the list bound to the clicked grid. The extras "map" and
	 * "readteacherList" are the keys NewsTeacherReadCountDetailActivity reads back in initData.
	 */
	class UnreadTeacherItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			Intent intent = new Intent(activity, NewsTeacherReadCountDetailActivity.class);
			Bundle args = new Bundle();
			args.putSerializable("map", (Serializable) newsData);
			args.putSerializable("readteacherList", (Serializable) unreadTeacherList.get(position));
			intent.putExtras(args);
			startActivity(intent);
		}
	}
	class ReadTeacherItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			Intent intent = new Intent(activity, NewsTeacherReadCountDetailActivity.class);
			Bundle args = new Bundle();
			args.putSerializable("map", (Serializable) newsData);
			args.putSerializable("readteacherList", (Serializable) readTeacherList.get(position));
			intent.putExtras(args);
			startActivity(intent);
		}
	}

	/**
	 * The kid listeners open NewsKidReadCountDetailActivity and pass the tapped row under
	 * "readkidList", next to the same news map.
	 */
	class UnreadKidItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(activity, NewsKidReadCountDetailActivity.class);
			Bundle args = new Bundle();
			args.putSerializable("map", (Serializable) newsData);
			args.putSerializable("readkidList", (Serializable) unreadKidList.get(position));
			intent.putExtras(args);
			startActivity(intent);

		}
	}

	class ReadKidItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(activity, NewsKidReadCountDetailActivity.class);
			Bundle args = new Bundle();
			args.putSerializable("map", (Serializable) newsData);
			args.putSerializable("readkidList", (Serializable) readKidList.get(position));
			intent.putExtras(args);
			startActivity(intent);
		}
	}
}
