/*
 * Shows a paged list of children (photo, name, class) for one check type and one day, fetched from
 * the server up to pageSize rows per request. loadList builds a CheckTypeRequest from the
 * credentials read in onCreate, the checkType argument, currentDate and pageIndex. Its callback
 * replaces the rows for page 1, appends them for later pages, and then stops the matching
 * XListView indicator. Pull-to-refresh resets pageIndex to 1, load-more raises it first, and
 * loadFailed lowers it again when that page fails. A broadcast with a new date resets paging and
 * reloads.
 */
package com.zalveno.ztteacher.fragment.threenspections;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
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
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.fragment.BaseTitleFragment;
import com.zalveno.ztteacher.fragment.threenspections.ui.DailyThreeInspectionsActivity;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.CheckTypeRequest;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class NormalInspectionFragment extends BaseTitleFragment implements XListView.XListViewListener {
    private static final String TAG = "NormalFragment";

    /**
     * Once it is set, every later getInstance call returns this same object, so records,
     * pageIndex, checkType and currentDate carry over between uses.
     */
    private static NormalInspectionFragment instance;
    private XListView listView;
    private NormalListAdapter adapter;
    /**
     * Double-checked creation under the class lock; an existing instance is returned even while it
     * is added to a host.
     */
    public static Fragment getInstance() {
        if (instance == null) {
            synchronized (NormalInspectionFragment.class) {
                if (instance == null) {
                    instance = new NormalInspectionFragment();
                }
            }
        }
        return instance;
    }

    /**
     * Universal Image Loader singleton that the row adapter uses to load each child's photo.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    private ViewStub emptyStub;
    private View emptyView;

    /**
     * Rows collected over all loaded pages; page 1 replaces the contents, later pages append, and
     * the adapter is handed this same list.
     */
    private ArrayList<Map> records = new ArrayList<Map>();

    private String teacherId;// 老师id
    private String schoolId;// 园所id
    private String appType;
    private String appKey;// 账号
    private String timeSpan;
    private String mobileSerialNumber;

    private int pageSize = 10;// 每页显示的个数
    /**
     * One-based; onRefresh and the date broadcast set it to 1, onLoadMore raises it before the
     * request, and loadFailed may lower it again.
     */
    private int pageIndex = 1;// 请求的页码数

    /**
     * Read from the "checkType" argument in onCreate and sent with every request; Bundle.getInt
     * gives 0 when the key is absent, and with no arguments at all the earlier value is kept.
     */
    private int checkType;//今日起检记录的类型,1:晨检,2:午检,3:晚检
    /**
     * Changed later only by onCreate and the date broadcast; refresh and load-more reuse whatever
     * value it holds.
     */
    private String currentDate = DailyThreeInspectionsActivity.currentDate;

    @Override
    public String getPageName() {
        return TAG;
    }

    private DisplayImageOptions displayOptions;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The receiver stays registered until onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("change.fragment.NormalFragment");
        this.activity.registerReceiver(dateReceiver, intentFilter);
    }

    /**
     * Senders must put the day in the "date" extra; a missing extra gives null, which is stored
     * and sent as is. Exceptions from the reload are printed and dropped, so a bad broadcast does
     * not crash the app.
     */
    private BroadcastReceiver dateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String date = intent.getStringExtra("date");
                currentDate = date;
                // Reset before loadList so the request goes out as page 1 and its reply replaces
                // the old day's rows instead of appending.
                pageIndex = 1;
                loadList(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // the instance is shared by every list screen: each starts at page 1 of the overview's day
        currentDate = DailyThreeInspectionsActivity.currentDate;
        pageIndex = 1;
        // An empty string is the fallback for a missing preference and is sent unchanged.
        teacherId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");

        // The platform code, token and date stamp are read once here and reused for every request
        // this instance sends, including later pages and refreshes.
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();

        Bundle bundle = getArguments();
        if (bundle != null){
            checkType = bundle.getInt("checkType");
        }
        // Loading, empty-URI and failed images all show the same default head. RGB_565 uses two
        // bytes per pixel instead of four. Memory and disk caching let recycled rows show photos
        // again without another download.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.head_man)
                .showImageForEmptyUri(R.mipmap.head_man)
                .showImageOnFail(R.mipmap.head_man)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_normal, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (XListView) view.findViewById(R.id.lv_normal_list);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
        // Load-more stays off until a page with rows arrives, so the list cannot ask for page 2
        // before page 1 has succeeded.
        listView.setPullLoadEnable(false);

        adapter = new NormalListAdapter(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        // Only the stub is found here; it is inflated on first use by showEmptyView or
        // hideEmptyView.
        emptyStub = (ViewStub) view.findViewById(R.id.emptyView);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, because the callback uses listView and adapter. The first load
        // uses currentDate with the current pageIndex.
        loadList(currentDate);
    }

    private void loadList(String date) {

        // The request carries the current pageIndex, and the callback uses the page the request
        // was sent with to decide between replacing and appending.
        final int requestPage = this.pageIndex;
        // For example, if load-more sends page 2 and the user pulls to refresh before it returns,
        // pageIndex is already 1, yet the page 2 reply still appends and ends the load-more
        // footer.
        RequestTask requestTask = new RequestTask(activity,
                new CheckTypeRequest(teacherId, schoolId, appType, date,this.checkType,
                        this.pageSize,this.pageIndex,appKey,timeSpan,mobileSerialNumber),
                new HttpRequestThread.ResultCallback<String>() {

                    @Override
                    public void accept(String jsonStr) {

                        Map map = JsonUtils.fromJsonWithClassDefault(jsonStr, Map.class);

                        try {
                            // When the status check fails, or reading the reply throws, a toast
                            // is shown and the list is left as it was.
                            if (HttpApi.checkStatus(map)) {

                                List datas = (List) map.get("data");
                                // Each map is one child row, read by NormalListAdapter through
                                // "photoUrl", "kidName" and "className".
                                List<Map> records = MapUtil.normalizeList(datas);

                                // Any non-empty page turns load-more back on, even one shorter
                                // than pageSize; only an empty page turns it off. With 10 rows and
                                // then 4, the next load-more asks for page 3, gets 0 rows and
                                // disables the footer.
                                if (records.size() > 0) {
                                    if (requestPage == 1) {
                                        NormalInspectionFragment.this.records.clear();
                                        NormalInspectionFragment.this.records.addAll(records);
                                    }else {
                                        NormalInspectionFragment.this.records.addAll(records);
                                    }
                                    listView.setPullLoadEnable(true);
                                    listView.setPullRefreshEnable(true);

                                    adapter.setItems(NormalInspectionFragment.this.records);
                                } else {
                                    // An empty page 1 means the day has no rows, so the previous
                                    // day's rows are dropped; an empty later page keeps what is
                                    // already loaded.
                                    if (requestPage == 1) {
                                        //第一次加载就没有数据的情况下,需要清空之前的数据
                                        NormalInspectionFragment.this.records.clear();
                                    }
                                    listView.setPullLoadEnable(false);
                                }

                                // Page 1 invalidates the whole data set and ends the
                                // pull-to-refresh header; later pages only report a change and end
                                // the load-more footer. The indicator that started the request
                                // must be stopped here, or it keeps spinning.
                                if (requestPage == 1) {
                                    // 刷新数据
                                    adapter.notifyDataSetInvalidated();
                                    listView.stopRefresh();
                                } else {
                                    // 加载更多
                                    adapter.notifyDataSetChanged();
                                    listView.stopLoadMore();
                                }
                                // The header shows when the last successful load finished.
                                String dateTime = DateUtil.getNowDateTime();
                                listView.setRefreshTime(dateTime);
                            } else {
                                loadFailed(requestPage);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            loadFailed(requestPage);
                        }

                    }
                }
        );
        requestTask.start();
    }

    /**
     * Ends the refresh or load-more that asked for requestPage; a failed later page is asked for
     * again next time.
     */
    private void loadFailed(int requestPage) {
        ToastUtils.showLong(activity, "获取正常列表失败");
        if (requestPage == 1) {
            listView.stopRefresh();
        } else {
            listView.stopLoadMore();
            // The page is only rolled back if nothing moved pageIndex in the meantime. If page 3
            // fails while pageIndex is still 3, it becomes 2 and the next load-more asks for 3
            // again; if a refresh has already set it to 1, it stays 1.
            if (pageIndex == requestPage) {
                pageIndex = requestPage - 1;
            }
        }
    }

    @Override
    public void onRefresh() {
        // Always restarts at page 1 for the stored date, so the reply replaces the list.
        pageIndex = 1;
        this.loadList(this.currentDate);
    }

    @Override
    public void onLoadMore() {
        pageIndex = pageIndex + 1;
        this.loadList(this.currentDate);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onAttach; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        getActivity().unregisterReceiver(dateReceiver);
    }

    /**
     * ViewStub.inflate works only once because the stub replaces itself in the layout. The
     * inflated view is therefore kept in emptyView, and later calls only switch visibility between
     * it and the list.
     */
    private void showEmptyView() {
        if (emptyView == null) {
            emptyView = emptyStub.inflate();
            TextView emptyText = (TextView) emptyView.findViewById(R.id.empty_text);
            emptyText.setText("暂无正常列表数据！");
        }
        emptyView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    /**
     * Inflates the stub too when needed, so emptyView is non-null afterwards while the list is
     * shown.
     */
    private void hideEmptyView() {
        if (emptyView == null) {
            emptyView = emptyStub.inflate();
        }
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    // 正常列表
    class NormalListAdapter extends MapListAdapter {

        public NormalListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NormalListHolder holder;

            if (convertView == null) {
                // With a null parent, the layout params on the row's root element are not applied.
                convertView = this.inflater.inflate(R.layout.normal_list_item, null);

                holder = new NormalListHolder();

                holder.photo = (ImageView) convertView.findViewById(R.id.iv_kid_photo);
                holder.kidName = (TextView) convertView.findViewById(R.id.tv_kid_name);
                holder.className = (TextView) convertView.findViewById(R.id.tv_class);
                convertView.setTag(holder);
            } else {
                holder = (NormalListHolder) convertView.getTag();
            }

            //头像地址
            String photoUrl = MapUtil.getStringOrEmpty(items.get(position), "photoUrl");

            String kidName = MapUtil.getStringOrEmpty(items.get(position), "kidName");
            String className = MapUtil.getStringOrEmpty(items.get(position), "className");

            // The photo loads asynchronously through the shared loader; an empty URL string gets
            // the empty-URI placeholder from displayOptions.
            imageLoader.displayImage("" + photoUrl, holder.photo, displayOptions);

            holder.kidName.setText(kidName);
            holder.className.setText(className);

            return convertView;
        }

    }

    /**
     * Views of one row, kept as the row view's tag.
     */
    class NormalListHolder {
        ImageView photo;
        TextView kidName;
        TextView className;
    }
}
