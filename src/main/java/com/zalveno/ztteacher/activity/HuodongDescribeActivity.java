/*
 * Lets the user add a description to each of the selected activities and submit them for the
 * current class. The activity maps arrive as a list in the intent, and their pictures fill three
 * image views. When the send label is pressed, each typed description is written into its map
 * under remark, and an ActivityListSubmitRequest sends the whole list. On success the screen
 * finishes and sends a broadcast with the action finish.class.noonManageActivity.
 */
package com.zalveno.ztteacher.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ActivityListSubmitRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class HuodongDescribeActivity extends CommonActivity{
	private TextView sendText;
	private ImageButton backButton; 
	private String mobileSerialNumber;
	private List<Map> activityList;
	protected ImageLoader imageLoader = ImageLoader
	 .getInstance();
	private DisplayImageOptions imageOptions;
	private ImageView picOne,picTwo,picThree;
	private EditText describeOne,describeTwo,describeThree;
	private List<Map> classList = new ArrayList<Map>();
	private String userId, schoolId, classId;
	private String timeSpan, appKey, appType;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_huodong_describe);
		initData();
		initView();
		

		// Images use the not_chose picture while loading and for empty or failed URLs, with corner
		// radius 0.
		imageOptions = new DisplayImageOptions.Builder()
		 .showImageOnLoading(R.mipmap.not_chose)
		 .showImageForEmptyUri(R.mipmap.not_chose)
		 .showImageOnFail(R.mipmap.not_chose).cacheInMemory(true)
		 .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
		 .displayer(new RoundedBitmapDisplayer(0))
		 .build();
		
		
	}
	@Override
	public void initData() {

		super.initData();
		userId = preferences.getString(PreferenceKeys.userId, "");
		schoolId = preferences.getString(PreferenceKeys.schoolId, "");
		mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");

		HashToken tag = new HashToken();
		appType = tag.getPlatformCode();
		appKey = tag.getToken();
		timeSpan = tag.getDateStamp();
		classList = MainActivity.classList;
		// 提取班级ID: NoonManageActivity's classTag indexes its list without the leading "全部班级"
		int classTag = preferences.getInt(PreferenceKeys.classTag, 0);
		// With more than one class the stored index is shifted by one, so classTag 0 selects
		// classList.get(1); with a single class the index is used as is.
		classId = MapUtil.getStringOrEmpty(classList.get(classList.size() > 1 ? classTag + 1 : classTag), "classID");

		
		// Must be present, because initView and onClick iterate this list without a null check.
		activityList = (List<Map>) getIntent().getSerializableExtra("activitytodayList");
			System.out.println("活动介绍listAll++++++++++++++++++++++++++++++++++"+activityList);
	}

	@Override
	protected void onResume(){
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();	
	}
	@Override
	public void initView() {
		super.initView();
	
		setTitleBackAndSend(getResources().getString(
				R.string.home_ActivityDescription));
		backButton = (ImageButton) findViewById(R.id.title_bar_back);
		backButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				finish();
			}
			
		});
		
		sendText = (TextView) this.findViewById(R.id.title_bar_right_send);
		sendText.setText(getResources().getString(
				R.string.yes));
		// This activity is the click listener; onClick handles only the send label's id.
		sendText.setOnClickListener(this);
		picOne = (ImageView) findViewById(R.id.iv_select_one);
		picTwo = (ImageView) findViewById(R.id.iv_select_two);
		picThree = (ImageView) findViewById(R.id.iv_select_three);
		// Indexes 0 and 1 fill the first two views, and every index from 2 on goes to the third
		// view, so with more items the last one's picture is what remains.
		for(int i = 0;i<activityList.size();i++){
			String activityPicUrl = MapUtil.getStringOrEmpty(activityList.get(i), "activityPicUrl");
			if(i == 0){
				imageLoader.displayImage(""+activityPicUrl, picOne, imageOptions);
			}else if(i == 1){
				imageLoader.displayImage(""+activityPicUrl, picTwo, imageOptions);
			}else{
				imageLoader.displayImage(""+activityPicUrl, picThree, imageOptions);
			}
		}
		
		describeOne = (EditText) findViewById(R.id.describe_one);
		describeTwo = (EditText) findViewById(R.id.describe_two);
		describeThree = (EditText) findViewById(R.id.describe_three);
		
	}

	@Override
	public void initEvents() {
		super.initEvents();	
	}
	@Override
	public void onClick(View v) {
	 
	switch (v.getId()){
	

	case R.id.title_bar_right_send:
		
		// Descriptions are trimmed, so whitespace-only input is sent as an empty remark.
		String descOne = describeOne.getEditableText().toString().trim();
		String descTwo = describeTwo.getEditableText().toString().trim();
		String descThree = describeThree.getEditableText().toString().trim();
		// Follows the same mapping as the pictures: entries past the second all get the third
		// description. The maps are changed in place, and this same list is what the request
		// sends.
		for(int i=0;i<activityList.size();i++){
			if(i == 0){
				activityList.get(i).put("remark", descOne);
			}else if(i == 1){
				activityList.get(i).put("remark", descTwo);
			}else{
				activityList.get(i).put("remark", descThree);
			}
		}
		submitActivities();
		break;
	}
	 
	}
	private void submitActivities() {

		new RequestTask(
				activity,
				
 
new ActivityListSubmitRequest(userId, schoolId,classId,appType,appKey, timeSpan,activityList,mobileSerialNumber),
												new HttpRequestThread.ResultCallback<String>() {
													@Override
													public void accept(String json) {
														Map data = JsonUtils.fromJsonWithClassDefault(json,
																Map.class);
														String status = MapUtil.getStringOrEmpty(data, "status");
														try {
															if (HttpApi.checkStatus(data)) {

																	ToastUtils.showLong(activity,"活动添加成功");
																	// The broadcast is sent after finish() is called;
																	// both happen inside this callback.
																	finish();
																	Intent in = new Intent();
																	in.setAction("finish.class.noonManageActivity");
																	activity.sendBroadcast(in);
																
															} else if ("-11".equals(status)) {// 异地登录，强制下线
																ActivityNavigator.showLoginElsewhereDialog(activity, data);
															} else {
																// On failure the screen stays open with the remarks
																// already written into the maps. Pressing send again
																// overwrites them with the current text and
																// resubmits.
																ToastUtils.showLong(activity,"活动添加失败");
															}
														} catch (Exception e) {
															e.printStackTrace();
														}
													}

												}, true)

		.start();
	}
	 
}
