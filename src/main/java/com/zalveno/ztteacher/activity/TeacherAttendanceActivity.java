/*
 * Shows a teacher's attendance screen: a month calendar grid, a list of punch records for a chosen
 * day, and the month's totals. onCreate runs initData, which reads today's date, the stored ids
 * and the HashToken values, and then initView, which builds the calendar adapter and asks for
 * today's data. Every server reply passes through the callback in loadAttendance, which updates
 * the totals line, refills the record list and gives the punched and leave date lists to the
 * calendar adapter. Tapping a day or a month arrow builds a date from the adapter's year and month
 * plus selectedDay and reloads, and month steps are held between earliestMonth and the current
 * month. Rows are drawn by the inner AttendanceAdapter, whose photos open an image gallery.
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.zalveno.ztteacher.model.ThumbnailNameUtil;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.DateSchoolRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.DateUtil;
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
 * Uses preferences, activity and imageLoader without declaring them, so they are inherited, and
 * registers itself as the click listener for the two month arrows.
 */
public class TeacherAttendanceActivity extends CommonActivity {
    private ImageView titleBackButton;
    private TextView rightSendText;

    private CalendarAdapter monthAdapter = null; // 日历使用的adapter
    private GridView calendarGrid = null;
    private TextView monthTitle = null;
    /**
     * monthOffset counts months away from the current month and is passed to every new
     * CalendarAdapter; the arrows move it by one. yearOffset is never changed in this class, so it
     * stays 0.
     */
    private int monthOffset = 0, yearOffset = 0;
    private int currentYear = 0, currentMonth = 0, currentDay = 0;  // 当前日期
    private String todayDate = "";
    private String currentYearMonth = "";
    /**
     * Held as "yyyy-MM". Until the first successful reply it keeps this initial value as the only
     * lower bound; each successful reply replaces it.
     */
    private String earliestMonth = "1000-01";  // 最早可以向前查询的月份
    private ListView attendanceListView;
    private TextView todayText = null;
    private TextView statisticsText = null;
    AttendanceAdapter attendanceAdapter;
    /**
     * The same list instance is handed to attendanceAdapter, so it is cleared and refilled rather
     * than replaced.
     */
    private ArrayList<Map> attendanceRecords = new ArrayList<Map>();
    private DisplayImageOptions headImageOptions, photoImageOptions;

    /**
     * Date lists from the last successful reply, null before one arrives; kept so a refused month
     * step can put them back on a rebuilt calendar adapter.
     */
    private List<Map> punchRecords, leaveDates;
    /**
     * Day part as text with its leading zero from the date format, such as "07"; reused when
     * building the date for another month.
     */
    private String selectedDay = "";
    /**
     * Read once in initData and reused by every loadAttendance call, so timeSpan stays fixed for
     * the life of the screen.
     */
    private String schoolId, userId, appType, appKey, timeSpan, mobileSerialNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_attendance);
        // initData must run first: initView ends by calling loadAttendance(todayDate), which needs
        // todayDate and the ids.
        initData();
        initView();
    }

    @Override
    public void initData() {
        super.initData();
        Date date = new Date();
        // The pattern gives three dash-separated parts: index 0 is the year, 1 the month, 2 the
        // day. Zero-padded text goes to selectedDay and currentYearMonth, and parsed ints go to
        // currentYear, currentMonth and currentDay.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        todayDate = simpleDateFormat.format(date);
        selectedDay = todayDate.split("-")[2];
        currentYear = Integer.parseInt(todayDate.split("-")[0]);
        currentMonth = Integer.parseInt(todayDate.split("-")[1]);
        currentDay = Integer.parseInt(todayDate.split("-")[2]);
        currentYearMonth = todayDate.split("-")[0] + "-" + todayDate.split("-")[1];
        userId = preferences.getString(PreferenceKeys.userId, "");//老师ID
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");//学校ID
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");//设备唯一标识码
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackAndSend(getResources().getString(R.string.home_MyAttendance));
        titleBackButton = (ImageView) findViewById(R.id.title_bar_back);
        titleBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeacherAttendanceActivity.this.finish();
            }
        });

        //title右侧显示请假
        rightSendText = (TextView) findViewById(R.id.title_bar_right_send);
        rightSendText.setText(getResources().getString(R.string.Leave));
        rightSendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //请假页
                Intent requestLeave = new Intent(activity, RequestLeaveActivity.class);
                startActivity(requestLeave);
            }
        });
        //day月历日期
        calendarGrid = (GridView) findViewById(R.id.attendance_gridview);
        // 年月
        monthTitle = (TextView) findViewById(R.id.tv_month);
        //今日
        todayText = (TextView) findViewById(R.id.tv_month_today);
        // 上月
        findViewById(R.id.btn_prev_month).setOnClickListener(this);
        // 下月
        findViewById(R.id.btn_next_month).setOnClickListener(this);
        statisticsText = (TextView) findViewById(R.id.tv_this_month_date);
        //考勤信息列表
        attendanceListView = (ListView) findViewById(R.id.lv_attendance);
        // Created here but attached to the list only when a reply brings at least one record.
        attendanceAdapter = new AttendanceAdapter(getApplicationContext());
        // Both offsets are 0 here, so the grid opens on the current month. setMonthTitle must
        // follow this line because it reads the year and month from this adapter.
        monthAdapter = new CalendarAdapter(activity, getResources(), monthOffset, yearOffset, currentYear, currentMonth, currentDay);
        calendarGrid.setAdapter(monthAdapter);
        setMonthTitle(monthTitle);
        loadAttendance(todayDate);
        calendarGrid.setOnItemClickListener(itemClickListener);
        // Both option sets turn off memory and disk caching, decode as RGB_565 and use a rounding
        // radius of 0, so corners stay square; the same placeholder covers loading, an empty URI
        // and failure.
        headImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.head_man)
                .showImageForEmptyUri(R.mipmap.head_man)
                .showImageOnFail(R.mipmap.head_man)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();

        photoImageOptions = new DisplayImageOptions.Builder()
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

    /**
     * 加载教师当天考勤数据
     */
    private void loadAttendance(String dateStamp) {
        // Carries the date to look up along with the fixed ids and token values.
        final DateSchoolRequest request = new DateSchoolRequest(
                userId,
                schoolId,
                appType,
                dateStamp,
                appKey,
                timeSpan,
                mobileSerialNumber
        );
        new RequestTask(getApplicationContext(), request, new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String result) {
                Map root = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                final String status = MapUtil.getStringOrEmpty(root, "status");
                System.out.println("获取教师打卡信息+++++++++++++++++++++++++++++++++++++++++++++++  " + root);
                try {
                    // HttpApi.checkStatus decides success. Otherwise a status of "-11" opens the
                    // logged-in-elsewhere dialog, and any other status shows a toast.
                    if (HttpApi.checkStatus(root)) {
                        //获取最早可查询的月份
                        earliestMonth = MapUtil.getStringOrEmpty(root, "leftDay");
                        if (!"".equals(earliestMonth) && earliestMonth != null) {
                            // Keeps only the first two dash parts of leftDay, so a year-month-day
                            // value becomes year-month. An empty value falls back to the fixed
                            // month in the else branch.
                            earliestMonth = earliestMonth.split("-")[0] + "-" + earliestMonth.split("-")[1];
                        } else {
                            earliestMonth = "2000-01";
                        }
                        //获取缺勤天数etc
                        String absentDays = root.get("noattendanceDays").toString();  //缺勤天数
                        String leaveDays = root.get("attendanceDaysforLeave").toString();   //请假天数
                        String attendanceDays = root.get("attendanceDays").toString();    //正常出勤天数

                        statisticsText.setText("出勤" + attendanceDays + "天   请假" + leaveDays + "天   缺勤" + absentDays + "天");

                        //1.考勤信息列表
                        List<Map> list_data = MapUtil.normalizeList((List) root.get("data"));
                        // An empty data list leaves the list view's visibility and rows untouched.
                        // The month arrows hide the list before loading, so a month without rows
                        // stays hidden.
                        if (list_data.size() > 0) {
                            attendanceListView.setVisibility(View.VISIBLE);
                            attendanceRecords.clear();
                            attendanceRecords.addAll(list_data);
                            attendanceAdapter.setItems(attendanceRecords);
                            attendanceListView.setAdapter(attendanceAdapter);
                        }

                        //2.考勤日期列表
                        punchRecords = MapUtil.normalizeList((List) root.get("attendancedateList"));
                        monthAdapter.setAttendanceDates(punchRecords);
                        monthAdapter.notifyDataSetChanged();
                        //3.请假日期列表
                        leaveDates = MapUtil.normalizeList((List) root.get("leavedateList"));
                        monthAdapter.setLeaveDates(leaveDates);
                        monthAdapter.notifyDataSetChanged();

                    } else if ("-11".equals(status)) {
                        ActivityNavigator.showLoginElsewhereDialog(activity, root);
                    } else {
                        ToastUtils.showLong(getApplicationContext(), "获取教师考勤信息失败！");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The highlight moves on every tap, even for positions the range check below rejects.
            monthAdapter.setSelectedIndex(position);
            monthAdapter.notifyDataSetChanged();
            int startPosition = monthAdapter.getGridStart();
            int endPosition = monthAdapter.getGridEnd();
            // Worked example: with getGridStart 3 and getGridEnd 33, position 10 passes (3 <= 17
            // and 10 <= 26), but position 30 fails because 30 > 26.
            if (startPosition <= position + 7 && position <= endPosition - 7) {
                String day_startStr = monthAdapter.getDayLabel(position);
                // The label text before the first "." must have at least three dash parts; the
                // third is the day. selectedDay changes even when that day has no punch record.
                String daysRegEx = day_startStr.split("\\.")[0]; //获取日期
                selectedDay = daysRegEx.split("-")[2];
                String targetDate = monthAdapter.getFestival() + "-"
                        + monthAdapter.getFestivalSub() + "-" + daysRegEx.split("-")[2];
                System.out.println("monthData++++++++++++++++++++++++++++++++++++++++" + punchRecords);
                if (punchRecords != null) {
                    // A match reloads that date and stops. Each non-matching entry checked before
                    // it hides the list, so if the first entry does not match, the list is shown
                    // again only when the reload returns rows. A null or empty punchRecords
                    // changes nothing.
                    for (int i = 0; i < punchRecords.size(); i++) {
                        if (punchRecords.get(i).get("date").equals(targetDate)) {
                            System.out.println(targetDate + "今天有打卡信息");
                            loadAttendance(targetDate);
                            break;
                        }
                        System.out.println(targetDate + "今天没有打卡信息");
                        attendanceListView.setVisibility(View.GONE);
                    }
                }
            }
        }
    };

    /**
     * Holds a row's child views in the row's tag so recycled rows skip the findViewById lookups.
     */
    class AttendanceViewHolder {
        CircleImageView avatarView;        //头像
        TextView nameText;                //老师名字
        TextView timeText;                //打卡时间
        ImageView punchStateIcon;         //打卡状态
        ImageView attendanceTypeIcon;     //考勤方式
        ImageView photoView;              //照片1
        ImageView photoTwoView;         //照片2
    }

    // 进出校园信息适配器
    class AttendanceAdapter extends MapListAdapter {
        public AttendanceAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            AttendanceViewHolder holder;
            // Inflates and builds a holder only when there is no recycled view to reuse.
            if (view == null) {
                view = inflater.inflate(R.layout.class_attendance_item, null);
                holder = new AttendanceViewHolder();
                holder.avatarView = (CircleImageView) view.findViewById(R.id.iv_parent_touxiang);
                holder.nameText = (TextView) view.findViewById(R.id.tv_parent_name);
                holder.timeText = (TextView) view.findViewById(R.id.minutes);
                holder.punchStateIcon = (ImageView) view.findViewById(R.id.iv_punchState);
                holder.attendanceTypeIcon = (ImageView) view.findViewById(R.id.iv_attendance_type);
                holder.photoView = (ImageView) view.findViewById(R.id.iv_attendance_item_gallery);
                holder.photoView.setTag(position);
                holder.photoTwoView = (ImageView) view.findViewById(R.id.iv_attendance_item_gallery_two);
                holder.photoTwoView.setTag(position);
                view.setTag(holder);
            } else {
                holder = (AttendanceViewHolder) view.getTag();
            }

            // Avatar URL comes from the "parentPhotoUrl" key; headImageOptions shows head_man
            // while loading, for an empty value and on failure.
            String imgUrl = MapUtil.getStringOrEmpty(items.get(position), "parentPhotoUrl");//头像
            TeacherAttendanceActivity.this.imageLoader.displayImage("" + imgUrl, holder.avatarView, headImageOptions);
            holder.nameText.setText(MapUtil.getStringOrEmpty(items.get(position), "teachername"));
            //打卡时间
            holder.timeText.setText(MapUtil.getStringOrEmpty(items.get(position), "PunchTime"));
            //打卡状态
            String punchState = MapUtil.getStringOrEmpty(items.get(position), "PunchState");
            // PunchState "1" selects icon_ru; any other value, including empty, selects icon_li.
            if ("1".equals(punchState) || punchState == "1") {
                holder.punchStateIcon.setBackgroundResource(R.mipmap.icon_ru);
            } else {
                holder.punchStateIcon.setBackgroundResource(R.mipmap.icon_li);
            }
            //考勤类型
            String attendanceState = MapUtil.getStringOrEmpty(items.get(position), "AttendanceType");
            // AttendanceType "1" selects icon_card, "2" selects icon_shouqian, and anything else
            // selects icon_daiqian. The same "1" test later decides whether the second photo is
            // used.
            if ("1".equals(attendanceState) || attendanceState == "1") {
                holder.attendanceTypeIcon.setBackgroundResource(R.mipmap.icon_card);
            } else if ("2".equals(attendanceState) || attendanceState == "2") {
                holder.attendanceTypeIcon.setBackgroundResource(R.mipmap.icon_shouqian);
            } else {
                holder.attendanceTypeIcon.setBackgroundResource(R.mipmap.icon_daiqian);
            }
            //照片1
            final String imageOne = MapUtil.getStringOrEmpty(items.get(position), "PunchPhoto");
            // The thumbnail name from appendSltSuffix is both shown in the row and passed to the
            // gallery.
            String imgSlt = ThumbnailNameUtil.appendSltSuffix(imageOne);
            TeacherAttendanceActivity.this.imageLoader.displayImage("" + imgSlt, holder.photoView, photoImageOptions);

            //照片2（考勤类型为1时才显示）
            final String imageTwo = MapUtil.getStringOrEmpty(items.get(position), "PunchPic");
            String imageTwoSlt = ThumbnailNameUtil.appendSltSuffix(imageTwo);
            // The second photo is loaded only for AttendanceType "1". For other types photoTwoView
            // is reset to the default photo.
            if ("1".equals(attendanceState) || attendanceState == "1") {
                TeacherAttendanceActivity.this.imageLoader.displayImage("" + imageTwoSlt, holder.photoTwoView, photoImageOptions);
            } else {
                TeacherAttendanceActivity.this.imageLoader.displayImage("", holder.photoTwoView, photoImageOptions);
            }
            // A new list for each row: type "1" gives two entries (first photo, then second), and
            // every other type gives one.
            final ArrayList<String> imageUrls = new ArrayList<>();
            imageUrls.clear();
            imageUrls.add(imgSlt);
            if ("1".equals(attendanceState) || attendanceState == "1") {
                imageUrls.add(imageTwoSlt);
            }

            // Listeners are set again on every getView call, so a recycled row opens the current
            // row's URLs; index 0 opens at the first image.
            holder.photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!imageUrls.isEmpty()) {
                        ImageDetailGalleryActivity.start7(TeacherAttendanceActivity.this.activity, 0, imageUrls);
                    }
                }
            });
            //照片2
            holder.photoTwoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!imageUrls.isEmpty()) {
                        // Index 1 opens the gallery at the second URL.
                        ImageDetailGalleryActivity.start7(TeacherAttendanceActivity.this.activity, 1, imageUrls);
                    }
                }
            });

            return view;
        }
    }

    public void setMonthTitle(TextView title) {
        // Builds the year, 年, the month, 月 and a tab from the adapter, so it must be called after
        // monthAdapter is replaced for a new month.
        StringBuffer textDate = new StringBuffer();
        textDate.append(monthAdapter.getFestival()).append("年").append(monthAdapter.getFestivalSub()).append("月").append("\t");
        title.setText(textDate);
    }

    @Override
    public void onClick(View v) {
        // Both arrows pass 0 as the argument and move the calendar by exactly one month.
        switch (v.getId()) {
            case R.id.btn_prev_month:
                goToPreviousMonth(0);
                break;
            case R.id.btn_next_month:
                goToNextMonth(0);
                break;
            default:
                break;
        }
    }

    private void goToPreviousMonth(int i) {
        // The new adapter has no punched or leave dates yet; they arrive with the reply to
        // loadAttendance.
        monthOffset--;  //月份偏移量-1
        monthAdapter = new CalendarAdapter(activity, getResources(), monthOffset, yearOffset, currentYear, currentMonth, currentDay);
        calendarGrid.setAdapter(monthAdapter);
        i++;
        String str = monthAdapter.getFestival();
        String str1 = monthAdapter.getFestivalSub();
        // Reuses the last chosen day, so choosing day "15" and stepping back asks for day 15 of
        // the new month.
        String targetDate = str + "-" + str1 + "-" + selectedDay;
        // A result of 0 or more against earliestMonth accepts the step. The list is hidden before
        // loading so the old rows do not show under the new month.
        if (DateUtil.compareYearMonths(str + "-" + str1, earliestMonth) >= 0) {
            setMonthTitle(monthTitle);
            attendanceListView.setVisibility(View.GONE);
            loadAttendance(targetDate);

        } else {
            // Refused step: the offset is undone and the adapter rebuilt for the month still
            // shown. The fresh adapter lacks date marks, so the stored lists are put back. The
            // title never changed, so it is not redrawn.
            monthOffset++;  //月份偏移量+1，回退一页
            monthAdapter = new CalendarAdapter(activity, getResources(), monthOffset, yearOffset, currentYear, currentMonth, currentDay);
            calendarGrid.setAdapter(monthAdapter);
            monthAdapter.setAttendanceDates(punchRecords);
            monthAdapter.setLeaveDates(leaveDates);
            monthAdapter.notifyDataSetChanged();
            ToastUtils.showLong(activity, "无更早数据");
        }
    }

    private void goToNextMonth(int i) {
        // Mirrors goToPreviousMonth, but the upper bound is currentYearMonth, so the calendar
        // cannot pass today's month.
        monthOffset++;
        monthAdapter = new CalendarAdapter(activity, getResources(), monthOffset, yearOffset, currentYear, currentMonth, currentDay);
        calendarGrid.setAdapter(monthAdapter);
        i++;
        String str = monthAdapter.getFestival();
        String str1 = monthAdapter.getFestivalSub();
        String targetDate = str + "-" + str1 + "-" + selectedDay;
        if (DateUtil.compareYearMonths(str + "-" + str1, currentYearMonth) <= 0) {
            //更新当前年月的显示
            setMonthTitle(monthTitle);
            attendanceListView.setVisibility(View.GONE);
            loadAttendance(targetDate);
        } else {
            // Refused step: the offset is undone and the stored date marks are put back on the
            // rebuilt adapter for the month still shown.
            monthOffset--;//定格在当前范围内
            monthAdapter = new CalendarAdapter(activity, getResources(), monthOffset, yearOffset, currentYear, currentMonth, currentDay);
            calendarGrid.setAdapter(monthAdapter);

            monthAdapter.setAttendanceDates(punchRecords);
            monthAdapter.setLeaveDates(leaveDates);
            monthAdapter.notifyDataSetChanged();
            ToastUtils.showLong(activity, "还未到达下个月");
        }
    }
}
