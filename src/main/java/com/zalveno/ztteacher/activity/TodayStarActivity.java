/*
 * Lets a teacher pick children from the current class in a grid and award them one of four star
 * types. The class comes from MainActivity.classList at the index stored under classTag.
 * loadKidList fetches that class's children on every resume and on two broadcasts: one sent after
 * a successful award and one for a class change. Tapping a grid cell toggles its position in
 * selectedPositions, which is passed to the adapter. Each of the four award layouts turns those
 * positions into a comma-joined UserID list and submits it with a type code from 1 to 4.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.StarGridAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ClassDetailRequest;
import com.zalveno.ztteacher.request.SubmitStarTypeRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.ClassSelectPopup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TodayStarActivity extends CommonActivity {
    private GridView gridView;
    private ImageButton rightButton;
    private LinearLayout limaoLayout;   //礼貌星
    private LinearLayout fenxiangLayout;//分享星
    private LinearLayout chuangyiLayout;//创意星
    private LinearLayout huodongLayout; //活动星

    private StarGridAdapter adapter;
    /**
     * Grid positions (indexes into kidList) currently chosen; this list object is passed to each
     * new StarGridAdapter, and notifyDataSetChanged is called after every toggle so the grid
     * redraws. It is cleared when the server returns no children and after every award tap.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<>();
    /**
     * Children of the current class from the last successful ClassDetailRequest; selection indexes
     * point into this list, and a new adapter is built whenever it is replaced.
     */
    private List<Map> kidList;

    /**
     * Request credentials read once in initData and reused for every ClassDetailRequest and
     * SubmitStarTypeRequest; appType, appKey and timeSpan all come from one HashToken created at
     * that time.
     */
    private String userId;
    private String schoolId;
    private String classId;
    private String appType;
    private String appKey;
    private String timeSpan;
    private String mobileSerialNumber;

    private String className;
    private List<Map> classList;
    private ImageView pullDownIcon;
    /**
     * Comma-separated UserIDs rebuilt from scratch on every award tap, without a trailing comma.
     */
    private String selectedUserIds = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_today_star);
        // initData must run first, because initView reads classList and className to choose the
        // title style.
        initData();
        initView();

        //注册刷新界面的广播
        IntentFilter intentFilter = new IntentFilter();
        // Sent by each award callback after a successful submit, so the grid reloads with the
        // server's new state.
        intentFilter.addAction("refresh.activity.todaystar");
        activity.registerReceiver(refreshReceiver, intentFilter);

        //注册切换班级后，班级名称更改，重新加载数据
        IntentFilter intentFilter1 = new IntentFilter();
        // Sent on a class switch; the handler re-reads classTag and reloads the children.
        intentFilter1.addAction("change.class.todaystaractivity");
        activity.registerReceiver(classChangeReceiver, intentFilter1);
    }

    @Override
    public void initData() {
        super.initData();

        userId = prefs.getString(PreferenceKeys.userId,"");
        schoolId = prefs.getString(PreferenceKeys.schoolId,"");
        mobileSerialNumber = prefs.getString(PreferenceKeys.mobileSerialNumber,"");
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();

        // Precondition: MainActivity.classList holds an entry at the saved classTag index (default
        // 0), otherwise get throws before any view is set up. A missing classID or className
        // becomes an empty string.
        classList = MainActivity.classList;
        int pos = prefs.getInt(PreferenceKeys.classTag,0);
        classId = MapUtil.getStringOrEmpty(classList.get(pos), "classID");
        className = MapUtil.getStringOrEmpty(classList.get(pos), "className");

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so returning from
        // StarNotesActivity shows fresh data.
        loadKidList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the two registrations made in onCreate.
        unregisterReceiver(refreshReceiver);
        unregisterReceiver(classChangeReceiver);
    }

    @Override
    public void initView() {
        super.initView();

        // The class switcher is offered only when there is more than one class; with a single
        // class the plain title is used and pullDownIcon stays null.
        if(classList.size() > 1){
            setTitleBackRightPullDown(className+getResources().getString(R.string.home_TodayLittleStar));
            pullDownIcon = (ImageView) findViewById(R.id.title_bar_pull_down);
            pullDownIcon.setOnClickListener(this);
        }else{
            setTitleBackRight(getResources().getString(R.string.home_TodayLittleStar));
        }

        rightButton = (ImageButton) findViewById(R.id.title_bar_right);
        rightButton.setImageDrawable(getResources().getDrawable(R.mipmap.btn_chakanjilu));
        rightButton.setOnClickListener(this);

        gridView = (GridView) findViewById(R.id.moring_manage_gridview);
        limaoLayout = (LinearLayout) findViewById(R.id.ll_limao);
        fenxiangLayout = (LinearLayout) findViewById(R.id.ll_fenxiang);
        chuangyiLayout = (LinearLayout) findViewById(R.id.ll_chuangyi);
        huodongLayout = (LinearLayout) findViewById(R.id.ll_huodong);
    }


    /**
     * Reloads the list when an award succeeds; exceptions are logged and not rethrown.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                loadKidList();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    private BroadcastReceiver classChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Re-reads the selected class index, then rebuilds the title with the pull-down
                // style and reloads that class's children.
                int pos = prefs.getInt(PreferenceKeys.classTag, 0);
                classId = MapUtil.getStringOrEmpty(classList.get(pos), "classID");
                className = MapUtil.getStringOrEmpty(classList.get(pos), "className");

                setTitleBackRightPullDown(className+"今日小明星");

                loadKidList();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };


    /**
     * Fetches the current class's children with classId and the stored credentials, then builds a
     * fresh adapter from the response. selectedPositions is kept across a successful reload and
     * cleared only when the list comes back empty.
     */
    private void loadKidList(){
        new RequestTask(activity, new ClassDetailRequest(userId, schoolId, classId, appType, appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String s) {
               Map map = JsonUtils.fromJsonWithClassDefault(s, Map.class);

                // The status is read before checkStatus so failures can be told apart: "-11" opens
                // the logged-in-elsewhere dialog, and any other failure shows a generic toast.
                String status = MapUtil.getStringOrEmpty(map,"status");

                try {

                    if(HttpApi.checkStatus(map)){
                        // normalizeList is applied to the raw kidlist value before size() is
                        // called on it.
                        kidList = MapUtil.normalizeList((List<Map>) map.get("kidlist"));


                        // When the list is empty, the grid and the selection are cleared.
                        if(kidList.size()>0){
                            //实例化适配器
                            adapter = new StarGridAdapter(kidList,selectedPositions,activity);
                            gridView.setAdapter(adapter);
                            gridView.setOnItemClickListener(new KidItemClickListener());
                        }else{
                            selectedPositions.clear();
                            gridView.setAdapter(null);
                            ToastUtils.showLong(activity,"老师，还没入园的宝宝呢！");
                        }

                    }else {

                        if ("-11".equals(status)) {
                            ActivityNavigator.showLoginElsewhereDialog(activity, map);
                        } else {
                            ToastUtils.showLong(activity,"获取今日小明星列表失败");
                        }

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        },true).start();
    }

    @Override
    public void onClick(View v) {
        // Back closes the screen, the right button opens StarNotesActivity, and the pull-down
        // opens ClassSelectPopup over classList with the tag "class-star".
        switch (v.getId()) {
            case R.id.title_bar_back:
                finish();
                break;
            case R.id.title_bar_right:{
                Intent intent = new Intent(activity,StarNotesActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.title_bar_pull_down:{

                new ClassSelectPopup(activity,pullDownIcon,classList,"class-star");
            }

            break;

        }
    }


    @Override
    public void initEvents() {
        super.initEvents();
    }

    /**
     *事件监听
     */
    class KidItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


            // Toggles the tapped position: removed if present, otherwise appended, so the list
            // keeps tap order.
            if (selectedPositions.contains(position)) {
                for (int i = 0; i < selectedPositions.size(); i++) {
                    if (position == selectedPositions.get(i)) {
                        selectedPositions.remove(i);
                    }
                }
            } else {
                selectedPositions.add(position);
            }

            adapter.notifyDataSetChanged();//更新数据刷新适配器




            // The four award handlers are attached here, on a grid tap, so they respond only after
            // at least one cell has been tapped. Each tap replaces them with new listeners that
            // read the same shared fields.
            limaoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Maps each selected position to its child's UserID and joins them. For
                    // example, positions [2, 0] with UserIDs "u2" and "u0" give "u2,u0,", and the
                    // lastIndexOf cut below turns that into "u2,u0". An empty selection leaves the
                    // string empty and leads to the choose-a-child toast.
                    selectedUserIds = "";
                    for(int i =0; i<selectedPositions.size();i++){
                        int index = Integer.parseInt(selectedPositions.get(i).toString());

                        String user = MapUtil.getStringOrEmpty(kidList.get(index),"UserID");
                        selectedUserIds = selectedUserIds+user+",";
                    }

                    if(selectedUserIds.length()>0){
                        int end = selectedUserIds.lastIndexOf(",");
                        selectedUserIds = selectedUserIds.substring(0,end);

                        // This layout sends star type code 1; the other three handlers send 2, 3
                        // and 4.
                        new RequestTask(activity,
                                new SubmitStarTypeRequest(userId, schoolId,appType,selectedUserIds,1,appKey,timeSpan,
                                        mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
                            @Override
                            public void accept(String s) {
                                Map map = JsonUtils.fromJsonWithClassDefault(s, Map.class);


                                try {

                                    if(HttpApi.checkStatus(map)){
                                        ToastUtils.showLong(activity,"操作成功");

                                        Intent intent = new Intent();
                                        intent.setAction("refresh.activity.todaystar");
                                        // refreshReceiver picks this up and reloads the grid.
                                        activity.sendBroadcast(intent);
                                    }else {
                                        ToastUtils.showLong(activity,"颁发文明礼貌星失败");
                                    }


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, true).start();
                    }else{
                        ToastUtils.showLong(activity,"请选择宝宝");
                    }

                    // The selection is cleared whether or not a request was sent; the request has
                    // already taken the joined IDs.
                    selectedPositions.clear();

                }
            });

            fenxiangLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    selectedUserIds = "";
                    for(int i =0; i<selectedPositions.size();i++){
                        int index = Integer.parseInt(selectedPositions.get(i).toString());

                        String user = MapUtil.getStringOrEmpty(kidList.get(index),"UserID");
                        selectedUserIds = selectedUserIds+user+",";
                    }

                    if(selectedUserIds.length()>0){
                        int end = selectedUserIds.lastIndexOf(",");
                        selectedUserIds = selectedUserIds.substring(0,end);

                        // Same steps as the first award handler, with type code 2.
                        new RequestTask(activity,
                                new SubmitStarTypeRequest(userId, schoolId,appType,selectedUserIds,2,appKey,timeSpan,
                                        mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
                            @Override
                            public void accept(String s) {
                                Map map = JsonUtils.fromJsonWithClassDefault(s, Map.class);

                                try {

                                    if(HttpApi.checkStatus(map)){
                                        ToastUtils.showLong(activity,"操作成功");

                                        Intent intent = new Intent();
                                        intent.setAction("refresh.activity.todaystar");
                                        activity.sendBroadcast(intent);
                                    }else {
                                        ToastUtils.showLong(activity,"颁发乐于分享星失败");
                                    }


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, true).start();
                    }else{
                        ToastUtils.showLong(activity,"请选择宝宝");
                    }
                    selectedPositions.clear();

                }
            });

            chuangyiLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    selectedUserIds = "";
                    for(int i =0; i<selectedPositions.size();i++){
                        int index = Integer.parseInt(selectedPositions.get(i).toString());

                        String user = MapUtil.getStringOrEmpty(kidList.get(index),"UserID");
                        selectedUserIds = selectedUserIds+user+",";
                    }

                    if(selectedUserIds.length()>0){
                        int end = selectedUserIds.lastIndexOf(",");
                        selectedUserIds = selectedUserIds.substring(0,end);

                        // Same steps again, with type code 3.
                        new RequestTask(activity,
                                new SubmitStarTypeRequest(userId, schoolId,appType,selectedUserIds,3,appKey,timeSpan,
                                        mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
                            @Override
                            public void accept(String s) {
                                Map map = JsonUtils.fromJsonWithClassDefault(s, Map.class);


                                try {

                                    if(HttpApi.checkStatus(map)){
                                        ToastUtils.showLong(activity,"操作成功");

                                        Intent intent = new Intent();
                                        intent.setAction("refresh.activity.todaystar");
                                        activity.sendBroadcast(intent);
                                    }else {
                                        ToastUtils.showLong(activity,"颁发艺术创意星失败");
                                    }


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, true).start();
                    }else{
                        ToastUtils.showLong(activity,"请选择宝宝");
                    }

                    selectedPositions.clear();

                }
            });

            huodongLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    selectedUserIds = "";
                    for(int i =0; i<selectedPositions.size();i++){
                        int index = Integer.parseInt(selectedPositions.get(i).toString());

                        String user = MapUtil.getStringOrEmpty(kidList.get(index),"UserID");
                        selectedUserIds = selectedUserIds+user+",";
                    }

                    if(selectedUserIds.length()>0){
                        int end = selectedUserIds.lastIndexOf(",");
                        selectedUserIds = selectedUserIds.substring(0,end);

                        // Type code 4; apart from the code, only the toast texts differ from the
                        // other handlers.
                        new RequestTask(activity,
                                new SubmitStarTypeRequest(userId, schoolId,appType,selectedUserIds,4,appKey,timeSpan,
                                        mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
                            @Override
                            public void accept(String s) {
                                Map map = JsonUtils.fromJsonWithClassDefault(s, Map.class);


                                try {

                                    if(HttpApi.checkStatus(map)){
                                        ToastUtils.showLong(activity,"颁发成功");

                                        Intent intent = new Intent();
                                        intent.setAction("refresh.activity.todaystar");
                                        activity.sendBroadcast(intent);
                                    }else {
                                        ToastUtils.showLong(activity,"颁发活动健康星失败");
                                    }


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, true).start();
                    }else{
                        ToastUtils.showLong(activity,"请选择宝宝");
                    }
                    selectedPositions.clear();

                }
            });

        }

    }

}
