/*
 * Builds the compose screen for a school notice: title, body, photos or videos, a cover choice,
 * album and pin-to-top flags, optional text for feature-phone parents, and the recipients. Media
 * paths, bitmaps and remarks live in static lists on BitmapUtil, which this fragment, the grid
 * adapter and other screens all read and change. Other screens drive this fragment through five
 * broadcast actions, registered in onAttach and unregistered in onDestroyView. The recipient
 * picker reports back through onActivityResult with code 101, where its selection becomes the
 * all/specified flags and id lists. A publish broadcast validates the form and then runs
 * PublishNoticeTask, which uploads the media, waits for it, sends one request and, on success,
 * clears the shared media state and finishes the activity.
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
import com.zalveno.ztteacher.activity.CommonNoticeCoverActivity;
import com.zalveno.ztteacher.activity.PhotoListActivity;
import com.zalveno.ztteacher.activity.SendObjectActivity;
import com.zalveno.ztteacher.activity.VideoListActivity;
import com.zalveno.ztteacher.adapter.PhotoGridAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.model.InfoBean;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.request.PublishDynamicRequest;
import com.zalveno.ztteacher.popwindow.PopupBuilder;
import com.zalveno.ztteacher.popwindow.PopupItem;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.util.Compat;
import com.zalveno.ztteacher.util.BitmapUtils;
import com.zalveno.ztteacher.util.CacheUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.PreferenceHelper;
import com.zalveno.ztteacher.util.StringUtils2;
import com.zalveno.ztteacher.util.SwitchView;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.util.UploadHelper;
import com.zalveno.ztteacher.videorecording.CommonNewsVideoActivity;
import com.zalveno.ztteacher.view.ParentListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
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
 * Handles its own button clicks and receives EasyPermissions callbacks, so permission results for
 * requests made with this fragment come back here.
 */
public class CommonNoticeFragment extends Fragment implements View.OnClickListener,EasyPermissions.PermissionCallbacks {

    public static final String TAG = "CommonNoticeFragment";
    private EditText titleEdit;//标题
    private EditText contentEdit;//内容
    private TextView contentCountText;//统计
    private static final int REQUEST_PERMISSIONS = 122;
    private InputMethodManager inputMethodManager;//隐藏键盘

    /**
     * Limit for both the body and the feature-phone text. The two TextWatchers trim input past it
     * and show the count as length/1800.
     */
    private int maxContentLength = 1800;//最多输入字数
    /**
     * Checked only when publishing: a trimmed title longer than 100 characters is refused with a
     * toast.
     */
    private int maxTitleLength = 100;//最大标题长度

    private ParentListView galleryList;//多选图片
    private PhotoGridAdapter galleryAdapter;//多选图片适配器
    private Button addButton;
    private Button addSecondButton;//第二个添加按钮
    private Button updateCoverButton;//设置封面

    /**
     * Result codes for PhotoListActivity and VideoListActivity. The camera uses 2, the recipient
     * picker uses the literal 101, and onActivityResult also has a branch for code 0.
     */
    private static final int REQUEST_PHOTO_LIST = 1;
    private static final int REQUEST_VIDEO_LIST = 3;

    /**
     * Read from preferences in onActivityCreated, defaulting to an empty string, and sent with
     * each publish request.
     */
    private  String userId;//登录名
    /**
     * Holds HashToken's date stamp, read once in onActivityCreated and passed to
     * PublishDynamicRequest.
     */
    private String timeSpan;//角色id
    private String schoolId;//学校id
    private String platformCode;
    /**
     * Holds the token from HashToken, read together with platformCode in onActivityCreated.
     */
    private String appKey;//教师id
    private String mobileSerialNumber;


    private RelativeLayout sendObjectLayout;
    private TextView sendObjectText;

    private final int photoLimit = 200;
    private final int videoLimit = 100;

    private boolean isFirstLoad = true;
    protected PreferenceHelper helper;
    /**
     * 选择相机
     */
    private static final int REQUEST_IMAGE_CAPTURE = 2;
    /**
     * Stored in onAttach, which runs before onCreate, so onCreate can build the PreferenceHelper
     * from it.
     */
    protected Activity activity;
    /**
     * Written by the request-0 and photo-list branches of onActivityResult.
     */
    private byte[] imageBytes;//图片上传字节流
    private Bitmap bitmap;
    private ProgressDialog progressDialog;

    private Uri photoUri;
    /**
     * Set by launchCamera to the file the camera writes into. The camera branch of
     * onActivityResult inserts this path into BitmapUtil.imagePaths and rewrites the file at a
     * smaller size.
     */
    private String imagePath = "";

    /**
     * Copied from topTimeText at publish time when topFlag is 1, and sent as null otherwise.
     */
    private  String publishTopTime;//置顶时间
    private String createTime = "";

    /**
     * Taken from the uploaded attachment at coverIndex. It is assigned only when the upload
     * returned attachments; otherwise it keeps its earlier value.
     */
    private String attachmentUrl;//封面附件地址
    /**
     * Set by coverIndexReceiver and mirrored into BitmapUtil.coverIndex. At publish time it
     * indexes the uploaded attachment list.
     */
    private int coverIndex = 0;//设置封面的index

    private TextView topTimeText;//置顶时间

    private SwitchView albumSwitch;//设置图集
    private SwitchView topSwitch;//设置置顶
    private SwitchView functionSwitch;
    private RelativeLayout functionContainer;
    private EditText functionContent;
    private TextView functionCountView;
    private Button submitButton;

    /**
     * Becomes 1 only after a time is picked, and returns to 0 when the pin switch is turned off.
     */
    private Integer topFlag = 0;//置顶标识，是否是置顶0为否，1为是
    /**
     * Starts at 2 and becomes 1 or 0 only once the album switch fires. Whatever value it holds at
     * publish time is sent unchanged.
     */
    private Integer albumFlag = 2;//图集标识，0为否，1为是
    private Integer noticeType = 1;//通知类型：1为校园通知
    /**
     * When this is 1, publishing requires non-empty feature-phone text.
     */
    private Integer functionFlag = 0;//是否是功能机用户查看的通知
    /**
     * The full recipient tree returned by SendObjectActivity. Each entry has a ClassName and
     * either a teacherList or a kidList.
     */
    private List<Map> dataList = new ArrayList<>();//发送对象列表
    /**
     * Parallel to dataList by position. Each entry's listIndex holds the positions selected in
     * that entry's list, and the whole list is passed back to the picker to restore the selection.
     */
    private List<Map> indexMap = new ArrayList<>();
    /**
     * Stays true until the first recipient result arrives.
     */
    private boolean isFirst = true;

    /**
     * Rebuilt on each recipient result: people listed in total, teachers listed, kids listed, and
     * selected positions across all entries.
     */
    private int totalCount = 0;
    private int teacherCount = 0;
    private int kidCount = 0;
    private int selectedCount = 0;

    /**
     * These six flags and the three id lists are recomputed from scratch on each recipient result
     * and passed unchanged to PublishDynamicRequest.
     */
    private int schoolAll = 0;//是否发全校，0为不发，1为发
    private int classAll = 0;//是否发班级，0为不发，1为发
    private int teacherAll = 0;//是否发全体教师,0为不发，1为发
    private int kidAll = 0;//是否发全体儿童，0为不发，1为发
    private int kidSpecified = 0;//是否发指定儿童，0为不发，1为发
    private int teacherSpecified = 0;//是否发指定教师，0为不发，1为发
    private ArrayList<Integer> teacherIds = new ArrayList<>();
    private ArrayList<Integer> classIds = new ArrayList<>();
    private ArrayList<Integer> kidIds = new ArrayList<>();
    /**
     * Recipient label shown in sendObjectText. It is rebuilt from its prefix on every picker
     * result.
     */
    private String selectedText = "已选择发送：";


    public CommonNoticeFragment() {
        // Required empty public constructor
    }

    /**
     * Registers the receivers that let other screens add media, reset or choose the cover, replace
     * a photo and trigger publishing. Each action string must match what the sender broadcasts,
     * and all five are removed in onDestroyView.
     */
    @SuppressLint("NewApi")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

        IntentFilter intFilter = new IntentFilter();
        intFilter.addAction("onclick.add.commonNoticeFragment");
        activity.registerReceiver(addReceiver, intFilter);


        IntentFilter coverFilter = new IntentFilter();
        coverFilter.addAction("update.cover.commonNoticeFragment");
        activity.registerReceiver(coverUpdateReceiver, coverFilter);


        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("cover.index.commonNoticeFragment");
        activity.registerReceiver(coverIndexReceiver, mFilter);

        IntentFilter sFilter = new IntentFilter();
        sFilter.addAction("publish.commonNoticeFragment");
        // The publish action is registered through Compat.registerAppReceiver instead of
        // registerReceiver directly, but onDestroyView still removes it with unregisterReceiver.
        Compat.registerAppReceiver(activity, publishReceiver, sFilter);


        IntentFilter pFilter = new IntentFilter();
        pFilter.addAction("photo.update.commonNoticeFragment");
        activity.registerReceiver(photoUpdateReceiver, pFilter);

    }

    /**
     * Only inflates the layout. Views are looked up and wired in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_common_news, container, false);

        return view;
    }

    /**
     * The adapter re-reads the shared media lists, then the buttons are toggled. With at least one
     * image path, the cover and second add buttons show and the first add button hides; with none,
     * the reverse. This relies on onViewCreated having already created galleryAdapter and the
     * buttons.
     */
    @Override
    public void onResume() {
        super.onResume();
        galleryAdapter.refresh();
        galleryAdapter.notifyDataSetChanged();
        if (BitmapUtil.imagePaths.size() > 0) {
            updateCoverButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
            addSecondButton.setVisibility(View.VISIBLE);
        } else {
            updateCoverButton.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
            addSecondButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the preference helper from the activity stored in onAttach. onActivityCreated reads
     * the user and school ids through it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new PreferenceHelper(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Binds every view and listener. The counters and switches update fields that
     * PublishNoticeTask reads later, so these fields are the form's only state.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleEdit = view.findViewById(R.id.et_news_title);
        titleEdit.setHint(R.string.notice_title);
        contentEdit = view.findViewById(R.id.et_news_content);
        contentEdit.setHint(R.string.notice_content);
        contentCountText = view.findViewById(R.id.tv_news_content_num);
        contentEdit.addTextChangedListener(contentWatcher);
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);


        //相册
        galleryList = view.findViewById(R.id.news_gallary_list);
        // A fully transparent selector, so tapped grid cells show no highlight.
        galleryList.setSelector(new ColorDrawable(0));
        // The adapter is created once and reused if the view is rebuilt, because the field
        // outlives the view.
        if (galleryAdapter == null)
            galleryAdapter = new PhotoGridAdapter(activity);
        galleryList.setAdapter(galleryAdapter);
        addButton = view.findViewById(R.id.add);
        addButton.setOnClickListener(this);
        addSecondButton = view.findViewById(R.id.add_second);
        addSecondButton.setOnClickListener(this);
        updateCoverButton = view.findViewById(R.id.update_cover);
        updateCoverButton.setOnClickListener(this);

        albumSwitch = view.findViewById(R.id.switch_tuji);
        // Each state change records albumFlag as 1 or 0 and syncs the switch's drawn state.
        albumSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void onStateOn(SwitchView switchView) {
                albumSwitch.setOpened(true);
                albumFlag = 1;//端口填写整数1
            }

            @Override
            public void onStateOff(SwitchView switchView) {
                albumSwitch.setOpened(false);
                albumFlag = 0;//端口填写整数0
            }
        });

        //发送对象
        sendObjectLayout = view.findViewById(R.id.rl_send_object);
        sendObjectLayout.setVisibility(View.VISIBLE);
        sendObjectLayout.setOnClickListener(this);
        sendObjectText = view.findViewById(R.id.tv_send_object);
        sendObjectText.setText(selectedText);

        //设置置顶
        topTimeText = view.findViewById(R.id.tv_top_time);
        topTimeText.setOnClickListener(this);
        topSwitch = view.findViewById(R.id.switch_zhiding);
        // Turning the pin switch on only opens the picker. topFlag and the switch's opened state
        // are set in the picker's select callback, so cancelling the picker leaves topFlag as it
        // was.
        topSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void onStateOn(SwitchView switchView) {
                showTimePicker();
            }

            @Override
            public void onStateOff(SwitchView switchView) {
                topSwitch.setOpened(false);
                topFlag = 0;//端口填写整数0
                topTimeText.setText("");
            }
        });
        //功能机信息view
        functionContainer = view.findViewById(R.id.rl_gongnengji_content);
        functionContent = view.findViewById(R.id.et_gongnengji_content);
        functionCountView = view.findViewById(R.id.tv_gongnengji_content_num);
        //功能机开关
        functionSwitch = view.findViewById(R.id.switch_gongnengji);
        // On shows the extra text box and attaches functionWatcher. Off hides the box but leaves
        // its text, which publishNotice still reads and sends along with functionFlag.
        functionSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void onStateOn(SwitchView switchView) {
                functionSwitch.setOpened(true);
                functionFlag = 1;//端口填写整数1
                functionContainer.setVisibility(View.VISIBLE);
                functionContent.addTextChangedListener(functionWatcher);
            }

            @Override
            public void onStateOff(SwitchView switchView) {
                functionSwitch.setOpened(false);
                functionFlag = 0;//端口填写整数0
                functionContainer.setVisibility(View.GONE);
            }
        });

        submitButton = view.findViewById(R.id.submit);
        submitButton.setOnClickListener(this);
    }


    /**
     * Opens a wheel picker, set to the current time, with year, month, day, hour and minute
     * columns and no seconds. Tapping outside does not close it. Picking a time writes it to
     * topTimeText and turns pinning on.
     */
    public void showTimePicker() {
        TimePickerView pvTime = new TimePickerView.Builder(activity, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                String time = formatDate(date);
                topTimeText.setText(time);
                topFlag = 1;//端口填写整数1
                topSwitch.setOpened(true);
            }
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setCancelText("取消")
                .setSubmitText("确定")
                .setContentSize(16)
                .setTitleSize(16)
                .setTitleText("选择时间")
                .setOutSideCancelable(false)
                .isCyclic(true)
                .setTextColorCenter(Color.BLACK)
                .setTitleColor(Color.BLACK)
                .setSubmitColor(getResources().getColor(R.color.pop_item_text_normal_color))
                .setCancelColor(getResources().getColor(R.color.pop_item_text_normal_color))
                .isCenterLabel(false)
                .build();
        Calendar calendar = Calendar.getInstance();
        pvTime.setDate(calendar);
        pvTime.show();
    }

    /**
     * Formats to minute precision using the default locale and time zone. onActivityCreated uses
     * the same pattern for createTime.
     */
    public String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return format.format(date);
    }

    /**
     * Reads the ids from preferences, each defaulting to an empty string. It then creates one
     * HashToken, whose platform code, token and date stamp are reused by every publish until the
     * activity is created again.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        userId = helper.getString(PreferenceKeys.userId, "");
        schoolId = helper.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = helper.getString(PreferenceKeys.mobileSerialNumber, "");


        HashToken hashToken = new HashToken();
        platformCode = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date d1 = new Date(System.currentTimeMillis());
        createTime = dateFormat.format(d1);//当前时间

    }

    /**
     * Dispatches on the request code. Results from the photo list, camera, video list and
     * recipient picker each change shared media state or recipient fields, and exceptions in most
     * branches are caught and printed.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ContentResolver resolver = activity.getContentResolver();
        // Request code 0 reads the chosen content URI fully into imageBytes, then decodes,
        // compresses and rounds the bitmap with a corner radius of 20. Any failure is swallowed
        // silently.
        if (requestCode == 0) {
            try {
                Uri originalUri = Uri.parse(data.getData().toString());
                imageBytes = BitmapUtils.readAllBytes(resolver.openInputStream(originalUri));
                bitmap = BitmapUtils.decodeWithOptions(imageBytes, null);
                bitmap = BitmapUtils.compressBitmap(bitmap);
                bitmap = BitmapUtils.roundCorners(bitmap, 20);
            } catch (Exception ex) {
            }
        } else if (requestCode == REQUEST_PHOTO_LIST) {//本地制作动态照片视频上传
            // Photo-list result: refreshes the grid, then reads a Bitmap from the "data" extra. A
            // full-quality JPEG copy goes into imageBytes before rounding. A missing extra ends in
            // the catch.
            try {
                super.onActivityResult(requestCode, resultCode, data);
                galleryAdapter.notifyDataSetChanged();
                bitmap = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                imageBytes = baos.toByteArray();
                bitmap = BitmapUtils.roundCorners(bitmap, 20);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE) {
            super.onActivityResult(requestCode, resultCode, data);


            // A camera shot is taken in only while fewer than 30 paths exist, and only when
            // resultCode is -1, which is Activity.RESULT_OK.
            if (BitmapUtil.imagePaths.size() < 30) {
                if (resultCode == -1) {

                    galleryAdapter.notifyDataSetChanged();
                    // In replace mode, set by photoUpdateReceiver, the entry at selectedIndex is
                    // removed and the new path is inserted at the same index. For example, [a, b,
                    // c] with index 1 becomes [a, new, c]. Remarks are left alone because the slot
                    // count does not change.
                    if (BitmapUtil.replacing) {
                        for (Iterator<String> iterator = BitmapUtil.imagePaths.iterator();
                             iterator.hasNext(); ) {
                            String x = iterator.next();
                            if (x == BitmapUtil.imagePaths
                                    .get(BitmapUtil.selectedIndex)) {
                                iterator.remove();
                                break;
                            }
                        }
                        BitmapUtil.imagePaths.add(BitmapUtil.selectedIndex, imagePath);
                        BitmapUtil.replacing = false;
                    } else {
                        // Otherwise the path and an empty remark are inserted together at
                        // selectedIndex, so imagePaths and remarks stay aligned by index.
                        BitmapUtil.imagePaths.add(BitmapUtil.selectedIndex, imagePath);
                        BitmapUtil.remarks.add(BitmapUtil.selectedIndex, "");
                    }
                    // The first pass decodes only the image bounds, learning its size without
                    // allocating pixels.
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagePath, options);
                    options.inJustDecodeBounds = false;
                    int w = options.outWidth;
                    int h = options.outHeight;
                    // When the image is wider than 1080, the sample size is width/1080 truncated
                    // plus one. For example, 4000 px gives 3 + 1 = 4 and 2160 px gives 3; anything
                    // 1080 or narrower stays at 1.
                    int inSimpleSize = 1;
                    float hhh = 1080f;
                    if (w > hhh) {// 如果宽度大的话根据宽度固定大小缩放
                        inSimpleSize = (int) (options.outWidth / hhh) + 1;
                    }
                    if (inSimpleSize <= 0) {
                        inSimpleSize = 1;
                    }
                    options.inSampleSize = inSimpleSize;
                    // The second pass decodes the reduced bitmap, which then overwrites the
                    // original file at PreferenceKeys.imageQuality. If the file cannot be opened
                    // or decoding returns null, the file stays as the camera wrote it.
                    Bitmap bitmapCamera = BitmapFactory.decodeFile(imagePath, options);
                    FileOutputStream outStream = null;
                    try {
                        outStream = new FileOutputStream(imagePath);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (bitmapCamera != null && outStream != null)
                        bitmapCamera.compress(Bitmap.CompressFormat.JPEG, PreferenceKeys.imageQuality, outStream);
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }else if (requestCode == REQUEST_VIDEO_LIST) {//本地制作动态照片视频上传
            // The video-list result only refreshes the grid; nothing is read from data here.
            // OutOfMemoryError is caught as well as exceptions.
            try {
                super.onActivityResult(requestCode, resultCode, data);
                galleryAdapter.notifyDataSetChanged();
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            }
        } else if (requestCode == 101) {//发送对象
            // Recipient-picker result. Every counter, flag, id list and the label are reset first,
            // so each result replaces the previous selection instead of adding to it.
            try {
                super.onActivityResult(requestCode, resultCode, data);
                Bundle bundle = data.getExtras();
                isFirst = false;//恢复数据
                totalCount = 0;
                teacherCount = 0;
                kidCount = 0;
                selectedCount = 0;
                selectedText = "已选择发送：";
                schoolAll = 0;//是否发全校，0为不发，1为发
                classAll = 0;//是否发班级，0为不发，1为发
                teacherAll = 0;//是否发全体教师,0为不发，1为发
                kidAll = 0;//是否发全体儿童，0为不发，1为发
                kidSpecified = 0;//是否发指定儿童，0为不发，1为发
                teacherSpecified = 0;//是否发指定教师，0为不发，1为发
                teacherIds = new ArrayList<Integer>();
                classIds = new ArrayList<Integer>();
                kidIds = new ArrayList<Integer>();

                // Both lists come back as Serializable extras. indexMap.get(i) describes the
                // selection inside dataList.get(i).
                dataList = (List<Map>) bundle.getSerializable("dataList");
                indexMap = (List<Map>) bundle.getSerializable("indexMap");

                int selectedTeacherCount = 0;
                // For each entry, that entry's listIndex size is added to selectedCount. This
                // includes an entry named 全部 at position 0, even though it adds no totals or ids.
                for (int i = 0; i < indexMap.size(); i++) {
                    ArrayList<Integer> listIndex = (ArrayList<Integer>) indexMap.get(i).get("listIndex");
                    selectedCount += listIndex.size();


                    String name = MapUtil.getStringOrEmpty(dataList.get(i), "ClassName");
                    if ("全部".equals(name) && i == 0) {
                        // 第一项“全部”不计入
                    } else if ("老师".equals(name) && i == 0) {
                        selectedTeacherCount += listIndex.size();
                        List<Map> mapList = (List<Map>) dataList.get(i).get("teacherList");
                        totalCount += mapList.size();
                        teacherCount += mapList.size();
                        if (listIndex.size() > 0) {
                            if (listIndex.size() == mapList.size()) {
                                teacherAll = 1;
                                selectedText = selectedText + "@老师 ";
                            } else {
                                teacherSpecified = 1;
                                String userIDStr = "";
                                for (int j = 0; j < listIndex.size(); j++) {
                                    int userID = Integer.parseInt(MapUtil.getStringOrEmpty(mapList.get(listIndex.get(j)), "UserID"));
                                    teacherIds.add(userID);
                                    String typeStr = MapUtil.getStringOrEmpty(mapList.get(listIndex.get(j)), "Name");
                                    userIDStr = userIDStr + typeStr + "、";
                                }
                                userIDStr = userIDStr.substring(0, userIDStr.lastIndexOf("、"));
                                selectedText = selectedText + "@老师(" + userIDStr + ") ";
                            }
                        }
                    } else if ("老师".equals(name) && i == 1) {
                        selectedTeacherCount += listIndex.size();
                        List<Map> mapList = (List<Map>) dataList.get(i).get("teacherList");
                        totalCount += mapList.size();
                        teacherCount += mapList.size();
                        if (listIndex.size() > 0) {
                            if (listIndex.size() == mapList.size()) {
                                teacherAll = 1;
                                selectedText = selectedText + "@老师 ";
                            } else {
                                teacherSpecified = 1;
                                String userIDStr = "";
                                for (int j = 0; j < listIndex.size(); j++) {
                                    int userID = Integer.parseInt(MapUtil.getStringOrEmpty(mapList.get(listIndex.get(j)), "UserID"));
                                    teacherIds.add(userID);
                                    String typeStr = MapUtil.getStringOrEmpty(mapList.get(listIndex.get(j)), "Name");
                                    userIDStr = userIDStr + typeStr + "、";
                                }
                                userIDStr = userIDStr.substring(0, userIDStr.lastIndexOf("、"));
                                selectedText = selectedText + "@老师(" + userIDStr + ") ";
                            }
                        }
                    } else {
                        // Any other entry is treated as a class with a kidList. A full selection
                        // sets classAll and records the ClassID with an @name tag that has no
                        // trailing space. A partial selection sets kidSpecified, records each
                        // kidID and lists the chosen kid names in parentheses.
                        List<Map> mapList = (List<Map>) dataList.get(i).get("kidList");
                        totalCount += mapList.size();
                        kidCount += mapList.size();
                        if (listIndex.size() > 0) {
                            if (listIndex.size() == mapList.size()) {
                                classAll = 1;
                                int userID = Integer.parseInt(MapUtil.getStringOrEmpty(dataList.get(i), "ClassID"));
                                classIds.add(userID);
                                selectedText = selectedText + "@" + name;
                            } else {
                                kidSpecified = 1;
                                String userIDStr = "";
                                for (int j = 0; j < listIndex.size(); j++) {
                                    int userID = Integer.parseInt(StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(mapList.get(listIndex.get(j)), "kidID")));
                                    kidIds.add(userID);
                                    String typeStr = MapUtil.getStringOrEmpty(mapList.get(listIndex.get(j)), "kidName");
                                    userIDStr = userIDStr + typeStr + "、";
                                }
                                userIDStr = userIDStr.substring(0, userIDStr.lastIndexOf("、"));
                                selectedText = selectedText + "@" + name + "(" + userIDStr + ") ";
                            }
                        }
                    }
                }
                /*
                 *   当全部的儿童都选中时默认为全体幼儿
                 */
                if ((selectedCount - selectedTeacherCount) == kidCount) {
                    kidSpecified = 0;
                    kidAll = 1;
                    selectedText = "已选择发送：";
                    selectedText = selectedText + "@全体幼儿 ";
                } else if ((selectedCount - selectedTeacherCount) > 0) {
                    kidSpecified = 1;
                    kidAll = 0;
                }
                /*
                 *   当全部的教师和儿童都选中时默认为全部
                 */
                if (totalCount != 0) {
                    if (selectedCount == totalCount) {
                        schoolAll = 1;//是否发全校
                        classAll = 0;//是否发班级
                        teacherAll = 0;//是否发全体
                        kidAll = 0;//是否发全体
                        kidSpecified = 0;//是否发指定儿童
                        teacherSpecified = 0;//是否发指定教师
                        teacherIds = new ArrayList<Integer>();
                        classIds = new ArrayList<Integer>();
                        kidIds = new ArrayList<Integer>();
                        selectedText = "已选择发送：";
                        selectedText = selectedText + "@全部 ";
                    } else {
                        schoolAll = 0;//是否发全校
                    }
                }
                sendObjectText.setText(selectedText);
                // Prints the computed flags and id lists to standard output.
                System.out.println("dongtaiTOschool++++++++++++++++++++++++++++++++++全校" + schoolAll);
                System.out.println("dongtaiTOclass++++++++++++++++++++++++++++++++++班级" + classAll);
                System.out.println("dongtaiTOteacherall++++++++++++++++++++++++++++++++++全体教师" + teacherAll);
                System.out.println("dongtaiTOkidall++++++++++++++++++++++++++++++++++全体幼儿" + kidAll);
                System.out.println("dongtaiTOkid++++++++++++++++++++++++++++++++++指定孩子" + kidSpecified);
                System.out.println("dongtaiTOteacher++++++++++++++++++++++++++++++++++指定教师" + teacherSpecified);
                System.out.println("teacherListIF++++++++++++++++++++++++++++++++++指定教师标志发的话传次参数" + teacherIds);
                System.out.println("classListIF++++++++++++++++++++++++++++++++++班级标志发的话传次参数" + classIds);
                System.out.println("kidListIF++++++++++++++++++++++++++++++++++指定孩子发的话传次参数" + kidIds);


            } catch (Exception ex) {
                // A malformed extra, such as a non-numeric UserID, abandons the rest of the parse.
                // Fields already reset stay reset, and the on-screen label is not updated.
                ex.printStackTrace();
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            }
        }

    }


    @Override
    public void onClick(View arg0) {
        // Both add buttons hide the keyboard before opening the same media popup, so the popup is
        // not covered.
        switch (arg0.getId()) {

            case R.id.add:
                hideKeyboard();
                showMediaPopup(galleryList);
                break;
            case R.id.update_cover:
                // Opens the cover screen. It reports back through the cover broadcasts registered
                // in onAttach.
                Intent intents = new Intent(activity, CommonNoticeCoverActivity.class);
                startActivity(intents);
                break;
            case R.id.add_second:
                hideKeyboard();
                showMediaPopup(galleryList);
                break;

            case R.id.rl_send_object:
                // Opens the recipient picker for result 101. indexMap lets the picker restore the
                // previous selection, and the extra key isFrist tells it whether a selection has
                // been returned yet.
                Intent intentSendObject = new Intent(activity, SendObjectActivity.class);
                intentSendObject.putExtra("isFrist", isFirst);//是否第一次加载
                intentSendObject.putExtra("indexMap", (Serializable) indexMap);//用来恢复已选择的数据
                startActivityForResult(intentSendObject, 101);
                break;
            case R.id.tv_top_time:
                showTimePicker();
                break;
            default:
                break;
        }

    }


    /**
     * Shows a bottom popup with take-photo, album, record-video and cancel items. Each of the
     * three action items needs CAMERA and WRITE_EXTERNAL_STORAGE. With both held it acts at once;
     * otherwise it only requests them under REQUEST_PERMISSIONS and does nothing more on that tap.
     */
    public void showMediaPopup(View v) {
        new PopupBuilder.Builder(activity).setStyle(PopupBuilder.PopupStyle.PopUp)
                .addItem(new PopupItem(getResources().getString(R.string.pop_takePhoto), PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {

                    @Override
                    @AfterPermissionGranted(REQUEST_PERMISSIONS)
                    public void onItemClick() {
                        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        // The take-photo item passes the fragment to requestPermissions, so its
                        // result reaches this fragment's onRequestPermissionsResult. The album and
                        // video items pass the activity instead.
                        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                            // 相机和读写权限都已经获取到
                            launchCamera();
                        } else {
                            // 没有获取到
                            EasyPermissions.requestPermissions(CommonNoticeFragment.this, getString(R.string.rationale_camera), REQUEST_PERMISSIONS, perms);
                        }

                    }
                })).addItem(new PopupItem(getResources().getString(R.string.pop_album), PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
            @Override
            @AfterPermissionGranted(REQUEST_PERMISSIONS)
            public void onItemClick() {
                String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                    // The album item opens PhotoListActivity. Its result is handled under
                    // REQUEST_PHOTO_LIST in onActivityResult.
                    Intent intent = new Intent(activity, PhotoListActivity.class);
                    startActivityForResult(intent, REQUEST_PHOTO_LIST);
                } else {
                    // 没有获取到
                    EasyPermissions.requestPermissions(getActivity(), getString(R.string.camera_write), REQUEST_PERMISSIONS, perms);
                }

            }
        })).addItem(new PopupItem(getResources().getString(R.string.pop_video), PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
            @Override
            @AfterPermissionGranted(REQUEST_PERMISSIONS)
            public void onItemClick() {
                String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                    // Recorder settings: 480x360 output, a length from 3 s to 2 min (2 * 60 * 1000
                    // = 120000 ms), 8 to 20 fps, and AutoVBRMode for both compression and bitrate.
                    // The recorder then opens CommonNewsVideoActivity by class name.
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
                    // 没有获取到
                    EasyPermissions.requestPermissions(getActivity(), getString(R.string.camera_write), REQUEST_PERMISSIONS, perms);
                }

            }
        })).addItem(new PopupItem(getResources().getString(R.string.pop_cancle), PopupItem.ItemStyle.Cancel)).build().show();

    }


    /**
     * A full-screen menu window, built and shown entirely in its constructor. It inflates the menu
     * layout, animates it in, anchors it to the bottom of v and wires five buttons. Every button
     * dismisses the window after acting; touching the backdrop or pressing cancel also refreshes
     * the grid.
     */
    public class MediaPopupWindow extends PopupWindow {
        public MediaPopupWindow(final Context aty, View v) {
            View view = View.inflate(aty, R.layout.item_new_popupwindows, null);
            view.startAnimation(AnimationUtils.loadAnimation(aty, R.anim.fade_ins));
            LinearLayout ll_popup = view.findViewById(R.id.ll_popup);
            ll_popup.startAnimation(AnimationUtils.loadAnimation(aty, R.anim.push_bottom_in_2));

            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            setBackgroundDrawable(new BitmapDrawable());
            setFocusable(true);
            setOutsideTouchable(true);
            setContentView(view);
            showAtLocation(v, Gravity.BOTTOM, 0, 0);
            // Consumes every touch on the full-screen backdrop by dismissing the window and
            // refreshing the grid.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    dismiss();
                    galleryAdapter.refresh();
                    galleryAdapter.notifyDataSetChanged();
                    return true;
                }
            });
            // Applies the size, focus and touch settings to the window that showAtLocation has
            // already shown.
            update();

            Button camera = view
                    .findViewById(R.id.item_popupwindows_camera);//相机
            Button photo = view.findViewById(R.id.item_popupwindows_Photo);//相册
            Button video = view.findViewById(R.id.item_popupwindows_video);//视频列表

            Button cancel = view
                    .findViewById(R.id.item_popupwindows_cancel);
            Button takeVideo = view.findViewById(R.id.item_popupwindows_take_videos);


            // Same permission check as the popup's take-photo item, but it dismisses the window
            // whether or not the camera starts.
            camera.setOnClickListener(new View.OnClickListener() {

                @Override
                @AfterPermissionGranted(REQUEST_PERMISSIONS)
                public void onClick(View v) {
                    String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                        // 相机和读写权限都已经获取到
                        launchCamera();
                    } else {
                        // 没有获取到
                        EasyPermissions.requestPermissions(getActivity(), getString(R.string.rationale_camera), REQUEST_PERMISSIONS, perms);
                    }
                    dismiss();
                }
            });
            photo.setOnClickListener(new View.OnClickListener() {

                @AfterPermissionGranted(REQUEST_PERMISSIONS)
                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {
                    String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                        Intent intent = new Intent(aty, PhotoListActivity.class);
                        startActivityForResult(intent, REQUEST_PHOTO_LIST);
                    } else {
                        // 没有获取到
                        EasyPermissions.requestPermissions(getActivity(), getString(R.string.camera_write), REQUEST_PERMISSIONS, perms);
                    }
                    dismiss();

                }
            });
            // The video-list button opens its screen without any permission check, unlike the
            // camera, photo and record buttons.
            video.setOnClickListener(new View.OnClickListener() {

                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(aty, VideoListActivity.class);
                    startActivityForResult(intent, REQUEST_VIDEO_LIST);
                    dismiss();

                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    galleryAdapter.refresh();
                    galleryAdapter.notifyDataSetChanged();
                }
            });
            takeVideo.setOnClickListener(new View.OnClickListener() {

                @AfterPermissionGranted(REQUEST_PERMISSIONS)
                @Override
                public void onClick(View v) {
                    String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (EasyPermissions.hasPermissions(getActivity(), perms)) {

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

                        // aty is cast to Activity, so this window must be built with an Activity
                        // context for the record button to work.
                        MediaRecorderActivity.goSmallVideoRecorder((Activity) aty, CommonNewsVideoActivity.class.getName(), config);
                    } else {
                        // 没有获取到
                        EasyPermissions.requestPermissions(getActivity(), getString(R.string.camera_write), REQUEST_PERMISSIONS, perms);
                    }
                    dismiss();

                }
            });

        }
    }


    /**
     * Publishes in the background. onPreExecute shows a progress dialog that cannot be cancelled,
     * doInBackground uploads media and posts the notice, and onPostExecute passes the response
     * string to handleResult. A null result means the upload failed or something threw; the string
     * "timeout" is reported separately.
     */
    class PublishNoticeTask extends AsyncTask<Void, String, String> {
        /**
         * Holds the HTTP response text. It stays null if the request throws, because a new task is
         * created for each publish.
         */
        private String result;

        @Override
        protected String doInBackground(Void... params) {
            return publishNotice(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        protected String publishNotice(Void... params) {

            try {
                final List<Map> attachments = new ArrayList<Map>();
                if (BitmapUtil.imagePaths.size() != 0) {
                    UploadHelper uploader = new UploadHelper(CommonNoticeFragment.this.getActivity());
                    // The upload is asynchronous, so a one-count latch blocks this background
                    // thread until the callback runs. Both the success and failure paths count
                    // down; without that, await would never return.
                    final CountDownLatch latch = new CountDownLatch(1);
                    uploader.uploadPhotos(BitmapUtil.imagePaths, "notify", new UploadHelper.BatchUploadCallback() {
                        @Override
                        public void onUploaded(List<InfoBean> info, Boolean isSuccess) {
                            // Each InfoBean becomes one attachment map: startDate is the type,
                            // level is the id and remark is the URL. When the type is "1" the
                            // cover URL is empty; otherwise it is the URL plus a fixed query
                            // suffix. The remark comes from BitmapUtil.descriptions at the same
                            // index i.
                            if (isSuccess) {
                                for (int i = 0; i < info.size(); i++) {
                                    Map temp = new HashMap();
                                    temp.put("sType", info.get(i).getStartDate());
                                    temp.put("attachmentID", "" + info.get(i).getLevel());
                                    temp.put("attachmentUrl", info.get(i).getRemark());//获取到的是链接地址
                                    if ("1".equals(info.get(i).getStartDate())) {
                                        temp.put("attachmentcoverUrl", "");
                                    } else {
                                        temp.put("attachmentcoverUrl", info.get(i).getRemark() + "?vframe/jpg/offset/0");
                                    }

                                    temp.put("remark", BitmapUtil.descriptions.get(i));
                                    attachments.add(temp);
                                }
                                latch.countDown();
                            } else {
                                // On failure the list is emptied, so the size check after await
                                // returns null.
                                attachments.clear();
                                latch.countDown();
                            }
                        }
                    });
                    latch.await();
                    // An upload that produced no attachments aborts the publish with null, which
                    // handleResult shows as a failure.
                    if (attachments.size() == 0)
                        return null;
                }


                // Form fields are read only after the upload finishes. An exception here is only
                // printed, and result stays null.
                try {
                    String subject = titleEdit.getText().toString();
                    String content = contentEdit.getText().toString();
                    if (topFlag == 1) {
                        //获取置顶时间
                        publishTopTime = topTimeText.getText().toString();
                    } else {
                        publishTopTime = null;
                    }

                    String noticeContent = functionContent.getText().toString();
                    // The cover is the attachment at coverIndex; for example, with three uploads
                    // and coverIndex 2, the third URL becomes the cover. An index at or past the
                    // list size throws into the catch below.
                    if (attachments.size() > 0) { //封面附件地址
                        attachmentUrl = MapUtil.getStringOrEmpty(attachments.get(coverIndex), "attachmentUrl");
                    }
                    // All collected state goes into one PublishDynamicRequest: form text, flags,
                    // recipient flags and id lists, attachments and the device serial.
                    // HttpApi.execute returns the response as a string.
                    result = HttpApi.execute(new PublishDynamicRequest(userId,
                            schoolId, platformCode, subject, content, attachmentUrl, topFlag,
                            albumFlag, publishTopTime, noticeType, functionFlag, noticeContent,
                            appKey, timeSpan, schoolAll, classAll, teacherAll, kidAll, kidSpecified,
                            teacherSpecified, teacherIds, classIds, kidIds, attachments, mobileSerialNumber));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is stored in a fragment field so handleResult can dismiss it on every
            // outcome.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("正在发布......");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }


        /**
         * If HttpApi.checkStatus accepts the parsed response, the cache and the shared BitmapUtil
         * lists and counters are cleared just as onDestroyView does, and the host activity
         * finishes. Any other outcome only shows a toast and keeps the form for another try.
         */
        protected void handleResult(String result) {
            super.onPostExecute(result);

            progressDialog.dismiss();
            if (result == null) {
                ToastUtils.showLong(activity, "发布校园通知失败!");
            } else if (result.equals("timeout")) {
                ToastUtils.showLong(activity, "发布校园通知超时!");
            } else {
                Map map = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                try {
                    boolean flag = HttpApi.checkStatus(map);
                    if (flag) {
                        ToastUtils.showLong(activity, "发布校园通知成功");
                        CacheUtil.clearCache();
                        BitmapUtil.bitmaps.clear();
                        BitmapUtil.imagePaths.clear();
                        BitmapUtil.fileNames.clear();
                        BitmapUtil.remarks.clear();
                        BitmapUtil.loadedCount = 0;
                        BitmapUtil.selectedIndex = 0;
                        BitmapUtil.coverIndex = 0;
                        BitmapUtil.replacing = false;
                        activity.finish();

                    } else {
                        ToastUtils.showLong(activity, "发布校园通知失败!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Keeps the body at no more than maxContentLength characters and shows its length.
     * onTextChanged stores the new text; afterTextChanged removes the excess just before the
     * cursor. For example, reaching 1803 characters with the cursor at 1803 deletes positions 1800
     * to 1802.
     */
    TextWatcher contentWatcher = new TextWatcher() {
        private CharSequence temp;
        private int selectionStart;
        private int selectionEnd;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            int count = maxContentLength - s.length();
            // maxContentLength - count equals s.length(), so the label reads length/1800, for
            // example 1795/1800.
            contentCountText.setText(maxContentLength - count + "/" + maxContentLength);
            selectionStart = contentEdit.getSelectionStart();
            selectionEnd = contentEdit.getSelectionEnd();
            if (temp.length() > maxContentLength) {
                int excess = temp.length() - maxContentLength;
                // Math.max stops the delete start from going below 0 when the excess is longer
                // than the text before the cursor.
                s.delete(Math.max(0, selectionEnd - excess), selectionEnd);
                int tempSelection = selectionEnd;
                // Setting the text fires this watcher again with the shortened text.
                contentEdit.setText(s);
                contentEdit.setSelection(tempSelection);
            }
        }
    };


    /**
     * Same trimming and counting as contentWatcher, for the feature-phone text shown in
     * functionCountView, with the same 1800 cap. It is attached only when the feature-phone switch
     * turns on.
     */
    TextWatcher functionWatcher = new TextWatcher() {
        private CharSequence temp;
        private int selectionStart;
        private int selectionEnd;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            int count = maxContentLength - s.length();
            functionCountView.setText(maxContentLength - count + "/" + maxContentLength);
            selectionStart = functionContent.getSelectionStart();
            selectionEnd = functionContent.getSelectionEnd();
            if (temp.length() > maxContentLength) {
                int excess = temp.length() - maxContentLength;
                s.delete(Math.max(0, selectionEnd - excess), selectionEnd);
                int tempSelection = selectionEnd;
                functionContent.setText(s);
                functionContent.setSelection(tempSelection);
            }
        }
    };

    /**
     * Handles an add request for a grid slot. The index extra arrives as a string and becomes
     * selectedIndex, the bitmap at that index is removed from BitmapUtil.bitmaps by identity, and
     * the media popup opens so a camera shot is inserted at that index. A missing or non-numeric
     * index is caught and printed.
     */
    private BroadcastReceiver addReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String indexStr = intent.getExtras().getString("index");
                BitmapUtil.selectedIndex = Integer.parseInt(indexStr);
                for (Iterator<Bitmap> iterator = BitmapUtil.bitmaps.iterator();
                     iterator.hasNext(); ) {
                    Bitmap x = iterator.next();
                    if (x == BitmapUtil.bitmaps.get(BitmapUtil.selectedIndex)) {
                        iterator.remove();
                        break;
                    }
                }
                showMediaPopup(galleryList);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Resets the buttons to the empty-gallery layout and selectedIndex to 0. It does not clear the
     * media lists, and onResume recomputes the buttons from imagePaths.
     */
    private BroadcastReceiver coverUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                updateCoverButton.setVisibility(View.GONE);
                addButton.setVisibility(View.VISIBLE);
                addSecondButton.setVisibility(View.GONE);
                BitmapUtil.selectedIndex = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Stores the chosen cover position both in coverIndex, which publishNotice uses to pick
     * attachmentUrl, and in the shared BitmapUtil.coverIndex.
     */
    private BroadcastReceiver coverIndexReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String indexStr = intent.getExtras().getString("index");
                coverIndex = Integer.parseInt(indexStr);
                BitmapUtil.coverIndex = coverIndex;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Validates the form in this order: title at most 100 characters, title not empty, then either
     * a body or at least one image, then feature-phone text when functionFlag is 1, then at least
     * one recipient. Only when every check passes does it start a new PublishNoticeTask; each
     * failure shows a toast and stops.
     */
    private BroadcastReceiver publishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String title = titleEdit.getEditableText().toString().trim();
                if (title.length() > maxTitleLength) {
                    ToastUtils.showLong(activity, "通知标题字数超过100字符!");
                } else if (title.equals("") || title.equals(null)) {
                    ToastUtils.showLong(activity, "通知标题不能为空哦");
                } else {

                    String contentStr = contentEdit.getEditableText().toString().trim();
                    if (contentStr.equals("") || contentStr.equals(null)) {
                        // An empty body is allowed only when at least one image path exists.
                        if (BitmapUtil.imagePaths.size() == 0)
                            ToastUtils.showLong(activity, "请编辑通知内容或者上传通知图片");
                        else {
                            String contentFunction = functionContent.getEditableText().toString().trim();
                            if (functionFlag == 1 && (contentFunction.equals("") || contentFunction.equals(null))) {
                                ToastUtils.showLong(activity, "请输入向功能机家长发送的通知内容");
                            } else if (selectedText.length() < 7) {
                                ToastUtils.showLong(activity, "请选择发布对象");
                            } else
                                new PublishNoticeTask().execute();
                        }
                    } else {
                        // A non-empty body goes through the same feature-phone and recipient
                        // checks as the image-only branch.
                        String contentFunction = functionContent.getEditableText().toString().trim();
                        if (functionFlag == 1 && (contentFunction.equals("") || contentFunction.equals(null))) {
                            ToastUtils.showLong(activity, "请输入向功能机家长发送的通知内容");
                        } else if (selectedText.length() < 7) {
                            ToastUtils.showLong(activity, "请选择发布对象");
                        } else {
                            new PublishNoticeTask().execute();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };








    /********************** permission ***************/
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwarding to EasyPermissions lets it call onPermissionsGranted or onPermissionsDenied
        // and run this fragment's methods annotated with the matching request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * 权限申请成功的回调
     *
     * @param requestCode
     * @param perms
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only logs the request code and the number of permissions granted.
        Log.d(TAG, "授权成功:" + requestCode + ":" + perms.size());
    }

    /**
     * 权限申请失败的回调
     *
     * @param requestCode
     * @param perms
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(TAG, "授权失败:" + requestCode + ":" + perms.size());
        // Once a permission has been denied permanently, the system request dialog can no longer
        // appear, so AppSettingsDialog sends the user to the app's settings screen.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @AfterPermissionGranted(REQUEST_PERMISSIONS)
    @SuppressLint("NewApi")
    public void launchCamera() {
        // Starts the system camera, which writes a full-size JPEG into a new file; the result is
        // handled under REQUEST_IMAGE_CAPTURE. The path is kept in imagePath because, with
        // EXTRA_OUTPUT set, the camera's result intent carries no image. The annotation lets
        // EasyPermissions call this method again once REQUEST_PERMISSIONS is granted.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // 启动系统相机
        // Photos are saved to an images folder at the root of external storage, which is created
        // on first use.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "images");
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }
        // Each file is named by the current time in milliseconds, so separate shots get separate
        // files.
        File file = new File(mediaStorageDir, String.valueOf(System.currentTimeMillis()) + ".jpg");
        imagePath = file.getPath();
        // The URI authority must match the FileProvider declared in the app's manifest, or
        // getUriForFile throws.
        photoUri = FileProvider.getUriForFile(activity, "com.zalveno.ztteacher.fileprovider", file);

        // Write access to the URI is granted per API level. From 21 the flag alone covers
        // EXTRA_OUTPUT; from 16 a ClipData carrying the URI is attached so the flag applies to it;
        // below 16 the permission is granted explicitly to every package that can handle the
        // intent.
        if (Build.VERSION.SDK_INT >= 21) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= 16) {
            intent.setClipData(ClipData.newUri(activity.getContentResolver(), "A photo", photoUri));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        // The camera writes into the file behind this URI, which is the same file as imagePath.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
    }

    @SuppressLint("NewApi")
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the cache and the static media state shared through BitmapUtil, so the next
        // compose screen starts empty. It then unregisters the five receivers added in onAttach,
        // which means they stop when the view is destroyed rather than when the fragment detaches.
        CacheUtil.clearCache();
        BitmapUtil.bitmaps.clear();
        BitmapUtil.imagePaths.clear();
        BitmapUtil.fileNames.clear();
        BitmapUtil.remarks.clear();
        BitmapUtil.loadedCount = 0;
        BitmapUtil.selectedIndex = 0;
        BitmapUtil.coverIndex = 0;
        BitmapUtil.replacing = false;
        getActivity().unregisterReceiver(addReceiver);
        getActivity().unregisterReceiver(coverUpdateReceiver);
        getActivity().unregisterReceiver(coverIndexReceiver);
        getActivity().unregisterReceiver(publishReceiver);
        getActivity().unregisterReceiver(photoUpdateReceiver);
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        // Hides the soft keyboard only when the window is not already in the hidden input state
        // and some view has focus, because the window token comes from the focused view.
        if (activity.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (activity.getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Starts replacing an existing photo. The index becomes selectedIndex and replacing is set, so
     * the next successful camera result swaps the path at that index instead of inserting a new
     * one. The flag is cleared in that camera branch, after a successful publish, or in
     * onDestroyView.
     */
    private BroadcastReceiver photoUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String indexStr = intent.getExtras().getString("index");
                BitmapUtil.selectedIndex = Integer.parseInt(indexStr);
                BitmapUtil.replacing = true;
                showMediaPopup(galleryList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
