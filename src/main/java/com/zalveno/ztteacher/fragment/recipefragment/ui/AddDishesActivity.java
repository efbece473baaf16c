/*
 * Lets the user add a new dish or edit an existing one, made of a name and an optional square
 * cover photo. Intent extras prefill the name, cover URL, screen title and dish id, and a title
 * equal to the edit string picks the edit request over the add request. A cover comes from the
 * camera or the gallery through a popup gated by runtime permissions, goes through a system crop
 * screen into a fixed file, and is rewritten as JPEG. Saving runs UploadDishTask, which uploads
 * that file first when one exists, then sends the dish request and, on success, broadcasts a
 * refresh, clears shared image state and finishes.
 */
package com.zalveno.ztteacher.fragment.recipefragment.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.CommonActivity;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.request.AttachmentPostRequest;
import com.zalveno.ztteacher.request.MealAttachmentRequest;
import com.zalveno.ztteacher.popwindow.PopupBuilder;
import com.zalveno.ztteacher.popwindow.PopupItem;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.util.CacheUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.StringUtils2;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.util.UploadHelper;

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
 * 新增菜谱
 */

public class AddDishesActivity extends CommonActivity implements EasyPermissions.PermissionCallbacks {


    /**
     * Both popup items request their permissions with this one code, so the grant and deny
     * callbacks cannot tell which item asked.
     */
    private static final int REQUEST_PERMISSION_CODE = 125;
    private final int mediumSize = 200;
    /**
     * These three codes route results in onActivityResult through the chain camera, then crop, or
     * gallery, then crop.
     */
    private final int REQUEST_CAMERA = 1; // 拍照
    private final int smallSize = 100;
    private final int REQUEST_PICK = 2;
    private final int REQUEST_CROP = 3;
    private static final String TAG = "AddDishesActivity";
    private String teacherId;
    private String schoolId;
    private String appType;
    private String appKey;
    private String timeSpan;
    private String mobileSerialNumber;
    private String userId;
    private ImageButton backButton;
    private LinearLayout saveLayout;
    private Button saveButton;
    private ImageView coverView;
    private EditText nameEdit;
    private String mealName;
    private String attachmentUrl;
    private String title;
    /**
     * Becomes true only after a crop result has been decoded and rewritten, and it decides whether
     * saving uploads the picture first.
     */
    private boolean hasLocalImage = false;
    private Uri coverUri;
    /**
     * The camera writes its full-size photo here through a FileProvider URI; the name is fixed, so
     * each new photo overwrites the last.
     */
    File coverFile; // 原图
    /**
     * The crop screen writes here, the result is then rewritten as JPEG in place, and this is the
     * file that gets uploaded.
     */
    File cropFile;  // cropped
    private String dishId;
    private String mealPicId;
    private String dishName;
    /**
     * Used as both crop output width and height, so with a 1:1 aspect a saved cover is 500 by 500
     * pixels.
     */
    private static final int MAX_IMAGE_SIZE = 500;
    private ProgressDialog progressDialog;

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_dishes);

        // initData must run before initEvents, because initEvents fills the name field and cover
        // view from the extras it reads.
        initData();
        initEvents();
        initView();
        // 图片加载显示配置
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_photo)
                .showImageForEmptyUri(R.mipmap.default_photo)
                .showImageOnFail(R.mipmap.default_photo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();
    }

    @Override
    public void initData() {
        super.initData();

        // A missing preference gives an empty string, which is then sent as-is in every request.
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        // The platform code, token and date stamp are taken once here, so every request made from
        // this screen reuses the same values.
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
        // A missing extra leaves the field null; a null title falls through every edit check and
        // gives add behaviour.
        mealName = getIntent().getStringExtra("meal_name");
        attachmentUrl = getIntent().getStringExtra("attachmentUrl");
        title = getIntent().getStringExtra("title");
        dishId = getIntent().getStringExtra("ID");
        mealPicId = getIntent().getStringExtra("meal_pic_id");

        // Both working files live in an images folder at the external storage root, created on
        // first use.
        File dir = new File(Environment.getExternalStorageDirectory(), "images");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (dir != null) {
            coverFile = new File(dir, getCoverFileName());
            cropFile = new File(dir, getCropFileName());
        }
    }

    @Override
    public void initEvents() {
        super.initEvents();
        coverView = (ImageView) findViewById(R.id.iv_dishes_cover);
        nameEdit = (EditText) findViewById(R.id.edit_dishes_name);
        saveLayout = (LinearLayout) findViewById(R.id.ll_save);
        saveButton = (Button) findViewById(R.id.bt_save);
        saveButton.setOnClickListener(this);
        saveLayout.setOnClickListener(this);
        coverView.setOnClickListener(this);
        nameEdit.setText(mealName);
        // Only an exact empty string shows the camera button; a null URL, as when the extra is
        // missing, goes to the second branch instead.
        if ("".equals(attachmentUrl)) {
            Glide.with(activity).load(R.mipmap.btn_paizhao).into(coverView);
        } else {
            Glide.with(activity).load(attachmentUrl)
                    .error(R.mipmap.default_photo)
                    .placeholder(R.mipmap.default_photo)
                    .into(coverView);

        }
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly(this.title);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The save layout and the save button both lead to the same save.
        switch (v.getId()) {
            case R.id.iv_dishes_cover:
                Popwindow(coverView);
                break;
            case R.id.ll_save:
            case R.id.bt_save:
                saveDish();
                break;
            default:
                break;
        }
    }

    /**
     * Builds a popup with take-photo, album and cancel items; take-photo needs camera and
     * write-storage permission, album needs read-storage permission.
     */
    public void Popwindow(View view) {
        new PopupBuilder.Builder(this).
                setStyle(PopupBuilder.PopupStyle.PopUp).
                addItem(new PopupItem(getResources().getString(R.string.pop_takePhoto), PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
                    @Override
                    @AfterPermissionGranted(REQUEST_PERMISSION_CODE)
                    public void onItemClick() {
                        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        // When any permission is missing the request is made instead of acting,
                        // and the answer comes back through onRequestPermissionsResult.
                        if (EasyPermissions.hasPermissions(activity, perms)) {
                            // 拍照
                            takePhoto();
                        } else {
                            EasyPermissions.requestPermissions(activity, getString(R.string.camera_write), REQUEST_PERMISSION_CODE, perms);
                        }
                    }
                })).
                addItem(new PopupItem(getResources().getString(R.string.pop_album), PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
                    @Override
                    @AfterPermissionGranted(REQUEST_PERMISSION_CODE)
                    @SuppressLint("NewApi")
                    public void onItemClick() {
                        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
                        if (EasyPermissions.hasPermissions(activity, perms)) {
                            //打开相册
                            Intent picture = new Intent(Intent.ACTION_PICK);
                            // ACTION_PICK on the external images collection, wrapped in a chooser;
                            // the picked item's content URI returns in data under REQUEST_PICK.
                            picture.setDataAndType(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    "image/*");
                            startActivityForResult(
                                    Intent.createChooser(picture, "选择图片"),
                                    REQUEST_PICK);
                        } else {
                            EasyPermissions.requestPermissions(activity, getString(R.string.camera_write), REQUEST_PERMISSION_CODE, perms);
                        }
                    }
                })).
                addItem(new PopupItem(getResources().getString(R.string.pop_cancle), PopupItem.ItemStyle.Cancel)).
                build().show();
    }

    /**
     * Function: 相机获取图片
     */
    @SuppressLint("NewApi")
    public void takePhoto() {
        // The authority must match a FileProvider declared for the app; the camera writes to this
        // URI through EXTRA_OUTPUT, so no image comes back in the result data.
        coverUri = FileProvider.getUriForFile(activity, "com.zalveno.ztteacher.fileprovider", coverFile);
        Intent getImageByCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Granting write access differs by platform level: from Lollipop the intent flag alone is
        // used, Jelly Bean to KitKat also put the URI in ClipData so the flag covers it, and older
        // releases grant it to each app that can handle the capture intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getImageByCamera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ClipData clipData = ClipData.newUri(getContentResolver(), "A photo", coverUri);
            getImageByCamera.setClipData(clipData);
            getImageByCamera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(getImageByCamera, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, coverUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

        }
        getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, coverUri);
        startActivityForResult(getImageByCamera, REQUEST_CAMERA);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled camera, picker or crop returns here, so super.onActivityResult is not
        // reached for those cancelled results.
        if (resultCode == Activity.RESULT_CANCELED && requestCode != AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            return;
        }
        // Camera and pick results both feed cropImage, and only the crop result changes the cover
        // and hasLocalImage.
        switch (requestCode) {

            case REQUEST_CAMERA:
                // The result data is ignored here because the photo is already in coverFile; its
                // file URI is converted in cropImage when needed.
                cropImage(getCoverUri(), MAX_IMAGE_SIZE);
                break;
            case REQUEST_PICK:
                // A pick result without data has no URI to crop, so nothing happens.
                if (data != null) {
                    cropImage(data.getData(), MAX_IMAGE_SIZE);
                }
                break;
            case REQUEST_CROP:
                // Even though the crop output goes to cropFile, the step is skipped when the crop
                // screen returns no data intent.
                if (data != null) {
                    try {
                        // The bitmap is fully decoded before the stream opens, because opening
                        // FileOutputStream truncates cropFile; reversing the order would destroy
                        // the image before reading it.
                        Bitmap bitmap = BitmapUtil.decodeBitmap(this, Uri.fromFile(cropFile));
                        FileOutputStream fos = new FileOutputStream(cropFile);
                        try {
                            // Rewrites the crop as JPEG at the shared quality setting, so the
                            // upload always sends that format whatever the crop app wrote.
                            if (bitmap.compress(Bitmap.CompressFormat.JPEG, PreferenceKeys.imageQuality, fos)) { //将输出流写到指定地址
                                fos.flush();
                            }
                        } finally {
                            fos.close();
                        }

                        // Shows the decoded bitmap itself, stretched to fill the view.
                        coverView.setImageBitmap(bitmap);
                        coverView.setScaleType(ImageView.ScaleType.FIT_XY);

                        // Any exception in decode or write skips this, so a failed crop leaves
                        // saving on the no-image path.
                        hasLocalImage = true;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Reached when the user comes back from the app settings screen opened after a
            // permanent denial; only a toast is shown.
            case AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE:
                if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
                    Toast.makeText(this, R.string.returned_from_app_settings_to_activity, Toast.LENGTH_SHORT).show();
                }
                break;
        }
        // Reached for non-cancelled results and for the settings return; cancelled ones have
        // already returned above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("NewApi")
    private void cropImage(Uri uri, int outputSize) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Marshmallow a file URI is swapped for a FileProvider URI of coverFile with read
            // permission granted; only the camera path passes a file URI, while gallery content
            // URIs pass through unchanged.
            if (null != uri.getScheme() && uri.getScheme().startsWith("file")) {
                uri = FileProvider.getUriForFile(activity, "com.zalveno.ztteacher.fileprovider", coverFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // A 1:1 aspect with 500 by 500 output and scaling gives a square cover; return-data false
        // makes the crop app write to EXTRA_OUTPUT rather than returning a bitmap in extras.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputSize);
        intent.putExtra("outputY", outputSize);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        // The output target is a plain file URI for cropFile, which onActivityResult then reads
        // back with Uri.fromFile.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getCropUri());
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, REQUEST_CROP);
    }

    private Uri getCoverUri() {
        return Uri.fromFile(coverFile);
    }

    private Uri getCropUri() {
        return Uri.fromFile(cropFile);
    }

    /**
     * Fixed names, so repeated photos and crops reuse the same two files.
     */
    private String getCoverFileName() {
        return "recipecover.jpg";
    }

    private String getCropFileName() {
        return "recipecovercrop.jpg";
    }

//  ===========================================拿到用户分配的SD卡存取权限，6.0的权限管理================================================================//

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions turns the raw result into calls to onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d(TAG, "授权成功:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(TAG, "授权失败:" + requestCode + ":" + perms.size());
        // After a "don't ask again" denial only the system settings can grant access, so the
        // settings dialog is offered; its return arrives with DEFAULT_SETTINGS_REQ_CODE.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    //============================== 点击保存  ==========================================
    private void saveDish() {
        dishName = nameEdit.getEditableText().toString();
        // An empty name stops saving with a toast and no request is made.
        if (StringUtils2.isEmpty(dishName)) {
            ToastUtils.showLong(activity, "请输入菜品名称");
        } else {
            // A new task is started per tap; the non-cancelable progress dialog shown in
            // onPreExecute blocks further taps until it is dismissed.
            new UploadDishTask().execute();
        }
    }

    /**
     * Returns the server response string, or null when anything fails, and reports the outcome on
     * the UI thread.
     */
    class UploadDishTask extends AsyncTask<Void, Void, String> {
        private String result;

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Four request shapes: edit sends dishId while add does not, and without a new
                // image both send empty strings for image code and path.
                if (!hasLocalImage) {

                    // 没有新拍的图，直接提交菜品信息
                    if ("编辑菜品".equals(title)) {
                        result = HttpApi.execute(new MealAttachmentRequest(userId, schoolId, appType, dishId, dishName, "", "", appKey, timeSpan, mobileSerialNumber));
                    } else {
                        // 添加菜品
                        result = HttpApi.execute(new AttachmentPostRequest(userId, schoolId, appType, dishName, "", "", appKey, timeSpan, mobileSerialNumber));
                    }
                } else {
                    // 如果是本地拍的图，就先将图上传，在进行菜品请求

                    UploadHelper uploadHelper = new UploadHelper(activity);

                    // The latch of one turns the upload callback into a blocking wait on this
                    // background thread; one-element arrays carry the callback's values out, since
                    // captured locals must be final.
                    final CountDownLatch latch = new CountDownLatch(1);
                    final String[] imageCode = new String[1];
                    final String[] imageResult = new String[1];
                    final boolean[] imageSucess = new boolean[1];
                    uploadHelper.uploadPhoto(cropFile, "dishes", "1", new UploadHelper.UploadCallback() {

                        @Override
                        public void onUploaded(String filepath, Boolean success, int what) {
                            // 回传code
                            imageCode[0] = "" + what;
                            imageResult[0] = filepath;
                            imageSucess[0] = success;
                            latch.countDown();
                        }
                    });

                    latch.await();   // 等待图片上传完成
                    // When the upload fails no dish request is sent, result stays null because
                    // each task instance starts with it null, and the failure toast follows.
                    if (imageSucess[0]) {

                        // 有本地图并且上传成功
                        if ("编辑菜品".equals(title)) {
                            // 如果是菜品编辑
                            result = HttpApi.execute(new MealAttachmentRequest(userId, schoolId, appType, dishId, dishName, imageCode[0], imageResult[0], appKey, timeSpan, mobileSerialNumber));
                        } else {

                            // 如果是添加菜品
                            result = HttpApi.execute(new AttachmentPostRequest(userId, schoolId, appType, dishName, imageCode[0], imageResult[0], appKey, timeSpan, mobileSerialNumber));
                        }

                    }

                }

            } catch (Exception e) {
                // Any exception, including an interrupt while waiting on the latch, returns null
                // and so shows the failure toast.
                e.printStackTrace();
                return null;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is kept in an activity field so showResult can dismiss it.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("正在上传菜品信息....");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        protected void showResult(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // A null result means a local failure, the string "timeout" gets its own message, and
            // anything else is parsed as JSON and judged by HttpApi.checkStatus.
            if (result == null) {
                if ("编辑菜品".equals(title)) {
                    ToastUtils.showLong(activity, "编辑菜品信息失败!");
                } else {
                    ToastUtils.showLong(activity, "添加菜品信息失败!");
                }
            } else if (result.equals("timeout")) {
                if ("编辑菜品".equals(title)) {
                    ToastUtils.showLong(activity, "编辑菜品信息超时!");
                } else {
                    ToastUtils.showLong(activity, "添加菜品信息超时!");

                }
            } else {
                Map m = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                try {
                    boolean status = HttpApi.checkStatus(m);
                    if (status) {
                        if ("编辑菜品".equals(title)) {
                            ToastUtils.showLong(activity, "编辑菜品信息成功");
                        } else {
                            ToastUtils.showLong(activity, "添加菜品信息成功");
                        }

                        Intent intent = new Intent();
                        // Any receiver registered for this action, such as the recipe chooser, can
                        // reload its list.
                        intent.setAction("refresh.recipe.ChooseRecipeActivity");
                        activity.sendBroadcast(intent);
                        // Success clears the cache, deletes both working files and resets the
                        // shared BitmapUtil lists and count, so a later screen starts without this
                        // cover.
                        CacheUtil.clear();
                        coverFile.delete();
                        cropFile.delete();


                        BitmapUtil.bitmapList.clear();
                        BitmapUtil.pathList.clear();
                        BitmapUtil.imageList.clear();
                        BitmapUtil.selectedCount = 0;

                        hasLocalImage = false;

                        // Finishing here means the user returns to the previous screen only after
                        // a successful save; failures leave the form in place.
                        finish();
                    } else {
                        ToastUtils.showLong(activity, "上传菜品信息失败!");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.showLong(activity, "上传菜品信息失败!");
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Runs on every exit, saved or not, and also resets selectedIndex, which the success path
        // leaves as it is.
        super.onDestroy();
        CacheUtil.clear();

        BitmapUtil.bitmapList.clear();
        BitmapUtil.pathList.clear();
        BitmapUtil.imageList.clear();
        BitmapUtil.selectedIndex = 0;
        BitmapUtil.selectedCount = 0;
    }
}
