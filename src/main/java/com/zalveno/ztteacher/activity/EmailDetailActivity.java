/*
 * Shows one feedback mail passed in as a map, with its reply thread in a pull-to-refresh list, and
 * lets the user post a reply. onCreate runs initData, which reads the login values from
 * preferences and the mail fields from the intent, and then initView, which builds the list
 * header, fills it through initEvents and starts loadMailDetail. Both the detail load and a reply
 * post go through RequestTask. Their callbacks refill the same ReplyAdapter from the server's
 * replayList. The token values from HashToken are computed once in initData and reused by every
 * request this screen sends.
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.CommentReplyRequest;
import com.zalveno.ztteacher.request.PosterContentRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.StringUtils2;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.XListView;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

public class EmailDetailActivity extends CommonActivity implements View.OnClickListener, XListView.XListViewListener {

    private XListView listView2;
    private List<Map> replyList;

    /**
     * Map received from start(); initEvents reads the header fields from it, and its isAnonymity
     * and senderType values decide whether names are hidden.
     */
    private Map mailData;
    private LinearLayout headerView, mailDetailLayout;
    private String mailId;
    /**
     * Compared only against the strings "1" and "2"; MapUtil.getStringOrEmpty makes a missing key
     * an empty string, which matches neither.
     */
    private String senderType, isAnonymous;
    private int pageSize = 5;//每页条目数
    private int pageIndex = 1;//当前页
    ReplyAdapter adapter;
    private String userId;
    private String schoolId;
    private String appType;
    private String appKey;
    /**
     * Filled once in initData; a screen left open keeps sending the same appKey and timeSpan with
     * every later request.
     */
    private String timeSpan;
    private String mobileSerialNumber;
    private TextView contentView, nameView, timeView, toggleButton;
    private ImageButton backButton;
    private EditText commentInput;
    private Button commentSendButton;
    private InputMethodManager inputMethodManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is resized rather than panned when the keyboard opens for the reply box at
        // the bottom.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_email_detail);
        // initData must run first, because initView reads isAnonymous for the title and initEvents
        // reads mailData.
        initData();
        initView();
    }

    @Override
    public void initData() {
        super.initData();
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
        Intent intent = getIntent();
        // Launch through start(); without a "data" extra mailData is null and the next line throws
        // NullPointerException.
        mailData = (Map) intent.getSerializableExtra("data");
        replyList = (List<Map>) mailData.get("replayList");
        mailId = MapUtil.getStringOrEmpty(mailData, "mailID");
        senderType = MapUtil.getStringOrEmpty(mailData, "senderType");
        isAnonymous = MapUtil.getStringOrEmpty(mailData, "isAnonymity");
    }

    /**
     * The map must be Serializable (for example a HashMap) or the cast throws ClassCastException
     * before the activity starts.
     */
    public static void start(Context context, Map data) {
        Intent intent = new Intent(context, EmailDetailActivity.class);
        intent.putExtra("data", (Serializable) data);
        context.startActivity(intent);
    }

    @Override
    public void initView() {
        super.initView();
        // The title only tells anonymous from real-name feedback; senderType plays no part here.
        if ("1".equals(isAnonymous)) {
            setTitleBackOnly(getResources().getString(R.string.home_Anonymousfeedback));
        } else {
            setTitleBackOnly(getResources().getString(R.string.home_Realnamefeedback));
        }
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toggleButton = (TextView) findViewById(R.id.title_bar_right_send);
        toggleButton.setText(getResources().getString(R.string.home_HideTheText));
        mailDetailLayout = (LinearLayout) findViewById(R.id.ll_mail_detail);
        toggleButton.setOnClickListener(this);
        listView2 = (XListView) findViewById(R.id.lv_mail_detail);
        headerView = (LinearLayout) getLayoutInflater().inflate(R.layout.email_detail_content_menu, null);
        // This replaces the value found on the activity layout two lines up, so the title toggle
        // shows and hides the detail block inside the list header.
        mailDetailLayout = (LinearLayout) headerView.findViewById(R.id.ll_mail_detail);
        nameView = (TextView) headerView.findViewById(R.id.tv_email_detail_name);
        timeView = (TextView) headerView.findViewById(R.id.tv_email_detail_time);
        contentView = (TextView) headerView.findViewById(R.id.tv_email_detail_content);
        listView2.addHeaderView(headerView);
        listView2.setPullRefreshEnable(true);
        listView2.setXListViewListener(this);
        // Load-more stays off until the first successful loadMailDetail response turns it on.
        listView2.setPullLoadEnable(false);
        adapter = new ReplyAdapter(activity);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        commentInput = (EditText) findViewById(R.id.comment_content);
        commentSendButton = (Button) findViewById(R.id.comment_send);
        setSendButtonListener();
        // initEvents fills the header from the intent map, so it needs the header views found
        // above. loadMailDetail then starts the network load.
        initEvents();
        loadMailDetail();
    }

    public void setSendButtonListener() {
        commentSendButton.setOnClickListener(this);
    }

    @Override
    public void initEvents() {
        super.initEvents();
        // The sender is hidden only when the mail is anonymous and its senderType is "2"; any
        // other pair shows senderName.
        if ("1".equals(isAnonymous) && "2".equals(senderType)) {
            nameView.setText("匿名");
        } else {
            nameView.setText("" + MapUtil.getStringOrEmpty(mailData, "senderName"));
        }
        timeView.setText("" + MapUtil.getStringOrEmpty(mailData, "CreateTime"));
        String contents = MapUtil.getStringOrEmpty(mailData, "contents");
        try {
            // Any '%' not followed by two hex digits is first escaped to "%25", so URLDecoder does
            // not throw on it: "50%off" becomes "50%25off" and decodes back to "50%off". '+' still
            // decodes to a space. If decoding fails, the raw text is shown.
            contents = URLDecoder.decode(contents.replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        contentView.setText(contents);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_right_send:
                // Only VISIBLE and GONE are switched; a layout that is INVISIBLE is left as it is,
                // and so is the button label.
                if (mailDetailLayout.getVisibility() == View.VISIBLE) {
                    mailDetailLayout.setVisibility(View.GONE);
                    toggleButton.setText(getResources().getString(R.string.home_ShowTheText));
                } else if (mailDetailLayout.getVisibility() == View.GONE) {
                    mailDetailLayout.setVisibility(View.VISIBLE);
                    toggleButton.setText(getResources().getString(R.string.home_HideTheText));
                }

                break;
            case R.id.comment_send:
                String comment = commentInput.getEditableText().toString().trim();
                // The check runs on the trimmed text, so input of only spaces is refused with a
                // toast and nothing is sent.
                if (StringUtils2.isEmpty(comment)) {
                    ToastUtils.showLong(activity, "请输入回复内容!");

                } else {
                    sendReply(comment);
                }
                break;

        }
    }

    private void sendReply(String comment) {
        // Posts the reply for mailId. On success the response's reply list replaces the adapter's
        // items, and the input is cleared and the keyboard hidden.
        RequestTask task = new RequestTask(activity, new CommentReplyRequest(userId, schoolId, appType, mailId,
                comment, appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String json) {
                Map data = JsonUtils.fromJsonWithClassDefault(json, Map.class);
                String status = MapUtil.getStringOrEmpty(data, "status");
                try {
                    if (HttpApi.checkStatus(data)) {
                        // The server's whole reply list replaces the adapter's items rather than
                        // adding to them, so the new reply appears with no reload.
                        List<Map> replyList = MapUtil.normalizeList((List<Map>) data.get("replayList"));
                        adapter.setItems(replyList);
                        adapter.notifyDataSetChanged();
                        ToastUtils.showLong(activity, "回复成功");
                        commentInput.setText("");
                        hideKeyboard();
                    } else {
                        // Status "-11" opens the logged-in-elsewhere dialog; any other failure
                        // status only shows a toast.
                        if ("-11".equals(status)) {
                            ActivityNavigator.showLoginElsewhereDialog(activity, data);
                        } else {
                            ToastUtils.showLong(activity, "回复失败");
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, true);
        task.start();
    }

    // Loads the mail detail and its replies into the list
    private void loadMailDetail() {
        RequestTask task = new RequestTask(activity, new PosterContentRequest(userId, schoolId, appType, mailId,
                senderType, appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String json) {
                Map data = JsonUtils.fromJsonWithClassDefault(json, Map.class);
                try {
                    if (HttpApi.checkStatus(data)) {
                        // The mail and its replies sit under the response's "data" key; the
                        // unwrapped map replaces the outer response.
                        data = MapUtil.normalizeMap((Map<String, Object>) data.get("data"));
                        List<Map> replyList = MapUtil.normalizeList((List<Map>) data.get("replayList"));
                        listView2.setPullLoadEnable(true);
                        listView2.setPullRefreshEnable(true);
                        adapter.setItems(replyList);
                        // The adapter is set again on every successful response, so the list is
                        // attached to it only after the first load succeeds.
                        listView2.setAdapter(adapter);
                        // pageIndex is 1 after onRefresh and above 1 after onLoadMore; it picks
                        // both the notify call and which pull indicator is stopped.
                        if (pageIndex == 1) {
                            adapter.notifyDataSetInvalidated();
                            listView2.stopRefresh();
                        } else {
                            adapter.notifyDataSetChanged();
                            listView2.stopLoadMore();
                        }
                        String refreshTime = DateUtil.getNowDateTime();
                        listView2.setRefreshTime(refreshTime);
                    } else {
                        ToastUtils.showLong(activity, "获取邮件详情失败");
                        if (pageIndex == 1) {
                            listView2.stopRefresh();
                        } else {
                            listView2.stopLoadMore();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        task.start();
    }

    @Override
    public void onRefresh() {
        // Resets to the first page, so the response ends the refresh indicator instead of the
        // load-more one.
        pageIndex = 1;
        loadMailDetail();
    }

    @Override
    public void onLoadMore() {
        // Each load-more raises pageIndex by one, for example from 1 to 2, which sends the
        // response down the stopLoadMore branch.
        pageIndex++;
        loadMailDetail();
    }

    class ReplyAdapter extends MapListAdapter {
        public ReplyAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ReplyViewHolder holder = null;
            if (convertView == null) {
                // The holder is stored as the row's tag, so recycled rows skip the findViewById
                // calls.
                convertView = inflater.inflate(R.layout.email_detail_list_item, null);
                holder = new ReplyViewHolder();
                holder.senderView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.replyContentView = (TextView) convertView
                        .findViewById(R.id.tv_content);
                holder.replyTimeView = (TextView) convertView
                        .findViewById(R.id.tv_time);
                convertView.setTag(holder);
            } else {
                holder = (ReplyViewHolder) convertView.getTag();
            }
            // This local senderType belongs to the reply row and hides the mail-level field of the
            // same name; isAnonymous below is still the mail's value.
            String senderType = MapUtil.getStringOrEmpty(items.get(position), "senderType");
            if ("2".equals(senderType)) {
                holder.senderView.setTextColor(EmailDetailActivity.this.getResources().getColor(R.color.main_color));
            } else {
                holder.senderView.setTextColor(EmailDetailActivity.this.getResources().getColor(R.color.main_blue));
            }
            // Reply senders are hidden under the same rule as the header: an anonymous mail with a
            // reply senderType of "2".
            if ("1".equals(isAnonymous) && "2".equals(senderType)) {
                holder.senderView.setText("匿名");
            } else {
                // Each reply map must hold senderName and CreateTime; a missing key makes toString
                // throw NullPointerException and the row is not drawn.
                holder.senderView.setText(items.get(position).get("senderName").toString() + ":");
            }
            String contents = MapUtil.getStringOrEmpty(items.get(position), "contents");
            try {
                contents = URLDecoder.decode(contents.replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            holder.replyContentView.setText(contents);
            holder.replyTimeView.setText(items.get(position).get("CreateTime").toString());
            return convertView;
        }
    }

    class ReplyViewHolder {
        TextView senderView;
        TextView replyContentView;
        TextView replyTimeView;
    }

    /**
     * Hides the keyboard through the focused view's window token; with no focused view nothing
     * happens.
     */
    private void hideKeyboard() {
        if (activity.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (activity.getCurrentFocus() != null) {
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

}
