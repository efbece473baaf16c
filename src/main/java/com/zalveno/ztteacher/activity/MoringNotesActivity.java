/*
 * Shows one class's daily record list, choosing the morning mood, lunch, nap or favourite-activity
 * mode from the "from" intent extra. onCreate runs initData first, so the request parameters and
 * classId exist before initView picks the matching adapter and starts its loader. Each loader
 * sends one request through RequestTask. Its callback parses the JSON into a Map, checks the
 * status and hands the normalized list to the mode's adapter, then attaches that adapter to
 * notesList. The three adapters share NoteViewHolder and one row layout, and differ only in which
 * key fills the icon and text.
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ClassMenuRequest;
import com.zalveno.ztteacher.request.ClassNoonRequest;
import com.zalveno.ztteacher.request.ClassNoticeRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.List;
import java.util.Map;

/**
 *宝宝状况
 */
public class MoringNotesActivity extends CommonActivity{
	/**
	 * Every adapter's getView inflates rows through this; it is assigned at the end of initView.
	 */
	private LayoutInflater inflater;
	private TextView statusText;
	private ListView notesList;
	private ImageView headerImage;
	
	private List<Map> notes;
	/**
	 * Only the adapter for the current mode is created and the others stay null; the lunch adapter
	 * serves both the lunch and nap modes.
	 */
	private MorningNotesAdapter morningAdapter;
	private LunchNotesAdapter lunchAdapter;
	private NightNotesAdapter nightAdapter;
	/**
	 * Any other value, including a missing extra, matches no branch in initView, so no title,
	 * adapter or request is set up.
	 */
	private String from; // zaoshang/wufan/wuxiu/wanshang

	//requests中的默认参数
	private String userId;
	private String schoolId;
	private String classId;
	private String appType;
	private String appKey;
	private String timeSpan;
	private String mobileSerialNumber;
	/**
	 * Refers to the same list object as MainActivity.classList, read once in initData.
	 */
	private List<Map> classList; //班级列表
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moring_notes);
		// Read before initData because initData uses it to decide how classTag maps onto
		// classList.
		from = getIntent().getStringExtra("from");
		initData();
		initView();	
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void initData() {
		super.initData();
		userId = preferences.getString(PreferenceKeys.userId,"");
		schoolId = preferences.getString(PreferenceKeys.schoolId,"");
		mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber,"");
		HashToken token = new HashToken();
		appType  = token.getPlatformCode();
		appKey = token.getToken();
		timeSpan   = token.getDateStamp();
		// classList must hold at least one entry, since get on an empty list throws.
		classList = MainActivity.classList;
		// classTag is an index into MainActivity.classList and defaults to 0; from the lunch and nap
		// pages it indexes NoonManageActivity's list, which lacks the leading "全部班级".
		int classTag = preferences.getInt(PreferenceKeys.classTag, 0);
		// Example: with a stored classTag of 0 and a three-entry list, the lunch page reads index
		// 1 and the morning page reads index 0. A one-entry list turns the shift off, so index 0
		// stays in range.
		boolean noon = ("wufan".equals(from) || "wuxiu".equals(from)) && classList.size() > 1;
		// A tag whose shifted index is past the end of the list makes get throw here.
		classId = MapUtil.getStringOrEmpty(classList.get(noon ? classTag + 1 : classTag),"classID");
	}
	
	@Override
	public void initView() {
		super.initView();
		// Looked up before the branches because three of them set its text.
		statusText = (TextView)findViewById(R.id.tv_status);
		// Each branch builds its adapter before starting its loader, because the loader's callback
		// calls setItems on that adapter.
		if("zaoshang".equals(from)){
			setTitleBackOnly(getResources().getString(R.string.home_AdmissionRecord));
			morningAdapter = new MorningNotesAdapter(getApplicationContext());
			loadMorningNotes();
		}else if("wufan".equals(from)){
			setTitleBackOnly(getResources().getString(R.string.home_LunchRecord));
			statusText.setText(getResources().getString(R.string.home_LunchSituation));
			lunchAdapter = new LunchNotesAdapter(getApplicationContext());
			// Type 1 asks ClassNoonRequest for lunch records and selects the lunch failure toast;
			// the nap branch passes 2.
			loadLunchNotes(1);
		}else if("wuxiu".equals(from)){
			setTitleBackOnly(getResources().getString(R.string.home_LunchBreakRecord));
			statusText.setText(getResources().getString(R.string.home_LunchBreakSituation));
			lunchAdapter = new LunchNotesAdapter(getApplicationContext());
			loadLunchNotes(2);
		}else if("wanshang".equals(from)){
			setTitleBackOnly(getResources().getString(R.string.home_FavoriteActivityRecord));
			statusText.setText(getResources().getString(R.string.home_FavoriteActivity));
			nightAdapter = new NightNotesAdapter(getApplicationContext());
			loadNightNotes();
		}
		// Assigned after the loader has started; the callback attaches the adapter to notesList,
		// and getView inflates through inflater.
		notesList = (ListView)findViewById(R.id.lv_moring_notes);
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	
	/**
	 *班级早上入园列表（心情）
	 */
	private void loadMorningNotes() {
		new RequestTask(activity,
				new ClassNoticeRequest(userId, schoolId,classId,appType, 
				appKey, timeSpan, mobileSerialNumber),new HttpRequestThread.ResultCallback<String>() {
					@Override
					public void accept(String r) {
						Map morningNotesResponse = JsonUtils.fromJsonWithClassDefault(r, Map.class);
						String status = MapUtil.getStringOrEmpty(morningNotesResponse, "status");
						try {
							// On success the normalized "logmoodlist" replaces the adapter's items
							// and the adapter is reattached. Status "-11" opens the
							// login-elsewhere dialog, and any other status shows a failure toast.
							// Exceptions are only printed, so the list keeps its last content.
							if (HttpApi.checkStatus(morningNotesResponse)) {
								List<Map> list = MapUtil.normalizeList((List<Map>) morningNotesResponse.get("logmoodlist"));
								
								morningAdapter.setItems(list);
								notesList.setAdapter(morningAdapter);
							} else if ("-11".equals(status)) {
								ActivityNavigator.showLoginElsewhereDialog(activity, morningNotesResponse);
							} else {
								ToastUtils.showLong(activity, "获取宝宝心情列表失败");
							}
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
				},true).start();
		}
	
	/**
	 *班级午饭/午休的列表
	 */
	private void loadLunchNotes(final int type) {
		// type is final so the anonymous callback can read it to pick the failure text.
		new RequestTask(activity, 
				new ClassNoonRequest(userId, schoolId, classId, type, appType,
				appKey, timeSpan, mobileSerialNumber),new HttpRequestThread.ResultCallback<String>() {
					@Override
					public void accept(String r) {
						Map lunchNotesResponse = JsonUtils.fromJsonWithClassDefault(r, Map.class);
						String status = MapUtil.getStringOrEmpty(lunchNotesResponse, "status");
						try {
							if (HttpApi.checkStatus(lunchNotesResponse)) {
								// Lunch and nap both read "lognoonlist"; only the request's type
								// differs.
								List<Map> list = MapUtil.normalizeList((List<Map>) lunchNotesResponse.get("lognoonlist"));
								lunchAdapter.setItems(list);
								notesList.setAdapter(lunchAdapter);
							} else if ("-11".equals(status)) {
								ActivityNavigator.showLoginElsewhereDialog(activity, lunchNotesResponse);
							} else {
								if(type == 1){
									ToastUtils.showLong(activity, "获取宝宝午饭列表失败");
								}else {
									ToastUtils.showLong(activity, "获取宝宝午休列表失败");
								}
								
							}
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
		}
	
	/**
	 *班级的宝宝最喜欢活动的列表(晚上)
	 */
	private void loadNightNotes() {
		new RequestTask(activity, 
				new ClassMenuRequest(userId, schoolId, classId, appType,
				appKey, timeSpan, mobileSerialNumber),new HttpRequestThread.ResultCallback<String>() {
					@Override
					public void accept(String r) {
						Map nightNotesResponse = JsonUtils.fromJsonWithClassDefault(r, Map.class);
						try {
							// This loader has no "-11" branch, so that status gets the failure
							// toast like any other non-success status.
							if (HttpApi.checkStatus(nightNotesResponse)) {
								List<Map> list = MapUtil.normalizeList((List<Map>) nightNotesResponse.get("lognightlist"));
								nightAdapter.setItems(list);
								notesList.setAdapter(nightAdapter);
							} else {
								ToastUtils.showLong(activity, "获取宝宝喜欢活动列表失败");
							}
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
		}
	
	
	
	//listview中的item（ViewHolder）
	class NoteViewHolder {
		/**
		 * Child views of one row, stored as the row's tag so a recycled row skips findViewById.
		 */
		ImageView moodIcon;
		TextView  nameText;
		TextView  moodText;
	}
	/**
	 *早上入园 适配器 
	 */
	class MorningNotesAdapter extends MapListAdapter {
		
		public MorningNotesAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final NoteViewHolder holder;

			// A null convertView means there is no recycled row, so a new one is inflated without
			// a parent and its holder is stored as the tag. Otherwise the holder from the earlier
			// inflation is reused.
			if (convertView == null) {
				convertView = MoringNotesActivity.this.inflater.inflate(R.layout.moring_notes_list_item, null);
				holder = new NoteViewHolder();
				holder.moodIcon = (ImageView) convertView.findViewById(R.id.iv_xinqing);
				holder.nameText = (TextView)convertView.findViewById(R.id.tv_kid_name);
				holder.moodText  = (TextView) convertView.findViewById(R.id.tv_xinqing);
				convertView.setTag(holder);
			} else {
				holder = (NoteViewHolder) convertView.getTag();
			}


	
			holder.nameText.setText(MapUtil.getStringOrEmpty(items.get(position), "Name"));
			// mood must parse as an integer: 1 gives the smile icon and first label, and any other
			// number, such as 0 or 2, gives the second pair. An empty or non-numeric value makes
			// parseInt throw.
			if(Integer.parseInt(MapUtil.getStringOrEmpty(items.get(position), "mood"))==1){		
				holder.moodIcon.setBackgroundResource(R.mipmap.small_xiao);
				holder.moodText.setText("很好");
			}else {
				holder.moodIcon.setBackgroundResource(R.mipmap.small_ku);
				holder.moodText.setText("一般");
			}
			
			
			return convertView;
		}
	}
	
	/**
	 *中午吃饭/午休 适配器 
	 */
	class LunchNotesAdapter extends MapListAdapter {
		
		public LunchNotesAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final NoteViewHolder holder;

			if (convertView == null) {
				convertView = MoringNotesActivity.this.inflater.inflate(R.layout.moring_notes_list_item, null);
				holder = new NoteViewHolder();
				holder.moodIcon = (ImageView) convertView.findViewById(R.id.iv_xinqing);
				holder.nameText = (TextView)convertView.findViewById(R.id.tv_kid_name);
				holder.moodText  = (TextView) convertView.findViewById(R.id.tv_xinqing);
				convertView.setTag(holder);
			} else {
				holder = (NoteViewHolder) convertView.getTag();
			}

		
			holder.nameText.setText(MapUtil.getStringOrEmpty(items.get(position), "Name"));
			// Same rule as the morning adapter, keyed on "noonStatus", for both lunch and nap
			// rows.
			if(Integer.parseInt(MapUtil.getStringOrEmpty(items.get(position), "noonStatus"))==1){		
				holder.moodIcon.setBackgroundResource(R.mipmap.small_xiao);
				holder.moodText.setText("很好");
			}else {
				holder.moodIcon.setBackgroundResource(R.mipmap.small_ku);
				holder.moodText.setText("一般");
			}
			
			
			return convertView;
		}
	}
	
	
	/**
	 *晚上的宝宝最喜欢活动
	 */
	class NightNotesAdapter extends MapListAdapter {
		
		public NightNotesAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final NoteViewHolder holder;

			if (convertView == null) {
				convertView = MoringNotesActivity.this.inflater.inflate(R.layout.moring_notes_list_item, null);
				holder = new NoteViewHolder();
				holder.moodIcon = (ImageView) convertView.findViewById(R.id.iv_xinqing);
				holder.nameText = (TextView)convertView.findViewById(R.id.tv_kid_name);
				holder.moodText  = (TextView) convertView.findViewById(R.id.tv_xinqing);
				convertView.setTag(holder);
			} else {
				holder = (NoteViewHolder) convertView.getTag();
			}


	
			holder.nameText.setText(MapUtil.getStringOrEmpty(items.get(position), "Name"));
			// The icon is hidden and the activity name fills the status text.
			holder.moodIcon.setVisibility(View.GONE);
			holder.moodText.setText(MapUtil.getStringOrEmpty(items.get(position), "activityName"));
			
	
			return convertView;
		}
	}
	

}
