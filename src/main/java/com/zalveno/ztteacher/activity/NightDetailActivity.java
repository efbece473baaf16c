/*
 * Lets a teacher pick up to two liked activities for one child from the day's activity list and
 * submit them. start packs the child map and activity list into an intent, and initData unpacks
 * them along with the teacher's identity. initView shows the child and one photo tile per
 * activity, for one to three activities. Tapping a tile fills the first empty one of two choice
 * slots and records that activity's ids in selectedActivities; tapping a slot clears it again. The
 * send button posts the recorded choices and closes the screen on success.
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.SubmitKidActivitiesRequest;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class NightDetailActivity extends CommonActivity {

	private ImageView backButton;
	private TextView sendButton;

	private ImageView kidPhoto;
	private TextView kidNameText;

	/**
	 * A slot counts as filled exactly when its ImageView holds a drawable, so the drawable doubles
	 * as the selection state that onClick tests.
	 */
	private ImageView chooseOneImage, chooseTwoImage;

	private LinearLayout activityOneLayout, activityTwoLayout, activityThreeLayout;

	private ImageView activityOnePhoto, activityTwoPhoto, activityThreePhoto;

	private Map kidData;
	/**
	 * Tile one reads index 0 of this list, tile two index 1 and tile three index 2.
	 */
	private List<Map> activityList;

	/**
	 * teacherId holds the logged-in user's id, and userId is set to the child's UserID only at
	 * submit time.
	 */
	private String teacherId,schoolId,userId;
	private String appType,appKey,timeSpan;
	private String mobileSerialNumber;

	/**
	 * Choices kept in slot order: slot one's entry is inserted at index 0 and slot two's is
	 * appended, so the list holds at most two entries.
	 */
	private List<Map> selectedActivities = new ArrayList<Map>();;
	/**
	 * Reassigned to a fresh map on every tile tap, so the entries in selectedActivities never
	 * share a map.
	 */
	Map<String, Object> currentActivity = null;

	private DisplayImageOptions activityOptions;
	private DisplayImageOptions kidOptions;
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_night_detail);

		// Both option sets are built before initView, which is where images are first displayed
		// with them.
		activityOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.default_photo)
				.showImageForEmptyUri(R.mipmap.default_photo)
				.showImageOnFail(R.mipmap.default_photo).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(0))
				.build();

		kidOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.head_man)
				.showImageForEmptyUri(R.mipmap.head_man)
				.showImageOnFail(R.mipmap.head_man).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(0))
				.build();
		initData();
		initView();
	}

	/**
	 * 选择喜欢反馈
	 * 
	 * @param context
	 * @param data
	 * @param activityDataMap
	 */
	public static void start(Context context, Map data, List<Map> activityDataMap) {
		Intent intent = new Intent(context, NightDetailActivity.class);
		intent.putExtra("data", (Serializable) data);
		intent.putExtra("activityDataMap", (Serializable) activityDataMap);
		context.startActivity(intent);
	}

	@Override
	public void initData() {
		super.initData();

		// The logged-in user's id is kept as teacherId because the userId field is later used for
		// the child.
		teacherId = preferences.getString(PreferenceKeys.userId, "");
		schoolId = preferences.getString(PreferenceKeys.schoolId, "");
		mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
		HashToken hv = new HashToken();
		appType = hv.getPlatformCode();
		appKey = hv.getToken();
		timeSpan = hv.getDateStamp();
		kidData = (Map) getIntent().getSerializableExtra("data");
		activityList = (List<Map>) getIntent().getSerializableExtra("activityDataMap");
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
	public void initView() {
		super.initView();

		setTitleBackAndSend(getResources().getString(R.string.home_Night));
		backButton = (ImageButton) findViewById(R.id.title_bar_back);
		// Back only finishes the screen; nothing selected so far is kept or sent.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		sendButton = (TextView) findViewById(R.id.title_bar_right_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitActivities();
			}
		});

		kidPhoto = (ImageView) findViewById(R.id.iv_kid_photo);
		kidNameText = (TextView) findViewById(R.id.tv_kid_name);
		String prefix1 = MapUtil.getStringOrEmpty(kidData, "PhotoUrl");
		imageLoader.displayImage("" + prefix1, kidPhoto, kidOptions);
		kidNameText.setText(MapUtil.getStringOrEmpty(kidData, "Name"));

		chooseOneImage = (ImageView) findViewById(R.id.iv_kid_chose_one);
		chooseTwoImage = (ImageView) findViewById(R.id.iv_kid_chose_two);
		
		// Passing this requires the activity to be a View.OnClickListener, and all five views
		// route their taps to onClick below.
		chooseOneImage.setOnClickListener(this);
		chooseTwoImage.setOnClickListener(this);

		activityOneLayout = (LinearLayout) findViewById(R.id.ll_activity_one);
		activityTwoLayout = (LinearLayout) findViewById(R.id.ll_activity_two);
		activityThreeLayout = (LinearLayout) findViewById(R.id.ll_activity_three);

		activityOnePhoto = (ImageView) findViewById(R.id.iv_activity_one);
		activityTwoPhoto = (ImageView) findViewById(R.id.iv_activity_two);
		activityThreePhoto = (ImageView) findViewById(R.id.iv_activity_three);
		
		activityOnePhoto.setOnClickListener(this);
		activityTwoPhoto.setOnClickListener(this);
		activityThreePhoto.setOnClickListener(this);
		
		// Shows one tile per activity for one to three items; for example, a size of 2 shows
		// layouts one and two. Four or more items show no tile and only a toast, and an empty list
		// only a toast.
		if (activityList.size() > 0) {
			if (activityList.size() == 1) {
				activityOneLayout.setVisibility(View.VISIBLE);
				String activityPhotoUrl = MapUtil.getStringOrEmpty(activityList.get(0), "activityPicUrl");
				imageLoader.displayImage("" + activityPhotoUrl, activityOnePhoto, activityOptions);
			} else if (activityList.size() == 2) {
				activityOneLayout.setVisibility(View.VISIBLE);
				String activityPhotoUrl = MapUtil.getStringOrEmpty(activityList.get(0), "activityPicUrl");
				imageLoader.displayImage("" + activityPhotoUrl, activityOnePhoto, activityOptions);
				activityTwoLayout.setVisibility(View.VISIBLE);
				String activityPhotoUrl1 = MapUtil.getStringOrEmpty(activityList.get(1), "activityPicUrl");
				imageLoader.displayImage("" + activityPhotoUrl1, activityTwoPhoto, activityOptions);
			} else if (activityList.size() == 3) {
				activityOneLayout.setVisibility(View.VISIBLE);
				String activityPhotoUrl = MapUtil.getStringOrEmpty(activityList.get(0), "activityPicUrl");
				imageLoader.displayImage("" + activityPhotoUrl, activityOnePhoto, activityOptions);
				activityTwoLayout.setVisibility(View.VISIBLE);
				String activityPhotoUrl1 = MapUtil.getStringOrEmpty(activityList.get(1), "activityPicUrl");
				imageLoader.displayImage("" + activityPhotoUrl1, activityTwoPhoto, activityOptions);
				activityThreeLayout.setVisibility(View.VISIBLE);
				String activityPhotoUrl2 = MapUtil.getStringOrEmpty(activityList.get(2), "activityPicUrl");
				imageLoader.displayImage("" + activityPhotoUrl2, activityThreePhoto, activityOptions);
			} else {
				ToastUtils.showLong(activity, "活动数量超出限定数量");
			}
		} else {
			ToastUtils.showLong(activity, "今日活动还未设置");
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_kid_chose_one:
			// Slot one's entry is inserted at index 0, so clearing the slot removes index 0;
			// tapping an empty slot does nothing.
			if (chooseOneImage.getDrawable() != null) {
				chooseOneImage.setImageDrawable(null);
				selectedActivities.remove(0);
			}
			break;
		case R.id.iv_kid_chose_two:
			if (chooseTwoImage.getDrawable() != null) {
				chooseTwoImage.setImageDrawable(null);
				// With two entries, slot two's entry is at index 1; with one entry, it is at index
				// 0. Trace: picking A then B gives [A, B], and clearing slot two removes B,
				// leaving [A].
				if (selectedActivities.size() == 2) {
					selectedActivities.remove(1);
				} else {
					selectedActivities.remove(0);
				}
			}
			break;
		case R.id.iv_activity_one:
			// Fills slot one if it is empty, else slot two if that is empty; if both are filled it
			// shows a toast and returns before anything is recorded.
			boolean intoSlotOne = chooseOneImage.getDrawable() == null;
			if (intoSlotOne) {
				chooseOneImage.setImageDrawable(activityOnePhoto.getDrawable());
			} else {
				if (chooseTwoImage.getDrawable() != null) {
					ToastUtils.showLong(activity, "选择喜欢活动数量已达上限");
					return;
				}
				chooseTwoImage.setImageDrawable(activityOnePhoto.getDrawable());
			}
			// The activity's activityID and activitydetailID are stored under the request's names
			// activityfatherid and activityid.
			currentActivity = new HashMap<String, Object>();
			String activityfatherid = MapUtil.getStringOrEmpty(activityList.get(0), "activityID");
			String activityid = MapUtil.getStringOrEmpty(activityList.get(0), "activitydetailID");
			currentActivity.put("activityfatherid", activityfatherid);
			currentActivity.put("activityid", activityid);
			// Inserting at 0 for slot one and appending for slot two keeps the list aligned with
			// the slots. For example, clearing slot one turns [A, B] into [B], and a new pick C
			// then lands at index 0, giving [C, B].
			selectedActivities.add(intoSlotOne ? 0 : selectedActivities.size(), currentActivity);
			break;
		case R.id.iv_activity_two:
			// Same steps as tile one, but reading activityList index 1.
			boolean intoSlotOne1 = chooseOneImage.getDrawable() == null;
			if (intoSlotOne1) {
				chooseOneImage.setImageDrawable(activityTwoPhoto.getDrawable());
			} else {
				if (chooseTwoImage.getDrawable() != null) {
					ToastUtils.showLong(activity, "选择喜欢活动数量已达上限");
					return;
				}
				chooseTwoImage.setImageDrawable(activityTwoPhoto.getDrawable());
			}
			currentActivity = new HashMap<String, Object>();
			String activityfatherid1 = MapUtil.getStringOrEmpty(activityList.get(1), "activityID");
			String activityid1 = MapUtil.getStringOrEmpty(activityList.get(1), "activitydetailID");
			currentActivity.put("activityfatherid", activityfatherid1);
			currentActivity.put("activityid", activityid1);
			selectedActivities.add(intoSlotOne1 ? 0 : selectedActivities.size(), currentActivity);
			break;
		case R.id.iv_activity_three:
			// Same steps again, but reading activityList index 2.
			boolean intoSlotOne2 = chooseOneImage.getDrawable() == null;
			if (intoSlotOne2) {
				chooseOneImage.setImageDrawable(activityThreePhoto.getDrawable());
			} else {
				if (chooseTwoImage.getDrawable() != null) {
					ToastUtils.showLong(activity, "选择喜欢活动数量已达上限");
					return;
				}
				chooseTwoImage.setImageDrawable(activityThreePhoto.getDrawable());
			}
			currentActivity = new HashMap<String, Object>();
			String activityfatherid2 = MapUtil.getStringOrEmpty(activityList.get(2), "activityID");
			String activityid2 = MapUtil.getStringOrEmpty(activityList.get(2), "activitydetailID");
			currentActivity.put("activityfatherid", activityfatherid2);
			currentActivity.put("activityid", activityid2);
			selectedActivities.add(intoSlotOne2 ? 0 : selectedActivities.size(), currentActivity);
		default:
			break;
		}

	}


	private void submitActivities() {
		// The child's UserID is read at send time as the user the choices are recorded for.
		userId = MapUtil.getStringOrEmpty(kidData, "UserID");
		// With nothing chosen no request is made, and a toast asks for a choice instead.
		if (selectedActivities != null && selectedActivities.size() > 0) {
			// drop duplicate selections before submitting
			HashSet<Map> set = new HashSet<Map>(selectedActivities);
			// Maps with equal entries are equal in a HashSet, so picking the same activity for
			// both slots submits one item. The submitted order is not kept.
			List<Map> submitList = new ArrayList<Map>(set);
			// Posts teacher, child, school and the token values from initData along with the
			// deduplicated list. A passing status closes the screen; otherwise it stays open with
			// the choices intact so they can be sent again.
			new RequestTask(activity,new SubmitKidActivitiesRequest(teacherId, userId, schoolId, appType, appKey, timeSpan, submitList, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
			@Override
			public void accept(String result) {
				Map resultMap = JsonUtils.fromJsonWithClassDefault(result,
						Map.class);
				try {
					if (HttpApi.checkStatus(resultMap)) {
						ToastUtils.showLong(activity, "喜欢活动添加成功");
						finish();
					} else {
						ToastUtils.showLong(activity, "喜欢活动添加失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, true).start();
		} else {
			ToastUtils.showLong(activity, "请选择喜欢的活动");
		}
	}

	/**
	 * Adds nothing to the base class, since every listener on this screen is set in initView.
	 */
	@Override
	public void initEvents() {
		super.initEvents();
	}
}
