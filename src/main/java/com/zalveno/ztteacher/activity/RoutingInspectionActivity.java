/*
 * Shows today's inspection points for the user's school and whether each has been finished. The
 * list is reloaded on every onResume using the device's current date, so returning from a detail
 * or history screen fetches fresh state. Tapping a point opens RoutingInspectionDetailActivity
 * with that point's map and its project list, marked "now". The title bar's right button opens
 * RoutingInspectionNotesActivity through onClick.
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.DateRequest2;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.ParentListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 功能描述： 巡检
 */
public class RoutingInspectionActivity extends CommonActivity {

    private ImageButton backButton;  // 返回按钮
    private TextView historyButton;  // 历史记录按钮
    /**
     * The adapter is attached only when the first successful reply arrives, so the list stays
     * empty until then.
     */
    private ListView listView;  // 巡检列表
    private InspectionAdapter adapter;  // 巡检列表适配器

    // params
    private String userId;  // 用户id
    private String schoolId;  // 学校id
    private String platformCode;
    private String token;
    private String dateStamp;
    private String mobileSerialNumber;  // 手机序列号
    /**
     * Set in initData and again in onResume to the device's local date in yyyy-MM-dd form.
     * Each load asks for the date current when the activity last resumed.
     */
    private String today = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routing_inspection);  // 设置Activity的布局文件
        // Nothing is loaded here. onResume runs after onCreate, so the first screen shown still
        // triggers a load.
        initData();  // 获取到相关的数据
        initView();  // 初始化相关的控件

    }


    @Override
    public void initData() {
        super.initData();
        userId = preferences.getString(PreferenceKeys.USER_ID, "");  // 获取用户id
        schoolId = preferences.getString(PreferenceKeys.SCHOOL_ID, "");  // 获取学校id
        mobileSerialNumber = preferences.getString(PreferenceKeys.MOBILE_SERIAL_NUMBER, "");  // 获取手机序列号
        HashToken hashToken = new HashToken();
        platformCode = hashToken.getPlatformCode();
        token = hashToken.getToken();
        dateStamp = hashToken.getDateStamp();
        // Also set here, but onResume recomputes it before every load.
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        today = format.format(date);
    }

    /**
     * 功能描述：初始化相关的控件
     */
    @Override
    public void initView() {
        super.initView();
        setTitleBackAndSend(getResources().getString(R.string.home_Inspection));
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // This button uses the activity as its click listener, so taps are routed through onClick
        // by view id.
        historyButton = (TextView) findViewById(R.id.title_bar_right_send);
        historyButton.setText("\u5386\u53f2\u8bb0\u5f55");
        historyButton.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.lv_routing_inspection);
        adapter = new InspectionAdapter(activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The date is recomputed on each resume, so a screen reopened after midnight asks for the
        // new day rather than the day it was created.
        today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        loadInspectionList();
    }

    /**
     * 功能描述：添加listview数据
     */
    private void loadInspectionList() {
        // Each request sends the current value of today along with the ids and token fields filled
        // by initData.
        RequestTask requestTask = new RequestTask(activity,
                new DateRequest2(userId, schoolId, platformCode, today, token, dateStamp, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String json) {
                Map respMap = JsonUtils.fromJsonWithClassDefault(json, Map.class);
                String status = MapUtil.getStringOrEmpty(respMap, "status");
                try {
                    if (HttpApi.checkStatus(respMap)) {
                        // On success, "data" must be a map holding an "inspectionList" array. Any
                        // other shape throws and falls to the catch.
                        Map respData = MapUtil.normalizeMap((Map) respMap.get("data"));  // body(json)对象
                        List<Map> inspectionArray = (List<Map>) respData.get("inspectionList");  // body(json)里的数组
                        List<Map> inspections = MapUtil.normalizeList(inspectionArray);  // 解析数据数组

                        // The items are replaced wholesale and the adapter is set again on every
                        // successful load.
                        adapter.setItems(inspections);
                        listView.setAdapter(adapter);
                    } else if ("-11".equals(status)) {
                        ActivityNavigator.showLoginElsewhereDialog(activity, respMap);
                    } else {
                        ToastUtils.showLong(activity, "\u83b7\u53d6\u5de1\u68c0\u5217\u8868\u5931\u8d25");
                    }
                } catch (Exception e) {
                    // On an exception the list keeps whatever it showed before.
                    e.printStackTrace();
                }
            }
        }, true);

        requestTask.start();
    }

    /**
     * 功能描述：点击事件
     */
    @Override
    public void onClick(View v) {
        // Only the history button is handled; clicks from any other view id do nothing.
        switch (v.getId()) {
            case R.id.title_bar_right_send:
                startActivity(new Intent(activity, RoutingInspectionNotesActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void initEvents() {
        super.initEvents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 功能描述： 巡检列表适配器
     */
    class InspectionAdapter extends MapListAdapter {

        public InspectionAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InspectionHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.routing_inspection_list_item, null);
                holder = new InspectionHolder();
                holder.nameLayout = (LinearLayout) convertView.findViewById(R.id.ll_inspection_name);
                holder.addressText = (TextView) convertView.findViewById(R.id.item_address);  // 巡检地址
                holder.inspectedText = (TextView) convertView.findViewById(R.id.is_inspection);  // 是否巡检完毕
                holder.projectLayout = (LinearLayout) convertView.findViewById(R.id.ll_inspection_project);
                convertView.setTag(holder);
            } else {
                holder = (InspectionHolder) convertView.getTag();
            }
            // The tag holds the position this row is currently bound to, which the click handler
            // reads.
            holder.nameLayout.setTag(position);  // 复用的视图也要记录当前位置

            // A missing InspectionName key becomes the text "null".
            final String inspectionName = "" + items.get(position).get("InspectionName");  // 巡检地址的名字
            holder.addressText.setText(inspectionName);
            // Only the exact value "0" counts as not finished. Any other value, including an empty
            // or missing field, shows the finished text.
            if ("0".equals(MapUtil.getStringOrEmpty(items.get(position), "isover")) ) {  // 是否巡检完毕
                holder.inspectedText.setTextColor(getResources().
                        getColor(R.color.tuition_assistant_done));
                holder.inspectedText.setText("\u4eca\u65e5\u672a\u68c0\u67e5\u5b8c\u6bd5");
            } else {
                holder.inspectedText.setTextColor(getResources().
                        getColor(R.color.content_text));
                holder.inspectedText.setText("\u4eca\u65e5\u5df2\u68c0\u67e5\u5b8c\u6bd5");
            }
            // A fresh listener is attached on each bind, replacing the one from the row's previous
            // position.
            holder.nameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int selectedId = (Integer) v.getTag();
                    // The tapped row's project list is normalized before it is passed to the
                    // detail screen.
                    List<Map> _projectList = MapUtil.normalizeList((List) items.get(selectedId).get("inspectionprojectList"));  // 巡检项目的数组
                    RoutingInspectionDetailActivity.start(RoutingInspectionActivity.this, items.get(position), _projectList, inspectionName, "now");
                }
            });
            return convertView;
        }
    }

    /**
     * 功能描述： 巡检列表布局
     */
    class InspectionHolder {
        LinearLayout nameLayout;
        TextView addressText;  // 巡检地址
        TextView inspectedText;  // 是否巡检完毕
        LinearLayout projectLayout;
        ParentListView projectListView;
    }
}
