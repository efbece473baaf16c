/*
 * Shows a paged list of fee-payment or refund records for the currently selected class, picked by
 * the "from" intent extra ("jiaofei" or "tuifei"). onCreate reads account, token and class values
 * into fields, builds the title and XListView, then registers a broadcast receiver so that a class
 * change reloads the list. Every load goes through loadNotesList, which sends a ChargeListRequest
 * with the shared pageIndex: refresh, onResume and class changes reset it to 1, and load-more
 * increments it. Each response replaces or extends notesList, hands it to NotesAdapter, and
 * switches between the list and a lazily inflated empty view.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ChargeListRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.ClassSelectPopup;
import com.zalveno.ztteacher.view.CircleImageView;
import com.zalveno.ztteacher.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 学生缴费面板
 */
public class TuitionAssistantNotesActivity extends CommonActivity implements XListView.IXListViewListener {

    /**
     * The stub can be inflated at most once; emptyView holds the result and stays null until
     * showEmptyView or hideEmptyView first runs.
     */
    private ViewStub emptyViewStub;
    private View emptyView;
    /**
     * Runs on the action registered in onCreate and re-reads the saved class index, so that index
     * must already hold the new class when the broadcast arrives. Any exception, such as an index
     * past the end of classList, is printed, and the list and title keep their old values.
     */
    private BroadcastReceiver classChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int selIndex = prefsUtil.get(PreferenceKeys.CLASS_INDEX, 0);
                classId = MapUtil.getStringOrEmpty(classList.get(selIndex), "classID");
                className = MapUtil.getStringOrEmpty(classList.get(selIndex), "className");

                // Unlike initView, which sets the payment title only for "jiaofei", this branch
                // gives the payment-records title to any from value other than "tuifei".
                if ("tuifei".equals(from)) {
                    setTitleBackPullDown(className + getResources().getString(R.string.home_RefundHistorys));
                } else {
                    setTitleBackPullDown(className + getResources().getString(R.string.home_PaymentRecordss));
                }
                // Resetting to page 1 makes the response replace notesList instead of appending to
                // the previous class's rows.
                pageIndex = 1;
                loadNotesList();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private ImageView pullDownButton;
    private XListView listView;

    /**
     * The token and time values are computed once in initData and are reused for every request
     * while this activity lives.
     */
    private String userId, schoolId, classId, tokenA, tokenB, timeSpan, mobileSerialNumber;
    private String className;

    /**
     * pageSize is sent with each request. pageIndex is 1-based and shared by refresh, load-more
     * and class change, so whichever call ran last decides how the response is merged.
     */
    private int pageSize = 5;
    private int pageIndex = 1;
    private String from;

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions;

    /**
     * Holds the rows of all loaded pages; the adapter is handed this same list object through
     * setItems.
     */
    private ArrayList<Map> notesList = new ArrayList<>();
    NotesAdapter adapter;

    /**
     * Sent as the fee type in ChargeListRequest: 1 for "jiaofei" and 2 for "tuifei". It stays 1
     * for any other from value.
     */
    private int feeType = 1;// 1 已收费  2 已退费
    private int pageStart = 1;
    private List<Map> classList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_news);
        initData();
        initView();
        // RGB_565 uses 2 bytes per pixel instead of the 4 that ARGB_8888 uses. head_man is shown
        // while loading, for an empty URI and on failure, and a corner radius of 0 keeps the
        // corners square.
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.head_man).showImageForEmptyUri(R.mipmap.head_man).showImageOnFail(R.mipmap.head_man).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(0)).build();

        IntentFilter filter = new IntentFilter();
        filter.addAction("change.class.tuitionassistantnotesactivity");
        // Registered on each onCreate; the matching unregister happens in onDestroy.
        activity.registerReceiver(classChangeReceiver, filter);

    }

    @Override
    public void initData() {
        super.initData();
        userId = prefsUtil.get(PreferenceKeys.ACCOUNT_ID, "");
        schoolId = prefsUtil.get(PreferenceKeys.SCHOOL_CODE, "");
        mobileSerialNumber = prefsUtil.get(PreferenceKeys.mobileSerialNumber, "");
        // tokenA and tokenB come from two separate getToken calls on the same HashToken.
        HashToken hashToken = new HashToken();
        tokenA = hashToken.getToken();
        tokenB = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();

        from = getIntent().getStringExtra("from");
        if ("jiaofei".equals(from)) {
            feeType = 1;
        } else if ("tuifei".equals(from)) {
            feeType = 2;
        }

        // Uses the list object held by MainActivity. The saved index must be inside its bounds, or
        // get throws IndexOutOfBoundsException.
        classList = MainActivity.classList;
        int selIndex = prefsUtil.get(PreferenceKeys.CLASS_INDEX, 0);
        classId = MapUtil.getStringOrEmpty(classList.get(selIndex), "classID");
        className = MapUtil.getStringOrEmpty(classList.get(selIndex), "className");
    }

    /**
     * The lifecycle calls onResume right after onCreate, so the first page is loaded here.
     * Returning from the detail screen also reloads page 1.
     */
    @Override
    protected void onResume() {
        super.onResume();
        pageIndex = 1;
        loadNotesList();
    }

    @Override
    public void initView() {
        super.initView();
        // The class pull-down arrow is wired only when there is more than one class, and only then
        // does the title carry the class name.
        if (classList.size() > 1) {
            if ("jiaofei".equals(from)) {
                setTitleBackPullDown(className + getResources().getString(R.string.home_PaymentRecordss));
            } else if ("tuifei".equals(from)) {
                setTitleBackPullDown(className + getResources().getString(R.string.home_RefundHistorys));
            }
            pullDownButton = (ImageView) findViewById(R.id.title_bar_pull_down);
            pullDownButton.setOnClickListener(this);
        } else {
            if ("jiaofei".equals(from)) {
                setTitleBackOnly(getResources().getString(R.string.home_PaymentRecords));
            } else if ("tuifei".equals(from)) {
                setTitleBackOnly(getResources().getString(R.string.home_RefundHistory));
            }
        }

        // Pull-up loading starts disabled; loadNotesList enables it only after a page comes back
        // with rows.
        listView = (XListView) findViewById(R.id.lv_school_news);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
        listView.setPullLoadEnable(false);
        adapter = new NotesAdapter(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // position 0 is the list header
                if (arg2 >= 1) {
                    // Position p maps to notesList index p - 1; for example, tapping position 3
                    // opens index 2. Refund rows always get "yituifei". Otherwise a "type" of "bu"
                    // gives "yibufei" and anything else gives "yijiaofei".
                    String type = MapUtil.getStringOrEmpty(notesList.get(arg2 - 1), "type");
                    String state = "tuifei".equals(from) ? "yituifei" : ("bu".equals(type) ? "yibufei" : "yijiaofei");
                    TuitionAssistantDetailActivity.start(activity, notesList.get(arg2 - 1), state);
                }
            }

        });
        emptyViewStub = (ViewStub) findViewById(R.id.emptyView);
    }

    @Override
    public void initEvents() {
        super.initEvents();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_bar_back:
                finish();
                break;
            case R.id.title_bar_pull_down:
                // The popup is built with the arrow as its anchor and is given classList and a tag
                // string. Nothing else happens on this screen at this point.
                new ClassSelectPopup(activity, pullDownButton, classList, "class-tuitionnotes");
                break;
        }
    }

    /**
     * Only "jiaofei" and "tuifei" send a request; any other from value does nothing. The two
     * branches differ only in the response key ("shou" or "tui"), the failure toast, and the "-11"
     * check that only the payment branch makes.
     */
    private void loadNotesList() {
        if ("jiaofei".equals(from)) {
            RequestTask requestTask = new RequestTask(activity, new ChargeListRequest(userId, schoolId, classId, tokenA, feeType, pageStart, pageIndex, pageSize, tokenB, timeSpan,
                    mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {

                @Override
                public void accept(String con) {
                    Map notesMap = JsonUtils.fromJsonWithClassDefault(con, Map.class);
                    String status = MapUtil.getStringOrEmpty(notesMap, "status");
                    try {
                        if (HttpApi.checkStatus(notesMap)) {
                            // Rows from page 1 replace notesList, and rows from any later page are
                            // appended after the rows already loaded.
                            List<Map> notesList2 = MapUtil.normalizeList((List) notesMap.get("shou"));
                            if (notesList2.size() > 0) {
                                if (pageIndex == 1) {
                                    notesList.clear();
                                    notesList.addAll(notesList2);
                                } else {
                                    notesList.addAll(notesList2);
                                }
                                // A non-empty page turns pull-up loading on. An empty page turns
                                // it off, so load-more stops after the first empty page.
                                listView.setPullLoadEnable(true);
                                listView.setPullRefreshEnable(true);
                                adapter.setItems(notesList);
                                hideEmptyView();
                            } else {
                                // Clearing on an empty page 1 keeps rows from a previously
                                // selected class from staying on screen.
                                if (pageIndex == 1) {
                                    notesList.clear();
                                    adapter.setItems(notesList);
                                }
                                listView.setPullLoadEnable(false);
                                showEmptyView();
                            }
                            // Page 1 ends a pull-to-refresh and invalidates the adapter. A later
                            // page ends load-more and calls hideEmptyView. For example, if page 3
                            // returns no rows, showEmptyView runs and then hideEmptyView runs, so
                            // the rows of pages 1 and 2 stay visible.
                            if (pageIndex == 1) {
                                adapter.notifyDataSetInvalidated();
                                listView.stopRefresh();
                            } else {
                                adapter.notifyDataSetChanged();
                                listView.stopLoadMore();
                                hideEmptyView();
                            }
                            String currentTimeStr = DateUtil.getNowDateTime();
                            listView.setRefreshTime(currentTimeStr);
                        } else if ("-11".equals(status)) {
                            ActivityNavigator.showLoginElsewhereDialog(activity, notesMap);
                        } else {
                            ToastUtils.showLong(activity, "获取已收费列表失败");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, true);
            requestTask.start();
        } else if ("tuifei".equals(from)) {
            RequestTask requestTask = new RequestTask(activity, new ChargeListRequest(userId, schoolId, classId, tokenA, feeType, pageStart, pageIndex, pageSize, tokenB, timeSpan,
                    mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {

                @Override
                public void accept(String con) {
                    Map notesMapT = JsonUtils.fromJsonWithClassDefault(con, Map.class);
                    try {
                        if (HttpApi.checkStatus(notesMapT)) {
                            // Refund rows are read from the "tui" key; from here on the flow
                            // matches the payment branch.
                            List<Map> notesList2 = MapUtil.normalizeList((List) notesMapT.get("tui"));

                            if (notesList2.size() > 0) {
                                if (pageIndex == 1) {
                                    notesList.clear();
                                    notesList.addAll(notesList2);
                                } else {
                                    notesList.addAll(notesList2);
                                }
                                listView.setPullLoadEnable(true);
                                listView.setPullRefreshEnable(true);
                                adapter.setItems(notesList);
                                hideEmptyView();
                            } else {
                                if (pageIndex == 1) {
                                    notesList.clear();
                                    adapter.setItems(notesList);
                                }
                                listView.setPullLoadEnable(false);
                                showEmptyView();
                            }
                            if (pageIndex == 1) {
                                adapter.notifyDataSetInvalidated();
                                listView.stopRefresh();
                            } else {
                                adapter.notifyDataSetChanged();
                                listView.stopLoadMore();
                                hideEmptyView();
                            }
                            String currentTimeStr = DateUtil.getNowDateTime();
                            listView.setRefreshTime(currentTimeStr);
                        } else {
                            ToastUtils.showLong(activity, "获取已退费列表失败");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, true);
            requestTask.start();
        }
    }

    @Override
    public void onRefresh() {
        pageIndex = 1;
        loadNotesList();
    }

    @Override
    public void onLoadMore() {
        pageIndex++;
        loadNotesList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(classChangeReceiver);
    }

    class ItemHolder {
        CircleImageView photoView;
        TextView nameText;
        TextView moneyText;
        TextView typeText;
    }

    /**
     * Renders the rows held in MapListAdapter's items and reuses row views through the ItemHolder
     * stored as each view's tag.
     */
    class NotesAdapter extends MapListAdapter {

        public NotesAdapter(Context c) {
            super(c);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;

            if (convertView == null) {
                // Inflating with a null parent means the item layout's root layout params are not
                // applied.
                convertView = inflater.inflate(R.layout.jiaofei_list_item, null);
                holder = new ItemHolder();

                holder.photoView = (CircleImageView) convertView.findViewById(R.id.iv_jiaofei_list_item_photo);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_jiaofei_list_item_name);
                holder.moneyText = (TextView) convertView.findViewById(R.id.tv_jiaofei_list_item_money);
                holder.typeText = (TextView) convertView.findViewById(R.id.tv_jiaofei_list_item_type);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            String photo = MapUtil.getStringOrEmpty(items.get(position), "Photo");
            // An empty Photo value uses the head_man image set through showImageForEmptyUri in
            // displayOptions.
            imageLoader.displayImage("" + photo, holder.photoView, displayOptions);

            holder.nameText.setText(MapUtil.getStringOrEmpty(items.get(position), "KidName") + "账单");
            // Payment rows use the tuition_assistant_yes color and show 已补费 when type is "bu",
            // otherwise 已收费. Refund rows use tuition_assistant_done and always show 已退费.
            if ("jiaofei".equals(from)) {
                holder.moneyText.setText(MapUtil.getStringOrEmpty(items.get(position), "Charge") + "元");
                holder.moneyText.setTextColor(getResources().getColor(R.color.tuition_assistant_yes));
                if ("bu".equals(MapUtil.getStringOrEmpty(items.get(position), "type"))) {
                    holder.typeText.setText("已补费");
                } else {
                    holder.typeText.setText("已收费");
                }
                holder.typeText.setTextColor(getResources().getColor(R.color.tuition_assistant_yes));
            } else if ("tuifei".equals(from)) {
                holder.moneyText.setText(MapUtil.getStringOrEmpty(items.get(position), "Charge") + "元");
                holder.moneyText.setTextColor(getResources().getColor(R.color.tuition_assistant_done));
                holder.typeText.setText("已退费");
                holder.typeText.setTextColor(getResources().getColor(R.color.tuition_assistant_done));
            }
            return convertView;
        }

    }

    /**
     * Hides the list and shows the empty view, with text chosen by from. For a from value that is
     * neither "jiaofei" nor "tuifei", the text is left as it is.
     */
    private void showEmptyView() {
        if (emptyView == null) {
            emptyView = emptyViewStub.inflate();
        }
        // The text is set every time, as hideEmptyView may have inflated the stub first.
        TextView emptyText = (TextView) findViewById(R.id.empty_text);
        if ("jiaofei".equals(from)) {
            emptyText.setText("当前暂无交费记录");
        } else if ("tuifei".equals(from)) {
            emptyText.setText("当前暂无退费记录");
        }
        emptyView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

    }

    /**
     * Inflates the stub here too, so emptyView is never null below. Because a ViewStub inflates
     * only once, both methods check emptyView first.
     */
    private void hideEmptyView() {
        if (emptyView == null) {
            emptyView = emptyViewStub.inflate();
        }
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

}
