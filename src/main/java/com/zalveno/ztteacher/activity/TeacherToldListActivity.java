/*
 * Shows one kid's notices for the day held in TeacherToldActivity.currentDate. start packs the kid
 * map and a type into the intent. onCreate sends one list request and binds the reply's data list
 * to two-line rows of Title and AddTime. Tapping a row sends a second request for that notice's
 * PosterType and ContentID, and shows its title, poster, time and content in a dialog. Both
 * callbacks pass non-success replies to failed, and show a toast only when failed returns false.
 */
package com.zalveno.ztteacher.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.KidReadStatusRequest;
import com.zalveno.ztteacher.request.PosterContentRequest2;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * One kid's told notices of the day selected on TeacherToldActivity, those its parents have read (type 1) or not
 * (type 0); tapping one shows it.
 */
public class TeacherToldListActivity extends CommonActivity {
	/**
	 * Read from preferences once in onCreate and reused by both requests.
	 */
	private String userId, schoolId, mobileSerialNumber;
	/**
	 * One HashToken for the whole screen; both requests read its platform code, token and date
	 * stamp from it.
	 */
	private HashToken hashToken = new HashToken();
	/**
	 * Assigned only when the list request succeeds. Rows exist only after the adapter is built
	 * from this same list, so row positions match indexes here.
	 */
	private List<Map> notices;

	public static void start(Context context, Map kidItem, int type) {
		Intent intent = new Intent(context, TeacherToldListActivity.class);
		intent.putExtra("data", (Serializable) kidItem);
		intent.putExtra("type", type);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_list);
		userId = prefs.getString(PreferenceKeys.userId, "");
		schoolId = prefs.getString(PreferenceKeys.schoolId, "");
		mobileSerialNumber = prefs.getString(PreferenceKeys.mobileSerialNumber, "");
		Map kid = (Map) getIntent().getSerializableExtra("data");
		// The title is the kid's name followed by the home_Tolds string.
		setTitleBackOnly(MapUtil.getStringOrEmpty(kid, "kidName") + getString(R.string.home_Tolds));
		final ListView listView = (ListView) findViewById(R.id.lv_class_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showNotice(notices.get(position));
			}
		});
		// The day is read from the static field at request time. The type extra defaults to 0 when
		// absent.
		new RequestTask(activity, new KidReadStatusRequest(userId, schoolId, MapUtil.getStringOrEmpty(kid, "kidID"),
				hashToken.getPlatformCode(), TeacherToldActivity.currentDate, getIntent().getIntExtra("type", 0),
				hashToken.getToken(), hashToken.getDateStamp(), mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
			@Override
			public void accept(String result) {
				Map json = JsonUtils.fromJsonWithClassDefault(result, Map.class);
				if (HttpApi.checkStatus(json)) {
					notices = MapUtil.normalizeList((List) json.get("data"));
					// The adapter is backed by notices itself, which keeps each tapped position
					// pointing at the right map.
					listView.setAdapter(new SimpleAdapter(activity, (List) notices, android.R.layout.simple_list_item_2,
							new String[]{"Title", "AddTime"}, new int[]{android.R.id.text1, android.R.id.text2}));
				} else if (!failed(json)) {
					ToastUtils.showLong(activity, "获取告知列表失败");
				}
			}
		}, true).start();
	}

	/** Fetches one notice and shows it. */
	private void showNotice(Map notice) {
		// The second argument is always sent empty; the notice is named by its PosterType and
		// ContentID.
		new RequestTask(activity, new PosterContentRequest2(userId, "", schoolId,
				MapUtil.getStringOrEmpty(notice, "PosterType"), MapUtil.getStringOrEmpty(notice, "ContentID"),
				hashToken.getPlatformCode(), hashToken.getToken(), hashToken.getDateStamp(), mobileSerialNumber),
				new HttpRequestThread.ResultCallback<String>() {
			@Override
			public void accept(String result) {
				Map json = JsonUtils.fromJsonWithClassDefault(result, Map.class);
				if (HttpApi.checkStatus(json)) {
					Map data = MapUtil.normalizeMap((Map) json.get("data"));
					// The message reads "Poster  AddTime", then a blank line, then the content.
					// Missing fields show as empty text.
					new AlertDialog.Builder(activity).setTitle(MapUtil.getStringOrEmpty(data, "Title"))
							.setMessage(MapUtil.getStringOrEmpty(data, "Poster") + "  " + MapUtil.getStringOrEmpty(data, "AddTime")
									+ "\n\n" + MapUtil.getStringOrEmpty(data, "Content"))
							.setPositiveButton("确定", null).show();
				} else if (!failed(json)) {
					ToastUtils.showLong(activity, "获取告知详情失败");
				}
			}
		}, true).start();
	}

	/** Signed in elsewhere ("-11"): says so and returns true. */
	private boolean failed(Map json) {
		// Returns true only for "-11", after opening the dialog with the whole reply. Any other
		// status returns false, and the caller shows its own toast.
		if ("-11".equals(MapUtil.getStringOrEmpty(json, "status"))) {
			ActivityNavigator.showLoginElsewhereDialog(activity, json);
			return true;
		}
		return false;
	}
}
