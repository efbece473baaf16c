/*
 * Lists the children that the class daily report request returns under kidlistToldno for the class
 * chosen in preferences and a date, each with photo and name. onAttach registers a receiver for
 * refresh.weiyue.toldfragment, and onCreate reads the ids and hash token and picks the class.
 * onViewCreated builds the list and adapter, and onResume loads the default date. The receiver
 * reloads using the date carried in its broadcast. Tapping a row opens TeacherToldListActivity
 * with that child's map.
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

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.activity.TeacherToldActivity;
import com.zalveno.ztteacher.activity.TeacherToldListActivity;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ClassDailyReportRequest;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.PreferenceHelper;
import com.zalveno.ztteacher.view.CircleImageView;

import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

@SuppressLint("NewApi")
public class UnreadNoticeFragment extends Fragment {
    public static final String TAG = "ToldWeiYueFragment";
    protected Activity activity;
    protected PreferenceHelper preferences;

    private ListView listView;
    private NoticeAdapter adapter;

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions;

    private String mobileSerialNumber;
    private String userId, classId, schoolId, appType, appKey, timeSpan;
    private List<Map> classList;
    private List<Map> notices;

    /**
     * Copied from the static TeacherToldActivity.currentDate when this fragment object is
     * constructed, so later changes to that field are not seen, and each onResume reloads this
     * date even after a broadcast loaded another one.
     */
    private String defaultDate = TeacherToldActivity.currentDate;

    /**
     * Stays 0 in this class and is passed as the index argument to TeacherToldListActivity.start.
     */
    private int selectedIndex = 0;


    @Override
    @SuppressLint("NewApi")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

        // The receiver is registered on the activity here and unregistered in onDestroyView.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("refresh.weiyue.toldfragment");
        activity.registerReceiver(refreshReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_commenting_yuedu, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadNotices(defaultDate);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built from the activity stored in onAttach, which runs before onCreate.
        preferences = new PreferenceHelper(activity);
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");

        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();

        classList = MainActivity.classList;
        // classTag indexes the static MainActivity.classList, so that list must already hold an
        // entry at this index; index 0 is used when the preference is absent.
        int classTag = preferences.getInt(PreferenceKeys.classTag, 0);
        Map clazz = classList.get(classTag);
        classId = MapUtil.getStringOrEmpty(clazz, "classID");

        // Loading, empty-URI and failed loads all show the head_man image; RGB_565 uses two bytes
        // per pixel, and a corner radius of 0 means the displayer adds no rounding.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.head_man)
                .showImageForEmptyUri(R.mipmap.head_man)
                .showImageOnFail(R.mipmap.head_man)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setProgressBarVisibility(true);

        listView = (ListView) view.findViewById(R.id.xv_commenting_yuedu);

        // The adapter is created here but set on the list only after a successful load; onResume
        // runs after this, so loadNotices always finds it.
        adapter = new NoticeAdapter(activity);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
                // notices is set by the latest successful load, so positions match the rows shown.
                TeacherToldListActivity.start(activity, notices.get(pos), selectedIndex);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Sends the class daily report request for the given date; on a passing status the
     * kidlistToldno list under data replaces notices and goes to the adapter, otherwise the list
     * is left as it was and exceptions are only logged.
     */
    private void loadNotices(String formData) {
        new RequestTask(activity, new ClassDailyReportRequest(userId, schoolId,
                classId, appType, formData, appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String result) {
                Map respMap = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                try {
                    if (HttpApi.checkStatus(respMap)) {
                        Map data = MapUtil.normalizeMap((Map<String, Object>) respMap.get("data"));
                        notices = MapUtil.normalizeList((List<Object>) data.get("kidlistToldno"));

                        adapter.setItems(notices);
                        listView.setAdapter(adapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, true).start();
    }

    @Override
    @SuppressLint("NewApi")
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(refreshReceiver);
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                // The class is looked up again, so a class switched in preferences since onCreate
                // is used for this reload.
                int usetag = preferences.getInt(PreferenceKeys.classTag, 0);
                Map clazz = classList.get(usetag);
                classId = MapUtil.getStringOrEmpty(clazz, "classID");

                // The date sent in the broadcast's date extra is the one loaded.
                String date = intent.getStringExtra("date");

                loadNotices(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    class NoticeAdapter extends MapListAdapter {
        public NoticeAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int pos, View itemView, ViewGroup viewGroup) {
            // View-holder reuse: new rows are inflated and tagged once, and recycled rows return
            // their holder from the tag.
            ViewHolder holder = null;
            if (itemView == null) {
                itemView = inflater.inflate(R.layout.commenting_list_item, null);

                holder = new ViewHolder();
                holder.photo = (CircleImageView) itemView.findViewById(R.id.iv_kid_photo);
                holder.name = (TextView) itemView.findViewById(R.id.tv_kid_name);// 宝宝名字

                itemView.setTag(holder);
            } else {
                holder = (ViewHolder) itemView.getTag();
            }
            String imageUrl = MapUtil.getStringOrEmpty(items.get(pos), "kidPhoto");
            // The photo goes through the shared ImageLoader with displayOptions, so an empty
            // kidPhoto shows the placeholder image.
            imageLoader.displayImage("" + imageUrl, holder.photo, displayOptions);
            holder.name.setText(items.get(pos).get("kidName") + "");

            return itemView;
        }
    }

    class ViewHolder{
        CircleImageView photo;
        TextView name;
    }
}
