/*
 * Lets a teacher record lunch for each child in the current class. It fetches the class's
 * children, lets the teacher select some in a grid, and posts one status record per child to the
 * server. The class id and name come from the serialized class list in the arguments, picked by a
 * position kept in preferences. A change.class.wufanfragment broadcast rereads that position,
 * clears all selection state and reloads. Tapping a child selects it and wires the ignore, good
 * and bad panels, which do nothing until a child has been tapped; a successful submit broadcasts
 * turn.class.wuxiufragment.
 */
package com.zalveno.ztteacher.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.MoringNotesActivity;
import com.zalveno.ztteacher.adapter.NoonGridAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread.ResultCallback;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ClassReportRequest;
import com.zalveno.ztteacher.request.SubmitNoonCheckRequest;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.ClassSelectPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 老师端午饭界面：发送午饭学生列表至服务器
 * 有taglist
 */
@SuppressLint("NewApi")
public class WufanFragment extends BaseTitleFragment {
	/**
	 * Key under which the caller supplies the serializable list of class maps; each map is read
	 * for classID and className.
	 */
	public static final String TAG_LISTS_ARG = "tag_lists";
	public static final String TAG = "WufanFragment";

	@Override
	public String getPageName() {
		return TAG;
	}

	@Override
	@SuppressLint("NewApi")
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both receivers are registered on the host activity here and unregistered in
		// onDetach.
		IntentFilter filter = new IntentFilter();
		filter.addAction("refresh.class.wufanfragment");
		// refresh.class.wufanfragment carries a kidID extra and is sent by this fragment's own
		// ignore handler.
		activity.registerReceiver(kidRefreshReceiver, filter);
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("change.class.wufanfragment");
		activity.registerReceiver(classChangeReceiver, filter1);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_wufan, container, false);
	}


	@Override
	public void onResume() {
		// Runs on every resume, so coming back from the records screen refetches the list and
		// builds a new adapter.
		super.onResume();
		//更新界面
		loadKidList();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		userId = preferences.getString(PreferenceKeys.userId, "");
		schoolId = preferences.getString(PreferenceKeys.schoolId, "");
		mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
		// The platform code, token and date stamp are taken once here and reused unchanged by the
		// list request and both submit requests.
		HashToken hashToken=new HashToken();
		appType=hashToken.getPlatformCode();
		appKey=hashToken.getToken();
		timeSpan=hashToken.getDateStamp();
		Bundle bundle = getArguments();
		// Without arguments, classTagLists stays the empty list from its initializer, classId and
		// className stay null, and onViewCreated shows the plain title.
		if (bundle != null) {
			classTagLists = (List<Map>) bundle.getSerializable(TAG_LISTS_ARG);
			// The stored position indexes the class list directly: for three classes and a stored
			// 1, the second map's classID and className are used. A position past the end throws
			// here, outside any catch.
			int classPosition = preferences.getInt(PreferenceKeys.classTag, 0);
			classId = MapUtil.getStringOrEmpty(classTagLists.get(classPosition),
					"classID");
			className=MapUtil.getStringOrEmpty(classTagLists.get(classPosition),"className");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	/**
	 * 接收班级标签切换广播，刷新当前班级
	 */
	private BroadcastReceiver classChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Nothing is read from the intent, so the new class position must already be
				// stored in preferences when this broadcast arrives.
				int classPosition = preferences.getInt(PreferenceKeys.classTag, 0);
				classId = MapUtil.getStringOrEmpty(classTagLists.get(classPosition),
						"classID");
				className=MapUtil.getStringOrEmpty(classTagLists.get(classPosition),"className");
				// All positions refer to the old class's list, so selections, ignored children and
				// pending records are dropped before the reload.
				selectedPositions.clear();
				submittedPositions.clear();
				submitRecords.clear();
				showTitleWithPullDown(rootView, className+"的午饭");
				loadKidList();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activity.setProgressBarVisibility(true);
		// Kept so classChangeReceiver can rebuild the title after a class switch.
		rootView = view;
		// 显示标题
		if (classTagLists.size()>1){
			showTitleWithPullDown(view, className+getResources().getString(R.string.home_Lunchs));
			pullDownButton=(ImageView) view.findViewById(R.id.title_bar_pull_down);
			pullDownButton.setOnClickListener(this);
		}else{
			showTitle(view, getResources().getString(R.string.home_Lunch));
		}


		showBackButton(view);
		backButton = (ImageButton) view.findViewById(R.id.title_bar_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		showRightButton(view);
		rightButton = (ImageButton) view.findViewById(R.id.title_bar_right);
		rightButton.setImageResource(R.mipmap.btn_chakanjilu);
		// Handled in onClick, which opens the records screen.
		rightButton.setOnClickListener(this);
		kidGridView = (GridView) view.findViewById(R.id.wufan_gridview);
		hulueLayout = (LinearLayout) view.findViewById(R.id.ll_hulue);
		goodLayout = (LinearLayout) view.findViewById(R.id.ll_good);
		badLayout = (LinearLayout) view.findViewById(R.id.ll_bad);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	/**
	 * 获取宝宝列表，更新视图
	 */
	private void loadKidList() {
		new RequestTask(activity, new ClassReportRequest(userId, schoolId, classId, appType, appKey, timeSpan, mobileSerialNumber),
				new ResultCallback<String>() {
					@Override
					public void accept(String json) {
						Map map = JsonUtils.fromJsonWithClassDefault(json,Map.class);
						// String concatenation turns a missing wufanexist into "null", which is
						// not "0", so the grid is locked just as when a record already exists.
						String wufanexist=""+map.get("wufanexist");
						try {
							if (HttpApi.checkStatus(map)) {
								kidList = new ArrayList<Map>();
								kidList = MapUtil.normalizeList((List) map.get("kidlist"));
								if (kidList.size()>0) {
									kidAdapter = new NoonGridAdapter(kidList,
											selectedPositions, submittedPositions, activity,wufanexist);
									kidGridView.setAdapter(kidAdapter);
									// "0" means no lunch record exists yet, so taps are accepted.
									// Any other value removes the grid listener and all three
									// panel listeners, writes 0 under noonIndex and warns against
									// repeating the entry.
									if ("0".equals(wufanexist)){
										kidGridView.setOnItemClickListener(new KidItemClickListener());
									}
									else{
										kidGridView.setOnItemClickListener(null);
										hulueLayout.setOnClickListener(null);
										goodLayout.setOnClickListener(null);
										badLayout.setOnClickListener(null);
										ToastUtils.showLong(activity,"已存在午饭记录，请勿重复操作");
										preferences.putInt("noonIndex",0);
									}
								} else {
									ToastUtils.showLong(activity, "老师，还没入园的宝宝呢！");
								}
							} else {
								ToastUtils.showLong(activity, "获取午饭学生列表失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, true).start();
	}

	// -----------------------------内部类宝宝列表点击事件-----------------------------
	class KidItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			//更新列表选择宝宝状态，notify adapter改变界面显示效果
			if (selectedPositions.contains(position)){
				for (int n=0;n<selectedPositions.size();n++){
					if (position==selectedPositions.get(n)){
						selectedPositions.remove(n);
					}
				}
			}else{
				selectedPositions.add(position);
			}
			kidAdapter.notifyDataSetChanged();
			// isonclick is read from the child just tapped and captured by the ignore handler. The
			// three panel listeners are replaced on every tap, but each acts on the whole current
			// selection.
			final String isOnClick=MapUtil.getStringOrEmpty(kidList.get(position),"isonclick");
			//功能点击事件
			hulueLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Only the last-tapped child's isonclick is checked. When it is "1", the whole
					// ignore action is refused with a toast naming that child.
					if (!"1".equals(isOnClick)) {
						for (int m = 0; m < selectedPositions.size(); m++) {
							int kidPosition = Integer.parseInt(selectedPositions
									.get(m).toString());
							// Ignored children enter submittedPositions with status -1, so the
							// good and bad fill-in loops add no second record for them. The
							// broadcast makes kidRefreshReceiver set their isonclick to 1.
							submittedPositions.add(kidPosition);
							String kidId = MapUtil.getStringOrEmpty(
									kidList.get(kidPosition), "UserID");
							Map<String, Object> item = new HashMap<String, Object>();
							item.put("kidID", kidId);
							item.put("status", "-1");
							submitRecords.add(item);
                            Intent intent=new Intent();
                            intent.putExtra("kidID",kidId);
                            intent.setAction("refresh.class.wufanfragment");
                            activity.sendBroadcast(intent);
						}
						// submittedPositions and submitRecords are kept, so ignored children are
						// sent along with the next good or bad submit.
						selectedPositions.clear();

					}else{
						ToastUtils.showLong(activity, MapUtil.getStringOrEmpty(kidList.get(position),"Name")+"宝宝已经被忽略了");
					}

				}
			});
			badLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Bad marks the selected children 0 and every child not yet in
					// submittedPositions 1. With four children, 1 and 3 selected and none ignored,
					// the records are kid1 0, kid3 0, kid0 1, kid2 1.
					for (int m = 0; m < selectedPositions.size(); m++) {
						int kidPosition = Integer.parseInt(selectedPositions
								.get(m).toString());
						submittedPositions.add(kidPosition);
						String kidId = MapUtil.getStringOrEmpty(
								kidList.get(kidPosition), "UserID");
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("kidID", kidId);
						item.put("status", "0");
						submitRecords.add(item);
					}
					for (int m = 0; m < kidList.size(); m++) {
						String kidId = MapUtil.getStringOrEmpty(kidList.get(m),
								"UserID");
						if (!submittedPositions.contains(m)) {
							Map<String, Object> item = new HashMap<String, Object>();
							item.put("kidID", kidId);
							item.put("status", "1");
							submitRecords.add(item);
						}
					}

					// On success a toast is shown and turn.class.wuxiufragment is broadcast; on
					// failure only a toast appears.
					new RequestTask(activity, new SubmitNoonCheckRequest(
							userId, schoolId, appType, 1, appKey, timeSpan, submitRecords,
							mobileSerialNumber), new ResultCallback<String>() {
						@Override
						public void accept(String json) {
							Map map = JsonUtils.fromJsonWithClassDefault(json,Map.class);
							try {
								if (HttpApi.checkStatus(map)) {
									ToastUtils.showLong(activity, "午饭提交成功");
									Intent turnBroadcast=new Intent();
									turnBroadcast.setAction("turn.class.wuxiufragment");
									activity.sendBroadcast(turnBroadcast);
								} else {
									ToastUtils.showLong(activity, "午饭提交失败");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, true).start();
					// This reset runs right after start() without waiting for the reply. After a
					// failed submit nothing is selected, and the children must be tapped again.
					selectedPositions.clear();
					// the request holds the records now; the next submit starts afresh
					submitRecords.clear();
					submittedPositions.clear();
				}
			});
			goodLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Good mirrors bad: the selected children get 1, and the rest not already in
					// submittedPositions get 0.
					for (int m = 0; m < selectedPositions.size(); m++) {
						int kidPosition = Integer.parseInt(selectedPositions
								.get(m).toString());
						submittedPositions.add(kidPosition);
						String kidId = MapUtil.getStringOrEmpty(
								kidList.get(kidPosition), "UserID");
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("kidID", kidId);
						item.put("status", "1");
						submitRecords.add(item);
					}
					for (int n = 0; n < kidList.size(); n++) {
						String kidId = MapUtil.getStringOrEmpty(kidList.get(n),
								"UserID");
						if (!submittedPositions.contains(n)) {
							Map<String, Object> item = new HashMap<String, Object>();
							item.put("kidID", kidId);
							item.put("status", "0");
							submitRecords.add(item);
						}
					}
					new RequestTask(activity, new SubmitNoonCheckRequest(
							userId, schoolId, appType, 1, appKey, timeSpan, submitRecords,
							mobileSerialNumber), new ResultCallback<String>() {
						@Override
						public void accept(String json) {
							Map map = JsonUtils.fromJsonWithClassDefault(json,Map.class);
							try {
								if (HttpApi.checkStatus(map)) {
									ToastUtils.showLong(activity, "午饭提交成功");
									Intent turnBroadcast=new Intent();
									turnBroadcast.setAction("turn.class.wuxiufragment");
									activity.sendBroadcast(turnBroadcast);
								} else {
									ToastUtils.showLong(activity, "午饭提交失败");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, true).start();
					selectedPositions.clear();
					// the request holds the records now; the next submit starts afresh
					submitRecords.clear();
					submittedPositions.clear();
				}
			});

		}

	}


	// -----------------------广播接收被忽略的宝宝，更新宝宝列表-------------------------

	private BroadcastReceiver kidRefreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Matches on UserID and puts the same map back at its index with isonclick set to
				// 1, stopping at the first match so the changed list is not walked further.
				// Missing extras, a null kidList or a child without UserID throw, and the
				// exception is only logged.
				Bundle bundle = intent.getExtras();
				String kidId = bundle.getString("kidID");
				for (int n = 0; n < kidList.size(); n++) {
					Map item = kidList.get(n);
					if (item.get("UserID").equals(kidId)) {
						kidList.remove(n);
						item.put("isonclick", 1);
						kidList.add(n, item);
						kidAdapter.notifyDataSetChanged();
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};



	// -------------------------页面跳转至早检界面-----------------------------------
	/**
	 * OnClickListener
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the records activity, tagging it as coming from the lunch screen.
		case R.id.title_bar_right:
			Intent dayReport = new Intent(activity, MoringNotesActivity.class);
			dayReport.putExtra("from","wufan");
			startActivity(dayReport);
			break;
			case R.id.title_bar_pull_down:
				// Only reachable when pullDownButton was wired, that is, when there is more than
				// one class.
				new ClassSelectPopup(activity,pullDownButton,classTagLists,"class-wufan");
				break;
		default:
			break;
		}
	}

	// -----------------------------------------------------------------------------

	@SuppressLint("NewApi")
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		// Pairs with onAttach, where each receiver is registered once on the host activity.
		getActivity().unregisterReceiver(kidRefreshReceiver);
		getActivity().unregisterReceiver(classChangeReceiver);
		super.onDetach();
	}

//-----------------------------选项信息及变量声明-------------------
	private ImageButton backButton;//后退按钮
	private ImageButton rightButton;//记录查看按钮
	private ImageView pullDownButton;
	private GridView kidGridView;
	/**
	 * Children from the last list response, in grid order; every position in the lists below
	 * indexes into it.
	 */
	private List<Map> kidList;
	private NoonGridAdapter kidAdapter;
	private LinearLayout hulueLayout;
	private LinearLayout goodLayout;
	private LinearLayout badLayout;

	private String userId;
	private String schoolId;
	private String classId;
	private String mobileSerialNumber;
	private String appType;
	private String appKey;
	private String timeSpan;
	private String className;

	/**
	 * Class maps from the arguments; empty when none were given.
	 */
	private List<Map> classTagLists= new ArrayList<Map>();

	/**
	 * Records built by the panel handlers, each holding kidID and a status string: -1 for ignored,
	 * or 0 and 1 from the good and bad handlers.
	 */
	private List<Map<String, Object>> submitRecords = new ArrayList<Map<String, Object>>();
	/**
	 * Grid positions currently selected, toggled by taps.
	 */
	private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
	/**
	 * Positions that already have a record in submitRecords, so the fill-in loops skip them.
	 */
	private ArrayList<Integer> submittedPositions = new ArrayList<Integer>();
	View rootView;
}
