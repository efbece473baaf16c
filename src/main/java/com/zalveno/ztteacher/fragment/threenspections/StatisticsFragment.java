/*
 * Shows for one day the weekly and monthly abnormal counts and a per-class table of morning, noon,
 * evening and total check counts. loadStatistics sends a DateQueryRequest built from the
 * credentials read in onCreate and fills the text views and StatisticsListAdapter from the
 * "statistic" part of the reply. It runs on every onResume and whenever a
 * "refresh.fragment.StatisticsFragment" broadcast supplies a new date and total. The total text
 * comes only from that broadcast, never from the reply. Both paths write straight into views that
 * onViewCreated sets up.
 */
package com.zalveno.ztteacher.fragment.threenspections;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.fragment.BaseTitleFragment;
import com.zalveno.ztteacher.fragment.threenspections.ui.DailyThreeInspectionsActivity;
import com.zalveno.ztteacher.fragment.threenspections.view.MyListView;
import com.zalveno.ztteacher.fragment.threenspections.view.ScollListView;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.DateQueryRequest;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.List;
import java.util.Map;

public class StatisticsFragment extends BaseTitleFragment{
    private static final String TAG = "StatisticsFragment";
    private static StatisticsFragment instance;

    /**
     * Returns one shared instance, created lazily under the class lock, or a new one while the
     * shared instance is still held by a host. All callers share its fields.
     */
    public static Fragment getInstance() {
        // For example, the first call creates A; once A is added, the next call creates B and
        // overwrites the static field, so later calls no longer return A.
        if (instance == null || instance.isAdded()) {
            synchronized (StatisticsFragment.class) {
                if (instance == null || instance.isAdded()) {
                    instance = new StatisticsFragment();
                }
            }
        }
        return instance;
    }

    private Map statistic;
    private Map dayCounts;

    /**
     * Set in onViewCreated and used by StatisticsListAdapter to inflate rows, so rows can only be
     * built once the view exists.
     */
    private LayoutInflater inflater;

    private ViewStub emptyStub;
    private View emptyView;


    /**
     * totalText is changed only by the broadcast, while monthText and weekText are changed only by
     * loadStatistics.
     */
    private TextView totalText, monthText, weekText;
    private ScollListView scrollList;
    private MyListView classList;

    private StatisticsListAdapter classAdapter;

    private String teacherId;// 老师 id
    private String schoolId;// 园所id
    private String appType;
    private String appKey;// 账号
    private String timeSpan;
    private String mobileSerialNumber;

    /**
     * Replaced by onCreate and then only by the broadcast; onResume reloads with whatever it
     * holds.
     */
    private String currentDate = DailyThreeInspectionsActivity.currentDate;

    @Override
    public String getPageName() {
        return TAG;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("refresh.fragment.StatisticsFragment");

        // Registered on the attaching activity. The matching unregister is in onDetach and
        // must stay paired with this call.
        activity.registerReceiver(statsReceiver, intentFilter);

    }

    /**
     * Expects "date" and "total" extras. totalText is written first, so a broadcast that arrives
     * before onViewCreated meets a null view, and the exception is printed before currentDate or
     * the data change.
     */
    private BroadcastReceiver statsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String date = intent.getStringExtra("date");
                String total = intent.getStringExtra("total");
                totalText.setText(total);
                currentDate = date;
                loadStatistics(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // the instance is shared by every overview screen: each starts at its own day
        currentDate = DailyThreeInspectionsActivity.currentDate;
        // An empty string is the fallback for a missing preference and is sent unchanged.
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        teacherId = preferences.getString(PreferenceKeys.userId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");

        // The token values are read once per onCreate and reused for every reload of this
        // instance.
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_statistics, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        classList = (MyListView) view.findViewById(R.id.mylist);

        inflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // Created here but only attached to classList when a load succeeds.
        classAdapter = new StatisticsListAdapter(activity);

        totalText = (TextView) view.findViewById(R.id.tv_total);
        monthText = (TextView) view.findViewById(R.id.tv_month);
        weekText = (TextView) view.findViewById(R.id.tv_week);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Nothing loads here; the first load comes from onResume.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, for the date of the last change broadcast.
        loadStatistics(currentDate);
    }

    /**
     * 按班级,日期统计三检
     *
     * @param date 查询日期
     */
    private void loadStatistics(String date) {

        // ThreeInspectionsFragment sends the same request type; this fragment reads only
        // "data.statistic" from the reply.
        RequestTask requestTask = new RequestTask(activity,
                new DateQueryRequest(teacherId, schoolId, appType, date,
                        appKey, timeSpan, mobileSerialNumber),
                new HttpRequestThread.ResultCallback<String>() {

                    @Override
                    public void accept(String jsonStr) {

                        Map map = JsonUtils.fromJsonWithClassDefault(jsonStr, Map.class);
                        try {
                            if (HttpApi.checkStatus(map)) {

                                Map data = MapUtil.normalizeMap((Map) map.get("data"));

                                statistic = MapUtil.normalizeMap((Map) data.get("statistic"));
                                // The week and month counts are shown after fixed labels; the keys
                                // must match the reply's field names exactly.
                                String week = MapUtil.getStringOrEmpty(statistic, "weekCount");
                                String month = MapUtil.getStringOrEmpty(statistic, "monthCount");

                                weekText.setText("本周异常人数:" + week);
                                monthText.setText("本月异常人数:" + month);

                                // Each entry is one class row. The adapter reads "className",
                                // "moningCount", "nooningCount", "eveningCount" and "totalCount",
                                // spelled as they are here.
                                List classListCounts = (List) statistic.get("classListCount");
                                List<Map> classListCount = MapUtil.normalizeList(classListCounts);
                                classAdapter.setItems(classListCount);
                                // The adapter is attached again after each successful setItems, so
                                // the class list picks up the new rows.
                                classList.setAdapter(classAdapter);

                            } else {
                                // On failure the earlier counts and rows stay on screen, and only
                                // a toast is shown.
                                ToastUtils.showLong(activity, "获取统计数据失败");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtils.showLong(activity, "获取统计数据失败");
                        }

                    }
                }
        );
        requestTask.start();
    }

    @Override
    @SuppressLint("NewApi")
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Unregisters before super.onDetach, as the counterpart of the registration in onAttach.
        getActivity().unregisterReceiver(statsReceiver);
        super.onDetach();
    }

    /**
     * Shows one class's counts per row and reuses the holder from the view tag when a row is
     * recycled.
     */
    class StatisticsListAdapter extends MapListAdapter {

        public StatisticsListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            StatisticsHolder holder;

            if (convertView == null) {
                // Rows are inflated with the fragment's own inflater, which is set in
                // onViewCreated, and with a null parent.
                convertView = StatisticsFragment.this.inflater.inflate(R.layout.fragment_statissicsl_list_item, null);

                holder = new StatisticsHolder();

                holder.className = (TextView) convertView.findViewById(R.id.tv_class_name);
                holder.morningCount = (TextView) convertView.findViewById(R.id.tv_morning_check_count);
                holder.noonCount = (TextView) convertView.findViewById(R.id.tv_noon_check_count);
                holder.eveningCount = (TextView) convertView.findViewById(R.id.tv_night_check_count);
                holder.totalCount = (TextView) convertView.findViewById(R.id.tv_total_check_count);

                convertView.setTag(holder);
            } else {
                holder = (StatisticsHolder) convertView.getTag();
            }

            String className = MapUtil.getStringOrEmpty(items.get(position), "className");
            String morningCount = MapUtil.getStringOrEmpty(items.get(position), "moningCount");
            String noonCount = MapUtil.getStringOrEmpty(items.get(position), "nooningCount");
            String eveningCount = MapUtil.getStringOrEmpty(items.get(position), "eveningCount");
            String totalCount = MapUtil.getStringOrEmpty(items.get(position), "totalCount");

            holder.className.setText(className);
            holder.morningCount.setText(morningCount);
            holder.noonCount.setText(noonCount);
            holder.eveningCount.setText(eveningCount);
            holder.totalCount.setText(totalCount);

            return convertView;
        }
    }

    /**
     * Views of one class row, kept as the row view's tag.
     */
    class StatisticsHolder {
        TextView className;
        TextView morningCount;
        TextView noonCount;
        TextView eveningCount;
        TextView totalCount;
    }
}
