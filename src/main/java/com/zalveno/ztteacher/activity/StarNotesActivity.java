/*
 * Lists the star records of the children in the current class. initData picks the class from
 * MainActivity.classList at the index saved under PreferenceKeys.classTag. loadStarNotes posts a
 * ClassSimpleRequest for that class, and on success puts the "kidstarlist" entries into
 * StarNotesAdapter, which is only then attached to the ListView. Each row shows a child's name and
 * four icons, each visible only when its flag field equals "1".
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.zalveno.ztteacher.request.ClassSimpleRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class StarNotesActivity extends CommonActivity {

	private String userId;
	private String schoolId; // schoolId
	private String classId;
	private String appType;
	private String appKey;
	private String timeSpan;
	private String mobileSerialNumber;

	/**
	 * Holds the same list object as MainActivity.classList, so changes made through either
	 * reference are seen by both.
	 */
	private List<Map> classList;

	private ListView listView;

	private StarNotesAdapter notesAdapter;
	private LayoutInflater inflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_star_notes);
		initData();
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void initData() {
		super.initData();

		userId = preferences.getString(PreferenceKeys.userId, "");
		schoolId = preferences.getString(PreferenceKeys.schoolId, "");
		mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
		HashToken hashToken = new HashToken();
		appType = hashToken.getPlatformCode();
		appKey = hashToken.getToken();
		timeSpan = hashToken.getDateStamp();

		// The static list must already be filled when this screen opens, because the next lines
		// index into it.
		classList = MainActivity.classList;

		// With no saved value the index is 0, the first class. A saved index past the end of the
		// list makes get throw.
		int classTag = preferences.getInt(PreferenceKeys.classTag, 0);
		classId = MapUtil.getStringOrEmpty(classList.get(classTag), "classID");

	}

	@Override
	public void initView() {
		super.initView();
		setTitleBackOnly(getResources().getString(
				R.string.home_SmallStarRecord));

		listView = (ListView) findViewById(R.id.lv_star_notes);

		// The adapter uses the application context, while rows are inflated with the activity's
		// inflater set next.
		notesAdapter = new StarNotesAdapter(getApplicationContext());
		// inflater is set before loadStarNotes starts the request, so it exists by the time
		// getView first runs.
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		loadStarNotes();
	}

	/**
	 * 显示小明星记录
	 */
	private void loadStarNotes() {
		ClassSimpleRequest request = new ClassSimpleRequest(userId,
				schoolId, classId, appType, appKey, timeSpan, mobileSerialNumber);
		new RequestTask(activity, request,
				new HttpRequestThread.ResultCallback<String>() {

					@Override
					public void accept(String resultString) {
						Map res = JsonUtils.fromJsonWithClassDefault(resultString,
								Map.class);
						String status = MapUtil.getStringOrEmpty(res, "status");
						try {
							if (HttpApi.checkStatus(res)) {
								// The "kidstarlist" value is cast to a list of maps; whatever
								// normalizeList returns becomes the adapter items.
								List<Map> list = MapUtil
										.normalizeList((List<Map>) res
												.get("kidstarlist"));
								notesAdapter.setItems(list);
								// The adapter is attached only after a successful response, so the
								// list stays empty until then and stays unattached after a
								// failure.
								listView.setAdapter(notesAdapter);

							} else if ("-11".equals(status)) {
								ActivityNavigator.showLoginElsewhereDialog(
										activity, res);
							} else {
								ToastUtils.showLong(activity, "获取小明星列表失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();

	}

	// 适配器
	class StarNotesAdapter extends MapListAdapter {
		public StarNotesAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StarNotesViewHolder viewHolder;
			// A row is inflated and its views cached in a StarNotesViewHolder tag only once.
			// Recycled rows reuse the holder from their tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.star_notes_list_item,
						null);
				viewHolder = new StarNotesViewHolder();
				viewHolder.nameText = (TextView) convertView
						.findViewById(R.id.tv_kid_name);
				viewHolder.limaoIcon = (ImageView) convertView
						.findViewById(R.id.iv_limao);
				viewHolder.fenxiangIcon = (ImageView) convertView
						.findViewById(R.id.iv_fenxiang);
				viewHolder.chuangyiIcon = (ImageView) convertView
						.findViewById(R.id.iv_chuangyi);
				viewHolder.huodongIcon = (ImageView) convertView
						.findViewById(R.id.iv_huodong);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (StarNotesViewHolder) convertView.getTag();
			}

			viewHolder.nameText.setText(MapUtil.getStringOrEmpty(
					items.get(position), "Name"));

			// Every flag sets the icon both ways, VISIBLE for "1" and GONE otherwise, so a
			// recycled row never keeps an icon from an earlier child. A missing key reads as ""
			// and hides the icon.
			if ("1".equals(MapUtil.getStringOrEmpty(items.get(position), "wmlm"))) {
				viewHolder.limaoIcon.setVisibility(View.VISIBLE);
			} else {
				viewHolder.limaoIcon.setVisibility(View.GONE);
			}

			if ("1".equals(MapUtil
					.getStringOrEmpty(items.get(position), "lyfx"))) {
				viewHolder.fenxiangIcon.setVisibility(View.VISIBLE);
			} else {
				viewHolder.fenxiangIcon.setVisibility(View.GONE);
			}

			if ("1".equals(MapUtil
					.getStringOrEmpty(items.get(position), "yscy"))) {
				viewHolder.chuangyiIcon.setVisibility(View.VISIBLE);
			} else {
				viewHolder.chuangyiIcon.setVisibility(View.GONE);
			}

			if ("1".equals(MapUtil
					.getStringOrEmpty(items.get(position), "hdjk"))) {
				viewHolder.huodongIcon.setVisibility(View.VISIBLE);
			} else {
				viewHolder.huodongIcon.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	/**
	 * Caches the name label and the four flag icons of one row so getView can rebind a recycled
	 * row directly.
	 */
	class StarNotesViewHolder {
		TextView nameText;

		ImageView limaoIcon;
		ImageView fenxiangIcon;
		ImageView chuangyiIcon;
		ImageView huodongIcon;

	}
}
