/*
 * Runs a live goods search. Every edit to the input box posts searchRunnable, which resets to page
 * 1 and requests goods for the current text. The callback fills goodsList, which GoodsGridAdapter
 * renders in a two-column paged grid. Pull-to-refresh reruns page 1 for currentKeyword, and
 * load-more appends the next page. searchGeneration is bumped for each page-1 request and tags
 * every request, so responses belonging to an earlier search are dropped. The clear button empties
 * the input, which itself triggers a new empty-keyword search through the text watcher.
 */
package com.zalveno.ztteacher.fragment.scores.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.CommonActivity;
import com.zalveno.ztteacher.fragment.scores.adapter.GoodsGridAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.KeywordSearchRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.OnItemClickListener;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 搜索商品页面
 */
public class SearchGoodsActivity extends CommonActivity {

    private TextView cancelView;
    private ImageView clearButton;
    private EditText searchInput;
    //gooGrid的佈局
    private GoodsGridAdapter goodsAdapter;
    private XRecyclerView searchRecyclerView;

    private String userId;
    private String appKey;
    private String appType;
    private String timeSpan;
    private String schoolId;
    private String mobileSerialNumber;

    /**
     * Set only by searchRunnable and reused by refresh and load-more, so it is null until the
     * first edit.
     */
    private String currentKeyword;
    /**
     * Every state (empty URI, loading and failure) shows default_photo. Images are cached in
     * memory and on disk, decoded as RGB_565 and drawn with 10-pixel rounded corners.
     */
    private DisplayImageOptions displayOptions;

    private ArrayList<Map> goodsList = new ArrayList<>();
    /**
     * Rows per page sent with each search; pageIndex2 is the page the next request will ask for.
     */
    private int pageSize2 = 10;//每页行记录
    private int pageIndex2 = 1;
    /** Incremented by every first-page request; responses from an older value are ignored. */
    private int searchGeneration = 0;
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_goods);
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

        // 图片显示配置
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.default_photo)
                .showImageOnLoading(R.mipmap.default_photo)
                .showImageOnFail(R.mipmap.default_photo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();
    }

    @Override
    public void initEvents() {
        super.initEvents();
        cancelView=(TextView)findViewById(R.id.tv_canCle);
        cancelView.setOnClickListener(this);
        clearButton=(ImageView)findViewById(R.id.iv_DeleteText);
        clearButton.setOnClickListener(this);
        searchInput = (EditText) findViewById(R.id.et_search);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is shown only while the box holds text.
                if (s.length() == 0) {
                    clearButton.setVisibility(View.GONE);
                }else {
                    clearButton.setVisibility(View.VISIBLE);
                }
                // Posted rather than run inline, so the search starts after this callback returns.
                // Each edit posts its own run, and the generation check keeps only the newest
                // page-1 response.
                handler.post(searchRunnable);
            }
        });
    }

    /**
     * Created with the activity, so posted runnables run on the looper of the thread that
     * constructed it.
     */
    Handler handler = new Handler();
    /**
     * 按输入框内容查询
     */
    Runnable searchRunnable = new Runnable() {
        public void run() {
            // Reads the box at run time, so the keyword is the text when the runnable executes,
            // not when it was posted.
            currentKeyword = searchInput.getText().toString();
            pageIndex2 = 1;
            searchGoods(currentKeyword);
            // Notifies right after sending, before any response arrives, so the grid redraws
            // goodsList as it currently stands.
            goodsAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Same response handling as the store screen, except that a first page with no matches empties
     * the list; an empty later page leaves it as it is.
     */
    private void searchGoods(String keyword){
        // The page is captured at send time. Only page-1 requests bump the generation, so
        // load-more pages share the generation of the search they continue.
        final int requestPage = pageIndex2;
        if (requestPage == 1) {
            searchGeneration++;
        }
        // Example: a search runs as generation 4, and its page-2 load-more also carries 4. A new
        // edit sends page 1 as generation 5, so the late page-2 reply (4 != 5) is ignored.
        final int requestGeneration = searchGeneration;
        KeywordSearchRequest keywordSearchRequest=new KeywordSearchRequest(userId, schoolId, appType,keyword,pageIndex2,pageSize2,appKey,timeSpan,mobileSerialNumber);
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
                    // Checked after the -11 dialog, so a stale response can still show the dialog
                    // but never alters goodsList.
                    if (requestGeneration != searchGeneration) {
                        return;
                    }
                    if (HttpApi.checkStatus(dataMap)) {
                        List<Map> goodsLists =MapUtil.normalizeList((List<Map>) dataMap.get("integralGoodsList"));
                        // Unlike later pages, page 1 is applied even when empty, so a keyword with
                        // no matches clears the grid instead of leaving the previous results.
                        if (goodsLists.size()>0 || requestPage == 1){
                            // The page captured when the request was sent decides whether it
                            // replaces or appends.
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
                        // On a failed status pageIndex2 stays where load-more moved it, so the
                        // next load-more requests the page after it.
                        ToastUtils.showLong(activity,"获取商品列表失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, true).start();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.tv_canCle:
                finish();
                break;
            case R.id.iv_DeleteText:
                // Setting empty text fires afterTextChanged, which hides this icon and posts a
                // page-1 search with an empty keyword.
                searchInput.setText("");
                goodsAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void initView() {
        super.initView();
        searchRecyclerView = (XRecyclerView) findViewById(R.id.search_recyclerview);
        GridLayoutManager manager=new GridLayoutManager(activity,2);
        searchRecyclerView.setLayoutManager(manager);
        searchRecyclerView.setPullRefreshEnabled(true);// 设置是否可以下拉刷新
        searchRecyclerView.setLoadingMoreEnabled(true);// 设置是否可以上拉刷新
        searchRecyclerView.setRefreshProgressStyle(22);
        searchRecyclerView.setLoadingMoreProgressStyle(2);
        searchRecyclerView.setArrowImageView(R.mipmap.xlistview_arrow);
        goodsAdapter = new GoodsGridAdapter(activity,goodsList, itemClickListener);
        searchRecyclerView.setAdapter(goodsAdapter);
        searchRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                //下拉刷新
                pageIndex2 = 1;
                searchGoods(currentKeyword);
                searchRecyclerView.refreshComplete();
            }
            @Override
            public void onLoadMore() {
                //上拉刷新
                pageIndex2++;
                searchGoods(currentKeyword);
                searchRecyclerView.loadMoreComplete();
            }
        });
    }

    /**
     * Built at construction, so it exists when initView passes it to the adapter. position indexes
     * goodsList directly, the same list the adapter was created with.
     */
    OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            ToastUtils.showLong(activity,"物品详情");
            Map goods = goodsList.get(position);
            String goodId = MapUtil.getStringOrEmpty(goods, "id");
            ActivityNavigator.openGoodsDetail(activity,goodId);

        }
    };

}
