/*
 * Lists leave requests page by page and lets the teacher approve or reject the pending ones.
 * loadLeaveList fetches page pageNum through UserPagedRequest. onRefresh and onLoadMore move
 * pageNum, and endFailedLoad undoes a forward move when a request fails. LeaveListAdapter draws
 * each row and, for a pending row, opens a dialog whose choice goes to sendApproval. On success
 * sendApproval sends a broadcast, and approvalReceiver, registered in initData and unregistered in
 * onDestroy, finds the matching row in leaveList and updates it in place.
 */
package com.zalveno.ztteacher.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.zalveno.ztteacher.request.AgreeContentRequest;
import com.zalveno.ztteacher.request.UserPagedRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.CircleImageView;
import com.zalveno.ztteacher.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 请假审核 页面
 *
 */
public class LeaveExamActivity extends CommonActivity implements XListView.XListViewListener {


    private XListView listView;

    private DisplayImageOptions imageOptions;

    /**
     * Logged-in teacher's name from preferences; when an approval broadcast arrives, it is written
     * into that row as the approver.
     */
    private String teacherName;

    //userId
    private String userId;

    //schoolId
    private String schoolId;

    //appType
    private String appType;

    //appKey
    private String appKey;

    //timeSpan
    private String timeSpan;

    private String mobileSerialNumber;

    // 页面展示条数
    private int pageSize = 5;
    // 页码
    private int pageNum = 1;

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Created in initView; both loadLeaveList and approvalReceiver notify it after changing
     * leaveList.
     */
    LeaveListAdapter adapter;

    /**
     * All rows loaded so far across pages, in server order; the adapter is given this list and the
     * receiver edits it by index.
     */
    private ArrayList<Map> leaveList = new ArrayList<Map>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_news);
        // initData registers approvalReceiver, which uses adapter, while adapter is only created
        // in initView, so a broadcast must not be handled before initView has run.
        initData();
        initView();

        // Loading, empty-URL and failure states all show the same default head image. RGB_565 uses
        // two bytes per pixel instead of four for ARGB_8888, and a zero-radius
        // RoundedBitmapDisplayer draws square corners.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.head_man)
                .showImageForEmptyUri(R.mipmap.head_man)
                .showImageOnFail(R.mipmap.head_man)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();


        // The first load runs with pageNum 1, so it takes the replace-the-list path.
        loadLeaveList();
    }



    @Override
    public void initData() {
        super.initData();

        userId = preferences.getString(PreferenceKeys.userId,"");
        schoolId = preferences.getString(PreferenceKeys.schoolId,"");
        teacherName = preferences.getString(PreferenceKeys.name,"");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber,"");

        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();

        //注册广播
        IntentFilter filter = new IntentFilter();
        // This is the same action string sendApproval broadcasts, and the two must stay equal for
        // rows to update after an approval.
        filter.addAction("shenhe.class.leaveExamActivity");
        activity.registerReceiver(approvalReceiver, filter);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Matches the registerReceiver call in initData, which runs once per onCreate, so each
     * registration has one unregistration.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //在onDestroy 方法中注销广播
        activity.unregisterReceiver(approvalReceiver);
    }


    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly(getResources().getString(R.string.home_LeaveToReview));

        listView= (XListView) this.findViewById(R.id.lv_school_news);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
        // Load-more starts enabled; loadLeaveList turns it off when a page comes back empty and on
        // again when one has rows.
        listView.setPullLoadEnable(true);
        adapter=new LeaveListAdapter(getApplicationContext());
        listView.setAdapter(adapter);
    }

    @Override
    public void initEvents() {
        super.initEvents();

    }


    /**
     * pageSize is fixed at five rows and pageNum is 1-based; page 1 replaces leaveList, while any
     * higher page appends to it.
     */
    private void loadLeaveList() {

        // Uses the current pageNum. onRefresh resets it to 1 for pull-to-refresh, and
        // onLoadMore advances it for load-more.
        new RequestTask(activity, new UserPagedRequest(userId,schoolId,appType,pageNum,pageSize,appKey,timeSpan,mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String jsonTxt) {
                Map map = JsonUtils.fromJsonWithClassDefault(jsonTxt, Map.class);
                String status = MapUtil.getStringOrEmpty(map,"status");

                try {
                    if (HttpApi.checkStatus(map)){

                        // The response's data array is normalized to a list of maps; an empty list
                        // is treated as no more content.
                        List<Map> leaveApprovalMap = MapUtil.normalizeList((List)map.get("data"));

                        // Example: a refresh with pageNum 1 returning 5 rows leaves leaveList with
                        // exactly those 5, and a following load-more with pageNum 2 returning 3
                        // rows appends them for a total of 8.
                        if(leaveApprovalMap.size() > 0)
                        {
                            //如果是第一页先清空原数据 然后重新赋值
                            if(pageNum == 1)
                            {
                                leaveList.clear();
                                leaveList.addAll(leaveApprovalMap);
                            }else {
                                leaveList.addAll(leaveApprovalMap);
                            }
                            listView.setPullLoadEnable(true);
                            listView.setPullRefreshEnable(true);
                            adapter.setItems(leaveList);

                        }
                        else {
                            // On an empty page pageNum is not stepped back, and load-more stays
                            // off until a later non-empty page turns it on again.
                            ToastUtils.showLong(activity, "暂无更多内容");
                            listView.setPullLoadEnable(false);
                        }
                        // Page 1 closes the pull-to-refresh header and invalidates the adapter;
                        // later pages close the load-more footer and only report a data change.
                        if(pageNum == 1)
                        {
                            adapter.notifyDataSetInvalidated();
                            listView.stopRefresh();
                        }else {
                            adapter.notifyDataSetChanged();
                            listView.stopLoadMore();

                        }

                        // The header's refresh-time label is updated only after a successful load.
                        String nowDateTime = DateUtil.getNowDateTime();
                        listView.setRefreshTime(nowDateTime);



                    }else if ("-11".equals(status)) {
                        // Failure branches also close the refresh or load-more state, through
                        // endFailedLoad, just as the success branch does.
                        endFailedLoad();
                        ActivityNavigator.showLoginElsewhereDialog(activity, map);

                    }else {
                        endFailedLoad();
                        ToastUtils.showLong(activity, "获取请假审核列表失败");
                    }

                } catch (Exception e) {
                    // Exceptions here are only printed; none of the list views are stopped in this
                    // path.
                    e.printStackTrace();
                }


            }
        }).start();
    }

    /**
     * Closes the pending refresh or load-more after a failed request. For a load-more it also
     * steps pageNum back, e.g. a failed request for page 3 leaves pageNum at 2, so the next
     * load-more asks for page 3 again.
     */
    private void endFailedLoad() {
        if (pageNum == 1) {
            listView.stopRefresh();
        } else {
            pageNum--;
            listView.stopLoadMore();
        }
    }

    // 下拉刷新数据
    @Override
    public void onRefresh() {
        // Pull-to-refresh always restarts from page 1, which makes loadLeaveList replace the list
        // rather than append.
        pageNum = 1;
        loadLeaveList();
    }

    @Override
    public void onLoadMore() {
        // Advanced before the request is sent; endFailedLoad undoes this if the request fails.
        pageNum++;
        loadLeaveList();
    }


    //请假列表 adapter
    class LeaveListAdapter extends MapListAdapter {

        public LeaveListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            final LeaveItemHolder holder;

            if (view == null) {

                // The holder caches the child views in the row's tag, so a recycled row reuses
                // them without looking them up again.
                view = inflater.inflate(R.layout.leave_detail_list_item, null);
                holder = new LeaveItemHolder();

                holder.avatarView = (CircleImageView) view.findViewById(R.id.iv_kid_touxiang);
                holder.kidNameView = (TextView) view.findViewById(R.id.tv_kid_name);
                holder.reasonView = (TextView) view.findViewById(R.id.tv_leave_reason);
                holder.dateView = (TextView) view.findViewById(R.id.tv_leave_date);
                holder.parentView = (TextView) view.findViewById(R.id.tv_leave_parent);
                holder.timeView = (TextView) view.findViewById(R.id.tv_leave_time);
                holder.teacherNameView = (TextView) view.findViewById(R.id.tv_teacher_name);
                holder.teacherTimeView = (TextView) view.findViewById(R.id.tv_teacher_time);

                holder.actionButton = (Button) view.findViewById(R.id.iv_shenhe);

                view.setTag(holder);
            } else {

                holder = (LeaveItemHolder) view.getTag();
            }

            // 复用的行也要更新为当前位置
            holder.actionButton.setTag(position);


            // The button's tag already holds the current position, so a recycled row's click
            // handler reads the row it now shows.
            holder.kidNameView.setText("宝宝姓名：" + items.get(position).get("kidName").toString());
            String leaveType = ""+items.get(position).get("leaveType").toString();
            // leaveType "1" shows personal leave (事假); any other value shows sick leave (病假).
            if(!"1".equals(leaveType) && leaveType != "1")
                holder.reasonView.setText("原因：病假");
            else
                holder.reasonView.setText("原因：事假");
            // Example: leavedays 2 with a start and end time renders as "天数：2天  " followed by
            // start, "至", end.
            holder.dateView.setText("天数："+items.get(position).get("leavedays").toString() + "天  " + items.get(position).get("startTime").toString() + "至" + items.get(position).get("endTime").toString());
            // The applicant label is NickName followed directly by familyName, with no separator.
            holder.parentView.setText("请假人：" +items.get(position).get("NickName").toString()+items.get(position).get("familyName").toString());
            holder.timeView.setText("请假时间：" +items.get(position).get("CreateTime").toString());

            String photoUrl = MapUtil.getStringOrEmpty(items.get(position),"PhotoUrl");
            // The image options fall back to the default head image when the URL is empty.
            imageLoader.displayImage("" + photoUrl, holder.avatarView, imageOptions);


            // 复用的行不保留上一条的审核点击事件
            holder.actionButton.setOnClickListener(null);
            // isAgree "1" means approved and "2" rejected, and both show approver name and time.
            // Anything else is treated as pending with a red button, including a missing value,
            // which "" + null turns into "null".
            String isAgree = "" + items.get(position).get("isAgree");
            if ("1".equals(isAgree) || isAgree == "1"){
                holder.actionButton.setText("已审核");
                holder.actionButton.setBackgroundResource(R.color.main_bottom_bar_tv_blue);

                String approverName = MapUtil.getStringOrEmpty(items.get(position),"teacherName");
                holder.teacherNameView.setVisibility(View.VISIBLE);
                holder.teacherNameView.setText("审批人：" + approverName);
                String approveTime = MapUtil.getStringOrEmpty(items.get(position),"isAgreetime");
                holder.teacherTimeView.setVisibility(View.VISIBLE);
                holder.teacherTimeView.setText("审批时间：" + approveTime);

            }else if ("2".equals(isAgree) || isAgree == "2"){

                holder.actionButton.setText("已拒绝");
                holder.actionButton.setBackgroundResource(R.color.main_bottom_bar_tv_blue);

                String approverName = MapUtil.getStringOrEmpty(items.get(position),"teacherName");
                holder.teacherNameView.setVisibility(View.VISIBLE);
                holder.teacherNameView.setText("审批人：" + approverName);
                String approveTime = MapUtil.getStringOrEmpty(items.get(position),"isAgreetime");
                holder.teacherTimeView.setVisibility(View.VISIBLE);
                holder.teacherTimeView.setText("审批时间：" + approveTime);
            }
            else {
                // Only pending rows get a click listener; the listener was cleared above, so a
                // recycled row that is now approved does not keep an old one.
                holder.actionButton.setText("待审核");
                holder.actionButton.setBackgroundResource(R.color.red);

                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        // The position is read from the button's tag at click time rather than
                        // from the position captured when the row was drawn.
                        int integer = (Integer) v.getTag();

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("是否同意宝宝" + MapUtil.getStringOrEmpty(items.get(integer), "kidName") + "提交的请假申请？");
                        // The positive button is labeled reject and sends "2"; the negative button
                        // is labeled agree and sends "1". Both read leaveID from the row at the
                        // tagged position.
                        builder.setPositiveButton("拒绝", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                                String leaveId = MapUtil.getStringOrEmpty(items.get(integer),"leaveID");

                                sendApproval("2",leaveId);


                            }
                        });

                        builder.setNegativeButton("同意", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                String leaveId = MapUtil.getStringOrEmpty(items.get(integer),"leaveID");

                                sendApproval("1",leaveId);

                            }
                        });

                        builder.create().show();

                    }
                });

                // Pending rows hide the approver lines, and the approved and rejected branches
                // show them again, so recycled views always match the row's state.
                holder.teacherNameView.setVisibility(View.GONE);
                holder.teacherTimeView.setVisibility(View.GONE);
            }




            return view;
        }
    }

    //请假列表 item
    class LeaveItemHolder {
        CircleImageView avatarView;
        //kidNameView
        TextView kidNameView;
        //reasonView
        TextView reasonView;
        //dateView
        TextView dateView;
        //parentView
        TextView parentView;
        //timeView
        TextView timeView;
        //teacherNameView
        TextView teacherNameView;
        //teacherTimeView
        TextView teacherTimeView;

        Button actionButton;
    }


    // 待审核 点击 审核事件的实现
    private void sendApproval(final String isAgree,String leaveId) {

        // Sends the decision; leaveList is not changed here but only through the broadcast sent on
        // success.
        new RequestTask(activity,new AgreeContentRequest(userId,schoolId,appType,isAgree,leaveId,appKey,timeSpan,mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String jsonTxt) {

                Map map = JsonUtils.fromJsonWithClassDefault (jsonTxt, Map.class);
                if (HttpApi.checkStatus(map)){

                    ToastUtils.showLong(activity, "请假审批成功！");

                    // isAgreetime is read from the top level of the response map, not from a data
                    // object.
                    String isAgreetime = map.get("isAgreetime").toString();

                    Intent intent = new Intent();
                    intent.putExtra("isagree",isAgree);
                    intent.putExtra("isAgreetime", isAgreetime);
                    intent.putExtra("contentid", leaveId);
                    // The action must match the IntentFilter in initData; the extras carry the
                    // decision, its time, and the leave id under the key contentid.
                    intent.setAction("shenhe.class.leaveExamActivity");
                    activity.sendBroadcast(intent);

                }else {
                    ToastUtils.showLong(activity, "请假审批失败！");
                }



            }
        }).start();
    };



    /**
     * Compares each row's leaveID with the broadcast's contentid; the first match is updated and
     * the loop stops, so any later row with the same id is left unchanged.
     */
    private BroadcastReceiver approvalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                String contentid = intent.getExtras().getString("contentid");
                String isAgree = intent.getExtras().getString("isagree");
                String isAgreetime = intent.getExtras().getString("isAgreetime");

                for (int i = 0; i < leaveList.size(); i++) {

                    Map temp = leaveList.get(i);
                    if(temp.get("leaveID").equals(contentid)){

                        // The row is removed and re-added at the same index after its fields are
                        // set, so its position in leaveList does not change.
                        leaveList.remove(i);
                        temp.put("isAgree",isAgree);
                        // The approver shown is this device's teacher name from preferences, not a
                        // value returned by the server.
                        temp.put("teacherName",teacherName);
                        temp.put("isAgreetime",isAgreetime);
                        leaveList.add(i,temp);
                        System.out.println("请假审核广播temp+++++++++++++++++++++++++++++++++++"+temp);
                        // After the refresh, the row falls into the approved or rejected branch of
                        // getView and no longer has a click listener.
                        adapter.notifyDataSetChanged();



                        break;
                    }
                }
            } catch (Exception e) {
                // Exceptions, such as missing extras, are printed, and the list is left as it was.
                e.printStackTrace();
            }


        }
    };

}
