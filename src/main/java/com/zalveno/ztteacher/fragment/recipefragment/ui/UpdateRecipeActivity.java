/*
 * Edits one week of meal data and publishes it, either as seven day pages of text (type 1) or as
 * one cover photo (type 2), and can copy the result to the following week. onCreate runs initView
 * to read login values and intent extras, then initData to wire the views, pick the mode and build
 * a seven-page pager whose selection drives the weekday strip through PageChangeListener. A photo
 * goes from the camera or album through the system crop activity into cropPhotoFile, and
 * RecipeUploadTask uploads that file and then publishes its URL for the week. When a copy is
 * confirmed in text mode or with a new photo, broadcastUpdate is set, and after a successful
 * publish a local broadcast reaches one of the two receivers registered in onCreate, which
 * publishes the same data again for weekIndex + 1. The static weekData list is the same list as
 * the dataList extra, and every publish path reads it and rewrites its dates.
 */
package com.zalveno.ztteacher.fragment.recipefragment.ui;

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
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.CommonFragmentActivity;
import com.zalveno.ztteacher.dialog.ConfirmDialog;
import com.zalveno.ztteacher.fragment.recipefragment.EverydayRecipeFragment;
import com.zalveno.ztteacher.fragment.recipefragment.EverydayRecipeFragment2;
import com.zalveno.ztteacher.fragment.recipefragment.FridayRecipeFragment;
import com.zalveno.ztteacher.fragment.recipefragment.RecipeFourFragment;
import com.zalveno.ztteacher.fragment.recipefragment.RecipeSevenFragment;
import com.zalveno.ztteacher.fragment.recipefragment.RecipeSixFragment;
import com.zalveno.ztteacher.fragment.recipefragment.RecipeThreeFragment;
import com.zalveno.ztteacher.fragment.recipefragment.model.MessageEvent;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.PublishCookbookMealsRequest;
import com.zalveno.ztteacher.request.PublishCookbookRequest;
import com.zalveno.ztteacher.request.WeekOrderRequest;
import com.zalveno.ztteacher.popwindow.PopupBuilder;
import com.zalveno.ztteacher.popwindow.PopupItem;
import com.zalveno.ztteacher.util.CacheUtil;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.EventBusUtils;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.util.UploadHelper;

import java.io.File;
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
 * 编辑食谱,包括图片版和文字版
 */

public class UpdateRecipeActivity extends CommonFragmentActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Captured once when the activity is created. Both the initial pager page and the highlighted
     * weekday cell are derived from it, so neither moves if the screen stays open past midnight.
     */
    Date today = new Date();
    /**
     * Produces the yyyy-MM-dd strings written into each day's date entry before publishing and
     * used in the week label. dayFormat below yields only the two-digit day of month shown under
     * each weekday name.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
    /**
     * Built in onCreate before initData runs, because initData hands it to displayImage when a
     * cover photo already exists.
     */
    private DisplayImageOptions imageOptions;

    /**
     * Intent keys used by the launching screen. Each value is read back with getSerializableExtra
     * and cast, unchecked, to a list of maps.
     */
    public static final String DATA_MAP_EXTRA = "dataMap";//dataMap周数据
    public static final String DISHES_EXTRA = "dishes";//dishes菜单
    public static final String MEALSET_EXTRA = "mealset";//mealset套菜

    /**
     * Static copies of the dish and set extras, assigned in initView. Because they are static they
     * outlive this instance and are overwritten whenever a new instance is created.
     */
    public static List<Map> dishes;
    public static List<Map> mealSet;

    /**
     * These values come from preferences, plus the platform code, token and date stamp from one
     * HashToken made in initView. Every request object built in this class receives the same set,
     * taken once at creation.
     */
    private String userId;
    private String schoolId;
    private String platformCode;
    private String token;
    private String dateStamp;
    private String serialNumber;
    /**
     * Raw value of the type extra; recipeType holds its parsed int.
     */
    private String typeText;
    private TextView sendButton;
    /**
     * Week payload from the dataMap extra, one map per day. initView makes weekData refer to this
     * same list object.
     */
    private List<Map> dataList;
    private LinearLayout dateLayout;
    private LinearLayout coverLayout;
    private ImageView coverImage;
    private LinearLayout transformLayout;
    private ImageView transformImage;
    private TextView transformText;
    /**
     * Boxed week number and year from the intent. The two copy receivers add one to weekIndex
     * after re-dating the payload, while copyToNextWeek passes weekIndex + 1 without storing it.
     */
    private Integer weekIndex;
    private Integer year;
    private ViewPager viewPager;
    private LinearLayout copyLayout;
    /**
     * Width of one weekday cell, taking the screen as seven equal cells, and its multiples.
     * initDayMetrics sets them and PageChangeListener reads them as x positions.
     */
    private int dayWidth;
    private int twoDaysOffset;
    private int threeDaysOffset;
    private int fourDaysOffset;
    private int fiveDaysOffset;
    private int sixDaysOffset;
    private LinearLayout mondayLayout;
    private LinearLayout tuesdayLayout;
    private LinearLayout wednesdayLayout;
    private LinearLayout thursdayLayout;
    private LinearLayout fridayLayout;
    private LinearLayout saturdayLayout;
    private LinearLayout sundayLayout;
    private TextView dateOneText;
    private TextView dateTwoText;
    private TextView dateThreeText;
    private TextView dateFourText;
    private TextView dateFiveText;
    private TextView dateSixText;
    private TextView dateSevenText;
    private TextView mondayText;
    private TextView tuesdayText;
    private TextView wednesdayText;
    private TextView thursdayText;
    private TextView fridayText;
    private TextView saturdayText;
    private TextView sundayText;
    /**
     * Created in RecipeUploadTask.onPreExecute and dismissed in onPostExecute. It is not
     * cancelable, so the user waits until the upload and publish finish.
     */
    private ProgressDialog progressDialog;

    protected ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Fixed paths in the images folder on external storage. The camera writes its full photo to
     * the first, the crop activity writes its square result to the second, and the second is the
     * file that gets uploaded.
     */
    File cameraPhotoFile;
    File cropPhotoFile;
    private static final String TAG = "UpdateRecipeActivity";
    /**
     * Shared by every permission request made from the photo menus, so the permission callbacks
     * cannot tell the camera request from the album request by their code.
     */
    private static final int PERMISSION_REQUEST_CODE = 124;
    /**
     * Content URI for cameraPhotoFile that is handed to the camera app; rebuilt on each openCamera
     * call.
     */
    private Uri cameraPhotoUri;
    /**
     * Side length in pixels of the square image requested from the crop activity.
     */
    private static final int CROP_SIZE = 500;
    /**
     * Single-entry list that describes the uploaded photo, set by RecipeUploadTask only when the
     * upload succeeds. sendPhotoReceiver republishes this list for the next week, so that receiver
     * depends on an upload having filled it first.
     */
    private List<Map> photoList;
    private final int timeoutMillis = 200;
    /**
     * Request codes that onActivityResult switches on. The album pickers pass the literal 2
     * instead of albumRequestCode, so the two must stay equal.
     */
    private final int cameraRequestCode = 1;
    private final int retryDelayMillis = 100;
    private final int albumRequestCode = 2;
    private final int cropRequestCode = 3;
    /**
     * The seven day fragments, Monday at index 0 through Sunday at index 6, served by
     * WeekPagerAdapter. initViewPager fills the list before it sets the adapter.
     */
    ArrayList<android.support.v4.app.Fragment> fragments = null;

    /**
     * Public static week payload made of maps keyed by date and mdata. initView points it at
     * dataList, so rewriting a date here also changes dataList, and every publish path in this
     * class reads from it.
     */
    public static List<Map> weekData = new ArrayList<>();

    /**
     * Pager page selected last, with 0 for Monday. PageChangeListener reads it as the starting
     * cell of a move before overwriting it with the new index.
     */
    public int currentPage = 0;//viewpage当前页

    private ImageButton backButton;
    /**
     * True once a cropped photo has been shown on the cover and not yet published. It gates Send
     * in picture mode, picks which photo menu the cover opens, and is reset only after a
     * successful upload.
     */
    private boolean hasNewPhoto = false;
    /**
     * Set when a copy to next week is confirmed. It makes saveRecipe or RecipeUploadTask send the
     * local broadcast after a successful publish, and both receivers clear it again.
     */
    private boolean broadcastUpdate = false;
    private TextView weekLabelView = null;

    /**
     * 1 selects the text week shown in the pager and 2 the single cover photo. It is parsed from
     * the type extra, flipped by the switch button, and sent as a parameter of both publish
     * requests.
     */
    private int recipeType = 1;//食谱类型

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_recipe);

        // initView must run first, because initData reads dataList and recipeType, which initView
        // fills from the intent.
        initView();

        //图片加载配置：默认图、缓存、RGB_565
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_photo)
                .showImageForEmptyUri(R.mipmap.default_photo)
                .showImageOnFail(R.mipmap.default_photo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();

        // Runs after imageOptions is built, since it may display an existing cover with those
        // options.
        initData();

        //注册广播发送图片
        IntentFilter intentFilter = new IntentFilter();
        // Action sent by RecipeUploadTask after a copy-confirmed upload and handled by
        // sendPhotoReceiver.
        intentFilter.addAction("sendRecipePhoto.activity.updateRecipeActivity");
        LocalBroadcastManager.getInstance(context).registerReceiver(sendPhotoReceiver, intentFilter);

        //注册广播发送文字食谱
        IntentFilter intentFilter2 = new IntentFilter();
        // Action sent by saveRecipe after a copy-confirmed text save and handled by
        // sendRecipeReceiver. onDestroy unregisters both receivers.
        intentFilter2.addAction("sendRecipe.activity.updateRecipeActivity");
        LocalBroadcastManager.getInstance(context).registerReceiver(sendRecipeReceiver, intentFilter2);
    }

    @Override
    public void initView() {
        super.initView();
            //获取参数
        userId = preferenceUtil.getString(PreferenceKeys.userId, "");
        schoolId = preferenceUtil.getString(PreferenceKeys.schoolId, "");
        serialNumber = preferenceUtil.getString(PreferenceKeys.mobileSerialNumber, "");
        // A fresh HashToken supplies the platform code, token and date stamp once. The same values
        // are reused for every request this screen makes, however long it stays open.
        HashToken hashToken = new HashToken();
        platformCode = hashToken.getPlatformCode();
        token = hashToken.getToken();
        dateStamp = hashToken.getDateStamp();

        // Unchecked casts. A missing extra yields null, and a value that is not a list fails here
        // with ClassCastException.
        dishes =  (List<Map>)getIntent().getSerializableExtra(DISHES_EXTRA);

        mealSet =  (List<Map>)getIntent().getSerializableExtra(MEALSET_EXTRA);

        // dataList must be present and hold at least one day, because initData reads index 0 at
        // once. The text copy path also rewrites indices 0 to 6.
        dataList = (List<Map>)getIntent().getSerializableExtra(DATA_MAP_EXTRA);

        typeText = getIntent().getStringExtra("type");
        // The type extra must be a decimal string such as 1 or 2. A missing or non-numeric value
        // makes parseInt throw NumberFormatException, and creation fails.
        recipeType = Integer.parseInt(typeText);
        // The defaults written here are used when the caller leaves out year or week.
        year = getIntent().getIntExtra("year", 2017);
        weekIndex = getIntent().getIntExtra("week", 1);
        // This is an alias, not a copy: weekData and dataList are now the same list object.
        weekData = dataList;

        // Both photo files live in an images folder at the root of external storage. The folder is
        // created here so the camera and crop activities can write into it.
        File photoDir = new File(Environment.getExternalStorageDirectory(), "images");
        if (!photoDir.exists()) {
            photoDir.mkdirs();
        }

        if (photoDir != null) {
            // The names are fixed, so every new capture or crop targets the same two files.
            cameraPhotoFile = new File(photoDir, photoFileName());
            cropPhotoFile = new File(photoDir, cropFileName());
        }
    }

    @Override
    public void initData() {
        super.initData();

        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        // Back closes the screen without publishing anything.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Send, cover, switch and copy all route to onClick below, which branches on the view id.
        sendButton = (TextView) findViewById(R.id.title_bar_right_send);
        sendButton.setOnClickListener(this);

        weekLabelView = (TextView)findViewById(R.id.tv_week);

        dateLayout = (LinearLayout)findViewById(R.id.ll_date);
        viewPager = (ViewPager) findViewById(R.id.myviewpager);
        coverLayout = (LinearLayout)findViewById(R.id.ll_recipe_cover);
        coverImage = (ImageView)findViewById(R.id.iv_recipe_cover);
        coverImage.setOnClickListener(this);
        transformLayout = (LinearLayout)findViewById(R.id.ll_transform_recipe);
        transformImage = (ImageView)findViewById(R.id.iv_transform_recipe);
        transformText = (TextView)findViewById(R.id.tv_transform_recipe);
        copyLayout = (LinearLayout)findViewById(R.id.ll_copy_recipe);

        transformLayout.setOnClickListener(this);
        copyLayout.setOnClickListener(this);

        // This local list shadows the photoList field and is read from the first day's mdata.
        // Because && short-circuits, mdata is only dereferenced when the type is 2, so a text week
        // may lack it.
        List<Map> photoList = (List<Map>)dataList.get(0).get("mdata");
        // Picture mode is shown only when the type is 2 and a photo already exists. The first
        // photo's attachmentUrl then becomes the cover image.
        if (recipeType == 2 && photoList.size() > 0) {
            dateLayout.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            coverLayout.setVisibility(View.VISIBLE);
            transformImage.setBackground(getResources().getDrawable(R.mipmap.icon_word));
            transformText.setText("切换到文字版");
            Map map = photoList.get(0);
            String url = MapUtil.getStringOrEmpty(map, "attachmentUrl");
            imageLoader.displayImage("" + url, coverImage, imageOptions);
            // FIT_XY stretches the image to fill the view bounds without keeping its aspect ratio.
            coverImage.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            // In every other case the weekday strip and pager are shown, and the switch button
            // offers picture mode.
            dateLayout.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
            coverLayout.setVisibility(View.GONE);
            transformImage.setBackground(getResources().getDrawable(R.mipmap.icon_pic));
            transformText.setText("切换到图片版");
        }

        // Order matters. initViewPager may select a page at once, which fires PageChangeListener,
        // and that listener needs the cell widths and day views set by the two calls before it.
        initDayMetrics();

        initDateViews();

        initViewPager();

    }

    /**
     * Builds the seven day pages and opens the page for today's weekday, whatever week is being
     * edited.
     */
    private void initViewPager() {
        // There are seven pages in all, so a limit of 7 keeps the view of every page alive while
        // the user swipes.
        viewPager.setOffscreenPageLimit(7);
        fragments = new ArrayList<>();
        fragments.add(new EverydayRecipeFragment());
        fragments.add(new EverydayRecipeFragment2());
        fragments.add(new RecipeThreeFragment());
        fragments.add(new RecipeFourFragment());
        fragments.add(new FridayRecipeFragment());
        fragments.add(new RecipeSixFragment());
        fragments.add(new RecipeSevenFragment());

        viewPager.setAdapter(new WeekPagerAdapter(getSupportFragmentManager()));
        // The listener is attached before setCurrentItem so that the jump to today's page also
        // updates the weekday strip.
        viewPager.setOnPageChangeListener(new PageChangeListener());
        // The branches treat 0 as Sunday and 1 to 6 as Monday to Saturday, while pages run from
        // Monday 0 to Sunday 6. For example, a Wednesday gives 3 and selects page 2, and a Sunday
        // gives 0 and selects page 6.
        int currentDayIndex = DateUtil.getWeekDayIndexOrZero(dateFormat.format(today));
        if (currentDayIndex == 0) { //星期天
            viewPager.setCurrentItem(6);
        }
        else {
            viewPager.setCurrentItem(currentDayIndex - 1);
        }
    }

    private void initDayMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Integer division of the screen width in pixels by seven. A 1080-pixel screen gives 154,
        // so the offsets below are 308, 462, 616, 770 and 924, and the 2 leftover pixels are
        // dropped.
        dayWidth = dm.widthPixels / 7;
        twoDaysOffset = dayWidth * 2;
        threeDaysOffset = dayWidth * 3;
        fourDaysOffset = dayWidth * 4;
        fiveDaysOffset = dayWidth * 5;
        sixDaysOffset = dayWidth * 6;
    }

    private void initDateViews() {
        mondayLayout = (LinearLayout)findViewById(R.id.ll_monday);
        tuesdayLayout = (LinearLayout)findViewById(R.id.ll_tuesday);
        wednesdayLayout = (LinearLayout)findViewById(R.id.ll_wednesday);
        thursdayLayout = (LinearLayout)findViewById(R.id.ll_thursday);
        fridayLayout = (LinearLayout)findViewById(R.id.ll_friday);
        saturdayLayout = (LinearLayout)findViewById(R.id.ll_saturday);
        sundayLayout = (LinearLayout)findViewById(R.id.ll_sunday);

        // Each cell selects the pager page with its own index, Monday 0 through Sunday 6.
        mondayLayout.setOnClickListener(new DayClickListener(0));
        tuesdayLayout.setOnClickListener(new DayClickListener(1));
        wednesdayLayout.setOnClickListener(new DayClickListener(2));
        thursdayLayout.setOnClickListener(new DayClickListener(3));
        fridayLayout.setOnClickListener(new DayClickListener(4));
        saturdayLayout.setOnClickListener(new DayClickListener(5));
        sundayLayout.setOnClickListener(new DayClickListener(6));

        dateOneText = (TextView)findViewById(R.id.date_one);
        dateTwoText = (TextView)findViewById(R.id.date_two);
        dateThreeText = (TextView)findViewById(R.id.date_three);
        dateFourText = (TextView)findViewById(R.id.date_four);
        dateFiveText = (TextView)findViewById(R.id.date_five);
        dateSixText = (TextView)findViewById(R.id.date_six);
        dateSevenText = (TextView)findViewById(R.id.date_seven);

        mondayText = (TextView)findViewById(R.id.Monday);
        tuesdayText = (TextView)findViewById(R.id.Tuesday);
        wednesdayText = (TextView)findViewById(R.id.Wednesday);
        thursdayText = (TextView)findViewById(R.id.Thursday);
        fridayText = (TextView)findViewById(R.id.Friday);
        saturdayText = (TextView)findViewById(R.id.Saturday);
        sundayText = (TextView)findViewById(R.id.Sunday);

        // The week label is built from the Monday and Sunday of the given year and week, both as
        // yyyy-MM-dd, joined by 至.
        weekLabelView.setText(dateFormat.format(DateUtil.getMondayOfWeek(year, weekIndex)) + "至" + dateFormat.format(DateUtil.getSundayOfWeek(year, weekIndex)));
        // Each cell shows only the two-digit day of month of its date within that week.
        dateOneText.setText(dayFormat.format(DateUtil.getMondayOfWeek(year, weekIndex)));
        dateTwoText.setText(dayFormat.format(DateUtil.getTuesdayOfWeek(year, weekIndex)));
        dateThreeText.setText(dayFormat.format(DateUtil.getWednesdayOfWeek(year, weekIndex)));
        dateFourText.setText(dayFormat.format(DateUtil.getThursdayOfWeek(year, weekIndex)));
        dateFiveText.setText(dayFormat.format(DateUtil.getFridayOfWeek(year, weekIndex)));
        dateSixText.setText(dayFormat.format(DateUtil.getSaturdayOfWeek(year, weekIndex)));
        dateSevenText.setText(dayFormat.format(DateUtil.getSundayOfWeek(year, weekIndex)));

        // Highlights today's weekday cell directly. This matters when today is Monday: the pager
        // already sits on page 0, so selecting page 0 reports no page change and the listener
        // would not paint the cell.
        int currentDayIndex = DateUtil.getWeekDayIndexOrZero(dateFormat.format(today));
        if (currentDayIndex == 1) {//星期一
            mondayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
            dateOneText.setTextColor(getResources().getColor(R.color.white));
            mondayText.setTextColor(getResources().getColor(R.color.white));
        } else if ( currentDayIndex == 2) { //星期二
            tuesdayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
            dateTwoText.setTextColor(getResources().getColor(R.color.white));
            tuesdayText.setTextColor(getResources().getColor(R.color.white));
        } else if ( currentDayIndex == 3) { //星期三
            wednesdayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
            dateThreeText.setTextColor(getResources().getColor(R.color.white));
            wednesdayText.setTextColor(getResources().getColor(R.color.white));
        } else if ( currentDayIndex == 4) { //星期四
            thursdayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
            dateFourText.setTextColor(getResources().getColor(R.color.white));
            thursdayText.setTextColor(getResources().getColor(R.color.white));
        } else if ( currentDayIndex == 5) { //星期五
            fridayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
            dateFiveText.setTextColor(getResources().getColor(R.color.white));
            fridayText.setTextColor(getResources().getColor(R.color.white));
        } else if ( currentDayIndex == 6) { //星期六
            saturdayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
            dateSixText.setTextColor(getResources().getColor(R.color.white));
            saturdayText.setTextColor(getResources().getColor(R.color.white));
        } else if ( currentDayIndex == 0) { //星期日
            sundayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
            dateSevenText.setTextColor(getResources().getColor(R.color.white));
            sundayText.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * super.onClick runs first, then the switch handles send, cover, switch and copy by view id.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {

            // In text mode Send publishes weekData as it is. Picture mode needs a new cropped
            // photo; without one a toast asks for it and nothing is sent.
            case R.id.title_bar_right_send:

                if (recipeType == 1) { //文字版
                    saveRecipe();
                } else {
                    if(!hasNewPhoto) {
                        ToastUtils.showLong(context, "请先拍照或者选择照片");
                        // This break leaves the whole switch, so the upload below is skipped.
                        break;
                    }
                    new RecipeUploadTask().execute();
                }
            break;

            // Without a new photo the menu offers camera and album. After one has been cropped, a
            // second menu also offers deleting the week's recipe.
            case R.id.iv_recipe_cover:
                if (!hasNewPhoto) { //先选拍照，再进行编辑
                    Popwindows(coverImage);
                }
                else { //在原照片上选择编辑或删除
                    Popwindow(coverImage);
                }
            break;

            // Switching flips recipeType and the visible views only. weekData is left untouched,
            // and the new type decides which request Send uses.
            case R.id.ll_transform_recipe:

                if (recipeType == 1) {//切换到图片版食谱
                    recipeType = 2;
                    dateLayout.setVisibility(View.GONE);
                    viewPager.setVisibility(View.GONE);
                    coverLayout.setVisibility(View.VISIBLE);
                    transformImage.setBackground(getResources().getDrawable(R.mipmap.icon_word));
                    transformText.setText("切换到文字版");
                } else { //切换到文字版食谱
                    recipeType = 1;
                    dateLayout.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.VISIBLE);
                    coverLayout.setVisibility(View.GONE);
                    transformImage.setBackground(getResources().getDrawable(R.mipmap.icon_pic));
                    transformText.setText("切换到图片版");
                }
            break;

            // In text mode a confirmed copy makes saveRecipe publish this week and then, because
            // broadcastUpdate is set, broadcast so that sendRecipeReceiver publishes the same days
            // re-dated for next week.
            case R.id.ll_copy_recipe://复制食谱

                if (recipeType == 1) { //文字版直接保存

                    // Nothing is saved or copied unless the dialog's ok is pressed.
                    ConfirmDialog dialog = new ConfirmDialog(context);
                    dialog.setMessage("是否保存对当前周的修改，并复制到下周?");
                    dialog.dialog.show();
                    dialog.setListener(new ConfirmDialog.ConfirmListener() {

                        @Override
                        public void ok() {
                            // The flag must be set before saveRecipe, because its success callback
                            // checks it to decide whether to send the copy broadcast.
                            broadcastUpdate = true;
                            saveRecipe();
                        }
                    });
                } else {
                    //图片版
                    List<Map> photoList = (List<Map>)weekData.get(0).get("mdata");
                    // The existing cover URL is read from the first day's mdata, and an empty list
                    // is treated the same as a missing URL.
                    Map map = photoList.isEmpty() ? new HashMap() : photoList.get(0);
                    String strUrl = MapUtil.getStringOrEmpty(map, "attachmentUrl");
                    // With no cover stored yet, a copy needs a new photo, which is first uploaded
                    // for this week.
                    if ("".equals(strUrl) || strUrl == "" || strUrl == null) { //没有图片
                        if (!hasNewPhoto) { //没有拍照或者没有选择照片
                            ToastUtils.showLong(context, "请先拍照或者选择照片");
                        } else {
                            ConfirmDialog dialog = new ConfirmDialog(context);
                            dialog.setMessage("是否保存对当前周的修改，并复制到下周?");
                            dialog.dialog.show();
                            dialog.setListener(new ConfirmDialog.ConfirmListener() {

                                @Override
                                public void ok() {
                                    broadcastUpdate = true;

                                    // Dates the first day to this week's Monday before the upload
                                    // publishes it. After success, sendPhotoReceiver rewrites the
                                    // date to next week's Monday and publishes again.
                                    weekData.get(0).put("date", dateFormat.format(DateUtil.getMondayOfWeek(year, weekIndex)));
                                    new RecipeUploadTask().execute();
                                }
                            });
                        }
                    } else { //有图片
                        // With an existing cover and no new photo there is nothing to upload, so
                        // the stored mdata is published straight to the next week.
                        if (!hasNewPhoto) { //没有拍照或者没有选择照片
                            ConfirmDialog dialog = new ConfirmDialog(context);
                            dialog.setMessage("是否保存对当前周的修改，并复制到下周?");
                            dialog.dialog.show();
                            dialog.setListener(new ConfirmDialog.ConfirmListener() {

                                @Override
                                public void ok() {
                                    broadcastUpdate = true;

                                    // weekIndex + 1 gives next week's Monday, and copyToNextWeek
                                    // reads this date when it builds the request body.
                                    weekData.get(0).put("date", dateFormat.format(DateUtil.getMondayOfWeek(year, weekIndex+1)));
                                    copyToNextWeek();
                                }
                            });
                        } else { //拍照或者选择照片
                            // With an existing cover and a new photo, the new one is uploaded for
                            // this week with the current date and then copied by the photo
                            // receiver.
                            ConfirmDialog dialog = new ConfirmDialog(context);
                            dialog.setMessage("是否保存对当前周的修改，并复制到下周?");
                            dialog.dialog.show();
                            dialog.setListener(new ConfirmDialog.ConfirmListener() {

                                @Override
                                public void ok() {
                                    broadcastUpdate = true;
                                    new RecipeUploadTask().execute();

                                }
                            });
                        }
                    }
                }
            break;
        }
    }


    @Override
    public void initEvents() {
        super.initEvents();
    }

    /*
     * 从相册/相机选择照片
     */
    public void Popwindows(View view) {
        // Menu shown while no new photo exists: camera, album and cancel.
        new PopupBuilder.Builder(this)
                .setStyle(PopupBuilder.PopupStyle.PopUp)
                .addItem(new PopupItem(getResources().getString(R.string.pop_takePhoto), PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
                    @Override
                    @AfterPermissionGranted(PERMISSION_REQUEST_CODE)
                    public void onItemClick() {
                        // The camera path needs camera access and storage write access, since the
                        // capture is saved to a file on external storage. Without them a
                        // permission request is made, and this tap ends there.
                        String[] perms = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};
                        if (EasyPermissions.hasPermissions(context, perms)) {
                            openCamera();
                        } else {
                            EasyPermissions.requestPermissions((Activity) context, getString(R.string.camera_write), PERMISSION_REQUEST_CODE, perms);
                        }
                    }
                }))
                .addItem(new PopupItem(getResources().getString(R.string.pop_album), PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
                    @Override
                    @AfterPermissionGranted(PERMISSION_REQUEST_CODE)
                    @SuppressLint("NewApi")
                    public void onItemClick() {
                        String[] perms = {"android.permission.READ_EXTERNAL_STORAGE"};

                        if (EasyPermissions.hasPermissions(context, perms)) {

                            // ACTION_PICK on the external image collection, wrapped in a chooser.
                            // The result arrives with request code 2 and carries the picked
                            // image's URI in its data.
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            startActivityForResult(
                                    Intent.createChooser(intent, "选择图片"),
                                    2);
                        } else {
                            /**
                             * 申请授权，申请之后回调onPermissionsGranted(int, List)或 onPermissionsDenied(int, List)。
                             * 参数：
                             * 1. Context（Activity或Fragment）
                             * 2.对话框模式下提示消息
                             * 3.权限请求码
                             * 4.请求的权限（一个或者多个）
                             */
                            EasyPermissions.requestPermissions((Activity) context, getString(R.string.camera_write), PERMISSION_REQUEST_CODE, perms);
                        }
                    }
                }))
                .addItem(new PopupItem(getResources().getString(R.string.pop_cancle), PopupItem.ItemStyle.Cancel))
                .build()
                .show();
    }

    /*
    * 编辑照片/删除照片
    */
    public void Popwindow(View view) {
        // Same camera and album items as Popwindows plus a delete item, shown once a new photo
        // exists.
        new PopupBuilder.Builder(this)
                .setStyle(PopupBuilder.PopupStyle.PopUp)
                .addItem(new PopupItem(getResources().getString(R.string.pop_takePhoto), PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
                    @Override
                    @AfterPermissionGranted(PERMISSION_REQUEST_CODE)
                    public void onItemClick() {
                        String[] perms = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};
                        if (EasyPermissions.hasPermissions(context, perms)) {
                                openCamera();
                        } else {
                            EasyPermissions.requestPermissions((Activity) context, getString(R.string.camera_write), PERMISSION_REQUEST_CODE, perms);
                        }
                    }
                }))
                .addItem(new PopupItem(getResources().getString(R.string.pop_album), PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
                    @Override
                    @AfterPermissionGranted(PERMISSION_REQUEST_CODE)
                    @SuppressLint("NewApi")
                    public void onItemClick() {
                        String[] perms = {"android.permission.READ_EXTERNAL_STORAGE"};

                        if (EasyPermissions.hasPermissions(context, perms)) {

                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            startActivityForResult(
                                    Intent.createChooser(intent, "选择图片"),
                                    2);
                        } else {
                            /**
                             * 申请授权，申请之后回调onPermissionsGranted(int, List)或 onPermissionsDenied(int, List)。
                             * 参数：
                             * 1. Context（Activity或Fragment）
                             * 2.对话框模式下提示消息
                             * 3.权限请求码
                             * 4.请求的权限（一个或者多个）
                             */
                            EasyPermissions.requestPermissions((Activity) context, getString(R.string.camera_write), PERMISSION_REQUEST_CODE, perms);
                        }
                    }
                }))
                .addItem(new PopupItem(getResources().getString(R.string.delete), PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
                    @Override
                    public void onItemClick() {
                        // Deletes using the week and year this screen currently holds.
                        deleteRecipe(weekIndex, year);
                    }
                }))
                .addItem(new PopupItem(getResources().getString(R.string.pop_cancle), PopupItem.ItemStyle.Cancel))
                .build()
                .show();
    }

    /**
     * Sends the week request for the given week and year on a RequestTask. When checkStatus passes
     * it toasts, posts the refresh MessageEvent and closes the screen; otherwise it only toasts.
     * The parameters shadow the fields with the same names.
     */
    private void deleteRecipe(Integer weekIndex,Integer year) {
        new RequestTask(context, new WeekOrderRequest(userId,
                schoolId,
                platformCode, weekIndex, year, token, dateStamp, serialNumber),
                new HttpRequestThread.ResultCallback<String>() {
                    @Override
                    public void accept(String responseString) {
                        // Parsing and the status check happen inside the callback. An exception
                        // there is printed and leaves the screen open.
                        Map map = JsonUtils.fromJsonWithClassDefault(responseString, Map.class);
                        try {
                            if (HttpApi.checkStatus(map)) {
                                ToastUtils.showLong(context, "删除图片菜品成功");
                                EventBusUtils.postSticky(new MessageEvent("refresh.EverdayRecipeActivity"));
                                finish();
                            } else {
                                ToastUtils.showLong(context, "删除图片菜品失败");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },true).start();
    }

    /**
     * 调用动态权限申请回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only logs the request code and how many permissions were granted.
        Log.d(TAG, "授权成功:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(TAG, "授权失败:" + requestCode + ":" + perms.size());

        /**
         * 若有权限被永久拒绝（勾选了“Never Ask Again”），
         * 弹出对话框引导用户去应用设置
         */
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // The settings screen returns to onActivityResult with DEFAULT_SETTINGS_REQ_CODE,
            // where a toast is shown.
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    /*
    * 打开相机
    */
    @SuppressLint("NewApi")
    public void openCamera() {
        // The authority string must match a FileProvider declared for the app, or getUriForFile
        // throws IllegalArgumentException.
        cameraPhotoUri = FileProvider.getUriForFile(context, "com.zalveno.ztteacher.fileprovider",
                cameraPhotoFile);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app needs write access to the content URI. Below API 16 Intent has no
        // setClipData, so write permission is granted to every app that can handle the capture
        // intent; on 16 to 20 the URI goes into ClipData along with the grant flag; on 21 and
        // later only the flag is added.
        if (Build.VERSION.SDK_INT < 21) {
            if (Build.VERSION.SDK_INT < 16) {
                List<ResolveInfo> resInfoList = getPackageManager()
                        .queryIntentActivities(intent,
                                PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, cameraPhotoUri,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            } else {
                ClipData clip = ClipData.newUri(getContentResolver(), "A photo",
                        cameraPhotoUri);
                intent.setClipData(clip);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } else {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        // EXTRA_OUTPUT makes the camera write the full photo to cameraPhotoFile. onActivityResult
        // then reads that file rather than the result data.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);
        startActivityForResult(intent, cameraRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled results skip every branch, including the call to super, except the return
        // from app settings.
        if (resultCode != RESULT_CANCELED || requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            switch (requestCode) {
                // For the camera the result intent is not used; the saved file is cropped through
                // its file URI.
                case cameraRequestCode:
                    cropImage(getCameraFileUri(), CROP_SIZE);
                    break;
                // For the album the picked image's URI comes in data, and a null data skips
                // cropping.
                case albumRequestCode:
                    if (data != null) {
                        cropImage(data.getData(), CROP_SIZE);
                    }
                    break;
                // For the crop the square is read back from cropPhotoFile, since return-data was
                // false. It is then shown as the cover and marked as new so Send and copy will
                // upload it.
                case cropRequestCode:
                    if (data != null) {
                        try {
                            hasNewPhoto = true;
                            Uri photoUri = Uri.fromFile(cropPhotoFile);
                            // Decodes the whole file on the main thread. A failure is printed and
                            // the cover keeps its previous image.
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoUri);
                            coverImage.setImageBitmap(bitmap);
                            coverImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE:
                    if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
                        Toast.makeText(this, R.string.returned_from_app_settings_to_activity, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            // super runs after the switch, and only for results that passed the check above.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @SuppressLint("NewApi")
    private void cropImage(Uri uri, int outputSize) {
        // Implicit intent for the crop action. If no installed app handles it,
        // startActivityForResult throws ActivityNotFoundException.
        Intent intent = new Intent("com.android.camera.action.CROP");
        // On M and later a file-scheme URI is swapped for the FileProvider URI of cameraPhotoFile
        // with read access, so the crop app reads through the provider. The swap always points at
        // cameraPhotoFile, and content URIs from the album skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && uri.getScheme() != null
                && uri.getScheme().startsWith("file")) {
            uri = FileProvider.getUriForFile(
                    context,
                    "com.zalveno.ztteacher.fileprovider", cameraPhotoFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // 1:1 aspect with an output of CROP_SIZE by CROP_SIZE, which is 500 by 500 pixels.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputSize);
        intent.putExtra("outputY", outputSize);
        intent.putExtra("scale", true);
        // return-data false keeps the bitmap out of the result intent. The crop is written as JPEG
        // to cropFileUri instead, and onActivityResult reads it from there.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropFileUri());
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);

        startActivityForResult(intent, cropRequestCode);
    }

    /**
     * File URIs for the two fixed paths: this one feeds cropImage after a capture, and cropFileUri
     * names the crop output.
     */
    private Uri getCameraFileUri() {
        return Uri.fromFile(cameraPhotoFile);
    }

    private Uri cropFileUri() {
        return Uri.fromFile(cropPhotoFile);
    }

    private String photoFileName() {
        return "recipecover.jpg";
    }

    private String cropFileName() {
        return "recipecovercrop.jpg";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the two registrations made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sendPhotoReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sendRecipeReceiver);
    }

    /**
     * Keeps the weekday strip in step with the pager. For each newly selected page it builds a
     * translation from the old page's cell offset to the new one's, highlights the new cell,
     * resets the other six, and then records the page.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        @SuppressLint("ResourceAsColor")
        @Override
        public void onPageSelected(int index) {

            TranslateAnimation animation = null;

            // Each case takes its start x from currentPage's cell and its end x from index's cell.
            // For example, on a 1080-pixel screen, moving from Tuesday (page 1) to Friday (page 4)
            // builds a translation from 154 to 616.
            switch (index) {
                case 0:
                    if (currentPage == 1) { //从星期二切换过来
                        animation = new TranslateAnimation(dayWidth, 0, 0, 0);
                    }
                    if (currentPage == 2) { //从星期三切换过来
                        animation = new TranslateAnimation(twoDaysOffset, 0, 0, 0);
                    }
                    if (currentPage == 3) { //从星期四切换过来
                        animation = new TranslateAnimation(threeDaysOffset, 0, 0, 0);
                    }
                    if (currentPage == 4) { //从星期五切换过来
                        animation = new TranslateAnimation(fourDaysOffset, 0, 0, 0);
                    }
                    if (currentPage == 5) { //从星期六切换过来
                        animation = new TranslateAnimation(fiveDaysOffset, 0, 0, 0);
                    }
                    if (currentPage == 6) { //从星期日切换过来
                        animation = new TranslateAnimation(sixDaysOffset, 0, 0, 0);
                    }

                    // The selected cell gets the highlight background and white text. Every other
                    // cell gets background 0, which clears it, and the content_text colour.
                    mondayLayout.setBackgroundResource(R.drawable.calendar_selector_background);

                    tuesdayLayout.setBackgroundResource(0);
                    wednesdayLayout.setBackgroundResource(0);
                    thursdayLayout.setBackgroundResource(0);
                    fridayLayout.setBackgroundResource(0);
                    saturdayLayout.setBackgroundResource(0);
                    sundayLayout.setBackgroundResource(0);

                    //文字颜色变化
                    dateOneText.setTextColor(getResources().getColor(R.color.white));
                    mondayText.setTextColor(getResources().getColor(R.color.white));

                    dateTwoText.setTextColor(getResources().getColor(R.color.content_text));
                    tuesdayText.setTextColor(getResources().getColor(R.color.content_text));
                    dateThreeText.setTextColor(getResources().getColor(R.color.content_text));
                    wednesdayText.setTextColor(getResources().getColor(R.color.content_text));
                    dateFourText.setTextColor(getResources().getColor(R.color.content_text));
                    thursdayText.setTextColor(getResources().getColor(R.color.content_text));
                    dateFiveText.setTextColor(getResources().getColor(R.color.content_text));
                    fridayText.setTextColor(getResources().getColor(R.color.content_text));
                    dateSixText.setTextColor(getResources().getColor(R.color.content_text));
                    saturdayText.setTextColor(getResources().getColor(R.color.content_text));
                    dateSevenText.setTextColor(getResources().getColor(R.color.content_text));
                    sundayText.setTextColor(getResources().getColor(R.color.content_text));

                    break;
                // Tuesday ends one cell in at dayWidth. Coming from Sunday on a 1080-pixel screen,
                // that is 924 to 154.
                case 1:
                    if (currentPage == 0) { //从星期一切换过来
                        animation = new TranslateAnimation(0, dayWidth, 0, 0);
                    }
                    if (currentPage == 2) { //从星期三切换过来
                        animation = new TranslateAnimation(twoDaysOffset, dayWidth, 0, 0);
                    }
                    if (currentPage == 3) { //从星期四切换过来
                        animation = new TranslateAnimation(threeDaysOffset, dayWidth, 0, 0);
                    }
                    if (currentPage == 4) { //从星期五切换过来
                        animation = new TranslateAnimation(fourDaysOffset, dayWidth, 0, 0);
                    }
                    if (currentPage == 5) { //从星期六切换过来
                        animation = new TranslateAnimation(fiveDaysOffset, dayWidth, 0, 0);
                    }
                    if (currentPage == 6) { //从星期日切换过来
                        animation = new TranslateAnimation(sixDaysOffset, dayWidth, 0, 0);
                    }

                    mondayLayout.setBackgroundResource(0);
                    tuesdayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
                    wednesdayLayout.setBackgroundResource(0);
                    thursdayLayout.setBackgroundResource(0);
                    fridayLayout.setBackgroundResource(0);
                    saturdayLayout.setBackgroundResource(0);
                    sundayLayout.setBackgroundResource(0);

                    //文字颜色变化
                    dateOneText.setTextColor(getResources().getColor(R.color.content_text));
                    mondayText.setTextColor(getResources().getColor(R.color.content_text));

                    dateTwoText.setTextColor(getResources().getColor(R.color.white));
                    tuesdayText.setTextColor(getResources().getColor(R.color.white));

                    dateThreeText.setTextColor(getResources().getColor(R.color.content_text));
                    wednesdayText.setTextColor(getResources().getColor(R.color.content_text));
                    dateFourText.setTextColor(getResources().getColor(R.color.content_text));
                    thursdayText.setTextColor(getResources().getColor(R.color.content_text));
                    dateFiveText.setTextColor(getResources().getColor(R.color.content_text));
                    fridayText.setTextColor(getResources().getColor(R.color.content_text));
                    dateSixText.setTextColor(getResources().getColor(R.color.content_text));
                    saturdayText.setTextColor(getResources().getColor(R.color.content_text));
                    dateSevenText.setTextColor(getResources().getColor(R.color.content_text));
                    sundayText.setTextColor(getResources().getColor(R.color.content_text));
                    break;
                // Wednesday ends at twoDaysOffset, which is 308 on a 1080-pixel screen.
                case 2:
                    if (currentPage == 0) { //从星期一切换过来
                        animation = new TranslateAnimation(0, twoDaysOffset, 0, 0);
                    }
                    if (currentPage == 1) { //从星期二切换过来
                        animation = new TranslateAnimation(dayWidth, twoDaysOffset, 0, 0);
                    }
                    if (currentPage == 3) { //从星期四切换过来
                        animation = new TranslateAnimation(threeDaysOffset, twoDaysOffset, 0, 0);
                    }
                    if (currentPage == 4) { //从星期五切换过来
                        animation = new TranslateAnimation(fourDaysOffset, twoDaysOffset, 0, 0);
                    }
                    if (currentPage == 5) { //从星期六切换过来
                        animation = new TranslateAnimation(fiveDaysOffset, twoDaysOffset, 0, 0);
                    }
                    if (currentPage == 6) { //从星期日切换过来
                        animation = new TranslateAnimation(sixDaysOffset, twoDaysOffset, 0, 0);
                    }

                    mondayLayout.setBackgroundResource(0);
                    tuesdayLayout.setBackgroundResource(0);
                    wednesdayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
                    thursdayLayout.setBackgroundResource(0);
                    fridayLayout.setBackgroundResource(0);
                    saturdayLayout.setBackgroundResource(0);
                    sundayLayout.setBackgroundResource(0);

                    //文字颜色变化
                    dateOneText.setTextColor(getResources().getColor(R.color.content_text));
                    mondayText.setTextColor(getResources().getColor(R.color.content_text));

                    dateTwoText.setTextColor(getResources().getColor(R.color.content_text));
                    tuesdayText.setTextColor(getResources().getColor(R.color.content_text));

                    dateThreeText.setTextColor(getResources().getColor(R.color.white));
                    wednesdayText.setTextColor(getResources().getColor(R.color.white));
                    dateFourText.setTextColor(getResources().getColor(R.color.content_text));
                    thursdayText.setTextColor(getResources().getColor(R.color.content_text));
                    dateFiveText.setTextColor(getResources().getColor(R.color.content_text));
                    fridayText.setTextColor(getResources().getColor(R.color.content_text));
                    dateSixText.setTextColor(getResources().getColor(R.color.content_text));
                    saturdayText.setTextColor(getResources().getColor(R.color.content_text));
                    dateSevenText.setTextColor(getResources().getColor(R.color.content_text));
                    sundayText.setTextColor(getResources().getColor(R.color.content_text));
                    break;
                // Thursday ends at threeDaysOffset, which is 462 on a 1080-pixel screen.
                case 3:
                    if (currentPage == 0) { //从星期一切换过来
                        animation = new TranslateAnimation(0, threeDaysOffset, 0, 0);
                    }
                    if (currentPage == 1) { //从星期二切换过来
                        animation = new TranslateAnimation(dayWidth, threeDaysOffset, 0, 0);
                    }
                    if (currentPage == 2) { //从星期三切换过来
                        animation = new TranslateAnimation(twoDaysOffset, threeDaysOffset, 0, 0);
                    }
                    if (currentPage == 4) { //从星期五切换过来
                        animation = new TranslateAnimation(fourDaysOffset, threeDaysOffset, 0, 0);
                    }
                    if (currentPage == 5) { //从星期六切换过来
                        animation = new TranslateAnimation(fiveDaysOffset, threeDaysOffset, 0, 0);
                    }
                    if (currentPage == 6) { //从星期日切换过来
                        animation = new TranslateAnimation(sixDaysOffset, threeDaysOffset, 0, 0);
                    }

                    mondayLayout.setBackgroundResource(0);
                    tuesdayLayout.setBackgroundResource(0);
                    wednesdayLayout.setBackgroundResource(0);
                    thursdayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
                    fridayLayout.setBackgroundResource(0);
                    saturdayLayout.setBackgroundResource(0);
                    sundayLayout.setBackgroundResource(0);

                    //文字颜色变化
                    dateOneText.setTextColor(getResources().getColor(R.color.content_text));
                    mondayText.setTextColor(getResources().getColor(R.color.content_text));

                    dateTwoText.setTextColor(getResources().getColor(R.color.content_text));
                    tuesdayText.setTextColor(getResources().getColor(R.color.content_text));

                    dateThreeText.setTextColor(getResources().getColor(R.color.content_text));
                    wednesdayText.setTextColor(getResources().getColor(R.color.content_text));
                    dateFourText.setTextColor(getResources().getColor(R.color.white));
                    thursdayText.setTextColor(getResources().getColor(R.color.white));
                    dateFiveText.setTextColor(getResources().getColor(R.color.content_text));
                    fridayText.setTextColor(getResources().getColor(R.color.content_text));
                    dateSixText.setTextColor(getResources().getColor(R.color.content_text));
                    saturdayText.setTextColor(getResources().getColor(R.color.content_text));
                    dateSevenText.setTextColor(getResources().getColor(R.color.content_text));
                    sundayText.setTextColor(getResources().getColor(R.color.content_text));
                    break;
                // Friday ends at fourDaysOffset, which is 616 on a 1080-pixel screen.
                case 4:
                    if (currentPage == 0) { //从星期一切换过来
                        animation = new TranslateAnimation(0, fourDaysOffset, 0, 0);
                    }
                    if (currentPage == 1) { //从星期二切换过来
                        animation = new TranslateAnimation(dayWidth, fourDaysOffset, 0, 0);
                    }
                    if (currentPage == 2) { //从星期三切换过来
                        animation = new TranslateAnimation(twoDaysOffset, fourDaysOffset, 0, 0);
                    }
                    if (currentPage == 3) { //从星期四切换过来
                        animation = new TranslateAnimation(threeDaysOffset, fourDaysOffset, 0, 0);
                    }

                    if (currentPage == 5) { //从星期六切换过来
                        animation = new TranslateAnimation(fiveDaysOffset, fourDaysOffset, 0, 0);
                    }
                    if (currentPage == 6) { //从星期日切换过来
                        animation = new TranslateAnimation(sixDaysOffset, fourDaysOffset, 0, 0);
                    }

                    mondayLayout.setBackgroundResource(0);
                    tuesdayLayout.setBackgroundResource(0);
                    wednesdayLayout.setBackgroundResource(0);
                    thursdayLayout.setBackgroundResource(0);
                    fridayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
                    saturdayLayout.setBackgroundResource(0);
                    sundayLayout.setBackgroundResource(0);

                    //文字颜色变化
                    dateOneText.setTextColor(getResources().getColor(R.color.content_text));
                    mondayText.setTextColor(getResources().getColor(R.color.content_text));

                    dateTwoText.setTextColor(getResources().getColor(R.color.content_text));
                    tuesdayText.setTextColor(getResources().getColor(R.color.content_text));

                    dateThreeText.setTextColor(getResources().getColor(R.color.content_text));
                    wednesdayText.setTextColor(getResources().getColor(R.color.content_text));
                    dateFourText.setTextColor(getResources().getColor(R.color.content_text));
                    thursdayText.setTextColor(getResources().getColor(R.color.content_text));
                    dateFiveText.setTextColor(getResources().getColor(R.color.white));
                    fridayText.setTextColor(getResources().getColor(R.color.white));
                    dateSixText.setTextColor(getResources().getColor(R.color.content_text));
                    saturdayText.setTextColor(getResources().getColor(R.color.content_text));
                    dateSevenText.setTextColor(getResources().getColor(R.color.content_text));
                    sundayText.setTextColor(getResources().getColor(R.color.content_text));
                    break;
                // Saturday ends at fiveDaysOffset, which is 770 on a 1080-pixel screen.
                case 5:
                    if (currentPage == 0) { //从星期一切换过来
                        animation = new TranslateAnimation(0, fiveDaysOffset, 0, 0);
                    }
                    if (currentPage == 1) { //从星期二切换过来
                        animation = new TranslateAnimation(dayWidth, fiveDaysOffset, 0, 0);
                    }
                    if (currentPage == 2) { //从星期三切换过来
                        animation = new TranslateAnimation(twoDaysOffset, fiveDaysOffset, 0, 0);
                    }
                    if (currentPage == 3) { //从星期四切换过来
                        animation = new TranslateAnimation(threeDaysOffset, fiveDaysOffset, 0, 0);
                    }

                    if (currentPage == 4) { //从星期五切换过来
                        animation = new TranslateAnimation(fourDaysOffset, fiveDaysOffset, 0, 0);
                    }
                    if (currentPage == 6) { //从星期日切换过来
                        animation = new TranslateAnimation(sixDaysOffset, fiveDaysOffset, 0, 0);
                    }

                    mondayLayout.setBackgroundResource(0);
                    tuesdayLayout.setBackgroundResource(0);
                    wednesdayLayout.setBackgroundResource(0);
                    thursdayLayout.setBackgroundResource(0);
                    fridayLayout.setBackgroundResource(0);
                    saturdayLayout.setBackgroundResource(R.drawable.calendar_selector_background);
                    sundayLayout.setBackgroundResource(0);

                    //文字颜色变化
                    dateOneText.setTextColor(getResources().getColor(R.color.content_text));
                    mondayText.setTextColor(getResources().getColor(R.color.content_text));

                    dateTwoText.setTextColor(getResources().getColor(R.color.content_text));
                    tuesdayText.setTextColor(getResources().getColor(R.color.content_text));

                    dateThreeText.setTextColor(getResources().getColor(R.color.content_text));
                    wednesdayText.setTextColor(getResources().getColor(R.color.content_text));
                    dateFourText.setTextColor(getResources().getColor(R.color.content_text));
                    thursdayText.setTextColor(getResources().getColor(R.color.content_text));
                    dateFiveText.setTextColor(getResources().getColor(R.color.content_text));
                    fridayText.setTextColor(getResources().getColor(R.color.content_text));
                    dateSixText.setTextColor(getResources().getColor(R.color.white));
                    saturdayText.setTextColor(getResources().getColor(R.color.white));
                    dateSevenText.setTextColor(getResources().getColor(R.color.content_text));
                    sundayText.setTextColor(getResources().getColor(R.color.content_text));
                    break;
                // Sunday ends at sixDaysOffset, the last cell, which is 924 on a 1080-pixel
                // screen.
                case 6:
                    if (currentPage == 0) { //从星期一切换过来
                        animation = new TranslateAnimation(0, sixDaysOffset, 0, 0);
                    }
                    if (currentPage == 1) { //从星期二切换过来
                        animation = new TranslateAnimation(dayWidth, sixDaysOffset, 0, 0);
                    }
                    if (currentPage == 2) { //从星期三切换过来
                        animation = new TranslateAnimation(twoDaysOffset, sixDaysOffset, 0, 0);
                    }
                    if (currentPage == 3) { //从星期四切换过来
                        animation = new TranslateAnimation(threeDaysOffset, sixDaysOffset, 0, 0);
                    }

                    if (currentPage == 4) { //从星期五切换过来
                        animation = new TranslateAnimation(fourDaysOffset, sixDaysOffset, 0, 0);
                    }
                    if (currentPage == 5) { //从星期六切换过来
                        animation = new TranslateAnimation(fiveDaysOffset, sixDaysOffset, 0, 0);
                    }

                    mondayLayout.setBackgroundResource(0);
                    tuesdayLayout.setBackgroundResource(0);
                    wednesdayLayout.setBackgroundResource(0);
                    thursdayLayout.setBackgroundResource(0);
                    fridayLayout.setBackgroundResource(0);
                    saturdayLayout.setBackgroundResource(0);
                    sundayLayout.setBackgroundResource(R.drawable.calendar_selector_background);

                    //文字颜色变化
                    dateOneText.setTextColor(getResources().getColor(R.color.content_text));
                    mondayText.setTextColor(getResources().getColor(R.color.content_text));

                    dateTwoText.setTextColor(getResources().getColor(R.color.content_text));
                    tuesdayText.setTextColor(getResources().getColor(R.color.content_text));

                    dateThreeText.setTextColor(getResources().getColor(R.color.content_text));
                    wednesdayText.setTextColor(getResources().getColor(R.color.content_text));
                    dateFourText.setTextColor(getResources().getColor(R.color.content_text));
                    thursdayText.setTextColor(getResources().getColor(R.color.content_text));
                    dateFiveText.setTextColor(getResources().getColor(R.color.content_text));
                    fridayText.setTextColor(getResources().getColor(R.color.content_text));
                    dateSixText.setTextColor(getResources().getColor(R.color.content_text));
                    saturdayText.setTextColor(getResources().getColor(R.color.content_text));
                    dateSevenText.setTextColor(getResources().getColor(R.color.white));
                    sundayText.setTextColor(getResources().getColor(R.color.white));
                    break;
            }
            // Recorded only after the switch, so the cases above still see the previous page.
            currentPage = index;//记录之前滑动到的页

            animation.setDuration(0);//设置动画持续时间
            animation.setFillAfter(true);//动画终止时停留在最后一帧，不然会回滚
        }

        /**
         * Scroll progress and scroll state changes are ignored; only the final selection updates
         * the strip.
         */
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    }

    /**
     * Binds one weekday cell to its page index. The strip itself is repainted by
     * PageChangeListener when the page actually changes.
     */
    public class DayClickListener implements View.OnClickListener {
        private int dayIndex = 0;

        public DayClickListener(int day) {
            this.dayIndex = day;
        }

        @Override
        public void onClick(View v) {
            viewPager.setCurrentItem(dayIndex);
        }
    }

    /**
     * Uploads cropPhotoFile and, if the upload succeeds, publishes its URL as the first day's
     * mdata for this week. It returns the publish response, or null when the upload fails or
     * anything throws.
     */
    class RecipeUploadTask extends AsyncTask<Void, Void, String> {

        private String uploadResult;

        @Override
        protected String doInBackground(Void... params) {

            try {
                // One-element arrays carry the callback's results out, because the anonymous
                // callback can only capture effectively final locals. countDown happens before
                // await returns, so the writes are visible to this thread.
                final UploadHelper uploadHelper = new UploadHelper(context);
                final  boolean[] success = new boolean[1];
                final String[] attachmentID = new String[1];
                final String[] attachmentURL = new String[1];
                final CountDownLatch countDownLatch = new CountDownLatch(1);
                // The latch is released only by onUploaded, and await has no timeout, so this
                // background thread moves on only once the helper calls back.
                uploadHelper.uploadPhoto(cropPhotoFile, "cookbook", "1",
                        new UploadHelper.UploadCallback() {
                            @Override
                            public void onUploaded(String url, Boolean uploadSuccess, int id) {
                                attachmentURL[0] = url;
                                attachmentID[0] = id + "";
                                success[0] = uploadSuccess;

                                countDownLatch.countDown();
                            }
                        });
                countDownLatch.await();
                // A failed upload skips publishing, so uploadResult stays null and onPostExecute
                // shows the failure toast.
                if (success[0]) {
                    // Stored in the field rather than a local, because sendPhotoReceiver
                    // republishes this same list for the next week.
                    photoList = new ArrayList<>();
                    Map map = new HashMap();
                    map.put("sType","1");
                    map.put("attachmentID",attachmentID[0] );
                    map.put("attachmentUrl", attachmentURL[0] );
                    photoList.add(map);

                    List<Map> updateWeekData = new ArrayList<>();
                    Map map1 = new HashMap();
                    // The date comes from the first day of weekData, which some copy branches set
                    // just before starting this task.
                    map1.put("date", weekData.get(0).get("date")+ "");
                    map1.put("week", "1");
                    map1.put("mdata", photoList);
                    updateWeekData.add(map1);

                    // HttpApi.execute returns the response string directly, and the call runs here
                    // on the task's background thread.
                    uploadResult = HttpApi.execute(new PublishCookbookRequest(userId, schoolId,
                            platformCode, recipeType, weekIndex, year, token, dateStamp, updateWeekData, serialNumber));
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including an interrupt while waiting on the latch, yields null
                // and the generic failure toast.
                return null;
            }

            return uploadResult;
        }

        /**
         * Runs on the main thread before doInBackground. Because the dialog is not cancelable,
         * back presses do not close it while the upload runs.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //直接显示模式窗口
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("正在上传食谱...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is dismissed first, so every outcome below leaves it closed.
            progressDialog.dismiss();

            // null means the upload failed or something threw, and the literal timeout string gets
            // its own message. Any other result is parsed as the publish response.
            if (result == null) {
                ToastUtils.showLong(context, "编辑食谱失败!");
            } else if (result.equals("timeout")) {
                ToastUtils.showLong(context, "上传食谱图片超时!");
            } else {
                Map map = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                try {
                    // On success the cache is cleared, the photo is marked as published, a copy
                    // broadcast is sent if one was requested, the refresh event is posted, and the
                    // screen closes.
                    if (HttpApi.checkStatus(map)) {
                        ToastUtils.showLong(context, "编辑食谱成功");
                        CacheUtil.clear();
                        hasNewPhoto = false;

                        // When a copy was confirmed, sendPhotoReceiver in this same activity
                        // handles this action and publishes photoList for the next week.
                        if (broadcastUpdate) {
                            Intent intent = new Intent();
                            intent.setAction("sendRecipePhoto.activity.updateRecipeActivity");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }

                        EventBusUtils.postSticky(new MessageEvent("refresh.EverdayRecipeActivity"));

                        finish();

                    } else {
                        ToastUtils.showLong(context, "编辑食谱失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Serves the prebuilt fragments list. Page position equals list index, so Monday is 0 and
     * Sunday is 6.
     */
    private class WeekPagerAdapter extends FragmentPagerAdapter {

        public WeekPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

    /**
     * Second step of a picture copy, run after RecipeUploadTask succeeded. It re-dates the first
     * day to next week's Monday and publishes photoList for weekIndex + 1, closing the screen when
     * checkStatus passes.
     */
    private BroadcastReceiver sendPhotoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Cleared first, so a later save from this screen does not start another copy
                // broadcast.
                broadcastUpdate = false;

                weekData.get(0).put("date", dateFormat.format(DateUtil.getMondayOfWeek(year, weekIndex+1)));

                List<Map> updateWeekData = new ArrayList<>();
                Map map1 = new HashMap();
                map1.put("date", weekData.get(0).get("date") + "");
                map1.put("week", "1");
                map1.put("mdata", photoList);
                updateWeekData.add(map1);

                // The field itself is advanced before the request is built, so the request and any
                // later use of weekIndex see next week.
                weekIndex = weekIndex + 1;
                new RequestTask(UpdateRecipeActivity.this.context, new PublishCookbookRequest(userId, schoolId,
                        platformCode, recipeType, weekIndex, year, token, dateStamp, updateWeekData, serialNumber),
                        new HttpRequestThread.ResultCallback<String>() {
                            @Override
                            public void accept(String responseString) {
                                // Only a passing status closes the screen. A failed response
                                // leaves it open with no message, and an exception while building
                                // the request is printed.
                                if (HttpApi.checkStatus(JsonUtils.fromJsonWithClassDefault(responseString, Map.class))) {
                                    finish();
                                }
                            }
                        }).start();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Second step of a text copy. It moves all seven days of weekData to next week's dates, Monday
     * at index 0 through Sunday at index 6, advances weekIndex, and publishes the whole list.
     * weekData must hold at least seven days, or a get throws and the exception is printed before
     * any request is sent.
     */
    private BroadcastReceiver sendRecipeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                broadcastUpdate = false;
                // Example: if weekIndex is 10, index 0 gets the Monday of week 11 as yyyy-MM-dd,
                // and the request below is sent with weekIndex 11.
                weekData.get(0).put("date", dateFormat.format(DateUtil.getMondayOfWeek(year, weekIndex+1)));
                weekData.get(1).put("date", dateFormat.format(DateUtil.getTuesdayOfWeek(year, weekIndex+1)));
                weekData.get(2).put("date", dateFormat.format(DateUtil.getWednesdayOfWeek(year, weekIndex+1)));
                weekData.get(3).put("date", dateFormat.format(DateUtil.getThursdayOfWeek(year, weekIndex+1)));
                weekData.get(4).put("date", dateFormat.format(DateUtil.getFridayOfWeek(year, weekIndex+1)));
                weekData.get(5).put("date", dateFormat.format(DateUtil.getSaturdayOfWeek(year, weekIndex+1)));
                weekData.get(6).put("date", dateFormat.format(DateUtil.getSundayOfWeek(year, weekIndex+1)));

                // Incremented only after the dates were computed from weekIndex + 1, so the dates
                // and the request agree on the same next week.
                weekIndex = weekIndex + 1;
                    new RequestTask(UpdateRecipeActivity.this.context, new PublishCookbookMealsRequest(userId, schoolId,
                            platformCode, recipeType, weekIndex, year, token, dateStamp, weekData, serialNumber),
                            new HttpRequestThread.ResultCallback<String>() {
                                @Override
                                public void accept(String responseString) {
                                    if (HttpApi.checkStatus(JsonUtils.fromJsonWithClassDefault(responseString, Map.class))) {
                                        finish();
                                    }
                                }
                            }).start();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Publishes the whole weekData list for the current week and type. When checkStatus passes it
     * toasts, sends the text copy broadcast if broadcastUpdate is set, posts the refresh event and
     * closes the screen; otherwise it only toasts failure.
     */
    private void saveRecipe() {
        new RequestTask(context, new PublishCookbookMealsRequest(userId, schoolId,
                platformCode, recipeType, weekIndex, year, token, dateStamp, weekData, serialNumber),
                new HttpRequestThread.ResultCallback<String>() {
                    @Override
                    public void accept(String responseString) {
                        if (HttpApi.checkStatus(JsonUtils.fromJsonWithClassDefault(responseString, Map.class))) {
                            ToastUtils.showLong(context, "编辑食谱成功！");

                            // sendRecipeReceiver, registered in onCreate, handles this action and
                            // publishes the same days for the next week.
                            if (broadcastUpdate) {
                                Intent intent = new Intent();
                                intent.setAction("sendRecipe.activity.updateRecipeActivity");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                            EventBusUtils.postSticky(new MessageEvent("refresh.EverdayRecipeActivity"));

                            finish();
                        } else {
                            ToastUtils.showLong(context, "编辑食谱失败！");
                        }

                    }
                }).start();
    }

    /**
     * Copies an existing cover to the next week without uploading anything. It wraps the first
     * day's date and mdata in a single-day payload, publishes it with weekIndex + 1, and only
     * toasts the outcome without closing the screen.
     */
    private void copyToNextWeek() {
        List<Map> updateWeekData = new ArrayList<>();
        Map map = new HashMap();
        // The caller sets this date to next week's Monday first, so the payload date and the week
        // number match.
        map.put("date", weekData.get(0).get("date") + "");
        map.put("week", "1");
        // The existing mdata list object is reused as it is, not rebuilt from photoList, since no
        // new upload happened.
        map.put("mdata", weekData.get(0).get("mdata"));
        updateWeekData.add(map);

        // The screen stays on its week: a later send or delete still targets the week it shows.
        new RequestTask(context, new PublishCookbookRequest(userId, schoolId,
                platformCode, recipeType, weekIndex + 1, year, token, dateStamp, updateWeekData, serialNumber),
                new HttpRequestThread.ResultCallback<String>() {
                    @Override
                    public void accept(String responseString) {
                        if (HttpApi.checkStatus(JsonUtils.fromJsonWithClassDefault(responseString, Map.class))) {
                            ToastUtils.showLong(context, "复制食谱成功！");
                        } else {
                            ToastUtils.showLong(context, "复制食谱失败！");
                        }

                    }
                }).start();
    }

}
