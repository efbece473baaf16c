/*
 * Shows one child-work item in a WebView together with its read statistics. start() puts the item
 * map into the Intent. initData reads the saved user and school ids, a fresh HashToken, and the
 * item's ContentID, FromWhereID and PosterType, then asks ContentVersionRequest for the detail. On
 * success the response's data map is kept in workDetail and its htmlurl is loaded. Once the page
 * finishes, the kid and teacher read counts are filled in, and tapping either count opens
 * NewsReadCountActivity with that same map.
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ContentVersionRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 宝宝作品详情页
 *
 */
public class KidWorksDetailActivity extends CommonActivity {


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
    /**
     * Read from preferences like the ids above and sent with the detail request alongside the
     * token values.
     */
    private String mobileSerialNumber;
    //传过来的map
    private Map detailData;
    //内容id
    private String contentId;
    //fromWhereId
    private String fromWhereId;
    //poster类型
    private String posterType;

    private WebView webView;

    /**
     * Normalized data map from the detail response; it stays null until the request succeeds, and
     * both the page-finished callback and the click handlers read it.
     */
    private Map workDetail;

    private LinearLayout readStatusLayout;

    private LinearLayout kidReadLayout;


    private TextView kidReadCount;

    private LinearLayout teacherReadLayout;

    private TextView teacherReadCount;

    /**
     * Replaced by the normalized readteachernoList when the page finishes; only its size is shown
     * on screen.
     */
    private List<Map> readTeacherList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        // initData already starts the detail request, whose callback uses webView and the
        // read-count views. Those are only assigned in initView, so the callback must not run
        // before initView returns.
        initData();
        initView();
    }


    @Override
    public void initData() {
        super.initData();


        userId = preferences.getString(PreferenceKeys.userId,"");
        schoolId = preferences.getString(PreferenceKeys.schoolId,"");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber,"");

        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        // Platform code, token and date stamp all come from one HashToken instance, so they are
        // sent together as a matching set.
        timeSpan = hashToken.getDateStamp();

        //获取传过来的值
        Intent intent = getIntent();
        // Cast back to Map; start() is the caller here that puts it under the "data" key.
        detailData = (Map) intent.getSerializableExtra("data");
        contentId = MapUtil.getStringOrEmpty(detailData,"ContentID");
        fromWhereId = MapUtil.getStringOrEmpty(detailData,"FromWhereID");
        posterType = MapUtil.getStringOrEmpty(detailData,"PosterType");

        loadWorkDetail();


    }

    /**
     * 启动本页面的快捷方式
     */
    public static void start(Context context, Map data) {
        //1.构建Intent对象 准备显式跳转
        Intent intent = new Intent(context, KidWorksDetailActivity.class);
        // The cast needs the passed map to be Serializable at runtime, otherwise a
        // ClassCastException is thrown here.
        intent.putExtra("data",(Serializable) data);
        context.startActivity(intent);
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly(getResources().getString(R.string.home_DetailsOfTheWork));
        webView= (WebView) this.findViewById(R.id.new_webwiew);
        readStatusLayout = (LinearLayout) findViewById(R.id.ll_noread);
        kidReadLayout = (LinearLayout) findViewById(R.id.ll_kid_noread);
        kidReadCount = (TextView) findViewById(R.id.tv_kid_noread);
        teacherReadLayout = (LinearLayout) findViewById(R.id.ll_teacher_noread);
        teacherReadCount = (TextView) findViewById(R.id.tv_teacher_noread);


        // Both read layouts route to onClick, which picks the action by view id.
        kidReadLayout.setOnClickListener(this);
        teacherReadLayout.setOnClickListener(this);


        initEvents();
    }

    @Override
    public void initEvents() {
        super.initEvents();


    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()){
            // Both branches start the same screen with the same workDetail under "map"; if the
            // detail has not loaded yet, that extra is null.
            case R.id.ll_kid_noread:

                Intent intent1=new Intent(activity,NewsReadCountActivity.class);
                Bundle mBundle1=new Bundle();
                mBundle1.putSerializable("map",(Serializable) workDetail);
                intent1.putExtras(mBundle1);
                startActivity(intent1);

                break;

            case R.id.ll_teacher_noread:
                Intent intent2=new Intent(activity,NewsReadCountActivity.class);
                Bundle mBundle2=new Bundle();
                mBundle2.putSerializable("map",(Serializable) workDetail);
                intent2.putExtras(mBundle2);
                startActivity(intent2);

                break;

        }
    }



    private void loadWorkDetail() {

        new RequestTask(activity, new ContentVersionRequest(userId,schoolId,appType,contentId,fromWhereId,posterType,appKey,timeSpan,mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String jsonTxt) {
                // status is read before the try so the "-11" branch can use it when checkStatus
                // fails.
                Map map = JsonUtils.fromJsonWithClassDefault (jsonTxt, Map.class);
                String status = MapUtil.getStringOrEmpty(map,"status");

                try {

                    if (HttpApi.checkStatus(map)){

                        // Only the "data" object of the response is kept; status and other
                        // top-level fields are not stored.
                        workDetail = MapUtil.normalizeMap((Map) map.get("data"));


                        webView.setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // A negative top margin pulls the WebView 100 pixels up over the content
                        // above it in the layout.
                        params.setMargins(0, -100, 0, 0);
                        webView.setLayoutParams(params);
                        webView.getSettings().setJavaScriptEnabled(true);

                        webView.loadUrl(MapUtil.getStringOrEmpty(workDetail,"htmlurl"));


                        //页面加载完成的时候调用
                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {

                                // The read-status bar is made visible only after the HTML has
                                // finished loading.
                                readStatusLayout.setVisibility(View.VISIBLE);
                                kidReadCount.setText(MapUtil.getStringOrEmpty(workDetail,"readkidnumno"));
                                readTeacherList = MapUtil.normalizeList((List) workDetail.get("readteachernoList"));
                                // The kid count is the server string readkidnumno as is, while the
                                // teacher count is computed from the list length, e.g. a list of
                                // three maps shows "3".
                                teacherReadCount.setText(""+readTeacherList.size());



                            }
                        });


                    }else if ("-11".equals(status)) {
                        // Status "-11" goes to the login-elsewhere dialog instead of the generic
                        // failure toast.
                        ActivityNavigator.showLoginElsewhereDialog(activity, map);

                    }else {
                        ToastUtils.showLong(activity, "获取宝宝作品详情失败");
                    }

                } catch (Exception e) {
                    // Any exception while parsing or updating the views is only printed, and the
                    // screen is left as it was.
                    e.printStackTrace();
                }

            }
        },true).start();
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
