/*
 * Lists the devices bound to the current account and lets the user delete one that is not this
 * device. onCreate reads credentials in initData and wires the row click in initEvents. initView
 * then sets the title and sends a SchoolSessionRequest, whose callback fills the devices list and
 * attaches the adapter. Tapping a row asks for confirmation; a confirmed delete sends a
 * DeviceBindRequest, and on success the activity closes.
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.dialog.DialogBuilder;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.DeviceBindRequest;
import com.zalveno.ztteacher.request.SchoolSessionRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 绑定设备列表界面
 * */
public class DeviceLisActivity extends CommonActivity
{
    private static final String TAG = "DeviceLisActivity";
    private DeviceListAdapter deviceAdapter;
    private ListView deviceListView;

    private ViewStub emptyViewStub;
    private View emptyView;

    private String userId;
    private String schoolId;
    private String platformCode;//平台标识符
    private String appKey;
    private String timeSpan;
    private String mobileSerialNumber;//硬件标识符

    /**
     * Backing list for row clicks: click positions index into it, and the same list is handed to
     * the adapter when a load succeeds.
     */
    private ArrayList<Map>devices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_lis);
        // initData must run first because loadDeviceList, reached through initView, sends its
        // credentials; initEvents creates the adapter before the response can arrive.
        initData();
        initEvents();
        initView();

    }

    /**
     * 初始化监听事件
     */
    @Override
    public void initEvents()
    {
        super.initEvents();

        deviceListView = (ListView) findViewById(R.id.lv_device_list);
        emptyViewStub = (ViewStub) findViewById(R.id.emptyView);
        // The adapter is created here but attached to the list only after a load returns at least
        // one device.
        deviceAdapter = new DeviceListAdapter(getApplicationContext());
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
            {
                // Both values are read when the row is tapped and captured by the dialog's button
                // listeners.
                final String deviceId = MapUtil.getStringOrEmpty(devices.get(position),"id");
                final String loginStatus = MapUtil.getStringOrEmpty(devices.get(position),"loginStatus");
                new DialogBuilder(activity)
                        .builder()
                        .setMessage(" 确定删除该设备？")
                        .setPositiveButton("确认", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // A loginStatus of "1" marks the device currently logged in, which
                                // cannot be deleted; any other value goes ahead with deletion.
                                if("1".equals(loginStatus)){

                                    ToastUtils.showLong(activity,"不能删除本机设备");
                                }else{

                                    deleteDevice(deviceId);//删除设备
                                }
                            }
                        })
                        .setNegativeButton("取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }).show();
            }
        });
    }

    /**
     * 初始化加载数据
     */
    @Override
    public void initData()
    {
        super.initData();
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        HashToken hashToken = new HashToken();
        platformCode = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
    }

    /**
     * 设置布局
     */
    @Override
    public void initView()
    {
        super.initView();
        setTitleBackOnly(getResources().getString(R.string.mine_deviceList));//标题

        loadDeviceList();

    }

    class DeviceViewHolder
    {
        TextView nameText;//设备名称
        TextView timeText;//上次登录
        TextView infoText;
        TextView stateText;
    }

    class DeviceListAdapter extends MapListAdapter{
        public DeviceListAdapter(Context context) {
            super(context);

        }

        @Override
        public View getView(int position, View view, ViewGroup container)
        {
            DeviceViewHolder holder;
            // A row view gets one holder when inflated and reuses it through the view tag when
            // recycled.
            if (view == null) {
                view = inflater.inflate(R.layout.device_list_item, null);
                holder = new DeviceViewHolder();
                holder.nameText = (TextView) view.findViewById(R.id.tv_device_name);
                holder.timeText = (TextView) view.findViewById(R.id.tv_device_time);
                holder.infoText = (TextView) view.findViewById(R.id.tv_device_info);
                holder.stateText = (TextView) view.findViewById(R.id.tv_mobileState);
                view.setTag(holder);
            } else {
                holder = (DeviceViewHolder) view.getTag();
            }
            String mobileType = MapUtil.getStringOrEmpty(items.get(position), "mobileType");//设备型号
            String appType = MapUtil.getStringOrEmpty(items.get(position),"appType");
            String updateTime = MapUtil.getStringOrEmpty(items.get(position), "updateTime");//上次登录时间

            String mobileState = MapUtil.getStringOrEmpty(items.get(position), "mobileState");//设备状态，0：正常，非0：已冻结

            // Any value other than "0", including a missing one (empty), is shown as frozen.
            if("0".equals(mobileState)){
                holder.stateText.setText("正常");
            }else{
                holder.stateText.setText("已冻结");
            }

            // An appType of "1" is labelled Android; any other value, including an empty one, is
            // labelled iOS.
            if("1".equals(appType)){
                holder.nameText.setText("设备名称: "+mobileType+" (Android设备)");
            }else{
                holder.nameText.setText("设备名称: "+mobileType+" (iOS设备)");
            }
            holder.timeText.setText("最后一次登录时间: "+updateTime);//上次登录时间

            return view;
        }

    }


    /**
     *查询绑定设备列表信息
     */
    private void loadDeviceList(){
        RequestTask mRequestTask = new RequestTask(activity, new SchoolSessionRequest(schoolId, userId, platformCode, appKey, timeSpan, mobileSerialNumber),
                new HttpRequestThread.ResultCallback<String>() {
                    @Override
                    public void accept(String result) {
                        final Map resultMap = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                        // The status is read before checkStatus so the failure branch can test for
                        // "-11".
                        String status = MapUtil.getStringOrEmpty(resultMap,"status");
                        try {
                            if (HttpApi.checkStatus(resultMap)) {
                                List<Map> userAccountDevices = MapUtil.normalizeList((List) resultMap.get("userAccountDevices"));
                                // An empty list keeps the previous devices and adapter as they
                                // were; on the first load the list stays without an adapter.
                                if(userAccountDevices.size() > 0){
                                    devices.clear();
                                    devices.addAll(userAccountDevices);
                                    deviceAdapter.setItems(devices);
                                    deviceListView.setAdapter(deviceAdapter);
                                }
                            }else{
                                // Status "-11" shows the login-elsewhere dialog instead of the
                                // generic failure toast.
                                if("-11".equals(status)){
                                    ActivityNavigator.showLoginElsewhereDialog(activity, resultMap);
                                }else{
                                    ToastUtils.showLong(activity, "获取管理设备列表失败！");
                                }
                            }
                        } catch (Exception e) {
                            // Exceptions thrown while handling the response are printed and do not
                            // reach the caller.
                            e.printStackTrace();
                        }
                    }
                });
        mRequestTask.start();
    }

    /**
     *根据绑定设备ID删除设备
     * @param deviceId
     */
    private void deleteDevice(String deviceId){
        RequestTask mRequestTask = new RequestTask(activity, new DeviceBindRequest(schoolId, userId, deviceId, platformCode, appKey, timeSpan, mobileSerialNumber),
                new HttpRequestThread.ResultCallback<String>() {
                    @Override
                    public void accept(String result) {
                        final Map resultMap = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                        try {
                            if (HttpApi.checkStatus(resultMap)) {
                                ToastUtils.showLong(activity,"删除设备成功！");
                                // On success the activity closes instead of reloading the list.
                                finish();
                            }else{
                                ToastUtils.showLong(activity,"删除设备失败！");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        mRequestTask.start();
    }

    //设置显示的View
    private void showEmptyView() {
        // A ViewStub can be inflated only once, so the inflated view is kept in emptyView and
        // reused afterwards.
        if (emptyView == null) {
            emptyView = emptyViewStub.inflate();
            ((TextView) findViewById(R.id.empty_text)).setText("当前暂无登录设备！");
        }
        emptyView.setVisibility(View.VISIBLE);
        deviceListView.setVisibility(View.GONE);
    }

    private void hideEmptyView() {
        // Inflates the stub when needed so it can be hidden, keeping emptyView non-null for later
        // calls.
        if (emptyView == null) {
            emptyView = emptyViewStub.inflate();
        }
        emptyView.setVisibility(View.GONE);
        deviceListView.setVisibility(View.VISIBLE);
    }
}
