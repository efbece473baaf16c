/*
 * Lists the kids of one class so a teacher comment can be sent to one of them. openKidList starts
 * it with the class map in the "data" extra, and initData takes ClassID from that map. Each
 * onResume sends a ClassSessionRequest built from that id, the stored user ids and HashToken
 * values, and the callback fills the list from data.kidlistreviewno. Tapping a kid passes both the
 * class map and that kid's map to SendTeacherCommentingActivity.start. A close broadcast
 * registered in onCreate finishes the screen, and the receiver is unregistered in onDestroy.
 */
package com.zalveno.ztteacher.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ClassSessionRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.CircleImageView;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class CommentingKidListActivity extends CommonActivity {
	private ImageView backButton;
	/**
	 * Null until the first successful load; the click handler reads it by row position.
	 */
	private List<Map> kids;
	private String userId, schoolId, appType, appKey, timeSpan, mobileSerialNumber;
	private ListView kidListView;
	private KidListAdapter kidAdapter;
	/**
	 * The map from the starting intent, kept whole because a click forwards it unchanged together
	 * with the chosen kid.
	 */
	private Map classInfo;
	private String classId;
	/**
	 * Built in onCreate after initView. Rows are drawn only once the load callback attaches the
	 * adapter, and that load starts in onResume, so the options exist by the time getView uses
	 * them.
	 */
	private DisplayImageOptions options;
	/**
	 * Universal Image Loader's getInstance returns one shared instance, so this is the same loader
	 * as the inherited imageLoader field.
	 */
	protected ImageLoader imageLoader2 = ImageLoader.getInstance();
	/**
	 * Finishes this screen on the close.activity.commentingKidListActivity broadcast; an exception
	 * from finish is printed.
	 */
	private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {

				CommentingKidListActivity.this.finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the class-list layout and its list id; the title text and the row layout are what
		// differ here.
		setContentView(R.layout.activity_class_list);

		initData();
		initView();
		// Shows head_man while loading, for an empty URI and on failure. RGB_565 stores 2 bytes
		// per pixel instead of the 4 used by ARGB_8888, and a corner radius of 0 leaves the bitmap
		// corners square.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.head_man)
				.showImageForEmptyUri(R.mipmap.head_man).showImageOnFail(R.mipmap.head_man).cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(0)).build();

//		关闭窗口广播
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("close.activity.commentingKidListActivity");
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

		HashToken hToken = new HashToken();
		appType = hToken.getPlatformCode();
		appKey = hToken.getToken();
		timeSpan = hToken.getDateStamp();

		// getSerializableExtra returns null when the extra is absent, so this screen expects to be
		// started through openKidList.
		classInfo = (Map) getIntent().getSerializableExtra(
				"data");
		classId = MapUtil.getStringOrEmpty(classInfo, "ClassID");

	}

	/**
	 * Starts this screen for one class. The map is stored as the "data" extra, so its runtime type
	 * must be Serializable or the cast throws ClassCastException.
	 */
	public static void openKidList(Context context, Map classInfo)
	{
		Intent intent = new Intent(context, CommentingKidListActivity.class);
		intent.putExtra("data",(Serializable) classInfo);
		context.startActivity(intent);
	}

	@Override
	protected void onResume() {
		// Each return to the screen fetches the kid list again.
		super.onResume();
		//显示宝宝列表
		loadKidList();
	}

	@Override
	public void initView() {
		super.initView();
		setTitleBackOnly(getResources().getString(R.string.home_ChooseYoungChildren));
		backButton = (ImageButton) findViewById(R.id.title_bar_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		kidListView = (ListView) findViewById(R.id.lv_class_list);
		kidAdapter = new KidListAdapter(activity);

		kidListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// kids lines up with the rows because the same list was handed to the adapter in
				// the load callback.
				Map kidInfo = kids.get(position);
				SendTeacherCommentingActivity.start(activity, classInfo, kidInfo);
			}
		});
	}

	private void loadKidList() {
		// The request carries classId, so the list shown belongs to the class picked on the
		// previous screen.
		new RequestTask(
				this,
				new ClassSessionRequest(userId, schoolId, classId, appType,
						appKey, timeSpan, mobileSerialNumber),
				new HttpRequestThread.ResultCallback<String>() {
					@Override
					public void accept(String results) {
						String status = "";

						Map<String, Object> resultMap = JsonUtils
								.fromJsonWithClassDefault(results, Map.class);
						status = MapUtil.getStringOrEmpty(resultMap, "status");

						try {

							if(HttpApi.checkStatus(resultMap))
							{
								Map<String,Object> data = MapUtil.normalizeMap((Map) resultMap
										.get("data"));

								// Only the kidlistreviewno array of the response is listed.
								kids = MapUtil.normalizeList((List) data.get("kidlistreviewno"));

								kidAdapter.setItems(kids);
								kidListView.setAdapter(kidAdapter);
							}
							else if ("-11".equals(status)) {
								ActivityNavigator.showLoginElsewhereDialog(CommentingKidListActivity.this.activity, resultMap);
							} else {
								ToastUtils.showLong(CommentingKidListActivity.this.activity,"获取宝宝列表失败");
							}
						} catch (Exception e) {
							// Any exception while handling the response is printed and swallowed,
							// and the list keeps its previous rows.
							e.printStackTrace();
						}
					}
				}, true).start();
	}


	@Override
	public void initEvents() {
		super.initEvents();

	}

	class KidListViewHolder {
		CircleImageView photoView;
		TextView nameView;
	}

	class KidListAdapter extends MapListAdapter{

		public KidListAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			KidListViewHolder holder;
			// A null convertView means nothing can be recycled, so a row is inflated and its
			// holder stored as the tag.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.kid_list_item, null);
				holder = new KidListViewHolder();
				holder.photoView = (CircleImageView) convertView
						.findViewById(R.id.iv_kid_photo);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.tv_kid_name);

				convertView.setTag(holder);

			} else {
				holder = (KidListViewHolder) convertView.getTag();
			}
			String photo = MapUtil.getStringOrEmpty(items.get(position), "kidPhoto");
			// displayImage runs on every bind, so a recycled row's old photo is replaced by this
			// kid's photo or by the placeholder.
			imageLoader2.displayImage(
					"" + photo, holder.photoView, options);
			holder.nameView.setText(
					MapUtil.getStringOrEmpty(items.get(position), "kidName"));
			return convertView;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the registration made in onCreate.
		unregisterReceiver(closeReceiver);
	}
}
