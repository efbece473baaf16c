/*
 * Shows a list loaded from a class detail request and opens a RongIM group chat for the tapped
 * row. onCreate reads user, school and device values from preferences, takes token values from a
 * HashToken, and picks the class from MainActivity.classList by the stored class index.
 * onActivityCreated then sends the request built from those values. The reply's kidlist replaces
 * the contents of the groups list that the ContactAdapter was given in onViewCreated, and taps
 * read the row at the same position of that list.
 */
package com.zalveno.ztteacher.fragment.news;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.fragment.BaseTitleFragment;
import com.zalveno.ztteacher.fragment.news.contact.ContactAdapter;
import com.zalveno.ztteacher.fragment.news.contact.DividerItemDecoration;
import com.zalveno.ztteacher.fragment.news.contact.OnItemClickListener;
import com.zalveno.ztteacher.fragment.news.contact.SpaceItemDecoration;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.model.Person;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ClassDetailRequest2;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NewsContactFragment extends BaseTitleFragment {
    private static final String TAG = "NewsContactFragment";
    private RecyclerView recyclerView;

    private ContactAdapter adapter;
    private static NewsContactFragment instance;
    private String userId;
    private String schoolId;
    private String appType;
    private String appKey;
    private String timeSpan;
    private String mobileSerialNumber;
    private String classId;
    private String className;
    private List<Person> contacts;

    private List<Map> kids;
    /**
     * Backing list of the adapter: loadKids clears and refills this same object rather than
     * replacing it, which is what lets notifyDataSetChanged show the new rows.
     */
    private ArrayList<Map> groups = new ArrayList<Map>();
    private List<Map> classes = new ArrayList<Map>();

    /**
     * Creates the fragment on the first call and returns that same object on each later call; the
     * second null check inside the lock stops two threads that both saw null from each creating
     * one.
     */
    public static Fragment getInstance() {
        if (instance == null) {
            synchronized (NewsContactFragment.class) {
                if (instance == null) {
                    instance = new NewsContactFragment();
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        // The token, platform code and date stamp are taken once here, so every later loadKids
        // call on this fragment sends the same three values.
        timeSpan = hashToken.getDateStamp();
        classes = MainActivity.classList;
        // The stored class index picks the class and defaults to 0; List.get throws if classes is
        // empty or too short for the index, e.g. index 2 with two classes.
        int classTag = preferences.getInt(PreferenceKeys.classTag, 0);
        classId = MapUtil.getStringOrEmpty(classes.get(classTag), "classID");
        className = MapUtil.getStringOrEmpty(classes.get(classTag), "className");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_contact, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        new SpaceItemDecoration(5);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(activity,LinearLayout.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter gets the groups list itself, still empty at this point; rows appear once
        // loadKids fills it.
        adapter = new ContactAdapter(activity, groups, itemClickListener);
        recyclerView.setAdapter(adapter);
        // the search box above the groups opens the search by group name
        view.findViewById(R.id.tv_search_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openSearch(activity);
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs each time the activity is created, so the list is fetched again on each recreation.
        loadKids();
    }

    private void loadKids() {
        ClassDetailRequest2 request = new ClassDetailRequest2(userId, schoolId, classId, appType, appKey, timeSpan, mobileSerialNumber);
        new RequestTask(activity, request, new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String response) {
                // Parses the reply as a Map and lets checkStatus decide success; only then is
                // kidlist normalized and copied in. Normalization runs before groups.clear, so if
                // it throws, the catch below leaves the old rows in place. A failed status also
                // keeps the old rows and shows a toast.
                Map json = JsonUtils.fromJsonWithClassDefault(response, Map.class);
                try {
                    if (HttpApi.checkStatus(json)) {
                        List<Map> classMembers = MapUtil.normalizeList((List) json.get("kidlist"));
                        groups.clear();
                        groups.addAll(classMembers);
                        adapter.notifyDataSetChanged();
                    } else {
                        ToastUtils.showLong(activity, "获取通讯录列表失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, true).start();
    }

    OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // Skips negative positions, which groups.get would reject.
            if (position >= 0) {
                String kidId = MapUtil.getStringOrEmpty(groups.get(position), "groupID");
                String kidName = MapUtil.getStringOrEmpty(groups.get(position), "groupName");
                // The row's groupID and groupName become the id and title of the RongIM group
                // chat; if RongIM has no instance, only a toast appears.
                if (RongIM.getInstance() != null) {
                    RongIM.getInstance().startGroupChat(activity, kidId, kidName);
                } else {
                    ToastUtils.showLong(activity, "群聊内容为空");
                }
            }
        }
    };

    @Override
    public String getPageName() {
        return TAG;
    }
}
