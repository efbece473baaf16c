package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ContentReadRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.ParentListView;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息阅读统计
 */

public class NewsReadCountActivity extends CommonActivity {

    /**
     * These values are passed to ContentReadRequest in this order. They come from preferences,
     * HashToken and the intent extras.
     */
    private String userId, schoolId, appType, contentId, contentType, posterType, readPersonType, appKey, timeSpan, mobileSerialNumber;
    private Map replyMap = new HashMap();
    private Map newsMap = new HashMap();
    private TextView titleView, timeView, gardenView;
    private TextView gardenReadView, gardenUnreadView, teacherUnreadView, teacherReadView;
    private LinearLayout teacherLayout;
    private ParentListView statListView;
    private List<Map> kidReadList = new ArrayList<Map>();
    private List<Map> teacherUnreadList = new ArrayList<Map>();
    private List<Map> teacherReadList = new ArrayList<Map>();
    private ClassStatAdapter classAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_read_count);
        initData();
        initView();
        initEvents();
        // The statistics request starts last because its callback fills the adapter and list view
        // that initView creates.
        loadReadStats();
    }

    @Override
    public void initData() {
        super.initData();
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        HashToken token = new HashToken();
        appType = token.getPlatformCode();
        appKey = token.getToken();
        timeSpan = token.getDateStamp();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            contentId = extras.getString("contentid");
            contentType = extras.getString("contenttype");
            posterType = extras.getString("posterType");
            readPersonType = extras.getString("readPersonType");
            newsMap = (Map) extras.getSerializable("data");
        }
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly(getResources().getString(R.string.home_ReadingStatistics));
        titleView = (TextView) findViewById(R.id.tv_notify_detail_title);
        // The title takes the initial focus, so focus does not land on a view further down the
        // screen.
        titleView.setFocusable(true);
        titleView.setFocusableInTouchMode(true);
        titleView.requestFocus();
        timeView = (TextView) findViewById(R.id.tv_notify_detail_time);
        gardenView = (TextView) findViewById(R.id.tv_notify_detail_garden);

        gardenReadView = (TextView) findViewById(R.id.tv_all_garden_yidu);
        gardenUnreadView = (TextView) findViewById(R.id.tv_all_garden_weidu);
        teacherReadView = (TextView) findViewById(R.id.tv_all_teacher_yidu);
        teacherUnreadView = (TextView) findViewById(R.id.tv_all_teacher_weidu);
        teacherLayout = (LinearLayout) findViewById(R.id.ll_teacher_all);

        statListView = (ParentListView) findViewById(R.id.lv_new_count);
        classAdapter = new ClassStatAdapter(activity);
    }

    @Override
    public void initEvents() {
        super.initEvents();
        String title = MapUtil.getStringOrEmpty(newsMap, "Title");
        String str = title;
        try {
            str = URLDecoder.decode((title).replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        titleView.setText(str);
        timeView.setText(MapUtil.getStringOrEmpty(newsMap, "AddTime"));
        gardenView.setText("来源: " + MapUtil.getStringOrEmpty(newsMap, "SchoolName"));

        // The whole-school counts come from the map passed in the intent, not from the request.
        gardenReadView.setText(MapUtil.getStringOrEmpty(newsMap, "readkidnumyes"));
        gardenUnreadView.setText(MapUtil.getStringOrEmpty(newsMap, "readkidnumno"));

        // These are the sizes of the teacher lists at the moment this runs. Only the request
        // callback refills the lists.
        teacherUnreadView.setText(teacherUnreadList.size()+"");
        teacherReadView.setText(teacherReadList.size()+"");

        // This is a static flag owned by NewsDetailActivity. onDestroy clears it, so it only holds
        // for this visit.
        if (NewsDetailActivity.readCountChanged) {
            teacherLayout.setVisibility(View.VISIBLE);
        }

        teacherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, NewsReadCountDetailActivity.class);
                Bundle arguments = new Bundle();
                // replyMap is an empty map until a successful response replaces it. The teacher
                // detail always gets readPersonType "1".
                arguments.putSerializable("data", (Serializable) replyMap);
                arguments.putString("contentid", contentId);
                arguments.putString("contenttype", contentType);
                arguments.putString("posterType", posterType);
                arguments.putString("readPersonType", "1");
                arguments.putString("from", "teacher");
                intent.putExtras(arguments);
                startActivity(intent);
            }
        });

        statListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    Intent intent = new Intent(activity, NewsReadCountDetailActivity.class);
                    Bundle arguments = new Bundle();
                    arguments.putSerializable("data", (Serializable) newsMap);
                    // The row position indexes kidReadList directly. This works because that same
                    // list is the adapter's items.
                    arguments.putSerializable("readkidDetail", (Serializable) kidReadList.get(position));
                    arguments.putString("from", "kid");
                    arguments.putString("contentid", contentId);
                    arguments.putString("contenttype", contentType);
                    arguments.putString("posterType", posterType);
                    arguments.putString("readPersonType", readPersonType);
                    intent.putExtras(arguments);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * 获取消息已读和未读统计
     */
    private void loadReadStats() {
        // This sends the read-statistics request and fills the lists from the response.
        ContentReadRequest contentReadRequest = new ContentReadRequest(userId, schoolId, appType, contentId,
                contentType, posterType, readPersonType, appKey, timeSpan, mobileSerialNumber);
        new RequestTask(activity, contentReadRequest, new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String response) {
                Map responseMap = JsonUtils.fromJsonWithClassDefault(response, Map.class);
                String status = MapUtil.getStringOrEmpty(responseMap, "status");

                try {
                    // checkStatus is tested first. Status "-11" shows the logged-in-elsewhere
                    // dialog, and any other failure shows a toast.
                    if (HttpApi.checkStatus(responseMap)) {
                        replyMap = MapUtil.normalizeMap((Map) responseMap.get("data"));
                        // "2" yields per-class child rows and "1" yields the teacher lists. Any
                        // other readPersonType fills neither.
                        if ("2".equals(readPersonType)) {
                            kidReadList = MapUtil.normalizeList((List) replyMap.get("readkidDetail"));
                            classAdapter.setItems(kidReadList);
                            // The adapter is attached only here, after its items are set, so the
                            // list stays empty until a successful "2" response.
                            statListView.setAdapter(classAdapter);
                        }
                        if ("1".equals(readPersonType)) {
                            teacherUnreadList = MapUtil.normalizeList((List) replyMap.get("readteachernoList"));
                            teacherReadList = MapUtil.normalizeList((List) replyMap.get("readteacheryesList"));
                        }
                    } else if ("-11".equals(status)) {
                        ActivityNavigator.showLoginElsewhereDialog(activity, responseMap);
                    } else {
                        ToastUtils.showLong(activity, "获取宝贝阅读统计失败");
                    }
                } catch (Exception e) {
                    // Any exception while reading the response is only printed, and the screen
                    // keeps what it already shows.
                    e.printStackTrace();
                }
            }
        }, true).start();
    }

    class ViewHolder {
        ImageView classPhoto;
        TextView classNameView;
        TextView readCountView;
        TextView unreadCountView;
    }

    class ClassStatAdapter extends MapListAdapter {

        public ClassStatAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.news_read_count_detail_list_item, null);
                holder = new ViewHolder();
                holder.classPhoto = (ImageView) convertView.findViewById(R.id.iv_class_photo);
                holder.classNameView = (TextView) convertView.findViewById(R.id.tv_class_name);
                holder.readCountView = (TextView) convertView.findViewById(R.id.tv_kid_yidu);
                holder.unreadCountView = (TextView) convertView.findViewById(R.id.tv_kid_weidu);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ///////////////////班级设置
            holder.classNameView.setText(MapUtil.getStringOrEmpty(items.get(position),"ClassName"));
            // "中" is checked before "小", so a name containing both gets the zhongban icon. Empty
            // or other names fall back to daban.
            if (MapUtil.getStringOrEmpty(items.get(position),"ClassName").contains("中")) {
                holder.classPhoto.setImageResource(R.mipmap.btn_class_zhongban);
            } else if (MapUtil.getStringOrEmpty(items.get(position),"ClassName").contains("小")) {
                holder.classPhoto.setImageResource(R.mipmap.btn_class_xiaoban);
            } else {
                holder.classPhoto.setImageResource(R.mipmap.btn_class_daban);
            }
            /////////////////已读
            List<Map> list = MapUtil.normalizeList((List) kidReadList.get(position).get("readkidyesList"));
            holder.readCountView.setText(list.size()+"");
            /////////////////未读
            List<Map> noReadList = MapUtil.normalizeList((List) kidReadList.get(position).get("readkidnoList"));
            holder.unreadCountView.setText(noReadList.size()+"");
            return convertView;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared flag is cleared so that a later open of this screen hides the teacher row
        // unless the flag is set again.
        NewsDetailActivity.readCountChanged = false;
    }
}
