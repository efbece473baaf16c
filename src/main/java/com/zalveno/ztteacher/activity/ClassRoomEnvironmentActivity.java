/*
 * Shows the classroom-environment screen with a title bar that only goes back. initData stores in
 * fields the school and user ids from preferences and a platform code, token and date stamp taken
 * from a new HashToken.
 */
package com.zalveno.ztteacher.activity;

import android.os.Bundle;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.model.HashToken;

public class ClassRoomEnvironmentActivity extends CommonActivity {

    private String schoolId;
    private String userId;
    private String className;
    private String appType;
    private String appKey;
    private String timeSpan;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classroom_environment);
        // initData runs before initView, so the fields are filled before the title bar is set.
        initData();
        initView();
    }

    @Override
    public void initData() {
        super.initData();

        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        userId = preferences.getString(PreferenceKeys.userId, "");

        // A fresh HashToken is built on each creation, so these three values are taken when
        // onCreate runs.
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly(getResources().getString(R.string.home_ClassroomEnvironment));

    }

    @Override
    public void initEvents() {
        super.initEvents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
