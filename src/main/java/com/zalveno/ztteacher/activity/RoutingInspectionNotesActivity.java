/*
 * Shows one day's inspection records and lets the user step one day back or forward with two
 * buttons. initData takes the starting day from the device clock and splits it into year, month
 * and day for the header. Each step rewrites today, selectedDate and those three numbers, updates
 * the header, then calls loadInspections, which fetches that day's list and hands it to
 * InspectionListAdapter. onResume reloads whatever day today holds at that moment, so coming back
 * from a detail screen keeps the chosen day. Tapping a row's name area opens
 * RoutingInspectionDetailActivity in "history" mode with that row's map and its project list.
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.DateRequest2;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.ParentListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 巡检历史记录
 */
public class RoutingInspectionNotesActivity extends CommonActivity{

    private ImageButton backButton;//返回按钮
    private ListView inspectionListView;//巡检历史列表
    private InspectionListAdapter adapter;
    /**
     * Header label, rewritten in year年month月day日 form whenever the shown day changes.
     */
    private TextView dayText = null;//显示当前日期的textview

    /**
     * Read once in initData and passed unchanged to every DateRequest2. The HashToken values are
     * not renewed when the user pages through days.
     */
    private String userId;
    private String schoolId;
    private String appType;
    private String appKey;
    private String timeSpan;
    private String mobileSerialNumber;

    /**
     * Numeric parts of the shown day, used only to build the header text.
     */
    private int year = 0;
    private int month = 0;
    private int day = 0;
    /**
     * After any step, today and selectedDate hold the same yyyy-MM-dd text. The buttons step from
     * selectedDate, and onResume reloads today.
     */
    private String today = "";//用于往前往后翻页显示日期
    private String selectedDate = "";
    /**
     * Stays at the device's day from initData, so it is the upper limit for next-day steps.
     */
    private String currentDate = "";
    /**
     * Lower limit for previous-day steps, in the same yyyy-MM-dd form the comparisons use.
     */
    private String minDate = "2000-01-01";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routing_inspection_notes);
        // initData must run before initView, because the header text is built from year, month and
        // day.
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
        timeSpan = hashToken.getDateStamp();

        Date date = new Date();
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        today = sf.format(date);
        selectedDate = today;
        currentDate = today;
        // today is yyyy-MM-dd, so split("-") gives year, month and day in that order. parseInt
        // drops the zero padding, so a month of 03 appears as 3 in the header.
        year = Integer.parseInt(today.split("-")[0]);
        month = Integer.parseInt(today.split("-")[1]);
        day = Integer.parseInt(today.split("-")[2]);
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly(getResources().getString(R.string.home_InspectionHistory));
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        inspectionListView = (ListView) findViewById(R.id.lv_routing_inspection);
        adapter = new InspectionListAdapter(activity);
        inspectionListView.setAdapter(adapter);

        dayText = (TextView) findViewById(R.id.tv_day);
        dayText.setText(year + "年" + month + "月" + day + "日");

        // Both buttons go to this activity's onClick, which picks the direction by view id.
        findViewById(R.id.btn_prev_day).setOnClickListener(this);
        findViewById(R.id.btn_next_day).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first load happens here rather than in onCreate. Later resumes reload the day
        // currently shown, not the device's day.
        loadInspections(today);
    }

    /**
     * Sends startDate together with the stored user, school and HashToken values. The callback
     * parses the reply into a Map and branches on its status.
     */
    private void loadInspections(String startDate){
        new RequestTask(activity, new DateRequest2(userId, schoolId, appType, startDate, appKey, timeSpan, mobileSerialNumber),
                new HttpRequestThread.ResultCallback<String>() {
                    @Override
                    public void accept(String result) {
                        final Map<?, ?> resultMap = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                        final String code = MapUtil.getStringOrEmpty(resultMap, "status");
                        try {
                            if (HttpApi.checkStatus(resultMap)){
                                // On success, the list under data.inspectionList replaces the
                                // adapter items. Setting the adapter again makes the ListView
                                // rebuild its rows from them.
                                Map<?,?> dataMap = MapUtil.normalizeMap((Map) resultMap.get("data"));
                                List<Map> list = MapUtil.normalizeList((List) dataMap.get("inspectionList"));
                                adapter.setItems(list);
                                inspectionListView.setAdapter(adapter);
                            } else {
                                // Status "-11" gets a dialog from ActivityNavigator instead of the
                                // generic failure toast.
                                if ("-11".equals(code)) {
                                    ActivityNavigator.showLoginElsewhereDialog(activity,resultMap);
                                } else {
                                    ToastUtils.showLong(activity,"获取巡检列表失败");
                                }
                            }
                        } catch (Exception e) {
                            // Any exception while parsing or binding is only printed. If it
                            // happens before setItems, the previous day's rows stay on screen
                            // under the new header.
                            e.printStackTrace();
                        }

                    }
                },true).start();
    }

    /**
     * Binds each inspection map to a row, reusing inflated rows through InspectionItemHolder.
     */
    class InspectionListAdapter extends MapListAdapter {

        public InspectionListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            InspectionItemHolder holder;

            // View lookups happen only when a row is first inflated. A recycled row brings its
            // holder back through the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.routing_inspection_list_item, null);
                holder = new InspectionItemHolder();

                holder.nameLayout = (LinearLayout) convertView.findViewById(R.id.ll_inspection_name);
                holder.addressText = (TextView) convertView.findViewById(R.id.item_address);
                holder.statusText = (TextView) convertView.findViewById(R.id.is_inspection);
                holder.projectLayout = (LinearLayout) convertView.findViewById(R.id.ll_inspection_project);
                holder.projectListView = (ParentListView) convertView.findViewById(R.id.item_lv_routing_inspection);
                convertView.setTag(holder);
            } else {
                holder = (InspectionItemHolder) convertView.getTag();
            }
            // The tag is rewritten on every bind, so a recycled row's click reads the position it
            // shows now, not the one it was inflated for.
            holder.nameLayout.setTag(position);
            final String name = "" + items.get(position).get("InspectionName");
            holder.addressText.setText(name);
            // Only an isover value of exactly "0" shows the unfinished text and colour. Any other
            // value shows the finished one.
            if ("0".equals(MapUtil.getStringOrEmpty(items.get(position),"isover"))){
                holder.statusText.setTextColor(getResources().getColor(R.color.tuition_assistant_done));
                holder.statusText.setText("未检查完毕");
            } else {
                holder.statusText.setTextColor(getResources().getColor(R.color.content_text));
                holder.statusText.setText("已检查完毕");
            }
            // Each bind replaces the previous listener. A tap takes the project list from the
            // tapped map's inspectionprojectList and passes the row's name along.
            holder.nameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int) v.getTag();
                    List<Map> projectMap = MapUtil.normalizeList((List) items.get(index).get("inspectionprojectList"));
                    String type = "history";
                    RoutingInspectionDetailActivity.start(RoutingInspectionNotesActivity.this,items.get(position),projectMap,name,type);
                }
            });
            return convertView;
        }
    }

    @Override
    public void initEvents() {
        super.initEvents();
    }

    /**
     * Per-row view cache kept as the row view's tag.
     */
    class InspectionItemHolder {
        LinearLayout nameLayout;
        TextView addressText;
        TextView statusText;
        LinearLayout projectLayout;
        ParentListView projectListView;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            // Either step starts from the day currently shown.
            case R.id.btn_prev_day:
                goToPrevDay(selectedDate);
                break;
            case R.id.btn_next_day:
                goToNextDay(selectedDate);
                break;
        }
    }

    /**
     * Steps back only while compareDates gives a positive result against minDate. Otherwise it
     * shows the no-earlier-data toast and leaves every field unchanged.
     */
    private void goToPrevDay(String time){
        String prev = null;
        if (DateUtil.compareDates(time, minDate) > 0) {
            prev = DateUtil.previousDay(time);
            today  = prev;
            selectedDate = today;
            year = Integer.parseInt(today.split("-")[0]);
            month = Integer.parseInt(today.split("-")[1]);
            day = Integer.parseInt(today.split("-")[2]);
            dayText.setText(year + "年" + month + "月" + day + "日");

            // The request is sent after the state and header are updated. A failed request
            // therefore still leaves the header on the new day.
            loadInspections(prev);

        } else {
            ToastUtils.showLong(activity,"无更早数据");
        }
    }

    /**
     * Mirrors goToPrevDay with currentDate as the upper bound. When the shown day is already
     * currentDate, the comparison is not negative and only the toast appears.
     */
    private void goToNextDay(String time){
        String next  = null;
        if (DateUtil.compareDates(time, currentDate) < 0) {
            next = DateUtil.nextDay(time);
            today  = next;
            selectedDate = today;
            year = Integer.parseInt(today.split("-")[0]);
            month = Integer.parseInt(today.split("-")[1]);
            day = Integer.parseInt(today.split("-")[2]);
            dayText.setText(year + "年" + month + "月" + day + "日");

            loadInspections(next);
        } else {
            ToastUtils.showLong(activity,"还未到达明天");
        }

    }

}
