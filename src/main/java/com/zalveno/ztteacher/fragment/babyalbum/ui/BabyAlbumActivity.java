/*
 * Lists the kids' albums, one row per kid with a cover, ranking, name and publish count, loaded
 * page by page from a paged request. Pull-to-refresh resets to page 1 and replaces albumList;
 * load-more increments pageIndex and appends. A failed page request rolls pageIndex back so the
 * same page is asked for next time. Load-more stays off until a page returns items. Tapping a row
 * opens that kid's album with its "name" and "userid". The empty-state view is inflated from a
 * ViewStub on first use and swapped with the list.
 */
package com.zalveno.ztteacher.fragment.babyalbum.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.CommonActivity;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.PagedListRequest3;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class BabyAlbumActivity extends CommonActivity implements XListView.XListViewListener {

    private final static String TAG = "BabyAlbumActivity";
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

    /**
     * Holds every page loaded so far; the adapter is given this same list.
     */
    private ArrayList<Map> albumList = new ArrayList<Map>();
    private BabyAlbumAdapter adapter;

    private int pageSize = 10;
    /**
     * One-based; page 1 means a refresh that replaces albumList rather than appending to it.
     */
    private int pageIndex = 1;

    private DisplayImageOptions imageOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baby_album);

        // initEvents creates the adapter and initData fills the credentials before initView sends
        // the first request.
        initEvents();
        initData();
        initView();

        // Rounded corners of radius 10 and RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888).
        // EXIF orientation is honored, and default_photo stands in while loading, for empty URLs
        // and on failure. The adapter reads this field each time it binds a row.
        imageOptions = new DisplayImageOptions.Builder()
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
    public void initData() {
        super.initData();
        // Credentials sent with every page request are read once here, and HashToken supplies the
        // platform code, token and date stamp.
        userId = prefs.getString(PreferenceKeys.userId, "");
        schoolId = prefs.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = prefs.getString(PreferenceKeys.mobileSerialNumber, "");

        HashToken hashToken = new HashToken();
        this.platformCode = hashToken.getPlatformCode();
        this.token = hashToken.getToken();
        this.dateStamp = hashToken.getDateStamp();
    }

    @Override
    public void initEvents() {
        super.initEvents();
        listView = findViewById(R.id.lv_baby_album);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
        // Load-more stays off until a page arrives with items.
        listView.setPullLoadEnable(false);
        adapter = new BabyAlbumAdapter(activity);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Click positions are one ahead of albumList, so row 1 maps to index 0. "userid"
                // must be integer text; empty or decimal text makes parseInt throw
                // NumberFormatException.
                String name = MapUtil.getStringOrEmpty(albumList.get(position - 1), "name");
                int kidId = Integer.parseInt(MapUtil.getStringOrEmpty(albumList.get(position - 1), "userid"));
                ActivityNavigator.openAlbum(activity, name, kidId);
            }
        });

        // Only the stub is found here; it is inflated on first need.
        emptyViewStub = (ViewStub) findViewById(R.id.emptyView);
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly("宝贝相册");
        loadAlbumList();
    }

    private void loadAlbumList() {

        // Each request carries the current pageIndex and a pageSize of 10; the callback receives
        // the raw response text.
        new RequestTask(activity, new PagedListRequest3(userId, schoolId, platformCode, pageIndex, pageSize, token, dateStamp, mobileSerialNumber),
                new HttpRequestThread.ResultCallback<String>() {
                    @Override
                    public void accept(String respContent) {
                        Map itemData = JsonUtils.fromJsonWithClassDefault(respContent, Map.class);
                        String jsonCode = MapUtil.getStringOrEmpty(itemData, "status");
                        try {
                            // On a failed status, "-11" shows the login-elsewhere dialog and
                            // anything else shows a toast; both undo the paging through
                            // endFailedLoad.
                            if (HttpApi.checkStatus(itemData)) {
                                //判断数据
                                List<Map> items = (List<Map>) itemData.get("data");
                                items = MapUtil.normalizeList(items);
                                if (items.size() > 0) {
                                    // Page 1 replaces the list and later pages append: after two
                                    // full pages of 10, albumList holds 20 maps.
                                    if (pageIndex == 1) {    //第一页数据
                                        albumList.clear();
                                        albumList.addAll(items);
                                    } else {
                                        albumList.addAll(items);
                                    }
                                    listView.setPullLoadEnable(true);
                                    listView.setPullRefreshEnable(true);
                                    adapter.setItems(albumList);
                                    hideEmptyView();
                                } else {
                                    // This shows the empty view. For a later page,
                                    // hideEmptyView below hides it again, so the empty view
                                    // stays only when page 1 comes back empty.
                                    showEmptyView();
                                    if (pageIndex == 1) {
                                        albumList.clear();
                                    }
                                    listView.setPullLoadEnable(false);
                                }
                                // Page 1 ends the pull-refresh animation, and later pages end the
                                // load-more footer.
                                if (pageIndex == 1) {
                                    adapter.notifyDataSetInvalidated();
                                    listView.stopRefresh();
                                } else {
                                    adapter.notifyDataSetChanged();
                                    listView.stopLoadMore();
                                    hideEmptyView();
                                }
                                // The refresh time updates only when the status check succeeds.
                                String refTime = DateUtil.getNowDateTime();
                                listView.setRefreshTime(refTime);
                            } else if ("-11".equals(jsonCode)) {
                                endFailedLoad();
                                ActivityNavigator.showLoginElsewhereDialog(activity, itemData);
                            } else {
                                endFailedLoad();
                                ToastUtils.showLong(activity, "获取宝贝相册列表失败");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                , true).start();
    }

    /**
     * On page 1 this only stops refreshing. On a later page it also steps back one page: with
     * pages 1 and 2 loaded, load-more makes pageIndex 3, a failure brings it back to 2, and the
     * next load-more asks for page 3 again.
     */
    private void endFailedLoad() {
        if (pageIndex == 1) {
            listView.stopRefresh();
        } else {
            listView.stopLoadMore();
            pageIndex--;
        }
    }

    @Override
    public void onRefresh() {
        // Refresh restarts from page 1, and its results replace albumList.
        pageIndex = 1;
        loadAlbumList();
    }

    @Override
    public void onLoadMore() {
        // Incremented before the request is sent; endFailedLoad undoes it on failure.
        pageIndex++;
        loadAlbumList();
    }


    class AlbumItemHolder {
        ImageView coverView;
        TextView rankView;
        TextView nameView;
        TextView countView;
    }

    /**
     * Binds one album map per row, using its "ranking", "photourlforteacher" as the cover, "name"
     * and "publishNum".
     */
    class BabyAlbumAdapter extends MapListAdapter {

        public BabyAlbumAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            AlbumItemHolder holder;
            if (view == null) {
                // The holder caches the four views so recycled rows skip the findViewById lookups.
                view = inflater.inflate(R.layout.baby_album_list_item, null);
                holder = new AlbumItemHolder();

                holder.coverView = view.findViewById(R.id.iv_kid_photo);
                holder.nameView = view.findViewById(R.id.tv_kid_name);
                holder.rankView = view.findViewById(R.id.tv_serial_number);
                holder.countView = view.findViewById(R.id.tv_photo_num);

                view.setTag(holder);
            } else {
                holder = (AlbumItemHolder) view.getTag();
            }
            String orderNum = MapUtil.getStringOrEmpty(items.get(position), "ranking");
            String urlPath = MapUtil.getStringOrEmpty(items.get(position), "photourlforteacher");
            String name = MapUtil.getStringOrEmpty(items.get(position), "name");
            String number = MapUtil.getStringOrEmpty(items.get(position), "publishNum");
            BabyAlbumActivity.this.imageLoader.displayImage("" + urlPath, holder.coverView, BabyAlbumActivity.this.imageOptions);
            holder.rankView.setText(orderNum);
            holder.nameView.setText(name);
            holder.countView.setText(number);
            return view;
        }
    }

    protected ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Inflates the stub once and sets the empty message on every call. Later calls reuse emptyView.
     */
    private void showEmptyView() {
        if (emptyView == null) {
            emptyView = emptyViewStub.inflate();
        }
        TextView emptyTextView = (TextView) findViewById(R.id.empty_text);
        emptyTextView.setText("暂无宝贝相册数据！");
        emptyView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    /**
     * The stub is inflated here if not yet done, because ViewStub.inflate works only once and
     * emptyView must exist before its visibility is set.
     */
    private void hideEmptyView() {
        if (emptyView == null) {
            emptyView = emptyViewStub.inflate();
        }
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }
}
