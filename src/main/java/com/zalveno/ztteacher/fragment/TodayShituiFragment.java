/*
 * Shows a grid of children taken from the fragment arguments and lets a teacher revoke a status
 * for the selected ones. onCreate reads the list and the request credentials, onViewCreated binds
 * the views, and onActivityCreated attaches the adapter and the two item listeners. Tapping an
 * item opens TodayAttendanceActivity for that child. Long-pressing toggles the item's position in
 * selectedPositions and wires the revoke button, which joins the selected UserID values and sends
 * UpdateKidStatusRequest. When the response status passes the check, the fragment broadcasts a
 * refresh action.
 */
package com.zalveno.ztteacher.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.TodayAttendanceActivity;
import com.zalveno.ztteacher.adapter.WeidaoGridAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.UpdateKidStatusRequest;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class TodayShituiFragment extends BaseTitleFragment {

	public static final String FRAGMENT_TAG = "TodayShituiFragment";

	@Override
	public String getPageName() {
		return FRAGMENT_TAG;
	}

	public static final String TAG_LISTS_KEY = "tag_lists";
	private LinearLayout buttonLayout;
	private GridView gridView;
	private Button leaveButton;// 请假
	private Button revokeButton;// 撤销
	private List<Map> tagList;
	private WeidaoGridAdapter adapter;
	// 保存选中项的位置
	private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
	/**
	 * selectedUserIds is rebuilt from scratch on each revoke tap.
	 */
	private String userId, selectedUserIds = "", schoolId, appKey, appType, timeSpan, mobileSerialNumber;
	private String sourceType = "2";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_today_yidao, container,
				false);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null)
			tagList = (List<Map>) args.getSerializable(TAG_LISTS_KEY);
		userId = PreferenceHelper.getString(PreferenceKeys.userId, "");
		schoolId = PreferenceHelper.getString(PreferenceKeys.schoolId, "");
		mobileSerialNumber = PreferenceHelper.getString( PreferenceKeys.mobileSerialNumber, "");
		// The platform code, token and date stamp are taken once here and reused unchanged for
		// every revoke request this fragment sends.
		HashToken token = new HashToken();
		appType = token.getPlatformCode();
		appKey = token.getToken();
		timeSpan = token.getDateStamp();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activity.setProgressBarVisibility(true);
		gridView = (GridView) view.findViewById(R.id.yidao_gridview);
		// 请假按钮
		leaveButton = (Button) view.findViewById(R.id.iv_yidao_qingjia);
		leaveButton.setVisibility(View.GONE);
		// 撤销按钮
		revokeButton = (Button) view.findViewById(R.id.iv_yidao_chehui);
		// 整个按钮组
		buttonLayout = (LinearLayout) view.findViewById(R.id.ll_btn);

		// The action button group is visible only while the static FragmentQianTui.isToday flag is
		// true.
		if (!FragmentQianTui.isToday) {
			buttonLayout.setVisibility(View.GONE);
		} else {
			buttonLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With an empty list the grid gets no adapter and no listeners, so neither a tap nor a
		// long press does anything.
		if ((tagList.size()) > 0) {
			adapter = new WeidaoGridAdapter(
					activity, tagList, selectedPositions,"PhotoUrl", "Name");
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(new ClickHandler());
			gridView.setOnItemLongClickListener(new LongClickHandler());
		}
	}

	class ClickHandler implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
		                        int position, long id) {
			// 跳转到该宝宝的今日考勤
			Intent intent = new Intent(activity,
					TodayAttendanceActivity.class);
			intent.putExtra("kidName", MapUtil.getStringOrEmpty(
					tagList.get(position), "Name"));
			intent.putExtra("kidID", MapUtil.getStringOrEmpty(
					tagList.get(position), "UserID"));
			startActivity(intent);
		}
	}

	class LongClickHandler implements
			AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
		                               int position, long id) {
			// 先在集合里面判断，是否包含指定id的位置，如果包含，则移除。如果不包含，则添加到集合中，并且刷新adapter。
			if (selectedPositions.contains(position)) {
				for (int p = 0; p < selectedPositions.size(); p++) {
					if (position == selectedPositions.get(p)) {
						// Removes by index p, not by value; since positions are unique, only one
						// entry is dropped.
						selectedPositions.remove(p);
					}
				}
			} else {
				selectedPositions.add(position);
			}
			adapter.notifyDataSetChanged();
			// The revoke button only gets its listener after the first long press. Each later long
			// press replaces it with an equivalent one that reads the current selection.
			revokeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedUserIds = "";
					for (int m = 0; m < selectedPositions.size(); m++) {
						int position = Integer.parseInt(selectedPositions.get(m).toString());
						String userIdJson = MapUtil.getStringOrEmpty(
								tagList.get(position), "UserID");
						// For positions [0, 2] whose UserIDs are a and c, this builds "a,c," and
						// the trim below yields "a,c".
						selectedUserIds += userIdJson + ",";
					}
					// 去掉selectedUserIds末尾的逗号（”,“）。
					if (selectedUserIds.length() > 0) {
						int lastIndex = selectedUserIds.lastIndexOf(",");
						selectedUserIds = selectedUserIds.substring(0, lastIndex);
						new RequestTask(activity,
							new UpdateKidStatusRequest(userId,
								selectedUserIds, schoolId, appType, sourceType,
								appKey, timeSpan, mobileSerialNumber),

							new HttpRequestThread.ResultCallback<String>() {
								@Override
								public void accept(String json) {
									Map<String, Object> map = JsonUtils.fromJsonWithClassDefault(json, Map.class);
									try {
										// Exceptions thrown while checking the parsed status are
										// caught and printed, and no toast is shown.
										if (HttpApi
												.checkStatus(map)){
											ToastUtils.showLong(activity,"撤回签退成功");
											Intent mIntent = new Intent();
											mIntent.setAction("refresh.qiantui.fragment");
											// Sends the refresh action so that receivers
											// registered for it can reload their data.
											activity.sendBroadcast(mIntent);
										} else {
											ToastUtils.showLong(activity,"撤回签退失败");
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}, true).start();
						} else {
							ToastUtils.showLong(activity, "请选择宝宝");
						}
				}

			});
			// Returning true consumes the long press, so the click handler does not also fire.
			return true;
		}
	}

}
