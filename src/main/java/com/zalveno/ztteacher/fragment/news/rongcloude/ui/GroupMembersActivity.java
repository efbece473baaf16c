/*
 * Lists the members of one chat group in three grids, for family, teachers and garden heads, and
 * controls the group's do-not-disturb state and local message history through the RongIM client.
 * The group ID arrives as the intent extra targetid and is used by the member request, the
 * notification-status calls and message deletion. onCreate runs initData, initEvents and initView
 * in that order. initEvents binds the switch and the grids and asks for the stored notification
 * status, and initView sends the member request and then creates the adapters that the reply
 * notifies. Each grid's adapter wraps a list field that the reply refills in place. Tapping an
 * item opens a detail screen with that member's userID and photoUrl.
 */
package com.zalveno.ztteacher.fragment.news.rongcloude.ui;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.CommonActivity;
import com.zalveno.ztteacher.dialog.ConfirmDialog;
import com.zalveno.ztteacher.fragment.news.rongcloude.adapter.KidAdapter;
import com.zalveno.ztteacher.fragment.news.rongcloude.adapter.KidNameAdapter;
import com.zalveno.ztteacher.fragment.news.rongcloude.adapter.TeacherAdapter;
import com.zalveno.ztteacher.fragment.news.rongcloude.adapter.TeacherListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.GroupDetailRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.StringUtils2;
import com.zalveno.ztteacher.util.SwitchView;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.ParentGridView;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupMembersActivity extends CommonActivity {

	private GridView parentGrid, teachersGrid, gardenGrid;
	private KidNameAdapter parentAdapter;
	private TeacherAdapter gardenAdapter;
	private TeacherListAdapter teacherAdapter;

	private RecyclerView recyclerA, recyclerB, recyclerC;
	private UserInfo userInfo;

	/**
	 * These hold the latest normalized lists from a successful reply. They are read for the counts
	 * and copied into the backing lists below.
	 */
	private List<Map> familyMembers;
	private List<Map> teacherMembers;
	private List<Map> gardenMembers;

	private KidAdapter adapter;

	private SwitchView disturbSwitch;
	private RelativeLayout clearMessageLayout;

	private TextView familyCountText;
	private TextView teacherCountText;
	private TextView gardenCountText;

	/**
	 * Static, so the choice is shared by every group and every instance of this screen. It is set
	 * by the switch listeners below and from the IM client's stored status for the shown group,
	 * and returns to false when the process restarts.
	 */
	public static boolean doNotDisturb = false;

	/**
	 * These are the lists handed to the grid adapters. A reply refills them with clear and addAll,
	 * so each adapter keeps the same list object and only needs notifyDataSetChanged.
	 */
	private ArrayList<Map> familyData = new ArrayList<Map>();
	private ArrayList<Map> teacherData = new ArrayList<Map>();
	private ArrayList<Map> gardenData = new ArrayList<Map>();

	private String teacherId;
	private String schoolId;
	private String mobileSerialNumber;
	private String appType;
	private String appKey;
	private String timeSpan;
	private String targetId;
	private String spareB;
	private String spareC;
	private String spareD;
	private String spareE;

	private static final String TAG = "GroupMembersActivity";
	private Conversation.ConversationType conversationType;
	private String chatId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_members);
		initData();
		initEvents();
		initView();
	}

	@Override
	public void initData() {
		super.initData();
		teacherId = prefs.get(PreferenceKeys.userId,"");
		schoolId=prefs.get(PreferenceKeys.schoolId,"");
		mobileSerialNumber=prefs.get(PreferenceKeys.mobileSerialNumber,"");
		HashToken hashToken=new HashToken();
		appType=hashToken.getPlatformCode();
		appKey=hashToken.getToken();
		timeSpan=hashToken.getDateStamp();
		// The group ID read here is the targetId used by every notification and deletion call on
		// this screen. It is null if the extra is missing.
		targetId = getIntent().getStringExtra("targetid");


	}

	@Override
	public void initEvents() {
		super.initEvents();

		disturbSwitch = (SwitchView) findViewById(R.id.switch_disturb);

		// Each open or close of the switch sends one status change for this group, guarded and
		// reverted through the shared flag as described in the handlers.
		disturbSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
			@Override
			public void onOpen(SwitchView v) {
				// The flag check means a repeated open does not send a second request. The flag
				// changes before the result arrives; onError turns it and the switch back off.
				disturbSwitch.toggleSwitch(true);
				if (!doNotDisturb) {
					doNotDisturb = true;
					// Without a RongIM instance no request is sent, and the flag keeps the value
					// set just above.
					if (RongIM.getInstance() != null) {
						// Marks this group as DO_NOT_DISTURB in the IM client. The result only
						// toasts or reverts and does not refresh the member lists.
						RongIM.getInstance().getRongIMClient().setConversationNotificationStatus(Conversation.ConversationType.GROUP, targetId, Conversation.ConversationNotificationStatus.DO_NOT_DISTURB, new RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
							@Override
							public void onSuccess(Conversation.ConversationNotificationStatus status) {
								ToastUtils.showLong(activity, "设置免打扰成功");
							}

							@Override
							public void onError(RongIMClient.ErrorCode errorCode) {
								doNotDisturb = false;
								disturbSwitch.setOpened(false);
								ToastUtils.showLong(activity, "设置免打扰失败");
							}
						});
					}
				}
			}

			@Override
			public void onClose(SwitchView v) {
				disturbSwitch.toggleSwitch(false);
				// Mirrors onOpen: only a change from true sends NOTIFY, and the flag is cleared
				// before the result is known; onError turns it and the switch back on.
				if (doNotDisturb) {
					doNotDisturb = false;
					if (RongIM.getInstance() != null) {
						// Returns this group to NOTIFY. On failure the handler below reopens the
						// switch and sets the flag back to true.
						RongIM.getInstance().getRongIMClient().setConversationNotificationStatus(Conversation.ConversationType.GROUP, targetId, Conversation.ConversationNotificationStatus.NOTIFY, new RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
							@Override
							public void onSuccess(Conversation.ConversationNotificationStatus status) {
								ToastUtils.showLong(activity, "取消免打扰成功");
							}

							@Override
							public void onError(RongIMClient.ErrorCode errorCode) {
								doNotDisturb = true;
								disturbSwitch.setOpened(true);
								ToastUtils.showLong(activity, "取消免打扰失败");
							}
						});
					}
				}
			}
		});

		// A tap on the clear row goes to onClick, which asks for confirmation before deleting.
		clearMessageLayout = (RelativeLayout) findViewById(R.id.rl_clear_mes);
		clearMessageLayout.setOnClickListener(this);


		familyCountText = ((TextView) findViewById(R.id.tv_namenum));
		teacherCountText = ((TextView) findViewById(R.id.tv_teachernum));
		gardenCountText = ((TextView) findViewById(R.id.tv_gardennum));
		teachersGrid = (ParentGridView) findViewById(R.id.teachers_gridview);
		gardenGrid = (ParentGridView) findViewById(R.id.garden_gridview);
		parentGrid = (ParentGridView) findViewById(R.id.parent_gridview);


		// Together the two checks set the switch to match the shared static flag. This is what
		// shows until the stored status below arrives, and it stays if that lookup fails, because
		// onError does nothing.
		if (doNotDisturb) {
			disturbSwitch.setOpened(true);
			doNotDisturb = true;
		}
		if (!doNotDisturb) {
			disturbSwitch.setOpened(false);
			doNotDisturb = false;
		}
		// The IM client's stored status for this group then replaces the shared flag.
		if (RongIM.getInstance() != null) {
			RongIM.getInstance().getRongIMClient().getConversationNotificationStatus(Conversation.ConversationType.GROUP, targetId, new RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
				@Override
				public void onSuccess(Conversation.ConversationNotificationStatus status) {
					// Any status other than DO_NOT_DISTURB counts as off. The switch and the
					// shared flag take this group's stored value.
					doNotDisturb = status == Conversation.ConversationNotificationStatus.DO_NOT_DISTURB;
					disturbSwitch.setOpened(doNotDisturb);
				}

				@Override
				public void onError(RongIMClient.ErrorCode errorCode) {
				}
			});
		}


	}

	@Override
	public void initView() {
		super.initView();
		setTitleBackOnly(getResources().getString(R.string.home_Groupmembers));
		// The request is sent before the adapters below exist, and its reply calls
		// notifyDataSetChanged on them.
		loadGroupMembers();

		parentAdapter = new KidNameAdapter(activity, familyData);
		parentGrid.setAdapter(parentAdapter);
		parentGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// position indexes familyData, the same list the adapter displays, so the tapped
				// cell and the map read here always match. For example, position 0 reads the first
				// family member's userID and photoUrl.
				String userId = MapUtil.getStringOrEmpty(familyData.get(position), "userID");
				String photoUrl = MapUtil.getStringOrEmpty(familyData.get(position), "photoUrl");
				ActivityNavigator.openGroupDetail(activity, userId, photoUrl);
			}
		});

		teacherAdapter = new TeacherListAdapter(activity, teacherData);
		teachersGrid.setAdapter(teacherAdapter);
		teachersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				String userId = MapUtil.getStringOrEmpty(teacherData.get(position), "userID");
				String photoUrl = MapUtil.getStringOrEmpty(teacherData.get(position), "photoUrl");
				// Teacher and garden-head taps both open the teacher detail screen, and family
				// taps open the group detail screen.
				ActivityNavigator.openTeacherDetail(activity, userId, photoUrl);
			}
		});

		gardenAdapter = new TeacherAdapter(activity, gardenData);
		gardenGrid.setAdapter(gardenAdapter);
		gardenGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				String userId = MapUtil.getStringOrEmpty(gardenData.get(position), "userID");
				String photoUrl = MapUtil.getStringOrEmpty(gardenData.get(position), "photoUrl");
				ActivityNavigator.openTeacherDetail(activity, userId, photoUrl);
			}
		});
	}


	/**
	 * Fetches the group's three member lists for targetId and applies them to the counts, the
	 * grids and the stored kid ID.
	 */
	private void loadGroupMembers() {
		new RequestTask(activity,
				new GroupDetailRequest(teacherId, schoolId, appType, targetId, appKey, timeSpan, mobileSerialNumber),
				new HttpRequestThread.ResultCallback<String>() {

					@Override
					public void accept(String json) {

						Map groupMembersResult = JsonUtils.fromJsonWithClassDefault(json, Map.class);
						try {
							if (HttpApi.checkStatus(groupMembersResult)) {
								// The reply's kidId is passed through StringUtils2.stripDecimal
								// and stored under PreferenceKeys.kidId. GroupDetailActivity later
								// reads it back as its accountId.
								String kidId = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(groupMembersResult, "kidId"));
								prefs.put(PreferenceKeys.kidId, kidId);

								gardenMembers = MapUtil.normalizeList(((List) groupMembersResult.get("kidgardenList")));
								teacherMembers = MapUtil.normalizeList(((List) groupMembersResult.get("teacherList")));
								familyMembers = MapUtil.normalizeList(((List) groupMembersResult.get("familyList")));
								// The counts always show the reply's list sizes. For example,
								// three family members give 家人（3）, and an empty list gives （0）.
								familyCountText.setText("家人（" + familyMembers.size() + "）");
								teacherCountText.setText("老师（" + teacherMembers.size() + "）");
								gardenCountText.setText("园长（" + gardenMembers.size() + "）");

								// A list replaces its grid's contents only when it is non-empty.
								// An empty list in a later reply leaves the earlier members in
								// that grid while its count shows 0.
								if (familyMembers.size() > 0) {
									familyData.clear();
									familyData.addAll(familyMembers);
									parentAdapter.notifyDataSetChanged();
								}
								if (teacherMembers.size() > 0) {
									teacherData.clear();
									teacherData.addAll(teacherMembers);
									teacherAdapter.notifyDataSetChanged();
								}
								if (gardenMembers.size() > 0) {
									gardenData.clear();
									gardenData.addAll(gardenMembers);
									gardenAdapter.notifyDataSetChanged();
								}

							} else {
								ToastUtils.showLong(activity, "获取群组成员失败!");
							}
						} catch (Exception e) {

							// An exception partway through is only printed, so counts or grids
							// updated before it keep their new values.
							e.printStackTrace();
						}
					}
				}
		).start();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.rl_clear_mes:
				ConfirmDialog confirmDialog = new ConfirmDialog(activity);
				confirmDialog.setMessage(getResources().getString(R.string.clearTheGroupChatHistory));
				// The dialog is shown first and its listener is attached right after. Deletion
				// starts only from ok().
				confirmDialog.dialog.show();

				confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
					@Override
					public void ok() {
						clearGroupHistory();
					}
				});


				break;
		}
	}

	/**
	 * Deletes the locally stored messages of this GROUP conversation. With no RongIM instance
	 * nothing is deleted and no toast appears.
	 */
	private void clearGroupHistory() {
		if (RongIM.getInstance() != null)
			RongIM.getInstance().deleteMessages(Conversation.ConversationType.GROUP, targetId, new RongIMClient.ResultCallback<Boolean>() {
				@Override
				public void onSuccess(Boolean deleted) {
					ToastUtils.showLong(activity, getString(R.string.ClearSuccessfully));
				}

				@Override
				public void onError(RongIMClient.ErrorCode errorCode) {
					ToastUtils.showLong(activity, getString(R.string.ClearFailed));
				}
			});
	}

}
