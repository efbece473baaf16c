/*
 * Fetches the detail of one goods item with a GoodsRequest run by RequestTask. The credentials
 * come from preferences and a new HashToken, and the item id comes from the intent. The callback
 * parses the JSON reply and checks its status, then either fills three text views or shows a
 * failure toast.
 */
package com.zalveno.ztteacher.fragment.scores.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.CommonActivity;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.GoodsRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.Map;

/**
 * Detail screen for one goods item, identified by the "goodsid" intent extra. initView sets the
 * title and sends the detail request; the answer's points, exchange count and introduction show.
 */
public class GoodsDetailActivity extends CommonActivity {
    private String appType, userId, timeSpan, mobileSerialNumber, token, appKey, schoolId;
    /**
     * Null when the intent has no "goodsid" extra; it is passed to GoodsRequest as it is.
     */
    private String goodsId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_detail);
        // initData must run before initView, because the request built in loadGoodsDetail uses the
        // ids and keys read there.
        initData();
        initEvents();
        initView();
    }

    @Override
    public void initData() {
        super.initData();
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");

        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
        goodsId = getIntent().getStringExtra("goodsid");
    }

    @Override
    public void initEvents() {
        super.initEvents();

    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly("商品详情");
        // Called from initView, so the request starts only after setContentView, and the callback
        // can find its text views in that layout.
        loadGoodsDetail();
    }

    private void loadGoodsDetail() {
        RequestTask requestTask = new RequestTask(activity, new GoodsRequest(userId, schoolId, appType, goodsId, appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {

            @Override
            public void accept(String t) {
                Map result = JsonUtils.fromJsonWithClassDefault(t, Map.class);
                // A "-11" status opens the login-elsewhere dialog, and the status check below
                // still runs.
                if ("-11".equals(MapUtil.getStringOrEmpty(result, "status"))) {
                    ActivityNavigator.showLoginElsewhereDialog(activity, result);
                }
                try {
                    if (HttpApi.checkStatus(result)) {
                        // If goodsInfo holds something other than a Map, the cast throws
                        // ClassCastException. The catch below only prints it, so the views stay
                        // unchanged and no toast appears.
                        Map items = (Map) result.get("goodsInfo");
                        Map map = MapUtil.normalizeMap(items);
                        // Each value is wrapped in fixed text before display; for example,
                        // goodsScore "50" becomes "50积分".
                        String goodsScore = MapUtil.getStringOrEmpty(map, "goodsScore");
                        String exchangeCount = MapUtil.getStringOrEmpty(map, "exchangeCount");
                        String goodsIntroduction = MapUtil.getStringOrEmpty(map, "goodsIntroduction");
                        ((TextView) findViewById(R.id.tv_goods_score)).setText(goodsScore + "积分");
                        ((TextView) findViewById(R.id.tv_exchange_count)).setText("已兑换" + exchangeCount + "件");
                        ((TextView) findViewById(R.id.tv_goods_introduction)).setText(goodsIntroduction);
                    } else {
                        ToastUtils.showLong(activity, "获取货物详情失败");
                    }
                } catch (Exception e) {
                    // Exceptions are only printed, and the screen keeps the layout's default text.
                    e.printStackTrace();
                }
            }
        }, true);
        requestTask.start();
    }

}
