/*
 * Composes and publishes a school homework post made of a title, body text, a list of photos and
 * videos, and options for album, pin-to-top time and a text-only message for feature-phone
 * parents. The media list lives in static BitmapUtil collections, which this fragment, its
 * HomeworkPhotoAdapter and the picker and cover screens all read and change. Other screens drive
 * this fragment through broadcasts: to add or replace an item at an index, to pick the cover
 * index, and to publish. Lifecycle order matters: onAttach caches the activity, onCreate builds
 * the preferences helper, onViewCreated wires the views and registers five receivers, and
 * onActivityCreated loads identity and class data. On publish, PublishTask uploads the media,
 * waits for the upload callback, posts the request, and on success clears the shared state and
 * finishes the activity; onDestroyView clears the same state and unregisters the receivers.
 */
package com.zalveno.ztteacher.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.CommonHomeWorkCoverActivity;
import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.activity.PhotoListActivity;
import com.zalveno.ztteacher.activity.VideoListActivity;
import com.zalveno.ztteacher.adapter.HomeworkPhotoAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.model.InfoBean;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.request.PublishPostRequest;
import com.zalveno.ztteacher.popwindow.PopupBuilder;
import com.zalveno.ztteacher.popwindow.PopupItem;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.util.Compat;
import com.zalveno.ztteacher.util.BitmapUtils;
import com.zalveno.ztteacher.util.CacheUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.PreferenceHelper;
import com.zalveno.ztteacher.util.SwitchView;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.util.UploadHelper;
import com.zalveno.ztteacher.videorecording.CommonNewsVideoActivity;
import com.zalveno.ztteacher.view.ParentListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import mabeijianxi.camera.MediaRecorderActivity;
import mabeijianxi.camera.model.AutoVBRMode;
import mabeijianxi.camera.model.MediaRecorderConfig;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 普通校园作业
 */
public class CommonHomeWorkFragment extends Fragment implements OnClickListener, EasyPermissions.PermissionCallbacks {

    /**
     * Tag for the permission-result log lines.
     */
    public static final String LOG_TAG = "CommonHomeWorkFragment";

    /**
     * Cached in onAttach and used throughout in place of getActivity(), including inside the
     * receivers and PublishTask.
     */
    protected Activity activity;
    private static final int REQUEST_PERMISSIONS = 122;
    /**
     * Built in onCreate from the cached activity and read in onActivityCreated, so it is null
     * before onCreate runs.
     */
    protected PreferenceHelper preferences;

    /**
     * Length cap for both the homework body and the feature-phone text; each counter shows the
     * current length over this cap.
     */
    private int contentMaxLength = 1800;
    /**
     * Checked only when the publish broadcast arrives, against the trimmed title; typing past it
     * is not blocked.
     */
    private int titleMaxLength = 100;
    private EditText titleEdit;
    private EditText contentEdit;
    private TextView contentCountText;
    private InputMethodManager inputMethodManager;

    private ParentListView galleryList;
    private HomeworkPhotoAdapter photoAdapter;
    /**
     * Raw image bytes filled by the request-code-0 and album branches of onActivityResult.
     */
    private byte[] imageBytes;
    /**
     * Small preview bitmap decoded from the same results as imageBytes.
     */
    private Bitmap thumbnail;
    /**
     * Request code used for the PhotoListActivity picker.
     */
    private static final int REQUEST_ALBUM = 1;
    /**
     * Request code for the system camera capture started in launchCamera.
     */
    private static final int REQUEST_CAPTURE = 2;
    /**
     * Request code for the VideoListActivity picker opened from MediaPickerPopup.
     */
    private static final int REQUEST_VIDEO = 3;

    private Button addButton;
    private Button addSecondButton;
    private Button updateCoverButton;

    private Uri imageUri;

    /**
     * Teacher id read from preferences and sent with the publish request.
     */
    private String teacherId;
    private String appType;
    private String schoolId;
    /**
     * Created anew in each PublishTask.onPreExecute and dismissed in onPostExecute.
     */
    private ProgressDialog progressDialog;
    /**
     * sessionKey and signature are both filled by HashToken.getToken() calls in onActivityCreated
     * and sent with the publish request.
     */
    private String sessionKey;
    private String signature;

    //校园作业选项
    private Button submitButton;
    /**
     * Album option; its listener sets albumFlag to 1 or 0.
     */
    private SwitchView albumSwitch;
    /**
     * Pin-to-top option; turning it on opens the time picker instead of switching directly.
     */
    private SwitchView topSwitch;
    /**
     * Shows the chosen pin time; PublishTask reads its text as the publish time when topFlag is 1.
     */
    private TextView publishTimeView;

    //功能机设置
    private String publishTime;
    /**
     * URL of the cover attachment, chosen in PublishTask from the upload results at
     * BitmapUtil.selectedPosition.
     */
    private String attachmentUrl;
    /**
     * Container for the feature-phone text; it is visible only while functionSwitch is on.
     */
    private RelativeLayout functionContainer;
    private EditText functionContent;
    private TextView functionCountView;
    private SwitchView functionSwitch;

    private String mobileSerialNumber;
    /**
     * The classID of the class-list entry at the stored classTag index, set in onActivityCreated.
     */
    private String classId;
    private final int maxPhotoCount = 200;
    private final int defaultLimit = 100;
    private boolean initialFlag = true;
    /**
     * Set in onActivityCreated to the current time in formatDate's pattern.
     */
    private String publishDate = "";
    /**
     * Cover position from coverIndexReceiver; the same value is copied into
     * BitmapUtil.selectedPosition, which PublishTask actually reads.
     */
    private int coverIndex = 0;
    /**
     * Reassigned in onActivityCreated to MainActivity.classList, so it holds class maps with a
     * classID key rather than photos.
     */
    private List<Map> photoList = new ArrayList<>();

    /**
     * 1 only after a pin time is chosen in the picker; the top switch's off handler resets it to
     * 0.
     */
    private Integer topFlag = 0;
    /**
     * Starts at 2 and becomes 1 or 0 only once the album switch is toggled, so an untouched switch
     * sends 2.
     */
    private Integer albumFlag = 2;
    /**
     * Never changed here, so every request sends type 1.
     */
    private Integer typeFlag = 1;
    /**
     * 1 while the feature-phone switch is on; publish then requires non-empty feature-phone text.
     */
    private Integer functionFlag = 0;

    public CommonHomeWorkFragment() {
        super();
    }

    /**
     * The Activity overload keeps the activity reference available before onCreate, which needs it
     * for PreferenceHelper.
     */
    @SuppressLint("NewApi")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_common_news, container, false);
    }

    /**
     * Runs again when returning from the picker, cover and recorder screens, so the adapter is
     * refreshed from the shared static lists first. With at least one image path, the cover and
     * second add buttons show and the first add button hides; with none, it is the other way
     * round.
     */
    @Override
    public void onResume() {
        super.onResume();
        photoAdapter.refresh();
        photoAdapter.notifyDataSetChanged();
        if (BitmapUtil.imagePaths.size() > 0){
            updateCoverButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
            addSecondButton.setVisibility(View.VISIBLE);
        }  else{
            updateCoverButton.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
            addSecondButton.setVisibility(View.GONE);
        }
    }

    /**
     * Preferences must exist before onActivityCreated reads identity and class data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = new PreferenceHelper(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Binds every view and its listeners, and registers the broadcast receivers that other screens
     * use to drive this fragment.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //新闻标题
        titleEdit = (EditText) view.findViewById(R.id.et_news_title);
        titleEdit.setHint(R.string.homework_title);
        //新闻内容
        contentEdit = (EditText) view.findViewById(R.id.et_news_content);
        contentEdit.setHint(R.string.homework_content);
        contentCountText = (TextView) view.findViewById(R.id.tv_news_content_num);
        // Keeps the character counter current and trims input that goes past contentMaxLength.
        contentEdit.addTextChangedListener(contentWatcher);
        //输入法
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //图片视频列表
        galleryList = (ParentListView) view.findViewById(R.id.news_gallary_list);
        galleryList.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Reuses an existing adapter if the fragment instance outlives its view, so the list
        // adapter is not rebuilt.
        if(photoAdapter == null) {
            photoAdapter = new HomeworkPhotoAdapter(activity);
        }
        galleryList.setAdapter(photoAdapter);

        addButton = (Button) view.findViewById(R.id.add);
        addButton.setOnClickListener(this);
        addSecondButton = (Button) view.findViewById(R.id.add_second);
        addSecondButton.setOnClickListener(this);
        updateCoverButton = (Button) view.findViewById(R.id.update_cover);
        updateCoverButton.setOnClickListener(this);
        //相册切换
        albumSwitch = (SwitchView) view.findViewById(R.id.switch_tuji);
        // The listener must call toggleSwitch itself to change the visible state; the flag follows
        // the switch, 1 when on and 0 when off.
        albumSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                albumSwitch.toggleSwitch(true);
                albumFlag = 1;
            }

            @Override
            public void toggleToOff(SwitchView view) {
                albumSwitch.toggleSwitch(false);
                albumFlag = 0;
            }
        });
        //置顶时间
        publishTimeView = (TextView) view.findViewById(R.id.tv_top_time);
        publishTimeView.setOnClickListener(this);
        topSwitch = (SwitchView) view.findViewById(R.id.switch_zhiding);
        // Turning the switch on only opens the picker. The switch is set on, and topFlag set to 1,
        // in the picker's select callback, so cancelling the picker leaves the switch off.
        topSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                showTimePicker();
            }

            @Override
            public void toggleToOff(SwitchView view) {
                topSwitch.toggleSwitch(false);
                topFlag = 0;
                // Clearing the text keeps the display in line with topFlag 0, which also makes
                // PublishTask send a null publish time.
                publishTimeView.setText("");
            }
        });

        functionContainer = (RelativeLayout) view.findViewById(R.id.rl_gongnengji_content);
        functionContent = (EditText) view.findViewById(R.id.et_gongnengji_content);
        functionCountView = (TextView) view.findViewById(R.id.tv_gongnengji_content_num);
        functionSwitch = (SwitchView) view.findViewById(R.id.switch_gongnengji);
        // On shows the feature-phone text area and attaches functionWatcher; off hides the area
        // and clears the flag, but keeps the typed text.
        functionSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                functionSwitch.toggleSwitch(true);
                functionFlag = 1;
                functionContainer.setVisibility(View.VISIBLE);
                functionContent.addTextChangedListener(functionWatcher);
            }

            @Override
            public void toggleToOff(SwitchView view) {
                functionSwitch.toggleSwitch(false);
                functionFlag = 0;
                functionContainer.setVisibility(View.GONE);
            }
        });

        submitButton = (Button) view.findViewById(R.id.submit);
        submitButton.setOnClickListener(this);

        //监听点击了添加照片按钮的广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("onclick.add.commonHomeWorkFragment");
        activity.registerReceiver(drawReceiver, intentFilter);

        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("update.cover.commonHomeWorkFragment");
        activity.registerReceiver(coverUpdateReceiver, intentFilter1);

        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("cover.index.commonHomeWorkFragment");
        activity.registerReceiver(coverIndexReceiver, intentFilter2);

        IntentFilter intentFilter3 = new IntentFilter();
        intentFilter3.addAction("publish.commonHomeWorkFragment");
        // The publish receiver goes through the Compat helper, while the other four use
        // activity.registerReceiver directly.
        Compat.registerAppReceiver(activity, publishReceiver, intentFilter3);

        IntentFilter intentFilter4 = new IntentFilter();
        intentFilter4.addAction("photo.update.commonHomeWorkFragment");
        activity.registerReceiver(photoUpdateReceiver, intentFilter4);
    }

    /**
     * 时间选择器
     */
    public void showTimePicker() {
        // The type array enables year, month, day, hour and minute and leaves out seconds,
        // matching formatDate's pattern. Outside taps do not cancel, and wheels loop.
        final TimePickerView tme = new TimePickerView.Builder(activity, new TimePickerView.OnTimeSelectListener() {

            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                String dateString = formatDate(date);
                publishTimeView.setText(dateString);
                topFlag = 1;
                topSwitch.toggleSwitch(true);
            }
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setCancelText("取消").setSubmitText("确定").setContentSize(16).setTitleSize(16).setTitleText("选择时间").setOutSideCancelable(false)
                .isCyclic(true).setTextColorCenter(Color.BLACK).setTitleColor(Color.BLACK)
                .setSubmitColor(getResources().getColor(R.color.pop_item_text_normal_color))
                .setCancelColor(getResources().getColor(R.color.pop_item_text_normal_color)).isCenterLabel(false).build();
        // Starts the wheels at the current time.
        tme.setDate(Calendar.getInstance());
        tme.show();
    }

    /**
     * Builds a new formatter on each call using the default locale and time zone; minutes are
     * zero-padded and hours use the 24-hour clock.
     */
    public String formatDate(Date date) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");//可以方便地修改日期格式
        return dateFormat.format(date);
    }

    /**
     * Loads teacher, school and device identity, the platform code and tokens, and the class id.
     * The classTag preference defaults to 0, so the first class is used when none is stored. An
     * empty or shorter class list makes the get call throw here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        teacherId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        sessionKey = hashToken.getToken();
        signature = hashToken.getToken();
        publishDate = formatDate(new Date(System.currentTimeMillis()));
        photoList = MainActivity.classList;
        int tabValue = preferences.getInt(PreferenceKeys.classTag, 0);
        classId = MapUtil.getStringOrEmpty(photoList.get(tabValue), "classID");
    }

    /**
     * Branches on the request code; only the camera branch looks at resultCode.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ContentResolver resolver = activity.getContentResolver();

        // Reads the returned URI's content fully, decodes it, processes it and reduces it to a
        // thumbnail. Any exception, including a null data intent, is swallowed and leaves the
        // fields unchanged.
        if (requestCode == 0) {
            try {
                Uri originalUri = Uri.parse(data.getData().toString());
                InputStream is = resolver.openInputStream(originalUri);
                imageBytes = BitmapUtils.readBytes(is);
                thumbnail = BitmapUtils.decodeBitmap(imageBytes, null);
                thumbnail = BitmapUtils.processBitmap(thumbnail);
                thumbnail = BitmapUtils.toThumbnail(thumbnail, 20);
            } catch (Exception e) {
            }
        } else if (requestCode == REQUEST_ALBUM) {
            try {
                super.onActivityResult(requestCode, resultCode, data);
                photoAdapter.notifyDataSetChanged();

                Bundle extras = data.getExtras();
                thumbnail = (Bitmap) extras.get("data");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                imageBytes = bos.toByteArray();

                thumbnail = BitmapUtils.toThumbnail(thumbnail, 20);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_CAPTURE) {
            super.onActivityResult(requestCode, resultCode, data);

            // A camera result is applied only while fewer than 30 image paths exist; beyond that
            // the new photo is not added to the list.
            if (BitmapUtil.imagePaths.size() < 30) {
                if (resultCode == Activity.RESULT_OK) {
                    photoAdapter.notifyDataSetChanged();
                    // In replace mode, the entry that is the same object as the one at
                    // currentIndex is removed, and the new path goes in at that index; remarks are
                    // left alone, so the old remark stays with the slot. Example: paths [a, b, c]
                    // with currentIndex 1 become [a, c], then [a, new, c].
                    if (BitmapUtil.replacing){
                        // 替换当前选中的照片
                        for (Iterator iterator = BitmapUtil.imagePaths.iterator(); iterator.hasNext();){
                            if (iterator.next() == BitmapUtil.imagePaths.get(BitmapUtil.currentIndex)){
                                iterator.remove();
                                break;
                            }
                        }
                        BitmapUtil.imagePaths.add(BitmapUtil.currentIndex,imagePath);
                        BitmapUtil.replacing = false;
                    } else {
                        // 新增照片
                        BitmapUtil.imagePaths.add(BitmapUtil.currentIndex, imagePath);
                        BitmapUtil.remarks.add(BitmapUtil.currentIndex, "");
                    }
                    // The first decode with inJustDecodeBounds reads only the dimensions, which
                    // lets the sample size be chosen before any pixels are loaded.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    Bitmap bmp1 = BitmapFactory.decodeFile(imagePath, options);
                    options.inJustDecodeBounds = false;

                    int sampleSize = 1;
                    int width = options.outWidth;
                    int height = options.outHeight;
                    // Downscales wide photos: a width of 4000 gives 4000/1080 = 3.7, truncated to
                    // 3, plus 1 = 4, for about 1000 px. A width of 1080 or less keeps the sample
                    // size at 1.
                    if (width > 1080) {
                        sampleSize = (int) (options.outWidth / (float) 1080) + 1;
                    }
                    if (sampleSize <= 0) {
                        sampleSize = 1;
                    }
                    options.inSampleSize = sampleSize;
                    bmp1 = BitmapFactory.decodeFile(imagePath, options);
                    // Opening the stream truncates the captured file, so the downscaled bitmap
                    // must already be decoded into memory, as it is just above. The file is then
                    // rewritten in place at PreferenceKeys.imageQuality.
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(imagePath);
                    } catch (FileNotFoundException e2) {
                        e2.printStackTrace();
                    }
                    if (bmp1 != null && fos != null) {
                        bmp1.compress(Bitmap.CompressFormat.JPEG,
                                PreferenceKeys.imageQuality, fos);
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                    }
                }
            }
        } else if (requestCode == REQUEST_VIDEO){
            try {
                super.onActivityResult(requestCode, resultCode, data);
                photoAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both add buttons hide the keyboard and open the same picker; which one shows depends on
     * whether any image is present (see onResume).
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add:
                hideKeyboard();
                showMediaPicker(galleryList);
                break;
            case R.id.update_cover:
                startActivity(new Intent(activity, CommonHomeWorkCoverActivity.class));
                break;
            case R.id.add_second:
                hideKeyboard();
                showMediaPicker(galleryList);
                break;
            case R.id.tv_top_time:
                showTimePicker();
                break;
        }
    }

    /**
     * Path of the pending camera photo. launchCamera sets it before the camera opens, and the
     * capture result reads it to insert and rewrite the file; it is empty until the first capture.
     */
    private String imagePath = "";

    //本地照片
    public void showMediaPicker(View parent) {
        new PopupBuilder.Builder(activity)
                .setStyle(PopupBuilder.PopupStyle.PopUp)
                .addItem(new PopupItem(getResources().getString(R.string.pop_takePhoto), PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
                    @Override
                    @AfterPermissionGranted(REQUEST_PERMISSIONS)
                    public void onClick() {
                        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (EasyPermissions.hasPermissions(CommonHomeWorkFragment.this.getActivity(), perms)) {
                            launchCamera();
                        } else {
                            EasyPermissions.requestPermissions(CommonHomeWorkFragment.this, getString(R.string.rationale_camera), REQUEST_PERMISSIONS, perms);
                        }
                    }
                })).addItem(new PopupItem(getResources().getString(R.string.pop_album), PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
            @Override
            @AfterPermissionGranted(REQUEST_PERMISSIONS)
            public void onClick() {
                String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (EasyPermissions.hasPermissions(CommonHomeWorkFragment.this.getActivity(), perms)) {
                    Intent intent1 = new Intent(activity, PhotoListActivity.class);
                    // Started from the fragment, so the result returns to this fragment's
                    // onActivityResult under REQUEST_ALBUM.
                    startActivityForResult(intent1, REQUEST_ALBUM);
                } else {
                    EasyPermissions.requestPermissions(CommonHomeWorkFragment.this.getActivity(), getString(R.string.camera_write), REQUEST_PERMISSIONS, perms);
                }
            }
        }))
                .addItem(new PopupItem(getResources().getString(R.string.pop_video), PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
                    @Override
                    @AfterPermissionGranted(REQUEST_PERMISSIONS)
                    public void onClick() {
                        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (EasyPermissions.hasPermissions(CommonHomeWorkFragment.this.getActivity(), perms)) {
                            // Recorder setup: 480x360, H.264 with automatic variable bitrate, 8 to
                            // 20 fps, and clips of at least 3 seconds and at most 2 minutes.
                            MediaRecorderConfig config = new MediaRecorderConfig.Buidler()
                                    .doH264Compress(new AutoVBRMode())
                                    .setMediaBitrateConfig(new AutoVBRMode())
                                    .smallVideoWidth(480)
                                    .smallVideoHeight(360)
                                    .recordTimeMax(2 * 60 * 1000)
                                    .maxFrameRate(20)
                                    .minFrameRate(8)
                                    .captureThumbnailsTime(1)
                                    .recordTimeMin(3000)
                                    .build();
                            MediaRecorderActivity.goSmallVideoRecorder(activity, CommonNewsVideoActivity.class.getName(), config);
                        } else {
                            EasyPermissions.requestPermissions(CommonHomeWorkFragment.this.getActivity(), getString(R.string.camera_write), REQUEST_PERMISSIONS, perms);
                        }
                    }
                })).addItem(new PopupItem(getResources().getString(R.string.pop_cancle), PopupItem.ItemStyle.Cancel))
                .build().show();
    }

    /**
     * 处理权限请求结果
     *
     * @param requestCode 代表请求的标识符
     * @param permissions the requested permissions. Never null.
     * @param grantResults the grant results for the corresponding permissions
     *                     which is either {PackageManager.PERMISSION_GRANTED}
     *                     or {PackageManager.PERMISSION_DENIED}. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Only logs the request code and how many permissions were granted.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d(LOG_TAG, "授权成功:" + requestCode +":"+perms.size());

    }

    /**
     * When any permission was denied with "don't ask again", a dialog offers to open the app's
     * settings screen, since asking again would not show a prompt.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(LOG_TAG, "授权失败:" + requestCode +":"+perms.size());

        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    /**
     * Creates an images folder under external storage and a file named by the current millisecond,
     * then hands the camera a FileProvider URI for it. The authority string must match the
     * provider declared for the app, or getUriForFile throws.
     */
    @AfterPermissionGranted(REQUEST_PERMISSIONS)
    @SuppressLint("NewApi")
    public void launchCamera() {
        File mSaveRoot = new File(Environment.getExternalStorageDirectory(), "images");
        if (!mSaveRoot.exists()) {
            mSaveRoot.mkdirs();
        }
        File output = new File(mSaveRoot, System.currentTimeMillis() + ".jpg");
        imagePath = output.getPath();
        imageUri = FileProvider.getUriForFile(activity, "com.zalveno.ztteacher.fileprovider", output);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Write access to the URI is granted per API level. From 21 up, the grant flag is added.
        // From Jelly Bean to 20, the URI is also put in ClipData so the flag applies to it. Below
        // that, each activity that can handle the intent is granted write access explicitly.
        if(android.os.Build.VERSION.SDK_INT >= 21){
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            intent.setClipData(ClipData.newUri(activity.getContentResolver(), "A photo", imageUri));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    /**
     * Resets every static BitmapUtil collection, counter and flag, so the next compose screen
     * starts empty. It then unregisters the five receivers from onViewCreated; getActivity() must
     * still be attached at this point.
     */
    @Override
    @SuppressLint("NewApi")
    public void onDestroyView() {
        super.onDestroyView();
        CacheUtil.clear();
        BitmapUtil.bitmaps.clear();
        BitmapUtil.imagePaths.clear();
        BitmapUtil.extraItems.clear();
        BitmapUtil.remarks.clear();
        BitmapUtil.loadedCount = 0;
        BitmapUtil.currentIndex = 0;
        BitmapUtil.selectedPosition = 0;
        BitmapUtil.replacing = false;
        getActivity().unregisterReceiver(drawReceiver);
        getActivity().unregisterReceiver(coverUpdateReceiver);
        getActivity().unregisterReceiver(coverIndexReceiver);
        getActivity().unregisterReceiver(publishReceiver);
        getActivity().unregisterReceiver(photoUpdateReceiver);
    }

    /**
     * The counter shows the current length, because max minus (max minus length) equals the
     * length. When the text goes past the cap, the excess characters just before the cursor are
     * deleted. Example: with 1800 characters and 5 typed at position 900, the text becomes 1805
     * long, excess is 5, and 895 to 900 is removed. setText calls this watcher again, but the text
     * is then within the cap, so nothing more is trimmed.
     */
    TextWatcher contentWatcher = new TextWatcher() {
        private CharSequence temp;
        private int editstart;
        private int editend;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            int number = contentMaxLength - s.length(); // 字数限定
            contentCountText.setText(contentMaxLength - number + "/" + contentMaxLength);
            editstart = contentEdit.getSelectionStart();
            editend = contentEdit.getSelectionEnd();
            if (temp.length() > contentMaxLength) {
                int excess = temp.length() - contentMaxLength;
                s.delete(Math.max(0, editend - excess), editend);
                int tempSelection = editend;
                contentEdit.setText(s);
                contentEdit.setSelection(tempSelection);
            }
        }
    };

    /**
     * Same counting and trimming as contentWatcher, applied to the feature-phone text with the
     * same contentMaxLength cap.
     */
    TextWatcher functionWatcher = new TextWatcher() {
        private CharSequence temp;
        private int editstart;
        private int editend;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            int number = contentMaxLength - s.length(); // 字数限定
            functionCountView.setText(contentMaxLength - number + "/" + contentMaxLength);
            editstart = functionContent.getSelectionStart();
            editend = functionContent.getSelectionEnd();
            if (temp.length() > contentMaxLength) {
                int excess = temp.length() - contentMaxLength;
                s.delete(Math.max(0, editend - excess), editend);
                int tempSelection = editend;
                functionContent.setText(s);
                functionContent.setSelection(tempSelection);
            }
        }
    };

    /**
     * 收到点击添加照片的广播
     */
    private BroadcastReceiver drawReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                BitmapUtil.currentIndex = Integer.parseInt(intent.getExtras().getString("index"));
                for (Iterator iterator = BitmapUtil.bitmaps.iterator(); iterator.hasNext();){
                    if (iterator.next() == BitmapUtil.bitmaps.get(BitmapUtil.currentIndex)){
                        iterator.remove();
                        break;
                    }
                }
                showMediaPicker(galleryList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 收到设置封面的广播
     */
    private BroadcastReceiver coverUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                updateCoverButton.setVisibility(View.GONE);
                addButton.setVisibility(View.VISIBLE);
                addSecondButton.setVisibility(View.GONE);
                BitmapUtil.currentIndex = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 收到封面索引的广播
     */
    private BroadcastReceiver coverIndexReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                coverIndex = Integer.parseInt(intent.getExtras().getString("index"));
                BitmapUtil.selectedPosition = coverIndex;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 收到发布的广播
     */
    private BroadcastReceiver publishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                String title = titleEdit.getEditableText().toString().trim();
                if(title.length() > titleMaxLength){
                    ToastUtils.showLong(activity, "作业标题字数超过100字符!");
                }else if(title.equals("") || title.equals(null)) {
                    ToastUtils.showLong(activity, "作业标题不能为空哦");
                }else{
                    String content = contentEdit.getEditableText().toString().trim();
                    if((content.equals("")||content.equals(null)) && BitmapUtil.imagePaths.size()==0){
                        ToastUtils.showLong(activity, "请编辑作业内容或者上传作业图片");
                    }else {
                        String functionContentString = functionContent.getEditableText().toString().trim();
                        if(functionFlag==1 && (functionContentString.equals("")||functionContentString.equals(null))){
                            ToastUtils.showLong(activity, "请输入向功能机家长发送的作业内容");
                        }
                        else {
                            new PublishTask().execute();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 上传附件并发布作业
     */
    class PublishTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("正在发布......");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Stays null unless HttpApi.post returns, so an exception while building or sending leads
         * to the failure toast.
         */
        private String result;
        @Override
        protected Object doInBackground(Object... params) {
            try {
                final List<Map> attachmentIds = new ArrayList<>();
                if (BitmapUtil.imagePaths.size() != 0) {
                    UploadHelper uploadHelper = new UploadHelper(getActivity());
                    final CountDownLatch countDownLatch = new CountDownLatch(1);
                    uploadHelper.uploadPhotos(BitmapUtil.imagePaths, "homework", new UploadHelper.BatchUploadCallback() {
                        @Override
                        public void onUploaded(List<InfoBean> mfiles, Boolean isSuccess) {
                            if (isSuccess) {
                                // Builds one attachment map per uploaded file. sType "1" gets an
                                // empty cover URL; other types get the file URL with the
                                // ?vframe/jpg/offset/0 suffix. Each remark comes from
                                // BitmapUtil.descriptions at the same index.
                                for (int i = 0; i < mfiles.size(); i++) {
                                    Map map = new HashMap();
                                    map.put("sType",mfiles.get(i).getSType());
                                    map.put("attachmentID", mfiles.get(i).getAttachmentId()+"");
                                    map.put("attachmentUrl", mfiles.get(i).getUrl());
                                    if ("1".equals(mfiles.get(i).getSType())){
                                        map.put("attachmentcoverUrl", "");
                                    } else {
                                        map.put("attachmentcoverUrl", mfiles.get(i).getUrl() + "?vframe/jpg/offset/0");
                                    }
                                    map.put("remark",BitmapUtil.descriptions.get(i));
                                    attachmentIds.add(map);
                                }
                                countDownLatch.countDown();
                            } else {
                                attachmentIds.clear();
                                countDownLatch.countDown();
                            }
                        }
                    });
                    // Both callback branches count down, which the wait here depends on; a
                    // callback that never fires would leave this thread blocked.
                    countDownLatch.await();
                    if (attachmentIds.size() == 0) {
                        return null;
                    }
                }

                try {
                    String title = titleEdit.getText().toString();
                    String content = contentEdit.getText().toString();

                    // A publish time is sent only when pinning is on; otherwise null is sent.
                    if (topFlag == 1){
                        publishTime = publishTimeView.getText().toString();
                    } else{
                        publishTime = null;
                    }

                    String functionContentValue = functionContent.getText().toString();
                    // Takes the cover URL from the upload result at selectedPosition. Example:
                    // position 2 with three uploads gives the third file's URL. A position past
                    // the list throws, the inner catch takes it, and result stays null.
                    if(attachmentIds.size()>0){
                        attachmentUrl = MapUtil.getStringOrEmpty(attachmentIds.get(BitmapUtil.selectedPosition), "attachmentUrl");
                    }
                    // Sends the request with identity, text, flags, times and attachment maps; the
                    // response string becomes this task's result.
                    result = HttpApi.post(new PublishPostRequest(
                            teacherId, schoolId, classId, appType,
                            title, content, attachmentUrl, topFlag,
                            albumFlag, publishTime, typeFlag,
                            functionFlag, functionContentValue, sessionKey, signature, attachmentIds, mobileSerialNumber));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return result;
        }

        /**
         * null means an upload or request failure and "timeout" means a timeout. Anything else is
         * parsed as JSON and checked with HttpApi.checkStatus. On success, the same static state
         * as in onDestroyView is cleared and the activity is closed.
         */
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            progressDialog.dismiss();
            String result = (String) o;
            if (result == null) {
                ToastUtils.showLong(activity, "发布校园作业失败!");
            }else if(result.equals("timeout")){
                ToastUtils.showLong(activity,"发布校园作业超时!");
            }
            else {
                Map resultMap = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                try {
                    if(HttpApi.checkStatus(resultMap)){
                        ToastUtils.showLong(activity, "发布校园作业成功");
                        CacheUtil.clear();
                        BitmapUtil.bitmaps.clear();
                        BitmapUtil.imagePaths.clear();
                        BitmapUtil.extraItems.clear();
                        BitmapUtil.remarks.clear();
                        BitmapUtil.loadedCount = 0;
                        BitmapUtil.currentIndex = 0;
                        BitmapUtil.selectedPosition = 0;
                        BitmapUtil.replacing = false;
                        activity.finish();
                    } else{
                        ToastUtils.showLong(activity, "发布校园作业失败!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 收到更换照片的广播
     */
    private BroadcastReceiver photoUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                BitmapUtil.currentIndex = Integer.parseInt(intent.getExtras().getString("index"));
                BitmapUtil.replacing = true;
                showMediaPicker(galleryList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Does nothing when the window's soft input mode is SOFT_INPUT_STATE_HIDDEN or when no view
     * has focus, since hiding needs a focused window token.
     */
    private void hideKeyboard() {
        if (activity.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (activity.getCurrentFocus() != null) {
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Full-screen popup that shows itself at the bottom of parent as soon as it is built, with
     * buttons for camera, album, video list, cancel and short recording. Touching anywhere on its
     * root closes it and refreshes the list.
     */
    public class MediaPickerPopup extends PopupWindow {
        public MediaPickerPopup(final Context context, View parent) {
            View view = View.inflate(context, R.layout.item_new_popupwindows, null);
            view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_ins));
            LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
            ll_popup.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_bottom_in_2));
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            // Setting a background drawable, together with focusable and outside-touchable, lets
            // back presses and outside touches dismiss the popup.
            setBackgroundDrawable(new BitmapDrawable());
            setFocusable(true);
            setOutsideTouchable(true);
            setContentView(view);
            showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            view.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    MediaPickerPopup.this.dismiss();
                    photoAdapter.refresh();
                    photoAdapter.notifyDataSetChanged();
                    return true;
                }
            });
            update();

            Button bt1 = (Button) view.findViewById(R.id.item_popupwindows_camera);
            Button bt2 = (Button) view.findViewById(R.id.item_popupwindows_Photo);
            Button bt3 = (Button) view.findViewById(R.id.item_popupwindows_video);
            Button bt4 = (Button) view.findViewById(R.id.item_popupwindows_cancel);
            Button bt_takeVideo = (Button) view.findViewById(R.id.item_popupwindows_take_videos);

            bt1.setOnClickListener(new OnClickListener() {
                @Override
                @AfterPermissionGranted(REQUEST_PERMISSIONS)
                public void onClick(View v) {
                    String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (EasyPermissions.hasPermissions(CommonHomeWorkFragment.this.getActivity(), perms)) {
                        launchCamera();
                    } else {
                        EasyPermissions.requestPermissions(CommonHomeWorkFragment.this.getActivity(), getString(R.string.rationale_camera), REQUEST_PERMISSIONS, perms);
                    }
                    dismiss();
                }
            });
            bt2.setOnClickListener(new OnClickListener() {
                @Override
                @AfterPermissionGranted(REQUEST_PERMISSIONS)
                @SuppressLint("NewApi")
                public void onClick(View v) {
                    String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (EasyPermissions.hasPermissions(CommonHomeWorkFragment.this.getActivity(), perms)) {
                        Intent intent1 = new Intent(context, PhotoListActivity.class);
                        startActivityForResult(intent1, REQUEST_ALBUM);
                    } else {
                        EasyPermissions.requestPermissions(CommonHomeWorkFragment.this.getActivity(), getString(R.string.camera_write), REQUEST_PERMISSIONS, perms);
                    }

                    dismiss();
                }
            });

            // Opens the video list with REQUEST_VIDEO, with no permission check, so the result
            // goes to the video branch of onActivityResult.
            bt3.setOnClickListener(new OnClickListener() {
                @Override
                @SuppressLint("NewApi")
                public void onClick(View v) {
                    Intent intent2 = new Intent(context, VideoListActivity.class);
                    startActivityForResult(intent2, REQUEST_VIDEO);
                    dismiss();
                }
            });
            bt4.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    photoAdapter.refresh();
                    photoAdapter.notifyDataSetChanged();
                }
            });

            //录制小视频
            bt_takeVideo.setOnClickListener(new OnClickListener() {
                @Override
                @AfterPermissionGranted(REQUEST_PERMISSIONS)
                public void onClick(View v) {
                    String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (EasyPermissions.hasPermissions(CommonHomeWorkFragment.this.getActivity(), perms)) {
                        // Short-clip recorder setup: same size, codec and frame rates as the popup
                        // in showMediaPicker, but capped at 10 seconds, with a 3-second minimum.
                        MediaRecorderConfig config = new MediaRecorderConfig.Buidler()
                                .doH264Compress(new AutoVBRMode())
                                .setMediaBitrateConfig(new AutoVBRMode())
                                .smallVideoWidth(480)
                                .smallVideoHeight(360)
                                .recordTimeMax(10 * 1000)
                                .maxFrameRate(20)
                                .minFrameRate(8)
                                .captureThumbnailsTime(1)
                                .recordTimeMin(3000)
                                .build();
                        MediaRecorderActivity.goSmallVideoRecorder((Activity) context, CommonNewsVideoActivity.class.getName(), config);
                    } else {
                        EasyPermissions.requestPermissions(CommonHomeWorkFragment.this.getActivity(), getString(R.string.camera_write), REQUEST_PERMISSIONS, perms);
                    }
                    dismiss();
                }
            });
        }

    }
}
