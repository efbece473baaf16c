/*
 * Loads and shows a paged list of score records for one date in a pull-to-refresh XListView,
 * fetched from the server with an IntegralRecordRequest. The date first comes from the "date"
 * argument read in onAttach. After that, a "date" MessageEvent delivered on the main thread
 * replaces it and restarts at page 1. onRefresh resets pageNo to 1 and onLoadMore increments it,
 * and both call loadScores. Its callback either replaces or appends to scoreList and stops the
 * gesture that is pending, while loadFailed undoes the page step when a request fails. The request
 * credentials are read once in onCreate, which the lifecycle runs before the first load in
 * onActivityCreated.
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

public class IncomeScoresFragment extends BaseTitleFragment implements XListView.XListViewListener {
    private static final String TAG = "IncomeScoresFragment";
    /**
     * Held statically, so every getInstance call returns this same object until the process ends.
     * Its pageNo, date and scoreList go with it each time it is reused.
     */
    private static IncomeScoresFragment instance;
    private ViewStub emptyView;
    private View emptyLayout;
    /**
     * Read once in onCreate: the ids come from preferences, with an empty string when a key is
     * unset, and the platform code, token and stamp come from a new HashToken.
     */
    private String schoolId, userId, appKey, timeSpan, mobileSerialNumber, appType, schoolCode;
    private DisplayImageOptions imageLoader;
    private XListView listView;
    ScoreListAdapter listAdapter;
    protected ImageLoader loader = ImageLoader.getInstance();
    /**
     * Backing list for the adapter. A page-1 reply clears it and later pages append to it, so it
     * holds every page loaded since the last page-1 reply.
     */
    private ArrayList<Map> scoreList = new ArrayList<>();
    private int pageSize = 10;
    /**
     * 1-based number of the page that the next loadScores asks for; pageSize is sent unchanged
     * with every request.
     */
    private int pageNo = 1;
    /**
     * Fixed type value sent with every request.
     */
    private String type = "2";
    /**
     * Null until the arguments or a "date" event supply a value.
     */
    private String date;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Read here because onAttach runs before onActivityCreated, so the first load already
        // sends the date the host put in the arguments.
        Bundle arguments = getArguments();
        if (arguments != null) {
            date = arguments.getString("date");
        }
    }

    /**
     * Lazy double-checked creation: the second null check inside the lock keeps two threads that
     * both saw null from building two fragments.
     */
    public static Fragment getInstance() {
        if (instance == null) {
            synchronized (IncomeScoresFragment.class) {
                if (instance == null) {
                    instance = new IncomeScoresFragment();
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();

        // Paired with unregister in onDestroy, so the subscription lasts for the whole fragment
        // lifetime rather than only while its view exists.
        EventBusUtils.register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        // Only the "date" message triggers a reload, from page 1, and the event's level is kept
        // as the date for later refresh and load-more.
        if ("date".equals(event.getMessage())) {
            date = event.getLevel().toString();
            pageNo = 1;
            loadScores();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_scores, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (XListView) view.findViewById(R.id.lv_school_news);
        // Pull-to-refresh is on from the start, but load-more stays off until a page comes back
        // with items. An empty first result therefore never offers a next page.
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
        listView.setPullLoadEnable(false);
        listAdapter = new ScoreListAdapter(activity);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        emptyView = (ViewStub) view.findViewById(R.id.emptyView);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Initial load for the date read in onAttach, using whatever pageNo currently holds.
        loadScores();
    }

    private void loadScores() {

        // Snapshot of the page, because pageNo can change through refresh, load-more or a date
        // event before the callback runs. The callback and loadFailed decide by this value, not by
        // the field.
        final int requestPage = pageNo;
        // The request is built from the field values at this call, so a date change made later
        // only affects the next request.
        RequestTask requestTask = new RequestTask(activity, new IntegralRecordRequest(userId, schoolId, appType, type, date, pageNo, pageSize, appKey, timeSpan, mobileSerialNumber),
                new HttpRequestThread.ResultCallback<String>() {

                    @Override
                    public void accept(String t) {
                        Map result = JsonUtils.fromJsonWithClassDefault(t, Map.class);
                        // A "-11" status opens the login-elsewhere dialog, and processing still
                        // goes on to the status check below.
                        if ("-11".equals(MapUtil.getStringOrEmpty(result, "status"))) {
                            ActivityNavigator.showLoginElsewhereDialog(activity, result);
                        }
                        // Any exception thrown while reading the reply or updating the list is
                        // handled the same way as a rejected status.
                        try {
                            if (HttpApi.checkStatus(result)) {
                                List<Map> list = MapUtil.normalizeList((List) result.get("integralDetail"));
                                // Page 1 replaces the list, even when it comes back empty, and
                                // later pages append. With pageSize 10, pages 1 and 2 together
                                // give at most 20 entries. An empty page turns load-more off.
                                if (requestPage == 1) {
                                    scoreList.clear();
                                }
                                if (list.size() > 0) {
                                    scoreList.addAll(list);
                                    // A non-empty page turns load-more back on, so the next
                                    // onLoadMore asks for requestPage + 1.
                                    listView.setPullLoadEnable(true);
                                    listView.setPullRefreshEnable(true);
                                    listAdapter.setItems(scoreList);
                                } else {
                                    listView.setPullLoadEnable(false);
                                }
                                // Page 1 invalidates the whole list and ends the pull-down. Later
                                // pages only report a change and end the load-more footer.
                                if (requestPage == 1) {
                                    listAdapter.notifyDataSetInvalidated();
                                    listView.stopRefresh();
                                } else {
                                    listAdapter.notifyDataSetChanged();
                                    listView.stopLoadMore();
                                }
                                String dateTime = DateUtil.getNowDateTime();
                                // Set only on success, so the header keeps the time of the last
                                // good load.
                                listView.setRefreshTime(dateTime);

                            } else {
                                loadFailed(requestPage);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            loadFailed(requestPage);
                        }
                    }
                }, true);
        requestTask.start();
    }

    /**
     * Ends the refresh or load-more that asked for requestPage; a failed later page is asked for
     * again next time.
     */
    private void loadFailed(int requestPage) {
        if (requestPage == 1) {
            listView.stopRefresh();
        } else {
            listView.stopLoadMore();
            // Steps back only if no newer request has moved pageNo since this one started. For
            // example, if requestPage 3 fails while pageNo is 3, pageNo becomes 2 and the next
            // load-more asks for page 3 again.
            if (pageNo == requestPage) {
                pageNo--;
            }
        }
        ToastUtils.showLong(activity, "获取积分明细失败");
    }

    @Override
    public void onRefresh() {
        // A refresh always restarts at page 1, which the callback treats as replacing the list.
        pageNo = 1;
        loadScores();
    }

    @Override
    public void onLoadMore() {
        // Advances before loading; if that page fails, loadFailed steps pageNo back.
        pageNo++;
        loadScores();
    }

    /**
     * View references for one row, kept as the row view's tag so that a recycled row skips the
     * findViewById calls.
     */
    class ScoreItemHolder {
        ImageView image;
        TextView date;
        TextView name;
        TextView add;
        TextView balance;
    }

    /**
     * Binds each score record map to a row: createTime goes to the date view, sumScore to the add
     * view and taskName to the name view, and goodsCoverUrl is loaded into the image.
     */
    class ScoreListAdapter extends MapListAdapter {
        public ScoreListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ScoreItemHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.myscores_list_item, null);
                holder = new ScoreItemHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.iv_school_news_list_item_photo);
                holder.date = (TextView) convertView.findViewById(R.id.tv_date);
                holder.name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.add = (TextView) convertView.findViewById(R.id.tv_add);
                holder.balance = (TextView) convertView.findViewById(R.id.tv_balance);
                convertView.setTag(holder);
            } else {
                holder = (ScoreItemHolder) convertView.getTag();
            }
            String createTime = MapUtil.getStringOrEmpty(items.get(position), "createTime");
            String taskName = MapUtil.getStringOrEmpty(items.get(position), "taskName");
            String goodsCoverUrl = MapUtil.getStringOrEmpty(items.get(position), "goodsCoverUrl");
            String sumScore = MapUtil.getStringOrEmpty(items.get(position), "sumScore");
            String integralScore = MapUtil.getStringOrEmpty(items.get(position), "integralScore");
            holder.date.setText(createTime);
            holder.add.setText(sumScore);
            holder.name.setText(taskName);
            // No DisplayImageOptions are passed, so the loader's configured defaults apply.
            loader.displayImage(goodsCoverUrl, holder.image);
            return convertView;
        }
    }

    @Override
    public String getPageName() {
        return IncomeScoresFragment.TAG;
    }
}
