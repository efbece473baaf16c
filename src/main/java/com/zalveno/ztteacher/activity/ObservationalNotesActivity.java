/*
 * Lists the current class's observation records page by page in a pull-to-refresh list. Tapping a
 * record opens its detail, and the title button opens the screen for a new record. loadNotes sends
 * the class and token fields with pageIndex and pageSize. Its callback replaces notesList on page
 * 1, appends to it on later pages, and hands it to NotesAdapter, which draws photo, child,
 * observer and date. onRefresh, onResume and the class-change receiver reset pageIndex to 1,
 * onLoadMore advances it, and a failed later page steps it back. An empty result shows an inflated
 * empty view in place of the list.
 */
package com.zalveno.ztteacher.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread.ResultCallback;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.PagedClassRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.CircleImageView;
import com.zalveno.ztteacher.view.ClassSelectPopup;
import com.zalveno.ztteacher.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/*
 * 观察记录列表
 */
public class ObservationalNotesActivity extends CommonActivity implements
        XListView.IXListViewListener {
    /* 记录列表 */
    private XListView listView;
    /* 适配单条记录 */
    NotesAdapter adapter;
    /* 发布记录btn */
    private ImageButton imgCheckRecord;
    // 图片显示配置
    private DisplayImageOptions displayOptions;
    private String userId;
    private String schoolId;
    private String classID;
    private String appType;
    private String appKey;
    private String timeSpan;
    private String mobileSerialNumber;
    private ImageView pulldown;
    /**
     * The list shared from MainActivity; classTag indexes it in both initData and the receiver, so
     * both always pick ID and name from the same entry.
     */
    private List<Map> classList;
    private String className;

    // 每页条数
    private int pageSize = 10;
    // 当前页码，从1开始
    private int pageIndex = 1;
    // 图片加载器
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Holds every loaded page in order; the adapter is given this same list, and a page-1 result
     * clears it before refilling.
     */
    private ArrayList<Map> notesList = new ArrayList<Map>();
    /**
     * A ViewStub can be inflated only once, so emptyView caches the inflated view and later calls
     * just toggle visibility.
     */
    private ViewStub emptyViewStub;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_news);
        initData();
        initView();
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(R.mipmap.head_man)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0)).build();
        // Registered here and unregistered in onDestroy, so a class change is picked up for as
        // long as the activity exists.
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("change.class.observationalnotesactivity");
        activity.registerReceiver(notesReceiver, filter1);

    }
    //如果老师有多个班级，则要加上切换班级功能，该接收器是选择班级以后发出的广播通知后做的一些动作
    private BroadcastReceiver notesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            try {
                int position = preferences.getInt(PreferenceKeys.classTag,0);
                classID = MapUtil.getStringOrEmpty(classList.get(position), "classID");
                className = MapUtil.getStringOrEmpty(classList.get(position), "className");
                setTitleBackRightPullDown(className+"的观察记录");
                // Starting again from page 1 makes the new class's records replace the old list
                // instead of being appended to it.
                pageIndex = 1;
                loadNotes();

            }catch(Exception es){
                es.printStackTrace();
            }
        }
    };
    @Override
    public void initData() {
        super.initData();
        userId = preferences.getString(PreferenceKeys.userId,"");
        schoolId = preferences.getString(PreferenceKeys.schoolId,"");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber,"");
        HashToken tokenData = new HashToken();
        appType = tokenData.getPlatformCode();
        appKey = tokenData.getToken();
        timeSpan = tokenData.getDateStamp();
        // classTag defaults to index 0 when nothing was stored.
        classList = MainActivity.classList;
        int position = preferences.getInt(PreferenceKeys.classTag,0);
        classID = MapUtil.getStringOrEmpty(classList.get(position), "classID");
        className = MapUtil.getStringOrEmpty(classList.get(position), "className");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A request is sent on every resume, starting again from page 1 as pull-to-refresh does.
        pageIndex = 1;
        loadNotes();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(notesReceiver);
    }
    @Override
    public void initView() {
        super.initView();
        setTitleBackRight(getResources().getString(R.string.home_ObservationRecords));
        imgCheckRecord = (ImageButton) findViewById(R.id.title_bar_right);
        imgCheckRecord.setOnClickListener(this);
        pulldown = (ImageView) findViewById(R.id.title_bar_pull_down);
        listView = (XListView) findViewById(R.id.lv_school_news);
        listView.setDividerHeight(3);
        // 设置下拉刷新
        listView.setPullRefreshEnable(true);
        // Load-more starts disabled and is switched on by the first non-empty page.
        listView.setXListViewListener(this);
        // 设置上拉加载效果
        listView.setPullLoadEnable(false);
        adapter = new NotesAdapter(getApplicationContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Position 0 is not a record, so position n maps to notesList index n-1; a tap at
                // position 3 opens notesList.get(2).
                if (position >= 1) {
                    int index = position - 1;
                    ObservationalNotesDetailActivity.start(ObservationalNotesActivity.this, notesList.get(index));
                }

            }
        });
        // The stub is only found here; showEmptyView or hideEmptyView inflates it on first use.
        emptyViewStub=(ViewStub)findViewById(R.id.emptyView);
    }

    @Override
    public void initEvents() {
        super.initEvents();
    }

    /*
     * 请求获取数据
     */
    private void loadNotes() {
        // pageIndex is read when the request is built and again in the callback, so both see the
        // page this call asked for unless another load changes it first.
        RequestTask rt = new RequestTask(activity,new PagedClassRequest(userId, schoolId, classID, appType,
                pageIndex, pageSize, appKey, timeSpan,mobileSerialNumber),new ResultCallback<String>(){
            @Override
            public void accept(String pResultJson) {
                Map json = JsonUtils.fromJsonWithClassDefault(pResultJson, Map.class);
                String status = MapUtil.getStringOrEmpty(json, "status");
                try {
                    if (HttpApi.checkStatus(json)) {
                        List<Map> list = MapUtil
                                .normalizeList((List<Map>) json.get("data"));
                        if (list.size() > 0) {
                            // Page 1 rebuilds the list from scratch; any later page is appended
                            // after the records already shown.
                            if (pageIndex == 1) {
                                notesList.clear();
                                notesList.addAll(list);
                            } else {
                                notesList.addAll(list);
                            }
                            // A non-empty page re-enables both gestures, undoing an earlier empty
                            // result.
                            listView.setPullLoadEnable(true);
                            listView.setPullRefreshEnable(true);
                            adapter.setItems(notesList);
                            hideEmptyView();

                        } else {
                            // An empty page turns load-more off; on page 1 the empty view then
                            // replaces the list.
                            listView.setPullLoadEnable(false);
                            showEmptyView();
                        }
                        // Page 1 invalidates the adapter and ends the refresh indicator; later
                        // pages notify a change and end load-more. An empty later page shows and
                        // then hides the empty view, so earlier records stay visible with
                        // load-more off.
                        if (pageIndex == 1) {
                            adapter.notifyDataSetInvalidated();
                            listView.stopRefresh();
                        } else {
                            adapter.notifyDataSetChanged();
                            listView.stopLoadMore();
                            hideEmptyView();
                        }
                        // The list header is given the current time as its last refresh time after
                        // each successful response.
                        String nowDateTime = DateUtil.getNowDateTime();
                        listView.setRefreshTime(nowDateTime);
                    } else {
                        // A failed later page steps pageIndex back, so after page 3 fails
                        // pageIndex is 2 and the next load-more asks for page 3 again.
                        if (pageIndex > 1) {
                            pageIndex = pageIndex - 1;
                            listView.stopLoadMore();
                        } else {
                            listView.stopRefresh();
                        }
                        // Status "-11" opens the login-elsewhere dialog with the response; other
                        // failures show a toast.
                        if ("-11".equals(status)) {
                            ActivityNavigator.showLoginElsewhereDialog(activity, json);
                        } else {
                            ToastUtils.showLong(activity, "获取观察记录列表失败");
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        },true);
        rt.start();
    }

    /*
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        // Page 1 makes the callback clear notesList before adding the result.
        pageIndex = 1;
        loadNotes();
    }

    /*
     * 上拉加载
     */
    @Override
    public void onLoadMore() {
        // The callback undoes this increment if the request fails.
        pageIndex = pageIndex + 1;
        loadNotes();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_back:
                this.finish();
                break;
            case R.id.title_bar_right:
                Intent intent = new Intent(activity, SendObservationalNotesActivity.class);
                startActivity(intent);
                break;
            // The popup gets the shared classList with the tag "class-observe"; this screen
            // reloads only on "change.class.observationalnotesactivity".
            case R.id.title_bar_pull_down:
                //点击下拉图标显示下拉界面
                new ClassSelectPopup(activity,pulldown,classList,"class-observe");
                break;
        }

    }

    /**
     * The empty text is set only on first inflation, so it is written once per activity.
     */
    private void showEmptyView() {
        TextView tv;
        if(emptyView==null){
            // findViewById searches the whole activity, which now includes the views just inflated
            // from the stub.
            emptyView=emptyViewStub.inflate();

            tv=(TextView)findViewById(R.id.empty_text);
            tv.setText("还没有观察记录，快去新建吧！");
        }
        emptyView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

    }
    private void hideEmptyView() {

        // Inflating here too gives later calls one view to toggle; a second inflate of the same
        // stub is never attempted because emptyView is then non-null.
        if(emptyView==null){
            emptyView=emptyViewStub.inflate();
        }

        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);

    }
    /**
     * Caches the four row views on each recycled row so getView skips the lookups after the first
     * inflation.
     */
    class NotesViewHolder {
        CircleImageView photo;
        TextView kidName;
        TextView teacherName;
        TextView time;
    }

    class NotesAdapter extends MapListAdapter {

        public NotesAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NotesViewHolder holder = null;
            // New rows are inflated and tagged with a holder; recycled rows reuse the holder
            // stored in their tag.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.observational_notes_list_item, null);
                holder = new NotesViewHolder();
                holder.photo = (CircleImageView) convertView
                        .findViewById(R.id.iv_kid_photo);
                holder.kidName = (TextView) convertView
                        .findViewById(R.id.tv_kid_name);
                holder.teacherName = (TextView) convertView
                        .findViewById(R.id.tv_teacher_name);
                holder.time = (TextView) convertView.findViewById(R.id.tv_time);
                convertView.setTag(holder);
            } else {
                holder = (NotesViewHolder) convertView.getTag();
            }

            // A missing photo key gives an empty string, and Glide then shows the head_man error
            // image.
            String urlString = MapUtil.getStringOrEmpty(
                    items.get(position), "ObserveKidPhoto");

            // Glide is bound to the activity, so the request is tied to the activity's lifecycle.
            Glide.with(ObservationalNotesActivity.this.activity).load(urlString)
                    .error(R.mipmap.head_man)
                    .into(holder.photo);

            holder.kidName.setText("观察对象 :  "
                    + MapUtil.getStringOrEmpty(items.get(position),
                    "ObserveKidName"));
            holder.teacherName.setText("观察者 :  "
                    + MapUtil.getStringOrEmpty(items.get(position),
                    "Poster"));
            // Only the first ten characters of AddTime are shown.
            holder.time.setText("观察日期 :  "
                    + MapUtil.getStringOrEmpty(items.get(position),
                    "AddTime").substring(0, 10));

            return convertView;
        }
    }


}
