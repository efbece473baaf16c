/*
 * Shows, for the teacher's current class, a list of children with avatar and name taken from the
 * daily report response, and opens a detail list for the tapped child. onAttach stores the
 * activity and registers a receiver before onCreate uses that activity for preferences, and
 * onCreate picks classId from MainActivity.classList using the saved class index. Each onResume
 * loads with the date held in defaultType. The "refresh.yiyue.toldfragment" broadcast instead
 * re-reads the class index and loads with the date carried in the intent. Both paths go through
 * loadToldList, whose callback replaces toldList and attaches the adapter.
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
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.activity.TeacherToldActivity;
import com.zalveno.ztteacher.activity.TeacherToldListActivity;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ClassDailyReportRequest;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.PreferenceHelper;
import com.zalveno.ztteacher.view.CircleImageView;

import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

@SuppressLint("NewApi")
public class TeacherToldFragment extends Fragment {

	public static final String TAG = "ToldYiYueFragment";
	protected Activity activity;
	protected PreferenceHelper prefs;
	private String userId;
	private String classId;
	private String schoolId;
	private String appType;
	private String appKey;
	private String timeSpan;
	//默认传递的日期
	private String defaultType=TeacherToldActivity.currentDate;
	private int listType=1; //类型，传给老师告知详情列表页作为判断使用。
	private String mobileSerialNumber;
	private ListView listView;
	private CommentAdapter adapter;
	private DisplayImageOptions imageOptions;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Assigned in onCreate to the same list object as MainActivity.classList; the receiver indexes
	 * into it with the stored class position.
	 */
	private List<Map> classList;
	/**
	 * Holds the rows of the last successful response in adapter order, so the click handler can
	 * map a row position straight to its map.
	 */
	private List<Map> toldList;

	@Override
	@SuppressLint("NewApi")
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("refresh.yiyue.toldfragment");
		// The receiver is registered on the hosting activity, which is why the unregister in
		// onDestroyView goes through getActivity().
		activity.registerReceiver(refreshReceiver, intentFilter);
	}
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_commenting_yuedu, container, false);

		return view;
	}
	@Override
	public void onResume() {
		super.onResume();
		// defaultType was copied from TeacherToldActivity.currentDate when this fragment was
		// constructed, so a later change to that static field does not reach this reload; only the
		// broadcast path passes a new date.
		loadToldList(defaultType);
	}
	@Override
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
		classList = MainActivity.classList;
		// The saved class index must point at an entry in classList; classList.get throws if
		// MainActivity.classList is null or shorter than that index, and nothing here catches it.
		int currentClass = prefs.getInt(PreferenceKeys.classTag, 0);
		classId=MapUtil.getStringOrEmpty(classList.get(currentClass), "classID");

		imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.head_man)
				.showImageForEmptyUri(R.mipmap.head_man).showImageOnFail(R.mipmap.head_man).cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(0)).build();
    }
	@Override
	public void onDestroy() {
		super.onDestroy();
    }
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activity.setProgressBarVisibility(true);

		listView = (ListView) view.findViewById(R.id.xv_commenting_yuedu);
		// The adapter is created here but attached to listView only after the first successful
		// response, so until then the list shows no rows.
		adapter = new CommentAdapter(activity);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// This plain ListView is given no header here, so the click position is used
				// directly as the toldList index; rows exist only after toldList has been filled.
				TeacherToldListActivity.start(
						TeacherToldFragment.this.activity,
						toldList.get(position),listType);
			}
		});
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	class CommentViewHolder {

		CircleImageView avatar;
		TextView nameView;

	}
	class CommentAdapter extends MapListAdapter {

		public CommentAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CommentViewHolder viewHolder;
			// Rows are recycled through the view holder stored as the tag, so findViewById runs
			// only when a new row is inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.commenting_list_item,
						null);
				viewHolder = new CommentViewHolder();
				viewHolder.avatar = (CircleImageView) convertView
						.findViewById(R.id.iv_kid_photo);
				viewHolder.nameView = (TextView) convertView
						.findViewById(R.id.tv_kid_name);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (CommentViewHolder) convertView.getTag();
			}

			String kidAvatar = MapUtil.getStringOrEmpty(items.get(position),
					"kidPhoto");
			// The "kidPhoto" URL goes to the shared imageLoader with imageOptions, which show
			// head_man while loading, for an empty URL and on failure, caching in memory and on
			// disk.
			imageLoader.displayImage(""
							+ kidAvatar,
					viewHolder.avatar, imageOptions);

			viewHolder.nameView.setText(""
					+ items.get(position)
					.get("kidName"));

			return convertView;
		}

	}

	/**
	 *  宝宝状态列表
	 */
	private void loadToldList(final String curDate){
		final RequestTask requestTask = new RequestTask(activity,
				new ClassDailyReportRequest(userId, schoolId, classId, appType,
						curDate, appKey, timeSpan, mobileSerialNumber),
				new HttpRequestThread.ResultCallback<String>() {

					@Override
					public void accept(String reslut) {
						Map map = JsonUtils.fromJsonWithClassDefault(
								reslut, Map.class);
						try {
							// When checkStatus rejects the response nothing on screen changes; an
							// exception while unpacking "data" or "kidlistToldyes" is printed and
							// likewise leaves the previous list in place.
							if (HttpApi.checkStatus(map)) {
								Map mapData = MapUtil.normalizeMap((Map)map.get("data"));
								toldList=MapUtil.normalizeList((List)mapData.get("kidlistToldyes"));
								adapter.setItems(toldList);
								listView.setAdapter(adapter);

							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				},true);
		requestTask.start();
	}
	/**
	 * 接收班级切换时切换数据
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// On a class switch the index is read again from preferences, so classId matches
				// the newly selected class before loading; the "date" extra becomes curDate and is
				// null when the intent lacks it. Exceptions, such as an index past the end of
				// classList, are printed and skip the reload.
				int currentClassTag = prefs.getInt(
						PreferenceKeys.classTag, 0);
				classId = MapUtil.getStringOrEmpty(classList.get(currentClassTag),
						"classID");
				String type=intent.getStringExtra("date");
				loadToldList(type);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    };

	@Override
	@SuppressLint("NewApi")

	public void onDestroyView() {
		super.onDestroyView();
		//注销广播
		getActivity().unregisterReceiver(refreshReceiver);
	}


}
