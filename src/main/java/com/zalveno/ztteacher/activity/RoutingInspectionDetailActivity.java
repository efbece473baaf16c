/*
 * Shows the inspection projects of one inspection point, all passed in through Intent extras by
 * start. Tapping a project with isInspection "0" opens SendRoutingInspectionActivity. Otherwise
 * the "from" extra decides: "now" shows a toast, "history" opens
 * RoutingInspectionNotesDetailActivity. A broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, listens for a project id, increments that project's isInspection
 * count in projectList and redraws the list.
 */
package com.zalveno.ztteacher.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.view.ParentListView;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 功能描述： 巡检详情
 */
public class RoutingInspectionDetailActivity extends CommonActivity {

    private ImageButton backButton;  // 返回按钮
    private TextView addressText;  // 巡检地址
    private ParentListView listView;  // 巡检项目列表
    private ProjectAdapter adapter;  // 巡检项目列表适配器

    // params
    private Map inspectionData;  // 巡检点数据对象
    /**
     * The same list object is read by the item click handler, shown by the adapter and changed in
     * place by refreshReceiver.
     */
    private List<Map> projectList;  // 巡检点项目列表
    private String name;  // 巡检地址名
    private String from;  // 区分是历史记录还是当日巡检

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routing_inspection_detail);  // 设置Activity的布局文件
        initData();  // 获取到相关的数据
        initView();  // 初始化相关的控件

        // The receiver is registered after initView, so the adapter it notifies already exists
        // when the first broadcast can arrive.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("refresh.activity.routingInspectionDetailActivity");
        registerReceiver(refreshReceiver, iFilter);
    }


    @Override
    public void initData() {
        super.initData();
        // These extras use the keys written by start. The casts assume the maps and list that
        // start put in.
        inspectionData = (Map) getIntent().getSerializableExtra("data");  // 获取巡检点对象
        projectList = (List) getIntent().getSerializableExtra("inspectionprojectList");  // 获取巡检点项目列表
        name = getIntent().getStringExtra("name");  // 获取巡检地址名
        from = getIntent().getStringExtra("from");  // 区分是历史记录还是当日巡检
    }

    /**
     * 功能描述：初始化相关的控件
     */
    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly(getResources().getString(R.string.home_Inspection));
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        addressText = (TextView) findViewById(R.id.item_address);
        addressText.setText(name);  // 设置巡检地址名
        listView = (ParentListView) findViewById(R.id.item_lv_routing_inspection);
        adapter = new ProjectAdapter(activity);
        // The adapter holds projectList itself, so changes the receiver makes show up after
        // notifyDataSetChanged.
        adapter.setItems(projectList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A project with isInspection "0" opens the send screen whatever "from" is. For
                // any other value, a "from" other than "now" or "history" makes the tap do
                // nothing.
                if ("0".equals(MapUtil.getStringOrEmpty(projectList.get(position), "isInspection"))) {
                    SendRoutingInspectionActivity.start(activity, inspectionData, projectList, position);
                } else if ("now".equals(from)) {
                    ToastUtils.showLong(activity, "\u8bf7\u5230\u5386\u53f2\u8bb0\u5f55\u4e2d\u67e5\u770b");
                } else if ("history".equals(from)) {
                    RoutingInspectionNotesDetailActivity.start(activity, inspectionData, projectList, position);
                }
            }
        });
    }

    /**
     * 功能描述：打开巡检详情页
     */
    public static void start(Context context, Map data, List<Map> inspectionprojectList, String name, String from) {
        Intent i = new Intent(context, RoutingInspectionDetailActivity.class);
        i.putExtra("data", (Serializable) data);
        i.putExtra("inspectionprojectList", (Serializable) inspectionprojectList);
        i.putExtra("name", name);
        i.putExtra("from", from);
        context.startActivity(i);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 功能描述：点击事件
     */
    @Override
    public void onClick(View v) {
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
        // This matches the registerReceiver call in onCreate.
        unregisterReceiver(refreshReceiver);
    }

    /**
     * 功能描述：巡检项目适配器
     */
    class ProjectAdapter extends MapListAdapter {

        public ProjectAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ProjectHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_routing_inspection_list_item, null);
                holder = new ProjectHolder();
                holder.projectName = (TextView) convertView.findViewById(R.id.project_name);  // 巡检项目名称
                holder.inspectedText = (TextView) convertView.findViewById(R.id.is_inspection);  // 巡检项目是否检查完毕
                convertView.setTag(holder);
            } else {
                holder = (ProjectHolder) convertView.getTag();
            }
            holder.projectName.setText("" + items.get(position).get("ProjectName"));
            // Only the exact value "0" shows the not-finished text; anything else shows finished.
            if ("0".equals(MapUtil.getStringOrEmpty(items.get(position), "isInspection"))) {
                holder.inspectedText.setTextColor(getResources().
                        getColor(R.color.tuition_assistant_done));
                holder.inspectedText.setText("\u672a\u68c0\u67e5\u5b8c\u6bd5");
            } else {
                holder.inspectedText.setTextColor(getResources().
                        getColor(R.color.content_text));
                holder.inspectedText.setText("\u5df2\u68c0\u67e5\u5b8c\u6bd5");
            }
            return convertView;
        }

    }

    /**
     * 功能描述：巡检项目布局
     */
    class ProjectHolder {
        TextView projectName;  // 巡检项目名称
        TextView inspectedText;  // 巡检项目是否检查完毕
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {// 监听来自发送者的广播
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                // A broadcast with no extras, or a project without an InspectionprojectID, throws
                // a NullPointerException. The catch below absorbs it and nothing changes.
                String projectid = bundle.getString("projectid");
                for (int i = 0; i < projectList.size(); i++) {
                    Map projectItem = projectList.get(i);
                    if (projectItem.get("InspectionprojectID").equals(projectid)) {
                        // 过滤出第一个
                        int currentValue = Integer
                                .parseInt(MapUtil.getStringOrEmpty(projectItem, "isInspection"));
                        // The same map is removed and reinserted at index i, so the list order is
                        // kept.
                        projectList.remove(i);
                        projectItem.put("isInspection", (currentValue + 1) + "");
                        projectList.add(i, projectItem);
                        adapter.notifyDataSetChanged();
                        // Only the first project with a matching id is updated; later duplicates
                        // keep their old count.
                        return;
                    }
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
