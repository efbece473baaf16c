/*
 * Lets the user confirm a pickup by another family member. It shows the child's photo and name
 * from a map passed in the intent, lists related people in a grid, and sends only when a person is
 * chosen and a cropped photo is ready. The camera button checks permissions and opens the system
 * camera, which writes into photoFile. The crop screen then writes into cropFile, and that result
 * is re-encoded as JPEG and marks cropReady. Sending runs DaijiesongTask, which uploads cropFile,
 * waits for the upload callback, and then sends a PunchCardRequest carrying the uploaded name; on
 * success the activity finishes.
 */
package com.zalveno.ztteacher.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Intent;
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
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.FootbarAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.request.PunchCardRequest;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.util.UploadHelper;
import com.zalveno.ztteacher.view.ParentGridView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 确定代接送
 */

public class ConfirmDaijiesongActivity extends CommonActivity implements EasyPermissions.PermissionCallbacks
{
    private final int maxImageSize = 200;
    private final int spanCount = 3;

    protected ImageLoader imageLoader3 = ImageLoader.getInstance();

    /**
     * Map read from the EXTRA_TAG_LISTS extra; it supplies UserID, Name, PhotoUrl and
     * relationshipList.
     */
    private Map tagList;
    /**
     * Destination the crop screen writes to, and the file that gets uploaded; its fixed name means
     * each crop overwrites the previous one.
     */
    File cropFile;
    /**
     * Camera output file under the images folder; it has a fixed name, so each new photo replaces
     * the last.
     */
    File photoFile;
    private Uri photoUri;
    private byte[] imageBytes;
    public static final String EXTRA_TAG_LISTS = "tag_lists";

    private String userId;
    private String schoolId;
    private String appType;//平台标识符
    private String appKey;
    private String timeSpan;
    private String mobileSerialNumber;//硬件标识符

    private String accountId;

    private DisplayImageOptions imageOptions2;

    private ImageButton backButton;
    private TextView sendButton;
    private TextView nameText;
    private List<Map> relationshipList;
    private FootbarAdapter photoAdapter;
    private ImageView headImage;
    private ImageView cameraImage;
    private ParentGridView parentGridView;
    private Bitmap bitmap;
    private Button submitButton;

    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int REQUEST_CAMERA_PERMISSION = 124;
    private static final String TAG = "ConfirmDaijiesongActivity";
    private static final int CROP_OUTPUT_SIZE = 500;
    /**
     * Stays empty until a grid item is tapped, and while empty the send button only shows a toast.
     */
    private String selectedFamilyId = "";
    /**
     * Set true only after a crop result has been re-encoded successfully; it is reset to false
     * each time a crop result arrives.
     */
    private boolean cropReady = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_daijiesong);


        // Missing preference values become empty strings and are passed to the request as they
        // are.
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        // Token, platform code and date stamp are taken once at creation, so a later send reuses
        // the same timeSpan.
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The launching intent must carry a Map under EXTRA_TAG_LISTS; if the extras or the map
        // are null, this line or the next ones throw.
        tagList = (Map) extras.get(EXTRA_TAG_LISTS);
        accountId = MapUtil.getStringOrEmpty(tagList,"UserID");
        relationshipList = MapUtil.normalizeList((List) tagList.get("relationshipList"));
        // Must run after tagList and relationshipList are set, because initView reads both.
        initView();

        imageOptions2 = new DisplayImageOptions.Builder() //图片加载配置
                .showImageOnLoading(R.mipmap.head_man)
                .showImageForEmptyUri(R.mipmap.head_man)
                .showImageOnFail(R.mipmap.head_man)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();

        File file = new File(Environment.getExternalStorageDirectory(), "images");
        if (!file.exists()) {
            file.mkdirs();
        }

        if (file != null) {
            // Both paths depend on the folder above, which is created if it does not already
            // exist.
            photoFile = new File(file, getPhotoFileName());
            cropFile = new File(file, getCropFileName());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void initView()
    {
        super.initView();
        setTitleBackOnly(getResources().getString(R.string.home_PickUpConfirmation));

        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        sendButton = (TextView) findViewById(R.id.title_bar_right_send);
        sendButton.setVisibility(View.VISIBLE);
        sendButton.setText(getResources().getString(R.string.home_send));

        // The send button is handled by this activity's onClick, in the title_bar_right_send case.
        sendButton.setOnClickListener(this);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        headImage = (ImageView) findViewById(R.id.iv_kid_head);//宝贝头像
        // String.valueOf turns a missing PhotoUrl into the text "null" instead of a null
        // reference; head_man is shown while loading and on error.
        String photoUrl = String.valueOf(tagList.get("PhotoUrl"));//头像地址
        Glide.with(this.activity).load(photoUrl).placeholder(R.mipmap.head_man)
                .error(R.mipmap.head_man).into(headImage);

        nameText = (TextView) findViewById(R.id.tv_kid_name);
        nameText.setText(MapUtil.getStringOrEmpty(tagList,"Name"));//名字

        cameraImage = (ImageView) findViewById(R.id.iv_camera);//相机
        cameraImage.setOnClickListener(this);

        parentGridView = (ParentGridView)findViewById(R.id.daijiesong_parent_gridview);
        // The adapter and click listener are set only when there is at least one relationship;
        // with none, nobody can be selected and sending always ends in the selection toast.
        if(relationshipList.size() > 0)
        {
            photoAdapter = new FootbarAdapter(activity, relationshipList,"PhotoUrl", "name");
            parentGridView.setAdapter(photoAdapter);
            parentGridView.setOnItemClickListener(new ParentItemClickListener());
        }
    }


    class ParentItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            photoAdapter.setSelectedIndex(position);
            // Invalidating the data set redraws the grid so the new selection highlight shows.
            photoAdapter.notifyDataSetInvalidated();
            // A familyID that arrives as decimal text is cut at the dot; for example "12.0" has
            // its dot at index 2, so substring(0,2) gives "12".
            selectedFamilyId = MapUtil.getStringOrEmpty(relationshipList.get(position),"familyID");
            if(selectedFamilyId.indexOf(".")>=0)
            {
                selectedFamilyId = selectedFamilyId.substring(0,selectedFamilyId.indexOf("."));
            }
        }
    }


    @Override
    public void onClick(View paramView)
    {
        switch (paramView.getId()){
            case R.id.iv_camera://打开相机
                //调用相机
                String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

                // With both permissions held the camera opens directly; otherwise they are
                // requested, and @AfterPermissionGranted on openCamera reruns it once they are
                // granted.
                if (EasyPermissions.hasPermissions(activity, perms)) {
                    openCamera();
                } else {
                    // Do not have permissions, request them now
                    EasyPermissions.requestPermissions(activity, getString(R.string.camera_write),
                            REQUEST_CAMERA_PERMISSION, perms);
                }

                break;
            case R.id.title_bar_right_send://发送
                // Checks run in this order: a chosen person without a ready photo gets the photo
                // toast, and no chosen person gets the selection toast whatever the photo state.
                if(!"".equals(selectedFamilyId) && !cropReady){
                    ToastUtils.showLong(activity, "请添加代接送人照片");
                    break;
                }
                if(!"".equals(selectedFamilyId)){
                    DaijiesongTask mDaijiesongTask = new DaijiesongTask();
                    mDaijiesongTask.execute(new Void[0]);
                }else{
                    ToastUtils.showLong(activity,"请选择一位接收人");
                }

                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d(TAG, "授权成功:" + requestCode+":"+perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(TAG, "授权失败:" + requestCode+":"+perms.size());
        // The settings screen opens only for a permanent denial; returning from it reaches the
        // DEFAULT_SETTINGS_REQ_CODE branch of onActivityResult.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnIntent);
        // 如果未能正常得到拍摄结果，直接取消，不再进行操作
        if(resultCode == 0) {
            return ;
        }

        if(requestCode == REQUEST_TAKE_PHOTO) {
            // The camera result leads straight into cropping the file Uri of photoFile; startCrop
            // swaps this Uri for a content Uri on API 23 and up.
            startCrop(getPhotoUri(), CROP_OUTPUT_SIZE);

        } else if (requestCode == 3) {
            // Request code 3 is the crop request sent by startCrop.
            try {
                cropReady = false;
                Uri outUri = Uri.fromFile(cropFile);
                // The crop output is decoded and then written back over the same file as JPEG at
                // PreferenceKeys.imageQuality. Any exception leaves cropReady false, because it
                // was reset just above.
                Bitmap bitmap = BitmapUtil.decodeUri(activity,outUri);
                FileOutputStream outputStream = null;

                outputStream = new FileOutputStream(cropFile);
                try {
                    if(bitmap.compress(Bitmap.CompressFormat.JPEG, PreferenceKeys.imageQuality, outputStream)) {
                        outputStream.flush();
                        cropReady = true;
                    }
                } finally {
                    // Closed in finally so the stream is released even when compress throws.
                    outputStream.close();
                }

                // The cropped picture replaces the camera icon as a preview.
                cameraImage.setImageBitmap(bitmap);

            } catch(Exception e) {
                e.printStackTrace();
            }

        } else if(requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE){//在系统应用权限界面打开后

            Toast.makeText(this, getResources().getString(R.string.returned_from_app_settings_to_activity),
                    Toast.LENGTH_SHORT)
                    .show();
        }

    }

    @SuppressLint("NewApi")
    private void startCrop(Uri uri, int outputSize) {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");

        // On API 23 and up a file: Uri is replaced by a FileProvider content Uri, which always
        // points to photoFile, with read access granted to the crop screen.
        if (Build.VERSION.SDK_INT >= 23) {
            if (uri.getScheme() != null && uri.getScheme().startsWith("file")) {
                uri = FileProvider.getUriForFile(activity,
                        "com.zalveno.ztteacher.fileprovider", photoFile);
                cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        // 指定URI和（图片）MIME type
        cropIntent.setDataAndType(uri, "image/*");

        // Enable crop
        cropIntent.putExtra("crop", "true");

        // Aspect ratio
        cropIntent.putExtra("aspectX", 1);
        // Aspect 1:1 together with outputX/outputY of outputSize asks for a square; with
        // CROP_OUTPUT_SIZE that is 500×500.
        cropIntent.putExtra("aspectY", 1);

        // Output image size
        cropIntent.putExtra("outputX", outputSize);
        cropIntent.putExtra("outputY", outputSize);
        // 设置裁剪
        cropIntent.putExtra("scale", true);
        // No bitmap comes back in the result Intent; the crop is written to the EXTRA_OUTPUT Uri
        // (cropFile), which onActivityResult reads.
        cropIntent.putExtra("return-data", false);

        // 保存输出结果
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, getCropUri());

        // 输出图片格式
        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        cropIntent.putExtra("noFaceDetection", true);   // face detection

        // Code 3 is matched in onActivityResult.
        startActivityForResult(cropIntent, 3);
    }

    // 调用系统拍照程序，包含处理对应的URI权限
    @SuppressLint("NewApi")
    @AfterPermissionGranted(REQUEST_CAMERA_PERMISSION)
    public void openCamera()
    {
        // photoUri is used only for the camera; the crop step reaches photoFile again through
        // getPhotoUri.
        photoUri = FileProvider.getUriForFile(activity, "com.zalveno.ztteacher.fileprovider",photoFile);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The write grant differs by API level: on 21 and up the flag alone is used, on 16–20
        // ClipData is attached so the flag applies to the Uri, and below 16 every activity that
        // can handle the capture intent gets an explicit grant.
        if (Build.VERSION.SDK_INT >= 21) {
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= 16) {
            ClipData clipData = ClipData.newUri(getContentResolver(), "A photo",
                    photoUri);
            cameraIntent.setClipData(clipData);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            List<ResolveInfo> resInfoList =
                    getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, photoUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO);
    }

    @Override
    public void initEvents()
    {
        super.initEvents();
    }

    private Uri getPhotoUri(){
        return Uri.fromFile(photoFile);
    }


    private String getPhotoFileName(){
        return "daijiesong.jpg";
    }

    private Uri getCropUri(){
        return Uri.fromFile(cropFile);
    }

    private String getCropFileName(){
        return "daijiesongcrop.jpg";
    }


    /**
     * Runs the upload and the pickup request off the UI thread and reports the response string to
     * onSendResult.
     */
    class DaijiesongTask extends AsyncTask<Void, Integer, String> {
        private String result;
        String uploadResult;

        @Override
        protected String doInBackground(Void... params) {
            return  uploadAndSend(params);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String result)
        {
            onSendResult(result);
        }
        // 在后台上传照片，上传成功后提交代接送请求
        protected String uploadAndSend(Void... voids) {
            try {
                // 上传图片给服务端
                UploadHelper uploadHelper = new UploadHelper(activity);
                //利用CountDownLatch同步闭锁，使程序异步变同步
                final CountDownLatch latch = new CountDownLatch(1);
                // One-element array so the anonymous callback can pass the success flag back to
                // this method.
                final boolean[] uploadSuccess = new boolean[1];

                // The callback may fire on another thread; it stores the uploaded name in
                // uploadResult and releases the latch.
                uploadHelper.uploadPhoto(cropFile, "attendance", "1",
                        new UploadHelper.UploadCallback(){
                            // Called Asynchronously
                            @Override
                            public void onUploaded(String name, Boolean success, int errorCode) {
                                uploadResult = name;
                                uploadSuccess[0] = success;
                                latch.countDown();
                            }
                        });

                // Waits with no timeout, so the background thread is blocked until onUploaded
                // calls countDown.
                latch.await();//等待上传结果

                // If the upload fails, no request is sent and result stays null, so onSendResult
                // receives null.
                if(uploadSuccess[0]){
                    result = HttpApi.execute(new PunchCardRequest(userId, accountId, schoolId,
                            appType,
                            selectedFamilyId,
                            uploadResult, appKey, timeSpan, mobileSerialNumber));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception during the upload or the request also returns null.
                return null;
            }
            return result;
        }

        /**
         * Runs on the UI thread through onPostExecute. A status accepted by checkStatus shows the
         * success toast and closes the activity; any other status shows the photo toast.
         */
        protected void onSendResult(String result)
        {
            super.onPostExecute(result);

            Map resultMap = JsonUtils.fromJsonWithClassDefault(result, Map.class);

            try {
                if (HttpApi.checkStatus(resultMap)) {

                    ToastUtils.showLong(activity,"代接送成功");
                    finish();

                } else {
                     ToastUtils.showLong(activity, "请添加代接送人照片");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }




}
