/*
 * Lists the children of one class for a given date and opens the check-entry screen for the tapped
 * child. start() puts the class row map and the date into the "data" and "date" extras, and
 * initData reads them back, takes classId from the map and builds the avatar image options.
 * initEvents then creates the list and adapter, and initView wires the title bar and calls
 * loadKids. The loadKids callback fills kidList and the adapter from the same response. After
 * these steps onCreate registers a receiver that finishes the screen on the
 * "close.activity.ChooseKidActivity" broadcast; onDestroy removes it.
 */
package com.zalveno.ztteacher.fragment.threenspections.ui;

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
import android.widget.ListView;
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
import com.zalveno.ztteacher.request.DateClassRequest;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.CircleImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class ChooseKidActivity extends CommonActivity {

    private ImageView backButton;
    private TextView sendText;

    private ListView kidListView;
    private KidListAdapter kidAdapter;
    /**
     * Holds the same rows as the adapter, so a tapped position finds the child shown in that row.
     */
    private ArrayList<Map> kidList = new ArrayList<>();
    private ArrayList<Integer> selectedKids = new ArrayList<>();

    private String mobileSerialNumber;
    private String appType;
    private String userId;
    private String schoolId;
    private String appKey;
    private String timeSpan;
    private String date;
    /**
     * Ends up holding the class map's "classId" value, which replaces the intent extra read first
     * in initData. It is sent with the date in the request.
     */
    private int classId;
    /**
     * The chosen class's row map, forwarded unchanged to AddTodayCheckActivity together with the
     * tapped child.
     */
    private Map classMap;

    private ViewStub emptyStub;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_class);
        initData();
        initEvents();
        initView();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("close.activity.ChooseKidActivity");
        activity.registerReceiver(closeReceiver, intentFilter);
    }

    /**
     * The map has to be Serializable to travel as an extra, and the cast fails for any other Map.
     * ChooseClassActivity passes a row from its response list.
     */
    public static void start(Context activity, Map kidMap, String date) {
        Intent intent = new Intent(activity, ChooseKidActivity.class);
        intent.putExtra("data", (Serializable) kidMap);
        intent.putExtra("date", date);
        activity.startActivity(intent);
    }

    private DisplayImageOptions displayOptions;
    /**
     * The image library's shared singleton, used by the adapter to load each child's photo.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public void initData() {
        super.initData();
        userId = prefUtils.getString(PreferenceKeys.userId, "");
        schoolId = prefUtils.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = prefUtils.getString(PreferenceKeys.mobileSerialNumber, "");
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
        date = getIntent().getStringExtra("date");

        classId = getIntent().getIntExtra("classid", 0);
        classMap = (Map)getIntent().getSerializableExtra("data");
        // Integer.parseInt throws if the map's classId text is not a whole number, so the screen
        // expects every class row to carry a numeric classId.
        classId = Integer.parseInt(MapUtil.getStringOrEmpty(classMap, "classId"));

        // Loading, an empty URI and a failed load all show the head_man image. Images are cached
        // in memory and on disk, decoded as RGB_565 at 2 bytes per pixel instead of 4, and drawn
        // with a corner radius of 0.
        displayOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.mipmap.head_man)
        .showImageForEmptyUri(R.mipmap.head_man)
        .showImageOnFail(R.mipmap.head_man)
        .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .displayer(new RoundedBitmapDisplayer(0)).build();

    }

    @Override
    public void initEvents() {
        super.initEvents();
        kidListView = (ListView) findViewById(R.id.lv_class_list);
        kidAdapter = new ChooseKidActivity.KidListAdapter(activity);
        kidListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Map kidMap = kidList.get(position);
                // Passes both the class map and the child's row map, so the next screen has the
                // class and the child together.
                AddTodayCheckActivity.start20(activity, classMap, kidMap);
            }
        });
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackAndSend("选择幼儿");
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        sendText = (TextView) findViewById(R.id.title_bar_right_send);
        sendText.setText("确定");
        // The confirm button stays hidden, so this screen moves on only when a row is tapped.
        sendText.setVisibility(View.GONE);
        sendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                return;
            }
        });
        // Runs last, after the list and adapter exist, because the response callback uses both.
        loadKids();
    }

    private void loadKids() {
        RequestTask task = new RequestTask(this.activity, new DateClassRequest(userId,
                schoolId, appType, date, classId, appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {

            @Override
            public void accept(String resultJson) {
                Map responseMap = JsonUtils.fromJsonWithClassDefault(resultJson, Map.class);
                try {
                    if (HttpApi.checkStatus(responseMap)) {
                        List<Map> data = MapUtil.normalizeList((List)responseMap.get("data"));
                        int size = data.size();
                        // An empty list shows a toast, but rows already on screen are left in
                        // place.
                        if (size > 0) {
                            kidList.clear();
                            kidList.addAll(data);
                            kidAdapter.setItems(data);
                            kidListView.setAdapter(kidAdapter);
                        } else {
                            ToastUtils.showLong(activity, "该班级没有出勤孩子");
                        }
                    } else {
                        ToastUtils.showLong(activity, "获取幼儿列表失败");
                    }
                } catch (Exception e) {
                    // Parse errors or unexpected shapes are logged and shown as a failure toast.
                    e.printStackTrace();
                    ToastUtils.showLong(activity, "获取幼儿列表失败");
                }
            }
        });
        // Runs the request; the callback above handles the result.
        task.start();
    }

    // 关闭当前界面的广播接收者
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            try {
                ChooseKidActivity.this.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered at the end of onCreate.
        unregisterReceiver(closeReceiver);
    }

    class KidListAdapter extends MapListAdapter {
        public KidListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflated fresh on every call rather than reusing convertView, so the holder is
            // always new and is tagged onto the view.
            convertView = inflater.inflate(R.layout.send_object_list_item, null);

            KidViewHolder viewHolder = new KidViewHolder();
            viewHolder.selectedImage = (ImageView) convertView.findViewById(R.id.iv_selected);
            viewHolder.selectedImage.setTag(Integer.valueOf(position));
            viewHolder.headImage = (CircleImageView) convertView.findViewById(R.id.iv_head);
            viewHolder.kidNameText = (TextView) convertView.findViewById(R.id.tv_class_name);
            viewHolder.classNumText = (TextView) convertView.findViewById(R.id.tv_class_num);
            viewHolder.moreImage = (ImageView) convertView.findViewById(R.id.iv_more);
            convertView.setTag(viewHolder);

            KidViewHolder holder = (KidViewHolder) convertView.getTag();
            // The row layout is shared with the class list, so the child's name goes into the view
            // with the tv_class_name id.
            holder.kidNameText.setText(MapUtil.getStringOrEmpty(items.get(position), "kidName"));
            // 加载头像
            String photoUrl = MapUtil.getStringOrEmpty(items.get(position), "photoUrl");
            // Loads the photo into the round head view with the options from initData; head_man
            // shows until it loads or if it fails.
            imageLoader.displayImage("" + photoUrl, holder.headImage, displayOptions);
            // The arrow and the selection mark are hidden. The count text is left as the layout
            // defines it.
            holder.moreImage.setVisibility(View.GONE);
            holder.selectedImage.setVisibility(View.GONE);
            return convertView;
        }
    }

    class KidViewHolder {
        ImageView selectedImage;
        CircleImageView headImage;
        TextView kidNameText;
        TextView classNumText;
        ImageView moreImage;
    }
}
