/*
 * Shows the kids returned for one class on one date as a list of names with round-cornered
 * avatars, and opens a detail screen when a row is tapped. onCreate reads the user, school and
 * device values from preferences, takes its request tokens from HashToken, and picks the class
 * from MainActivity.classList at the stored classTag index. onResume and a broadcast receiver both
 * call loadComments; the receiver is registered in onViewCreated and unregistered in
 * onDestroyView. The response callback replaces the comments list, which the adapter displays and
 * the click handler reads, so row positions and list indexes stay aligned.
 */
package com.zalveno.ztteacher.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.activity.TeacherCommentingActivity;
import com.zalveno.ztteacher.activity.TeacherCommentingDetailActivity;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ClassDateRequest2;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.PreferenceHelper;
import com.zalveno.ztteacher.view.CircleImageView;

import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class CommentingFragment extends Fragment {

    public static final String TAG = "CommentingYiYueFragment";
    /**
     * Set in onAttach, which the framework calls before onCreate, so onCreate can build
     * preferences from it; it also serves as the context for requests, the receiver and the
     * adapter.
     */
    protected Activity activity2;
    protected PreferenceHelper preferences2;
    private String userId;
    private String schoolId;
    private String mobileSerialNumber;
    private String appType;
    private String appKey;
    private String timeSpan;
    private String classId;
    /**
     * Read once when the fragment is created. Each broadcast date replaces it, so onResume reloads
     * with the most recently chosen value.
     */
    private String date = TeacherCommentingActivity.currentDate;

    /**
     * Holds the same list object as MainActivity.classList; both onCreate and the receiver index
     * it by the stored classTag.
     */
    private List<Map> classList;

    private DisplayImageOptions displayOptions;
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Null until the first successful response; each later success replaces it with the list that
     * is also handed to the adapter.
     */
    private List<Map> comments;
    private KidAdapter adapter;

    private ListView listView;

    @Override
    @SuppressLint("NewApi")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity2 = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_commenting_yuedu, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs each time the fragment returns to the foreground, so the list is requested again
        // with whichever date the last broadcast set.
        loadComments(date);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences2 = new PreferenceHelper(activity2);
        userId = preferences2.getString(PreferenceKeys.userId, "");
        schoolId = preferences2.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences2.getString(PreferenceKeys.mobileSerialNumber, "");

        // The token values are taken once here and reused by every later request from this
        // fragment, including reloads caused by broadcasts.
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();

        classList = MainActivity.classList;
        // The stored index defaults to 0; an empty class list or an index past its end throws
        // IndexOutOfBoundsException here, because no try block surrounds it.
        int classTag = preferences2.getInt(PreferenceKeys.classTag, 0);
        classId = MapUtil.getStringOrEmpty(classList.get(classTag), "classID");

        // The same placeholder covers loading, an empty URI and a failed load; RGB_565 stores 2
        // bytes per pixel instead of 4, and a corner radius of 0 leaves the bitmap corners square.
        this.displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.head_man)
                .showImageForEmptyUri(R.mipmap.head_man)
                .showImageOnFail(R.mipmap.head_man)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0)).build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity2.setProgressBarVisibility(true);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("refresh.yiyue.commentingfragment");
        // The receiver is registered on the activity rather than the fragment, so it has to be
        // removed in onDestroyView; otherwise it would outlive the view.
        activity2.registerReceiver(dateReceiver, intentFilter);

        listView = (ListView) view.findViewById(R.id.xv_commenting_yuedu);
        // The adapter starts empty and is attached to the ListView only after the first successful
        // response, in loadComments.
        adapter = new KidAdapter(activity2);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes comments directly, which matches the rows because the same
                // list was given to the adapter.
                TeacherCommentingDetailActivity.start(activity2, comments.get(position));
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    private void loadComments(String date) {
        // The request carries the current classId together with the date argument, so a date
        // broadcast together with a class change in preferences both take effect in one call.
        RequestTask task = new RequestTask(activity2, new ClassDateRequest2(userId, schoolId, classId, appType,
                date, appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String json) {
                Map resultMap = JsonUtils.fromJsonWithClassDefault(json, Map.class);
                try {
                    // When the status check fails, nothing is changed and the rows from the
                    // previous load stay on screen.
                    if (HttpApi.checkStatus(resultMap)) {
                        Map dataMap = (Map) resultMap.get("data");
                        dataMap = MapUtil.normalizeMap(dataMap);
                        // A ClassCastException from these casts is caught below, which again
                        // leaves the earlier list showing.
                        comments = (List) dataMap.get("kidlistreadyes");
                        comments = MapUtil.normalizeList(comments);
                        adapter.setItems(comments);
                        // The adapter is set again after setItems so the ListView rebuilds its
                        // rows from the new list.
                        listView.setAdapter(adapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, true);
        task.start();
    }

    // Reloads the list for the currently selected class and the broadcast date
    private BroadcastReceiver dateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The class is read again from preferences when the broadcast arrives, so a class
                // chosen elsewhere is used alongside the new date.
                int tag = preferences2.getInt(PreferenceKeys.classTag, 0);
                classId = MapUtil.getStringOrEmpty(classList.get(tag), "classID");
                // getStringExtra returns null when the intent has no "date" extra, and that null
                // is then stored and sent with the request.
                date = intent.getStringExtra("date");
                loadComments(date);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @SuppressLint("NewApi")
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // This pairs with the registration in onViewCreated; each view creation registers once and
        // each view destruction removes it once.
        getActivity().unregisterReceiver(dateReceiver);
    }

    /**
     * Caches a row's views in its tag so that recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView nameView;
        CircleImageView avatarView;
    }

    class KidAdapter extends MapListAdapter {

        public KidAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                // A recycled convertView reuses its holder, so inflating happens only for rows
                // that are new.
                convertView = inflater.inflate(R.layout.commenting_list_item, null);
                holder = new ViewHolder();
                holder.avatarView = (CircleImageView) convertView.findViewById(R.id.iv_kid_photo);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_kid_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String avatarUrl = MapUtil.getStringOrEmpty(items.get(position), "kidPhoto");
            imageLoader.displayImage(avatarUrl + "", holder.avatarView, displayOptions);
            // String concatenation turns a missing "kidName" into the text "null" instead of
            // throwing.
            holder.nameView.setText(items.get(position).get("kidName") + "");

            return convertView;
        }
    }
}
