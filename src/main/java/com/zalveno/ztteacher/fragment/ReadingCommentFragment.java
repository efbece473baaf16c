/*
 * Lists the kids of the current class for a chosen date, fetched from the server, as rows of
 * avatar and name; tapping a row opens that kid's detail screen. onAttach stores the activity and
 * registers a date receiver, and onCreate reads the credentials, picks the class from the classTag
 * preference and builds the image options. Each resume, and each date broadcast, calls
 * loadComments, which swaps the adapter's items. onDetach unregisters the receiver.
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
import com.zalveno.ztteacher.activity.TeacherCommentingActivity;
import com.zalveno.ztteacher.activity.TeacherCommentingDetailActivity;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.net.request.ClassReadingListRequest;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.PreferenceHelper;
import com.zalveno.ztteacher.view.CircleImageView;

import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 评论
 */

@SuppressLint("NewApi")
public class ReadingCommentFragment extends Fragment {
	
	public static final String FRAGMENT_TAG = "CommentingWeiYueFragment";
    private ListView listView;
    private ReadingCommentAdapter adapter;

    private DisplayImageOptions displayOptions;
    private List<Map> commentList;
    /**
     * Filled in onCreate; dateStamp is therefore fixed for the fragment's lifetime.
     */
    private String userId,schoolId,classId,platformCode,token,dateStamp,mobileSerialNumber;
    /**
     * Taken from MainActivity's static class list and indexed by the classTag preference.
     */
    private List<Map> classList;

    protected ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Read once when the fragment is constructed. Each broadcast date replaces it, so onResume
     * reloads with the most recently chosen value.
     */
    private String defaultDate = TeacherCommentingActivity.currentDate;

    protected PreferenceHelper prefs;
    /**
     * Set in onAttach, which runs before onCreate, so onCreate can build the preference helper
     * from it.
     */
    protected Activity activity;
    @Override
    @SuppressLint("NewApi")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        IntentFilter filter = new IntentFilter();
        filter.addAction("refresh.weiyue.commentingfragment");
        activity.registerReceiver(dateReceiver, filter);
    }

    /**
     * A broadcast brings a new "date"; the class is re-read from the preference first, so a class
     * change made meanwhile is used with the new date.
     */
    private BroadcastReceiver dateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int classPostion =  prefs.getInt(PreferenceKeys.classTag, 0);
                classId = MapUtil.getStringOrEmpty(classList.get(classPostion) , "classID");
                String specificDate = intent.getStringExtra("date");
                defaultDate = specificDate;
                loadComments(specificDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_commenting_yuedu, container, false);
        return view;
    }
	
	@Override
	public void onResume() {
		super.onResume();
        // Reloads each time the fragment returns to the foreground, using the last date received.
        loadComments(defaultDate);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        prefs = new PreferenceHelper(activity);
        userId = prefs.getString(PreferenceKeys.userId, "");
        schoolId = prefs.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = prefs.getString(PreferenceKeys.mobileSerialNumber, "");
        HashToken hashToken = new HashToken();
        platformCode = hashToken.getPlatformCode();
        token = hashToken.getToken();
        dateStamp = hashToken.getDateStamp();
        classList =  MainActivity.classList;
        int classPostion =  prefs.getInt(PreferenceKeys.classTag, 0);
        // With no stored class index this is 0, the first class.
        classId = MapUtil.getStringOrEmpty(classList.get(classPostion) , "classID");

        // One placeholder head image covers loading, empty URIs and failures; RGB_565 uses 2 bytes
        // per pixel instead of 4, and the rounded displayer gets radius 0.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.head_man)
                .showImageForEmptyUri(R.mipmap.head_man)
                .showImageOnFail(R.mipmap.head_man)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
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
        // The adapter is created empty here and attached to the list only after the first load
        // succeeds.
        adapter = new ReadingCommentAdapter(activity);
        listView.setOnItemClickListener(new  AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's map comes from commentList, the same list handed to the
                // adapter, so positions match.
                TeacherCommentingDetailActivity.start(activity , commentList.get(position));
            }
        });
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);


	}
	
	/**
	 * Requests the reading list for classId on the given date; on a good status it sets
	 * "kidlistreadno" from the "data" map as the adapter's items and sets the adapter again.
	 */
	private void loadComments(String specificDate){
        RequestTask readingTask = new RequestTask(activity, new ClassReadingListRequest(
        		userId,schoolId,classId,platformCode,specificDate,token,dateStamp,mobileSerialNumber),
                new HttpRequestThread.ResultCallback<String>() {
                    @Override
                    public void accept(String string) {
                        Map result = JsonUtils.fromJsonWithClassDefault(string, Map.class);
                        try{
                            // On a failed status nothing changes, so the list keeps what the
                            // previous load showed.
                            if(HttpApi.checkStatus(result)){
                                Map data = MapUtil.normalizeMap((Map) result.get("data"));
                                commentList = MapUtil.normalizeList((List) data.get("kidlistreadno"));

                                adapter.setItems(commentList);
                                listView.setAdapter(adapter);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                },true);
        readingTask.start();
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
        activity.unregisterReceiver(dateReceiver);
		super.onDetach();
	}

    /**
     * Reuses row views through a tagged holder, so findViewById runs only when a row is first
     * inflated.
     */
    class ReadingCommentAdapter extends MapListAdapter {
        public ReadingCommentAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommentViewHolder viewHolder = null;
            if(convertView == null){
                convertView = inflater.inflate(R.layout.commenting_list_item, null);
                viewHolder = new CommentViewHolder();
                viewHolder.avatarView = (CircleImageView) convertView.findViewById(R.id.iv_kid_photo);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_kid_name);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (CommentViewHolder) convertView.getTag();
            }

            String photo = MapUtil.getStringOrEmpty(items.get(position) , "kidPhoto");
            // Prefixing "" turns the photo value into a String before the loader gets it.
            imageLoader.displayImage("" + photo, viewHolder.avatarView, displayOptions);
            viewHolder.nameView.setText(""+items.get(position).get("kidName"));
            return convertView;
        }
    }

    class CommentViewHolder {
        CircleImageView avatarView;
        TextView nameView;
    }

}
