/*
 * Lists the school's live cameras a page at a time and opens the player screen for a camera tapped
 * inside one of its time windows. loadMonitorList sends the page held in pageNo. Its callback
 * merges that page into monitorItems, updates the XListView's refresh and load-more state, and
 * switches between the list and an inflated empty view. onRefresh, onLoadMore, the 刷新列表 button and
 * onResume each set pageNo before calling it. On a cover tap, the row adapter checks the camera's
 * windows for today, then sets the static list and position before starting
 * KidOnlineLorreNo2Activity.
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.zalveno.ztteacher.request.MobilePagedRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.ListDialog;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.TimeUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.XListView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 宝贝直播列表页面
 */
public class KidOnlineActivity extends CommonActivity implements XListView.XListViewListener{
    private XListView listView;
    private ViewStub emptyStub;
    private View emptyView;
    /**
     * Page last requested. It is raised before a load-more request and lowered again if that
     * request fails.
     */
    private int pageNo = 1;
    /**
     * Five monitors are requested per page. pageNo starts at 1 and is reset to 1 on
     * pull-to-refresh, on 刷新列表 and on coming back.
     */
    private int pageSize = 5;
    private OnlineListAdapter adapter;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private String userId;
    private String schoolId;
    private String mobileSerialNumber;
    private String platformCode;
    private String appKey;
    private String dateStamp;
    private String appType;
    /**
     * All pages loaded so far, in order. Page 1 replaces its contents and later pages append, and
     * the adapter is given this list again after each non-empty page.
     */
    private ArrayList<Map> monitorItems = new ArrayList<Map>();
    private String token = "";
    private TextView serviceExpireText;//服务到期时间
    private ImageButton backButton;
    private TextView refreshButton;
    /**
     * Built at the end of onCreate, after initView has already started the first request. Rows use
     * it only for the covers of online cameras.
     */
    private DisplayImageOptions displayOptions;
    /**
     * endTime and startTime are fields, so they keep their values from the last cover tap. The
     * click handler relies on them only when the current timelist is non-empty.
     */
    private String endTime;
    private String startTime;
    /**
     * These two static fields are written just before KidOnlineLorreNo2Activity starts, so it can
     * see the whole list (a copy, which this list's reloads leave alone) and the tapped index.
     */
    public static int monitorPosition;//选中的摄像头位置
    public static List<Map> monitorList;
    private List<Map> classes = new ArrayList<Map>();
    private String classId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kid_onilne);
        initData();
        initView();
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.color.main_gray)
                .showImageForEmptyUri(R.color.main_gray).showImageOnFail(R.color.main_gray).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0)).build();
    }

    @Override
    public void initData() {
        super.initData();

        userId = prefs.getString(PreferenceKeys.userId,"");
        schoolId = prefs.getString(PreferenceKeys.schoolId,"");
        mobileSerialNumber = prefs.getString(PreferenceKeys.mobileSerialNumber,"");
        HashToken hashToken = new HashToken();
        platformCode = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        dateStamp = hashToken.getDateStamp();
        appType = hashToken.getPlatformCode();

        // MainActivity.classList must already hold an entry at the saved classTag index, or get
        // throws here.
        classes = MainActivity.classList;
        int defaultClassTag = prefs.getInt(PreferenceKeys.classTag,0);
        Map defaultClass = classes.get(defaultClassTag);
        classId = MapUtil.getStringOrEmpty(defaultClass, "classID");
    }

    @Override
    protected void onResume() {
        // This also runs right after onCreate, so on first start this request goes out as well as
        // the one from initView. It also reloads page 1 each time the screen comes back, for
        // example from the player.
        super.onResume();
        pageNo = 1;
        loadMonitorList();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackAndSend(getResources().getString(R.string.home_GardenLive));
        //左侧按钮
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        refreshButton = (TextView) findViewById(R.id.title_bar_right_send);
        refreshButton.setText("刷新列表");
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads from page 1, the same as pull-to-refresh.
                pageNo = 1;
                loadMonitorList();
            }
        });
        serviceExpireText = (TextView) findViewById(R.id.tv_kid_online);
        listView = (XListView)findViewById(R.id.lv_kid_online);
        // Load-more stays off until a non-empty page arrives.
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
        listView.setPullLoadEnable(false);
        adapter = new OnlineListAdapter(activity);
        listView.setAdapter(adapter);
        emptyStub = (ViewStub)findViewById(R.id.emptyView);

        loadMonitorList();

    }

    /**
     * 分页获取摄像头列表
     */
    private void loadMonitorList() {
        // The request carries pageNo and pageSize along with the credentials from initData, and
        // the reply is handled in accept.
        MobilePagedRequest mobilePagedRequest = new MobilePagedRequest(userId,schoolId,pageNo,pageSize,platformCode,appKey,dateStamp,appType,mobileSerialNumber);
        RequestTask requestTask = new RequestTask(activity, mobilePagedRequest, new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String result) {
                Map dataMap = JsonUtils.fromJsonWithClassDefault(result,Map.class);
                String message = MapUtil.getStringOrEmpty(dataMap,"status");
                try {
                    if (HttpApi.checkStatus(dataMap)) {
                        Map data = MapUtil.normalizeMap((Map<String, Object>) dataMap.get("data"));
                        // The token from the list response is the one passed to the player screen,
                        // not appKey.
                        token = MapUtil.getStringOrEmpty(data, "token");
                        String countdownSeconds = MapUtil.getStringOrEmpty(data, "countdownSeconds");//获得倒数计时
                        String timeDifference = MapUtil.getStringOrEmpty(data, "timeDifference");//获得时间差
                        // Both values are written to prefs as strings; this class does not read
                        // them back.
                        prefs.putString(PreferenceKeys.countdownSeconds, countdownSeconds);
                        prefs.putString(PreferenceKeys.timeDifference, timeDifference);
                        List<Map> timelist=MapUtil.normalizeList((List<Map>) data.get("timelist"));
                        // Only the first timelist entry's end is shown. With no entries the expiry
                        // line is hidden.
                        if(timelist.size()>0) {
                            serviceExpireText.setText("服务到期时间：" + MapUtil.getStringOrEmpty(timelist.get(0), "end"));
                        } else {
                            serviceExpireText.setVisibility(View.GONE);
                        }

                        String monitorexist = MapUtil.getStringOrEmpty(data, "monitorexist");
                        List<Map> monitorlist =MapUtil.normalizeList((List<Map>) data.get("monitortimeList"));
                        // monitorexist "0" shows the empty view whatever page was asked for. It
                        // leaves the items, the load-more state and the refresh header as they
                        // were.
                        if("0".equals(monitorexist)){
                            showEmptyView();
                        } else {
                            if(monitorlist.size() > 0){

                                showListView();

                                // Page 1 replaces the items, so a refresh drops pages loaded
                                // earlier; later pages append.
                                if (pageNo == 1) {
                                    monitorItems.clear();
                                    monitorItems.addAll(monitorlist);
                                } else {
                                    monitorItems.addAll(monitorlist);
                                }
                                listView.setPullLoadEnable(true);
                                listView.setPullRefreshEnable(true);


                                adapter.setItems(monitorItems);


                            } else {
                                // An empty page ends paging by turning load-more off. On page 1
                                // the items are also cleared.
                                listView.setPullLoadEnable(false);
                                if (pageNo == 1) {
                                    monitorItems.clear();
                                    adapter.setItems(monitorItems);
                                }
                                showEmptyView();
                            }

                            // For page 1 the list is shown again only when items exist, so an
                            // empty first page leaves the empty view up. For a later page
                            // showListView always runs, so an empty page 2 keeps the earlier
                            // cameras visible even after showEmptyView.
                            if(pageNo == 1){
                                adapter.notifyDataSetInvalidated();
                                listView.stopRefresh();
                                if (!monitorItems.isEmpty()) {
                                    showListView();
                                }
                            } else {
                                adapter.notifyDataSetChanged();
                                listView.stopLoadMore();
                                showListView();
                            }

                            String refreshTime = DateUtil.getNowDateTime();
                            listView.setRefreshTime(refreshTime);

                        }

                    } else if("-11".equals(message)){
                        //其他地方登陆
                        ActivityNavigator.showLoginElsewhereDialog(activity,dataMap);
                    }else{
                        // A failed later page lowers pageNo, so the next load-more asks for the
                        // same page again. For example, a failure on page 3 leaves pageNo at 2,
                        // and the next pull asks for 3 again.
                        if (pageNo > 1) {
                            pageNo -= 1;
                            listView.stopLoadMore();
                        }
                        ToastUtils.showLong(activity,"获取宝贝在线列表失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        },true);
        requestTask.start();
    }

    @Override
    public void onRefresh() {
        pageNo = 1;
        loadMonitorList();
        // The header is stopped right after the request is sent, not when the reply arrives; the
        // callback stops it again for page 1.
        listView.stopRefresh();
    }

    @Override
    public void onLoadMore() {
        // Raised before sending; the failure branch in loadMonitorList lowers it again.
        pageNo += 1;
        loadMonitorList();
    }

    @Override
    public void initEvents() {
        super.initEvents();
    }

    private void showEmptyView() {
        // ViewStub.inflate may be called only once, so the inflated view is kept in emptyView and
        // reused.
        if(emptyView == null) {
            emptyView = emptyStub.inflate();
        }
        // Set every time, as showListView may have inflated the stub first.
        TextView text = (TextView)findViewById(R.id.empty_text);
        text.setText("当前园所没有设置摄像头，请联系园所设置");
        emptyView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    private void showListView() {
        // Inflating here too makes sure emptyView exists before it is hidden.
        if(emptyView == null) {
            emptyView = emptyStub.inflate();
        }
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);

    }

    /**
     * 摄像头列表适配器
     */
     class OnlineListAdapter extends MapListAdapter {

        public OnlineListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored. Each row therefore
            // starts from the layout's icon visibility, and the listeners below belong to this
            // position only.
            convertView = inflater.inflate(R.layout.kid_online_list_item,null);
            ViewHolder holder = new ViewHolder();
            holder.image = (ImageView)convertView.findViewById(R.id.kid_online_item_iv);
            // The position is stored as a tag on both the cover and the time text, and each click
            // handler reads it back from the view that was clicked.
            holder.image.setTag(Integer.valueOf(position));
            holder.address = (TextView)convertView.findViewById(R.id.kid_online_item_address);
            holder.time = (TextView)convertView.findViewById(R.id.kid_online_item_time);
            holder.time.setTag(Integer.valueOf(position));
            holder.onlineIcon = (ImageView) convertView.findViewById(R.id.kid_online_item_state1);
            holder.offlineIcon = (ImageView) convertView.findViewById(R.id.kid_online_item_state2);
            convertView.setTag(holder);
             // holder2 is the same holder that was just set as the tag, so it refers to this row's
             // views.
             ViewHolder holder2= (ViewHolder) convertView.getTag();
             holder2.image.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     int index=((Integer)v.getTag()).intValue();
                     //摄像头ID
                     String  monitorId=MapUtil.getStringOrEmpty(items.get(index), "monitorid");
                     //频道号
                     int  channelNumber=Integer.parseInt(MapUtil.getStringOrEmpty(items.get(index), "channelnumber"));
                     //获取视频质量
                     int  picQuality=Integer.parseInt(MapUtil.getStringOrEmpty(items.get(index), "picquality"));
                     String  state=MapUtil.getStringOrEmpty(items.get(index), "state");
                     String  monitorname=MapUtil.getStringOrEmpty(items.get(index), "name");
                     List<Map> timelist=MapUtil.normalizeList((List<Map>) items.get(index).get("timelist"));
                     //系统当前时间
                     String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
                     // currentTime is formatted and parsed back, so it is compared in the same
                     // form as the window times built from today's date below.
                     long currentTimeInLong=TimeUtil.parseToMillis(currentTime);
                     // The loop stops at the first window that holds the current time; else the
                     // last entry's start and end remain. An empty list counts as outside every
                     // window.
                     for(int i=0;i<timelist.size();i++){
                         endTime=MapUtil.getStringOrEmpty(timelist.get(i), "end");
                         startTime=MapUtil.getStringOrEmpty(timelist.get(i), "start");
                         if(currentTimeInLong>=TimeUtil.parseToMillis(DateUtil.getToday()+" "+startTime+":00")&&currentTimeInLong<=TimeUtil.parseToMillis(DateUtil.getToday()+" "+endTime+":00")) break;
                     }
                     // the window's times are today's
                     String endDateTime=DateUtil.getToday()+" "+endTime+":00";
                     String startDateTime=DateUtil.getToday()+" "+startTime+":00";
                     long endTimeInLong=TimeUtil.parseToMillis(endDateTime);
                     long startTimeInLong=TimeUtil.parseToMillis(startDateTime);
                     // The isEmpty check matters because with no windows the loop does not run,
                     // and startTime and endTime would still hold a previous tap's values.
                     // Example: with a window of 08:00 to 10:00, a tap at 09:30 passes. A tap at
                     // 10:00:30 shows 该摄像头直播时段已结束 because the end is compared with <=, and a tap
                     // before 08:00 gets the same toast.
                     if(!timelist.isEmpty()&&currentTimeInLong>=startTimeInLong&&currentTimeInLong<=endTimeInLong){
                         // Inside a window the state still decides: only "1" opens the player, "0"
                         // and "2" show toasts, and any other value does nothing.
                         if("1".equals(state)){
                             monitorList =new ArrayList<Map>(items);
                             // position is the getView argument captured by this listener. It
                             // equals the index read from the tag above because both come from the
                             // same getView call.
                             monitorPosition =position;
                             Intent intent = new Intent(activity, KidOnlineLorreNo2Activity.class);
                             // token is the one from the latest list response. timeList carries
                             // this camera's windows as a Serializable list.
                             intent.putExtra("token",token);
                             intent.putExtra("monitorid",monitorId);
                             intent.putExtra("channelnumber",channelNumber);
                             intent.putExtra("picquality",picQuality);
                             intent.putExtra("timeList",(Serializable) timelist);
                             intent.putExtra("monitorname",monitorname);
                             startActivity(intent);
                         }else if("0".equals(state)){
                             ToastUtils.showLong(activity,"摄像头离线");
                         }else if("2".equals(state)){
                             ToastUtils.showLong(activity,"该摄像头不在直播时间段");
                         }

                     }else {
                         ToastUtils.showLong(activity,"该摄像头直播时段已结束");
                     }


                 }
             });
             holder2.time.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     // Reads the position from the tapped view's tag and lists that camera's
                     // windows in a dialog, whatever the camera's state.
                     int position=((Integer)v.getTag()).intValue();
                     String  monitorname=MapUtil.getStringOrEmpty(items.get(position), "name");
                     List<Map> timelist=MapUtil.normalizeList((List<Map>) items.get(position).get("timelist"));
                     ListDialog listDialog=new ListDialog(activity);
                     listDialog.setTitle(monitorname+"直播时段");
                     listDialog.setItems(timelist);

                     listDialog.dialog.show();
                 }
             });
            String url = MapUtil.getStringOrEmpty(items.get(position), "coverPhoto");
            String state=MapUtil.getStringOrEmpty(items.get(position), "state");
             // Only state "1" loads the cover image and shows the online icon. "0" and "2" show
             // the offline icon with different labels, and any other state leaves the icons and
             // label as inflated.
             if ("1".equals(state)) {
                 holder.onlineIcon.setVisibility(View.VISIBLE);
                 imageLoader.displayImage(""+url,holder.image, displayOptions);
                 holder.address.setText(MapUtil.getStringOrEmpty(items.get(position), "name")+"(在线)");
             } else if ("0".equals(state)) {
                 holder.offlineIcon.setVisibility(View.VISIBLE);
                 holder.address.setText(MapUtil.getStringOrEmpty(items.get(position), "name")+"(离线)");
             } else if("2".equals(state)){
                 holder.offlineIcon.setVisibility(View.VISIBLE);
                 holder.address.setText(MapUtil.getStringOrEmpty(items.get(position), "name")+"(该摄像头不在直播时间段)");
             }
            return convertView;
        }
    }

    /**
     * Holds one row's views. It is set as the row tag, but because getView never reuses
     * convertView it is only read back right after being set.
     */
    class ViewHolder{
        ImageView image;
        TextView address;
        TextView time;
        ImageView onlineIcon;
        ImageView offlineIcon;
    }
}
