/*
 * Shows one fee bill passed in as a map and, for bills in a pending mode, lets the user pick a
 * payment method, attach photos and confirm. initData reads the user and school from preferences,
 * request credentials from a HashToken and the bill from the intent. initView must run after it,
 * because it renders that bill according to the "from" extra. New photos live in static BitmapUtil
 * lists: a camera result appends a path, and onResume then has PhotoGridAdapter decode pending
 * paths on a worker thread and redraw through a main-thread Handler. The submit button runs
 * SubmitTask, which uploads those paths, waits for the upload callback and posts a
 * BillPaymentRequest; success clears the photo state, as onDestroy does.
 */
package com.zalveno.ztteacher.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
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
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.adapter.PublishedGridAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.model.InfoBean;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.request.BillPaymentRequest;
import com.zalveno.ztteacher.popwindow.PopupBuilder;
import com.zalveno.ztteacher.popwindow.PopupItem;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.util.CacheUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.StringUtils2;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.util.UploadHelper;
import com.zalveno.ztteacher.view.ParentListView;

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

/**
 * Implements EasyPermissions.PermissionCallbacks so that onRequestPermissionsResult can hand
 * runtime permission results back to onPermissionsGranted and onPermissionsDenied on this
 * activity.
 */
public class TuitionAssistantDetailActivity extends CommonActivity implements EasyPermissions.PermissionCallbacks {



    /**
     * platformCode, token and dateStamp come from the same HashToken instance in initData and are
     * sent together in BillPaymentRequest, so they should stay paired; userId, schoolId and
     * serialNumber fall back to "" when the preference is absent.
     */
    private String platformCode;
    private String token;
    private String dateStamp;
    private String userId,billId;
    private String schoolId;
    private String serialNumber;

    private static final String TAG = "TuitionAssistantDetailActivity";

    private ImageButton titleBarBack;

    private TextView billName;

    private TextView billType;

    private TextView billCode;

    private TextView billSchool;

    private TextView billClass;

    private TextView billKidName;

    private ParentListView tuitionListView;
    /**
     * Renders chargeItems, the "ChargeProjectList" entries of the bill, one row per charge
     * project.
     */
    private TuitionItemAdapter tuitionAdapter;

    private TextView tvTuitionAccount;
    private TextView tvTuitionTime;

    private LinearLayout llTuitionTypeOne;
    private LinearLayout llTuitionTypeTwo;
    private LinearLayout llTuitionTypeThree;
    private TextView tvDoneType;
    private TextView tvTuitionBills;
    private LinearLayout llPhotos;
    private TextView tvPayWay;
    private TextView tvPhotos;
    private GridView photoGridView;
    /**
     * Shows the photos already stored on the bill (the "Photos" list); photos being added for this
     * submission go to noScrollGridView and photoAdapter instead.
     */
    private PublishedGridAdapter publishedGridAdapter;

    private Button btnSubmit;

    private LinearLayout llPayTypeOne;
    private LinearLayout llPayTypeTwo;
    private LinearLayout llPayTypeThree;
    private LinearLayout llPayTypeFour;
    private LinearLayout llPayTypeFive;

    private ImageView ivPayTypeOne;
    private ImageView ivPayTypeTwo;
    private ImageView ivPayTypeThree;
    private ImageView ivPayTypeFour;
    private ImageView ivPayTypeFive;

    /**
     * -1 means no payment method has been chosen, and the submit case in onClick refuses to start
     * SubmitTask while it holds -1; the five pay-type rows set it to 1 through 5.
     */
    private int selectedPayType = -1;


    private String from;
    /**
     * Written by openCamera and read when the REQUEST_CAMERA result arrives, because the capture
     * intent writes to EXTRA_OUTPUT and returns no image path in its result.
     */
    private String photoPath = "";
    /**
     * Overwritten in SubmitTask.doInBackground from "from": 1 for "weijiaofei", 0 for "weibufei",
     * 2 for "weituifei"; any other mode keeps the previous value, which starts at 1.
     */
    private int submitType = 1;
    private PhotoGridAdapter photoAdapter;

    /**
     * The Serializable map delivered by start(); initData reads "ChargeProjectList", "ID" and
     * "Photos" from it, and initView reads the display fields.
     */
    private Map billDetail;
    private List<Map> chargeItems;
    private List<Map> photoList;

    private InputMethodManager inputMethodManager;
    private Uri photoUri;

    private ProgressDialog progressDialog;

    private static final int REQUEST_CAMERA = 2;//相机
    private static final int REQUEST_PICK = 1;
    private static final int PERMISSION_REQUEST_CODE = 124;

    /**
     * Grid of photos picked for this submission, backed by PhotoGridAdapter, whose last cell is
     * always the add tile.
     */
    private GridView noScrollGridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuition_assistant_detail);
        // initData has to come first: initView hands chargeItems and photoList to the adapters and
        // reads billDetail for every text field.
        initData();
        initView();
    }

    @Override
    public void initData(){
        super.initData();
        userId = prefs.getString(PreferenceKeys.userId,"");
        schoolId = prefs.getString(PreferenceKeys.schoolId,"");
        serialNumber = prefs.getString(PreferenceKeys.mobileSerialNumber,"");

        HashToken hashToken=new HashToken();
        platformCode=hashToken.getPlatformCode();
        token=hashToken.getToken();
        dateStamp=hashToken.getDateStamp();

        // Precondition: the activity is opened through start() or an intent carrying a map under
        // "data"; without it billDetail is null and the lookups below throw.
        billDetail = (Map) getIntent().getSerializableExtra("data");
        from = getIntent().getStringExtra("from");
        chargeItems = (List<Map>) billDetail.get("ChargeProjectList");
        billId = MapUtil.getStringOrEmpty(billDetail,"ID");
        photoList = MapUtil.normalizeList((List) billDetail.get("Photos"));

    }

    /**
     * Packs the bill map as a Serializable extra under "data", together with the mode string under
     * "from". The cast means a Map implementation that is not Serializable fails here with
     * ClassCastException, before the activity opens.
     */
    public static void start(Context context,Map billDetail,String from){
        Intent intent = new Intent(context,TuitionAssistantDetailActivity.class);
        intent.putExtra("data", (Serializable) billDetail);
        intent.putExtra("from",from);
        context.startActivity(intent);
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly(getResources().getString(R.string.home_BillingDetails));
        titleBarBack = (ImageButton) findViewById(R.id.title_bar_back);
        titleBarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TuitionAssistantDetailActivity.this.finish();
            }
        });

        billName = (TextView) findViewById(R.id.bill_name);
        billType = (TextView) findViewById(R.id.bill_type);
        billCode = (TextView) findViewById(R.id.bill_id);
        billSchool = (TextView) findViewById(R.id.bill_school);
        billClass = (TextView) findViewById(R.id.bill_class);
        billKidName = (TextView) findViewById(R.id.bill_kid_name);

        tuitionListView = (ParentListView) findViewById(R.id.lv_tuition_assistant);
        tuitionAdapter = new TuitionItemAdapter(activity);
        tuitionAdapter.setItems(chargeItems);
        tuitionListView.setAdapter(tuitionAdapter);

        tvTuitionAccount = (TextView) findViewById(R.id.tv_tuiton_account);
        tvTuitionTime = (TextView) findViewById(R.id.tv_tuiton_time);
        llTuitionTypeOne = (LinearLayout) findViewById(R.id.ll_tuition_type_one);
        llTuitionTypeTwo = (LinearLayout) findViewById(R.id.ll_tuition_type_two);
        llTuitionTypeThree = (LinearLayout) findViewById(R.id.ll_tuition_type_three);
        tvDoneType = (TextView) findViewById(R.id.tv_done_type);
        tvTuitionBills = (TextView) findViewById(R.id.tv_tuition_bills);
        llPhotos = (LinearLayout) findViewById(R.id.ll_photos);
        tvPayWay = (TextView) findViewById(R.id.tv_tuition_ways);
        tvPhotos = (TextView) findViewById(R.id.tv_photos);
        photoGridView = (GridView) findViewById(R.id.gv_photos);
        publishedGridAdapter = new PublishedGridAdapter(activity,photoList);
        photoGridView.setAdapter(publishedGridAdapter);

        btnSubmit = (Button) findViewById(R.id.btn_tuition_submit);
        // Routed through this activity's onClick switch, which also receives the five pay-type
        // rows registered at the end of initView.
        btnSubmit.setOnClickListener(this);

        billName.setText(MapUtil.getStringOrEmpty(billDetail,"KidName")+"账单明细");
        // "from" selects one of six display modes. "weijiaofei", "weibufei" and "weituifei" show
        // the pay sections and an active submit button. "yijiaofei" shows the payment method and
        // photos and hides the button. "yibufei" shows a grey button labelled as already done.
        // "yituifei" hides every pay section and shows only the photos. Any other value leaves the
        // layout defaults untouched.
        if ("weijiaofei".equals(from)) {
            billType.setText("待收费");
            llTuitionTypeOne.setVisibility(View.VISIBLE);
            llTuitionTypeTwo.setVisibility(View.VISIBLE);
            tvTuitionBills.setText("收费单据");
            btnSubmit.setText("确认收费");
        } else if ("weibufei".equals(from)) {
            billType.setText("待补费");
            llTuitionTypeOne.setVisibility(View.VISIBLE);
            llTuitionTypeTwo.setVisibility(View.VISIBLE);
            tvTuitionBills.setText("补费单据");
            btnSubmit.setText("确认补费");
        } else if ("weituifei".equals(from)) {
            billType.setText("待退费");
            llTuitionTypeOne.setVisibility(View.VISIBLE);
            llTuitionTypeTwo.setVisibility(View.VISIBLE);
            tvTuitionBills.setText("退费单据");
            btnSubmit.setText("确认退费");
        } else if ("yijiaofei".equals(from)) {
            billType.setText("已收费");
            tvTuitionTime.setText("(收费生效时间：" + MapUtil.getStringOrEmpty(billDetail,"BeginTime")+"至"+MapUtil.getStringOrEmpty(billDetail,"EndTime") + ")");
            tvTuitionTime.setVisibility(View.VISIBLE);
            tvTuitionBills.setText("支付时间:  "+MapUtil.getStringOrEmpty(billDetail,"AddTime"));
            llTuitionTypeThree.setVisibility(View.VISIBLE);
            tvDoneType.setVisibility(View.GONE);
            // The value goes through StringUtils2.stripDecimal before being compared with "1" to
            // "5"; a value outside that range leaves tvPayWay showing whatever text the layout
            // gives it.
            String payState = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(billDetail, "Paystate"));
            if ("1".equals(payState)) {
                tvPayWay.setText("支付方式:  现金");
            }else if ("2".equals(payState)) {
                tvPayWay.setText("支付方式:  POS机");
            }else if ("3".equals(payState)) {
                tvPayWay.setText("支付方式:  银行卡");
            }else if ("4".equals(payState)) {
                tvPayWay.setText("支付方式:  微信");
            }else if ("5".equals(payState)) {
                tvPayWay.setText("支付方式:  支付宝");
            }
            btnSubmit.setVisibility(View.GONE);
            llPhotos.setVisibility(View.VISIBLE);
        } else if ("yibufei".equals(from)) {
            billType.setText("已补费");
            tvTuitionTime.setText("(补费生效时间：" + MapUtil.getStringOrEmpty(billDetail,"BeginTime")+"至"+MapUtil.getStringOrEmpty(billDetail,"EndTime") + ")");
            tvTuitionTime.setVisibility(View.VISIBLE);
            tvTuitionBills.setText("补费单据");
            llTuitionTypeThree.setVisibility(View.VISIBLE);
            // Map keys are case-sensitive, so this reads the "PayState" entry, which is a separate
            // key from the "Paystate" used in the "yijiaofei" branch.
            tvDoneType.setText(MapUtil.getStringOrEmpty(billDetail,"PayState"));
            btnSubmit.setBackground(getResources().getDrawable(R.drawable.bg_more_gray_circle));
            btnSubmit.setText("已补费");
        } else if ("yituifei".equals(from)) {
            billType.setText("已退费");
            tvTuitionTime.setText("(退费时间：" + MapUtil.getStringOrEmpty(billDetail,"AddTime") + ")");
            tvTuitionTime.setVisibility(View.VISIBLE);
            tvTuitionBills.setVisibility(View.GONE);
            tvPayWay.setVisibility(View.GONE);
            llTuitionTypeTwo.setVisibility(View.GONE);
            llTuitionTypeOne.setVisibility(View.GONE);
            llTuitionTypeThree.setVisibility(View.GONE);
            llPhotos.setVisibility(View.VISIBLE);
            tvPhotos.setText("退费单据");
            btnSubmit.setVisibility(View.GONE);
        }

        billCode.setText(MapUtil.getStringOrEmpty(billDetail,"ChargeCode"));
        billSchool.setText(MapUtil.getStringOrEmpty(billDetail,"SchoolName"));
        billClass.setText(MapUtil.getStringOrEmpty(billDetail,"ClassName"));
        billKidName.setText(MapUtil.getStringOrEmpty(billDetail,"KidName"));
        // The amount is shown exactly as stored in the map, between a currency sign and a unit
        // label, with no rounding or formatting.
        tvTuitionAccount.setText("￥ "+MapUtil.getStringOrEmpty(billDetail,"Charge")+" 元");

        //多图上传
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        noScrollGridView = (GridView) findViewById(R.id.noScrollgridview);
        // Creates photoAdapter. onResume depends on it being non-null, and that holds because
        // onCreate always runs before the first onResume.
        initPhotoGrid();

        llPayTypeOne = (LinearLayout) findViewById(R.id.ll_tuition_paytype_one);
        llPayTypeTwo = (LinearLayout) findViewById(R.id.ll_tuition_paytype_two);
        llPayTypeThree = (LinearLayout) findViewById(R.id.ll_tuition_paytype_three);
        llPayTypeFour = (LinearLayout) findViewById(R.id.ll_tuition_paytype_four);
        llPayTypeFive = (LinearLayout) findViewById(R.id.ll_tuition_paytype_five);
        ivPayTypeOne = (ImageView) findViewById(R.id.iv_tuition_paytype_one);
        ivPayTypeTwo = (ImageView) findViewById(R.id.iv_tuition_paytype_two);
        ivPayTypeThree = (ImageView) findViewById(R.id.iv_tuition_paytype_three);
        ivPayTypeFour = (ImageView) findViewById(R.id.iv_tuition_paytype_four);
        ivPayTypeFive = (ImageView) findViewById(R.id.iv_tuition_paytype_five);

        llPayTypeOne.setOnClickListener(this);
        llPayTypeTwo.setOnClickListener(this);
        llPayTypeThree.setOnClickListener(this);
        llPayTypeFour.setOnClickListener(this);
        llPayTypeFive.setOnClickListener(this);

    }
    //更新刷新图片
    @Override
    protected void onResume() {
        super.onResume();
        // refresh starts a worker thread for any paths not yet decoded, and notifyDataSetChanged
        // redraws straight away with the bitmaps already present. The Handler redraws again as
        // each new bitmap arrives. Because onActivityResult is delivered before onResume, a photo
        // just taken with the camera is picked up here.
        photoAdapter.refresh();
        photoAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces any item-click handling on the grid of existing bill photos with a listener that
     * does nothing.
     */
    public void setNoOpPhotoGridClickListener()
    {
        photoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
            }
        });
    }

    public void initPhotoGrid()
    {
        noScrollGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        if (photoAdapter == null){
            photoAdapter = new PhotoGridAdapter(activity);
        }
        noScrollGridView.setAdapter(photoAdapter);
        noScrollGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SuppressLint("NewApi")
            public void onItemClick(AdapterView<?> parent, final View v, int position,long id)
            {
                // getCount is bitmaps.size() + 1, so position == size is the trailing add tile,
                // and the extra position <= 2 check lets it open the chooser only while fewer than
                // three photos are loaded. Example: with three bitmaps the tile sits at position 3
                // and fails the check, so the tap goes to the else branch and opens PhotoActivity
                // with ID 3. Every other position opens PhotoActivity on that photo's index.
                if (position == BitmapUtil.bitmaps.size() && position <= 2)
                {
                    //最多只能上传3张图片
                    Popwindow(noScrollGridView);
                }
                else
                {
                    Intent intent = new Intent(activity, PhotoActivity.class);
                    intent.putExtra("ID",position);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Chooser for adding a photo. Camera needs camera and storage write access; the album needs
     * storage read access. A missing permission is requested under PERMISSION_REQUEST_CODE. Once
     * granted, onPermissionsGranted opens the camera; the album opens on the next tap.
     */
    public void Popwindow(View view) {
        new PopupBuilder.Builder(this)
                .setStyle(PopupBuilder.PopupStyle.PopUp)
                .addItem(new PopupItem("拍照", PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
                    @Override
                    @AfterPermissionGranted(124)
                    public void onClick() {
                        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (EasyPermissions.hasPermissions(activity, perms)) {
                            // The static flag is set before leaving for the camera; onDestroy and
                            // a successful submit reset it to false.
                            BitmapUtil.pickingPhotos = true;
                            openCamera();
                        } else {
                            // The outcome arrives in onRequestPermissionsResult, which hands it to
                            // onPermissionsGranted or onPermissionsDenied.
                            EasyPermissions.requestPermissions(activity, getString(R.string.camera_write),
                                    PERMISSION_REQUEST_CODE, perms);
                        }
                    }
                }))
                .addItem(new PopupItem("相册", PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
                    @Override
                    @AfterPermissionGranted(124)
                    @SuppressLint("NewApi")
                    public void onClick() {
                        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
                        if (EasyPermissions.hasPermissions(activity, perms)) {
                            BitmapUtil.pickingPhotos = true;
                            Intent intent = new Intent(activity, PhotoListActivity.class);
                            startActivityForResult(intent, REQUEST_PICK);
                        } else {
                            EasyPermissions.requestPermissions(activity, getString(R.string.camera_write),
                                    PERMISSION_REQUEST_CODE, perms);
                        }
                    }
                }))
                .addItem(new PopupItem("取消", PopupItem.ItemStyle.Cancel))
                .build()
                .show();
    }

    @SuppressLint("NewApi")
    public void openCamera() {
        // Photos go to an "images" folder on external storage, named by the current time in
        // milliseconds, for example "<millis>.jpg", so two captures do not collide. The
        // FileProvider authority must match the provider declared for the app, or getUriForFile
        // throws.
        File file = new File(Environment.getExternalStorageDirectory(), "images");
        if (!file.exists()) {
            file.mkdirs();
        }
        File photoFile = new File(file, System.currentTimeMillis() + ".jpg");
        photoPath = photoFile.getPath();
        photoUri = FileProvider.getUriForFile(TuitionAssistantDetailActivity.this, "com.zalveno.ztteacher.fileprovider", photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Gives the camera app write access to photoUri. From Lollipop, the platform copies
        // EXTRA_OUTPUT into the intent's clip data, so the flag alone covers it. On Jelly Bean to
        // KitKat the clip data is set by hand so the flag applies to that URI. Older versions
        // grant the permission directly to every package that can handle the intent.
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
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // EasyPermissions.onRequestPermissionsResult splits the result into the granted and denied
        // callbacks below and runs any @AfterPermissionGranted method on this activity that
        // matches the request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode,permissions,grantResults,this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d(TAG, "授权成功:"+requestCode+":"+perms.size());
        // The popup's @AfterPermissionGranted listeners are not called back, so the camera is
        // opened here once camera and storage write are granted.
        if (requestCode == PERMISSION_REQUEST_CODE && perms.contains(Manifest.permission.CAMERA)
                && EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            BitmapUtil.pickingPhotos = true;
            openCamera();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(TAG, "授权失败:"+requestCode+":"+perms.size());
        // When the user has chosen not to be asked again, only the system settings can grant the
        // permission. Returning from that screen arrives in onActivityResult as
        // DEFAULT_SETTINGS_REQ_CODE.
        if (EasyPermissions.somePermissionPermanentlyDenied(TuitionAssistantDetailActivity.this,perms)){
            new AppSettingsDialog.Builder(TuitionAssistantDetailActivity.this).build().show();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Album results get no local handling beyond the superclass; the grid shows new entries in
        // BitmapUtil.paths when onResume calls refresh.
        if (requestCode == REQUEST_PICK) {
            try {
                super.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_CAMERA) {
            super.onActivityResult(requestCode, resultCode, data);
            // -1 is Activity.RESULT_OK, so a cancelled capture adds nothing, and a capture is
            // accepted only while fewer than four paths are stored. The path is recorded first,
            // and the file is then downscaled and re-encoded in place before onResume loads it.
            if (BitmapUtil.paths.size() < 4 && resultCode == -1) {
                BitmapUtil.paths.add(photoPath);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The first decode reads only the image size, with inJustDecodeBounds, so no
                // pixels are allocated; the flag is cleared before the real decode.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(photoPath, opts);
                opts.inJustDecodeBounds = false;
                final int mWidth = opts.outWidth;
                final int mHeight = opts.outHeight;
                int scale = 1;
                // For width w above 1080 the sample size is w / 1080 truncated plus one. For
                // example, 4000 gives 3 + 1 = 4, and 2160 gives 2 + 1 = 3. BitmapFactory rounds a
                // sample size down to a power of two, so 3 decodes at 1/2, giving 1080 pixels
                // wide. Widths of 1080 or less keep full size.
                if (mWidth > 1080) {
                    scale = (int) ((float) opts.outWidth / 1080) + 1;
                }
                opts.inSampleSize = scale > 0 ? scale : 1;
                Bitmap bitmap = BitmapFactory.decodeFile(photoPath, opts);
                FileOutputStream fout = null;
                try {
                    // Writes back over the captured file at PreferenceKeys.imageQuality, so the
                    // stored path now points at the smaller JPEG, which is later loaded and
                    // uploaded.
                    fout = new FileOutputStream(photoPath);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (bitmap != null && fout != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, PreferenceKeys.imageQuality, fout);
                }
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            Toast.makeText(this, R.string.returned_from_app_settings_to_activity, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Each pay-type row sets its own radio image to redio_pre, resets the other four to redio,
        // and records its number, so only one method appears selected and selectedPayType always
        // matches it.
        switch (v.getId()){
            case R.id.title_bar_back:
                finish();
                break;
            case R.id.ll_tuition_paytype_one:
                ivPayTypeOne.setImageResource(R.mipmap.redio_pre);
                ivPayTypeTwo.setImageResource(R.mipmap.redio);
                ivPayTypeThree.setImageResource(R.mipmap.redio);
                ivPayTypeFour.setImageResource(R.mipmap.redio);
                ivPayTypeFive.setImageResource(R.mipmap.redio);
                selectedPayType = 1;
                break;
            case R.id.ll_tuition_paytype_two:
                ivPayTypeOne.setImageResource(R.mipmap.redio);
                ivPayTypeTwo.setImageResource(R.mipmap.redio_pre);
                ivPayTypeThree.setImageResource(R.mipmap.redio);
                ivPayTypeFour.setImageResource(R.mipmap.redio);
                ivPayTypeFive.setImageResource(R.mipmap.redio);
                selectedPayType = 2;
                break;
            case R.id.ll_tuition_paytype_three:
                ivPayTypeOne.setImageResource(R.mipmap.redio);
                ivPayTypeTwo.setImageResource(R.mipmap.redio);
                ivPayTypeThree.setImageResource(R.mipmap.redio_pre);
                ivPayTypeFour.setImageResource(R.mipmap.redio);
                ivPayTypeFive.setImageResource(R.mipmap.redio);
                selectedPayType = 3;
                break;
            case R.id.ll_tuition_paytype_four:
                ivPayTypeOne.setImageResource(R.mipmap.redio);
                ivPayTypeTwo.setImageResource(R.mipmap.redio);
                ivPayTypeThree.setImageResource(R.mipmap.redio);
                ivPayTypeFour.setImageResource(R.mipmap.redio_pre);
                ivPayTypeFive.setImageResource(R.mipmap.redio);
                selectedPayType = 4;
                break;
            case R.id.ll_tuition_paytype_five:
                ivPayTypeOne.setImageResource(R.mipmap.redio);
                ivPayTypeTwo.setImageResource(R.mipmap.redio);
                ivPayTypeThree.setImageResource(R.mipmap.redio);
                ivPayTypeFour.setImageResource(R.mipmap.redio);
                ivPayTypeFive.setImageResource(R.mipmap.redio_pre);
                selectedPayType = 5;
                break;
            case R.id.btn_tuition_submit:
                if (selectedPayType == -1) {
                    ToastUtils.showLong(activity, "请选择支付方式");
                    break;
                }
                // onPreExecute runs during execute() and shows a non-cancelable ProgressDialog,
                // which blocks further taps until onPostExecute dismisses it.
                new SubmitTask().execute();
                break;
        }
    }

    @Override
    public void initEvents() {
        super.initEvents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The BitmapUtil lists and counters are static and outlive this activity, so they are
        // emptied here; otherwise the next screen that uses them would start with this bill's
        // photos and a stale loadedCount.
        CacheUtil.clear();
        BitmapUtil.bitmaps.clear();
        BitmapUtil.paths.clear();// 清空原图地址
        BitmapUtil.loadedCount = 0;
        BitmapUtil.tempList.clear();
        BitmapUtil.pickingPhotos = false;
    }

    /**
     * Caches a charge row's five text views in the row's tag, so a recycled convertView skips the
     * findViewById calls.
     */
    class TuitionItemHolder{
        TextView tvId;
        TextView tvName;
        TextView tvPrice;
        TextView tvNum;
        TextView tvMoney;
    }

    /**
     * Works on the items list set through MapListAdapter.setItems, one map per charge project.
     */
    class TuitionItemAdapter extends MapListAdapter{

        public TuitionItemAdapter(Context context){
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TuitionItemHolder holder;
            if(convertView==null){
                convertView = inflater.inflate(R.layout.tuition_assistant_list_item,null);
                holder = new TuitionItemHolder();
                holder.tvId = (TextView) convertView.findViewById(R.id.tuition_assistant_list_item_id);
                holder.tvName = (TextView) convertView.findViewById(R.id.tuition_assistant_list_item_name);
                holder.tvPrice = (TextView) convertView.findViewById(R.id.tuition_assistant_list_item_price);
                holder.tvNum = (TextView) convertView.findViewById(R.id.tuition_assistant_list_item_num);
                holder.tvMoney = (TextView) convertView.findViewById(R.id.tuition_assistant_list_item_money);
                convertView.setTag(holder);
            }else {
                holder = (TuitionItemHolder) convertView.getTag();
            }

            // "ID" and "ChargeNumber" are passed through StringUtils2.stripDecimal, while price
            // and amount are shown as stored with a currency sign in front.
            holder.tvId.setText(StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(items.get(position),"ID")));
            holder.tvName.setText(MapUtil.getStringOrEmpty(items.get(position),"ProjectName"));
            holder.tvPrice.setText("￥"+MapUtil.getStringOrEmpty(items.get(position),"ChargePrice"));
            holder.tvNum.setText(StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(items.get(position),"ChargeNumber")));
            holder.tvMoney.setText("￥"+MapUtil.getStringOrEmpty(items.get(position),"Charge"));

            return convertView;
        }
    }

    /**
     * Draws from the static BitmapUtil.bitmaps rather than its own list, so every change to that
     * list has to be followed by notifyDataSetChanged. The Handler field is created while the
     * adapter is built in initPhotoGrid on the main thread, so its messages run on the main
     * looper.
     */
    @SuppressLint("HandlerLeak")
    public class PhotoGridAdapter extends BaseAdapter {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // Redraws the activity's photoAdapter field, which in this activity is the
                        // same adapter that owns the Handler.
                        photoAdapter.notifyDataSetChanged();
                        break;
                }
                super.handleMessage(msg);
            }
        };
        private int selectedPosition = -1;
        private LayoutInflater inflater;
        private boolean editMode;

        public boolean isEditMode() {
            return this.editMode;
        }

        public void setEditMode(boolean editMode) {
            this.editMode = editMode;
        }

        public void refresh() {
            loadBitmaps();
        }

        public PhotoGridAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // One cell per loaded bitmap plus the add tile; for example, two bitmaps give three
            // cells, and the third is the tile.
            return BitmapUtil.bitmaps.size() + 1;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0L;
        }

        public void setSelectedPosition(int position) {
            this.selectedPosition = position;
        }

        public int getSelectedPosition() {
            return this.selectedPosition;
        }

        @Override
        @SuppressLint("NewApi")
        public View getView(int position, View convertView, ViewGroup parent) {
            PhotoGridHolder holder;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.item_published_grida, parent, false);
                holder = new PhotoGridHolder();
                holder.imageView = ((ImageView) convertView.findViewById(R.id.item_grida_image));
                convertView.setTag(holder);
            } else {
                holder = (PhotoGridHolder) convertView.getTag();
            }
            // The cell just past the last bitmap is the add tile and shows btn_paizhao; every
            // earlier position shows the bitmap at that index.
            if (position == BitmapUtil.bitmaps.size()) {
                holder.imageView.setImageBitmap(BitmapFactory.decodeResource(
                        getResources(), R.mipmap.btn_paizhao));
                if (position == 3) {
                    holder.imageView.setImageBitmap(BitmapFactory.decodeResource(
                            getResources(), R.mipmap.btn_paizhao));
                }
            } else {
                holder.imageView.setImageBitmap(BitmapUtil.bitmaps.get(position));
            }
            return convertView;
        }

        /**
         * Decodes every path from index loadedCount to the end of BitmapUtil.paths, appending to
         * bitmaps in the same order so that index i of both lists is the same photo. loadedCount
         * advances only after a success. A failed path is removed instead, so the list shrinks and
         * the loop condition is checked again. The closing message redraws the grid even when
         * nothing new was loaded.
         */
        public void loadBitmaps() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (BitmapUtil.loadedCount != BitmapUtil.paths.size()) {
                        try {
                            String path = BitmapUtil.paths.get(BitmapUtil.loadedCount);
                            Bitmap bitmap = BitmapUtil.loadBitmap(path);
                            BitmapUtil.bitmaps.add(bitmap);
                            // The cache key is the file name without folder or extension; for
                            // example, ".../images/123.jpg" is saved under "123".
                            String newStr = path.substring(
                                    path.lastIndexOf("/") + 1,
                                    path.lastIndexOf("."));
                            CacheUtil.saveBitmap(bitmap, "" + newStr);
                            BitmapUtil.loadedCount += 1;
                            Message message = new Message();
                            message.what = 1;
                            handler.sendMessage(message);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A path that cannot be loaded is dropped so the loop moves on.
                            BitmapUtil.paths.remove(BitmapUtil.loadedCount);
                        }
                    }
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            }).start();
        }

        public class PhotoGridHolder {
            public ImageView imageView;
        }
    }

    /**
     * Runs the confirmation off the main thread. doInBackground returns null on upload failure or
     * any exception, or otherwise the raw HttpApi response; onPostExecute turns that into a toast
     * and, on success, finishes the activity.
     */
    class SubmitTask extends AsyncTask<Void,Void,String>{

        private String result;
        @Override
        protected String doInBackground(Void... params) {
            try {
                // Only the three pending modes set typeCharge, "charge" or "refund", which goes to
                // the upload; in any other mode it stays null and submitType keeps its last value.
                String typeCharge = null;
                if ("weijiaofei".equals(from)){
                    typeCharge = "charge";
                    submitType = 1;
                }else if ("weibufei".equals(from)){
                    typeCharge = "charge";
                    submitType = 0;
                }else if ("weituifei".equals(from)){
                    typeCharge = "refund";
                    submitType = 2;
                }
                final List<Map> photoes = new ArrayList<>();
                //上传照片
                if (BitmapUtil.paths.size() != 0) {
                    UploadHelper uploadHelper = new UploadHelper(activity);
                    // Turns the asynchronous upload callback into a blocking wait on this worker
                    // thread. Both callback branches count down once, so await returns after the
                    // first callback.
                    final CountDownLatch latch = new CountDownLatch(1);

                    uploadHelper.uploadPhotos(BitmapUtil.paths, typeCharge ,new UploadHelper.BatchUploadCallback() {
                        @Override
                        public void onUploaded(List<InfoBean> files, Boolean ok) {
                            if (ok) {
                                for (int i = 0; i < files.size(); ++i) {
                                    Map map = new HashMap<>();
                                    // Each uploaded file becomes a map with "photoID" from
                                    // InfoBean.getLevel() and "photoUrl" from getRemark(), the
                                    // form BillPaymentRequest receives in photoes.
                                    map.put("photoID", "" + files.get(i).getLevel());
                                    map.put("photoUrl", files.get(i).getRemark());
                                    photoes.add(map);
                                }
                                latch.countDown();
                            } else {
                                photoes.clear();
                                latch.countDown();
                            }
                        }
                    });
                    latch.await();
                    // A failed upload empties photoes, and so does a successful one that reports
                    // no files. Either way the task returns null and no payment request is sent,
                    // which shows the failure toast.
                    if (photoes.size() == 0) {
                        return null;
                    }
                }
                try {
                    // With no photos selected, photoes is an empty list and the request still goes
                    // out. An exception here is only logged, so result stays null and counts as a
                    // failure.
                    BillPaymentRequest request = new BillPaymentRequest(userId,schoolId,platformCode,billId,submitType,selectedPayType,token,dateStamp,photoes,serialNumber);
                    result = HttpApi.execute(request);
                } catch (Exception e) {
                    e.printStackTrace();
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
            progressDialog = new ProgressDialog(activity);
            // The message follows the three pending modes; any other mode shows the dialog with no
            // message.
            if ("weijiaofei".equals(from)){
                progressDialog.setMessage("正在确认收费...");
            }else if ("weibufei".equals(from)){
                progressDialog.setMessage("正在确认补费...");
            }else if ("weituifei".equals(from)){
                progressDialog.setMessage("正在确认退费...");
            }
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressDialog.dismiss();
            // null means upload failure or an exception, and the literal "timeout" from HttpApi
            // gets its own toast. Anything else is parsed as JSON into a Map, and
            // HttpApi.checkStatus decides whether the server accepted it; a parse or check
            // exception also reports failure.
            if(s == null){
                ToastUtils.showLong(activity,"确认失败!");
            }else if(s.equals("timeout")){
                ToastUtils.showLong(activity,"确认超时!");
            }else{
                Map msgMap = JsonUtils.fromJsonWithClassDefault(s, Map.class);
                try {
                    if (HttpApi.checkStatus(msgMap)){
                        ToastUtils.showLong(activity,"确认成功");
                        // Resets the same static photo state as onDestroy, except tempList. The
                        // refresh that follows finds loadedCount equal to the empty paths list, so
                        // its thread only posts a redraw.
                        CacheUtil.clear();
                        BitmapUtil.bitmaps.clear();
                        BitmapUtil.paths.clear();// 清空原图地址
                        BitmapUtil.loadedCount = 0;
                        BitmapUtil.pickingPhotos = false;
                        photoAdapter.refresh();
                        photoAdapter.notifyDataSetChanged();
                        TuitionAssistantDetailActivity.this.finish();
                    }else{
                        ToastUtils.showLong(activity,"确认失败!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.showLong(activity,"确认失败!");
                }
            }
        }
    }


    /**
     * Full-screen popup with camera, album and cancel buttons that is shown from inside its
     * constructor, so creating one displays it at the bottom of fromView's window. The camera and
     * album buttons run the same permission checks as the items in Popwindow, and every button
     * dismisses the popup after its action.
     */
    public class PhotoPickerPopup extends PopupWindow
    {
        public PhotoPickerPopup(final Context context, View fromView) {

            View contentView = View.inflate(context, R.layout.item_popupwindows, null);
            contentView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_ins));
            LinearLayout ll_popup = (LinearLayout) contentView.findViewById(R.id.ll_popup);
            ll_popup.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_bottom_in_2));

            setWidth(WindowManager.LayoutParams.FILL_PARENT);
            setHeight(WindowManager.LayoutParams.FILL_PARENT);
            // A non-null background lets outside touches and the back key dismiss the popup on
            // older platform versions, which is what setOutsideTouchable depends on there.
            setBackgroundDrawable(new BitmapDrawable());
            setFocusable(true);
            setOutsideTouchable(true);
            setContentView(contentView);
            showAtLocation(fromView, Gravity.BOTTOM, 0, 0);
            // Touches on the dimmed content area dismiss the popup and are consumed. The buttons
            // are child views and get their own clicks first.
            contentView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    dismiss();
                    return true;
                }
            });
            update();

            Button btn_camera = (Button) contentView.findViewById(R.id.item_popupwindows_camera);
            Button btn_Photo = (Button) contentView.findViewById(R.id.item_popupwindows_Photo);
            Button btn_cancel = (Button) contentView.findViewById(R.id.item_popupwindows_cancel);

            btn_camera.setOnClickListener(new View.OnClickListener() {
                @Override
                @AfterPermissionGranted(124)
                public void onClick(View v) {
                    String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (EasyPermissions.hasPermissions(context, perms)) {
                        BitmapUtil.pickingPhotos = true;
                        openCamera();
                    } else {
                        // context must be an Activity for this cast and for the permission result
                        // to reach onRequestPermissionsResult.
                        EasyPermissions.requestPermissions((Activity) context, getString(R.string.camera_write),
                                PERMISSION_REQUEST_CODE, perms);
                    }
                    dismiss();
                }
            });

            btn_Photo.setOnClickListener(new View.OnClickListener() {
                @Override
                @AfterPermissionGranted(124)
                @SuppressLint("NewApi")
                public void onClick(View v) {
                    String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
                    if (EasyPermissions.hasPermissions(context, perms)) {
                        BitmapUtil.pickingPhotos = true;
                        Intent intent = new Intent(context, PhotoListActivity.class);
                        // startActivityForResult here is the outer activity's, so the result comes
                        // back to its onActivityResult under REQUEST_PICK.
                        startActivityForResult(intent, REQUEST_PICK);
                    } else {
                        EasyPermissions.requestPermissions((Activity) context, getString(R.string.camera_write),
                                PERMISSION_REQUEST_CODE, perms);
                    }
                    dismiss();
                }
            });

            btn_cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

}
