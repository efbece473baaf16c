/*
 * Shows the current user's classes so one can be picked for commenting. onCreate builds the screen
 * and registers a receiver that can close it. Each onResume sends an AppInfoRequest built from
 * stored user ids and HashToken values, and the callback fills the list from data.classlist.
 * Tapping a row passes that class's map to CommentingKidListActivity.openKidList. The receiver
 * registered in onCreate is unregistered in onDestroy.
 */
package com.zalveno.ztteacher.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.AppInfoRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.List;
import java.util.Map;

/**
 * 点评班级列表
 *
 */
public class CommentingClassListActivity extends CommonActivity {
	private ImageView backButton;
	/**
	 * Null until the first successful load and replaced by each later one; the item click handler
	 * reads it by row position.
	 */
	private List<Map> classes;
	/**
	 * Request parameters, set once in initData and reused by every reload in loadClassList.
	 */
	private String userId, schoolId, appType, appKey, timeSpan, mobileSerialNumber;
	private ListView classListView;
	private ClassListAdapter classAdapter;
	/**
	 * Finishes this screen when anything broadcasts the close.activity.commentingClassListActivity
	 * action; an exception from finish is printed, not rethrown.
	 */
	private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {

				CommentingClassListActivity.this.finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_list);
		// initData reads preferences, which CommonActivity.onCreate creates,
		// so both calls must come after super.onCreate. initView also needs the layout set just
		// above.
		initData();
		initView();

//		关闭窗口广播
		IntentFilter iFilter = new IntentFilter();
		// Other screens close this one by sending this exact action string; the unregisterReceiver
		// call in onDestroy must stay paired with this registration.
		iFilter.addAction("close.activity.commentingClassListActivity");
		activity.registerReceiver(
				closeReceiver, iFilter);
	}

	@Override
	public void initData()
	{
		super.initData();
		userId = preferences.getString(PreferenceKeys.userId, "");
		schoolId = preferences.getString(PreferenceKeys.schoolId, "");
		mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");

		// The token values are read only here, and initData runs only from onCreate, so every
		// reload in onResume sends the same platform code, token and date stamp for the life of
		// the activity.
		HashToken hToken = new HashToken();
		appType = hToken.getPlatformCode();
		appKey = hToken.getToken();
		timeSpan = hToken.getDateStamp();
	}

	@Override
	public void initView() {
		super.initView();
		setTitleBackOnly(getResources().getString(R.string.home_ChooseAClass));
		// This listener replaces the one showBackButton attached in setTitleBackOnly; both just
		// finish the activity.
		backButton = (ImageButton) findViewById(R.id.title_bar_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		classListView = (ListView) findViewById(R.id.lv_class_list);
		// The adapter is created here but attached to the list only in the load callback, so the
		// list has no rows, and no clicks arrive, until classes has been filled.
		classAdapter = new ClassListAdapter(activity);
		classListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position lines up with classes because the adapter was given that same list in
				// the load callback.
				CommentingKidListActivity.openKidList(activity, classes.get(position));
			}
		});
	}

	@Override
	protected void onResume() {
		// Loading here rather than in onCreate fetches the list again each time the user returns
		// to this screen.
		super.onResume();

		//显示班级列表
		loadClassList();
	}

	private void loadClassList() {
		new RequestTask(
				this,
				new AppInfoRequest(userId, schoolId, appType,
						appKey, timeSpan, mobileSerialNumber),
				new HttpRequestThread.ResultCallback<String>() {
					@Override
					public void accept(String results) {
						String status = "";

						Map<String, Object> resultMap = JsonUtils
								.fromJsonWithClassDefault(results, Map.class);
						// The status is read before the try block so the -11 branch can test it:
						// -11 goes to ActivityNavigator.showLoginElsewhereDialog, and any other
						// failing status shows a toast.
						status = MapUtil.getStringOrEmpty(resultMap, "status");

						try {

							if(HttpApi.checkStatus(resultMap))
							{
								Map<String,Object> data = MapUtil.normalizeMap((Map) resultMap
										.get("data"));

								// Replacing classes and setting the adapter again makes the list
								// show the newest response on each reload.
								classes = MapUtil.normalizeList((List) data.get("classlist"));

								classAdapter.setItems(classes);
								classListView.setAdapter(classAdapter);
							}
							else if ("-11".equals(status)) {
								ActivityNavigator.showLoginElsewhereDialog(CommentingClassListActivity.this.activity, resultMap);
							} else {
								ToastUtils.showLong(CommentingClassListActivity.this.activity,"获取班级列表失败");
							}
						} catch (Exception e) {
							// Any exception thrown while handling the response is printed and
							// swallowed, leaving the list as it was.
							e.printStackTrace();
						}
					}
				}, true).start();
	}

	@Override
	public void initEvents() {
		super.initEvents();

	}

	/**
	 * Keeps a row's two text views on its view through setTag, so getView skips findViewById when
	 * the view is recycled.
	 */
	class ClassListViewHolder {
		TextView classNameView;
		TextView classNumView;
	}

	class ClassListAdapter extends MapListAdapter{

		public ClassListAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ClassListViewHolder holder;
			// A null convertView means no recycled row is available, so a new one is inflated and
			// tagged with a fresh holder.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.commenting_class_list_item, null);
				holder = new ClassListViewHolder();
				holder.classNameView = (TextView) convertView
						.findViewById(R.id.tv_class_name);
				holder.classNumView = (TextView) convertView
						.findViewById(R.id.tv_class_num);
				convertView.setTag(holder);

			} else {
				holder = (ClassListViewHolder) convertView.getTag();
			}
			// The row title joins GradeName and ClassName with a dash, e.g. "Grade 1" and "Class
			// 2" become "Grade 1-Class 2".
			holder.classNameView
					.setText(MapUtil.getStringOrEmpty(items.get(position), "GradeName")
							+ "-"
							+ MapUtil.getStringOrEmpty(items.get(position), "ClassName"));
			// Both counts must parse as integers or Integer.parseInt throws NumberFormatException;
			// the total is their sum, e.g. kidcountyes "12" and kidcountno "3" give 15.
			int number = Integer.parseInt(MapUtil.getStringOrEmpty(items.get(position), "kidcountyes")) +
					Integer.parseInt(MapUtil.getStringOrEmpty(items.get(position), "kidcountno"));
			// Displays kidcountno over the total, so the example above shows "3/15".
			holder.classNumView.setText(MapUtil.getStringOrEmpty(items.get(position), "kidcountno") +
					"/" + number);
			return convertView;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the registration made in onCreate; without it the receiver would stay registered
		// after the activity is gone.
		unregisterReceiver(closeReceiver);
	}
}
