/*
 * Shows a pull-to-refresh, paged list of feed entries related to the current user. It keeps each
 * entry's like, comment and forward values in step with broadcasts sent from other screens.
 * loadRelatedList fetches page pageIndex of size pageSize with PagedListRequest2; onRefresh resets
 * to page 1 and onLoadMore advances, and the reply either replaces or extends dataList before the
 * adapter is refreshed. Seven receivers registered in onCreate each find an entry by its ShowID
 * and edit that map inside dataList. onDestroy unregisters all seven.
 */
package com.zalveno.ztteacher.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.ClassDynamicAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread.ResultCallback;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.PagedListRequest2;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.Compat;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RelatedToMeActivity extends CommonActivity implements XListView.XListViewListener{
    private static final String TAG = "RelatedToMeActivity";

    private ImageView backButton;
    private XListView listView7;
    private ClassDynamicAdapter adapter;
    private String userId;
    private String appKey;
    private String timeSpan;
    private String appType;
    private String mobileSerialNumber;
    private String schoolId;
    /**
     * pageIndex is 1-based. Page 1 means a refresh that replaces dataList; higher pages append to
     * it.
     */
    private int pageSize = 10;
    private int pageIndex = 1;
    /**
     * Backing list handed to the adapter. Every receiver searches and edits it, so its entries are
     * the raw maps from the server's data array.
     */
    private ArrayList<Map> dataList = new ArrayList<>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_related_to_me);
        initData();
        // initEvents must run before initView: initView starts the first load, and that load's
        // callback uses listView7 and adapter, which are created in initEvents.
        initEvents();
        initView();

        // Each action gets its own filter and receiver, so one kind of update maps to one handler;
        // all seven are removed again in onDestroy.
        IntentFilter intentFilter = new IntentFilter();//创建IntentFilter对象
        intentFilter.addAction("zan.class.fragment");
        //注册广播
        registerAppReceiver(zanReceiver, intentFilter);

        IntentFilter intentFilter2 = new IntentFilter();//创建IntentFilter对象
        intentFilter2.addAction("quxiaozan.class.fragment");
        //注册广播
        registerAppReceiver(cancelZanReceiver, intentFilter2);

        IntentFilter intentFilter3 = new IntentFilter();//创建IntentFilter对象
        intentFilter3.addAction("zanStr.class.fragment");
        //注册广播
        registerAppReceiver(zanStrReceiver, intentFilter3);

        IntentFilter intentFilter4 = new IntentFilter();//创建IntentFilter对象
        intentFilter4.addAction("comment.releated.activity");
        //注册广播
        registerAppReceiver(commentReceiver, intentFilter4);

        IntentFilter intentFilter5 = new IntentFilter();//创建IntentFilter对象
        intentFilter5.addAction("deletecomment.class.fragment");
        //注册广播
        registerAppReceiver(deleteCommentReceiver, intentFilter5);

        IntentFilter intentFilter6 = new IntentFilter();//创建IntentFilter对象
        intentFilter6.addAction("shieldingcomment.class.fragment");
        //注册广播
        registerAppReceiver(shieldCommentReceiver, intentFilter6);

        IntentFilter intentFilter8 = new IntentFilter();//创建IntentFilter对象
        intentFilter8.addAction("zhuanfa.class.fragment");
        //注册广播
        registerAppReceiver(forwardReceiver, intentFilter8);
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Registration goes through Compat with the activity as context; onDestroy unregisters on
        // the same activity.
        Compat.registerAppReceiver(activity, receiver, filter);
    }

    @Override
    public void initData() {
        super.initData();
        userId = prefs.getString(PreferenceKeys.userId, "");
        schoolId = prefs.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = prefs.getString(PreferenceKeys.mobileSerialNumber, "");
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
    }

    @Override
    public void initEvents() {
        super.initEvents();
        listView7 =(XListView) findViewById(R.id.xv_class);
        // Pull-down calls onRefresh and pull-up calls onLoadMore, through the listener set on the
        // next line.
        listView7.setPullRefreshEnable(true);
        listView7.setXListViewListener(this);
        // Load-more stays off until a page comes back with at least one row.
        listView7.setPullLoadEnable(false);
        adapter = new ClassDynamicAdapter(activity);
        listView7.setAdapter(adapter);
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly(getResources().getString(R.string.home_RelatedToMe));
        backButton = (ImageView) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(this);
        loadRelatedList();
    }

    private void loadRelatedList() {
        new RequestTask(activity, new PagedListRequest2(userId,schoolId, appType,pageSize,pageIndex,
                appKey, timeSpan, mobileSerialNumber), new ResultCallback<String>(){
            @Override
            public void accept(String result) {
                Map<String,Object> map = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                String status = MapUtil.getStringOrEmpty(map, "status");

                try {
                    if (HttpApi.checkStatus(map)){
                        List<Map> list = MapUtil.normalizeList((List)map.get("data"));
                        // A non-empty page: page 1 replaces the list (refresh), later pages
                        // append, and load-more is turned on since another page may follow.
                        if (list.size() > 0)// 证明还有数据加载
                        {
                            if (pageIndex == 1)// 第一次加载下拉刷新
                            {
                                dataList.clear();
                                dataList.addAll(list);
                            }else {
                                dataList.addAll(list);
                            }
                            listView7.setPullLoadEnable(true);
                            listView7.setPullRefreshEnable(true);
                            adapter.setItems(dataList);
                        }else {
                            // An empty page on refresh clears the old rows; an empty later page
                            // keeps what is shown. Either way load-more is turned off, so after
                            // that only a refresh requests data again.
                            if (pageIndex == 1) {
                                dataList.clear();
                                adapter.setItems(dataList);
                            }
                            listView7.setPullLoadEnable(false);
                        }

                        // Page 1 invalidates the whole list and ends the pull-down indicator;
                        // other pages just report a change and end the load-more footer.
                        if (pageIndex == 1) {
                            adapter.notifyDataSetInvalidated();// 通知listview更新数据
                            listView7.stopRefresh();// 停止刷新
                        } else {
                            adapter.notifyDataSetChanged();// 通知listview更新数据
                            listView7.stopLoadMore();// 停止加载更多
                        }
                        // The refresh header shows the time of the last successful reply.
                        String date = DateUtil.getCurrentDateTime();
                        listView7.setRefreshTime(date);
                    }else if ("-11".equals(status)){
                        // The spinner is ended first, then the login-elsewhere dialog is built
                        // from the reply map.
                        stopLoadingOnFailure();
                        ActivityNavigator.showLoginElsewhereDialog(activity, map);
                    }else {
                        stopLoadingOnFailure();
                        ToastUtils.showLong(activity, "获取与我相关失败");
                    }
                }catch (Exception e){
                    // Exceptions while reading the reply are only logged.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Undoes the page step of a failed load. On page 1 it only ends the refresh; otherwise it
     * moves pageIndex back so the next load-more asks for the same page. Example: a failed load of
     * page 3 sets pageIndex to 2, and the next onLoadMore requests page 3 again.
     */
    private void stopLoadingOnFailure() {
        if (pageIndex == 1) {
            listView7.stopRefresh();
        } else {
            pageIndex--;
            listView7.stopLoadMore();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()){
            case R.id.title_bar_back:
                finish();
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Restarting at page 1 makes the callback replace dataList instead of appending to it.
        pageIndex = 1;
        loadRelatedList();
    }

    @Override
    public void onLoadMore() {
        // Advances before loading; stopLoadingOnFailure steps back if the request fails.
        pageIndex++;
        loadRelatedList();
    }

    /**
     * Like: adds 1 to both isZan and Zan of the entry whose ShowID equals the contentid extra, so
     * Zan "4" becomes "5".
     */
    private BroadcastReceiver zanReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                // Only the first matching entry changes, because of the break. A missing extras
                // bundle, or an entry without ShowID, throws; the catch only logs it and the
                // search stops.
                String contentId = intent.getExtras().getString("contentid");
                for (int i = 0;i<dataList.size();i++){
                    Map map = dataList.get(i);
                    if (map.get("ShowID").equals(contentId)){
                        // Both counts are parsed before the entry is removed, so a value that is
                        // not a whole number throws while the list is still intact.
                        int isZan = Integer.parseInt(MapUtil.getStringOrEmpty(map, "isZan"));
                        int numZan = Integer.parseInt(MapUtil.getStringOrEmpty(map, "Zan"));
                        // The same map is put back at index i, so the row keeps its position; the
                        // update is in the map itself.
                        dataList.remove(i);
                        map.put("isZan",""+(isZan+1));
                        map.put("Zan",""+(numZan+1));
                        dataList.add(i,map);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Unlike: sets isZan to "0" and lowers Zan by one, so "5" becomes "4".
     */
    private BroadcastReceiver cancelZanReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                String contentId = intent.getExtras().getString("contentid");
                for (int i = 0;i<dataList.size();i++){
                    Map map = dataList.get(i);
                    if (map.get("ShowID").equals(contentId)){
                        int numZan = Integer.parseInt(MapUtil.getStringOrEmpty(map, "Zan"));
                        dataList.remove(i);
                        map.put("isZan","0");
                        map.put("Zan",""+(numZan-1));
                        dataList.add(i,map);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Replaces only the zanStr text of the matching entry with the zanString extra; the counts are
     * left alone.
     */
    private BroadcastReceiver zanStrReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                String contentId = intent.getExtras().getString("contentid");
                String zanStr = intent.getExtras().getString("zanString");
                for (int i = 0;i<dataList.size();i++){
                    Map map = dataList.get(i);
                    if (map.get("ShowID").equals(contentId)){
                        dataList.remove(i);
                        map.put("zanStr",zanStr);
                        dataList.add(i, map);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * New comment: adds 1 to isComment and to Comment, and replaces commentList with the list sent
     * as mapList.
     */
    private BroadcastReceiver commentReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                String contentId = intent.getExtras().getString("contentid");
                // mapList arrives as a Serializable extra and is stored as it is under
                // commentList.
                List<Map> mapList = (List) intent.getSerializableExtra("mapList");
                for (int i = 0;i<dataList.size();i++){
                    Map map = dataList.get(i);
                    if (map.get("ShowID").equals(contentId)){
                        int isComment = Integer.parseInt(MapUtil.getStringOrEmpty(map, "isComment"));
                        int numComment = Integer.parseInt(MapUtil.getStringOrEmpty(map, "Comment"));
                        dataList.remove(i);
                        map.put("isComment",""+(isComment+1));
                        map.put("Comment",""+(numComment+1));
                        map.put("commentList",mapList);
                        dataList.add(i, map);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Deleted comment: Comment drops by one and commentList is replaced with the mapList extra.
     * isComment takes the value that was sent instead of being lowered.
     */
    private BroadcastReceiver deleteCommentReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                String contentId = intent.getExtras().getString("contentid");
                String isComment = intent.getExtras().getString("isComment");
                List<Map> mapList = (List) intent.getSerializableExtra("mapList");
                for (int i = 0;i<dataList.size();i++){
                    Map map = dataList.get(i);
                    if (map.get("ShowID").equals(contentId)){
                        int numComment = Integer.parseInt(MapUtil.getStringOrEmpty(map, "Comment"));
                        dataList.remove(i);
                        map.put("isComment",""+isComment);
                        map.put("Comment",""+(numComment-1));
                        map.put("commentList",mapList);
                        dataList.add(i, map);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Shielded comment: only commentList is replaced; no counter changes.
     */
    private BroadcastReceiver shieldCommentReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                String contentId = intent.getExtras().getString("contentid");
                List<Map> mapList = (List) intent.getSerializableExtra("mapList");
                for (int i = 0;i<dataList.size();i++){
                    Map map = dataList.get(i);
                    if (map.get("ShowID").equals(contentId)){
                        dataList.remove(i);
                        map.put("commentList",mapList);
                        dataList.add(i, map);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Forward: adds 1 to the forward count of the matching entry, so "0" becomes "1".
     */
    private BroadcastReceiver forwardReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                String contentId = intent.getExtras().getString("contentid");
                for (int i = 0;i<dataList.size();i++){
                    Map map = dataList.get(i);
                    if (map.get("ShowID").equals(contentId)){
                        int numforward = Integer.parseInt(MapUtil.getStringOrEmpty(map, "forward"));
                        dataList.remove(i);
                        map.put("forward",""+(numforward+1));
                        dataList.add(i, map);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    //销毁广播
    @Override
    protected void onDestroy() {
        // Each of the seven receivers registered in onCreate is removed here.
        super.onDestroy();
        activity.unregisterReceiver(zanReceiver);
        activity.unregisterReceiver(cancelZanReceiver);
        activity.unregisterReceiver(zanStrReceiver);
        activity.unregisterReceiver(commentReceiver);
        activity.unregisterReceiver(deleteCommentReceiver);
        activity.unregisterReceiver(shieldCommentReceiver);
        activity.unregisterReceiver(forwardReceiver);
    }
}
