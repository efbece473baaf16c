/*
 * Shows the mailbox letters requested for the stored user and school as a pull-to-refresh, paged
 * list. Tapping a row opens that letter's detail, and the title-bar button opens the compose
 * screen. initData reads the ids from preferences and a HashToken once. loadMails sends them with
 * pageNo and pageSize in a PrincipalMailRequest, and its callback merges each page into mailList,
 * passes that list to MailAdapter and switches between the list and a lazily inflated empty view.
 * onResume and onRefresh reset pageNo to 1 and onLoadMore advances it, so pageNo must be set
 * before each loadMails call.
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.PrincipalMailRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.CircleImageView;
import com.zalveno.ztteacher.view.XListView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 园长信箱
 */
public class PrincipalMailActivity extends CommonActivity implements XListView.IXListViewListener {

    private XListView mXListView;
    MailAdapter adapter;
    /**
     * Number of letters asked for in each request.
     */
    private int pageSize = 7;
    /**
     * 1-based page sent with the next request. At 1 the callback replaces mailList, any higher
     * value appends to it, and a failed later page steps it back by one.
     */
    private int pageNo = 1;
    protected ImageLoader imageLoader16 = ImageLoader.getInstance(); // 图片加载

    private ImageButton addButton;

    private String userId;
    private String schoolId;
    private String appType;
    private String appKey;
    private String timeSpan;
    private String mobileSerialNumber;

    private DisplayImageOptions displayOptions;


    /**
     * Every loaded letter across pages, in display order. The adapter is given this list, and the
     * item click handler indexes it directly, so both must keep the same order.
     */
    private ArrayList<Map> mailList = new ArrayList<Map>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_news);
        // initData must run before initView, because initView starts a request that uses the ids
        // and token read there.
        initData();
        initView();
        // 设置显示图片的显示参数
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_photo)
                .showImageForEmptyUri(R.mipmap.default_photo)
                .showImageOnFail(R.mipmap.default_photo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0)).build();
    }

    @Override
    public void initData() {
        super.initData();
        // Missing preferences fall back to empty strings, which are sent in the request as they
        // are.
        userId = preferences.getString(PreferenceKeys.USER_ID, "");
        schoolId = preferences.getString(PreferenceKeys.SCHOOL_ID, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        // The platform code, token and date stamp are read once here, so every request from this
        // activity instance reuses the same timeSpan.
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Resetting to page 1 makes the next response replace the whole list. On first start
        // initView has already called loadMails, so a page-1 request is sent from both places.
        pageNo = 1;
        loadMails();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackRight(getResources().getString(R.string.home_DirectorLetter));
        // The right title-bar button becomes an add button that opens SendEmailActivity for a new
        // letter.
        addButton = (ImageButton) findViewById(R.id.title_bar_right);
        addButton.setImageResource(R.mipmap.nav_btn_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, SendEmailActivity.class);
                startActivity(intent);
            }
        });
        mXListView = (XListView) findViewById(R.id.lv_school_news);
        mXListView.setPullRefreshEnable(true);
        mXListView.setXListViewListener(this);
        // Load-more stays off until a non-empty page arrives, so the footer cannot ask for page 2
        // before page 1 has loaded.
        mXListView.setPullLoadEnable(false);
        adapter = new MailAdapter(getApplicationContext());
        mXListView.setAdapter(adapter);
        mXListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is skipped and the others shift down by one, so list row 1 opens
                // mailList.get(0).
                if (position >= 1) {
                    EmailDetailActivity.start(PrincipalMailActivity.this, mailList.get(position - 1));
                }
            }
        });
        loadMails();
        // showEmptyView and hideEmptyView inflate this stub, so it must be assigned before any
        // response is handled.
        emptyViewStub = (ViewStub) findViewById(R.id.emptyView);
    }

    @Override
    public void initEvents() {
        super.initEvents();
    }


    private void loadMails() {
        // http请求
        new RequestTask(activity, new PrincipalMailRequest(userId, schoolId, appType, pageNo, pageSize,
                appKey, timeSpan, mobileSerialNumber),
                new HttpRequestThread.ResultCallback<String>() {

                    @Override
                    public void accept(String result) {
                        // The status is read up front because the "-11" branch checks it when
                        // checkStatus fails.
                        Map res = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                        String status = MapUtil.getStringOrEmpty(res, "status");
                        try {
                            if (HttpApi.checkStatus(res)) {
                                List<Map> resD = (List<Map>) res.get("data");
                                List<Map> data = MapUtil.normalizeList(resD);
                                // An empty page turns off load-more and shows the empty view. On
                                // page 1 that view stays. On a later page, the pageNo > 1 branch
                                // below calls hideEmptyView and the list shows again.
                                if (data.size() > 0) {
                                    // Page 1 replaces the list, so a refresh drops the old
                                    // letters. A later page is appended after what is already
                                    // loaded.
                                    if (pageNo==1) {
                                        mailList.clear();
                                        mailList.addAll(data);
                                    }else{
                                        mailList.addAll(data);
                                    }
                                    // A non-empty page turns both pull directions back on.
                                    mXListView.setPullLoadEnable(true);
                                    mXListView.setPullRefreshEnable(true);
                                    adapter.setItems(mailList);
                                    hideEmptyView();
                                } else {
                                    mXListView.setPullLoadEnable(false);
                                    showEmptyView();
                                }
                                // Page 1 invalidates the adapter and ends the header refresh.
                                // Later pages only notify a change and end the footer load, so
                                // each request stops the indicator it started.
                                if (pageNo==1) {
                                    adapter.notifyDataSetInvalidated();
                                    mXListView.stopRefresh();
                                } else {
                                    adapter.notifyDataSetChanged();
                                    mXListView.stopLoadMore();
                                    hideEmptyView();
                                }
                                // The header's refresh time is the local time at which this
                                // response was handled.
                                String data2 = DateUtil.getNowDateTime();
                                mXListView.setRefreshTime(data2);
                            } else if ("-11".equals(status)) {
                                mXListView.stopRefresh();
                                mXListView.stopLoadMore();
                                // Stepping back after a failed later page makes the next load-more
                                // ask for the same page again. For example, a failure on page 3
                                // leaves pageNo at 2, and onLoadMore raises it to 3 again. Page 1
                                // is never decremented.
                                if (pageNo > 1) {
                                    pageNo--;
                                }
                                ActivityNavigator.showLoginElsewhereDialog(activity, res);
                            } else {
                                mXListView.stopRefresh();
                                mXListView.stopLoadMore();
                                if (pageNo > 1) {
                                    pageNo--;
                                }
                                ToastUtils.showLong(activity, "获取园长信箱列表失败");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, true).start();
    }

    @Override
    public void onRefresh() {
        // 刷新
        pageNo = 1;
        loadMails();
    }

    @Override
    public void onLoadMore() {
        // 加载
        pageNo++;
        loadMails();
    }

    private View emptyView;
    private ViewStub emptyViewStub;

    /**
     * A ViewStub can be inflated only once, so the result is cached in emptyView and later calls
     * only toggle visibility. The message text is set when this method is the one that inflates.
     */
    private void showEmptyView() {
        if (emptyView == null) {
            emptyView = emptyViewStub.inflate();

            TextView emptyText = (TextView) findViewById(R.id.empty_text);
            emptyText.setText("还没有信箱内容，快去发布吧！");
        }
        emptyView.setVisibility(View.VISIBLE);
        mXListView.setVisibility(View.GONE);
    }

    /**
     * Inflates the stub as well when needed, so it can run before showEmptyView ever has. It then
     * hides the empty view and shows the list.
     */
    private void hideEmptyView() {
        if (emptyView == null) {
            emptyView = emptyViewStub.inflate();
        }
        emptyView.setVisibility(View.GONE);
        mXListView.setVisibility(View.VISIBLE);
    }

    /**
     * 信箱列表适配器
     */
    class MailAdapter extends MapListAdapter {

        public MailAdapter(Context paramContext) {
            super(paramContext);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A new row view gets its child views cached in a MailViewHolder on its tag, and a
            // recycled row reuses that holder. Every field is therefore set again on each call.
            MailViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.email_list_item, null);
                holder = new MailViewHolder();
                holder.avatar = ((CircleImageView) view.findViewById(R.id.iv_photo));
                holder.nameText = ((android.widget.TextView) view.findViewById(R.id.tv_name));
                holder.titleText = ((android.widget.TextView) view.findViewById(R.id.tv_title));
                holder.timeText = ((android.widget.TextView) view.findViewById(R.id.tv_time));
                holder.clockIcon = (ImageView) view.findViewById(R.id.iv_kid_work_clock);
                view.setTag(holder);
            } else {
                holder = (MailViewHolder) view.getTag();
            }

            // Only the exact string "1" marks an anonymous letter. Any other value or a missing
            // key shows the sender's name.
            String isAnonymous = MapUtil.getStringOrEmpty(items.get(position), "isAnonymity");
            String avatarUrl = preferences.getString(PreferenceKeys.AVATAR_URL, "");
            if ("1".equals(isAnonymous)) {// 匿名
                holder.nameText.setText("匿名");
                // Anonymous rows get a fixed local head image and start no network load.
                holder.avatar.setImageResource(R.mipmap.head_man);
            } else {
                holder.nameText.setText(MapUtil.getStringOrEmpty(items.get(position), "senderName"));
                // The list holds only the signed-in teacher's own letters, so every non-anonymous
                // row shows her avatar (AVATAR_URL).
                imageLoader16.displayImage("" + avatarUrl, holder.avatar, displayOptions);
            }
            String title = MapUtil.getStringOrEmpty(items.get(position), "contents");
            try {
                // Any "%" not followed by two hex digits becomes "%25" first, so URLDecoder does
                // not throw on a stray percent. For example, "50%" becomes "50%25" and decodes
                // back to "50%", while "%41" decodes to "A". URLDecoder also turns "+" into a
                // space.
                title = URLDecoder.decode(title.replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            holder.titleText.setText(title);
            holder.timeText.setText(MapUtil.getStringOrEmpty(items.get(position), "CreateTime"));

            return view;
        }
    }

    /**
     * Cached child views of one email_list_item row, stored in that row's tag.
     */
    class MailViewHolder {
        CircleImageView avatar;
        TextView nameText;
        TextView titleText;
        TextView timeText;
        ImageView clockIcon;
    }
}
