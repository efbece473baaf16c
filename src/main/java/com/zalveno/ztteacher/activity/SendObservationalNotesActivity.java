/*
 * Lets a teacher compose and publish an observation record: pick a class and one child, type a
 * place and up to 180 characters of text, and attach camera or album photos. Photo state is not
 * held here. It lives in static BitmapUtil lists and indexes that the gallery adapter, the picker
 * screens and four broadcast receivers all read and change. onActivityResult merges camera output
 * into those lists. The send button validates the form and starts UploadTask, which uploads the
 * photos, waits for their callback, then posts the record and reports the outcome. onCreate
 * registers the receivers that onDestroy unregisters, and onDestroy also resets the shared static
 * photo state.
 */
package com.zalveno.ztteacher.activity;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.ObservationalNotesAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.model.InfoBean;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.request.PublishLocationPostRequest;
import com.zalveno.ztteacher.popwindow.PopupBuilder;
import com.zalveno.ztteacher.popwindow.PopupItem;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.util.BitmapUtils;
import com.zalveno.ztteacher.util.CacheUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.util.UploadHelper;
import com.zalveno.ztteacher.view.ParentListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 发布观察记录
 */
public class SendObservationalNotesActivity extends CommonActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Request codes used to route results in onActivityResult. REQUEST_PHOTO opens the album list
     * and REQUEST_CAMERA the system camera. REQUEST_VIDEO is used only by PhotoPopupWindow.
     */
    private final static int REQUEST_PHOTO = 0x1;
    private final static int REQUEST_CAMERA = 0x2;
    private final static int REQUEST_VIDEO = 0x3;
    /**
     * Returned by ClassListActivity; its "selectIndex" extra is shifted by one before it is used.
     */
    private final static int REQUEST_SELECT_CLASS = 0x9;
    /**
     * Returned by KidListActivity with a "list" extra of indexes into kidList.
     */
    private final static int REQUEST_SELECT_KID = 0xa;
    /**
     * Both popup items pass this same code when asking for permissions, so onPermissionsGranted
     * tells them apart by which permissions were granted.
     */
    private final static int REQUEST_PERMISSIONS = 124;
    /**
     * Longer than 23 characters, which is why each Log call below carries the LongLogTag
     * suppression.
     */
    private static final String LOG_TAG = "SendObservationalNotesActivity";
    private ImageButton backButton;
    private TextView sendButton;
    //班级
    private RelativeLayout classLayout;
    private TextView classNameText;
    /**
     * Hidden when the teacher has exactly one class, since the class row is then not clickable.
     */
    private ImageView classMoreIcon;
    //宝宝名字
    private RelativeLayout kidLayout;
    /**
     * Shows the first child chosen in KidListActivity, and is blank until then.
     */
    private TextView kidNameText;

    private EditText addressEdit;
    private EditText contentEdit;
    private TextView contentCountText;
    /**
     * Obtained in initView and used only by hideSoftInput.
     */
    private InputMethodManager inputMethodManager;
    /**
     * Shows the shared photo list through galleryAdapter, and serves as the anchor passed to
     * Popwindow.
     */
    private ParentListView galleryList;
    private ObservationalNotesAdapter galleryAdapter;
    private Button addButton;
    private Button addSecondButton;    //add & add2 互斥存在
    /**
     * Opens CommonNewsCoverActivity, but every shown path sets it to GONE.
     */
    private Button updateCoverButton;
    /**
     * Enforced by contentWatcher, which cuts typed or pasted text back to this length. Note that
     * the counter label there prints the literal 180 as its total.
     */
    private int maxContentLength = 180;
    /**
     * Checked on send against the trimmed address, so 101 non-blank characters are rejected.
     */
    private int maxAddressLength = 100;
    /**
     * appType, appKey and timeSpan are read once from a fresh HashToken in initData. The same
     * values go into every request this screen sends.
     */
    private String appType;
    private String timeSpan;
    private String appKey;
    /**
     * A new dialog is created for each upload in onPreExecute and dismissed in showUploadResult.
     */
    private ProgressDialog progressDialog;
    /**
     * The same list object as MainActivity.classList, so it must already be filled before this
     * screen opens. Each entry is a map with "classID", "className" and "kidList".
     */
    private List<Map> classList;
    /**
     * bitmap and imageBytes are filled only by the request-code-0 and REQUEST_PHOTO branches of
     * onActivityResult.
     */
    private Bitmap bitmap;
    private byte[] imageBytes;
    /**
     * Starts from the classTag preference in initData and changes only when ClassListActivity
     * returns.
     */
    private String classId;
    /**
     * Null until a child is picked. It is passed to the request as it stands.
     */
    private String kidId;
    private String schoolId;
    private String teacherId;
    /**
     * Path of the file the camera writes to. It is set in openCamera before launch and read back
     * in the REQUEST_CAMERA branch.
     */
    private String filePath = "";
    /**
     * Taken from the selected class's map each time the child picker opens. The indexes the picker
     * returns refer to this list.
     */
    private List<Map> kidList;
    /**
     * Read from preferences and sent unchanged with the record.
     */
    private String mobileSerialNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData must run before initView, because initView reads classList and the classTag
        // preference index that initData also relies on.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_observational_notes);

        initData();
        initView();

        // Each action string here is a private contract with whatever component broadcasts it,
        // usually the gallery adapter rows. Each receiver registered here is unregistered in
        // onDestroy.
        IntentFilter pictureRemovedFilter = new IntentFilter();
        pictureRemovedFilter.addAction("onclick.add.observationalNotesActivity");
        activity.registerReceiver(pictureRemovedReceiver, pictureRemovedFilter);

        IntentFilter coverUpdateFilter = new IntentFilter();
        coverUpdateFilter.addAction("update.cover.observationalNotesActivity");
        activity.registerReceiver(coverUpdateReceiver, coverUpdateFilter);

        IntentFilter coverIndexFilter = new IntentFilter();
        coverIndexFilter.addAction("cover.index.observationalNotesActivity");
        activity.registerReceiver(coverIndexReceiver, coverIndexFilter);

        IntentFilter photoUpdateFilter = new IntentFilter();
        photoUpdateFilter.addAction("photo.update.observationalNotesActivity");
        activity.registerReceiver(photoUpdateReceiver, photoUpdateFilter);
    }

    /**
     * Runs again after every picker or camera screen returns, so the list redraws from the shared
     * BitmapUtil state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        galleryAdapter.refresh();
        galleryAdapter.notifyDataSetChanged();

        // With no photos only the first add button shows. Once any path exists only add_second
        // shows. The cover button is hidden either way.
        if (BitmapUtil.photoPaths.size() > 0) {
            updateCoverButton.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            addSecondButton.setVisibility(View.VISIBLE);
        } else {
            updateCoverButton.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
            addSecondButton.setVisibility(View.GONE);
        }
    }

    // When the system is "killed" the activity, and wraps all the data that needs to use the recovery
    //在activity销毁的时候，保存下filePath内容
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The camera app can push this activity out of memory. Without saving filePath, the
        // REQUEST_CAMERA result would have no file to insert.
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("filePath", filePath);
    }

    //页面恢复的时候，取出filePath内容
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // filePath starts as "", so after a recreation it is empty and the saved value is
        // restored. A path that is already set is kept.
        if (TextUtils.isEmpty(filePath)) {
            // Restore value of members from saved state
            filePath = savedInstanceState.getString("filePath");
        }
    }

    @Override
    public void initData() {
        super.initData();
        // teacherId, schoolId and mobileSerialNumber default to "" when the preference is missing,
        // and are sent that way.
        teacherId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId,"");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");

        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();

        classList = MainActivity.classList;
        // classTag is used directly as a list index. For example, a stored value of 2 reads
        // classList.get(2). An index past the end, or an empty list, throws here.
        int classID = preferences.getInt(PreferenceKeys.classTag, 0);
        Map map = classList.get(classID);
        classId = MapUtil.getStringOrEmpty(map, "classID");
    }

    @Override
    public void initView() {
        // Wires the title bar, the class and child rows, the text fields and the photo buttons to
        // this activity's onClick.
        super.initView();
        //设置 返回  发送
        setTitleBackAndSend(getResources().getString(R.string.home_NewObservationRecord));
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        sendButton = (TextView) findViewById(R.id.title_bar_right_send);
        sendButton.setOnClickListener(this);

        //获取班级id
        classLayout = (RelativeLayout) findViewById(R.id.rl_class_name);
        classNameText = (TextView) findViewById(R.id.tv_class_name);
        classMoreIcon = (ImageView) findViewById(R.id.iv_class_name_more);
        // The class row is clickable only with more than one class. A stored index of 0 leaves the
        // name blank, and onClick then blocks the child picker until a class is chosen.
        if (classList.size() > 1) {
            classLayout.setOnClickListener(this);

            int classID = preferences.getInt(PreferenceKeys.classTag, 0);
            if(classID == 0){
                classNameText.setText("");
            } else {
                // A nonzero stored index also becomes the picker's preselection and the class
                // whose kidList the child picker shows.
                selectedClassIndex = classID;
                Map map = classList.get(classID);
                classNameText.setText(MapUtil.getStringOrEmpty(map, "className"));
            }
        } else if (classList.size() == 1) {

            // With a single class, selectedClassIndex stays 0 and the name is filled in at once.
            classMoreIcon.setVisibility(View.INVISIBLE);
            Map map = classList.get(0);
            classNameText.setText(MapUtil.getStringOrEmpty(map, "className"));
        }

        //获取宝宝id
        kidLayout = (RelativeLayout) findViewById(R.id.rl_kid_name);
        kidLayout.setOnClickListener(this);
        kidNameText = (TextView) findViewById(R.id.tv_kid_name);
        // The child name always starts empty, because kidId is not restored from anywhere.
        kidNameText.setText("");

        //输入框的提示
        addressEdit = (EditText) findViewById(R.id.et_observational_notes_address);
        contentEdit = (EditText) findViewById(R.id.et_observational_notes_content);
        contentCountText = (TextView) findViewById(R.id.tv_observational_notes_content_num);
        contentEdit.addTextChangedListener(contentWatcher);
        inputMethodManager = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);

        galleryList = (ParentListView) findViewById(R.id.observational_notes_gallary_list);

        // A fully transparent color removes the pressed highlight from gallery rows.
        galleryList.setSelector(new ColorDrawable(0));
        // Reuses an existing adapter so that a second call does not replace the one onResume
        // refreshes.
        if (galleryAdapter == null) {
            galleryAdapter = new ObservationalNotesAdapter(activity);
        }
        galleryList.setAdapter(galleryAdapter);

        addButton = (Button) findViewById(R.id.add);
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(this);
        addSecondButton = (Button) findViewById(R.id.add_second);
        addSecondButton.setOnClickListener(this);
        updateCoverButton = (Button) findViewById(R.id.update_cover);
        updateCoverButton.setOnClickListener(this);
    }

    /**
     * FileProvider content URI for filePath. It is handed to the camera as EXTRA_OUTPUT.
     */
    private Uri photoUri;
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ContentResolver resolver = activity.getContentResolver();
        // Code 0 has no named constant. It copies the returned URI's bytes into imageBytes, then
        // decodes, compresses and rounds them into bitmap. Any failure is ignored without a log.
        if (requestCode == 0) {
            try {
                Uri originalUri = Uri.parse(data.getData().toString());
                InputStream input = resolver.openInputStream(originalUri);
                imageBytes = BitmapUtils.readAllBytes(input);
                bitmap = BitmapUtils.decodeWithOptions(imageBytes, null);
                bitmap = BitmapUtils.compressBitmap(bitmap);
                bitmap = BitmapUtils.roundCorners(bitmap, 20);
            } catch (Exception e) {
            }
        } else if (requestCode == REQUEST_PHOTO) {
            try {
                super.onActivityResult(requestCode, resultCode, data);
                galleryAdapter.notifyDataSetChanged();
                // Reads the "data" bitmap extra. If that extra is missing, the resulting exception
                // is caught and logged.
                bitmap = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The JPEG bytes are taken before roundCorners, so imageBytes holds the square
                // image while bitmap holds the rounded one.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                imageBytes = baos.toByteArray();
                bitmap = BitmapUtils.roundCorners(bitmap, 20);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (requestCode == REQUEST_CAMERA) {
            super.onActivityResult(requestCode, resultCode, data);

                // The result is used only when fewer than 30 paths are held and the camera
                // reported RESULT_OK. Otherwise the file at filePath is never added.
                if (BitmapUtil.photoPaths.size() < 30) {
                    if (resultCode == RESULT_OK) {
                        galleryAdapter.notifyDataSetChanged();

                        if (BitmapUtil.replacing) { //失败重置或者放在它前面
                            // The entry at currentIndex is found by reference and removed, and the
                            // new path takes its place. The list length stays the same, so remarks
                            // stays aligned with photoPaths.
                            Iterator<String> iterator = BitmapUtil.photoPaths.iterator();
                            while (iterator.hasNext()) {
                                String delete = iterator.next();
                                if (delete == BitmapUtil.photoPaths.get(BitmapUtil.currentIndex)) {
                                    iterator.remove();
                                    break;
                                }
                            }
                            BitmapUtil.photoPaths.add(BitmapUtil.currentIndex, filePath);
                            BitmapUtil.replacing = false;
                        } else {
                            // A plain add inserts a path and an empty remark at the same index.
                            BitmapUtil.photoPaths.add(BitmapUtil.currentIndex, filePath);
                            BitmapUtil.remarks.add(BitmapUtil.currentIndex, "");
                        }

                        // The first pass reads only the dimensions. The second decodes with a
                        // power-down factor, so the full-size photo is never held in memory.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(filePath, options);
                        options.inJustDecodeBounds = false;
                        int width = options.outWidth;
                        int height = options.outHeight;

                        int scale = 1;
                        // For example, a width of 4000 gives 4000/1080 = 3.7, truncated to 3, plus
                        // 1 = 4, which decodes at 1000 pixels wide. Widths up to 1080 keep a
                        // factor of 1.
                        if (width > 1080f) {
                            scale = (int) (options.outWidth / 1080f) + 1;
                        }
                        options.inSampleSize = scale <= 0 ? 1 : scale;

                        // Decoding has to finish before the FileOutputStream is opened, because
                        // opening the stream truncates the same file.
                        Bitmap bmp = BitmapFactory.decodeFile(filePath, options);
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(filePath);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (bmp != null) {
                            // 压缩
                            bmp.compress(Bitmap.CompressFormat.JPEG, PreferenceKeys.imageQuality, fos);
                        }
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

        } else if (requestCode == REQUEST_VIDEO) {
            // The video picker's selections are not read here. The branch only redraws the adapter
            // from the shared lists.
            try {
                super.onActivityResult(requestCode, resultCode, data);
                galleryAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError oom) {
                oom.printStackTrace();
            }
        } else if (requestCode == REQUEST_SELECT_CLASS) {    //重置班级
            try {
                super.onActivityResult(requestCode, resultCode, data);
                // 获取班级Id 获得mapId
                selectedClassIndex = (int) data.getExtras().get("selectIndex") + 1;
                Map map = classList.get(selectedClassIndex);
                classId = MapUtil.getStringOrEmpty(map, "classID");
                classNameText.setText(MapUtil.getStringOrEmpty(classList.get(selectedClassIndex), "className"));
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError oom) {
                oom.printStackTrace();
            }
        } else if (requestCode == REQUEST_SELECT_KID) {    //重置kid
            try {
                super.onActivityResult(requestCode, resultCode, data);
                // 获取宝宝Id 获得mapId

                selectedKidIndexes = (ArrayList) data.getExtras().get("list");
                kidNameText.setText(MapUtil.getStringOrEmpty(kidList.get(selectedKidIndexes.get(0)), "kidName"));
                kidId = MapUtil.getStringOrEmpty(kidList.get(selectedKidIndexes.get(0)), "kidID");
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError oom) {
                oom.printStackTrace();
            }
        } else if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            Toast.makeText(this, R.string.returned_from_app_settings_to_activity, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Index into classList for the current class. It is also sent to ClassListActivity unshifted
     * as "selectIndex".
     */
    private int selectedClassIndex = 0;
    /**
     * Sent back to KidListActivity as "listIndex" so it can show the previous choice.
     */
    private ArrayList<Integer> selectedKidIndexes = new ArrayList<>();

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Both add buttons behave the same way: they hide the keyboard and open the photo
            // source popup.
            case R.id.add:
                hideSoftInput();
                Popwindow(galleryList);
                break;
            case R.id.rl_class_name: {
                //跳转选择班级列
                Intent intent = new Intent(activity, ClassListActivity.class);
                intent.putExtra("classList", (Serializable) classList);
                intent.putExtra("selectIndex", selectedClassIndex);
                startActivityForResult(intent, REQUEST_SELECT_CLASS);
                break;
            }
            case R.id.rl_kid_name:
                //跳转选择宝宝列表
                if("".equals(classNameText.getText().toString())){
                    ToastUtils.showLong(activity,"请先选择班级");
                } else {
                    Map map = classList.get(selectedClassIndex);

                    // kidList is replaced on every open, so the indexes in a later result always
                    // refer to the current class.
                    kidList = (List) map.get("kidList");
                    Intent intent = new Intent(activity, KidListActivity.class);
                    intent.putExtra("kidList", (Serializable) kidList);
                    intent.putExtra("chose", "onlyone");
                    intent.putIntegerArrayListExtra("listIndex", selectedKidIndexes);
                    startActivityForResult(intent, REQUEST_SELECT_KID);
                }
                break;
            case R.id.update_cover:
                startActivity(new Intent(activity, CommonNewsCoverActivity.class));
                break;
            case R.id.add_second:
                hideSoftInput();
                Popwindow(galleryList);
                break;
            case R.id.title_bar_right_send:
                try {
                    // Checks run in order: address too long, then address empty, then no text and
                    // no photos together. Only when all pass does the upload start. For example,
                    // an empty body with one photo is accepted.
                    String address = addressEdit.getEditableText().toString().trim();
                    if(address.length()>maxAddressLength){
                        ToastUtils.showLong(activity,"地址字数超过100字符!");
                    } else if(address.equals("")||address.equals(null)){
                        ToastUtils.showLong(activity,"观察地点不能为空哦");
                    } else {
                        String content  = contentEdit.getEditableText().toString().trim();
                        if ((content.equals("")||content.equals(null)) && BitmapUtil.photoPaths.size()==0){
                            ToastUtils.showLong(activity,"请编辑内容或者上传图片");
                        } else {
                            // A new task is created for each tap. While it runs, the
                            // non-cancelable progress dialog covers the screen.
                            new UploadTask().execute();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Builds a bottom popup with camera, album and cancel items. The camera needs CAMERA and
     * WRITE_EXTERNAL_STORAGE, and the album needs READ_EXTERNAL_STORAGE. After a grant for the
     * album alone nothing reopens it, so the user taps again.
     */
    public void Popwindow(View v) {
        new PopupBuilder.Builder(this).setStyle(PopupBuilder.PopupStyle.PopUp)
                .addItem(new PopupItem("拍照", PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
                    @Override
                    @AfterPermissionGranted(REQUEST_PERMISSIONS)
                    public void onItemClick() {
                        // When the permissions are already held the camera opens at once.
                        // Otherwise the system request is made, and onPermissionsGranted opens the
                        // camera after a grant.
                        String[] perms = { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
                        if (EasyPermissions.hasPermissions(activity, perms)) { // Already have permission, do the thing
                            openCamera();
                        } else { // Ask for permissions
                            EasyPermissions.requestPermissions(activity, getString(R.string.camera_write), REQUEST_PERMISSIONS, perms);
                        }
                    }
                }))
                .addItem(new PopupItem("相册", PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
                    @Override
                    @SuppressLint("NewApi")
                    @AfterPermissionGranted(REQUEST_PERMISSIONS)
                    public void onItemClick() {
                        String[] perms = { Manifest.permission.READ_EXTERNAL_STORAGE };
                        if (EasyPermissions.hasPermissions(activity, perms)) { // Already have permission, do the thing
                            Intent i = new Intent(activity, PhotoListActivity.class);
                            startActivityForResult(i, REQUEST_PHOTO);
                        } else { // Ask for one permission
                            EasyPermissions.requestPermissions(activity, getString(R.string.camera_write), REQUEST_PERMISSIONS, perms);
                        }
                    }
                }))
                .addItem(new PopupItem("取消", PopupItem.ItemStyle.Cancel))
                .build()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Hands the system result to EasyPermissions, which in turn calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        Log.d(LOG_TAG, "授权成功:" + requestCode + ":" + list.size());
        // The popup's @AfterPermissionGranted listeners are not called back, so the camera is
        // opened here once camera and storage write are granted.
        if (requestCode == REQUEST_PERMISSIONS && list.contains(Manifest.permission.CAMERA)
                && EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            openCamera();
        }
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        Log.d(LOG_TAG, "授权失败:" + requestCode + ":" + list.size());

        // Only a permanent denial leads to the settings dialog. Its return arrives in
        // onActivityResult under DEFAULT_SETTINGS_REQ_CODE.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, list)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @SuppressLint("NewApi")
    public void openCamera() {
        // Photos go to an "images" folder on external storage, each named by the current time in
        // milliseconds. That name is unique per capture unless two captures fall in the same
        // millisecond.
        File path = new File(Environment.getExternalStorageDirectory(), "images");
        if (!path.exists()) {
            path.mkdirs();
        }
        File file = new File(path, System.currentTimeMillis() + ".jpg");

        filePath = file.getPath();
        // The authority string must match the FileProvider the app declares, or getUriForFile
        // throws.
        photoUri = FileProvider.getUriForFile(this, "com.zalveno.ztteacher.fileprovider", file);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // From Lollipop on, the platform copies EXTRA_OUTPUT into ClipData itself, so the flag
        // alone grants write access. Jelly Bean to KitKat need the ClipData set by hand. Older
        // versions grant the URI to every camera app that can resolve the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ClipData clip=
                        ClipData.newUri(getContentResolver(), "A photo", photoUri);

                intent.setClipData(clip);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                List<ResolveInfo> resInfoList=
                        getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    public void initEvents() {
        super.initEvents();
    }

    @Override
    protected void onDestroy() {
        // Resets every shared BitmapUtil list and index, so the next time this screen opens it
        // starts with no photos and no replace pending.
        super.onDestroy();

        // 清空缓存格式
        CacheUtil.clear();
        BitmapUtil.bitmaps.clear();
        BitmapUtil.photoPaths.clear();
        BitmapUtil.videoPaths.clear();
        BitmapUtil.remarks.clear();
        BitmapUtil.loadedCount = 0;
        BitmapUtil.selectedIndex = 0;
        BitmapUtil.currentIndex = 0;
        BitmapUtil.coverIndex = 0;
        BitmapUtil.replacing = false;


        // Each receiver registered in onCreate is removed here. unregisterReceiver throws for a
        // receiver that was never registered.
        this.unregisterReceiver(pictureRemovedReceiver);
        this.unregisterReceiver(coverUpdateReceiver);
        this.unregisterReceiver(coverIndexReceiver);
        this.unregisterReceiver(photoUpdateReceiver);
    }

    /**
     * Keeps the character counter current and cuts text back to maxContentLength. temp holds the
     * changed text captured in onTextChanged.
     */
    TextWatcher contentWatcher = new TextWatcher() {

        private CharSequence temp;
        private int selectionStart;
        private int selectionEnd;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }

        @Override
        public void afterTextChanged(Editable s) {

            // The counter shows the current length. For example, 50 characters give number = 130
            // and the label "50/180".
            int number = maxContentLength - s.length();

            contentCountText.setText((180 - number) + "/" + 180);

            selectionStart = contentEdit.getSelectionStart();
            selectionEnd = contentEdit.getSelectionEnd();
            // Past the limit, the excess characters before the cursor are cut and the text is set
            // again, with the cursor put back at its old end.
            if (temp.length() > maxContentLength) {
                int excess = temp.length() - maxContentLength;
                // For example, 183 characters with the cursor at 183 give excess 3, so characters
                // 180 to 183 are deleted. The delete and setText both re-enter this watcher, which
                // then sees 180 characters and skips this branch.
                s.delete(Math.max(0, selectionEnd - excess), selectionEnd);
                int tempSelection = selectionEnd;
                contentEdit.setText(s);
                contentEdit.setSelection(tempSelection);
            }
        }
    };

    /**
     * A full-screen popup with camera, album, video and cancel buttons. It shows itself as soon as
     * it is built, and its video row is hidden.
     */
    public class PhotoPopupWindow extends PopupWindow {

        public PhotoPopupWindow(final Context context, View parent) {
            View view = View.inflate(context, R.layout.item_new_popupwindows, null);
            view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_ins));

            LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
            RelativeLayout rl_take_videos = (RelativeLayout) view.findViewById(R.id.rl_take_videos);

            rl_take_videos.setVisibility(View.GONE);

            ll_popup.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_bottom_in_2));

            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            // Setting a background drawable is what lets the focusable, outside-touchable window
            // close on outside taps and back presses on older platforms.
            setBackgroundDrawable(new BitmapDrawable());
            setFocusable(true);
            setOutsideTouchable(true);
            setContentView(view);
            showAtLocation(parent, Gravity.BOTTOM, 0, 0); // 设置layout在PopupWindow中显示的位置

            // A touch anywhere on the dimmed layout closes the window and redraws the gallery.
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    dismiss();
                    galleryAdapter.refresh();
                    galleryAdapter.notifyDataSetChanged();
                    return true;
                }
            });

            update();

            Button btn_take_photo = (Button) view.findViewById(R.id.item_popupwindows_camera);
            Button btn_pick_photo = (Button) view.findViewById(R.id.item_popupwindows_Photo);
            Button btn_take_video = (Button) view.findViewById(R.id.item_popupwindows_video);
            Button btn_cancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);

            // 拍照
            btn_take_photo.setOnClickListener(new View.OnClickListener() {

                @Override
                @AfterPermissionGranted(REQUEST_PERMISSIONS)
                public void onClick(View v) {
                    // The same permission flow as Popwindow's camera item. The window closes
                    // whether the camera opened or a request was made.
                    String[] perms = { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
                    if (EasyPermissions.hasPermissions(activity, perms)) { // Already have permission, do the thing
                        openCamera();
                    } else { // Ask for permissions
                        EasyPermissions.requestPermissions(activity, getString(R.string.camera_write), REQUEST_PERMISSIONS, perms);
                    }

                    dismiss();
                }
            });

            //相册
            btn_pick_photo.setOnClickListener(new View.OnClickListener() {

                @Override
                @SuppressLint("NewApi")
                @AfterPermissionGranted(REQUEST_PERMISSIONS)
                public void onClick(View v) {
                    String[] perms = { Manifest.permission.READ_EXTERNAL_STORAGE };
                    if (EasyPermissions.hasPermissions(activity, perms)) { // Already have permission, do the thing
                        Intent i = new Intent(activity, PhotoListActivity.class);
                        startActivityForResult(i, REQUEST_PHOTO);
                    } else { // Ask for one permission
                        EasyPermissions.requestPermissions(activity, getString(R.string.camera_write), REQUEST_PERMISSIONS, perms);
                    }

                    dismiss();
                }
            });

            //视频
            btn_take_video.setOnClickListener(new View.OnClickListener() {

                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {
                    // Starts the video list with no permission check. Its result only redraws the
                    // adapter.
                    Intent i = new Intent(context, VideoListActivity.class);
                    startActivityForResult(i, REQUEST_VIDEO);

                    dismiss();
                }
            });
            btn_cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                    galleryAdapter.refresh();
                    galleryAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    // 接收id并且删除
    private BroadcastReceiver pictureRemovedReceiver = new BroadcastReceiver() {
        // The "index" extra is a string that is parsed into currentIndex. The bitmap at that index
        // is removed from bitmaps by reference, and the popup reopens so a new photo can fill that
        // slot. photoPaths is not changed here. A missing or non-numeric index is caught and
        // logged.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bitmap temp;
                BitmapUtil.currentIndex = Integer.parseInt(intent.getExtras().getString("index"));
                Iterator<Bitmap> i = BitmapUtil.bitmaps.iterator();
                while (i.hasNext()) {
                    temp = i.next();
                    if (temp == BitmapUtil.bitmaps.get(BitmapUtil.currentIndex)) {
                        i.remove();
                        break;
                    }
                }
                Popwindow(galleryList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns the buttons to the no-photo state and points currentIndex back at the first slot.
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
     * Mirrors BitmapUtil.coverIndex, the shared value the rest of the photo code reads.
     */
    private int coverIndex = 0;

    private BroadcastReceiver coverIndexReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String realIndex = intent.getExtras().getString("index");
                coverIndex = Integer.parseInt(realIndex);
                BitmapUtil.coverIndex = coverIndex;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Marks the slot at "index" for replacement, so the next camera result swaps that path instead
     * of inserting one. Only the REQUEST_CAMERA branch clears the flag.
     */
    private BroadcastReceiver photoUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                BitmapUtil.currentIndex = Integer.parseInt(intent.getExtras().getString("index"));
                BitmapUtil.replacing = true;
                Popwindow(galleryList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Hides the keyboard only when the window is not already set to keep it hidden and some view
     * has focus. Without a focused view there is no window token to pass.
     */
    private void hideSoftInput() {
        if (SendObservationalNotesActivity.this.getWindow().getAttributes().softInputMode
                != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (SendObservationalNotesActivity.this.getCurrentFocus() != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        SendObservationalNotesActivity.this.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Runs the publish off the main thread. onPreExecute shows the dialog, doInBackground calls
     * uploadRecord, and onPostExecute passes the result to showUploadResult.
     */
    class UploadTask extends AsyncTask<Void, Void, String> {

        /**
         * Stays null when the record request throws, and the caller treats null as failure.
         */
        private String uploadResult;


        @Override
        protected String doInBackground(Void[] objects) {
            return uploadRecord(objects);
        }

        @Override
        protected void onPostExecute(String result) {
            showUploadResult(result);
        }

        /**
         * Returns the raw response, or null when a photo upload or anything else fails. With no
         * photos, the record is posted with an empty attachment list.
         */
        protected String uploadRecord(Void... objects) {
            try {
                List photoList = new ArrayList<>();
                if(BitmapUtil.photoPaths.size()!=0){
                    UploadHelper helper = new UploadHelper(activity);
                    // await has no timeout, so this thread continues only after the callback
                    // counts the latch down on either the success or the failure path.
                    CountDownLatch latchNum = new CountDownLatch(1);
                    helper.uploadPhotos(BitmapUtil.photoPaths, "observe", new UploadHelper.BatchUploadCallback() {
                        @Override
                        public void onUploaded(List<InfoBean> allObjectsToUpload, Boolean states) {
                            if(states){
                                for(int i=0;i<allObjectsToUpload.size();i++){
                                    Map map = new HashMap();
                                    // Each uploaded item becomes one attachment map: sType comes
                                    // from getStartDate, the ID from getLevel and the URL from
                                    // getRemark.
                                    map.put("sType",allObjectsToUpload.get(i).getStartDate());
                                    map.put("attachmentID",allObjectsToUpload.get(i).getLevel()+"");
                                    map.put("attachmentUrl",allObjectsToUpload.get(i).getRemark());
                                    // Items with sType "1" get an empty cover URL. Every other
                                    // item gets its own URL with a fixed query suffix appended.
                                    if("1".equals(allObjectsToUpload.get(i).getStartDate())){ // 封面
                                        map.put("attachmentcoverUrl", "");
                                    } else {
                                        map.put("attachmentcoverUrl", allObjectsToUpload.get(i).getRemark() + "?vframe/jpg/offset/0");
                                    }
                                    // Captions (the adapter's descriptions) are paired with results
                                    // by position. The uploaded list must therefore come back in
                                    // photoPaths order.
                                    map.put("remark",BitmapUtil.descriptions.get(i));
                                    photoList.add(map);
                                }
                                latchNum.countDown();
                            } else {
                                // A failed batch empties the list. The emptiness check after await
                                // then turns this into a null result.
                                photoList.clear();
                                latchNum.countDown();
                            }
                        }
                    });
                    latchNum.await();
                    if (photoList.size() == 0) {
                        // 中途失败，返回 null
                        return null;
                    }
                }
                try {
                    // The address and body are sent as typed, surrounding spaces included,
                    // although the send checks looked at trimmed copies.
                    String address = addressEdit.getText().toString();
                    String content = contentEdit.getText().toString();
                    // HttpApi.execute returns the response string. showUploadResult compares it
                    // with the word "timeout" before parsing it as JSON.
                    uploadResult = HttpApi.execute(new PublishLocationPostRequest(teacherId,schoolId,appType,classId,kidId,address,content,appKey,timeSpan,photoList,mobileSerialNumber));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return uploadResult;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot leave or tap send again until showUploadResult
            // dismisses it.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("正在上传观察记录...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * A null result and a failed status both show the failure toast, and "timeout" gets its
         * own message. Only a response that HttpApi.checkStatus accepts clears the shared photo
         * state and closes the screen.
         */
        protected void showUploadResult(String result) {
            super.onPostExecute(result);

            progressDialog.dismiss();
            if (result == null) {
                ToastUtils.showLong(activity, "上传观察记录失败!");
            } else if (result.equals("timeout")) {
                ToastUtils.showLong(activity, "上传观察记录超时!");
            } else {
                // The response is parsed into a plain Map so checkStatus can read its status
                // fields. A parse or check exception is caught, and no toast is shown for it.
                Map map = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                try {
                    if (HttpApi.checkStatus(map)) {
                        ToastUtils.showLong(activity, "上传观察记录成功");
                        // 清空缓存格式
                        CacheUtil.clear();
                        // Cleared before finish so that a screen opened right after, before this
                        // one is destroyed, does not see the sent photos.
                        BitmapUtil.bitmaps.clear();
                        BitmapUtil.photoPaths.clear();
                        BitmapUtil.videoPaths.clear();
                        BitmapUtil.remarks.clear();
                        BitmapUtil.selectedIndex = 0;
                        BitmapUtil.currentIndex = 0;
                        BitmapUtil.coverIndex = 0;
                        BitmapUtil.replacing = false;
                        finish();
                    } else {
                        ToastUtils.showLong(activity, "上传观察记录失败!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
