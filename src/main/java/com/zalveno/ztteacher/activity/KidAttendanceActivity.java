/*
 * Shows a teacher one day's attendance for the selected class: a short class summary list plus a
 * paged list of each child's punches with photos. The date, user and school ids, token values and
 * class id are set once in initData, and later changed only by the day buttons, the class-change
 * broadcast and the refresh broadcast. onResume, pull-to-refresh, load-more, the day buttons and
 * both broadcasts all set pageindex and then call loadAttendance. In the response callback,
 * loadAttendance drops any reply whose page or date no longer matches, and otherwise fills the red
 * dot, the class rows and datelist. Turning voice on creates mTts, and while it exists the refresh
 * broadcast speaks an arrival or leaving line before it reloads today.
 */
package com.zalveno.ztteacher.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.zalveno.xfyun.SpeechHelper;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.model.ThumbnailNameUtil;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.DatePagedRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.CircleImageView;
import com.zalveno.ztteacher.view.ClassSelectPopup;
import com.zalveno.ztteacher.view.ParentListView;
import com.zalveno.ztteacher.view.XListView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

/**
 * 打卡考勤
 */

public class KidAttendanceActivity extends CommonActivity implements XListView.XListViewListener {
    /**
     * Shows the leavecountno value from each successful response when it is above zero, and is
     * hidden otherwise.
     */
    private         Button       redDotButton;//请假红点
    private         ImageButton titleBarBack;
    private         TextView    dayText      = null;
    private         int         year         = 0;
    private         int         month        = 0;
    private         int         day          = 0;
    /**
     * The yyyy-MM-dd date sent with each request. The response callback compares it with the date
     * the request was made for, to throw away replies for a day no longer shown.
     */
    private         String      selectedDate = "";
    /**
     * Set only together with selectedDate, in initData and showDay, so it holds the same day. The
     * previous and next buttons step from it.
     */
    private         String      previousDate = "";

    /**
     * Today as it was when initData ran. It is the upper limit for showNextDay, and the date the
     * refresh broadcast jumps back to.
     */
    private String                todayDate           = "";
    /**
     * Lower limit for showPrevDay, taken from leftDay in each successful response, with 2000-01-01
     * used when leftDay is empty. It stays empty until the first successful response.
     */
    private String                earliestDate        = "";
    /**班级考勤*/
    private         ParentListView lv_all;
    private         ClassAdapter  classAdapter;
    /**
     * The full class rows from the latest response. The more-classes screen receives this list,
     * while classAdapter may hold only its first two rows.
     */
    private         List<Map>     classlist;
    /**
     * Holds the first two class rows, copied with four keys, when the response lists more than two
     * classes.
     */
    private         List<Map>     allClassDate = new ArrayList<>();
    /**
     * The class list shared from MainActivity and indexed by the classTag preference. It is the
     * source of classId_ and className, which are sent to the server.
     */
    private         List<Map>     classList;
    /**班级数量大于2时，显示更多班级的布局*/
    private         TextView      tv_more_class;
    private         LinearLayout  monthReport;//月报表
    private         LinearLayout  leaveExam;//离校考勤
    private         LinearLayout  tadayDetail;//今日详情
    private         XListView     attendanceList;
    private         AttendanceAdapter attendanceAdapter;
    private ImageView      iv_mike;
    //判断语音播报图标是否点击（true为打开，false为关闭）
    private boolean voiceOn = false;
    // 语音合成对象
    private SpeechSynthesizer                mTts;
    /**
     * Punch rows from every page loaded so far for the current date and class. A page 1 response
     * replaces its contents and later pages append to it.
     */
    private ArrayList<Map>                   datelist      = new ArrayList<>();
    SpeechHelper speechHelper;
    private  String userId;
    private  String  schoolId;
    private  String mobileSerialNumber;
    private  String classId_;
    /**
     * appType, appKey and timeSpan come from one HashToken in initData and are reused for every
     * request this activity makes.
     */
    private  String appType;
    private  String appKey;
    private  String  timeSpan;
    private RelativeLayout rootLayout;
    private ImageView leadImage;
    /**
     * Preference key whose value "cancel" means the guide overlay has already been dismissed.
     */
    private static String leadCancelKey = "cancelLeadGallery";
    /**
     * Inflated lazily by showEmptyView or hideEmptyView. A ViewStub can be inflated only once, so
     * emptyView keeps the result.
     */
    private ViewStub emptyStub;
    private View        emptyView;
    /**
     * Rows asked for per request. pageindex counts from 1, and 1 always means the list is replaced
     * rather than extended.
     */
    private int pagesize = 10;
    private int pageindex = 1;
    private ImageView pullDownIcon;
    private String className;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kid_attendance);
        // initData must run first: initView prints year, month and day, and every later request
        // needs classId_ and the token values.
        initData();
        initView();
        initSpeechHelper();
        //注册班级切换广播
        IntentFilter filter = new IntentFilter();
        // The sender must use this exact action string. The receiver is unregistered in onDestroy.
        filter.addAction("change.class.kidattendanceactivity");
        activity.registerReceiver(receiverClassChange, filter);
        //注册刷新广播
        IntentFilter refreshFilter = new IntentFilter();
        refreshFilter.addAction("refresh.activity.kidattendanceactivity");
        activity.registerReceiver(refreshReceiver, refreshFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs after onCreate, so it makes the first load. It starts again from
        // pageindex 1, which replaces the list, as pull-to-refresh does.
        pageindex = 1;
        loadAttendance(selectedDate);
    }

    @Override
    public void initData() {
        super.initData();
        Date simpleDate = new Date();
        // The date is formatted once and then split on "-". All of todayDate, previousDate and
        // selectedDate start out as this same string.
        selectedDate = new SimpleDateFormat("yyyy-MM-dd").format(simpleDate);
        previousDate = selectedDate;
        todayDate = selectedDate;
        // Parsing drops leading zeros, so a month part "03" becomes 3 and dayText shows the date
        // unpadded, unlike selectedDate.
        year = Integer.parseInt(selectedDate.split("-")[0]);
        month = Integer.parseInt(selectedDate.split("-")[1]);
        day = Integer.parseInt(selectedDate.split("-")[2]);
        userId = prefsUtil.getString(PreferenceKeys.userId, "");
        schoolId = prefsUtil.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = prefsUtil.getString(PreferenceKeys.mobileSerialNumber, "");
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
        classList = MainActivity.classList;
        // classTag selects the class, with 0 as the default. classList must hold an entry at that
        // index, or get throws here and onCreate fails.
        int tag = prefsUtil.getInt(PreferenceKeys.classTag, 0);
        classId_ = MapUtil.getStringOrEmpty(classList.get(tag), "classID");
        className= MapUtil.getStringOrEmpty(classList.get(tag), "className");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiverClassChange);
        unregisterReceiver(refreshReceiver);
        // mTts is null while voice is off, so it is released only if it was created by the mike
        // toggle.
        if (null != mTts) {
            mTts.stopSpeaking();
            mTts.destroy();
        }
        Glide.get(activity).clearMemory();
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly(getResources().getString(R.string.home_BabyAttendance));
        titleBarBack = (ImageButton) findViewById(R.id.title_bar_back);
        titleBarBack.setOnClickListener(this);

        leadImage= (ImageView) findViewById(R.id.iv_lead);
        rootLayout= (RelativeLayout) findViewById(R.id.rl_bg);
        // The guide overlay stays visible with a tinted background until it is tapped once. The
        // tap stores "cancel", so later launches start with a white background and no overlay.
        if ("cancel".equals(prefsUtil.getString(leadCancelKey, ""))) {
            leadImage.setVisibility(View.GONE);
            rootLayout.setBackgroundColor(getResources().getColor(R.color.white));
        } else {
            leadImage.setVisibility(View.VISIBLE);
            rootLayout.setBackgroundColor(getResources().getColor(R.color.pop_action_sheet_messages));
            leadImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    leadImage.setVisibility(View.GONE);
                    rootLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    prefsUtil.putString(leadCancelKey, "cancel");
                }
            });
        }
        dayText = (TextView) findViewById(R.id.tv_day);
        // Shows the unpadded year, month and day fields rather than selectedDate itself.
        dayText.setText(year + "-" + month + "-" + day);
        findViewById(R.id.btn_prev_day).setOnClickListener(this);
        findViewById(R.id.btn_next_day).setOnClickListener(this);
        redDotButton = (Button) findViewById(R.id.btnRedDot);
        //初始化班级考勤
        lv_all = (ParentListView) findViewById(R.id.lv_class_attendance);
        // classAdapter is attached to lv_all only in the response callback, after its rows have
        // been set.
        classAdapter = new ClassAdapter(activity);
        tv_more_class = (TextView) findViewById(R.id.tv_more_class);
        tv_more_class.setOnClickListener(this);
        //初始化日期考勤
        attendanceList = (XListView) findViewById(R.id.lv_date_attendance);
        attendanceAdapter = new AttendanceAdapter(activity);
        // Pull-to-refresh is on from the start. Pull-to-load stays off until a response brings at
        // least one row.
        attendanceList.setPullRefreshEnable(true);
        attendanceList.setXListViewListener(this);
        attendanceList.setPullLoadEnable(false);
        //月报表
        monthReport = (LinearLayout) findViewById(R.id.month_report);
        monthReport.setOnClickListener(this);
        //今日详情
        tadayDetail = (LinearLayout) findViewById(R.id.taday_detail);
        tadayDetail.setOnClickListener(this);
        //留校考勤
        leaveExam = (LinearLayout) findViewById(R.id.leave_exam);
        leaveExam.setOnClickListener(this);

        iv_mike = (ImageView) findViewById(R.id.iv_mike);
        iv_mike.setOnClickListener(this);
        // Only the stub is looked up here. The empty view itself is inflated on first use.
        emptyStub = (ViewStub) this.findViewById(R.id.emptyView);
    }

    private void initSpeechHelper() {
        speechHelper = new SpeechHelper(this);
    }

    private void loadAttendance(String date) {
        // The page and date are captured now because pageindex and selectedDate may change before
        // the response arrives. The callback compares them to decide whether the reply still
        // applies.
        final int requestPage = pageindex;
        final String requestDate = date;
        new RequestTask(getApplicationContext(), new DatePagedRequest(
                userId,
                schoolId, classId_, appType,
                date, pageindex, pagesize, appKey, timeSpan, mobileSerialNumber),
                new HttpRequestThread.ResultCallback<String>() {

                    @Override
                    public void accept(String responseBody) {
                        // A reply is stale if another load changed the page or the day in the
                        // meantime. For example, tapping next day while the previous day's page 1
                        // is in flight makes requestDate differ from selectedDate. The stale reply
                        // only stops its own refresh or load-more indicator and changes no data.
                        if (requestPage != pageindex || !selectedDate.equals(requestDate)) {
                            if (requestPage == 1) {
                                attendanceList.stopRefresh();
                            } else {
                                attendanceList.stopLoadMore();
                            }
                            return;
                        }
                        Map<String, Object> map = JsonUtils.fromJsonWithClassDefault(responseBody, Map.class);
                        String status = MapUtil.getStringOrEmpty(map, "status");
                        try {
                            // The next branches react to three kinds of response: a passed status
                            // check, status "-11", and any other status.
                            if (HttpApi.checkStatus(map)) {
                                earliestDate = MapUtil.getStringOrEmpty(map, "leftDay");
                                if ("".equals(earliestDate) || earliestDate == null) {
                                    earliestDate = "2000-01-01";
                                }
                                //根据返回的值判断是否显示小红点。
                                int valueOActitity = Integer.parseInt(map.get("leavecountno").toString());
                                if (valueOActitity > 0) {
                                    redDotButton.setVisibility(View.VISIBLE);
                                    redDotButton.setText(valueOActitity + "");
                                } else {
                                    redDotButton.setVisibility(View.GONE);
                                }
                                //班级考勤数据源
                                classlist = MapUtil.normalizeList((List) map.get("attendanceclasslist"));
                                // With more than two classes, the loop copies row 0 and row 1 and
                                // then breaks. Five classes therefore give two rows, plus the
                                // visible more link, which opens the full classlist.
                                if (classlist.size() > 2) {

                                    tv_more_class.setVisibility(View.VISIBLE);
                                    allClassDate = new ArrayList<>();
                                    for (int i = 0; i < classlist.size(); i++) {
                                        String classname = MapUtil.getStringOrEmpty(classlist.get(i), "classname");
                                        String allkidcount = MapUtil.getStringOrEmpty(classlist.get(i), "allkidcount");
                                        String inkidcount = MapUtil.getStringOrEmpty(classlist.get(i), "inkidcount");
                                        String kql = MapUtil.getStringOrEmpty(classlist.get(i), "kql");
                                        Map<String, Object> classmap = new HashMap<String, Object>();
                                        classmap.put("classname", classname);
                                        classmap.put("allkidcount", allkidcount);
                                        classmap.put("inkidcount", inkidcount);
                                        classmap.put("kql", kql);
                                        allClassDate.add(classmap);
                                        if (i > 0) break;
                                    }
                                    classAdapter.setItems(allClassDate);
                                } else {
                                    tv_more_class.setVisibility(View.GONE);
                                    classAdapter.setItems(classlist);
                                }
                                // The adapter is set again on every successful response, which
                                // rebuilds the class rows from the items just set.
                                lv_all.setAdapter(classAdapter);

                                //日期考勤数据源
                                List<Map> datalist = MapUtil.normalizeList((List) map.get("attendanceList"));
                                // The punch list's adapter is attached once, on the first
                                // successful response. Later responses only change datelist and
                                // notify.
                                if (attendanceList.getAdapter() == null) {
                                    attendanceList.setAdapter(attendanceAdapter);
                                }
                                // Page 1 replaces datelist and later pages append to it. An empty
                                // page 1 empties datelist and shows the empty view; an empty later
                                // page leaves datelist as it was. Either turns off pull-to-load,
                                // which ends paging.
                                if (datalist.size() > 0) {
                                    hideEmptyView();
                                    if (pageindex == 1) {
                                        datelist.clear();
                                        datelist.addAll(datalist);
                                    } else {
                                        datelist.addAll(datalist);
                                    }
                                    // Load-more turns on after any non-empty page, even one with
                                    // fewer than pagesize rows. The following request may then
                                    // return an empty page, which turns it off again.
                                    attendanceList.setPullLoadEnable(true);
                                    attendanceList.setPullRefreshEnable(true);
                                    attendanceAdapter.setItems(datelist);
                                } else {
                                    if (pageindex == 1) {
                                        datelist.clear();
                                        showEmptyView();
                                    }
                                    attendanceList.setPullLoadEnable(false);
                                }

                                // pageindex equals requestPage here, since the stale check passed.
                                // Page 1 invalidates the whole list and ends the refresh; later
                                // pages notify a change and end the load-more.
                                if (pageindex == 1) {
                                    attendanceAdapter.notifyDataSetInvalidated();
                                    attendanceList.stopRefresh();
                                } else {
                                    attendanceAdapter.notifyDataSetChanged();
                                    attendanceList.stopLoadMore();
                                }
                                String timeRefresh = DateUtil.getNowDateTime();
                                attendanceList.setRefreshTime(timeRefresh);
                            } else if ("-11".equals(status)){
                                stopFailedLoad(requestPage);
                                ActivityNavigator.showLoginElsewhereDialog(KidAttendanceActivity.this.activity,map);
                            } else {
                                stopFailedLoad(requestPage);
                                ToastUtils.showLong(getApplicationContext(), "获取考勤信息失败！");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
    }

    /**
     * Ends the indicator after a failed response. For a later page it also undoes the increment
     * made in onLoadMore, so a failure at page 3 sets pageindex back to 2 and the next load-more
     * asks for page 3 again.
     */
    private void stopFailedLoad(int page) {
        if (page == 1) {
            attendanceList.stopRefresh();
        } else {
            pageindex--;
            attendanceList.stopLoadMore();
        }
    }

    @Override
    public void onRefresh() {
        //下拉刷新
        pageindex = 1;
        loadAttendance(selectedDate);
    }

    /**
     * pageindex is raised before the request, and a failed request lowers it again.
     */
    @Override
    public void onLoadMore() {
        //上拉加载更多
        pageindex++;
        loadAttendance(selectedDate);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_back://返回
                finish();
                break;
            case R.id.btn_prev_day://↓
                // Both day buttons step from previousDate, which always holds the day shown.
                showPrevDay(previousDate);
                break;
            case R.id.btn_next_day://↑
                showNextDay(previousDate);
                break;
            case R.id.month_report://月报表
                startActivity(new Intent(activity, MonthReportsActivity.class));
                break;
            case R.id.taday_detail://今日详情
                Intent tadayDetail = new Intent(activity, TodayAttendanceDetailActivity.class);
                tadayDetail.putExtra("from", "tadayDetail");
                startActivity(tadayDetail);
                break;
            case R.id.leave_exam://留校考勤
                Intent leaveComback = new Intent(activity, TodayAttendanceDetailActivity.class);
                leaveComback.putExtra("from", "leaveExam");
                startActivity(leaveComback);
                break;
            case R.id.tv_more_class://更多班级
                Intent intent = new Intent(activity, MoreClassAttendanceActivity.class);
                // classlist is the full list from the latest response. The more link is made
                // visible only when that response listed more than two classes.
                intent.putExtra("allDate", (Serializable) classlist);
                startActivity(intent);
                break;

            case R.id.iv_mike://语音播报
                // Turning voice off stops and releases the synthesizer and sets mTts to null, so
                // refresh broadcasts stop speaking. Turning it on creates a new synthesizer, whose
                // init result is reported to mTtsInitListener.
                if (voiceOn) {
                    voiceOn = false;
                    ToastUtils.showLong(activity, "语音播报已关闭");
                    Glide.with(this).load(R.mipmap.btn_no_yuyinbobao).dontAnimate().into(iv_mike);
                    mTts.stopSpeaking();
                    // 退出时释放连接
                    if (null != mTts) {
                        mTts.destroy();
                        mTts = null;
                    }
                } else {
                    voiceOn = true;
                    ToastUtils.showLong(activity, "语音播报已开启");
                    Glide.with(this).load(R.drawable.btn_yuyinbobao).dontAnimate().into(iv_mike);
                    mTts = SpeechSynthesizer.createSynthesizer(this, mTtsInitListener);

                }
                break;
            case R.id.title_bar_pull_down:
                // Opens the class picker over classList with the tag "class-kidattendance". A
                // class change comes back through receiverClassChange.
                new ClassSelectPopup(activity, pullDownIcon, classList, "class-kidattendance");
                break;
        }
    }

    /**
     * 初始化监听。
     */
    private InitListener mTtsInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            // A non-zero init code is only logged. mTts keeps its value, and later startSpeaking
            // calls report their own error codes.
            if (code != 0) {
                System.err.println("初始化失败,错误码：" + code);
            }
        }
    };
    private void showPrevDay(String selectDate) {
        // Steps back only while the shown day is after earliestDate. Otherwise a toast says there
        // is no earlier data.
        if (DateUtil.compareDates(selectDate, earliestDate) > 0) {
            showDay(DateUtil.previousDay(selectDate));
        } else {
            ToastUtils.showLong(activity, "无更早数据");
        }
    }

    private void showNextDay(String selectDate) {
        // Steps forward only while the shown day is before todayDate, so the list never moves past
        // the day the activity was created.
        if (DateUtil.compareDates(selectDate, todayDate) < 0) {
            showDay(DateUtil.nextDay(selectDate));
        } else {
            ToastUtils.showLong(activity, "还没有明日考勤");
        }
    }

    /** Shows this day's punches from page 1 under its date line; the day buttons then step from it. */
    private void showDay(String date) {
        selectedDate = date;
        previousDate = selectedDate;
        year = Integer.parseInt(selectedDate.split("-")[0]);
        month = Integer.parseInt(selectedDate.split("-")[1]);
        day = Integer.parseInt(selectedDate.split("-")[2]);
        dayText.setText(year + "-" + month + "-" + day);
        // The reset to page 1 makes the new day's response replace datelist instead of appending
        // to the previous day's rows.
        pageindex = 1;
        loadAttendance(selectedDate);//只加载考勤数据
    }

    /**
     * Fills the class summary rows from maps keyed classname, allkidcount, inkidcount and kql,
     * reusing row views through ViewHolder.
     */
    class ClassAdapter extends MapListAdapter {
        public ClassAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_class_attendance, null);
                holder = new ViewHolder();
                holder.classname = (TextView) convertView.findViewById(R.id.tv_class_name);
                holder.allkidcount = (TextView) convertView.findViewById(R.id.tv_should_num);
                holder.inkidcount = (TextView) convertView.findViewById(R.id.tv_actual_num);
                holder.kql = (TextView) convertView.findViewById(R.id.tv_clas_radio);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Concatenating with "" prints "null" for a missing key instead of throwing.
            holder.classname.setText("" + items.get(position).get("classname"));
            holder.allkidcount.setText("" + items.get(position).get("allkidcount"));
            holder.inkidcount.setText("" + items.get(position).get("inkidcount"));
            holder.kql.setText("" + items.get(position).get("kql"));
            return convertView;
        }

        class ViewHolder {
            TextView classname;
            TextView allkidcount;
            TextView inkidcount;
            TextView kql;
        }
    }

    /**
     * Fills each punch row: a circular avatar, the child's name, the punch time, in or out and
     * attendance type icons, and one or two punch photos that open a gallery when tapped.
     */
    class AttendanceAdapter extends MapListAdapter {

        /**
         * Kept for the Glide loads of the punch photos. The avatar load uses the activity instead.
         */
        protected Context context;

        public AttendanceAdapter(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AttendanceViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.class_attendance_item, null);
                holder = new AttendanceViewHolder();

                holder.kidavatar = (CircleImageView) convertView.findViewById(R.id.iv_parent_touxiang);
                holder.kidname = (TextView) convertView.findViewById(R.id.tv_parent_name);
                holder.minutes = (TextView) convertView.findViewById(R.id.minutes);
                holder.punchstate = (ImageView) convertView.findViewById(R.id.iv_punchState);
                holder.attendancetype = (ImageView) convertView.findViewById(R.id.iv_attendance_type);
                holder.kidphoto = (ImageView) convertView.findViewById(R.id.iv_attendance_item_gallery);
                holder.headface = (ImageView) convertView.findViewById(R.id.iv_attendance_item_gallery_two);
                convertView.setTag(holder);
            } else {
                holder = (AttendanceViewHolder) convertView.getTag();
            }
            final AttendanceViewHolder finalHolder = holder;
            // The avatar is decoded as a bitmap and shown as a circular RoundedBitmapDrawable.
            // head_man is shown while it loads and if it fails.
            Glide.with(KidAttendanceActivity.this.activity).load(MapUtil.getStringOrEmpty(items.get(position), "kidPhotoUrl")).asBitmap().centerCrop()
                    .placeholder(R.mipmap.head_man).error(R.mipmap.head_man).into(new BitmapImageViewTarget(holder.kidavatar) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(activity.getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    finalHolder.kidavatar.setImageDrawable(circularBitmapDrawable);
                }
            });
            holder.kidname.setText(MapUtil.getStringOrEmpty(items.get(position), "kidName"));
            holder.minutes.setText(MapUtil.getStringOrEmpty(items.get(position), "PunchTime"));
            String punchState = MapUtil.getStringOrEmpty(items.get(position), "PunchState");
            // PunchState "1" shows the entry icon. Any other value, including a missing one, shows
            // the leaving icon.
            if ("1".equals(punchState) || punchState == "1") {
                holder.punchstate.setBackgroundResource(R.mipmap.icon_ru);
            } else {
                holder.punchstate.setBackgroundResource(R.mipmap.icon_li);
            }
            String attendancetype = MapUtil.getStringOrEmpty(items.get(position), "AttendanceType");
            // Type 1 has two photos (punch photo and head face). Type 2 and any other type hide
            // headface. Any other type shows icon_daiqian.
            if ("1".equals(attendancetype) || attendancetype == "1") {
                holder.attendancetype.setBackgroundResource(R.mipmap.icon_card);
                holder.headface.setVisibility(View.VISIBLE);
            } else if ("2".equals(attendancetype) || attendancetype == "2") {
                holder.attendancetype.setBackgroundResource(R.mipmap.icon_shouqian);
                holder.headface.setVisibility(View.GONE);
            } else {
                holder.attendancetype.setBackgroundResource(R.mipmap.icon_daiqian);
                holder.headface.setVisibility(View.GONE);
            }
            // Both photo URLs go through ThumbnailNameUtil.appendSltSuffix before loading, and the
            // same strings are passed to the gallery.
            String kidPhoto = ThumbnailNameUtil.appendSltSuffix(MapUtil.getStringOrEmpty(items.get(position), "PunchPhoto"));
            Glide.with(this.context).load(kidPhoto).placeholder(R.mipmap.default_photo).error(R.mipmap.default_photo).into(holder.kidphoto);
            String headFace = ThumbnailNameUtil.appendSltSuffix(MapUtil.getStringOrEmpty(items.get(position), "PunchPic"));
            // The head-face photo is loaded only for type 1, since its view is hidden for every
            // other type.
            if ("1".equals(attendancetype) || attendancetype == "1") {
                Glide.with(this.context).load(headFace).placeholder(R.mipmap.default_photo).error(R.mipmap.default_photo).into(holder.headface);
            }
            // Gallery URLs: the punch photo is at index 0, and for type 1 the head face is at
            // index 1. Tapping each image opens the gallery at its own index.
            final ArrayList<String> urls = new ArrayList<>();
            urls.clear();
            urls.add(kidPhoto);
            if ("1".equals(attendancetype) || attendancetype == "1") urls.add(headFace);
            holder.kidphoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!urls.isEmpty()) {
                        ImageDetailGalleryActivity.start(KidAttendanceActivity.this.activity, 0, urls);
                    }
                }
            });

            holder.headface.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!urls.isEmpty()) {
                        ImageDetailGalleryActivity.start(KidAttendanceActivity.this.activity, 1, urls);
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Caches one punch row's views on the row's tag, so recycled rows skip findViewById.
     */
    class AttendanceViewHolder {
        CircleImageView kidavatar;
        TextView        kidname;
        TextView        minutes;
        ImageView       punchstate;
        ImageView       attendancetype;
        ImageView       kidphoto;
        ImageView       headface;
    }

    /**
     * Inflates the stub if needed, sets its text, and swaps it in for the punch list. It is called
     * only for an empty page 1.
     */
    private void showEmptyView() {
        if (emptyView == null) {
            emptyView = emptyStub.inflate();
        }
        // The text view is found through the activity because it only exists after the stub
        // has been inflated, here or by hideEmptyView, which sets no text.
        TextView emptyTitleView = (TextView) findViewById(R.id.empty_text);
        emptyTitleView.setText("当前还没有今日宝贝考勤详情");
        emptyView.setVisibility(View.VISIBLE);
        attendanceList.setVisibility(View.GONE);
    }

    /**
     * Inflates the stub even when hiding it, so that emptyView is set and the stub is never
     * inflated a second time.
     */
    private void hideEmptyView() {
        if (emptyView == null) {
            emptyView = emptyStub.inflate();
        }
        emptyView.setVisibility(View.GONE);
        attendanceList.setVisibility(View.VISIBLE);
    }

    private BroadcastReceiver receiverClassChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The class index is re-read from preferences, so the sender must save classTag
                // before broadcasting. The reload starts again from pageindex 1.
                int tag = prefsUtil.getInt(PreferenceKeys.classTag, 0);
                classId_ = MapUtil.getStringOrEmpty(classList.get(tag), "classID");
                className= MapUtil.getStringOrEmpty(classList.get(tag), "className");
                // The title changes to the pull-down style and shows the new class name.
                setTitleBackPullDown(className+"宝贝考勤");
                pageindex = 1;
                loadAttendance(selectedDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles a punch event broadcast whose extras carry type and kidName. While voice is on, it
     * speaks a line about the event, then shows today's page 1.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String className1 = "";
                // If the intent has no extras, the exception goes to the catch below, and neither
                // speaking nor reloading happens.
                className1 = intent.getExtras().getString("type");
                String kidName = "";
                kidName = intent.getExtras().getString("kidName");
                // Type "1" becomes an arrival sentence and "2" a leaving sentence. Any other type
                // is spoken as its raw text.
                if ("1".equals(className1)) {
                    className1 = kidName+"小朋友入园啦";
                } else if ("2".equals(className1)) {
                    className1 = kidName+"小朋友离园啦";
                }
                if (mTts != null) {
                    //开始语音合成播报
                    int code = mTts.startSpeaking(className1, mTtsListener);
                    if (code != 0) {
                        // Code 21001 means the speech component is not installed, and the user is
                        // prompted to install it. Other non-zero codes are only logged.
                        if (code == 21001) {
                            //语音组件未安装
                            speechHelper.promptInstall();
                        } else {
                            System.err.println("语音合成失败,错误码: " + code);
                        }
                    }
                }
                //重加载考勤信息: today's punches, under today's date line
                showDay(todayDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Passed to every startSpeaking call. All of its callbacks are empty, so progress and
     * completion are ignored.
     */
    private SynthesizerListener mTtsListener = new SynthesizerListener() {
        @Override
        public void onSpeakBegin() {
        }

        @Override
        public void onSpeakPaused() {
        }

        @Override
        public void onSpeakResumed() {
        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
            // 合成进度
        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
            // 播放进度
        }

        @Override
        public void onCompleted(SpeechError error) {
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }
    };
}
