/*
 * Shows a paged, pull-to-refresh list of point records of type "1" for the stored user and school,
 * filtered by the date held in a field. The date is read from the fragment arguments when the
 * fragment attaches, then replaced by each "date" MessageEvent, which also restarts at page 1.
 * loadRecords sends one IntegralRecordRequest for the current pageNo; its callback clears the list
 * for page 1, appends later pages and stops the XListView's refresh or load-more indicator. On
 * failure, loadFailed stops that indicator and takes back a load-more increment. EventBus
 * registration happens in onCreate and unregistration in onDestroy.
 */
package com.zalveno.ztteacher.fragment.scores;

import android.app.Activity;
import android.content.Context;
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
import com.zalveno.ztteacher.fragment.recipefragment.model.MessageEvent;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.IntegralRecordRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.EventBusUtils;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements XListViewListener so that pulling the list down or up calls onRefresh or onLoadMore.
 */
public class ExpenditureScoresFragment extends BaseTitleFragment implements XListView.XListViewListener {
    private static final String TAG = "ExpenditureScoresFragment";
    /**
     * Login fields read from preferences in onCreate and sent with each request.
     */
    private String userId;

    private String schoolId;

    /**
     * platformCode, token and dateStamp all come from the same HashToken made in onCreate.
     */
    private String platformCode;

    private String token;

    private String mobileSerialNumber;

    private String dateStamp;

    private ViewStub emptyViewStub;

    private View emptyView;

    private DisplayImageOptions displayOptions;

    private XListView scoreListView;

    /**
     * Filter date read by loadRecords on each call; null until the arguments or a "date" event set
     * it.
     */
    private String date;

    /**
     * Record type sent with every request; AllScoresFragment sends "0".
     */
    private String scoreType = "1";

    private String extraParam;
    ExpenditureAdapter expenditureAdapter;
    /**
     * 用于加载图片的类imageLoader
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Records gathered since the last page-1 load; the adapter holds this same list.
     */
    private ArrayList<Map> scoreList = new ArrayList<>();
    /**
     * Shared instance, created on the first getInstance call.
     */
    private static ExpenditureScoresFragment instance;

    private int pageSize = 10;
    /**
     * Page that the next loadRecords call asks for.
     */
    private int pageNo = 1;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Reads this fragment's own arguments, which the system keeps when it recreates the
        // fragment.
        Bundle arguments = getArguments();
        // Without arguments, date is left as it was.
        if (arguments != null) {
            date = arguments.getString("date");

        }
    }


    public static Fragment getInstance() {
        // The outer check avoids taking the lock once the instance exists; the inner one makes
        // sure only one thread creates it.
        if (instance == null) {
            synchronized (ExpenditureScoresFragment.class) {
                if (instance == null) {
                    instance = new ExpenditureScoresFragment();
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing preference keys give empty strings.
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        // The local HashToken hides the token field, so the field is set through this.token.
        HashToken token = new HashToken();
        platformCode = token.getPlatformCode();
        this.token = token.getToken();

        dateStamp = token.getDateStamp();

        // Paired with the unregister call in onDestroy.
        EventBusUtils.register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        // Only the "date" message triggers a reload, from page 1, and the event's level is kept
        // as the date for later refresh and load-more.
        if ("date".equals(event.getMessage())) {
            // The date is stored before loading, so a later refresh or load-more keeps the same
            // filter.
            date = event.getLevel().toString();
            pageNo = 1;
            loadRecords();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the same layout as AllScoresFragment.
        View view = inflater.inflate(R.layout.fragment_all_scores, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scoreListView = (XListView) view.findViewById(R.id.lv_school_news);
        // Load-more stays disabled until a reply brings at least one record.
        scoreListView.setPullRefreshEnable(true);
        scoreListView.setXListViewListener(this);
        scoreListView.setPullLoadEnable(false);
        // The adapter has no items until the first non-empty reply calls setItems.
        expenditureAdapter = new ExpenditureAdapter(activity);
        scoreListView.setAdapter(expenditureAdapter);
        scoreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


            }
        });
        emptyViewStub = (ViewStub) view.findViewById(R.id.emptyView);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first request goes out for page 1 with the date from the arguments.
        loadRecords();
    }

    private void loadRecords() {
        // The page is captured because the reply arrives after pageNo may have moved on.
        final int requestPage = pageNo;
        new RequestTask(activity,
                new IntegralRecordRequest(userId, schoolId, platformCode,
                        scoreType, date,
                        pageNo,
                        pageSize,
                        token,
                        dateStamp,
                        mobileSerialNumber),
                new HttpRequestThread.ResultCallback<String>() {
                    @Override
                    public void accept(String json) {
                        Map map = JsonUtils.fromJsonWithClassDefault(json, Map.class);
                        // Status "-11" shows the login-elsewhere dialog, and the map still goes
                        // through the status check after it.
                        if ("-11".equals(MapUtil.getStringOrEmpty(map, "status"))) {
                            ActivityNavigator.showLoginElsewhereDialog(activity, map);
                        }
                        try {
                            if (HttpApi.checkStatus(map)) {
                                List<Map> records = (List<Map>) map.get("integralDetail");
                                records = MapUtil.normalizeList(records);
                                // Page 1 replaces the whole list, even when it comes back empty,
                                // and later pages append to it. For example, pages 1 and 2 with
                                // pageSize 10 give up to 20 records.
                                if (requestPage == 1) {
                                    scoreList.clear();
                                }
                                // An empty page disables load-more; a non-empty page enables both
                                // pull actions again.
                                if (records.size() > 0) {
                                    scoreList.addAll(records);
                                    scoreListView.setPullLoadEnable(true);
                                    scoreListView.setPullRefreshEnable(true);
                                    // Always the same list object, so the adapter sees pages
                                    // appended in place.
                                    expenditureAdapter.setItems(scoreList);
                                } else {
                                    scoreListView.setPullLoadEnable(false);
                                }

                                // After a page-1 reload the adapter is invalidated because the
                                // list was cleared; later pages just report a change.
                                if (requestPage == 1) {
                                    expenditureAdapter.notifyDataSetInvalidated();
                                    scoreListView.stopRefresh();
                                } else {
                                    expenditureAdapter.notifyDataSetChanged();
                                    scoreListView.stopLoadMore();
                                }
                                // This local date hides the date field, so only the refresh label
                                // gets the current time and the filter that loadRecords reads
                                // stays unchanged.
                                String date = DateUtil.getNowDateTime();
                                scoreListView.setRefreshTime(date);
                            } else {
                                loadFailed(requestPage);
                            }
                        } catch (Exception e) {
                            // A thrown exception, such as a bad cast of integralDetail, counts as
                            // a failed load.
                            e.printStackTrace();
                            loadFailed(requestPage);
                        }
                    }
                }, true)
                .start();
    }


    /**
     * Ends the refresh or load-more that asked for requestPage; a failed later page is asked for
     * again next time.
     */
    private void loadFailed(int requestPage) {
        // For example, with pageNo at 3 after a load-more, a failed page 3 takes it back to 2, so
        // the next load-more asks for 3 again. A refresh that reset pageNo to 1 in the meantime is
        // kept.
        if (requestPage == 1) {
            scoreListView.stopRefresh();
        } else {
            scoreListView.stopLoadMore();
            if (pageNo == requestPage) {
                pageNo--;
            }
        }
        // The same long failure toast appears after a failed refresh or a failed load-more.
        ToastUtils.showLong(activity, "获取积分明细失败");
    }

    @Override
    public void onRefresh() {
        // Restarts at page 1; the reply replaces the whole list.
        pageNo = 1;
        loadRecords();

    }

    @Override
    public void onLoadMore() {
        // The page number is raised before the request and is lowered again if the request fails.
        pageNo++;
        loadRecords();


    }

    @Override
    public String getPageName() {
        return TAG;
    }

    /**
     * Row adapter over the records that MapListAdapter holds as items.
     */
    class ExpenditureAdapter extends MapListAdapter {
        public ExpenditureAdapter(Context context) {
            super(context);
        }

        /**
         * createTime, sumScore, taskName and goodsCoverUrl are bound, into the date, add, name and photo
         * fields of the row.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ExpenditureViewHolder holder = null;
            // Inflates a row only when there is no recycled view, and stores its child views in a
            // holder tag for reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.myscores_list_item, null);

                holder = new ExpenditureViewHolder();
                holder.photo = (ImageView) convertView.findViewById(R.id.iv_school_news_list_item_photo);
                holder.dateText = (TextView) convertView.findViewById(R.id.tv_date);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
                holder.addText = (TextView) convertView.findViewById(R.id.tv_add);
                holder.balanceText = (TextView) convertView.findViewById(R.id.tv_balance);

                convertView.setTag(holder);
            } else {
                holder = (ExpenditureViewHolder) convertView.getTag();
            }
            // Each field is read from the record map at this position through getStringOrEmpty.
            String createTime = MapUtil.getStringOrEmpty(items.get(position), "createTime");
            String taskName = MapUtil.getStringOrEmpty(items.get(position), "taskName");
            String goodsCoverUrl = MapUtil.getStringOrEmpty(items.get(position), "goodsCoverUrl");
            String sumScore = MapUtil.getStringOrEmpty(items.get(position), "sumScore");
            String integralScore = MapUtil.getStringOrEmpty(items.get(position), "integralScore");

            holder.dateText.setText(createTime);

            holder.addText.setText(sumScore);

            holder.nameText.setText(taskName);

            // The image loader's default options apply, since none are passed.
            imageLoader.displayImage(goodsCoverUrl, holder.photo);

            return convertView;
        }
    }

    /**
     * Caches the child views of one record row.
     */
    class ExpenditureViewHolder {
        ImageView photo;

        TextView dateText;

        TextView nameText;

        TextView addText;

        TextView balanceText;
    }
}
