/*
 * Shows the classes with attendance data for the date passed in the launching intent, and opens
 * the child picker for the tapped class. onCreate calls initData, initEvents and initView in that
 * order. initData reads the user, school and device identifiers from preferences and a new
 * HashToken, then registers the close receiver. initEvents creates the list view and its adapter,
 * and initView wires the title bar and sends the request. The request callback fills classList and
 * the adapter from the same response, so a row position in the click handler points at the class
 * shown in that row.
 */
package com.zalveno.ztteacher.fragment.threenspections.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.CommonActivity;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.DateStatRequest;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChooseClassActivity extends CommonActivity {

    private ImageView backButton;
    private TextView sendText;

    private ListView classListView;
    private ClassListAdapter classAdapter;
    /**
     * Holds the same rows as the adapter; the click handler reads from it by row position, so both
     * are filled from one response.
     */
    private ArrayList<Map> classList = new ArrayList<>();

    private String mobileSerialNumber;
    private String userId;
    private String schoolId;
    private String appType;
    private String appKey;
    private String timeSpan;
    /**
     * Taken from the launching intent's "date" extra and passed unchanged to the request and to
     * ChooseKidActivity.
     */
    private String date;

    private ViewStub emptyStub;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_class);
        // initData must run first because loadClasses, called from initView, uses date and the
        // request fields it sets. initEvents must run before initView because the callback uses
        // the adapter and list it creates.
        initData();
        initEvents();
        initView();
    }

    @Override
    public void initData() {
        super.initData();
        userId = prefUtils.getString(PreferenceKeys.userId, "");
        schoolId = prefUtils.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = prefUtils.getString(PreferenceKeys.mobileSerialNumber, "");
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        // The three HashToken values are taken once here and reused for the request this screen
        // sends.
        timeSpan = hashToken.getDateStamp();

        date = getIntent().getStringExtra("date");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("close.activity.ChooseClassActivity");
        // Another screen can finish this one by broadcasting the
        // "close.activity.ChooseClassActivity" action; the receiver is removed in onDestroy.
        activity.registerReceiver(closeReceiver, intentFilter);
    }

    @Override
    public void initEvents() {
        super.initEvents();
        classListView = (ListView) findViewById(R.id.lv_class_list);
        // The adapter is only attached to the list once a non-empty response arrives, so the list
        // stays blank until then.
        classAdapter = new ChooseClassActivity.ClassListAdapter(activity);
        classListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                int classId = Integer.parseInt(MapUtil.getStringOrEmpty((Map)classList.get(position), "classId"));
                // Passes the whole row map, so the next screen reads classId from it itself.
                ChooseKidActivity.start(activity, classList.get(position), date);
            }
        });
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackAndSend("选择班级");
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        sendText = (TextView) findViewById(R.id.title_bar_right_send);
        sendText.setText("确定");
        // The confirm button stays hidden, so this screen moves on only when a row is tapped.
        sendText.setVisibility(View.GONE);
        sendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                return;
            }
        });
        // Runs last, after the title bar, list and adapter all exist.
        loadClasses(date);
    }

    private void loadClasses(String date) {
        RequestTask task = new RequestTask(this.activity, new DateStatRequest(userId,
                schoolId, appType, date, appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {

            @Override
            public void accept(String resultJson) {

                Map responseMap = JsonUtils.fromJsonWithClassDefault(resultJson, Map.class);
                try {
                    // HttpApi.checkStatus decides whether the response counts as a success;
                    // otherwise a failure toast is shown.
                    if (HttpApi.checkStatus(responseMap)) {
                        List<Map> data = MapUtil.normalizeList((List)responseMap.get("data"));
                        int size = data.size();
                        // An empty data list keeps whatever rows were already shown and gives no
                        // message.
                        if (size > 0) {
                            classList.clear();
                            classList.addAll(data);
                            classAdapter.setItems(data);
                            classListView.setAdapter(classAdapter);
                        }
                    } else {
                        ToastUtils.showLong(activity, "获取班级列表失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        task.start();
    }

    // 关闭当前界面的广播接收者
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            try {
                ChooseClassActivity.this.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in initData.
        unregisterReceiver(closeReceiver);
    }

    class ClassListAdapter extends MapListAdapter {
        public ClassListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call instead of reusing convertView, so each row gets
            // a fresh holder tagged onto it.
            convertView = inflater.inflate(R.layout.send_object_list_item, null);
            ClassViewHolder viewHolder = new ClassViewHolder();
            viewHolder.selectedImage = (ImageView) convertView.findViewById(R.id.iv_selected);
            viewHolder.selectedImage.setTag(Integer.valueOf(position));
            viewHolder.headImage = (CircleImageView) convertView.findViewById(R.id.iv_head);
            viewHolder.classNameText = (TextView) convertView.findViewById(R.id.tv_class_name);
            viewHolder.classNumText = (TextView) convertView.findViewById(R.id.tv_class_num);
            viewHolder.moreImage = (ImageView) convertView.findViewById(R.id.iv_more);
            convertView.setTag(viewHolder);
            ClassViewHolder holder = (ClassViewHolder) convertView.getTag();
            holder.classNameText.setText(MapUtil.getStringOrEmpty(items.get(position), "className"));
            holder.headImage.setVisibility(View.GONE);
            // Shows attendance over total. For example, attendanceCount 18 and totalCount 25 give
            // "18/25".
            holder.classNumText.setText(MapUtil.getStringOrEmpty(items.get(position), "attendanceCount") + "/" + MapUtil.getStringOrEmpty(items.get(position), "totalCount"));
            holder.selectedImage.setVisibility(View.GONE);
            return convertView;
        }
    }

    class ClassViewHolder {
        ImageView selectedImage;
        CircleImageView headImage;
        TextView classNameText;
        TextView classNumText;
        ImageView moreImage;
    }
}
