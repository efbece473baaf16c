/*
 * Lets a user record the result of one inspection item: write text, take up to nine photos, choose
 * between iv_hege (type 1) and iv_buhege (type 0), then submit. Photo paths, decoded bitmaps and a
 * loaded-count are kept in static fields of BitmapUtil that several places in this activity share.
 * After a capture, onActivityResult adds the path and onResume triggers
 * PhotoGridAdapter.loadPhotosAsync, which decodes new paths on a worker thread and refreshes the
 * grid. SubmitTask uploads the photos first, waits for the upload callback, then posts the result
 * request. The shared photo state is reset after a successful submit and in onDestroy.
 */
package com.zalveno.ztteacher.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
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
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.model.InfoBean;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.request.SubmitInspectionResultRequest;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.util.BitmapUtils;
import com.zalveno.ztteacher.util.CacheUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.util.UploadHelper;
import com.zalveno.ztteacher.view.ParentGridView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

//该页面为提交巡检
public class SendRoutingInspectionActivity extends CommonActivity implements EasyPermissions.PermissionCallbacks {
    private TextView mItemAddress;// 指出巡检主题
    private TextView mItem_address;// 巡检内容
    private TextView tv_biaozhun;// 评定标准
    private EditText et_routing_inspection_content;// 巡检记录
    private ImageView iv_hege;// 合格
    private ImageView iv_buhege;// 不合格
    private Button submit;// 提交巡检
    private InputMethodManager imm;
    /**
     * Whole item list passed in by start(); the entry at layPosition supplies the IDs, project
     * name and Standard text used on this screen.
     */
    private List<Map> inspectionprojectList;
    private Map data;
    /**
     * Starting value of type; submit is refused while type still holds it, so the user must tap
     * iv_hege (1) or iv_buhege (0) first.
     */
    private static final int STATE_UNDECIDED = 2;
    private int type = 2;
    private static final String TAG = "SendRoutingInspectionActivity";
    private int layPosition;
    /**
     * Login and signing values are read once in initData and reused unchanged by every submit from
     * this screen.
     */
    private String userId, schoolId, appType, appKey, timeSpan, mobileSerialNumber, mInspectionID, InspectionprojectID;
    private ParentGridView mGridView;
    private PhotoGridAdapter mPhotoAdapter;
    private ProgressDialog pd;
    private Uri imageUri;
    /**
     * Raw bytes and decoded bitmap from the requestCode 0 branch of onActivityResult; the submit
     * path does not read them.
     */
    private byte[] result;
    private Bitmap bitMap;
    /**
     * Set by openCamera to the capture file and read in the requestCode 2 branch, which relies on
     * this field still holding that path when the camera returns.
     */
    private String photoPath = "";
    private final int avatarMaxSize = 200;
    private static final int CAMERA_REQUEST_CODE = 124;
    /**
     * Static, so all grid-loading threads in the process, from any instance of this activity, take
     * turns on the shared BitmapUtil lists.
     */
    private static final Object PHOTO_LOAD_LOCK = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_routing_inspection);
        // initData must run before initView because initView reads data, inspectionprojectList and
        // layPosition to fill the labels.
        initData();
        // initView also builds mPhotoAdapter through initPhotoGrid, which onResume needs to be
        // non-null.
        initView();
    }

    @Override
    public void initData() {
        super.initData();
        // Missing preferences fall back to empty strings, which are then sent as-is in the submit
        // request.
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        // The platform code, token and date stamp are taken once here, so a later submit reuses
        // the stamp created when the screen opened.
        timeSpan = hashToken.getDateStamp();
        data = (Map) getIntent().getSerializableExtra("data");
        // With no position extra the first list entry is used; the list extra must be present and
        // hold an entry at this index or the get calls below throw.
        layPosition = getIntent().getIntExtra("position", 0);
        inspectionprojectList = (List<Map>) getIntent().getSerializableExtra("inspectionprojectList");
        mInspectionID = MapUtil.getStringOrEmpty(inspectionprojectList.get(layPosition), "InspectionID");
        InspectionprojectID = MapUtil.getStringOrEmpty(inspectionprojectList.get(layPosition), "InspectionprojectID");
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly(getResources().getString(R.string.home_Inspection));
        mItemAddress = (TextView) findViewById(R.id.item_address);
        mItemAddress.setText(MapUtil.getStringOrEmpty(data, "InspectionName"));
        mItem_address = (TextView) findViewById(R.id.tv_item_address_detail);
        mItem_address.setText(MapUtil.getStringOrEmpty(inspectionprojectList.get(layPosition), "ProjectName"));
        tv_biaozhun = (TextView) findViewById(R.id.tv_biaozhun);
        // The standard label starts hidden, so its click handler in onClick only runs if something
        // makes it visible.
        tv_biaozhun.setVisibility(View.GONE);
        tv_biaozhun.setOnClickListener(this);
        et_routing_inspection_content = (EditText) findViewById(R.id.et_routing_inspection_content);
        iv_hege = (ImageView) findViewById(R.id.iv_hege);
        iv_hege.setOnClickListener(this);
        iv_buhege = (ImageView) findViewById(R.id.iv_buhege);
        iv_buhege.setOnClickListener(this);
        submit = (Button) findViewById(R.id.submit);
        submit.setOnClickListener(this);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mGridView = (ParentGridView) findViewById(R.id.noScrollgridview);
        initPhotoGrid();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onActivityResult on return from the camera, so a newly added photo path is
        // decoded and shown here.
        mPhotoAdapter.refreshPhotos();
        mPhotoAdapter.notifyDataSetChanged();
    }

    /**
     * Entry point for opening this screen; data and the list are cast to Serializable, so callers
     * must pass Serializable implementations such as HashMap and ArrayList or the cast throws.
     */
    public static void start(Context context, Map data, List<Map> inspectionprojectList, int position) {
        Intent intent = new Intent(context, SendRoutingInspectionActivity.class);
        intent.putExtra("data", (Serializable) data);
        intent.putExtra("inspectionprojectList", (Serializable) inspectionprojectList);
        intent.putExtra("position", position);
        context.startActivity(intent);
    }

    /**
     * Handles the standard label, submit and the two result buttons; the result buttons swap their
     * backgrounds so only one looks pressed and store 1 or 0 in type.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_biaozhun:
                String standard = MapUtil.getStringOrEmpty(inspectionprojectList.get(layPosition), "Standard");
                ToastUtils.showLong(activity, standard);
                break;
            case R.id.submit:
                String data = et_routing_inspection_content.getEditableText().toString().trim();
                // Submit needs either non-blank text or at least one photo; text of only spaces
                // counts as empty because of the trim above.
                if ((data.equals("") || data.equals(null)) && BitmapUtil.photoPaths.size() == 0) {
                    ToastUtils.showLong(activity, "巡检记录不能为空哦");
                } else if (type == STATE_UNDECIDED) {
                    ToastUtils.showLong(activity, "请选择合格或者不合格");
                } else {
                    // A new task per tap; the progress dialog it shows is not cancelable, which
                    // keeps the user on this screen until handleResult dismisses it.
                    new SubmitTask().execute();
                }
                break;
            case R.id.iv_hege:
                iv_hege.setBackgroundResource(R.mipmap.inspection_btn_press);
                iv_buhege.setBackgroundResource(R.mipmap.inspection_btn_default);
                type = 1;
                break;
            case R.id.iv_buhege:
                iv_buhege.setBackgroundResource(R.mipmap.inspection_btn_press);
                iv_hege.setBackgroundResource(R.mipmap.inspection_btn_default);
                type = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Runs the upload and submit off the main thread; onPreExecute shows the dialog,
     * doInBackground delegates to uploadAndSubmit and onPostExecute to handleResult.
     */
    class SubmitTask extends AsyncTask<Void, Void, String> {
        private String res;

        @Override
        protected String doInBackground(Void... params) {
            return uploadAndSubmit(params);
        }

        @Override
        protected void onPostExecute(String s) {
            handleResult(s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(activity);
            pd.setMessage("正在提交巡检...");
            pd.setCancelable(false);
            pd.show();
        }

        /*
        处理上传和提交
         */
        protected String uploadAndSubmit(Void... params) {
            // Returns the server response text, or null when the upload fails, yields no
            // attachments, or any step throws; null becomes the failure toast in handleResult.
            try {
                final List<Map> aList = new ArrayList();
                if (BitmapUtil.photoPaths.size() != 0) {
                    UploadHelper helper = new UploadHelper(activity);
                    // The upload reports through a callback, so this background thread blocks on
                    // the latch until onUploaded counts it down on either branch.
                    final CountDownLatch latch = new CountDownLatch(1);
                    helper.uploadPhotos(BitmapUtil.photoPaths, "inspection", new UploadHelper.BatchUploadCallback() {
                        @Override
                        public void onUploaded(List<InfoBean> mPhotoUrlList, Boolean success) {
                            if (success) {
                                for (int j = 0; j < mPhotoUrlList.size(); j++) {
                                    Map map = new HashMap();
                                    // Each uploaded photo becomes one attachment map;
                                    // attachmentUrl ends up as the bean's URL because the second
                                    // put replaces the empty one.
                                    map.put("sType", mPhotoUrlList.get(j).getSType());
                                    map.put("attachmentID", mPhotoUrlList.get(j).getAttachmentId() + "");
                                    map.put("attachmentUrl", "");
                                    map.put("attachmentUrl", mPhotoUrlList.get(j).getAttachmentUrl());
                                    map.put("remark", "");
                                    aList.add(map);
                                }
                                latch.countDown();
                            } else {
                                // On failure the list is emptied so the size check after await
                                // sends the task to its null result without calling the server.
                                aList.clear();
                                latch.countDown();
                            }
                        }
                    });
                    latch.await();
                    // An upload that succeeded but returned no beans also ends here, since aList
                    // is still empty.
                    if (aList.size() == 0) {
                        return null;
                    }
                }
                try {
                    String remark = et_routing_inspection_content.getText().toString();
                    // type is 1 or 0 by now, because onClick only starts the task when type is no
                    // longer the undecided value; with no photos aList is empty and the text alone
                    // is sent.
                    SubmitInspectionResultRequest request = new SubmitInspectionResultRequest(userId, schoolId, appType, mInspectionID, InspectionprojectID, remark, type, appKey, timeSpan, aList, mobileSerialNumber);
                    res = HttpApi.execute(request);
                } catch (Exception e) {
                    // A failing request is only logged, leaving res null so the method returns
                    // null.
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return res;
        }

        /*
        处理结果
         */
        protected void handleResult(String s) {
            // The result is either null, the literal string "timeout" from the request layer, or
            // JSON whose status HttpApi.checkStatus judges.
            super.onPostExecute(s);
            pd.dismiss();
            if (s == null) {
                ToastUtils.showLong(activity, "提交巡检失败!");
            } else if (s.equals("timeout")) {
                ToastUtils.showLong(activity, "提交巡检超时!");
            } else {
                Map map = JsonUtils.fromJsonWithClassDefault(s, Map.class);
                try {
                    if (HttpApi.checkStatus(map)) {
                        ToastUtils.showLong(activity, "提交巡检成功");
                        // On success the shared photo state is wiped in the same way as onDestroy,
                        // so the photos do not show up the next time this screen opens.
                        CacheUtil.clearAll();
                        BitmapUtil.bitmaps.clear();
                        BitmapUtil.photoPaths.clear();
                        BitmapUtil.loadedCount = 0;
                        mPhotoAdapter.refreshPhotos();
                        mPhotoAdapter.notifyDataSetChanged();
                        Intent intent = new Intent();
                        // Broadcast carrying both IDs so a listener registered for this action can
                        // reload that inspection item before this screen finishes.
                        intent.setAction("refresh.activity.routingInspectionDetailActivity");
                        intent.putExtra("inspectionid", mInspectionID);
                        intent.putExtra("projectid", InspectionprojectID);
                        activity.sendBroadcast(intent);
                        finish();
                    } else {
                        ToastUtils.showLong(activity, "提交巡检失败!");
                    }
                } catch (Exception e) {
                    // Exceptions from the status check or the success steps are only logged, so
                    // the dialog is gone but the screen stays open.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles three request codes: 0 decodes a picked image into result and bitMap, 2 stores and
     * shrinks a camera capture, and the settings code shows a toast on return from app settings.
     */
    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ContentResolver resolver = activity.getContentResolver();
        if (requestCode == 0) {
            try {
                // Any failure here, including a null intent or unreadable stream, is swallowed by
                // the empty catch and leaves the fields as they were.
                result = BitmapUtils.readAllBytes(resolver.openInputStream(Uri.parse(data.getData().toString())));
                bitMap = BitmapUtils.decodeWithOptions(result, null);
                bitMap = BitmapUtils.compressBitmap(bitMap);
                bitMap = BitmapUtils.roundCorners(bitMap, 20);
            } catch (Exception e) {

            }
        } else if (requestCode == 2) {
            super.onActivityResult(requestCode, resultCode, data);
            // Only a result code of -1 (Activity.RESULT_OK) is kept, and only while fewer than
            // nine photos are stored, which caps the grid at nine.
            if (BitmapUtil.photoPaths.size() < 9 && resultCode == -1) {
                BitmapUtil.photoPaths.add(photoPath);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode reads only the image size so the sample size can be chosen
                // before loading the pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(photoPath, options);
                options.inJustDecodeBounds = false;
                int w = options.outWidth;
                int h = options.outHeight;
                float ww = 1080f;
                int be = 1;
                // Widths up to 1080 keep a sample size of 1; above that it is the whole part of
                // width/1080 plus one, so a 4000 px wide photo gives 3 + 1 = 4 and a 2000 px one
                // gives 2.
                if (w > ww) {
                    be = (int) (options.outWidth / ww);
                    be++;
                }
                options.inSampleSize = be > 0 ? be : 1;
                Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options);
                FileOutputStream fos = null;
                try {
                    // The downsampled image is written back over the original capture file, so the
                    // file later uploaded is the smaller JPEG.
                    fos = new FileOutputStream(photoPath);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (bitmap != null) {
                    // Quality comes from PreferenceKeys.imageQuality; if decoding failed nothing
                    // is written, but the file was already opened for writing above.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, PreferenceKeys.imageQuality, fos);
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            Toast.makeText(this, R.string.returned_from_app_settings_to_activity, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * 初始化图片网格
     */
    public void initPhotoGrid() {
        // Builds the adapter once, starts loading any paths already in the shared list, and wires
        // cell taps.
        mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        if (mPhotoAdapter == null) {
            mPhotoAdapter = new PhotoGridAdapter(activity);
        }
        mPhotoAdapter.refreshPhotos();
        mPhotoAdapter.notifyDataSetChanged();
        mGridView.setAdapter(mPhotoAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SuppressLint("NewApi")
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                // The extra last cell opens the capture popup only while at most eight photos are
                // loaded; other cells open PhotoActivity with the tapped index, and with nine
                // photos the extra cell at position 9 also takes that branch.
                if (position == BitmapUtil.bitmaps.size() && position <= 8) {
                    hideSoftKeyboard();
                    new PhotoPopupWindow(activity, mGridView);
                } else {
                    //进入详情界面
                    Intent intent = new Intent(activity, PhotoActivity.class);
                    intent.putExtra("ID", position);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * 如果字符串为null就变成""
     */
    public String emptyIfNull(String par) {
        // Returns "" for null and otherwise the given string itself; the loop over the characters
        // does not change the value.
        String temp = par;
        if (par == null) {
            temp = "";
        } else {
            for (int i = par.length() - 1; i > 0; i--) {
                par.charAt(i);
            }
        }
        return temp;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d(TAG, "授权成功:" + requestCode + ":" + perms.size());
        // Opens the camera only for the camera request and only once both camera and storage
        // permissions are held, since the capture file lives on external storage.
        if (requestCode == CAMERA_REQUEST_CODE && EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            openCamera();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(TAG, "授权失败:" + requestCode + ":" + perms.size());
        // When the user has chosen never to be asked again, the settings dialog is the only route
        // left; returning from it arrives in onActivityResult with its default request code.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    /**
     * 跳转相机
     */
    @SuppressLint("NewApi")
    public void openCamera() {
        // The capture file is created under an images folder on external storage, named by the
        // current time in milliseconds so each shot gets its own file.
        File imagesfile = new File(Environment.getExternalStorageDirectory(), "images");
        if (!imagesfile.exists()) {
            imagesfile.mkdirs();
        }
        File outputImage = new File(imagesfile, System.currentTimeMillis() + ".jpg");
        photoPath = outputImage.getPath();
        // The file is shared with the camera app through a content URI from the app's FileProvider
        // authority rather than a raw file path.
        imageUri = FileProvider.getUriForFile(this, "com.zalveno.ztteacher.fileprovider", outputImage);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Write access to the URI is granted differently by API level: the flag alone on Lollipop
        // and later, the flag with ClipData on Jelly Bean to KitKat, and an explicit grant to each
        // matching camera activity below Jelly Bean.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ClipData clip =
                        ClipData.newUri(getContentResolver(), "A photo", imageUri);
                intent.setClipData(clip);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                List<ResolveInfo> resInfoList =
                        getPackageManager()
                                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(
                            packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
        } else {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Request code 2 routes the result to the branch of onActivityResult that records
        // photoPath.
        startActivityForResult(intent, 2);
    }

    //选择拍照的弹出窗口
    public class PhotoPopupWindow extends PopupWindow {
        /**
         * Full-screen popup with animations, built and shown from the constructor; only the camera
         * and cancel rows stay visible.
         */
        @SuppressWarnings("deprecation")
        public PhotoPopupWindow(final Context context, View v) {
            View view = View.inflate(context, R.layout.item_new_popupwindows, null);
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_ins);
            view.startAnimation(animation);
            LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
            ll_popup.startAnimation(AnimationUtils.loadAnimation(context,
                    R.anim.push_bottom_in_2));
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            setBackgroundDrawable(new BitmapDrawable());
            setFocusable(true);
            setOutsideTouchable(true);
            setContentView(view);
            showAtLocation(v, Gravity.BOTTOM, 0, 0);
            // Touching anywhere on the popup's root view closes it.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    dismiss();
                    return true;
                }
            });
            update();

            Button bt1 = (Button) view.findViewById(R.id.item_popupwindows_camera);
            RelativeLayout ll = (RelativeLayout) view.findViewById(R.id.rl_gallery);
            ll.setVisibility(View.GONE);
            RelativeLayout ll1 = (RelativeLayout) view.findViewById(R.id.rl_take_videos);
            ll1.setVisibility(View.GONE);
            Button bt3 = (Button) view.findViewById(R.id.item_popupwindows_cancel);
            bt1.setOnClickListener(new View.OnClickListener() {
                @Override
                @AfterPermissionGranted(CAMERA_REQUEST_CODE)
                public void onClick(View v) {
                    // Both permissions are needed because the photo is written to external
                    // storage; when they are missing the request result returns later through
                    // onPermissionsGranted.
                    String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (EasyPermissions.hasPermissions(context, perms)) {
                        openCamera();
                    } else {
                        EasyPermissions.requestPermissions((Activity) context, getString(R.string.camera_write), CAMERA_REQUEST_CODE, perms);
                    }
                    // The popup closes in both cases, so after a permission prompt the camera
                    // opens from the permission callback, not from here.
                    dismiss();
                }
            });
            bt3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * 隐藏软件盘
     */
    private void hideSoftKeyboard() {
        // Hides the keyboard before the popup opens, but only when some view has focus to supply a
        // window token.
        if (activity.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (activity.getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus()
                        .getWindowToken(), 2);
            }
        }
    }

    @Override
    public void initEvents() {
        super.initEvents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static photo state so it does not carry over into the next opening of this
        // screen.
        CacheUtil.clearAll();
        BitmapUtil.bitmaps.clear();
        BitmapUtil.photoPaths.clear();
        BitmapUtil.loadedCount = 0;
    }

    /**
     * 图片网格的Adapter
     */
    @SuppressLint("HandlerLeak")
    public class PhotoGridAdapter extends BaseAdapter {
        /**
         * Grid adapter whose data is the shared BitmapUtil.bitmaps list plus one trailing
         * add-photo cell.
         */
        private int selectedPosition = -1;
        /**
         * Created with the adapter on the main thread, so messages sent from the loading thread
         * run notifyDataSetChanged on the UI thread.
         */
        Handler uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        mPhotoAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        private LayoutInflater inflater;
        private boolean selectionMode;

        public PhotoGridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public boolean isSelectionMode() {
            return selectionMode;
        }

        public void setSelectionMode(boolean selectionMode) {
            this.selectionMode = selectionMode;
        }

        public void refreshPhotos() {
            this.loadPhotosAsync();
        }

        @Override
        public int getCount() {
            // One more than the loaded bitmaps, for the add-photo cell; paths still being decoded
            // are not counted yet.
            return BitmapUtil.bitmaps.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * 设置选中的position
         */
        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        @Override
        @SuppressLint("NewApi")
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_published_grida, parent, false);
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.item_grida_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The cell just past the last bitmap shows the camera icon; every earlier cell shows
            // its bitmap by index.
            if (position == BitmapUtil.bitmaps.size()) {
                holder.imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.btn_paizhao));
                if (position == 9) {
                    holder.imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.btn_paizhao));
                }
            } else {
                holder.imageView.setImageBitmap(BitmapUtil.bitmaps.get(position));
            }
            return convertView;
        }

        public class ViewHolder {
            public ImageView imageView;
        }

        /**
         * 在后台线程中读取尚未加载的图片并通知列表刷新
         */
        public void loadPhotosAsync() {
            // Decodes only paths at index loadedCount and beyond, so each refresh skips photos
            // that are already loaded; for example with three paths and loadedCount 1, paths 1 and
            // 2 are decoded.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // onCreate and onResume both start a load, so the lock makes the threads run
                    // one after another; the later one finds loadedCount equal to the path count
                    // and only sends the closing refresh.
                    synchronized (PHOTO_LOAD_LOCK) {
                        while (true) {
                            if (BitmapUtil.loadedCount == BitmapUtil.photoPaths.size()) {
                                break;
                            }
                            try {
                                String path1 = BitmapUtil.photoPaths.get(BitmapUtil.loadedCount);
                                System.out.println("巡检++++++++++++++++++++++++++++++++" + path1);
                                Bitmap bitmap = BitmapUtil.loadBitmap(path1);
                                BitmapUtil.bitmaps.add(bitmap);
                                // The cache key is the file name without folder or extension, so a
                                // path ending in 123.jpg is saved as 123.
                                CacheUtil.saveBitmap((Bitmap) bitmap, "" + path1.substring(path1.lastIndexOf("/") + 1,
                                        path1.lastIndexOf(".")));
                                BitmapUtil.loadedCount++;
                                Message message = new Message();
                                message.what = 1;
                                // A refresh is sent after each photo so the grid fills in one
                                // image at a time.
                                uiHandler.sendMessage(message);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A path that cannot be loaded is dropped so the loop moves on.
                                BitmapUtil.photoPaths.remove(BitmapUtil.loadedCount);
                                // loadedCount is not increased here, because removing the failed
                                // path shifts the next one into the same index.
                                continue;
                            }
                        }
                    }
                    // A final refresh is sent even when nothing new was loaded, so the grid
                    // redraws after every call.
                    Message message = new Message();
                    message.what = 1;
                    uiHandler.sendMessage(message);
                }
            }).start();
        }
    }
}
