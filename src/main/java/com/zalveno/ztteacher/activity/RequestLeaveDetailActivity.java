/*
 * Shows a paged, pull-to-refresh list of leave records fetched from the server. onCreate fills the
 * request ids and token from preferences and a HashToken, wires the XListView and its adapter, and
 * then loads page 1. onRefresh and onLoadMore move pageIndex and call loadLeaveList. Its callback
 * merges the returned rows into leaveList, hands that list to the adapter and stops the list's
 * refresh or load-more indicator. endFailedLoad rolls the page back when a load-more fails.
 * LeaveAdapter turns each row map into labels, mapping the leaveType code and the isAgree status
 * to fixed texts.
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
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
import com.zalveno.ztteacher.request.SchoolPagedRequest;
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
 * 功能描述： 请假详情
 */
public class RequestLeaveDetailActivity extends CommonActivity implements XListView.XListViewListener {

    /**
     * This activity registers itself as the list's listener in initView, so pulls on the list
     * arrive here as onRefresh and onLoadMore.
     */
    private XListView listView;  // 请假列表
    LeaveAdapter adapter;  // 请假列表适配器
    /**
     * Built in onCreate before the first request is sent. The adapter has no rows until a reply
     * arrives, so this is set before getView ever reads it.
     */
    private DisplayImageOptions imageOptions;  // 图片配置

    // params
    private String userId;  // 用户id
    private String schoolId;  // 学校id
    private String mobileSerialNumber;  // 手机序列号
    /**
     * platformCode, token and dateStamp come from a single HashToken in initData. Every page
     * request sends these same values; later loads do not renew them.
     */
    private String platformCode;
    private String token;
    private String dateStamp;
    /**
     * pageIndex starts at 1. onRefresh resets it to 1, and onLoadMore raises it before
     * asking for the next pageSize (5) rows. For example, two load-mores send pageIndex 3.
     */
    private int pageSize = 5;
    private int pageIndex = 1;

    protected ImageLoader imageLoader = ImageLoader.getInstance();  // 用来显示头像

    /**
     * Holds the rows of every page loaded so far. The adapter is given this same list object, so
     * clearing or appending here changes what the adapter holds.
     */
    private ArrayList<Map> leaveList = new ArrayList<>();  // 请假列表数据
    private String placeholder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_news);  // 设置Activity的布局文件
        // initData must run first because it fills the ids and token fields that loadLeaveList
        // reads when it builds the request.
        initData();  // 获取到相关的数据
        // initView must run before loadLeaveList, because the response callback uses listView and
        // adapter.
        initView();  // 初始化相关的控件
        // The loading, empty-URL and failed states all show the same default head image. Images
        // are cached in memory and on disk and decoded as RGB_565, and the rounded displayer uses
        // radius 0.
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

        loadLeaveList();  // 加载请假列表
    }


    @Override
    public void initData() {
        super.initData();
        // A missing preference gives an empty string, and that empty value is sent as-is in the
        // request.
        userId = preferences.getString(PreferenceKeys.USER_ID, "");  // 获取用户ID
        schoolId = preferences.getString(PreferenceKeys.SCHOOL_ID, "");  // 获取学校ID
        mobileSerialNumber = preferences.getString(PreferenceKeys.MOBILE_SERIAL_NUMBER, "");  // 获取手机序列号
        HashToken hashToken = new HashToken();
        platformCode = hashToken.getPlatformCode();
        token = hashToken.getToken();
        dateStamp = hashToken.getDateStamp();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 功能描述：初始化相关的控件
     */
    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly(getResources().getString(R.string.home_LeaveRecord));
        this.listView = (XListView) findViewById(R.id.lv_school_news);  // 请假列表
        this.listView.setPullRefreshEnable(true);
        this.listView.setXListViewListener(this);
        // Load-more starts enabled. It is turned off when a page comes back empty and turned on
        // again by the next page that has rows.
        this.listView.setPullLoadEnable(true);
        // The adapter is built with the application context rather than the activity.
        adapter = new LeaveAdapter(getApplicationContext());
        listView.setAdapter(adapter);
    }

    @Override
    public void initEvents() {
        super.initEvents();
    }

    /**
     * 功能描述：加载请假列表数据
     */
    private void loadLeaveList() {
        // Captures the page this request asks for. pageIndex may change before the reply arrives,
        // and the callback compares against this copy.
        final int requestPage = pageIndex;
        RequestTask requestTask = new RequestTask(activity,
                new SchoolPagedRequest(userId, schoolId, platformCode, pageIndex, pageSize,
                        token, dateStamp, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String json) {
                // A load-more reply that a later refresh or load-more has overtaken is dropped.
                if (requestPage > 1 && requestPage != pageIndex) {
                    // Example: a load-more sends page 2, and a second load-more raises pageIndex
                    // to 3 before that reply arrives. requestPage 2 differs from 3, so page 2's
                    // rows are not appended. Replies for page 1 always pass this check, and this
                    // path does not touch pageIndex.
                    listView.stopLoadMore();
                    return;
                }
                // The status is read before the try, so a "-11" reply can be told apart from other
                // failures below.
                Map respMap = JsonUtils.fromJsonWithClassDefault(json, Map.class);
                String status = MapUtil.getStringOrEmpty(respMap, "status");
                try {
                    // On success, "data" must be a list of maps. Any other shape throws here and
                    // is handled by the catch, which ends the load through endFailedLoad.
                    if (HttpApi.checkStatus(respMap)) {
                        List<Map> leaveArray = (List<Map>) respMap.get("data");  // body(json) 数组
                        List<Map> leaves = MapUtil.normalizeList(leaveArray);  // 解析数据数组

                        // An empty first page empties leaveList; an empty later page leaves it as it is.
                        // Load-more is then turned off so the list stops asking for pages past the
                        // end.
                        if (leaves.size() > 0) {  // 有数据执行的操作
                            // Page 1 replaces everything shown so far; any later page is appended
                            // to the end.
                            if (requestPage == 1) {
                                leaveList.clear();
                                leaveList.addAll(leaves);
                            } else {
                                leaveList.addAll(leaves);
                            }
                            listView.setPullLoadEnable(true);
                            listView.setPullRefreshEnable(true);
                            // Load-more and refresh are both re-enabled whenever rows arrive,
                            // which undoes an earlier switch-off after an empty page.
                            adapter.setItems(leaveList);
                        } else {  // 无数据执行的操作
                            if (requestPage == 1) {
                                leaveList.clear();
                                adapter.setItems(leaveList);
                            }
                            // The toast is shown for every empty page, including an empty first
                            // page after a refresh.
                            ToastUtils.showLong(activity, "\u6682\u65e0\u66f4\u591a\u5185\u5bb9");
                            listView.setPullLoadEnable(false);
                        }

                        // 根据页码判断是刷新还是加载更多
                        if (requestPage == 1) {
                            // A page-1 reply invalidates the whole adapter and ends the
                            // pull-to-refresh indicator. A later page only notifies of a change
                            // and ends the load-more footer.
                            adapter.notifyDataSetInvalidated();  // 刷新数据
                            listView.stopRefresh();
                        } else {
                            adapter.notifyDataSetChanged();  // 加载数据
                            listView.stopLoadMore();
                        }

                        // 更新时间
                        String recordTime = DateUtil.getNowDateTime();
                        // The "last refreshed" time is updated only after a successful reply,
                        // whether or not it had rows.
                        listView.setRefreshTime(recordTime);

                    } else if ("-11".equals(status)) {
                        // The loading indicator is ended first, so it does not stay spinning
                        // behind the login-elsewhere dialog.
                        endFailedLoad(requestPage);
                        ActivityNavigator.showLoginElsewhereDialog(activity, respMap);
                    } else {
                        endFailedLoad(requestPage);
                        ToastUtils.showLong(activity, "\u83b7\u53d6\u8bf7\u5047\u8be6\u60c5\u5217\u8868\u5931\u8d25");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception while reading a successful reply ends the indicator the same
                    // way a failed status does.
                    endFailedLoad(requestPage);
                }
            }
        }, true);
        requestTask.start();
    }

    /**
     * Ends whichever indicator the request started. For a load-more it also moves pageIndex back,
     * so the next load-more asks for the same page again. Example: a failed request for page 3
     * sets pageIndex to 2, and the next onLoadMore sends 3 again.
     */
    private void endFailedLoad(int requestPage) {
        if (requestPage == 1) {
            listView.stopRefresh();
        } else {
            pageIndex--;
            listView.stopLoadMore();
        }
    }

    /**
     * 功能描述：刷新数据
     */
    @Override
    public void onRefresh() {
        // Resetting to 1 makes the reply replace leaveList instead of appending to it.
        pageIndex = 1;
        loadLeaveList();
    }

    /**
     * 功能描述：加载数据
     */
    @Override
    public void onLoadMore() {
        // Load more: pageIndex moves forward before the request. An empty response does not move
        // it back; a failed one does, and a refresh resets it.
        pageIndex++;
        loadLeaveList();
    }

    /**
     * 功能描述：请假详情列表适配器
     */
    class LeaveAdapter extends MapListAdapter {

        public LeaveAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LeaveHolder holder;
            if (convertView == null) {
                // Rows are inflated without a parent, and the holder is stored in the tag so
                // recycled rows skip the findViewById calls.
                convertView = inflater.inflate(R.layout.teacher_leave_detail_list_item, null);
                holder = new LeaveHolder();
                holder.avatar = (CircleImageView) convertView.findViewById(R.id.iv_kid_touxiang);  // 头像
                holder.reasonText = (TextView) convertView.findViewById(R.id.tv_leave_reason);  // 请假原因
                holder.dateText = (TextView) convertView.findViewById(R.id.tv_leave_date);  // 请假天数（已去除节假日）
                holder.rangeText = (TextView) convertView.findViewById(R.id.tv_leave_qujian);  // 请假区间
                holder.timeText = (TextView) convertView.findViewById(R.id.tv_leave_time);  // 申请时间
                holder.approverText = (TextView) convertView.findViewById(R.id.tv_garden_name);  // 审批人
                holder.approveTimeText = (TextView) convertView.findViewById(R.id.tv_garden_time);  // 审批时间
                holder.statusButton = (Button) convertView.findViewById(R.id.iv_shenhe);  // 审核状态
                convertView.setTag(holder);
            } else {
                holder = (LeaveHolder) convertView.getTag();
            }

            // The avatar URL is read from preferences, not from the row map, so every row shows
            // the same image.
            RequestLeaveDetailActivity.this.imageLoader.displayImage(
                    RequestLeaveDetailActivity.this.preferences.getString(PreferenceKeys.AVATAR_URL, ""),
                    holder.avatar, imageOptions);

            String leaveType = MapUtil.getStringOrEmpty(items.get(position), "leaveType");  // 请假原因
            // leaveType is never null here. Codes "1" to "8" each get their own label, and any
            // other value, including an empty or missing field, falls to the last label.
            if ("1".equals(leaveType) || leaveType == "1") {
                holder.reasonText.setText("\u539f\u56e0\uff1a\u4e8b\u5047");
            } else if ("2".equals(leaveType) || leaveType == "2") {
                holder.reasonText.setText("\u539f\u56e0\uff1a\u75c5\u5047");
            } else if ("3".equals(leaveType) || leaveType == "3") {
                holder.reasonText.setText("\u539f\u56e0\uff1a\u5de5\u4f24\u5047");
            } else if ("4".equals(leaveType) || leaveType == "4") {
                holder.reasonText.setText("\u539f\u56e0\uff1a\u5a5a\u5047");
            } else if ("5".equals(leaveType) || leaveType == "5") {
                holder.reasonText.setText("\u539f\u56e0\uff1a\u4e27\u5bb6");
            } else if ("6".equals(leaveType) || leaveType == "6") {
                holder.reasonText.setText("\u539f\u56e0\uff1a\u4ea7\u5047");
            } else if ("7".equals(leaveType) || leaveType == "7") {
                holder.reasonText.setText("\u539f\u56e0\uff1a\u5e74\u4f11\u5047");
            } else if ("8".equals(leaveType) || leaveType == "8") {
                holder.reasonText.setText("\u539f\u56e0\uff1a\u516c\u5047");
            } else {
                holder.reasonText.setText("\u539f\u56e0\uff1a\u63a2\u4eb2\u5047");
            }
            // getStringOrEmpty supplies an empty string for a missing field, so a row without a
            // value still shows the label followed by nothing.
            holder.dateText.setText("\u5929\u6570\uff1a" + MapUtil.getStringOrEmpty(items.get(position), "leavedays")
                    + "(\u5df2\u53bb\u9664\u8282\u5047\u65e5)");  // 请假天数（已去除节假日）
            holder.rangeText.setText("\u8bf7\u5047\u533a\u95f4\uff1a" + MapUtil.getStringOrEmpty(items.get(position), "startTime")
                    + "\u81f3" + MapUtil.getStringOrEmpty(items.get(position), "endTime"));  // 请假区间
            holder.timeText.setText("\u7533\u8bf7\u65f6\u95f4\uff1a" + MapUtil.getStringOrEmpty(items.get(position), "CreateTime"));  // 申请时间
            // Concatenating with "" turns a missing isAgree key into the text "null". That matches
            // neither "1" nor "2", so such a row falls to the pending branch.
            String auditStatus = "" + items.get(position).get("isAgree");  // 审核状态
            if ("1".equals(auditStatus) || auditStatus == "1") { // 已审核
                holder.statusButton.setText("\u5df2\u5ba1\u6838");
                holder.statusButton.setBackgroundResource(R.drawable.bg_green_circle);
                String teacherName = "" + items.get(position).get("teacherName");  // 审批人
                // Visibility is set back to VISIBLE because a recycled row may have been hidden by
                // the pending branch.
                holder.approverText.setVisibility(View.VISIBLE);
                holder.approverText.setText("\u5ba1\u6279\u4eba\uff1a" + teacherName);
                String approveTime = "" + items.get(position).get("isAgreetime");  // 审批时间
                holder.approveTimeText.setVisibility(View.VISIBLE);
                holder.approveTimeText.setText("\u5ba1\u6279\u65f6\u95f4\uff1a" + approveTime);
            } else if ("2".equals(auditStatus) || auditStatus == "2") { // 已拒绝
                holder.statusButton.setText("\u5df2\u62d2\u7edd");
                holder.statusButton.setBackgroundResource(R.drawable.bg_red_circle);
                // As with isAgree, a missing teacherName or isAgreetime is shown as the text
                // "null".
                String teacherName = "" + items.get(position).get("teacherName");  // 审批人
                holder.approverText.setVisibility(View.VISIBLE);
                holder.approverText.setText("\u5ba1\u6279\u4eba\uff1a" + teacherName);
                String approveTime = "" + items.get(position).get("isAgreetime");  // 审批时间
                holder.approveTimeText.setVisibility(View.VISIBLE);
                holder.approveTimeText.setText("\u5ba1\u6279\u65f6\u95f4\uff1a" + approveTime);
            } else {  // 待审核
                holder.statusButton.setText("\u5f85\u5ba1\u6838");
                holder.statusButton.setBackgroundResource(R.drawable.bg_red_circle);
                // Pending rows hide the approver and approval-time lines. The two branches above
                // show them again when the row is reused.
                holder.approverText.setVisibility(View.GONE);
                holder.approveTimeText.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * 请假详情列表项布局
     */
    class LeaveHolder {
        /**
         * One holder is created for each inflated row view and reused through the view's tag.
         */
        CircleImageView avatar;  // 头像
        TextView reasonText;  // 请假原因
        TextView dateText;  // 请假天数（已去除节假日）
        TextView rangeText;  // 请假区间
        TextView timeText;  // 申请时间
        TextView approverText;  // 审批人
        TextView approveTimeText;  // 审批时间
        Button statusButton;  // 审核状态
    }
}
