/*
 * Lets the user edit three profile texts, honor, introduction and graduate school, that arrive as
 * intent extras, and sends them when the title bar's send button is tapped. initData reads the
 * extras and the signed-in user's stored identifiers, and initEvents binds the edit fields and
 * fills them with those extras. initView wires the send button, which copies the field text back
 * into the same string fields before the request reads them. Only a failed status gives feedback.
 * A successful save shows nothing, and the screen stays open.
 */
package com.zalveno.ztteacher.fragment.news.rongcloude.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.CommonActivity;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.UserProfileRequest;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.ArrayList;
import java.util.Map;

public class ModifyPersonalPageActivity extends CommonActivity{

	private static final String TAG = "ModifyPersonalPageActivity";

	private EditText honorEdit;
	private EditText introEdit;
	private EditText schoolEdit;

	private TextView sendText;

	private String userId;
	private String schoolId;
	private String appType;
	private String appKey;
	private String timeSpan;
	private String mobileSerialNumber;
	private String spareA;
	private String userHonor;
	private String userProfile;
	private String graduateSchool;


	private ArrayList<String> photoList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_personal_page);


		initData();
		initEvents();
		initView();
	}

	@Override
	public void initData() {
		super.initData();

		userId = prefs.get(PreferenceKeys.userId,"");
		schoolId=prefs.get(PreferenceKeys.schoolId,"");
		mobileSerialNumber=prefs.get(PreferenceKeys.mobileSerialNumber,"");
		// The platform code, token and date stamp are taken once when the screen is created, so
		// every save from this screen carries the same date stamp.
		HashToken hashToken=new HashToken();
		appType=hashToken.getPlatformCode();
		appKey=hashToken.getToken();
		timeSpan=hashToken.getDateStamp();

		userHonor =  getIntent().getStringExtra("userHonor");
		userProfile = getIntent().getStringExtra("userProfile");
		graduateSchool = getIntent().getStringExtra("graduateSchool");
		photoList = getIntent().getStringArrayListExtra("photoList");
	}



	@Override
	public void initEvents() {
		super.initEvents();

		honorEdit = ((EditText) findViewById(R.id.et_modify_honor));
		introEdit = ((EditText) findViewById(R.id.et_modify_Introduction));
		schoolEdit = ((EditText) findViewById(R.id.et_modify_school));
		// A missing extra is null, and setText with null leaves the field empty.
		honorEdit.setText(userHonor );
		schoolEdit.setText(graduateSchool );
		introEdit.setText(userProfile);

	}

	@Override
	public void initView() {
		super.initView();


		setTitleBackAndSend( getResources().getString(R.string.home_ModifyPersonalHomePage));
		sendText = ((TextView) findViewById(R.id.title_bar_right_send));
		// The title bar's send view is relabelled with the yes string, and its click handler is
		// the only path to a save.
		sendText.setText(getResources().getString(R.string.yes));

		sendText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The edited text must be copied into the fields before saveProfile, because the
				// request is built from these fields and not from the views.
				userHonor = honorEdit.getText().toString();
				userProfile = introEdit.getText().toString();
				graduateSchool = schoolEdit.getText().toString();
				saveProfile();
			}
		});
	}

	// Sends the edited profile values
	private void saveProfile() {
		// The request takes userProfile before userHonor, so swapping these arguments would store
		// each text under the other's key.
		new RequestTask(activity,
				new UserProfileRequest(userId,schoolId, appType,userProfile,userHonor,graduateSchool,appKey,timeSpan,mobileSerialNumber),
				new HttpRequestThread.ResultCallback<String>() {

					@Override
					public void accept(String json) {

						Map updateUserProfileResult = JsonUtils.fromJsonWithClassDefault(json, Map.class);
						try {
							// Any status that HttpApi.checkStatus rejects brings up a long toast,
							// while a passing status is silent.
							if (!HttpApi.checkStatus(updateUserProfileResult)) {
								ToastUtils.showLong(activity, "获取教师资料失败");
							}
						} catch (Exception e) {

							// A parse or status-check exception is only printed, and the user sees
							// no message.
							e.printStackTrace();
						}
					}

				}
		).start();
	}



}
