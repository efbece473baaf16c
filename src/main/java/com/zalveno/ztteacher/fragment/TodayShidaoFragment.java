/*
 * Shows the children already checked in today, passed through the fragment arguments, in a grid,
 * and lets the teacher act on a selection of them. A tap opens TodayAttendanceActivity for that
 * child; a long press toggles the child's grid position in selectedPositions and installs the
 * click handlers of the leave and revoke buttons. Those handlers turn the selected positions into
 * a comma-joined list of UserID values in selectedKidIds, then either show the leave-type popup or
 * send an UpdateKidStatusRequest. Each request whose reply status checks out shows a toast and
 * sends a refresh.qiandao.fragment broadcast so receivers can reload; ActionPopupWindow offers the
 * same two leave requests as a bottom sheet.
 */
package com.zalveno.ztteacher.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.TodayAttendanceActivity;
import com.zalveno.ztteacher.adapter.WeidaoGridAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.RequestKidLeaveRequest;
import com.zalveno.ztteacher.request.UpdateKidStatusRequest;
import com.zalveno.ztteacher.popwindow.PopupBuilder;
import com.zalveno.ztteacher.popwindow.PopupItem;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class TodayShidaoFragment extends BaseTitleFragment {

	public static final String TAG = "TodayShidaoFragment";
	/**
	 * Argument key under which the caller puts the serializable List<Map> of checked-in children.
	 */
	public static final String ARG_TAG_LISTS = "tag_lists";
	/**
	 * One map per grid cell; grid positions index straight into this list when reading Name and
	 * UserID.
	 */
	private List<Map> leaves;

	private WeidaoGridAdapter kidAdapter;
	private GridView gridView;

	/**
	 * Row holding the leave and revoke buttons.
	 */
	private LinearLayout ll_bth;

	@Override
	public String getPageName() {
		return "TodayShidaoFragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_today_yidao, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		if (arguments != null) {
			leaves = (List<Map>) arguments.getSerializable(ARG_TAG_LISTS);
		}
		// 获取SharedPreferences
		userId = preferences.getString(PreferenceKeys.userId, "");
		// Absent preference keys fall back to an empty string; these values go into every leave
		// and status request built below.
		schoolId = preferences.getString(PreferenceKeys.schoolId, "");
		mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");

		// 获取hashTokens
		HashToken hashTokens = new HashToken();
		// Token values are fixed at creation, so later requests reuse them.
		appType = hashTokens.getPlatformCode();
		appKey = hashTokens.getToken();
		timeSpan = hashTokens.getDateStamp();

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
		leaveButton = (Button) view.findViewById(R.id.iv_yidao_qingjia);
		revokeButton = (Button) view.findViewById(R.id.iv_yidao_chehui);

		ll_bth = (LinearLayout) view.findViewById(R.id.ll_btn);

		// The action row is shown only when the static AttendanceFragment.isToday is true, and it
		// is checked once, when the view is created.
		if (!AttendanceFragment.isToday) {
			ll_bth.setVisibility(View.GONE);
		} else {
			ll_bth.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// leaves must have come from the arguments, since size() is called on it here; with an
		// empty list no adapter or listeners are attached, so taps and long presses do nothing.
		if (leaves.size() > 0) {
			// PhotoUrl and Name are the map keys handed to the adapter for each child's image and
			// label, and the adapter gets the same selectedPositions object the long-press handler
			// edits.
			kidAdapter = new WeidaoGridAdapter(activity, leaves, selectedPositions, "PhotoUrl", "Name");
			gridView.setAdapter(kidAdapter);
			gridView.setOnItemClickListener(new KidClickListener());
			gridView.setOnItemLongClickListener(new KidLongClickListener());
		}

	}

	/**
	 * Grid positions picked by long press; the leave actions clear it right after starting their
	 * request.
	 */
	private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();

	/**
	 * Rebuilt right before each request, e.g. selected children with ids 11 and 13 give "11,13".
	 */
	private String selectedKidIds = "";

	/**
	 * Status flag sent with UpdateKidStatusRequest when check-ins are revoked; nothing in this
	 * class changes it.
	 */
	private String revokeFlag = "1";

	// 用户信息
	private String userId;
	private String appType;
	// 用于存储教师所属学校ID
	private String schoolId;
	private String appKey;

	private String timeSpan;

	private String mobileSerialNumber;

	private Button leaveButton;
	private Button revokeButton;

	/**
	 * 请假
	 */
	public void showLeaveTypePopup(View v) {

		// Offers 事假, 病假 and 取消; the first two send RequestKidLeaveRequest with leave type 1 or 2
		// for the ids already placed in selectedKidIds, so callers must fill that field first.
		new PopupBuilder.Builder(activity).setStyle(PopupBuilder.PopupStyle.PopUp).addItem(new PopupItem("事假", PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
			@Override
			public void onItemClick() {
				// 事假
				new RequestTask(activity, new RequestKidLeaveRequest(userId, selectedKidIds, schoolId, 1, appType, appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
					@Override
					public void accept(String val) {
						Map map = JsonUtils.fromJsonWithClassDefault(val, Map.class);
						// Parsing happens before the try, so only exceptions from checkStatus, the
						// toast or the broadcast are caught and printed.
						try {
							if (HttpApi.checkStatus(map)) {
								// 返回成功
								ToastUtils.showLong(activity, "请假成功");
								// 观察者模式，请假成功，发广播
								Intent intent1 = new Intent();
								intent1.setAction("refresh.qiandao.fragment");
								activity.sendBroadcast(intent1);
							} else {
								ToastUtils.showLong(activity, "请假失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, true).start();
				// The selection is cleared and the grid redrawn as soon as the request starts,
				// without waiting for the reply.
				selectedPositions.clear();
				kidAdapter.notifyDataSetChanged();
			}
		})).addItem(new PopupItem("病假", PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
			@Override
			public void onItemClick() {
				// 病假
				new RequestTask(activity, new RequestKidLeaveRequest(userId, selectedKidIds, schoolId, 2, appType, appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
					@Override
					public void accept(String val) {
						Map map = JsonUtils.fromJsonWithClassDefault(val, Map.class);
						try {
							if (HttpApi.checkStatus(map)) {
								// 返回成功
								ToastUtils.showLong(activity, "请假成功");
								// 观察者模式，请假成功，发广播
								Intent intent1 = new Intent();
								intent1.setAction("refresh.qiandao.fragment");
								activity.sendBroadcast(intent1);
							} else {
								ToastUtils.showLong(activity, "请假失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, true).start();
				selectedPositions.clear();
				kidAdapter.notifyDataSetChanged();
			}
		})).addItem(new PopupItem("取消", PopupItem.ItemStyle.Cancel)).build().show();

	}

	class KidClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Opens the per-child attendance screen with the Name and UserID of the tapped child.
			Intent intent = new Intent(activity, TodayAttendanceActivity.class);
			intent.putExtra("kidName", MapUtil.getStringOrEmpty(leaves.get(position), "Name"));
			intent.putExtra("kidID", MapUtil.getStringOrEmpty(leaves.get(position), "UserID"));
			startActivity(intent);

		}
	}

	// 长按切换选中状态，并为请假、撤回签到按钮设置点击事件
	class KidLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {

			// Deselect path: remove(i) takes an int, so it removes by index, and contains()
			// guarantees the loop finds the matching entry.
			if (selectedPositions.contains(position)) {
				for (int i = 0; i < selectedPositions.size(); i++) {
					if (position == selectedPositions.get(i)) {
						selectedPositions.remove(i);
					}
				}
			} else {
				selectedPositions.add(position);
			}
			// Redraws the grid so the adapter can show the changed selection.
			kidAdapter.notifyDataSetChanged();


			// Both button handlers are set on every long press, each replacing the last; this
			// class installs no handler on them before the first long press.
			leaveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Reset on each press so ids from an earlier selection do not pile up.
					selectedKidIds = "";

					for(int i=0;i<selectedPositions.size();i++){
						// Turns the stored Integer back into an int index into leaves.
						int position=Integer.parseInt(selectedPositions.get(i).toString());
						String kidId = MapUtil.getStringOrEmpty(leaves.get(position),"UserID");
						selectedKidIds +=kidId+",";
					}

					// Each selected position adds at least a comma, so the length is zero exactly
					// when nothing is selected.
					if(selectedKidIds.length()>0) {
						// Trims the trailing comma: "11,13," has its last comma at index 5, and
						// substring(0, 5) leaves "11,13".
						int index = selectedKidIds.lastIndexOf(",");
						selectedKidIds = selectedKidIds.substring(0, index);
						showLeaveTypePopup(leaveButton);
					}else {
						ToastUtils.showLong(activity, "请选择宝宝");
					}

				}
			});

			revokeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectedKidIds = "";
					for(int i=0;i<selectedPositions.size();i++){
						int position=Integer.parseInt(selectedPositions.get(i).toString());
						String kidId = MapUtil.getStringOrEmpty(leaves.get(position),"UserID");
						selectedKidIds +=kidId+",";
					}

					if(selectedKidIds.length()>0) {
						int index = selectedKidIds.lastIndexOf(",");
						selectedKidIds = selectedKidIds.substring(0, index);

						// Revoke sends the ids with revokeFlag; unlike the leave actions it leaves
						// selectedPositions as it is afterwards.
						new RequestTask(activity, new UpdateKidStatusRequest(userId, selectedKidIds, schoolId, appType, revokeFlag, appKey,timeSpan,mobileSerialNumber),
								new HttpRequestThread.ResultCallback<String>() {
									@Override
									public void accept(String val) {
										Map map = JsonUtils.fromJsonWithClassDefault(val, Map.class);
										try {
											if (HttpApi.checkStatus(map)) {
												// 返回成功
												ToastUtils.showLong(activity, "撤回签到成功");

												// 观察者模式，撤回签到成功，发广播
												Intent intent1 = new Intent();
												intent1.setAction("refresh.qiandao.fragment");
												activity.sendBroadcast(intent1);
											} else {
												ToastUtils.showLong(activity, "撤回签到失败");
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}, true).start();
					}else{
						ToastUtils.showLong(activity, "请选择宝宝");
					}

				}
			});

			return true;

		}
	}

	/**
	 * Full-screen PopupWindow showing a bottom sheet with 事假, 病假 and cancel; the constructor shows
	 * it at the bottom of v, and a touch that reaches the root view dismisses it.
	 */
	public class ActionPopupWindow extends PopupWindow {

		public ActionPopupWindow(Context context, View v) {
			View view = View.inflate(context, R.layout.item_new_popupwindows, null);
			// The whole view fades in while the inner ll_popup sheet slides up from the bottom.
			view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_ins));
			LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
			ll_popup.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_bottom_in_2));

			RelativeLayout rlVideo = (RelativeLayout) view.findViewById(R.id.rl_take_videos);
			// Hides the video row, which this sheet does not use.
			rlVideo.setVisibility(View.GONE);

			this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			// A non-null background together with focusable and outside-touchable lets an outside
			// touch or the back key dismiss the window on older platform versions.
			this.setBackgroundDrawable(new BitmapDrawable());
			this.setFocusable(true);
			this.setOutsideTouchable(true);
			this.setContentView(view);
			this.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			view.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ActionPopupWindow.this.dismiss();
					return true;

				}
			});
			this.update();
			// The layout's camera and photo buttons are relabelled to serve as the 事假 and 病假
			// choices.
			Button bt1 = (Button) view.findViewById(R.id.item_popupwindows_camera);
			bt1.setText("事假");
			Button bt2 = (Button) view.findViewById(R.id.item_popupwindows_Photo);
			bt2.setText("病假");
			Button bt3 = (Button) view.findViewById(R.id.item_popupwindows_cancel);
			bt1.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// 事假
					new RequestTask(activity, new RequestKidLeaveRequest(userId, selectedKidIds, schoolId, 1, appType, appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
						@Override
						public void accept(String val) {
							Map map = JsonUtils.fromJsonWithClassDefault(val, Map.class);
							try {
								if (HttpApi.checkStatus(map)) {
									// 返回成功
									ToastUtils.showLong(activity, "请假成功");
									// 观察者模式，请假成功，发广播
									Intent intent1 = new Intent();
									intent1.setAction("refresh.qiandao.fragment");
									activity.sendBroadcast(intent1);
								} else {
									ToastUtils.showLong(activity, "请假失败");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, true).start();
					// Clears the selection and closes the sheet right after the request starts;
					// unlike showLeaveTypePopup it does not redraw the grid adapter.
					selectedPositions.clear();
					ActionPopupWindow.this.dismiss();
				}

			});
			bt2.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// 病假
					new RequestTask(activity, new RequestKidLeaveRequest(userId, selectedKidIds, schoolId, 2, appType, appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
						@Override
						public void accept(String val) {
							Map map = JsonUtils.fromJsonWithClassDefault(val, Map.class);
							try {
								if (HttpApi.checkStatus(map)) {
									// 返回成功
									ToastUtils.showLong(activity, "请假成功");
									// 观察者模式，请假成功，发广播
									Intent intent1 = new Intent();
									intent1.setAction("refresh.qiandao.fragment");
									activity.sendBroadcast(intent1);
								} else {
									ToastUtils.showLong(activity, "请假失败");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, true).start();
					selectedPositions.clear();
					ActionPopupWindow.this.dismiss();

				}

			});
			// Cancel only closes the sheet and keeps the current selection.
			bt3.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					ActionPopupWindow.this.dismiss();

				}

			});

		}

	}

}
