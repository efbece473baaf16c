/*
 * Collects a link-style homework post and publishes it for the class chosen in preferences: a
 * required title, a required web link, an optional square cover image, an optional pin time and
 * optional extra text for feature-phone parents. Publishing starts when the host activity sends
 * the "publish.linkHomeWorkFragment" broadcast. The receiver validates the inputs and starts
 * PublishHomeWorkTask, which uploads the cropped cover first when one was chosen and then sends a
 * PublishPostRequest. The cover passes from camera or gallery, through an external crop, to a
 * re-encoded JPEG in cropFile. Identity and token fields set in onActivityCreated are reused on
 * every publish.
 */
package com.zalveno.ztteacher.fragment;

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
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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
import android.util.Patterns;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.request.PublishPostRequest;
import com.zalveno.ztteacher.popwindow.PopupBuilder;
import com.zalveno.ztteacher.popwindow.PopupItem;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.util.CacheUtil;
import com.zalveno.ztteacher.util.Compat;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.SwitchView;
import com.zalveno.ztteacher.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 发布链接形式的校园作业
 */
public class LinkHomeWorkFragment extends Fragment implements View.OnClickListener,
        EasyPermissions.PermissionCallbacks {

    public static final String TAG = "LinkHomeWorkFragment";
    protected com.zalveno.ztteacher.util.PreferenceHelper preferences;
    /**
     * Captured in onAttach, which runs before onCreate, so every later callback can use it in
     * place of getActivity().
     */
    protected Activity activity;
    /**
     * The camera and album permission requests share this request code, so onPermissionsGranted
     * checks which permissions came back before it opens the camera.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 122;
    /**
     * Passed to the crop intent as both outputX and outputY, which asks for a 500 by 500 square
     * cover.
     */
    private static final int CROP_SIZE = 500;
    private EditText homeworkTitleEdit;
    private ImageView coverImage;
    private TextView timeText;
    /**
     * Holds the full-size photo the camera app writes through a FileProvider uri;
     * onActivityCreated assigns it.
     */
    File cameraFile;
    /**
     * The crop activity writes here, onActivityResult re-encodes the bitmap back into the same
     * file, and the publish task uploads this file as the cover.
     */
    File cropFile;
    private String pendingText = "";
    private InputMethodManager inputMethodManager;
    private EditText linkEdit;
    private Button submitButton;
    /**
     * Becomes true only after a cropped cover has been saved and shown; it selects the upload
     * branch in PublishHomeWorkTask and is reset after a successful publish.
     */
    private boolean coverChanged = false;
    private String userId;
    private String schoolId;
    private String classId;
    private String mobileSerialNumber;
    private String appType;
    private String timeSpan;
    private String appKey;
    private Uri photoUri;
    /**
     * onActivityCreated replaces this with MainActivity.classList, so the initial empty list is
     * never read.
     */
    private List<Map> dataList = new ArrayList<Map>();

    private SwitchView topSwitch;
    /**
     * Becomes 1 only when a time is picked and 0 when the top switch turns off; at 1 the task
     * sends timeText's text as publishTime.
     */
    private Integer topFlag = 0;
    /**
     * The task sets this to an empty string when there is no new cover, or to the URL the upload
     * callback returns.
     */
    private String uploadedCover;
    private String publishTime;
    private RelativeLayout contentLayout;
    private EditText contentEdit;
    private TextView contentCountText;
    /**
     * contentWatcher enforces this limit and shows the remaining count against it.
     */
    private int maxContentLength = 180;
    /**
     * Compared with the trimmed title in publishReceiver, so a 101-character title is rejected and
     * a 100-character one passes.
     */
    private int maxTitleLength = 100;
    /**
     * ownerType and listType stay fixed at 2 here and are passed unchanged in every
     * PublishPostRequest.
     */
    private Integer ownerType = 2;
    private Integer listType = 2;
    /**
     * Set to 1 while the extra switch is open; then publishReceiver requires non-empty content.
     */
    private Integer extraEnabled = 0;
    private SwitchView extraSwitch;
    /**
     * Created in onPreExecute and dismissed in handleResult, so it stays up for one whole publish.
     */
    private ProgressDialog progressDialog;
    private final int LIMIT_A = 200;
    private final int LIMIT_B = 1;
    private final int LIMIT_C = 100;
    private final int LIMIT_D = 2;
    private final int LIMIT_E = 3;

    @SuppressLint("NewApi")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // onViewCreated binds every view from this layout, so its ids must match the findViewById
        // calls there.
        return inflater.inflate(R.layout.fragment_link_news, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here and first read in onActivityCreated; it needs the activity that onAttach
        // stored.
        preferences = new com.zalveno.ztteacher.util.PreferenceHelper(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The receiver registered here is removed in onDestroyView, so publish broadcasts reach
        // this fragment only while its view exists.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("publish.linkHomeWorkFragment");
        Compat.registerAppReceiver(activity, publishReceiver, intentFilter);
        homeworkTitleEdit = (EditText) view.findViewById(R.id.et_news_title);
        homeworkTitleEdit.setHint(R.string.homework_title);
        linkEdit = (EditText) view.findViewById(R.id.et_news_link);
        coverImage = (ImageView) view.findViewById(R.id.update_cover);
        coverImage.setOnClickListener(LinkHomeWorkFragment.this);
        timeText = (TextView) view.findViewById(R.id.tv_top_time);
        topSwitch = (SwitchView) view.findViewById(R.id.switch_zhiding);
        // Turning the switch on only opens the picker; topFlag and the opened state are set in the
        // picker's select callback.
        topSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void onSwitchOn(SwitchView view) {
                showTimePicker();
            }

            @Override
            public void onSwitchOff(SwitchView view) {
                // Clearing both the flag and the text makes the task send a null publishTime.
                topSwitch.setOpened(false);
                topFlag = 0;
                timeText.setText("");
            }
        });
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        contentLayout = (RelativeLayout) view.findViewById(R.id.rl_gongnengji_content);
        contentEdit = (EditText) view.findViewById(R.id.et_gongnengji_content);
        contentCountText = (TextView) view.findViewById(R.id.tv_gongnengji_content_num);
        extraSwitch = (SwitchView) view.findViewById(R.id.switch_gongnengji);
        extraSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void onSwitchOn(SwitchView view) {
                // Attaching the watcher starts the remaining-character counter; turning the switch
                // off hides the box but leaves its text, which the task still sends.
                extraSwitch.setOpened(true);
                extraEnabled = 1;
                contentLayout.setVisibility(View.VISIBLE);
                contentEdit.addTextChangedListener(contentWatcher);
            }

            @Override
            public void onSwitchOff(SwitchView view) {
                extraSwitch.setOpened(false);
                extraEnabled = 0;
                contentLayout.setVisibility(View.GONE);
            }
        });
        // A submit click reaches onClick, whose switch handles only update_cover, so a submit
        // click takes the default branch; publishing runs from the broadcast.
        submitButton = (Button) view.findViewById(R.id.submit);
        submitButton.setOnClickListener(LinkHomeWorkFragment.this);
    }

    /**
     * 显示年月日时分的滚轮选择器
     */
    public void showTimePicker() {
        // The boolean array in setType shows year, month, day, hour and minute and hides seconds;
        // the outside tap cannot cancel the picker, so it closes only through its own buttons.
        TimePickerView timePickerView = new TimePickerView.Builder(activity, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                //选中事件回调
                String time = formatDate(date);
                // The chosen time is kept only as the text of timeText, which the publish task
                // reads back. Pinning turns on only once a time is chosen.
                timeText.setText(time);
                // Pinning is enabled from here, after the text is set, so the task never sees
                // topFlag 1 with an empty time.
                topFlag = 1;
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
        // The wheels open on the current time.
        timePickerView.setDate(Calendar.getInstance());
        timePickerView.show();
    }

    /**
     * 格式化日期字段
     */
    public String formatDate(Date date) {
        // Gives minute precision in 24-hour form, the same text the task later sends as
        // publishTime; a new formatter is made on each call with the default locale.
        String pattern = "yyyy-MM-dd HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(date);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A key missing from preferences gives an empty string, which the task then places in the
        // request.
        userId = preferences.getString(com.zalveno.ztteacher.PreferenceKeys.userId, "");
        schoolId = preferences.getString(com.zalveno.ztteacher.PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(com.zalveno.ztteacher.PreferenceKeys.mobileSerialNumber, "");
        // The platform code, date stamp and token are computed once here and reused on every
        // publish from this fragment.
        com.zalveno.ztteacher.model.HashToken hashToken = new com.zalveno.ztteacher.model.HashToken();
        appType = hashToken.getPlatformCode();
        timeSpan = hashToken.getDateStamp();
        appKey = hashToken.getToken();
        // Both files have fixed names in this directory, so each new photo or crop overwrites the
        // previous one.
        File dir = new File(Environment.getExternalStorageDirectory(), "images");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (dir != null) {
            cameraFile = new File(dir, getCameraFileName());
            cropFile = new File(dir, getCropFileName());
        }
        // classTag is an index into the shared class list; the list must hold at least classTag +
        // 1 entries or get throws.
        dataList = MainActivity.classList;
        int classTag = preferences.getInt(com.zalveno.ztteacher.PreferenceKeys.classTag, 0);
        Map classMap = dataList.get(classTag);
        // The class id comes from the "classID" entry and is empty when that entry is absent.
        classId = com.zalveno.ztteacher.util.MapUtil.getStringOrEmpty(classMap, "classID");
    }

    @Override
    public void onClick(View v) {
        // The cover image is the only view handled here; the keyboard is hidden first so it does
        // not cover the popup.
        switch (v.getId()) {
            case R.id.update_cover:
                hideKeyboard();
                this.showPhotoPopup(coverImage);
                break;
            default:
                break;
        }
    }

    /**
     * Offers three items: take a photo, pick from the album, or cancel; the photo path ends in
     * onActivityResult with code 1 and the album path with code 2.
     */
    public void showPhotoPopup(View target) {
        new PopupBuilder.Builder(activity)
                .setStyle(PopupBuilder.PopupStyle.PopUp)
                .addItem(new PopupItem(
                        getResources().getString(R.string.pop_takePhoto),
                        PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
                    @Override
                    @AfterPermissionGranted(CAMERA_PERMISSION_REQUEST)
                    public void onItemClick() {
                        // Write access to external storage is requested along with the camera
                        // because the photo goes to a file under external storage.
                        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                            openCamera();
                        } else {
                            // Do not have permissions, request them now
                            EasyPermissions.requestPermissions(LinkHomeWorkFragment.this, getString(R.string.rationale_camera),
                                    CAMERA_PERMISSION_REQUEST, perms);
                        }
                    }
                })).addItem(new PopupItem(
                getResources().getString(R.string.pop_album),
                PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
            @Override
            @AfterPermissionGranted(CAMERA_PERMISSION_REQUEST)
            public void onItemClick() {
                // Only read access is needed because the gallery returns a uri for an existing
                // image.
                String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
                if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(Intent.createChooser(intent, "选择图片"), 2);
                } else {
                    // Do not have permissions, request them now
                    EasyPermissions.requestPermissions(getActivity(), getString(R.string.rationale_photos),
                            CAMERA_PERMISSION_REQUEST, perms);
                }
            }
        })).addItem(new PopupItem(
                getResources().getString(R.string.pop_cancle), PopupItem.ItemStyle.Cancel))
                .build().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // EasyPermissions receives the results and calls back onPermissionsGranted or
        // onPermissionsDenied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d(TAG, "授权成功:" + requestCode + ":" + perms.size());
        // An album grant comes back with the same request code but without CAMERA, so this test
        // keeps it from opening the camera; the user then taps the album item again.
        if (requestCode == CAMERA_PERMISSION_REQUEST && perms.contains(Manifest.permission.CAMERA)
                && EasyPermissions.hasPermissions(getActivity(), Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            openCamera();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(TAG, "授权失败:" + requestCode + ":" + perms.size());
        // Once a permission is permanently denied the system stops asking, so the only route left
        // is the app settings screen.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @SuppressLint("NewApi")
    public void openCamera() {
        // The authority string must match the FileProvider declared in the app manifest or
        // getUriForFile throws.
        photoUri = FileProvider.getUriForFile(activity, "com.zalveno.ztteacher.fileprovider", cameraFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Below Lollipop the output uri is not copied into ClipData automatically, so it is
            // set here so the write grant covers it.
            intent.setClipData(ClipData.newUri(activity.getContentResolver(), "A photo", photoUri));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            // On the oldest versions each activity that can handle the capture intent is granted
            // write access to the uri directly.
            List<ResolveInfo> resInfoList = activity.getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        // With EXTRA_OUTPUT set, the camera writes the full image to cameraFile, and the result
        // intent does not need to carry it.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the camera, 2 the gallery and 3 the crop; the first two both lead to
        // cropImage, and only the crop result changes the cover.
        switch (requestCode) {
            case 1:
                // The camera result is checked by resultCode because its image is in cameraFile
                // rather than in data.
                if (resultCode == Activity.RESULT_OK) {
                    cropImage(getCameraUri(), CROP_SIZE);
                }
                break;
            case 2:
                // A cancelled gallery pick returns null data, which skips cropping.
                if (data != null) {
                    cropImage(data.getData(), CROP_SIZE);
                }
                break;
            case 3:
                if (data != null) {
                    try {
                        // The crop was told to write to cropFile, so the bitmap is read from that
                        // file rather than from data.
                        Uri uri = Uri.fromFile(cropFile);
                        Bitmap bitmap = BitmapUtil.getBitmapFromUri(activity, uri);
                        // The bitmap is re-encoded as JPEG back into cropFile, and that file is
                        // what gets uploaded; Bitmap.compress takes its quality, in the range 0 to
                        // 100, from PreferenceKeys.imageQuality.
                        FileOutputStream outputStream = new FileOutputStream(
                                cropFile);
                        try {
                            // The stream is flushed only when compression succeeds, and the
                            // finally block always closes it.
                            if (bitmap.compress(Bitmap.CompressFormat.JPEG,
                                    com.zalveno.ztteacher.PreferenceKeys.imageQuality, outputStream)) {
                                outputStream.flush();
                            }
                        } finally {
                            outputStream.close();
                        }
                        // The preview and coverChanged are updated only after the file has been
                        // rewritten, so the task never uploads a file that is partly written.
                        coverImage.setImageBitmap(bitmap);
                        coverImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        coverChanged = true;
                    } catch (Exception e) {
                        // On any failure coverChanged keeps its earlier value and the user is
                        // asked to pick again.
                        e.printStackTrace();
                        ToastUtils.showLong(activity, "封面设置失败，请重新选择图片");
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("NewApi")
    private void cropImage(Uri uri, int size) {
        // The crop runs in an external activity that writes its result to the output uri.
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Marshmallow and later a file-scheme uri is swapped for the FileProvider uri of
            // cameraFile with a read grant; content-scheme uris from the gallery are passed
            // through unchanged.
            if (uri.getScheme() != null && uri.getScheme().startsWith("file")) {
                uri = FileProvider.getUriForFile(activity, "com.zalveno.ztteacher.fileprovider", cameraFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // An aspect ratio of 1:1 together with outputX and outputY of size gives a square result.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        intent.putExtra("scale", true);
        // With return-data false the crop returns no bitmap in the intent and writes to the output
        // uri instead, which onActivityResult then reads from cropFile.
        intent.putExtra("return-data", false);
        intent.putExtra("output", getCropUri());
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        // Code 3 sends the result to the branch of onActivityResult that saves and shows the
        // cover.
        startActivityForResult(intent, 3);
    }

    /**
     * 拍照后原图保存地址
     */
    private Uri getCameraUri() {
        // A plain file uri; on Marshmallow and later cropImage replaces it with a FileProvider
        // uri.
        return Uri.fromFile(cameraFile);
    }

    /**
     * 裁剪后存储地址
     */
    private Uri getCropUri() {
        return Uri.fromFile(cropFile);
    }

    /**
     * The fixed name means each capture replaces the last one.
     */
    private String getCameraFileName() {
        return "linkhwcover.jpg";
    }

    private String getCropFileName() {
        return "linkhwcovercrop.jpg";
    }

    @SuppressLint("NewApi")
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the receiver that onViewCreated registered on the host activity.
        this.getActivity().unregisterReceiver(publishReceiver);
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        // The keyboard is hidden only when the window's soft input state is not already hidden and
        // some view has focus, because the hide call needs that view's window token.
        if (activity.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (activity.getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(activity
                        .getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Runs one publish: onPreExecute shows a blocking dialog, uploadInBackground runs off the UI
     * thread, and handleResult reads the response back on the UI thread.
     */
    class PublishHomeWorkTask extends AsyncTask<Void, Void, String> {
        /**
         * A new task is made for each publish, so this starts as null for every attempt.
         */
        private String result;

        @Override
        protected String doInBackground(Void... params) {
            return uploadInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        protected String uploadInBackground(Void... params) {
            try {
                String url = HttpApi.UPLOAD_URL + "&module=homework" +
                        "&userid=" + userId +
                        "&apptype=" + appType +
                        "&schoolid=" + schoolId;
                // With no new cover the post is sent right away with an empty cover and an empty
                // attachment list.
                if (!coverChanged) {
                    ArrayList<Map> attachments = new ArrayList<>();
                    uploadedCover = "";
                    String title = homeworkTitleEdit.getText().toString();
                    String link = linkEdit.getText().toString();
                    // The pin time is read back from the text set by the picker.
                    if (topFlag == 1) {
                        publishTime = timeText.getText().toString();
                    } else {
                        publishTime = null;
                    }
                    String content = contentEdit.getText().toString();
                    // The raw response string goes back as the task result for handleResult to
                    // parse.
                    result = HttpApi.execute(new PublishPostRequest(userId, schoolId, classId, appType, title,
                            link, uploadedCover, topFlag, ownerType, publishTime, listType, extraEnabled, content, timeSpan, appKey, attachments, mobileSerialNumber));
                    return result;
                } else {
                    //上传图片获取地址
                    com.zalveno.ztteacher.util.UploadHelper uploadHelper = new com.zalveno.ztteacher.util.UploadHelper(getActivity());
                    // The upload reports through a callback, so the background thread waits on
                    // this latch; the one-element array lets the callback pass back its success
                    // flag.
                    final CountDownLatch latch1 = new CountDownLatch(1);
                    boolean[] uploadResult = new boolean[1];
                    uploadHelper.uploadPhoto(cropFile, "homework", "1", new com.zalveno.ztteacher.util.UploadHelper.UploadCallback() {
                        @Override
                        public void onUploaded(String url, Boolean success, int retryCount) {
                            // The callback stores the cover URL before it counts down, so the code
                            // after await reads the uploaded URL.
                            uploadedCover = url;
                            uploadResult[0] = success;
                            latch1.countDown();
                        }
                    });
                    // await returns only after the callback has counted down once.
                    latch1.await();
                    //图片上传成功后发布
                    if (uploadResult[0]) {
                        // This branch runs only when the upload reported success; on failure
                        // control falls through to return null, which gives the failure message.
                        ArrayList<Map> attachments = new ArrayList<>();
                        String title = homeworkTitleEdit.getText().toString();
                        String link = linkEdit.getText().toString();
                        if (topFlag == 1) {
                            publishTime = timeText.getText().toString();
                        } else {
                            publishTime = null;
                        }
                        String content = contentEdit.getText().toString();
                        try {
                            // If this request throws, result stays null and handleResult shows the
                            // failure message.
                            result = HttpApi.execute(new PublishPostRequest(userId, schoolId, classId, appType, title,
                                    link, uploadedCover, topFlag, ownerType, publishTime, listType, extraEnabled, content, timeSpan, appKey, attachments, mobileSerialNumber));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return result;
                    }
                }

            } catch (Exception e) {
                // Any other exception in either branch also ends in a null result.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // setCancelable(false) keeps the dialog up until handleResult dismisses it.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("正在发布......");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected void handleResult(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // null means any failure in the task; the string "timeout" gets its own message; any
            // other text is parsed as JSON and its status checked.
            if (result == null) {
                ToastUtils.showLong(activity, "发布校园作业失败!");
            } else if (result.equals("timeout")) {
                ToastUtils.showLong(activity, "发布校园作业超时!");
            } else {
                Map resultMap = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                try {
                    if (HttpApi.checkStatus(resultMap)) {
                        ToastUtils.showLong(activity, "发布校园作业成功");
                        // On success the shared cache and the static BitmapUtil selection state
                        // are cleared, and the host activity is finished.
                        CacheUtil.clear();
                        BitmapUtil.bitmapList.clear();
                        BitmapUtil.pathList.clear();
                        BitmapUtil.itemList.clear();
                        BitmapUtil.selectedCount = 0;
                        coverChanged = false;
                        activity.finish();
                    } else {
                        ToastUtils.showLong(activity, "发布校园作业失败!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 收到发布广播后校验输入，通过后开始发布
     */
    private BroadcastReceiver publishReceiver = new BroadcastReceiver() {

        // Checks in order: title length, empty title, empty link, the Patterns.WEB_URL match, a
        // stricter URL and URI parse, then the content required when the extra switch is on; only
        // when all pass does it start a new PublishHomeWorkTask, since an AsyncTask can run only
        // once.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String title = homeworkTitleEdit.getEditableText().toString().trim();
                if (title.length() > maxTitleLength) {
                    ToastUtils.showLong(activity, "作业标题字数超过100字符!");
                    return;
                } else if (title.equals("") || title.equals(null)) {
                    ToastUtils.showLong(activity, "作业标题不能为空哦");
                    return;
                } else {
                    // The link is trimmed before it is checked, so a link of only spaces counts as
                    // empty.
                    String link = linkEdit.getEditableText().toString().trim();
                    if (link.equals("") || link.equals(null)) {
                        ToastUtils.showLong(activity, "请编辑作业链接网址");
                        return;
                    } else if (!Patterns.WEB_URL.matcher(link).matches()) {
                        ToastUtils.showLong(activity, "请编辑正确的链接网址");
                        return;
                    } else {
                        // Patterns.WEB_URL accepts a link typed without a scheme, but new URL
                        // throws MalformedURLException for it, and the catch below shows the same
                        // invalid-link message.
                        URL url = new URL(link);
                        // The URI is built only as a further check; a path or query it cannot
                        // encode throws URISyntaxException, which is reported as an invalid link.
                        URI uri = new URI(url.getProtocol(), url.getHost(), url.getPath(), url.getQuery(), null);
                        String content = contentEdit.getEditableText().toString().trim();
                        // Content is required only while extraEnabled is 1; when the switch is
                        // off, empty content passes.
                        if (extraEnabled == 1) {
                            //向功能机家长发送的开关打开时，内容不能为空
                            if (content.equals("") || content.equals(null)) {
                                ToastUtils.showLong(activity, "请输入向功能机家长发送的作业内容");
                                return;
                            }
                        }
                        //其它校验通过
                        new PublishHomeWorkTask().execute();
                        return;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                ToastUtils.showLong(activity, "请编辑正确的链接网址");
                return;
            } catch (URISyntaxException e) {
                e.printStackTrace();
                ToastUtils.showLong(activity, "请编辑正确的链接网址");
                return;
            } catch (Exception e) {
                // Other exceptions are only logged, so nothing is published and no message is
                // shown.
                e.printStackTrace();
                return;
            }
        }
    };

    /**
     * A full-screen popup with camera, photo and cancel buttons; the constructor shows it at the
     * bottom of parent right away, and each button dismisses it after acting.
     */
    public class PicturePopupWindow extends PopupWindow {
        public PicturePopupWindow(Context context, View parent) {
            View view = View.inflate(context, R.layout.item_popupwindows, null);
            view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_ins));
            LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
            ll_popup.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_bottom_in_2));
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            // A background drawable, even an empty one, together with setOutsideTouchable lets a
            // touch outside the content dismiss the window.
            setBackgroundDrawable(new BitmapDrawable());
            setFocusable(true);
            setOutsideTouchable(true);
            setContentView(view);
            showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            // Any touch on the root view that no child button handles also dismisses the popup.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    dismiss();
                    return true;
                }
            });
            update();
            Button item_popupwindows_camera = (Button) view.findViewById(R.id.item_popupwindows_camera);
            Button item_popupwindows_Photo = (Button) view.findViewById(R.id.item_popupwindows_Photo);
            Button item_popupwindows_cancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);
            item_popupwindows_camera.setOnClickListener(new View.OnClickListener() {
                @Override
                @AfterPermissionGranted(CAMERA_PERMISSION_REQUEST)
                public void onClick(View v) {
                    String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                        openCamera();
                    } else {
                        // Do not have permissions, request them now
                        EasyPermissions.requestPermissions(getActivity(), getString(R.string.rationale_camera),
                                CAMERA_PERMISSION_REQUEST, perms);
                    }
                    // The popup is dismissed whether the camera opened or a permission request was
                    // made.
                    dismiss();
                }
            });
            item_popupwindows_Photo.setOnClickListener(new View.OnClickListener() {
                @Override
                @AfterPermissionGranted(CAMERA_PERMISSION_REQUEST)
                @SuppressLint("NewApi")
                public void onClick(View v) {
                    String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
                    if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        // Code 2 sends the chosen image to the crop step, as it does from
                        // showPhotoPopup.
                        startActivityForResult(Intent.createChooser(intent, "选择图片"), 2);
                    } else {
                        // Do not have permissions, request them now
                        EasyPermissions.requestPermissions(getActivity(), getString(R.string.rationale_photos),
                                CAMERA_PERMISSION_REQUEST, perms);
                    }
                    dismiss();
                }
            });
            item_popupwindows_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * 内容输入框监听器
     */
    TextWatcher contentWatcher = new TextWatcher() {

        // onTextChanged stores the latest text so that afterTextChanged can compare its length
        // with the limit.
        private CharSequence temp;
        private int selectionStart = 0;
        private int selectionEnd = 0;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The counter shows the characters left, so 175 characters display as 5/180.
            int number = maxContentLength - editable.length();
            contentCountText.setText(number + "/" + maxContentLength);
            selectionStart = contentEdit.getSelectionStart();
            selectionEnd = contentEdit.getSelectionEnd();
            // Over the limit, the excess characters just before the cursor are removed, then the
            // text is set again and the cursor put back at its old end position.
            if (temp.length() > maxContentLength) {
                // With 183 characters and the cursor after character 100, excess is 3, so delete
                // removes indexes 97 to 99; Math.max keeps the start from going below 0 when the
                // cursor is near the beginning.
                int excess = temp.length() - maxContentLength;
                editable.delete(Math.max(0, selectionEnd - excess), selectionEnd);
                int tempSelection = selectionEnd;
                contentEdit.setText(editable);
                contentEdit.setSelection(tempSelection);
            }
        }
    };

}
