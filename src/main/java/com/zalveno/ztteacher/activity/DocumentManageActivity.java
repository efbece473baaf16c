/*
 * Shows a grid of the children in the teacher's currently selected class, loaded from the server.
 * initData reads the user, school and device identifiers from preferences, builds the request
 * credentials with HashToken, and picks the class at the index stored under classTag in
 * MainActivity.classList. Each onResume reloads the list, and a broadcast with action
 * "change.class.documentmanageactivity" re-reads classTag and reloads. Tapping a child opens
 * DocumentManageDetailActivity with that child's map and the permission map this screen received
 * as "data".
 */
package com.zalveno.ztteacher.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.ParentGridAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ClassInfoRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.ClassSelectPopup;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 功能：档案管理列表
 */
public class DocumentManageActivity extends CommonActivity {
    private String userId;
    private String schoolId;
    private String classId, className;
    private String appType, appKey, timeSpan;
    private String mobileSerialNumber;
    private List<Map> classList;
    private GridView kidGridView;
    private ParentGridAdapter adapter;
    private List<Map> kidList;
    private ImageView pullDownIcon;
    private Map data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_document_manage);
        initData();
        initView();
        // The receiver is registered after initData and initView, because its handler reads
        // classList, which initData fills; it is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("change.class.documentmanageactivity");
        activity.registerReceiver(classChangeReceiver, filter);
    }

    @Override
    public void initData() {
        super.initData();

        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");

        // timeSpan is stamped once here and reused by every later loadKidList call, including
        // reloads from onResume and the class-change broadcast.
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();

        // This is the permission map passed in by start2; it is not read here, only forwarded to
        // the detail screen as its permitList.
        data = (Map)getIntent().getSerializableExtra("data");
        classList = MainActivity.classList;
        // classTag defaults to 0, so classList must be non-empty and classTag must be a valid
        // index; otherwise get throws and onCreate fails.
        int classTag = preferences.getInt(PreferenceKeys.classTag, 0);
        classId = MapUtil.getStringOrEmpty(classList.get(classTag), "classID");
        className = MapUtil.getStringOrEmpty(classList.get(classTag), "className");

    }
    @Override
    protected void onResume() {
        super.onResume();
        loadKidList();
    }
    private BroadcastReceiver classChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The same lookup as in initData, but here any exception is caught, so a bad index
                // leaves the previous class and list in place.
                int classTag = preferences.getInt(PreferenceKeys.classTag, 0);
                classId = MapUtil.getStringOrEmpty(classList.get(classTag), "classID");
                className = MapUtil.getStringOrEmpty(classList.get(classTag), "className");
                setTitleBackPullDown(className + "的档案");
                loadKidList();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(classChangeReceiver);
    }
    @Override
    public void initView() {
        super.initView();
        // With two or more classes, the title carries a pull-down icon that opens the class
        // picker; with one class, pullDownIcon stays null and no pull-down click can reach
        // onClick.
        if (classList.size() > 1) {
            setTitleBackPullDown(className + getResources().getString(R.string.home_Files));
            pullDownIcon = (ImageView) findViewById(R.id.title_bar_pull_down);
            pullDownIcon.setOnClickListener(this);
        } else {
            setTitleBackOnly(getResources().getString(R.string.home_FileManagement));
        }
        kidGridView = (GridView)findViewById(R.id.kid_manage_gridview);
    }
    /**
     * permitList must be Serializable at runtime, or the cast throws ClassCastException.
     */
    public static void start2(Context context, Map permitList) {
        Intent intent = new Intent(context, DocumentManageActivity.class);
        intent.putExtra("data", (Serializable) permitList);
        context.startActivity(intent);
    }
    private void loadKidList() {
        ClassInfoRequest request = new ClassInfoRequest(
                userId,
                schoolId,
                classId,
                appType,
                appKey,
                timeSpan,
                mobileSerialNumber);

        new RequestTask(activity, request,new HttpRequestThread.ResultCallback<String>() {

            @Override
            public void accept(String t) {
                Map result = JsonUtils.fromJson(t, Map.class);
                // The status is read before checkStatus so that a failed response carrying "-11"
                // shows the login-elsewhere dialog instead of the generic failure toast.
                String status = MapUtil.getStringOrEmpty(result, "status");
                try{
                    if( HttpApi.checkStatus(result)){
                        kidList = MapUtil.normalizeList((List)result.get("kidlist"));
                        // An empty kidlist clears the grid, so no items from an earlier list are shown.
                        if(kidList.size()>0){
                            // A new adapter is built on every successful load; "PhotoUrl" and
                            // "Name" are the keys it is given for each child map.
                            adapter = new ParentGridAdapter(activity,kidList,"PhotoUrl","Name");
                            kidGridView.setAdapter(adapter);
                            kidGridView.setOnItemClickListener(new ItemClickListener());
                        }else{
                            kidGridView.setAdapter(null);
                        }

                    }else if("-11".equals(status)){
                        ActivityNavigator.showLoginElsewhereDialog(activity,result);

                    }else{
                        ToastUtils.showLong(activity,"获取档案管理列表失败");
                    }

                }catch(Exception e){
                    // Any parse or UI error is only printed, and the grid keeps whatever it showed
                    // before.
                    e.printStackTrace();

                }
            }
        },true).start();
    }
    /**
     * The listener is reattached with each new adapter and reads the kidList and adapter fields at
     * click time, so position always indexes the list that is currently shown.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            adapter.setSelectedPosition(position);
            // Invalidating the data set makes the grid redraw, so the new selected position shows
            // before the detail screen opens.
            adapter.notifyDataSetInvalidated();
            DocumentManageDetailActivity.start(DocumentManageActivity.this,kidList.get(position),data);

        }
    }
    @Override
    public void initEvents() {
        super.initEvents();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_bar_back:
                finish();
                break;
            case R.id.title_bar_pull_down:
                // The popup is anchored on the pull-down icon and receives the full class list and
                // the tag "class-document".
                new ClassSelectPopup(activity,pullDownIcon,classList,"class-document");
                break;
        }
    }
}
