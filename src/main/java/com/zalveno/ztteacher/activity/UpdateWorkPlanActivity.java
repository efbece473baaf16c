/*
 * Edits one class's plan for one week of a year in one of two modes: planType 1 shows a
 * seven-column date strip over a ViewPager of seven day fragments, and any other value shows a
 * single cover picture. The plan list arrives as an intent extra and is published through the
 * static workPlanDays, whose day maps the date-shifting code changes in place. In text mode,
 * sending posts the whole list. In picture mode the cover comes from the camera or the album, is
 * rotated by EXIF and saved as a JPEG, then uploaded on a background task and posted as a
 * one-entry week schedule. Copying to the next week sets scheduleChanged and saves the current
 * week; on success a local broadcast makes one of two receivers shift the dates forward a week and
 * post again, except when an unchanged stored cover is copied directly.
 */
package com.zalveno.ztteacher.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.dialog.ConfirmDialog;
import com.zalveno.ztteacher.fragment.workplan.WorkPlanFiveFragment;
import com.zalveno.ztteacher.fragment.workplan.WorkPlanFourFragment;
import com.zalveno.ztteacher.fragment.workplan.WorkPlanOneFragment;
import com.zalveno.ztteacher.fragment.workplan.WorkPlanSevenFragment;
import com.zalveno.ztteacher.fragment.workplan.WorkPlanSixFragment;
import com.zalveno.ztteacher.fragment.workplan.WorkPlanThreeFragment;
import com.zalveno.ztteacher.fragment.workplan.WorkPlanTwoFragment;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.SchoolBookScheduleRequest;
import com.zalveno.ztteacher.request.WeekScheduleRequest;
import com.zalveno.ztteacher.popwindow.PopupBuilder;
import com.zalveno.ztteacher.popwindow.PopupItem;
import com.zalveno.ztteacher.util.AppLog;
import com.zalveno.ztteacher.util.CacheUtil;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.LoginElsewhereUtil;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.util.UploadHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * Acts as its own click listener, since the send view, the cover image and the two recipe layouts
 * all route into onClick, and as the EasyPermissions callback target. Every network send uses the
 * user, school, class and token fields read once in initView, so a request fired late from a
 * receiver still carries the values captured when the screen opened.
 */
public class UpdateWorkPlanActivity extends CommonFragmentActivity
        implements EasyPermissions.PermissionCallbacks {

    /**
     * Request code shared by the camera request (camera plus storage write) and the album request
     * (storage read only). onPermissionsGranted tells them apart by whether CAMERA is among the
     * granted permissions, so only the camera path resumes by itself.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 124;
    private static final String TAG = "UpdateWorkPlanActivity";

    private TextView weekRangeText, transformRecipeText;

    private ImageView recipeCoverImage, transformRecipeIcon;
    /**
     * All filled in initView: the ids come from preferences, appType, appKey and timeSpan from one
     * HashToken, classId from the chosen class map, and planTypeText from the "type" extra. Every
     * request built in this class passes the same appKey and timeSpan, so they are not recomputed
     * while the screen stays open.
     */
    private String mobileSerialNumber, userId, schoolId, appType, classId, appKey, timeSpan, planTypeText;
    private ImageButton backButton;
    private TextView sendButton;
    /**
     * Boxed week and year of the plan being edited. copyToNextWeek raises weekNumber by one only
     * while it builds its request, then lowers it again; the two receivers raise it for good
     * before posting next week's copy. Each request receives the Integer current at construction,
     * and reassigning the field later makes a new object, so a request already built does not see
     * the change.
     */
    private Integer weekNumber, year;
    /**
     * 1 selects the text layout (date strip plus day pager), and any other value selects the cover
     * picture. The value is parsed from the "type" extra, flipped between 1 and 2 by the switch
     * view, and sent as-is in every request, so switching mode also changes the type the server
     * receives.
     */
    private int planType = 1;
    /**
     * Static, so it outlives this instance and is reachable without a reference to the activity.
     * initView points it at the very list received as the extra, so it and dataMapList are one
     * object. Entry 0 carries the cover's "mdata" list in picture mode. The text-mode receiver
     * expects at least seven entries, indexed Monday to Sunday, each holding a "date" key.
     */
    public static List<Map> workPlanDays = new ArrayList<Map>();
    public final static String EXTRA_DATA_MAP = "dataMap";
    /**
     * The plan list from EXTRA_DATA_MAP; it is read directly only in initData for the cover URL
     * and is otherwise used through workPlanDays.
     */
    private List<Map> dataMapList;
    private LinearLayout mondayLayout, tuesdayLayout, wednesdayLayout, thursdayLayout, fridayLayout, saturdayLayout, sundayLayout, dateLayout,
            transformRecipeLayout, recipeCoverLayout, copyRecipeLayout;
    private TextView mondayDateText, tuesdayDateText, wednesdayDateText, thursdayDateText, fridayDateText, saturdayDateText, sundayDateText,
            mondayNameText, tuesdayNameText, wednesdayNameText, thursdayNameText, fridayNameText, saturdayNameText, sundayNameText;
    private ViewPager dayViewPager;

    private final int pickRequestCode = 200;

    /**
     * Request codes for camera, album and crop results. They share one switch in onActivityResult
     * with AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE, so every value must stay distinct.
     */
    private final int captureRequestCode = 1;
    private final int albumRequestCode = 2;
    private final int cropRequestCode = 3;
    /**
     * Options for cover images: default_photo while loading, for an empty Uri and on failure;
     * memory and disk caching; EXIF-aware decoding; RGB_565, which takes 2 bytes per pixel instead
     * of 4; and a RoundedBitmapDisplayer with radius 0, which gives square corners. It is built in
     * onCreate between initView and initData because the picture branch of initData already uses
     * it.
     */
    private DisplayImageOptions imageOptions12;
    /**
     * Full-size capture target, images/workplancover.jpg under external storage. Its EXIF
     * orientation decides how saveAndShowPhoto rotates each new cover.
     */
    File cameraPhotoFile;
    /**
     * saveAndShowPhoto writes the rotated, compressed cover here, and the crop intent writes its
     * output here. UploadWorkPlanTask uploads this file, so it holds whichever photo was prepared
     * last.
     */
    File cropPhotoFile;
    /**
     * FileProvider content Uri for cameraPhotoFile, set by launchCamera and handed to the camera
     * app as EXTRA_OUTPUT.
     */
    private Uri photoUri;
    /**
     * Created in onPreExecute and dismissed in onPostExecute of UploadWorkPlanTask. It is not
     * cancelable, so the screen stays blocked for the whole upload and save.
     */
    private ProgressDialog progressDialog;
    /**
     * One-element media list (sType, attachmentID, attachmentUrl), built on the background thread
     * after a successful upload; photoUpdateReceiver later posts it again for next week. AsyncTask
     * makes it visible to the main thread before onPostExecute, which is where that broadcast
     * starts.
     */
    private List<Map> workPlanMedia;
    /**
     * True once a camera, album or crop result has been accepted. It gates sending in picture mode
     * and chooses between re-uploading and copying the stored cover. It is reset to false after a
     * successful upload, and when reading a camera or album bitmap throws.
     */
    private boolean hasNewPhoto = false;
    /**
     * Marks a save that must be followed by a copy to next week. The copy confirmations set it;
     * submitWorkPlan and UploadWorkPlanTask read it to decide whether to broadcast; both receivers
     * and copyToNextWeek clear it.
     */
    private boolean scheduleChanged = false;
    /**
     * The seven day pages in Monday-to-Sunday order, created in setupDayPager; WeekPagerAdapter
     * serves its pages straight from this list.
     */
    ArrayList<Fragment> dayFragments = null;
    /**
     * Pager index of the highlighted day, from 0 for Monday to 6 for Sunday. onPageSelected reads
     * it as the previous position before overwriting it.
     */
    public int currentDayIndex = 0;
    /**
     * Classes passed as the "classList" extra; the classTag preference picks the one that supplies
     * classId.
     */
    private List<Map> classList = new ArrayList<Map>();

    /**
     * Left edges of the day columns at indexes 2 to 6 (Wednesday to Sunday), each a multiple of
     * dayColumnWidth, used as start and end points of the strip's translations; see
     * computeDayColumnWidths.
     */
    private int dayColumnOffset2, dayColumnOffset3, dayColumnOffset4, dayColumnOffset5, dayColumnOffset6, dayColumnWidth;

    /**
     * Taken once when the activity is created, so the weekday used for the first page and the
     * highlight stays the same even if the screen is left open past midnight.
     */
    Date today = new Date();
    /**
     * Formats full dates like those stored under "date" and passed to DateUtil.getDayOfWeek; it is
     * used from main-thread code only.
     */
    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Two-digit day of month for the date strip, so the fifth shows as 05.
     */
    SimpleDateFormat dayFormatter = new SimpleDateFormat("dd");

    /**
     * 动态显示图片的imageloader
     */
    protected ImageLoader imageLoader24 = ImageLoader
            .getInstance();

    /**
     * Order matters: initView reads the extras and preferences that initData needs, and
     * imageOptions12 must exist before initData can display the picture-mode cover. The receivers
     * are registered last and removed in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_work_plan);
        // 软键盘弹出时平移窗口内容
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        initView();
        // 显示图片的配置
        imageOptions12 = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_photo)
                .showImageForEmptyUri(R.mipmap.default_photo)
                .showImageOnFail(R.mipmap.default_photo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();
        initData();
        // 注册广播：发送周计划照片时，更新周计划界面照片
        IntentFilter filter = new IntentFilter();
        // Sent by UploadWorkPlanTask after a successful picture save when scheduleChanged is set;
        // photoUpdateReceiver answers it.
        filter.addAction("sendWorkPlanPhoto.activity.updateWorkPlanActivity");
        // Registered through LocalBroadcastManager, so only broadcasts sent within this app's
        // process reach these receivers.
        LocalBroadcastManager.getInstance(context).registerReceiver(photoUpdateReceiver, filter);
        // 注册广播：提交课表，更新周计划界面星期和日期
        IntentFilter filter1 = new IntentFilter();
        // Sent by submitWorkPlan after a successful text-mode save when scheduleChanged is set;
        // planUpdateReceiver answers it.
        filter1.addAction("sendWorkPlan.activity.updateWorkPlanActivity");
        LocalBroadcastManager.getInstance(context).registerReceiver(planUpdateReceiver, filter1);
    }

    /**
     * Reads all non-view state. Preconditions: the "classList" extra is non-null and the stored
     * classTag index lies inside it, and the "type" extra is a decimal integer string. Otherwise
     * the get or parseInt call throws and onCreate fails.
     */
    @Override
    public void initView() {
        super.initView();
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        HashToken hashToken = new HashToken();
        // One HashToken instance supplies the platform code, token and date stamp that every
        // request below sends.
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
        classList = (List<Map>) getIntent().getSerializableExtra("classList");
        int index = preferences.getInt(PreferenceKeys.classTag, 0);
        Map classData = classList.get(index);
        classId = MapUtil.getStringOrEmpty(classData, "classID");
        dataMapList = (List<Map>) getIntent().getSerializableExtra(EXTRA_DATA_MAP);
        planTypeText = getIntent().getStringExtra("type");
        planType = Integer.parseInt(planTypeText);
        // The fallbacks 2017 and 1 apply only when the "year" and "week" extras are absent.
        year = getIntent().getIntExtra("year", 2017);
        weekNumber = getIntent().getIntExtra("week", 1);
        // Aliases the extra's list, so later edits through workPlanDays also change dataMapList.
        workPlanDays = dataMapList;
        // Creates images/ under external storage when it is missing. Both photo files live there
        // under fixed names, so each new capture or save overwrites the previous one.
        File fileDir = new File(Environment.getExternalStorageDirectory(), "images");
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        if (fileDir != null) {
            cameraPhotoFile = new File(fileDir, getPhotoFileName());
            cropPhotoFile = new File(fileDir, getCropFileName());
        }

    }

    /**
     * Binds the views and builds the layout for the current planType. In picture mode it loads
     * entry 0's first media URL as the cover right away. setupDayPager must come last: setting its
     * first page can run onPageSelected, which needs the column widths and the day views prepared
     * by the two calls before it.
     */
    @Override
    public void initData() {
        super.initData();
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        sendButton = (TextView) findViewById(R.id.title_bar_right_send);
        // The send view and the other clickable views below go through this activity's
        // onClick(View), which switches on their ids.
        sendButton.setOnClickListener(this);
        weekRangeText = (TextView) findViewById(R.id.tv_week);
        dateLayout = (LinearLayout) findViewById(R.id.ll_date);
        dayViewPager = (ViewPager) findViewById(R.id.myviewpager);
        // 周计划封面
        recipeCoverLayout = (LinearLayout) findViewById(R.id.ll_recipe_cover);
        recipeCoverImage = (ImageView) findViewById(R.id.iv_recipe_cover);
        recipeCoverImage.setOnClickListener(this);
        transformRecipeLayout = (LinearLayout) findViewById(R.id.ll_transform_recipe);
        transformRecipeIcon = (ImageView) findViewById(R.id.iv_transform_recipe);
        transformRecipeText = (TextView) findViewById(R.id.tv_transform_recipe);
        copyRecipeLayout = (LinearLayout) findViewById(R.id.ll_copy_recipe);
        transformRecipeLayout.setOnClickListener(this);
        copyRecipeLayout.setOnClickListener(this);
        // Text mode shows the date strip and pager and offers the picture version. Any other mode
        // hides them, shows the cover and offers the text version. onClick repeats this toggle
        // when the user switches.
        if (1 == planType) {
            dateLayout.setVisibility(View.VISIBLE);
            dayViewPager.setVisibility(View.VISIBLE);
            recipeCoverLayout.setVisibility(View.GONE);
            transformRecipeIcon.setBackground(getResources().getDrawable(R.mipmap.icon_pic));
            transformRecipeText.setText("切换到图片版");
        } else {
            dateLayout.setVisibility(View.GONE);
            dayViewPager.setVisibility(View.GONE);
            recipeCoverLayout.setVisibility(View.VISIBLE);
            transformRecipeIcon.setBackground(getResources().getDrawable(R.mipmap.icon_word));
            transformRecipeText.setText("切换到文字版");

            // dataMapList must hold at least one entry whose "mdata" is a non-empty list with a
            // map first; otherwise the cast or a get call throws and the screen fails to open.
            List<Map<String, Object>> mdata = (List<Map<String, Object>>) dataMapList.get(0).get("mdata");
            Map<String, Object> mediaMap = mdata.get(0);
            String imageUrl = MapUtil.getStringOrEmpty(mediaMap, "attachmentUrl");
            imageLoader24.displayImage("" + imageUrl, recipeCoverImage, imageOptions12);
            recipeCoverImage.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        // Resolves the same two fixed files as initView once more.
        File fileDir = new File(Environment.getExternalStorageDirectory(), "images");
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        if (fileDir != null) {
            cameraPhotoFile = new File(fileDir, getPhotoFileName());
            cropPhotoFile = new File(fileDir, getCropFileName());
        }

        // 设置天单元宽度
        computeDayColumnWidths();
        // 初始化天
        setupDayViews();
        // 初始化天锚点
        setupDayPager();
    }

    /**
     * Builds the seven fragments, attaches the adapter and the listener, then opens on today's
     * weekday. getDayOfWeek returns 0 for Sunday and 1 to 6 for Monday to Saturday, while pages
     * run from Monday 0 to Sunday 6. So Sunday maps to 6 and any other day d maps to d - 1;
     * Wednesday, 3, opens page 2.
     */
    private void setupDayPager() {
        // A limit of 7 on each side covers all seven pages, so no day fragment's view is torn down
        // while swiping between days.
        dayViewPager.setOffscreenPageLimit(7);
        dayFragments = new ArrayList<Fragment>();
        dayFragments.add(new WorkPlanOneFragment());
        dayFragments.add(new WorkPlanTwoFragment());
        dayFragments.add(new WorkPlanThreeFragment());
        dayFragments.add(new WorkPlanFourFragment());
        dayFragments.add(new WorkPlanFiveFragment());
        dayFragments.add(new WorkPlanSixFragment());
        dayFragments.add(new WorkPlanSevenFragment());
        dayViewPager.setAdapter(new WeekPagerAdapter(getSupportFragmentManager()));
        // Registered before setCurrentItem, so the jump to today's page, when that page is not 0,
        // also goes through onPageSelected.
        dayViewPager.setOnPageChangeListener(new DayPageChangeListener());
        int currentdate = DateUtil.getDayOfWeek(dateFormatter.format(today));
        if (currentdate == 0) {
            dayViewPager.setCurrentItem(6);
        } else {
            dayViewPager.setCurrentItem(currentdate - 1);
        }
    }

    /**
     * Splits the screen width into seven equal columns by integer division and precomputes their
     * left edges. On a 1080-pixel screen, 1080 / 7 = 154, so the offsets for indexes 2 to 6 are
     * 308, 462, 616, 770 and 924. The 2 leftover pixels belong to no column.
     */
    private void computeDayColumnWidths() {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        dayColumnWidth = metrics.widthPixels / 7;
        dayColumnOffset2 = dayColumnWidth * 2;
        dayColumnOffset3 = dayColumnWidth * 3;
        dayColumnOffset4 = dayColumnWidth * 4;
        dayColumnOffset5 = dayColumnWidth * 5;
        dayColumnOffset6 = dayColumnWidth * 6;
    }

    /**
     * 初始化7天视图
     */
    private void setupDayViews() {
        mondayLayout = (LinearLayout) findViewById(R.id.ll_monday);
        tuesdayLayout = (LinearLayout) findViewById(R.id.ll_tuesday);
        wednesdayLayout = (LinearLayout) findViewById(R.id.ll_wednesday);
        thursdayLayout = (LinearLayout) findViewById(R.id.ll_thursday);
        fridayLayout = (LinearLayout) findViewById(R.id.ll_friday);
        saturdayLayout = (LinearLayout) findViewById(R.id.ll_saturday);
        sundayLayout = (LinearLayout) findViewById(R.id.ll_sunday);
        // Each day layout jumps the pager to its own index, 0 for Monday through 6 for Sunday,
        // matching the fragment order in setupDayPager.
        mondayLayout.setOnClickListener(new DayClickListener(0));
        tuesdayLayout.setOnClickListener(new DayClickListener(1));
        wednesdayLayout.setOnClickListener(new DayClickListener(2));
        thursdayLayout.setOnClickListener(new DayClickListener(3));
        fridayLayout.setOnClickListener(new DayClickListener(4));
        saturdayLayout.setOnClickListener(new DayClickListener(5));
        sundayLayout.setOnClickListener(new DayClickListener(6));

        mondayDateText = (TextView) findViewById(R.id.date_one);
        tuesdayDateText = (TextView) findViewById(R.id.date_two);
        wednesdayDateText = (TextView) findViewById(R.id.date_three);
        thursdayDateText = (TextView) findViewById(R.id.date_four);
        fridayDateText = (TextView) findViewById(R.id.date_five);
        saturdayDateText = (TextView) findViewById(R.id.date_six);
        sundayDateText = (TextView) findViewById(R.id.date_seven);
        mondayNameText = (TextView) findViewById(R.id.Monday);
        tuesdayNameText = (TextView) findViewById(R.id.Tuesday);
        wednesdayNameText = (TextView) findViewById(R.id.Wednesday);
        thursdayNameText = (TextView) findViewById(R.id.Thursday);
        fridayNameText = (TextView) findViewById(R.id.Friday);
        saturdayNameText = (TextView) findViewById(R.id.Saturday);
        sundayNameText = (TextView) findViewById(R.id.Sunday);

        // The header shows the Monday and the Sunday of week weekNumber in year, both as
        // yyyy-MM-dd and joined by 至; DateUtil decides how weeks are numbered.
        weekRangeText.setText(dateFormatter.format(DateUtil.getMondayOfWeek(year, weekNumber)) + "至"
                + dateFormatter.format(DateUtil.getSundayOfWeek(year, weekNumber)));
        // Each column shows only the day of month, so a week that crosses a month end reads like
        // 29 30 31 01 02 03 04.
        mondayDateText.setText(dayFormatter.format(DateUtil.getMondayOfWeek(year, weekNumber)));
        tuesdayDateText.setText(dayFormatter.format(DateUtil.getTuesdayOfWeek(year, weekNumber)));
        wednesdayDateText.setText(dayFormatter.format(DateUtil.getWednesdayOfWeek(year, weekNumber)));
        thursdayDateText.setText(dayFormatter.format(DateUtil.getThursdayOfWeek(year, weekNumber)));
        fridayDateText.setText(dayFormatter.format(DateUtil.getFridayOfWeek(year, weekNumber)));
        saturdayDateText.setText(dayFormatter.format(DateUtil.getSaturdayOfWeek(year, weekNumber)));
        sundayDateText.setText(dayFormatter.format(DateUtil.getSundayOfWeek(year, weekNumber)));

        // 今天是周几：0 表示周日，1-6 表示周一至周六
        int currentdate = DateUtil.getDayOfWeek(dateFormatter.format(today));
        // 高亮当前日期
        if (currentdate == 1) {
            // The weekday alone picks the column. The displayed week's year and number are not
            // compared with today, so a past or future week still highlights the column of today's
            // weekday.
            mondayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
            mondayDateText.setTextColor(getResources().getColor(R.color.white));
            mondayNameText.setTextColor(getResources().getColor(R.color.white));
        } else
            if (currentdate == 2) {
                tuesdayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
                tuesdayDateText.setTextColor(getResources().getColor(R.color.white));
                tuesdayNameText.setTextColor(getResources().getColor(R.color.white));
            } else
                if (currentdate == 3) {
                    wednesdayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
                    wednesdayDateText.setTextColor(getResources().getColor(R.color.white));
                    wednesdayNameText.setTextColor(getResources().getColor(R.color.white));
                } else
                    if (currentdate == 4) {
                        thursdayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
                        thursdayDateText.setTextColor(getResources().getColor(R.color.white));
                        thursdayNameText.setTextColor(getResources().getColor(R.color.white));
                    } else
                        if (currentdate == 5) {
                            fridayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
                            fridayDateText.setTextColor(getResources().getColor(R.color.white));
                            fridayNameText.setTextColor(getResources().getColor(R.color.white));
                        } else
                            if (currentdate == 6) {
                                saturdayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
                                saturdayDateText.setTextColor(getResources().getColor(R.color.white));
                                saturdayNameText.setTextColor(getResources().getColor(R.color.white));
                            } else
                                if (currentdate == 0) {
                                    sundayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
                                    sundayDateText.setTextColor(getResources().getColor(R.color.white));
                                    sundayNameText.setTextColor(getResources().getColor(R.color.white));
                                }

    }

    /**
     * Handles the send, cover, mode-switch and copy views. Every branch that saves or copies goes
     * through submitWorkPlan, UploadWorkPlanTask or copyToNextWeek; the first two finish the
     * activity on success, and copyToNextWeek does not.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.title_bar_right_send:
                // Text mode posts the whole workPlanDays list as it stands. Picture mode refuses
                // to send until a new photo has been taken or picked, then uploads cropPhotoFile.
                if (planType == 1) {
                    submitWorkPlan();
                } else {
                    if (!hasNewPhoto) {
                        ToastUtils.showLong(context, "请先拍照或者选择照片");
                        return;
                    }
                    new UploadWorkPlanTask().execute();
                }
                break;
            case R.id.iv_recipe_cover:
                // Offers camera, album or cancel; the chosen image arrives in onActivityResult and
                // replaces the displayed cover.
                Popwindow(recipeCoverImage);
                break;
            // Only the visible layout and planType change here. No cover is loaded and nothing is
            // saved, but the next send uses the new planType.
            case R.id.ll_transform_recipe:
                if (planType == 1) {
                    planType = 2;
                    dateLayout.setVisibility(View.GONE);
                    dayViewPager.setVisibility(View.GONE);
                    recipeCoverLayout.setVisibility(View.VISIBLE);
                    transformRecipeIcon.setBackground(getResources().getDrawable(R.mipmap.icon_word));
                    transformRecipeText.setText("切换到文字版");
                } else {
                    planType = 1;
                    dateLayout.setVisibility(View.VISIBLE);
                    dayViewPager.setVisibility(View.VISIBLE);
                    recipeCoverLayout.setVisibility(View.GONE);
                    transformRecipeIcon.setBackground(getResources().getDrawable(R.mipmap.icon_pic));
                    transformRecipeText.setText("切换到图片版");
                }
                break;
            case R.id.ll_copy_recipe:
                // Text mode: after confirmation, the current week is saved with scheduleChanged
                // set. The broadcast from the success callback then makes planUpdateReceiver post
                // the same days under next week's dates.
                if (planType == 1) {
                    ConfirmDialog dialog = new ConfirmDialog(context);
                    dialog.setMessage("是否保存对当前周的修改，并复制到下周?");
                    dialog.dialog.show();
                    dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {

                        public void ok() {
                            scheduleChanged = true;
                            submitWorkPlan();

                        }

                    });

                } else {
                    // Picture mode looks at the cover stored in entry 0's first media item, with
                    // three outcomes. A stored cover with no new photo copies the stored media
                    // straight to next week. A stored cover with a new photo uploads first and
                    // copies afterwards. No stored cover requires a new photo.
                    List<Map<String, Object>> mdata = (List<Map<String, Object>>) workPlanDays.get(0).get("mdata");
                    Map<String, Object> mediaMap = mdata.get(0);
                    String imageUrl = MapUtil.getStringOrEmpty(mediaMap, "attachmentUrl");
                    // Counted as a stored cover only when the URL is non-empty.
                    if (!"".equals(imageUrl) && imageUrl != "" && imageUrl != null) {
                        if (!hasNewPhoto) {
                            ConfirmDialog dialog = new ConfirmDialog(context);
                            dialog.setMessage("是否保存对当前周的修改，并复制到下周?");
                            dialog.dialog.show();
                            dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {

                                public void ok() {
                                    // copyToNextWeek clears this flag again and sends no
                                    // broadcast.
                                    scheduleChanged = true;
                                    // This writes into the shared map in place, so workPlanDays
                                    // and dataMapList both see the next week's date until copyToNextWeek sets it back.
                                    workPlanDays.get(0).put("date",
                                            dateFormatter.format(DateUtil.getMondayOfWeek(year, weekNumber + 1)));
                                    copyToNextWeek();

                                }

                            });
                        } else {
                            ConfirmDialog dialog = new ConfirmDialog(context);
                            dialog.setMessage("是否保存对当前周的修改，并复制到下周?");
                            dialog.dialog.show();
                            dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {

                                public void ok() {
                                    // The upload saves the new photo for the current week. With
                                    // the flag set, its success broadcast has photoUpdateReceiver
                                    // post the uploaded media for next week.
                                    scheduleChanged = true;
                                    new UploadWorkPlanTask().execute();

                                }

                            });
                        }
                    } else {
                        if (!hasNewPhoto) {
                            ToastUtils.showLong(context, "请添加内容后再复制");
                            return;
                        }
                        ConfirmDialog dialog = new ConfirmDialog(context);
                        dialog.setMessage("是否保存对当前周的修改，并复制到下周?");
                        dialog.dialog.show();
                        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {

                            public void ok() {
                                scheduleChanged = true;
                                // Entry 0's date is pinned to this week's Monday so that the
                                // upload saves to the current week first; photoUpdateReceiver then
                                // moves the date to next Monday for the copy. For week 10, the two
                                // saves carry the Mondays of weeks 10 and 11.
                                workPlanDays.get(0).put("date",
                                        dateFormatter.format(DateUtil.getMondayOfWeek(year, weekNumber)));
                                new UploadWorkPlanTask().execute();

                            }

                        });
                    }
                }

                break;
        }
    }

    @Override
    public void initEvents() {
        super.initEvents();
    }

    /**
     * Bottom popup with take-photo, album and cancel items. Each item checks its permissions first
     * and, when any are missing, only requests them; onPermissionsGranted resumes the camera path
     * but not the album path.
     */
    public void Popwindow(View view) {
        new PopupBuilder.Builder(this)
                .setStyle(PopupBuilder.PopupStyle.PopUp)
                .addItem(
                        new PopupItem(getResources()
                                .getString(R.string.pop_takePhoto),
                                PopupItem.ItemStyle.Normal,
                                new PopupItem.ItemClickListener() {

                                    @AfterPermissionGranted(CAMERA_PERMISSION_REQUEST)
                                    @Override
                                    public void onItemClick() {
                                        // The camera writes its full image to external storage, so
                                        // storage write permission is requested together with
                                        // CAMERA.
                                        String[] perms = {Manifest.permission.CAMERA,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        if (EasyPermissions.hasPermissions(context,
                                                perms)) {


                                            launchCamera();

                                        } else {


                                            EasyPermissions.requestPermissions((Activity) context, getString(R.string.camera_write),
                                                    CAMERA_PERMISSION_REQUEST, perms);
                                        }


                                    }
                                }))
                .addItem(
                        new PopupItem(getResources().getString(R.string.pop_album),
                                PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {

                            @SuppressLint("NewApi")
                            @AfterPermissionGranted(CAMERA_PERMISSION_REQUEST)
                            @Override
                            public void onItemClick() {
                                // The album needs read permission only. Because this set lacks
                                // CAMERA, a later grant does not reopen the picker, and the user
                                // has to tap the item again.
                                String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
                                if (EasyPermissions.hasPermissions(context,
                                        perms)) {


                                    Intent intent = new Intent(Intent.ACTION_PICK);
                                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                    // The result arrives under albumRequestCode, with the picked
                                    // image's content Uri in data.
                                    startActivityForResult(Intent.createChooser(intent, "选择图片"),
                                            albumRequestCode);

                                } else {


                                    EasyPermissions.requestPermissions((Activity) context, getString(R.string.camera_write),
                                            CAMERA_PERMISSION_REQUEST, perms);
                                }
                            }
                        }))
                .addItem(
                        new PopupItem(getResources().getString(R.string.pop_cancle),
                                PopupItem.ItemStyle.Cancel)).create().show();
    }

    /**
     * Forwards the platform result to EasyPermissions, which calls onPermissionsGranted and
     * onPermissionsDenied with the granted and denied subsets.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d(TAG, "授权成功:" + requestCode + ":" + perms.size());
        // The popup's @AfterPermissionGranted listeners are not called back, so the camera is
        // opened here once camera and storage write are granted.
        if (requestCode == CAMERA_PERMISSION_REQUEST && perms.contains(Manifest.permission.CAMERA)
                && EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            launchCamera();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(TAG, "授权失败:" + requestCode + ":" + perms.size());

        // (Optional) Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }


    @SuppressLint("NewApi")
    public void launchCamera() {
        photoUri = FileProvider.getUriForFile(context, "com.zalveno.ztteacher.fileprovider", cameraPhotoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The write grant must reach the camera app. On Lollipop and later only the flag is added.
        // On Jelly Bean to KitKat the Uri is also placed in ClipData so that the flag covers it.
        // On older versions, each activity that resolves the intent is granted write access by
        // package name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent.setClipData(ClipData.newUri(getContentResolver(), "A photo", photoUri));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        // With EXTRA_OUTPUT set, the image goes to the file rather than into the result intent,
        // which is why the capture branch of onActivityResult ignores data and reads
        // cameraPhotoFile.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, captureRequestCode);

    }

    /**
     * Maps the EXIF orientation of the file at path to degrees to rotate by: ROTATE_90 gives 90,
     * ROTATE_180 gives 180 and ROTATE_270 gives 270. Normal, flipped or transposed orientations, a
     * missing tag, and a file that cannot be read all give 0.
     */
    public int readPhotoRotation(final String path) {
        int rotation = 0;

        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotation;
    }

    /**
     * Returns a rotated copy through a rotation matrix with filtering on. Width and height swap
     * for 90 and 270 degrees, so 4000x3000 becomes 3000x4000.
     */
    public Bitmap rotateBitmap(int degree, final Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // RESULT_CANCELED is filtered out, except on return from the app settings screen. Any other
        // result code is handled by the request code, and super is called only for results that
        // pass this filter.
        if (resultCode != RESULT_CANCELED || requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            switch (requestCode) {
                case captureRequestCode:
                    try {
                        // Set before decoding, and cleared again if getBitmap throws.
                        hasNewPhoto = true;
                        // Rotate the bitmap according to exif info
                        saveAndShowPhoto(MediaStore.Images.Media.getBitmap(getContentResolver(), getCameraUri()));
                    } catch (IOException e) {
                        hasNewPhoto = false;
                        e.printStackTrace();
                    }
                    break;
                // Requires the result intent, because the picked image's Uri comes only from data.
                case albumRequestCode:
                    if (data != null) {
                        try {
                            hasNewPhoto = true;
                            // Removing the old capture file makes readPhotoRotation fall back to 0
                            // inside saveAndShowPhoto, so an earlier camera shot's orientation is
                            // not applied to the album image.
                            cameraPhotoFile.delete();
                            saveAndShowPhoto(MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData()));
                        } catch (IOException e) {
                            hasNewPhoto = false;
                            e.printStackTrace();
                        }
                    }
                    break;
                // Reads the cropped image straight from cropPhotoFile and shows it without
                // rotation or recompression; data only needs to be non-null.
                case cropRequestCode:
                    if (data != null) {
                        hasNewPhoto = true;
                        try {
                            Uri uri = Uri.fromFile(cropPhotoFile);
                            Bitmap photo = MediaStore.Images.Media.getBitmap(getContentResolver(),
                                    uri);
                            recipeCoverImage.setImageBitmap(photo);
                            recipeCoverImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                case AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE:
                    if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
                        // 从应用设置页面返回时提示
                        Toast.makeText(this, R.string.returned_from_app_settings_to_activity, Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;

            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Prepares the cover for upload. It rotates by the EXIF orientation of cameraPhotoFile, which
     * gives 0 after an album pick because that file was deleted. It then writes a JPEG at quality
     * 40 to cropPhotoFile, overwriting the previous one, and displays that file. Exceptions are
     * logged, and when they occur before the display call the old cover stays on screen.
     */
    private void saveAndShowPhoto(Bitmap bitmap) {
        AppLog.logDebug("---11");
        Bitmap photo = rotateBitmap(readPhotoRotation(cameraPhotoFile.getPath()), bitmap);
        AppLog.logDebug("---222");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(cropPhotoFile);
            photo.compress(Bitmap.CompressFormat.JPEG, 40, fos);
            fos.flush();
            // close runs here and again in finally. The finally call matters only when compress or
            // flush throws first; a second close on an already closed FileOutputStream has no
            // effect.
            fos.close();
            Uri uri = Uri.fromFile(cropPhotoFile);
            AppLog.logDebug("---333" + uri.getPath());
            imageLoader24.displayImage("file://" + uri.getPath(), recipeCoverImage,
                    imageOptions12);
            recipeCoverImage.setScaleType(ImageView.ScaleType.FIT_XY);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logDebug(e.toString());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private void cropPhoto(Uri uri, int size) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        // file 类型的 Uri 换成 FileProvider 的 content Uri，并授予读权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && uri.getScheme() != null && uri.getScheme().startsWith("file")) {
            Uri imageUri = FileProvider.getUriForFile(context, "com.zalveno.ztteacher.fileprovider",
                    cameraPhotoFile);
            uri = imageUri;
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);// 主要通过这里设置裁剪比例尺寸
        intent.putExtra("aspectY", 1);
        // outputX and outputY both equal size, and the aspect is 1:1, so a size of 600 asks for a
        // 600x600 image.
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        intent.putExtra("scale", true);
        // The crop is written to getCropUri instead of coming back as bitmap data in the result
        // intent.
        intent.putExtra("return-data", false);
        intent.putExtra("output", getCropUri());
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, cropRequestCode);
    }

    /**
     * Plain file Uri used to read the capture back through ContentResolver inside this app; the
     * camera app itself receives the FileProvider Uri.
     */
    private Uri getCameraUri() {

        Uri uri = Uri.fromFile(cameraPhotoFile);
        return uri;

    }

    private Uri getCropUri() {
        Uri uri = Uri.fromFile(cropPhotoFile);
        return uri;

    }

    /**
     * Fixed name, so only one capture file exists at a time.
     */
    private String getPhotoFileName() {
        return "workplancover.jpg";
    }

    private String getCropFileName() {
        return "workplancovercrop.jpg";
    }

    // 接收更新周计划的广播
    private BroadcastReceiver photoUpdateReceiver = new BroadcastReceiver() {

        // Runs after a successful picture upload made with scheduleChanged set. It moves entry 0's
        // date to next week's Monday, raises weekNumber, and posts the freshly uploaded
        // workPlanMedia as a one-entry schedule for that week. It finishes the activity on
        // success; a failed status does nothing, and exceptions are only printed.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                scheduleChanged = false;
                // The date is computed from weekNumber + 1 before weekNumber itself is raised, so
                // the date and the week sent below agree: week 10 gives week 11's Monday and week
                // 11.
                workPlanDays.get(0).put("date", dateFormatter.format(DateUtil.getMondayOfWeek(year, weekNumber + 1)));
                List<Map> savedModels = new ArrayList<Map>();
                Map<String, Object> model = new HashMap<String, Object>();
                model.put("date", "" + workPlanDays.get(0).get("date"));
                model.put("week", "1");
                // workPlanMedia was filled by the last UploadWorkPlanTask, and it is the only
                // media source on this path.
                model.put("mdata", workPlanMedia);
                savedModels.add(model);
                weekNumber = weekNumber + 1;

                System.out.println("classid+++++++++++++++++++②②②②" + classId);
                RequestTask getSchoolBookSchedule = new RequestTask(UpdateWorkPlanActivity.this.context,
                        new WeekScheduleRequest(userId, schoolId, classId, appType, planType, weekNumber, year,
                                appKey, timeSpan, savedModels, mobileSerialNumber),
                        new HttpRequestThread.ResultCallback<String>() {

                            @Override
                            public void accept(String result) {
                                Map map = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                                if (HttpApi.checkStatus(map)) {
                                    finish();
                                }
                            }
                        });
                getSchoolBookSchedule.start();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    };

    // 接收提交周计划的广播
    private BroadcastReceiver planUpdateReceiver = new BroadcastReceiver() {

        // Runs after a successful text-mode save made with scheduleChanged set. It rewrites the
        // dates of entries 0 to 6, Monday to Sunday, to next week's dates in place, raises
        // weekNumber, and posts the whole list as that week's schedule, finishing on success.
        // workPlanDays must hold at least seven entries, or a get call throws and the catch only
        // prints it.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                scheduleChanged = false;
                // Dates use weekNumber + 1 and the field is raised afterwards, so the list and the
                // request both name the same following week.
                workPlanDays.get(0).put("date", dateFormatter.format(DateUtil.getMondayOfWeek(year, weekNumber + 1)));
                workPlanDays.get(1).put("date", dateFormatter.format(DateUtil.getTuesdayOfWeek(year, weekNumber + 1)));
                workPlanDays.get(2).put("date", dateFormatter.format(DateUtil.getWednesdayOfWeek(year, weekNumber + 1)));
                workPlanDays.get(3).put("date", dateFormatter.format(DateUtil.getThursdayOfWeek(year, weekNumber + 1)));
                workPlanDays.get(4).put("date", dateFormatter.format(DateUtil.getFridayOfWeek(year, weekNumber + 1)));
                workPlanDays.get(5).put("date", dateFormatter.format(DateUtil.getSaturdayOfWeek(year, weekNumber + 1)));
                workPlanDays.get(6).put("date", dateFormatter.format(DateUtil.getSundayOfWeek(year, weekNumber + 1)));
                weekNumber = weekNumber + 1;
                // Same request type and list as submitWorkPlan; only the shifted dates and the
                // week differ.
                RequestTask getSchoolBookSchedule = new RequestTask(UpdateWorkPlanActivity.this.context,
                        new SchoolBookScheduleRequest(userId, schoolId, classId, appType, planType, weekNumber, year,
                                appKey, timeSpan, workPlanDays, mobileSerialNumber),
                        new HttpRequestThread.ResultCallback<String>() {

                            @Override
                            public void accept(String result) {
                                Map map = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                                if (HttpApi.checkStatus(map)) {
                                    finish();
                                }
                            }
                        });
                getSchoolBookSchedule.start();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes both receivers registered in onCreate.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(photoUpdateReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(planUpdateReceiver);

    }

    /**
     * Posts workPlanDays as the schedule for weekNumber. On success it shows a toast, broadcasts
     * to planUpdateReceiver when scheduleChanged is set, and finishes. Status "-11" opens the
     * logged-in-elsewhere dialog; any other failure only shows a toast and leaves the screen open
     * for another try.
     */
    private void submitWorkPlan() {
        System.out.println("classid+++++++++++++++++++○○○○" + classId);
        RequestTask getSchoolBookSchedule = new RequestTask(context,
                new SchoolBookScheduleRequest(userId, schoolId, classId, appType, planType, weekNumber, year,
                        appKey, timeSpan, workPlanDays, mobileSerialNumber),
                new HttpRequestThread.ResultCallback<String>() {

                    @Override
                    public void accept(String result) {
                        Map map = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                        String status = MapUtil.getStringOrEmpty(map, "status");

                        if (HttpApi.checkStatus(map)) {
                            ToastUtils.showLong(context, "制定计划成功！");
                            if (scheduleChanged) {
                                Intent intent = new Intent();
                                intent.setAction("sendWorkPlan.activity.updateWorkPlanActivity");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                            finish();
                        } else {
                            if ("-11".equals(status)) {
                                LoginElsewhereUtil.showLoginElsewhereDialog(context, map);
                            } else {
                                ToastUtils.showLong(context, "制定计划失败！");
                            }
                        }
                    }
                });
        getSchoolBookSchedule.start();
    }

    /**
     * Posts only entry 0's date and its existing mdata as the next week, under the fixed week
     * field "1". Unlike the other paths, it does not finish the activity; afterwards it sets
     * weekNumber, entry 0's date and the copy flag back for any later send.
     */
    private void copyToNextWeek() {
        List<Map> savedModels = new ArrayList<Map>();
        Map<String, Object> model = new HashMap<String, Object>();
        // The date is copied into a new string when the model is built, so restoring entry 0's
        // date at the end does not alter the request. mdata is the same list object as the stored
        // cover's.
        model.put("date", "" + workPlanDays.get(0).get("date"));
        model.put("week", "1");
        model.put("mdata", workPlanDays.get(0).get("mdata"));
        savedModels.add(model);
        // Raised only for the constructor call below; the Integer passed there keeps the raised
        // value after the field is lowered again.
        weekNumber = weekNumber + 1;
        RequestTask getSchoolBookSchedule = new RequestTask(context,
                new WeekScheduleRequest(userId, schoolId, classId, appType, planType, weekNumber, year, appKey,
                        timeSpan, savedModels, mobileSerialNumber),
                new HttpRequestThread.ResultCallback<String>() {

                    @Override
                    public void accept(String result) {
                        Map map = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                        if (HttpApi.checkStatus(map)) {
                            ToastUtils.showLong(context, "复制计划成功！");
                        } else {
                            ToastUtils.showLong(context, "复制计划失败！");
                        }
                    }
                });
        getSchoolBookSchedule.start();
        // Undone right after start returns; the response callback touches neither weekNumber nor
        // the date.
        weekNumber = weekNumber - 1;
        workPlanDays.get(0).put("date", dateFormatter.format(DateUtil.getMondayOfWeek(year, weekNumber)));
        scheduleChanged = false;
    }

    /**
     * Uploads cropPhotoFile, then saves it as the week's single media item, both steps on a
     * background thread. A progress dialog blocks the screen until onPostExecute reports the
     * result and, on success, finishes the activity.
     */
    class UploadWorkPlanTask extends AsyncTask<Void, Integer, String> {

        private String resultJson;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("正在上传周计划...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            try {

                UploadHelper uploadHelper = new UploadHelper(context);
                // Single-element arrays let the anonymous callback hand its results back, because
                // captured locals must be effectively final.
                final boolean[] upload = new boolean[1];
                final String[] attachmentLink = new String[1];
                final String[] attachmentID = new String[1];
                final CountDownLatch latch = new CountDownLatch(1);
                // The upload reads cropPhotoFile, the file saveAndShowPhoto last wrote; the
                // callback's path and file id become the attachment URL and id.
                uploadHelper.uploadPhoto(cropPhotoFile, "studentcourse", "1",
                        new UploadHelper.UploadCallback() {
                            @Override
                            public void onUploaded(String path, Boolean uploaded, int fileId) {
                                attachmentLink[0] = path;
                                attachmentID[0] = "" + fileId;
                                upload[0] = uploaded;
                                latch.countDown();
                            }
                        });
                // 等待上传回调
                latch.await();
                // A failed upload skips the save and leaves resultJson null, which onPostExecute
                // reports as a failed save.
                if (upload[0]) {
                    // Replaced rather than appended to, so the saved week holds exactly this one
                    // image.
                    workPlanMedia = new ArrayList<Map>();
                    Map<String, String> model = new HashMap<String, String>();
                    model.put("sType", "1");
                    model.put("attachmentID", attachmentID[0]);
                    model.put("attachmentUrl", attachmentLink[0]);
                    workPlanMedia.add(model);
                    List<Map> savedModels = new ArrayList<Map>();
                    Map<String, Object> map = new HashMap<String, Object>();
                    // The date is taken from entry 0 as it is at this moment.
                    map.put("date", "" + workPlanDays.get(0).get("date"));
                    // The model carries "1" under "week" plus the single media list;
                    // copyToNextWeek and photoUpdateReceiver build models of the same shape.
                    map.put("week", "1");
                    map.put("mdata", workPlanMedia);
                    savedModels.add(map);
                    // HttpApi.execute runs synchronously on this worker thread, and its returned
                    // string becomes the task's result.
                    resultJson = HttpApi.execute(new WeekScheduleRequest(userId, schoolId, classId, appType, planType,
                            weekNumber, year, appKey, timeSpan, savedModels, mobileSerialNumber));
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including an interrupted wait on the latch, yields null and the
                // generic failure toast.
                return null;
            }
            return resultJson;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result == null) {
                ToastUtils.showLong(context, "制定计划失败!");
            } else {
                // A literal "timeout" result gets its own toast and is not parsed as JSON.
                if (result.equals("timeout")) {
                    ToastUtils.showLong(context, "上传周计划图片超时!");
                } else {
                    Map map = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                    try {
                        if (HttpApi.checkStatus(map)) {
                            ToastUtils.showLong(context, "制定计划成功");
                            // hasNewPhoto is reset after the success toast and cache clear, so the
                            // same photo is not treated as new again.
                            CacheUtil.clear();
                            hasNewPhoto = false;
                            // Set only by the copy confirmations. It turns this save into the
                            // first half of a copy, which photoUpdateReceiver completes.
                            if (scheduleChanged) {
                                Intent intent = new Intent();
                                intent.setAction("sendWorkPlanPhoto.activity.updateWorkPlanActivity");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                            finish();
                        } else {
                            ToastUtils.showLong(context, "制定计划失败");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // 拍照/相册
    public class CameraPopupWindow extends PopupWindow {

        /**
         * Full-screen popup with camera, album and cancel buttons that shows itself at the bottom
         * of view's window as soon as it is constructed. Its buttons repeat the permission checks
         * and actions of Popwindow and dismiss the popup in every case, including when only a
         * permission request was made.
         */
        public CameraPopupWindow(final Context context, View view) {
            View contentView = View.inflate(context,
                    R.layout.item_new_popupwindows, null);
            contentView.startAnimation(AnimationUtils.loadAnimation(context,
                    R.anim.fade_ins));
            LinearLayout ll_popup = ((LinearLayout) contentView.findViewById(R.id.ll_popup));
            RelativeLayout rl_take_videos = (RelativeLayout) contentView.findViewById(R.id.rl_take_videos);
            // The video row of the shared layout is hidden, so only photo choices are offered.
            rl_take_videos.setVisibility(View.GONE);
            ll_popup.startAnimation(AnimationUtils.loadAnimation(context,
                    R.anim.push_bottom_in_2));
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            // A background drawable is set so that outside touches can dismiss the window; older
            // platform versions ignore setOutsideTouchable without one.
            setBackgroundDrawable(new BitmapDrawable());
            setFocusable(true);
            setOutsideTouchable(true);
            setContentView(contentView);
            // 设置菜单显示的位置
            showAtLocation(view, Gravity.BOTTOM, 0, 0);

            // 监听菜单的触摸消失
            contentView.setOnTouchListener(new View.OnTouchListener() {

                // Touches that no button consumes land on the content view and close the popup.
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    dismiss();
                    return true;
                }

            });
            update();
            Button btn_camera = (Button) contentView
                    .findViewById(R.id.item_popupwindows_camera);
            Button btn_photo = (Button) contentView
                    .findViewById(R.id.item_popupwindows_Photo);
            Button btn_cancel = (Button) contentView
                    .findViewById(R.id.item_popupwindows_cancel);

            // 拍照
            btn_camera.setOnClickListener(new View.OnClickListener() {
                @Override
                @AfterPermissionGranted(CAMERA_PERMISSION_REQUEST)
                public void onClick(View v) {
                    // Same permission pair and request code as the camera item of Popwindow, so
                    // onPermissionsGranted resumes this path too.
                    String[] perms = {Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (EasyPermissions.hasPermissions(context,
                            perms)) {


                        launchCamera();

                    } else {


                        EasyPermissions.requestPermissions((Activity) context, getString(R.string.camera_write),
                                CAMERA_PERMISSION_REQUEST, perms);
                    }
                    dismiss();
                }
            });

            // 图库
            btn_photo.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("NewApi")
                @Override
                @AfterPermissionGranted(CAMERA_PERMISSION_REQUEST)
                public void onClick(View v) {
                    // Same read-only permission set as the album item of Popwindow; a grant here
                    // likewise does not reopen the picker.
                    String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
                    if (EasyPermissions.hasPermissions(context,
                            perms)) {


                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(Intent.createChooser(intent, "选择图片"),
                                albumRequestCode);
                    } else {

                        EasyPermissions.requestPermissions((Activity) context, getString(R.string.camera_write),
                                CAMERA_PERMISSION_REQUEST, perms);
                    }
                    dismiss();
                }
            });

            // 取消按钮
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 销毁弹出框
                    dismiss();
                }
            });

        }
    }

    /**
     * Click on a date-strip column: jumps the pager to that day, and onPageSelected then moves the
     * highlight.
     */
    public class DayClickListener implements View.OnClickListener {
        private int dayIndex = 0;

        public DayClickListener(int index) {
            this.dayIndex = index;
        }

        public void onClick(View arg0) {

            // setCurrentItem fires onPageSelected only when the index differs from the current
            // page, so tapping the selected day changes nothing.
            dayViewPager.setCurrentItem(dayIndex);

        }

    }

    /**
     * Keeps the date strip in step with the pager; only page selection is handled.
     */
    public class DayPageChangeListener implements ViewPager.OnPageChangeListener {

        public void onPageScrollStateChanged(int arg0) {
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        /**
         * Restyles the strip for the newly selected page. The selected column gets
         * calendar_selector_background and white text, and the six others get a cleared background
         * and the content_text color. A translation from the previous column's left edge to the
         * new one's is also prepared; on a 1080-pixel screen, moving from Tuesday (1) to Friday
         * (4) runs from 154 to 616.
         */
        @SuppressLint("ResourceAsColor")
        public void onPageSelected(int index) {
            TranslateAnimation animation = null;
            switch (index) {
                case 0:
                    if (currentDayIndex == 1) {
                        animation = new TranslateAnimation(dayColumnWidth, 0, 0, 0);
                    }
                    if (currentDayIndex == 2) {
                        animation = new TranslateAnimation(dayColumnOffset2, 0, 0, 0);
                    }
                    if (currentDayIndex == 3) {
                        animation = new TranslateAnimation(dayColumnOffset3, 0, 0, 0);
                    }
                    if (currentDayIndex == 4) {
                        animation = new TranslateAnimation(dayColumnOffset4, 0, 0, 0);
                    }
                    if (currentDayIndex == 5) {
                        animation = new TranslateAnimation(dayColumnOffset5, 0, 0, 0);
                    }
                    if (currentDayIndex == 6) {
                        animation = new TranslateAnimation(dayColumnOffset6, 0, 0, 0);
                    }
                    mondayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
                    tuesdayLayout.setBackgroundResource(0);
                    wednesdayLayout.setBackgroundResource(0);
                    thursdayLayout.setBackgroundResource(0);
                    fridayLayout.setBackgroundResource(0);
                    saturdayLayout.setBackgroundResource(0);
                    sundayLayout.setBackgroundResource(0);
                    mondayDateText.setTextColor(getResources().getColor(R.color.white));
                    mondayNameText.setTextColor(getResources().getColor(R.color.white));
                    tuesdayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    tuesdayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    wednesdayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    wednesdayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    thursdayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    thursdayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    fridayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    fridayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    saturdayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    saturdayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    sundayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    sundayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    break;
                case 1:
                    if (currentDayIndex == 0) {
                        animation = new TranslateAnimation(0, dayColumnWidth, 0, 0);
                    }
                    if (currentDayIndex == 2) {
                        animation = new TranslateAnimation(dayColumnOffset2, dayColumnWidth, 0, 0);
                    }
                    if (currentDayIndex == 3) {
                        animation = new TranslateAnimation(dayColumnOffset3, dayColumnWidth, 0, 0);
                    }
                    if (currentDayIndex == 4) {
                        animation = new TranslateAnimation(dayColumnOffset4, dayColumnWidth, 0, 0);
                    }
                    if (currentDayIndex == 5) {
                        animation = new TranslateAnimation(dayColumnOffset5, dayColumnWidth, 0, 0);
                    }
                    if (currentDayIndex == 6) {
                        animation = new TranslateAnimation(dayColumnOffset6, dayColumnWidth, 0, 0);
                    }
                    mondayLayout.setBackgroundResource(0);
                    tuesdayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
                    wednesdayLayout.setBackgroundResource(0);
                    thursdayLayout.setBackgroundResource(0);
                    fridayLayout.setBackgroundResource(0);
                    saturdayLayout.setBackgroundResource(0);
                    sundayLayout.setBackgroundResource(0);
                    mondayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    mondayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    tuesdayDateText.setTextColor(getResources().getColor(R.color.white));
                    tuesdayNameText.setTextColor(getResources().getColor(R.color.white));
                    wednesdayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    wednesdayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    thursdayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    thursdayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    fridayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    fridayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    saturdayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    saturdayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    sundayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    sundayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    break;
                case 2:
                    if (currentDayIndex == 0) {
                        animation = new TranslateAnimation(0, dayColumnOffset2, 0, 0);
                    }
                    if (currentDayIndex == 1) {
                        animation = new TranslateAnimation(dayColumnWidth, dayColumnOffset2, 0, 0);
                    }
                    if (currentDayIndex == 3) {
                        animation = new TranslateAnimation(dayColumnOffset3, dayColumnOffset2, 0, 0);
                    }
                    if (currentDayIndex == 4) {
                        animation = new TranslateAnimation(dayColumnOffset4, dayColumnOffset2, 0, 0);
                    }
                    if (currentDayIndex == 5) {
                        animation = new TranslateAnimation(dayColumnOffset5, dayColumnOffset2, 0, 0);
                    }
                    if (currentDayIndex == 6) {
                        animation = new TranslateAnimation(dayColumnOffset6, dayColumnOffset2, 0, 0);
                    }
                    mondayLayout.setBackgroundResource(0);
                    tuesdayLayout.setBackgroundResource(0);
                    wednesdayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
                    thursdayLayout.setBackgroundResource(0);
                    fridayLayout.setBackgroundResource(0);
                    saturdayLayout.setBackgroundResource(0);
                    sundayLayout.setBackgroundResource(0);
                    mondayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    mondayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    tuesdayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    tuesdayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    wednesdayDateText.setTextColor(getResources().getColor(R.color.white));
                    wednesdayNameText.setTextColor(getResources().getColor(R.color.white));
                    thursdayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    thursdayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    fridayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    fridayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    saturdayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    saturdayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    sundayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    sundayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    break;
                case 3:
                    if (currentDayIndex == 0) {
                        animation = new TranslateAnimation(0, dayColumnOffset3, 0, 0);
                    }
                    if (currentDayIndex == 1) {
                        animation = new TranslateAnimation(dayColumnWidth, dayColumnOffset3, 0, 0);
                    }
                    if (currentDayIndex == 2) {
                        animation = new TranslateAnimation(dayColumnOffset2, dayColumnOffset3, 0, 0);
                    }
                    if (currentDayIndex == 4) {
                        animation = new TranslateAnimation(dayColumnOffset4, dayColumnOffset3, 0, 0);
                    }
                    if (currentDayIndex == 5) {
                        animation = new TranslateAnimation(dayColumnOffset5, dayColumnOffset3, 0, 0);
                    }
                    if (currentDayIndex == 6) {
                        animation = new TranslateAnimation(dayColumnOffset6, dayColumnOffset3, 0, 0);
                    }
                    mondayLayout.setBackgroundResource(0);
                    tuesdayLayout.setBackgroundResource(0);
                    wednesdayLayout.setBackgroundResource(0);
                    thursdayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
                    fridayLayout.setBackgroundResource(0);
                    saturdayLayout.setBackgroundResource(0);
                    sundayLayout.setBackgroundResource(0);
                    mondayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    mondayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    tuesdayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    tuesdayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    wednesdayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    wednesdayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    thursdayDateText.setTextColor(getResources().getColor(R.color.white));
                    thursdayNameText.setTextColor(getResources().getColor(R.color.white));
                    fridayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    fridayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    saturdayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    saturdayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    sundayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    sundayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    break;
                case 4:
                    if (currentDayIndex == 0) {
                        animation = new TranslateAnimation(0, dayColumnOffset4, 0, 0);
                    }
                    if (currentDayIndex == 1) {
                        animation = new TranslateAnimation(dayColumnWidth, dayColumnOffset4, 0, 0);
                    }
                    if (currentDayIndex == 2) {
                        animation = new TranslateAnimation(dayColumnOffset2, dayColumnOffset4, 0, 0);
                    }
                    if (currentDayIndex == 3) {
                        animation = new TranslateAnimation(dayColumnOffset3, dayColumnOffset4, 0, 0);
                    }
                    if (currentDayIndex == 5) {
                        animation = new TranslateAnimation(dayColumnOffset5, dayColumnOffset4, 0, 0);
                    }
                    if (currentDayIndex == 6) {
                        animation = new TranslateAnimation(dayColumnOffset6, dayColumnOffset4, 0, 0);
                    }
                    mondayLayout.setBackgroundResource(0);
                    tuesdayLayout.setBackgroundResource(0);
                    wednesdayLayout.setBackgroundResource(0);
                    thursdayLayout.setBackgroundResource(0);
                    fridayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
                    saturdayLayout.setBackgroundResource(0);
                    sundayLayout.setBackgroundResource(0);
                    mondayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    mondayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    tuesdayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    tuesdayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    wednesdayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    wednesdayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    thursdayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    thursdayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    fridayDateText.setTextColor(getResources().getColor(R.color.white));
                    fridayNameText.setTextColor(getResources().getColor(R.color.white));
                    saturdayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    saturdayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    sundayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    sundayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    break;
                case 5:
                    if (currentDayIndex == 0) {
                        animation = new TranslateAnimation(0, dayColumnOffset5, 0, 0);
                    }
                    if (currentDayIndex == 1) {
                        animation = new TranslateAnimation(dayColumnWidth, dayColumnOffset5, 0, 0);
                    }
                    if (currentDayIndex == 2) {
                        animation = new TranslateAnimation(dayColumnOffset2, dayColumnOffset5, 0, 0);
                    }
                    if (currentDayIndex == 3) {
                        animation = new TranslateAnimation(dayColumnOffset3, dayColumnOffset5, 0, 0);
                    }
                    if (currentDayIndex == 4) {
                        animation = new TranslateAnimation(dayColumnOffset4, dayColumnOffset5, 0, 0);
                    }
                    if (currentDayIndex == 6) {
                        animation = new TranslateAnimation(dayColumnOffset6, dayColumnOffset5, 0, 0);
                    }
                    mondayLayout.setBackgroundResource(0);
                    tuesdayLayout.setBackgroundResource(0);
                    wednesdayLayout.setBackgroundResource(0);
                    thursdayLayout.setBackgroundResource(0);
                    fridayLayout.setBackgroundResource(0);
                    saturdayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
                    sundayLayout.setBackgroundResource(0);
                    mondayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    mondayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    tuesdayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    tuesdayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    wednesdayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    wednesdayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    thursdayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    thursdayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    fridayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    fridayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    saturdayDateText.setTextColor(getResources().getColor(R.color.white));
                    saturdayNameText.setTextColor(getResources().getColor(R.color.white));
                    sundayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    sundayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    break;
                case 6:
                    if (currentDayIndex == 0) {
                        animation = new TranslateAnimation(0, dayColumnOffset6, 0, 0);
                    }
                    if (currentDayIndex == 1) {
                        animation = new TranslateAnimation(dayColumnWidth, dayColumnOffset6, 0, 0);
                    }
                    if (currentDayIndex == 2) {
                        animation = new TranslateAnimation(dayColumnOffset2, dayColumnOffset6, 0, 0);
                    }
                    if (currentDayIndex == 3) {
                        animation = new TranslateAnimation(dayColumnOffset3, dayColumnOffset6, 0, 0);
                    }
                    if (currentDayIndex == 4) {
                        animation = new TranslateAnimation(dayColumnOffset4, dayColumnOffset6, 0, 0);
                    }
                    if (currentDayIndex == 5) {
                        animation = new TranslateAnimation(dayColumnOffset5, dayColumnOffset6, 0, 0);
                    }
                    mondayLayout.setBackgroundResource(0);
                    tuesdayLayout.setBackgroundResource(0);
                    wednesdayLayout.setBackgroundResource(0);
                    thursdayLayout.setBackgroundResource(0);
                    fridayLayout.setBackgroundResource(0);
                    saturdayLayout.setBackgroundResource(0);
                    sundayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
                    mondayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    mondayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    tuesdayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    tuesdayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    wednesdayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    wednesdayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    thursdayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    thursdayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    fridayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    fridayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    saturdayDateText.setTextColor(getResources().getColor(R.color.content_text));
                    saturdayNameText.setTextColor(getResources().getColor(R.color.content_text));
                    sundayDateText.setTextColor(getResources().getColor(R.color.white));
                    sundayNameText.setTextColor(getResources().getColor(R.color.white));
                    break;
            }
            // Updated last, because each case above reads the previous index to choose where the
            // translation starts.
            currentDayIndex = index;
            animation.setDuration(0);
            animation.setFillAfter(true);
        }
    }

    /**
     * Serves the fixed list of seven fragments; FragmentPagerAdapter calls getItem only when the
     * fragment manager holds no fragment for that position yet.
     */
    private class WeekPagerAdapter extends FragmentPagerAdapter {

        public WeekPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return dayFragments.size();
        }

        @Override
        public Fragment getItem(int index) {
            return dayFragments.get(index);
        }
    }
}
