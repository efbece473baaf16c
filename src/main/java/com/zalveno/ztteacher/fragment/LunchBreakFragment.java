/*
 * Shows a lunch-break (nap) check grid of kids for the currently selected class and lets the
 * teacher submit a status for every kid. loadKidList fetches the kids and builds the grid adapter,
 * handing it the selectedPositions and handledPositions lists that the click handlers change.
 * Tapping kids toggles them in selectedPositions. The three bottom layouts then ignore the
 * selected kids (status -1), or submit them as bad or good, with every other kid in the class
 * getting the opposite status. Two activity-level broadcast receivers, registered in onAttach and
 * unregistered in onDetach, mark ignored kids in the list and reload when the class changes.
 */
package com.zalveno.ztteacher.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.MoringNotesActivity;
import com.zalveno.ztteacher.adapter.NoonRestGridAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ClassReportRequest;
import com.zalveno.ztteacher.request.SubmitNoonCheckRequest;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.ClassSelectPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class LunchBreakFragment extends BaseTitleFragment {
	
	/**
	 * Returned by getPageName as this page's name.
	 */
	public static final String FRAGMENT_TAG = "WuxiuFragment";
	private GridView gridView;
    private NoonRestGridAdapter adapter;
	/**
	 * Kid maps from the server, keyed by "UserID", "Name" and "isonclick"; grid positions index
	 * straight into this list.
	 */
	private List<Map> kidList;
	private String className;
	/**
	 * Holds one kidID/status map per handled kid, until a good or bad submit sends them.
	 */
	private List<Map<String,Object>> submitList = new ArrayList<>();
	/**
	 * Grid positions the teacher has tapped but not yet given a status; tapping a position again
	 * removes it.
	 */
	private ArrayList<Integer> selectedPositions = new ArrayList<>();
	private LinearLayout hulueLayout,goodLayout,badLayout;
    /**
     * Positions that already got a status in the current round, so the final submit loop doesn't
     * give them the default status too.
     */
    private ArrayList<Integer> handledPositions = new ArrayList<Integer>();
	
	/**
	 * Class maps with "classID" and "className", indexed by the classTag preference; stays empty
	 * when no arguments were passed.
	 */
	private List<Map> classList = new ArrayList<Map>();
	public static final String LISTS_KEY = "tag_lists";
    /**
     * Request credentials, filled once in onCreate; timeSpan is therefore fixed when the fragment
     * is created and reused for every request.
     */
    private String userId , schoolId , classId , appType , appKey  , timeSpan , mobileSerialNumber;
	private ImageButton backButton, rightButton;
	View rootView;
	private ImageView pullDownIcon;

	@Override
	public String getPageName() {
		return FRAGMENT_TAG;
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onAttach(Activity activity) {
        super.onAttach(activity);

		// Both receivers are registered on the activity here and unregistered in onDetach.
		IntentFilter filter1 = new IntentFilter();
		// The ignore handler broadcasts this same action once per ignored kid, so this fragment
		// receives its own message.
		filter1.addAction("refresh.class.wuxiufragment");
		activity.registerReceiver(refreshReceiver, filter1);

		IntentFilter filter2 = new IntentFilter();
		filter2.addAction("change.class.wuxiufragment");
		activity.registerReceiver(breakReceiver, filter2);

    }
	
	/**
	 * Finds the kid whose "UserID" matches the broadcast "kidID", sets its "isonclick" flag to 1
	 * and redraws; the break stops the scan at the first match.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
                String kidId = intent.getExtras().getString("kidID");
                for(int i=0;i<kidList.size();i++){
                    Map map = kidList.get(i);
                    if(map.get("UserID").equals(kidId)){
                        // The map is removed and put back at the same index, so the list order and
                        // every grid position stay unchanged.
                        kidList.remove(i);
                        map.put("isonclick", 1);
                        kidList.add(i,map);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Re-reads the class index from the classTag preference, updates classId and the title, and
	 * reloads the kid list for the new class.
	 */
	private BroadcastReceiver breakReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
                int classPosition = preferences.getInt(PreferenceKeys.classTag, 0);
                classId = MapUtil.getStringOrEmpty(classList.get(classPosition), "classID");
                className =  MapUtil.getStringOrEmpty(classList.get(classPosition), "className");
                // The title here uses a literal suffix, while onViewCreated uses the
                // home_LunchBreaks string resource.
                showTitleWithPullDown(rootView, className+"的午休");
                loadKidList();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wufan, container, false);
        return view;
    }
	
	@Override
	public void onResume() {
		super.onResume();
	    // Runs on every resume, so coming back from another screen fetches the list again and
	    // builds a new adapter.
	    loadKidList();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		userId = preferences.getString(PreferenceKeys.userId, "");
		schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber , "");
		HashToken hashToken = new HashToken();
		appType = hashToken.getPlatformCode();
		appKey = hashToken.getToken();
		timeSpan = hashToken.getDateStamp();

        // Without arguments, classList stays the empty list and classId and className stay null.
        Bundle getData = this.getArguments();
        if (getData != null) {
            classList = (List<Map>) getData.getSerializable(LISTS_KEY);
            // The stored class index picks the entry; with no stored value it is 0, the first
            // class.
            int classPosition = preferences.getInt(PreferenceKeys.classTag, 0);
            classId = MapUtil.getStringOrEmpty(classList.get(classPosition) , "classID");
            className = MapUtil.getStringOrEmpty(classList.get(classPosition), "className");
        }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activity.setProgressBarVisibility(true);
        rootView = view;

        // Only a teacher with more than one class gets the pull-down icon for switching class.
        if(classList.size() > 1){
            showTitleWithPullDown(view, className+ getResources().getString(R.string.home_LunchBreaks));
            pullDownIcon = (ImageView) view.findViewById(R.id.title_bar_pull_down);
            pullDownIcon.setOnClickListener(this);
        }else{
            showTitle(view,
                    getResources().getString(R.string.home_LunchBreak));
        }
        showBackButton(view);
        backButton=(ImageButton) view.findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
        showRightButton(view);
        rightButton = (ImageButton) view.findViewById(R.id.title_bar_right);
        rightButton.setImageResource(R.mipmap.btn_chakanjilu);
        // Both the right button and the pull-down icon go to this fragment's onClick, which tells
        // them apart by view id.
        rightButton.setOnClickListener(this);
        gridView = (GridView) view.findViewById(R.id.wufan_gridview);

        // These layouts get their click listeners only when a grid item is tapped, so pressing
        // them before any tap does nothing.
        hulueLayout = (LinearLayout) view.findViewById(R.id.ll_hulue);
        goodLayout = (LinearLayout) view.findViewById(R.id.ll_good);
        badLayout = (LinearLayout) view.findViewById(R.id.ll_bad);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
       
	}
	   
	/**
	 * Fetches the class report for classId and, on a good status, replaces kidList and sets a new
	 * adapter on the grid.
	 */
	private void loadKidList(){
        RequestTask heatKidTask = new RequestTask(activity, new ClassReportRequest(
        		userId, schoolId, classId, appType, appKey, timeSpan,mobileSerialNumber),
                new HttpRequestThread.ResultCallback<String>() {
                    @Override
                    public void accept(String string) {
                        Map result = JsonUtils.fromJsonWithClassDefault(string, Map.class);
                        // String concatenation turns a missing field into "null", which isn't "0",
                        // so a missing field takes the record-exists branch.
                        String wuxiuExist = "" + result.get("wuxiuexist");
                        try{
                            if(HttpApi.checkStatus(result)){
                            	kidList = new ArrayList<Map>();
                                // The normalized list replaces the empty list created just before.
                                kidList = MapUtil.normalizeList((List) result.get("kidlist"));
                            	if(kidList.size()>0){
                                    // The adapter gets the same selectedPositions and
                                    // handledPositions objects that the click handlers modify.
                                    adapter = new NoonRestGridAdapter(kidList, selectedPositions, handledPositions, activity, wuxiuExist);
	                                gridView.setAdapter(adapter);
	                                // Taps are enabled only when the server reports no lunch-break
	                                // record yet ("0"); otherwise the grid is shown read-only and
	                                // noonIndex is set to 1.
	                                if("0".equals(wuxiuExist)){
                                        gridView.setOnItemClickListener(new WuxiuItemClickListener());
	                                }else {
                                        ToastUtils.showLong(activity, "已存在午休记录，请勿重复操作");
                                        preferences.putInt("noonIndex", 1);
                                    }
                            	}else{
                                    ToastUtils.showLong(activity, "老师，还没入园的宝宝呢！");
                            	}
                            }else{
                                ToastUtils.showLong(activity, "获取午休学生列表失败");
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                },true);
        heatKidTask.start();
	}

    /**
     * Handles a tap on a kid: it toggles the selection and then rebinds the three action layouts
     * for this tap.
     */
    class WuxiuItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // The loop removes the entry equal to the tapped position, so a second tap on a kid
            // unselects it.
            if(selectedPositions.contains(position)){
                for(int i=0;i<selectedPositions.size();i++){
                    if(position == selectedPositions.get(i)){
                        selectedPositions.remove(i);
                    }
                }
            }else {
                selectedPositions.add(position);
            }
            adapter.notifyDataSetChanged();
            // Read once per tap from the kid tapped last; the ignore handler checks only this
            // kid's flag, not each selected kid's.
            final String isOnClick = MapUtil.getStringOrEmpty(kidList.get(position), "isonclick");

            // Each tap replaces all three layout listeners, so they always capture the latest
            // tap's position and flag.
            hulueLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!"1".equals(isOnClick)) {
                        for (int i = 0; i < selectedPositions.size(); i++) {
                            // Each selected kid is marked as handled, queued with status "-1" and
                            // announced with a broadcast that refreshReceiver turns into isonclick
                            // = 1.
                            int position = Integer.parseInt(selectedPositions.get(i).toString());
                            handledPositions.add(position);
                            String kidId = MapUtil.getStringOrEmpty(kidList.get(position), "UserID");
                            Map map = new HashMap();
                            map.put("kidID", kidId);
                            map.put("status", "-1");
                            submitList.add(map);
                            Intent intent = new Intent();
                            intent.putExtra("kidID", kidId);
                            intent.setAction("refresh.class.wuxiufragment");
                            activity.sendBroadcast(intent);
                        }
                        // Clearing the selection lets the next taps start a new group; submitList
                        // and handledPositions keep the ignored kids until a submit.
                        selectedPositions.clear();
                    } else {
                        ToastUtils.showLong(activity, MapUtil.getStringOrEmpty
                                (kidList.get(position), "Name") + "宝宝已经被忽略了");
                    }
                }

            });
            // Bad submit: selected kids get "0" and every kid not yet handled gets "1".
            badLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (int i = 0; i < selectedPositions.size(); i++) {
                        int position = Integer.parseInt(selectedPositions.get(i).toString());
                        handledPositions.add(position);
                        String kidId = MapUtil.getStringOrEmpty(kidList.get(position), "UserID");
                        Map map = new HashMap();
                        map.put("kidID", kidId);
                        map.put("status", "0");
                        submitList.add(map);
                    }
                    // Example with 4 kids: ignore 0 and 2 (two "-1" entries), then select 1 and
                    // press bad; kid 1 gets "0", kid 3 gets "1", and 4 entries are sent.
                    for (int i = 0; i < kidList.size(); i++) {
                        String kidId = MapUtil.getStringOrEmpty(kidList.get(i), "UserID");
                        if (!handledPositions.contains(i)) {
                            Map map = new HashMap();
                            map.put("kidID", kidId);
                            map.put("status", "1");
                            submitList.add(map);
                        }
                    }
                    // Sends the whole class's records at once; the result only drives a toast and,
                    // on success, the broadcast.
                    RequestTask task = new RequestTask(activity,
                            new SubmitNoonCheckRequest(userId, schoolId, appType, 2, appKey,
                                    timeSpan, submitList, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
                        @Override
                        public void accept(String object) {

                            Map result = JsonUtils.fromJsonWithClassDefault(object, Map.class);

                            try {
                                if (HttpApi.checkStatus(result)) {
                                    ToastUtils.showLong(activity, "午休提交成功");
                                    Intent intent = new Intent();
                                    // After a successful submit, this broadcast is sent for other
                                    // screens to act on.
                                    intent.setAction("turn.class.huodongfragment");
                                    activity.sendBroadcast(intent);
                                } else {
                                    ToastUtils.showLong(activity, "午休提交失败");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, true);
                    task.start();
                    // All three lists are cleared right after starting the request, so a new round
                    // starts from nothing.
                    selectedPositions.clear();
                    // the request holds the records now; the next submit starts afresh
                    submitList.clear();
                    handledPositions.clear();
                }
            });
            // Good submit is the mirror of bad: selected kids get "1" and the rest get "0".
            goodLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for(int i=0;i<selectedPositions.size();i++){
                        int position = Integer.parseInt(selectedPositions.get(i).toString());
                        handledPositions.add(position);
                        String kidId = MapUtil.getStringOrEmpty (kidList.get(position), "UserID");
                        Map map = new HashMap();
                        map.put("kidID",kidId);
                        map.put("status","1");
                        submitList.add(map);
                    }
                    // Positions already ignored or selected are skipped, so each kid appears once
                    // in submitList.
                    for(int i=0;i<kidList.size();i++){
                        String kidId = MapUtil.getStringOrEmpty(kidList.get(i), "UserID");
                        if(!handledPositions.contains(i)){
                            Map map = new HashMap();
                            map.put("kidID",kidId);
                            map.put("status","0");
                            submitList.add(map);
                        }
                    }
                    RequestTask task = new RequestTask(activity,
                            new SubmitNoonCheckRequest(userId, schoolId, appType, 2, appKey,
                                    timeSpan, submitList,mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
                        @Override
                        public void accept(String object) {

                            Map result = JsonUtils.fromJsonWithClassDefault(object, Map.class);

                            try{
                                if(HttpApi.checkStatus(result)){
                                    ToastUtils.showLong(activity, "午休提交成功");
                                    Intent intent = new Intent();
                                    intent.setAction("turn.class.huodongfragment");
                                    activity.sendBroadcast(intent);
                                }else{
                                    ToastUtils.showLong(activity, "午休提交失败");
                                }

                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    },true);
                    task.start();
                    selectedPositions.clear();
                    // the request holds the records now; the next submit starts afresh
                    submitList.clear();
                    handledPositions.clear();
                }
            });
        }
    }

	@Override
    public void onClick(View v) {
		// Dispatches the title bar clicks registered in onViewCreated.
		switch(v.getId()) {
			case R.id.title_bar_right:
                Intent moringNotes = new Intent(activity, MoringNotesActivity.class);
                // The "from" extra marks that the notes screen was opened from the lunch-break
                // page.
                moringNotes.putExtra("from", "wuxiu");
                startActivity(moringNotes);
				break;
            case R.id.title_bar_pull_down:
                // The popup gets the class list and a "class-wuxiu" tag.
                new ClassSelectPopup(activity, pullDownIcon, classList, "class-wuxiu");

                break;
			default:
				break;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		// Unregisters both receivers registered in onAttach.
		getActivity().unregisterReceiver(refreshReceiver);
		getActivity().unregisterReceiver(breakReceiver);
		super.onDetach();
	}
	
	

}
