/*
 * Shows one gallery of a kid, photos or videos according to picType, as a paged pull-to-refresh
 * list whose rows are day groups drawn by KidGalleryDetailAdapter. The intent supplies picType,
 * gallery id, kid id, name and from. The first three go into every GalleryPhotoRequest, and from
 * is handed to the adapter. Refresh sets pageIndex to 1 and replaces itemList, and load-more
 * increments it and appends. A failed request with any status other than "-11" rolls the page
 * back.
 */
package com.zalveno.ztteacher.fragment.babyalbum.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.CommonActivity;
import com.zalveno.ztteacher.fragment.babyalbum.kidgallery.KidGalleryDetailAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.GalleryPhotoRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KidGalleryDetailActivity extends CommonActivity implements XListView.XListViewListener{

    //列表
    private XListView listView;
    //空界面
    private ViewStub emptyViewStub;
    private View emptyView;

    private String userId;
    private String schoolId;
    private String mobileSerialNumber;

    private String platformCode;
    private String token;
    private String dateStamp;

    private int picType;
    private int galleryId;
    private String name;
    private int kidId;
    private String from;

    /**
     * Holds all loaded day groups; the adapter is given this same list.
     */
    private ArrayList<Map> itemList = new ArrayList<Map>();
    private KidGalleryDetailAdapter adapter;
    private int pageSize = 10;
    private int pageIndex = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kid_gallery_detail);
        // initData runs first because the title, the request and the adapter in initView all use
        // the intent values it reads.
        initData();
        initEvents();
        initView();
    }

    @Override
    public void initEvents() {
        // Adds nothing; the list is set up in initView instead.
        super.initEvents();
    }

    @Override
    public void initData(){
        super.initData();
        userId = prefs.getString(PreferenceKeys.userId, "");
        schoolId = prefs.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = prefs.getString(PreferenceKeys.mobileSerialNumber, "");

        HashToken hashToken = new HashToken();
        this.platformCode = hashToken.getPlatformCode();
        this.token = hashToken.getToken();
        this.dateStamp = hashToken.getDateStamp();

        //1：照片 2：视频
        picType = getIntent().getIntExtra("picType", 0);
        // A missing int extra defaults to 0, and a missing "name" or "from" to null.
        galleryId = getIntent().getIntExtra("galleryid", 0);
        name = getIntent().getStringExtra("name");
        kidId = getIntent().getIntExtra("kidid", 0);
        from = getIntent().getStringExtra("from");
    }

    @Override
    public void initView() {
        super.initView();
        // Only picType 1 and 2 set a title.
        if(picType == 1){
            setTitleBackOnly(name + " 照片");
        }else if(picType == 2){
            setTitleBackOnly(name + " 视频");
        }
        listView = findViewById(R.id.lv_kid_gallery_detail);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
        listView.setPullLoadEnable(false);
        // The adapter receives from, which it appends to the image viewer's id list.
        adapter = new KidGalleryDetailAdapter(activity, from);
        listView.setAdapter(adapter);

        emptyViewStub = (ViewStub) findViewById(R.id.emptyView);
        loadGalleryItems();
    }

    private void loadGalleryItems() {

        // Each page request carries the kid, picType and gallery id along with pageIndex and a
        // pageSize of 10.
        new RequestTask(activity, new GalleryPhotoRequest(userId, kidId, schoolId, platformCode, picType, galleryId,
                token, dateStamp, pageIndex, pageSize, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String respContent) {
                Map itemData = JsonUtils.fromJsonWithClassDefault(respContent, Map.class);
                String jsonCode = MapUtil.getStringOrEmpty(itemData, "status");
                try {
                    if (HttpApi.checkStatus(itemData)) {
                        //判断数据
                        List<Map> items = (List<Map>) itemData.get("data");
                        items = MapUtil.normalizeList(items);
                        if (items.size() > 0) {
                            // Page 1 replaces itemList and later pages append, so two full pages
                            // give 20 day groups.
                            if (pageIndex == 1) {    //第一页数据
                                itemList.clear();
                                itemList.addAll(items);
                            } else {
                                itemList.addAll(items);
                            }
                            listView.setPullLoadEnable(true);
                            listView.setPullRefreshEnable(true);
                            adapter.setItems(itemList);
                            hideEmptyView();
                        } else {
                            // For a later page, hideEmptyView below hides this again, so the
                            // empty view stays only for an empty page 1.
                            showEmptyView();
                            if (pageIndex == 1) {
                                itemList.clear();
                            }
                            listView.setPullLoadEnable(false);
                        }
                        // Page 1 invalidates the adapter and ends the pull-refresh, while later
                        // pages notify a change and end the load-more footer.
                        if (pageIndex == 1) {
                            adapter.notifyDataSetInvalidated();
                            listView.stopRefresh();
                        } else {
                            adapter.notifyDataSetChanged();
                            listView.stopLoadMore();
                            hideEmptyView();
                        }
                        String refTime = DateUtil.getNowDateTime();
                        listView.setRefreshTime(refTime);
                    } else if ("-11".equals(jsonCode)) {
                        ActivityNavigator.showLoginElsewhereDialog(activity, itemData);
                    } else {
                        ToastUtils.showLong(activity, "获取宝贝相册详情列表失败");
                        // On other failures page 1 just stops refreshing, while a later page steps
                        // pageIndex back: page 3 failing returns it to 2, so the next load-more
                        // requests page 3 again.
                        if (pageIndex == 1) {
                            listView.stopRefresh();
                        } else {
                            pageIndex--;
                            listView.stopLoadMore();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, true).start();
    }

    @Override
    public void onRefresh() {
        pageIndex = 1;
        loadGalleryItems();
    }

    @Override
    public void onLoadMore() {
        pageIndex++;
        loadGalleryItems();
    }

    private void showEmptyView() {
        if (emptyView == null) {
            emptyView = emptyViewStub.inflate();
        }
        // The text view is looked up inside the inflated empty view.
        TextView emptyTextView = (TextView) emptyView.findViewById(R.id.empty_text);
        emptyTextView.setText("当前宝贝相册没有内容！");
        emptyView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    private void hideEmptyView() {
        // ViewStub.inflate may be called only once, so the stub is inflated on first need and the
        // result reused.
        if (emptyView == null) {
            emptyView = emptyViewStub.inflate();
        }
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }
}
