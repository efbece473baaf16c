/*
 * Drives the points store screen: an auto-playing banner above a two-column goods grid that
 * supports pull-to-refresh and paged load-more. onCreate runs initData, initEvents and initView in
 * that order. initData fills the session fields from preferences and HashToken. initEvents
 * configures the banner and the header buttons. initView builds the grid and sends the first
 * banner and goods requests. Goods responses either replace or extend goodsList, the list the
 * adapter renders. Each request records pageIndex and refreshCount when it is sent, so late
 * responses land in the right place or are dropped.
 */
package com.zalveno.ztteacher.fragment.scores.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.CommonActivity;
import com.zalveno.ztteacher.fragment.scores.adapter.GoodsGridAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.KeywordSearchRequest;
import com.zalveno.ztteacher.request.UserSessionRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.OnItemClickListener;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScoresStoreActivity extends CommonActivity {
    private Banner banner;
    private TextView searchView;
    private LinearLayout scoresLayout;
    private LinearLayout recordLayout;
    private LinearLayout getScoresLayout;

    //gooGrid的佈局
    private GoodsGridAdapter goodsAdapter;
    private XRecyclerView goodsRecyclerView;

    /**
     * Rows requested per goods page; sent as the page size with every keyword search.
     */
    private int pageSize = 10;//每页行记录
    /**
     * Starts at 1. A successful, non-empty response to a page-1 request replaces goodsList; any
     * other page appends to it.
     */
    private int pageIndex = 1;
    /**
     * Bumped by each pull-to-refresh. loadGoods records it when sending, and its callback drops
     * any response whose recorded value no longer matches, so pages fetched before a refresh never
     * mix into the refreshed list.
     */
    private int refreshCount = 0;
    /**
     * Never reassigned in this class, so every goods request sends an empty keyword.
     */
    private String keyword = "";

    /**
     * Replaced on each successful banner response; only the picUrl of each item is used, copied
     * into bannerUrls.
     */
    private List<Map> bannerItems = new ArrayList<>();
    private List<String> bannerUrls = new ArrayList<>();
    /**
     * Local fallback images, filled only when the banner response lists no items.
     */
    private List<Integer> placeholderImages = new ArrayList<>();

    /**
     * These session fields are filled once in initData and reused unchanged by every request,
     * including the HashToken date stamp.
     */
    private String userId;
    private String appKey;
    private String appType;
    private String timeSpan;
    private String schoolId;
    private String mobileSerialNumber;

    /**
     * Shared with goodsAdapter, which renders it, and with itemClickListener, which maps grid
     * positions back to goods. It is mutated in place so the adapter keeps seeing the same list
     * object.
     */
    private ArrayList<Map> goodsList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scores_store);
        // Order matters: initData must fill the session fields and initEvents must bind banner
        // before initView starts loadBanners and loadGoods, whose requests and callbacks use both.
        initData();
        initEvents();
        initView();
    }

    @Override
    public void initData() {
        super.initData();
        // Missing preferences fall back to empty strings, which are then sent as they are.
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
    }

    @Override
    public void initEvents() {
        super.initEvents();
        // The banner is configured here but only started later, from the loadBanners callback,
        // once its images are known.
        banner = (Banner) findViewById(R.id.banner);
        // 设置banner样式
        banner.setBannerStyle(1);
        // 设置图片加载器
        banner.setImageLoader(new BannerImageLoader());
        // 设置banner动画效果
        banner.setBannerAnimation(Transformer.DepthPage);
        // 设置自动轮播
        banner.isAutoPlay(true);
        // 设置轮播时间
        banner.setDelayTime(3000);
        // 设置指示器位置（当banner模式中有指示器时）
        banner.setIndicatorGravity(6);
        banner.setOnBannerListener(new com.youth.banner.listener.OnBannerListener() {
            @Override
            public void OnBannerClick(int i) {
                // 点击
            }
        });

        searchView=(TextView)findViewById(R.id.tv_search);
        scoresLayout=(LinearLayout)findViewById(R.id.ll_scores);
        getScoresLayout=(LinearLayout)findViewById(R.id.ll_get_scores);
        recordLayout=(LinearLayout)findViewById(R.id.ll_record);
        recordLayout.setOnClickListener(this);
        getScoresLayout.setOnClickListener(this);
        scoresLayout.setOnClickListener(this);
        searchView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()){
            case R.id.tv_search:
                ActivityNavigator.openSearchGoods(activity);
                break;
            case R.id.ll_scores:
                ActivityNavigator.openMyScores(activity);
                break;
            case R.id.ll_record:
                // The exchange-record entry only shows a toast and opens no screen.
                ToastUtils.showLong(activity,"兑换记录");
                break;
            case R.id.ll_get_scores:
                ActivityNavigator.openScoresTask(activity);
                break;
        }
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly("积分商城");
        goodsRecyclerView = (XRecyclerView) findViewById(R.id.scores_recyclerview);
        GridLayoutManager manager=new GridLayoutManager(activity,2);
        goodsRecyclerView.setLayoutManager(manager);
        goodsRecyclerView.setPullRefreshEnabled(true);// 设置是否可以下拉刷新
        goodsRecyclerView.setLoadingMoreEnabled(true);// 设置是否可以上拉刷新
        goodsRecyclerView.setRefreshProgressStyle(22);
        goodsRecyclerView.setLoadingMoreProgressStyle(2);
        goodsRecyclerView.setArrowImageView(R.mipmap.xlistview_arrow);
        // The adapter is built on the goodsList field itself, so the grid changes only through
        // later clear/addAll calls followed by notifyDataSetChanged.
        goodsAdapter = new GoodsGridAdapter(activity,goodsList, itemClickListener);
        goodsRecyclerView.setAdapter(goodsAdapter);
        goodsRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                //下拉刷新
                pageIndex = 1;
                refreshCount++;
                loadGoods();
                goodsRecyclerView.refreshComplete();
            }
            @Override
            public void onLoadMore() {
                //上拉刷新
                pageIndex++;
                loadGoods();
                goodsRecyclerView.loadMoreComplete();
            }
        });

        // Both requests start together and neither waits for the other.
        loadBanners();
        loadGoods();
    }

    /**
     * Field initializers run at construction, before onCreate, so this listener already exists
     * when initView hands it to the adapter; position indexes goodsList directly.
     */
    OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            Map goods = goodsList.get(position);
            String goodId = MapUtil.getStringOrEmpty(goods, "id");
            ActivityNavigator.openGoodsDetail(activity,goodId);
        }
    };

    /**
     * 加载Banner图
     */
    private void loadBanners() {
        // Uses the same session fields as the goods request, with no paging or keyword.
        UserSessionRequest userSessionRequest = new UserSessionRequest(userId, schoolId, appType, appKey, timeSpan, mobileSerialNumber);
        new RequestTask(activity,userSessionRequest, new HttpRequestThread.ResultCallback<String>() {
            @SuppressWarnings("unchecked")
            @Override
            public void accept(String message) {
                Map dataMap = JsonUtils.fromJsonWithClassDefault(message, Map.class);
                String responseStatus = MapUtil.getStringOrEmpty(dataMap, "status");
                /**
                 * 用户被登录
                 */
                if ("-11".equals(responseStatus)) {
                    ActivityNavigator.showLoginElsewhereDialog(activity, dataMap);
                }
                try {
                    if (HttpApi.checkStatus(dataMap)) {
                        // The whole item list is replaced, and bannerUrls and placeholderImages
                        // are cleared before refilling, so repeated loads never pile up images.
                        bannerItems =MapUtil.normalizeList((List<Map>) dataMap.get("goodsPropagateList"));
                        bannerUrls.clear();
                        placeholderImages.clear();
                        // Example: two items give two picUrl strings in list order; zero items
                        // fall back to the two local images.
                        if (bannerItems.size()>0){
                            for(int i=0;i<bannerItems.size();i++){
                                String mapPath= MapUtil.getStringOrEmpty(bannerItems.get(i),"picUrl");
                                bannerUrls.add(mapPath);
                            }
                            banner.setImages(bannerUrls);
                            banner.start();
                        }else{
                            // 没有宣传图时使用本地图片
                            placeholderImages.add(R.mipmap.kid_head_pic3);
                            placeholderImages.add(R.mipmap.kid_head_pic2);

                            banner.setImages(placeholderImages);
                            banner.start();
                        }


                    } else {
                        ToastUtils.showLong(activity,"获取货物列表失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, true).start();
    }


    private void loadGoods() {
        // The page and refresh count are captured now because the fields can change before the
        // response arrives: pageIndex through further load-mores or a refresh, refreshCount
        // through a refresh.
        final int requestPage = pageIndex;
        final int requestRefresh = refreshCount;
        KeywordSearchRequest keywordSearchRequest=new KeywordSearchRequest(userId, schoolId, appType,keyword,pageIndex,pageSize,appKey,timeSpan,mobileSerialNumber);
        new RequestTask(activity,keywordSearchRequest, new HttpRequestThread.ResultCallback<String>() {
            @SuppressWarnings("unchecked")
            @Override
            public void accept(String message) {
                Map dataMap = JsonUtils.fromJsonWithClassDefault(message, Map.class);
                String responseStatus = MapUtil.getStringOrEmpty(dataMap, "status");
                /**
                 * 用户被登录
                 */
                if ("-11".equals(responseStatus)) {
                    ActivityNavigator.showLoginElsewhereDialog(activity, dataMap);
                }
                try {
                    // The stale check comes after the -11 dialog, so a response from before a
                    // refresh can still show the dialog but never touches the list or pageIndex.
                    if (requestRefresh != refreshCount) return;
                    if (HttpApi.checkStatus(dataMap)) {
                        List<Map> goodsLists =MapUtil.normalizeList((List<Map>) dataMap.get("integralGoodsList"));
                        // An empty page changes nothing: page 1 with no goods keeps the old list,
                        // and an empty later page leaves pageIndex advanced.
                        if (goodsLists.size()>0){
                            // The page sent with the request decides whether this response
                            // replaces or appends; responses from before a refresh are dropped.
                            if (requestPage == 1) {
                                //第一页则清除集合，重新写入数据
                                goodsList.clear();
                                goodsList.addAll(goodsLists);
                            } else {
                                //集合追加数据
                                goodsList.addAll(goodsLists);
                            }
                            goodsAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // The page is rolled back only while this request's page is still the
                        // latest one asked for. If another load-more has since moved pageIndex on,
                        // decrementing would shift a different page. Page 1 is never decremented.
                        if (requestPage > 1 && requestPage == pageIndex) pageIndex--;
                        ToastUtils.showLong(activity,"获取商品列表失败");
                    }
                } catch (Exception e) {
                    // An exception during parsing rolls the page back the same way a failed status
                    // does.
                    if (requestPage > 1 && requestPage == pageIndex) pageIndex--;
                    e.printStackTrace();
                }

            }
        }, true).start();
    }


    /**
     * path is whatever setImages received, either picUrl strings from the response or Integer
     * resource ids from the fallback list, and it is handed to Glide unchanged.
     */
    public class BannerImageLoader extends com.youth.banner.loader.ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            //Glide 加载图片简单用法
            Glide.with(context).load(path).into(imageView);
        }

    }

}
