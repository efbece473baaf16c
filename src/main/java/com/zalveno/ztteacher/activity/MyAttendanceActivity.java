/*
 * Shows the attendance of the user stored in preferences for the current month: a summary line, a
 * calendar grid marking attended and leave days, and a list of punch records. initData derives
 * today's date parts and the request parameters. initView builds the title bar, the calendar and
 * the list adapter, then calls loadAttendance with today's date. The callback fills the summary
 * and the list, then passes the date lists to the CalendarAdapter and asks it to redraw. Rows load
 * avatar and punch photos through imageLoader with the option sets built in initView, and tapping
 * a photo opens ImageDetailGalleryActivity.
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.CalendarAdapter;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.DateSchoolRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 *我的考勤
 */
public class MyAttendanceActivity extends CommonActivity implements View.OnClickListener{

	private static final String TAG = "MyAttendanceActivity-->>";
	AttendanceAdapter attendanceAdapter;
	private ImageView     backButton;
	private TextView      rightButton;
	private CalendarAdapter attendanceCalendar = null;
	private GridView 	  calendarGrid =null;
	private TextView      dateText =null;
	private int pageIndex =0;
	private int currentIndex=0;
	private int year =0;
	private int month =0;
	private int day =0;
	private String today = "";
	private String yearMonth ="";
	/**
	 * Holds this value until a successful response replaces it with the year-month part of
	 * "leftDay", or with "2000-01" when that value is empty.
	 */
	private String firstMonth = "1000-01";
	private TextView      legendText =null;
	private TextView      statsText = null;
	/**
	 * Handed to the adapter; each non-empty successful response clears and refills it in place.
	 */
	private ArrayList<Map> attendanceRecords = new ArrayList<Map>();
	private String dayOfMonth = "";
	
	private ListView attendanceList;
	private List<Map> attendedDates;
	private List<Map> leaveDates;
	
	//requests中的默认参数
	private String userId;
	private String schoolId;
	private String appType;
	private String appKey;
	private String timeSpan;
	private String mobileSerialNumber;
	
	private TextView      emptyText;
	private ImageView     headerIcon;
	private int           baseTimestamp = 1443974400;
	private int           selectedDay   = 0;
	/**
	 * Built in initView. Every AttendanceAdapter row uses headOptions for avatars and photoOptions
	 * for punch photos.
	 */
	private DisplayImageOptions headOptions;
	
	private DisplayImageOptions photoOptions;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myattendance);
		// initData runs first because initView starts loadAttendance, which needs the date and the
		// request parameters.
		initData();
		initView();
	}
	@Override
	public void initData() {
		super.initData();
		Date d = new Date(); 
		// today has the form yyyy-MM-dd and is split on "-". parseInt drops leading zeros, so a
		// month part "03" becomes 3, while yearMonth keeps "03".
		today = new SimpleDateFormat("yyyy-MM-dd").format(d);
		dayOfMonth=today.split("-")[2];
		year = Integer.parseInt(today.split("-")[0]);
		month = Integer.parseInt(today.split("-")[1]);
		day = Integer.parseInt(today.split("-")[2]);
		yearMonth = today.split("-")[0]+"-"+today.split("-")[1];
		userId = preferences.getString(PreferenceKeys.userId,"");
		schoolId = preferences.getString(PreferenceKeys.schoolId,"");
		mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber,"");
		// Taken once per creation and passed unchanged into DateSchoolRequest.
		HashToken token = new HashToken();
		appType  = token.getPlatformCode();
		appKey = token.getToken();
		timeSpan   = token.getDateStamp();

	}

	@Override
	public void initView() {
		super.initView();
		setTitleBackAndSend(getResources().getString(R.string.home_MyAttendance));
		backButton = (ImageView)findViewById(R.id.title_bar_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		// Opens RequestLeaveActivity. Only initView calls loadAttendance, so this screen does not
		// reload on return.
		rightButton = (TextView)findViewById(R.id.title_bar_right_send);
		rightButton.setText(getResources().getString(R.string.Leave));
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(activity,RequestLeaveActivity.class);
				startActivity(intent);
			}
		});
		statsText = (TextView)findViewById(R.id.tv_this_month_dates);
		attendanceList = (ListView)findViewById(R.id.lv_attendance);
		attendanceAdapter = new AttendanceAdapter(getApplicationContext());
		// The calendar that loadAttendance marks: both offsets are 0, so it shows this month.
		calendarGrid = (GridView)findViewById(R.id.attendance_gridview);
		// Created before loadAttendance so the callback can push the date lists into it.
		attendanceCalendar = new CalendarAdapter(activity, getResources(), pageIndex, currentIndex, year, month, day);
		calendarGrid.setAdapter(attendanceCalendar);
		loadAttendance(today);
		//头像选项
		headOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.head_man)
				.showImageForEmptyUri(R.mipmap.head_man)
				.showImageOnFail(R.mipmap.head_man)
				.cacheInMemory(false)
				.cacheOnDisk(false)
				.considerExifParams(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(0))
				.build();
		// Both option sets turn off memory and disk caching, so each display loads again. They
		// decode at RGB_565, half the memory of ARGB_8888, and a rounded displayer with radius 0
		// leaves the corners square. They differ only in the placeholder image.
		photoOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.default_photo)
				.showImageForEmptyUri(R.mipmap.default_photo)
				.showImageOnFail(R.mipmap.default_photo)
				.cacheInMemory(false)
				.cacheOnDisk(false)
				.considerExifParams(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(0))
				.build();
	}
	
	private void loadAttendance(String today){
		// The parameter shadows the today field, and the request carries this date.
		new RequestTask(getApplicationContext(),
				new DateSchoolRequest(userId, schoolId, appType, today, appKey, timeSpan, mobileSerialNumber),new HttpRequestThread.ResultCallback<String>() {
					@Override
					public void accept(String r) {
						Map teacherDatesResponse = JsonUtils.fromJsonWithClassDefault(r, Map.class);
						String status = MapUtil.getStringOrEmpty(teacherDatesResponse, "status");
						System.out.println("获取教师打卡信息+++++++++++++++++++++++++++++++++++++++++++++++  "+teacherDatesResponse);
						try {
							if (HttpApi.checkStatus(teacherDatesResponse)) {
								// A leftDay of the form yyyy-MM-dd keeps only yyyy-MM, and an
								// empty value falls back to "2000-01".
								firstMonth = MapUtil.getStringOrEmpty(teacherDatesResponse, "leftDay");
								if("".equals(firstMonth)||firstMonth==null){
									firstMonth = "2000-01";
								}else{
									firstMonth= firstMonth.split("-")[0]+"-"+firstMonth.split("-")[1];
								} 
								
								// Each count uses get(...).toString(), so a missing key throws a
								// NullPointerException. The catch only prints it, leaving the list
								// and calendar unchanged.
								String absentDays = teacherDatesResponse.get("noattendanceDays").toString();
								String attendanceDaysforLeave = teacherDatesResponse.get("attendanceDaysforLeave").toString();
								String attendanceDays = teacherDatesResponse.get("attendanceDays").toString();
								
								statsText.setText("出勤"+attendanceDays+"天   请假"+attendanceDaysforLeave+"天   缺勤"+absentDays+"天");
								List<Map> list = MapUtil.normalizeList((List<Map>) teacherDatesResponse.get("data"));
								// An empty "data" list leaves the list view and its earlier rows
								// as they were; only a non-empty one makes it visible and replaces
								// attendanceRecords.
								if(list.size()>0){
									attendanceList.setVisibility(View.VISIBLE);
									attendanceRecords.clear();
									attendanceRecords .addAll(list);
									attendanceAdapter.setItems(attendanceRecords);
									attendanceList.setAdapter(attendanceAdapter);
								}
								
								//日历
								attendedDates = MapUtil.normalizeList((List<Map>)teacherDatesResponse.get("attendancedateList"));
								
								// Attended and leave dates are set separately, each followed by
								// notifyDataSetChanged, so the grid redraws with both sets of
								// marks.
								attendanceCalendar.setAttendedDates(attendedDates);
								//通知视图，模型已经更新，请重新获取数据
								attendanceCalendar.notifyDataSetChanged();
								
								leaveDates = MapUtil.normalizeList((List<Map>)teacherDatesResponse.get("leavedateList"));
								attendanceCalendar.setLeaveDates(leaveDates);
								//通知视图，模型已经更新，请重新获取数据
								attendanceCalendar.notifyDataSetChanged();
							} else if ("-11".equals(status)) {
								ActivityNavigator.showLoginElsewhereDialog(activity, teacherDatesResponse);
							} else{
								ToastUtils.showLong(getApplicationContext(), "获取教师考勤信息失败！");
							}
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
		}

	
	
	
	//listview中的item（ViewHolder）
		class AttendanceViewHolder {
			/**
			 * Cached row views; the two photo views also carry, as their tag, the position of the
			 * row they were created for.
			 */
			CircleImageView avatar;
			TextView nameText;
			TextView timeText;
			ImageView stateIcon;
			ImageView typeIcon;
			ImageView photoIcon;
			ImageView photoIcon2;
		}
		/**
		 *适配器 
		 */
		class AttendanceAdapter extends MapListAdapter {
			
			public AttendanceAdapter(Context context) {
				super(context);
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				final AttendanceViewHolder holder;

				// New rows are inflated without a parent and get a holder as their tag; recycled
				// rows reuse theirs. The texts, icons and images below are set again on every
				// call, so a recycled row shows only its current record.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.class_attendance_item, null);
					holder = new AttendanceViewHolder();
					holder.avatar = (CircleImageView) convertView.findViewById(R.id.iv_parent_touxiang);
					holder.nameText = (TextView)convertView.findViewById(R.id.tv_parent_name);
					holder.timeText  = (TextView) convertView.findViewById(R.id.minutes);
					holder.stateIcon = (ImageView) convertView.findViewById(R.id.iv_punchState);
					holder.typeIcon = (ImageView) convertView.findViewById(R.id.iv_attendance_type);
					holder.photoIcon = (ImageView) convertView.findViewById(R.id.iv_attendance_item_gallery);
					holder.photoIcon.setTag(position);
					holder.photoIcon2 = (ImageView) convertView.findViewById(R.id.iv_attendance_item_gallery_two);
					holder.photoIcon2.setTag(position);
					convertView.setTag(holder);
				} else {
					holder = (AttendanceViewHolder) convertView.getTag();
				}
				String parentPhotoUrl = MapUtil.getStringOrEmpty(items.get(position), "parentPhotoUrl");
				// An empty URL shows the head_man placeholder that headOptions sets for empty
				// URIs.
				MyAttendanceActivity.this.imageLoader.displayImage(""+parentPhotoUrl, holder.avatar,headOptions);
				holder.nameText.setText(MapUtil.getStringOrEmpty(items.get(position), "teachername"));
				holder.timeText.setText(MapUtil.getStringOrEmpty(items.get(position), "PunchTime"));
				
				// Only the string "1" selects icon_ru; anything else, including an empty value,
				// selects icon_li.
				String PunchState = MapUtil.getStringOrEmpty(items.get(position), "PunchState");
				if("1".equals(PunchState)|| PunchState == "1"){		
					holder.stateIcon.setBackgroundResource(R.mipmap.icon_ru);
				}else {
					holder.stateIcon.setBackgroundResource(R.mipmap.icon_li);
				}
				
				// Types "1" and "2" each have an icon; any other value, including an empty one,
				// uses icon_daiqian.
				String AttendanceType = MapUtil.getStringOrEmpty(items.get(position), "AttendanceType");
				if("1".equals(AttendanceType)|| AttendanceType == "1"){		
					holder.typeIcon.setBackgroundResource(R.mipmap.icon_card);
				}else if("2".equals(AttendanceType)|| AttendanceType == "2"){		
					holder.typeIcon.setBackgroundResource(R.mipmap.icon_shouqian);
				}else{
					holder.typeIcon.setBackgroundResource(R.mipmap.icon_daiqian);
				}
				
				String imagePath = MapUtil.getStringOrEmpty(items.get(position), "PunchPhoto");
				MyAttendanceActivity.this.imageLoader.displayImage(""+imagePath, holder.photoIcon,photoOptions);
				
				String imagePath2 = MapUtil.getStringOrEmpty(items.get(position), "PunchPic");
				// The second photo loads only for type "1". Other types pass an empty URI, so the
				// view shows the default_photo placeholder instead of a recycled row's image.
				if("1".equals(AttendanceType)|| AttendanceType == "1"){		
					MyAttendanceActivity.this.imageLoader.displayImage(""+imagePath2, holder.photoIcon2,photoOptions);
				}else{
					MyAttendanceActivity.this.imageLoader.displayImage("", holder.photoIcon2,photoOptions);
				}
				
				// Built per row and captured by both click listeners: the punch photo first, then
				// the second photo for type "1", giving the gallery one or two URLs.
				final ArrayList<String> photoUrls = new ArrayList<>();
				photoUrls.clear();
				photoUrls.add(imagePath);
				if("1".equals(AttendanceType)|| AttendanceType == "1"){		
					photoUrls.add(imagePath2);
				}
				
				
				// Opens the gallery on the first URL; the second view opens it at index 1.
				holder.photoIcon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						if (!photoUrls.isEmpty()) {
							ImageDetailGalleryActivity.start(MyAttendanceActivity.this.activity, 0, photoUrls);
						}
					}
				});
				
				holder.photoIcon2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						if (!photoUrls.isEmpty()) {
							ImageDetailGalleryActivity.start(MyAttendanceActivity.this.activity, 1, photoUrls);
						}
					}
				});
				
				return convertView;
			}

		}
		/**
		 * Empty; the buttons in initView use their own anonymous listeners.
		 */
		@Override
		public void onClick(View v) {
			
		}
	
}
