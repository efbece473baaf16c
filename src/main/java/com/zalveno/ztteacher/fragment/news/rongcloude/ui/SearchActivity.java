/*
 * Lets the user search groups by keyword and open a group chat from the results. onCreate runs
 * initData first, which reads user, school and device values from preferences and HashToken. It
 * then runs initEvents, which binds the views and listeners. Every text edit posts searchRunnable
 * on a Handler created with the activity, which sends the current text through searchGroups as an
 * asynchronous request. Its callback replaces groupList, hands it to GroupListAdapter and switches
 * between the list and a lazily inflated empty view; tapping a row reads the group id and name
 * from groupList and opens the conversation through RongIM.
 */
package com.zalveno.ztteacher.fragment.news.rongcloude.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.CommonActivity;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.GroupCreateRequest;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.bumptech.glide.Glide;

/**
 * 搜索群组页面
 */
public class SearchActivity extends CommonActivity {
    /**
     * Search box; each change to its text, including clearing it, starts a new search.
     */
    private EditText searchInput;
    private ImageView clearButton;
    private TextView cancelText;
    private ListView resultList;
    private GroupListAdapter resultAdapter;

    /**
     * Placeholder for the empty-result layout; emptyView stays null until the stub is first
     * inflated in showEmptyState or hideEmptyState.
     */
    private ViewStub emptyStub;
    private View emptyView;
    /**
     * Holds the groups from the latest reply that passed the status check; the item click listener
     * reads row data from it by position.
     */
    private List<Map> groupList = new ArrayList<>();

    private String userId;
    private String schoolId;
    private String mobileSerialNumber;
    private String appType;
    private String appKey;
    private String timeSpan;
    private String selectedGroupId;
    private String selectedGroupName;
    private String selectedGroupType;
    private String savedClassId;
    /**
     * Text of the most recent search, captured when searchRunnable runs.
     */
    private String searchKeyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: initEvents needs this layout to find its views, and initData must
        // fill the request parameters before any search can be posted.
        setContentView(R.layout.activity_search);
        initData();
        initEvents();
        initView();
    }

    @Override
    public void initData() {
        super.initData();
        // Missing preferences fall back to empty strings, which are then sent unchanged in every
        // search request.
        userId=preferences.getString(PreferenceKeys.userId, "");
        schoolId=preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");

        // Platform code, token and date stamp come from one HashToken instance and are reused for
        // every search made while this screen is open.
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
    }

    @Override
    public void initEvents() {
        super.initEvents();

        searchInput = (EditText) findViewById(R.id.et_search);
        clearButton = (ImageView) findViewById(R.id.iv_DeleteText);
        cancelText = (TextView) findViewById(R.id.tv_canCle);
        emptyStub=(ViewStub)findViewById(R.id.emptyView);

        //输入框监听
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is visible only while there is text; for example, deleting the
                // last character hides it.
                if (s.length() == 0) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
                // Posting queues the search to run after this callback returns; an empty text is
                // posted too, since nothing filters it.
                handler.post(searchRunnable);
            }
        });

        clearButton.setOnClickListener(this);
        cancelText.setOnClickListener(this);

        resultList = (ListView) findViewById(R.id.mListView);
        resultAdapter = new GroupListAdapter(activity);
        resultList.setAdapter(resultAdapter);

        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Values are taken from groupList at the clicked position through
                // MapUtil.getStringOrEmpty.
                String groupId = MapUtil.getStringOrEmpty(groupList.get(position),"groupID");
                String groupName = MapUtil.getStringOrEmpty(groupList.get(position),"groupName");
                String groupType = MapUtil.getStringOrEmpty(groupList.get(position),"groupType");
                // Both groupType branches make the same startGroupChat call; when
                // RongIM.getInstance() returns null, a long toast is shown instead of opening the
                // chat.
                if("1".equals(groupType)){
                    if (RongIM.getInstance() != null) {
                        RongIM.getInstance().startGroupChat(activity, groupId, groupName);
                    } else {
                        ToastUtils.showLong(activity, "群聊内容为空");
                    }
                }else{

                    if (RongIM.getInstance() != null) {
                        RongIM.getInstance().startGroupChat(activity, groupId, groupName);
                    } else {
                        ToastUtils.showLong(activity, "群聊内容为空");
                    }

                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Clearing the text also fires afterTextChanged, which hides the clear button and posts a
        // search for the empty string.
        switch (v.getId()) {
            case R.id.iv_DeleteText:
                searchInput.setText("");
                break;
            case R.id.tv_canCle:
                finish();
                break;
        }
    }

    @Override
    public void initView() {
        super.initView();

    }

    Handler handler = new Handler();
    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // The keyword is read when the runnable runs, so it reflects the box's text at that
            // moment rather than at the edit that posted it.
            searchKeyword = searchInput.getText().toString();
            searchGroups(searchKeyword);
            // The request is asynchronous, so this refresh only redraws rows the adapter already
            // holds; new results reach it through setItems in the request callback.
            resultAdapter.notifyDataSetChanged();
        }
    };

    /**
     * 搜索群
     */
    private void searchGroups(final String keyword){
        // Sends the keyword together with the identity values from initData; the callback parses
        // the JSON reply into a Map before checking its status.
        new RequestTask(activity, new GroupCreateRequest(userId,schoolId,appType,keyword,appKey,timeSpan,mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String t) {
                Map  map = JsonUtils.fromJsonWithClassDefault(t,Map.class);
                try {
                    // Only a reply that passes HttpApi.checkStatus changes the screen; other
                    // replies, and any exception thrown while reading the groups, leave the
                    // previous results showing, and the exception is only printed.
                    if (HttpApi.checkStatus(map)){
                        groupList = MapUtil.normalizeList((List<Map>) map.get("groups")) ; // 群列表中的群
                        // A null or empty groups list shows the empty view and hides the list,
                        // without clearing the items the adapter already holds.
                        if (groupList==null||groupList.isEmpty()){
                            showEmptyState();
                        }else {
                            resultAdapter.setItems(groupList);
                            // Setting the adapter again makes the ListView rebuild its rows from
                            // the new items.
                            resultList.setAdapter(resultAdapter);
                            //显示搜索结果
                            hideEmptyState();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, true).start();
    }
    private void showEmptyState(){
        // A ViewStub can be inflated only once, so the null check on emptyView keeps later calls
        // from inflating it again; the message text is set at that first inflation.
        if (emptyView==null){
            emptyView=emptyStub.inflate();
            TextView textView = (TextView) findViewById(R.id.empty_text);
            textView.setText("没有搜索到该群组");
        }
        emptyView.setVisibility(View.VISIBLE);
        resultList.setVisibility(View.GONE);
    }

    private void hideEmptyState(){
        // Inflates the stub as well if needed, so emptyView is never null when its visibility is
        // set below.
        if (emptyView==null){
            emptyView=emptyStub.inflate();
            TextView textView = (TextView) findViewById(R.id.empty_text);
            textView.setText("没有搜索到该群组");
        }
        emptyView.setVisibility(View.GONE);
        resultList.setVisibility(View.VISIBLE);
    }

    /**
     * 群列表在搜索结果中的适配器
     */
    class GroupListAdapter extends MapListAdapter {

        public GroupListAdapter(Context context){
            super(context);
        }
        /**
         * Caches a row's child views so that recycled rows skip findViewById.
         */
        class GroupViewHolder{
            ImageView photoView;
            TextView nameView;
            TextView idView;

        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            // A null convertView means there is no row to recycle: inflate search_class_list_item
            // and store a new holder as its tag; otherwise reuse the holder stored earlier.
            if (convertView==null){
                convertView=inflater.inflate(R.layout.search_class_list_item,null);
                holder=new GroupViewHolder();
                holder.photoView=(ImageView)convertView.findViewById(R.id.tv_photo);
                holder.nameView=(TextView)convertView.findViewById(R.id.tv_name);
                holder.idView= (TextView)convertView.findViewById(R.id.tv_id);
                convertView.setTag(holder);
            }else {
                holder=(GroupViewHolder)convertView.getTag();
            }
            String groupPhoto = MapUtil.getStringOrEmpty(items.get(position), "groupPhoto");
            // Glide loads this position's group photo into the image view, which may belong to a
            // recycled row.
            Glide.with(SearchActivity.this.activity)
                    .load(groupPhoto)
                    .into(holder.photoView);

            String groupName = MapUtil.getStringOrEmpty(items.get(position), "groupName");
            holder.nameView.setText(groupName);

            MapUtil.getStringOrEmpty(items.get(position), "groupType");
            return convertView;
        }
    }
}
