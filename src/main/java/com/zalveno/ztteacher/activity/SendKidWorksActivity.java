/*
 * Lets a teacher post kid works: pick a class and one or more kids, enter a title and description,
 * collect photos and videos, and publish them as one album. Media comes in through a popup
 * (camera, album, video recorder) that first checks camera and storage-write permissions, and
 * results return through onActivityResult by request code. The chosen files live in static lists
 * on BitmapUtil that other screens also read and change, and four broadcasts carrying a row index
 * adjust that shared state here. Publishing checks the inputs, then PublishWorkTask uploads the
 * files off the main thread, waits on a latch for the batch callback, builds attachment maps and
 * sends the album request. On success, and in onDestroy, the BitmapUtil state is reset so the next
 * visit starts empty.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.KidWorksAdapter2;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.model.InfoBean;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.request.PublishAlbumRequest;
import com.zalveno.ztteacher.popwindow.PopupBuilder;
import com.zalveno.ztteacher.popwindow.PopupItem;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.util.BitmapUtils;
import com.zalveno.ztteacher.util.CacheUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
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
import java.util.ArrayList;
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
 * Implements the EasyPermissions callbacks so that results forwarded from
 * onRequestPermissionsResult arrive in onPermissionsGranted and onPermissionsDenied below.
 */
public class SendKidWorksActivity extends CommonActivity implements
        EasyPermissions.PermissionCallbacks {

    // 输入内容限制为500字符
    private int maxContentLength = 500;
    // 作品名限制为100字符
    private int maxTitleLength = 100;

    /**
     * Read from preferences in initData, empty when not stored, and sent as the publisher id in
     * PublishAlbumRequest.
     */
    private String teacherId;

    private String schoolId;

    private ProgressDialog progressDialog;

    /**
     * Read from preferences once and passed unchanged into the publish request.
     */
    private String mobileSerialNumber;

    // 请求码
    private static final int REQUEST_CODE_ALBUM = 1;

    /**
     * A result under this code inserts currentPhotoPath into BitmapUtil.pathList and rewrites that
     * file as a smaller JPEG.
     */
    private static final int REQUEST_CODE_CAMERA = 2;

    /**
     * A result under this code only refreshes the list adapter.
     */
    private static final int REQUEST_CODE_PREVIEW = 3;

    // 选择班级
    private static final int REQUEST_CODE_CLASS = 9;

    // 选择宝宝
    private static final int REQUEST_CODE_KID = 10;

    // 请求获取软件许可的返回码
    private static final int PERMISSION_REQUEST_CODE = 124;
    // The camera item asks under its own code, so that a grant opens the camera and not the
    // album or the recorder, which ask for the same permissions.
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 125;

    /**
     * Set by takePhoto just before the camera app starts and read back when REQUEST_CODE_CAMERA
     * returns, so the path of the new capture is known without relying on the returned Intent.
     */
    private String currentPhotoPath = "";

    private final int maxSelectCount = 200;

    private final int defaultLimit = 100;

    private boolean isAlbumMode = true;

    /**
     * Local copy of the cover position received by coverIndexReceiver; the upload itself reads
     * BitmapUtil.coverIndex.
     */
    private int coverIndex = 0;

    /**
     * Filled in onActivityResult for request code 0 and REQUEST_CODE_ALBUM, ending as a bitmap
     * with corners rounded at radius 20.
     */
    private Bitmap thumbnail;

    /**
     * Raw image bytes taken before rounding: the file contents for request code 0, or a
     * quality-100 JPEG of the returned bitmap for the album.
     */
    private byte[] thumbnailBytes;

    /**
     * FileProvider content Uri for currentPhotoPath, handed to the camera app as EXTRA_OUTPUT so
     * it writes the capture into that file.
     */
    private Uri photoUri;

    /**
     * appType, appKey and timeSpan come from one HashToken in initData, so the request carries the
     * stamp taken when the screen was created, however late publishing happens.
     */
    private String appType;

    private String appKey;

    private String timeSpan;

    /**
     * Same list object as MainActivity.classList; each entry is a map read here through the keys
     * className, classID and kidList.
     */
    private List<Map> classList;

    /**
     * Taken from the selected class's kidList entry when the kid picker opens; the indexes the
     * picker returns refer into this list.
     */
    private List<Map> kidList;

    /**
     * Starts from the stored classTag in initData and is replaced when a class is picked; sent
     * with the publish request.
     */
    private String classId;// 班级ID

    /**
     * Index into classList. It starts at 0, takes the stored classTag when that is non-zero, and
     * after the picker is the returned selectIndex plus one.
     */
    private int selectedClassIndex = 0;// 选中班级的Index

    /**
     * Positions in kidList returned by KidListActivity; passed back in when the picker reopens so
     * the earlier choice is shown.
     */
    private ArrayList<Integer> selectedKidIndexes = new ArrayList<Integer>();

    /**
     * Comma-joined kidID values of the picked kids, e.g. ids 7 and 9 give "7,9"; while empty,
     * publishWork refuses to send.
     */
    private String selectedKidIds = "";

    private ImageButton backButton;

    private TextView sendButton;

    // 选择班级开始
    private RelativeLayout classNameLayout;

    private TextView classNameText;

    private ImageView classNameMore;

    // 选择宝宝
    private RelativeLayout kidNameLayout;

    private TextView kidNameText;

    // 选择班级结束

    private EditText titleEdit;// 标题

    private EditText contentEdit;// 内容

    private TextView contentCountText;

    private InputMethodManager inputMethodManager;// 软键盘

    private ParentListView galleryList;

    private KidWorksAdapter2 galleryAdapter;

    private Button addButton;

    private Button updateCoverButton;

    private Button submitButton;

    /**
     * Starts at 2 and keeps that value until the switch is toggled; unchecked sets 1 and checked
     * sets 0.
     */
    private Integer workType = 2; // 作品类型,1:个人作品;0:图集作品

    /**
     * Stays empty unless the chosen cover attachment has sType "1" or "2".
     */
    private String coverUrl = "";

    // 限制内容字数
    TextWatcher watcher = new TextWatcher() {
        private int selectionStart;

        private int selectionEnd;

        private CharSequence tempStr;

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Keeps the latest text so afterTextChanged can compare its length with the limit.
            tempStr = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // length is the room left, so 500 - length equals s.length(); e.g. 480 characters give
            // length 20 and the counter shows "480/500". The counter uses the literal 500, so it
            // tracks maxContentLength only while both are 500.
            int length = maxContentLength - s.length();
            contentCountText.setText(500 - length + "/" + 500);
            // The caret is captured before trimming so the deletion can be placed just before it.
            selectionStart = contentEdit.getSelectionStart();
            selectionEnd = contentEdit.getSelectionEnd();
            // 判断当前输入的字符限制
            if (tempStr.length() > maxContentLength) {
                // Removes only the overflow just before the caret: pasting 30 characters into 490
                // gives 520, excess 20, and the 20 characters ending at the caret are deleted.
                // Math.max keeps the start at 0 or above.
                int excess = tempStr.length() - maxContentLength;
                s.delete(Math.max(0, selectionEnd - excess), selectionEnd);
                int tempSelection = selectionEnd;
                // setText re-enters this watcher; by then the text fits the limit, so the second
                // pass only refreshes the counter.
                contentEdit.setText(s);
                contentEdit.setSelection(tempSelection);
            }
        }
    };

    private static final String TAG = "SendKidWorksActivity";

    /**
     * Receivers are registered first, and initData runs before initView because initView reads
     * classList and preferences that initData prepares.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_kid_works);
        registerReceivers();
        initData();
        initView();
    }

    /**
     * Runs on every return to this screen, because the preview, cover and recorder screens can
     * change the shared BitmapUtil lists while this one is paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        galleryAdapter.refresh();
        galleryAdapter.notifyDataSetChanged();
        // The cover button is shown only while at least one file path is collected.
        if (BitmapUtil.pathList.size() > 0) {
            updateCoverButton.setVisibility(View.VISIBLE);
        } else {
            updateCoverButton.setVisibility(View.GONE);
        }
    }

    /**
     * Registers four actions on the activity context; three of them carry a row number as the
     * string extra "index". Each registration is paired with an unregisterReceiver in onDestroy.
     */
    public void registerReceivers() {
        // 监听popup的点击的广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("onclick.add.sendKidWorksActivity");
        activity.registerReceiver(addPhotoReceiver, filter);

        // 更新封面的广播
        IntentFilter updateCoverFilter = new IntentFilter();
        updateCoverFilter.addAction("update.cover.sendKidWorksActivity");
        activity.registerReceiver(updateCoverReceiver, updateCoverFilter);

        // 封面序列的广播
        IntentFilter coverIndexFilter = new IntentFilter();
        coverIndexFilter.addAction("cover.index.sendKidWorksActivity");
        activity.registerReceiver(coverIndexReceiver, coverIndexFilter);

        // 替换图片
        IntentFilter photoFilter = new IntentFilter();
        photoFilter.addAction("photo.update.sendKidWorksActivity");
        activity.registerReceiver(photoUpdateReceiver, photoFilter);
    }

    @Override
    public void initData() {
        super.initData();
        teacherId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");

        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();

        // 选择班级
        classList = MainActivity.classList;
        // The stored classTag is used as an index into classList to choose the starting classId.
        int school = preferences.getInt(PreferenceKeys.classTag, 0);
        // Assumes classList holds at least classTag + 1 entries. With an empty list or a larger
        // stored tag, classId is left unset.
        if (school < classList.size()) {
            classId = MapUtil.getStringOrEmpty(classList.get(school), "classID");
        }
    }

    /**
     * The class row and the name shown depend on how many classes classList holds, so initData
     * must already have set it.
     */
    @Override
    public void initView() {
        super.initView();
        setTitleBackAndSend(getResources().getString(
                R.string.home_UploadBabyWorks));

        // 返回
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 上传
        sendButton = (TextView) findViewById(R.id.title_bar_right_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publishWork();
            }
        });

        // 选择班级
        classNameLayout = (RelativeLayout) findViewById(R.id.rl_class_name);
        classNameText = (TextView) findViewById(R.id.tv_class_name);
        classNameMore = (ImageView) findViewById(R.id.iv_class_name_more);

        // With several classes the row opens the picker. A stored classTag of 0 leaves the name
        // blank, which blocks kid picking until a class is chosen, even though initData already
        // took classId from entry 0.
        if (classList.size() > 1) {
            classNameLayout.setOnClickListener(this);
            int classTag = preferences.getInt(PreferenceKeys.classTag, 0);
            if (classTag == 0) {
                classNameText.setText("");
            } else {
                selectedClassIndex = classTag;
                classNameText.setText(MapUtil.getStringOrEmpty(
                        classList.get(selectedClassIndex), "className"));
            }
        } else if (classList.size() == 1) {
            // With exactly one class the picker is not offered, its name is shown, and
            // selectedClassIndex stays 0. With an empty list, nothing is shown and kid picking is
            // refused.
            classNameMore.setVisibility(View.INVISIBLE);
            classNameText.setText(MapUtil.getStringOrEmpty(classList.get(0),
                    "className"));
        }

        // 选择宝宝
        kidNameLayout = (RelativeLayout) findViewById(R.id.rl_kid_name);
        kidNameLayout.setOnClickListener(this);
        kidNameText = (TextView) findViewById(R.id.tv_kid_name);
        kidNameText.setText("");

        // 作品的信息
        titleEdit = (EditText) findViewById(R.id.et_kid_works_title);
        contentEdit = (EditText) findViewById(R.id.et_kid_works_content);
        contentCountText = (TextView) findViewById(R.id.tv_kid_works_content_num);
        // Only the description gets the live limit; the title length is checked when publishing.
        contentEdit.addTextChangedListener(watcher);
        inputMethodManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // 文件上传
        galleryList = (ParentListView) findViewById(R.id.kid_works_gallary_list);
        // The adapter is created once and reused, and onResume refreshes it from the shared lists.
        if (galleryAdapter == null) {
            galleryAdapter = new KidWorksAdapter2(activity);
        }
        galleryList.setAdapter(galleryAdapter);

        addButton = (Button) findViewById(R.id.add);
        addButton.setOnClickListener(this);
        // 更新封面
        updateCoverButton = (Button) findViewById(R.id.update_cover);
        updateCoverButton.setOnClickListener(this);

        // 个人作品和个人图集
        CompoundButton switchTuji = (CompoundButton) findViewById(R.id.switch_tuji);
        switchTuji
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Unchecked gives 1, checked gives 0.
                        if (isChecked == false) {
                            workType = 1;
                        } else {
                            workType = 0;
                        }
                    }
                });

        // 提交按钮
        submitButton = (Button) findViewById(R.id.submit);
        submitButton.setOnClickListener(this);
    }

    // 获取相册图片回调
    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ContentResolver cr = activity.getContentResolver();
        // Request code 0 reads every byte from the returned Uri, decodes, compresses and rounds
        // it. Any exception, including a null Intent, is caught with nothing logged, leaving the
        // earlier thumbnail in place.
        if (requestCode == 0) {
            try {
                thumbnailBytes = BitmapUtils.readAllBytes(cr
                        .openInputStream(Uri.parse(data.getData().toString())));
                thumbnail = BitmapUtils.decodeWithOptions(thumbnailBytes, null);
                thumbnail = BitmapUtils.compressBitmap(thumbnail);
                thumbnail = BitmapUtils.roundCorners(thumbnail, 20);
            } catch (Exception e) {
            }
        } else if (requestCode == REQUEST_CODE_ALBUM) {// 选相册
            // Reads the small bitmap from the result's "data" extra, keeps a quality-100 JPEG of
            // it, then rounds its corners; failures are logged.
            try {
                super.onActivityResult(requestCode, resultCode, data);
                galleryAdapter.notifyDataSetChanged();
                thumbnail = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                thumbnailBytes = baos.toByteArray();
                thumbnail = BitmapUtils.roundCorners(thumbnail, 20);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_CODE_CAMERA) {// 相机
            super.onActivityResult(requestCode, resultCode, data);
            // A new capture is taken in only when the result is RESULT_OK and fewer than 30 paths
            // are held; otherwise the lists stay as they were.
            if (BitmapUtil.pathList.size() < 30 && resultCode == RESULT_OK) {
                galleryAdapter.notifyDataSetChanged();

                // In replace mode the entry at selectedPosition is removed and the new path is
                // inserted at the same index, so the row keeps its place. remarkList is left
                // alone, so the row keeps its remark.
                if (BitmapUtil.replaceMode) {
                    for (Iterator iterator = BitmapUtil.pathList.iterator(); iterator
                            .hasNext();) {
                        String tempBitmap = (String) iterator.next();
                        // The check is by reference, so the first element that is the same String
                        // object as the one at selectedPosition is removed.
                        if (tempBitmap == BitmapUtil.pathList
                                .get(BitmapUtil.selectedPosition)) {
                            iterator.remove();
                            break;
                        }
                    }
                    BitmapUtil.pathList.add(BitmapUtil.selectedPosition,
                            currentPhotoPath);
                    // replaceMode is cleared here so the next capture inserts instead of replacing
                    // again.
                    BitmapUtil.replaceMode = false;
                } else {
                    // In add mode the path and an empty remark go in at the same index, keeping
                    // pathList and remarkList aligned by position.
                    BitmapUtil.pathList.add(BitmapUtil.selectedPosition,
                            currentPhotoPath);
                    BitmapUtil.remarkList.add(BitmapUtil.selectedPosition, "");
                }

                // 并压缩图片
                BitmapFactory.Options newOpts = new BitmapFactory.Options();
                // The first decode reads only width and height, without allocating pixels, to
                // choose a sample size.
                newOpts.inJustDecodeBounds = true;
                Bitmap bitmap = BitmapFactory.decodeFile(currentPhotoPath,
                        newOpts);
                newOpts.inJustDecodeBounds = false;
                int w = newOpts.outWidth;
                int h = newOpts.outHeight;
                float ww = 1080f;
                int be = 1;// be=1表示不缩放
                if (w > ww) {// 宽度超过1080时按宽度缩放
                    // Images wider than 1080 px get sample size floor(width / 1080) + 1, e.g. 4000
                    // px gives 3 + 1 = 4, decoding to about 1000 px wide. Exactly 1080 px is left
                    // at 1.
                    be = (int) (newOpts.outWidth / ww) + 1;
                }
                if (be <= 0)
                    be = 1;
                newOpts.inSampleSize = be;// 设置缩放比例
                // 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
                bitmap = BitmapFactory.decodeFile(currentPhotoPath, newOpts);
                // The sampled bitmap is already in memory, so the original file can be overwritten
                // with the recompressed JPEG at PreferenceKeys.imageQuality.
                FileOutputStream stream = null;
                try {
                    stream = new FileOutputStream(currentPhotoPath);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                // 压缩好比例大小后再进行质量压缩
                if (bitmap != null && stream != null)
                    bitmap.compress(Bitmap.CompressFormat.JPEG, PreferenceKeys.imageQuality, stream);
                // The stream is closed even when nothing was written; a close failure is only
                // logged.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_PREVIEW) {// 预览
            // The preview screen may have changed the shared lists, so only a refresh is needed
            // here.
            try {
                super.onActivityResult(requestCode, resultCode, data);
                galleryAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_CODE_CLASS) {// 切换班级
            try {
                super.onActivityResult(requestCode, resultCode, data);
                // The picker's index is shifted by one before indexing classList, e.g. selectIndex
                // 2 selects classList entry 3. Name and classId are both taken from that entry.
                selectedClassIndex = (Integer) data.getExtras().get(
                        "selectIndex") + 1;
                classNameText.setText(MapUtil.getStringOrEmpty(
                        classList.get(selectedClassIndex), "className"));
                classId = MapUtil.getStringOrEmpty(
                        classList.get(selectedClassIndex), "classID");
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_CODE_KID) {// 切换宝宝
            try {
                super.onActivityResult(requestCode, resultCode, data);
                // A missing extra or a wrong type lands in the catch below and leaves the earlier
                // selection in place.
                selectedKidIndexes = (ArrayList<Integer>) data.getExtras().get(
                        "list");

                // 设置宝宝名称
                if (selectedKidIndexes.size() > 0) {
                    // One kid shows its name; two or more show the first two joined by "、" and
                    // followed by "...".
                    if (selectedKidIndexes.size() == 1) {
                        kidNameText.setText(MapUtil.getStringOrEmpty(
                                kidList.get(selectedKidIndexes.get(0)),
                                "kidName"));
                    } else if (selectedKidIndexes.size() >= 2) {
                        kidNameText.setText(MapUtil.getStringOrEmpty(
                                kidList.get(selectedKidIndexes.get(0)),
                                "kidName")
                                + "、"
                                + MapUtil.getStringOrEmpty(
                                kidList.get(selectedKidIndexes.get(1)),
                                "kidName") + "...");
                    }
                }

                // The ids are rebuilt from scratch only when at least one kid came back; an empty
                // selection leaves the earlier id string as it was.
                if (selectedKidIndexes.size() > 0) {
                    selectedKidIds = "";
                    for (int i = 0; i < selectedKidIndexes.size(); i++) {
                        int kidIndex = selectedKidIndexes.get(i);
                        String kidId = MapUtil.getStringOrEmpty(
                                kidList.get(kidIndex), "kidID");
                        selectedKidIds += kidId + ",";
                    }
                    // Drops the trailing comma left by the loop, e.g. "7,9," becomes "7,9".
                    selectedKidIds = selectedKidIds.substring(0,
                            selectedKidIds.length() - 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        } else if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            // 从应用设置页面返回
            Toast.makeText(this, R.string.returned_from_app_settings_to_activity, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add:
                hideKeyboard();
                Popwindow(galleryList);
                break;
            case R.id.rl_class_name:
                // The whole class list and the current index go to the picker, which returns its
                // choice under REQUEST_CODE_CLASS.
                Intent intent = new Intent(activity, ClassListActivity.class);
                intent.putExtra("classList", (Serializable) classList);
                intent.putExtra("selectIndex", selectedClassIndex);
                startActivityForResult(intent, REQUEST_CODE_CLASS);
                break;
            case R.id.rl_kid_name:
                // Kid picking needs a class name on screen, because the kid list is taken from the
                // selected class.
                if ("".equals(classNameText.getText().toString())) {
                    ToastUtils.showLong(activity, "请先选择班级");
                } else {
                    // The kid list is read at click time, so it follows the class selected at that
                    // moment.
                    kidList = (List<Map>) classList.get(selectedClassIndex).get(
                            "kidList");
                    Intent iKid = new Intent(activity, KidListActivity.class);
                    iKid.putExtra("kidList",
                            (Serializable) kidList);
                    iKid.putIntegerArrayListExtra("listIndex",
                            selectedKidIndexes);
                    iKid.putExtra("chose", "more");
                    startActivityForResult(iKid, REQUEST_CODE_KID);
                }
                break;
            // Opened without a result code; changes made there reach this screen through the
            // shared lists and the refresh in onResume.
            case R.id.update_cover:
                Intent kwgalleryIntent = new Intent(activity,
                        KidWorksCoverActivity.class);
                startActivity(kwgalleryIntent);
                break;
            // The bottom button and the title-bar send both go through the same validation in
            // publishWork.
            case R.id.submit:
            case R.id.title_bar_right_send:
                publishWork();
                break;
            default:
                break;
        }
    }

    /**
     * Builds a popup with camera, album, video and cancel items; each of the first three checks
     * camera and storage-write permission before acting.
     */
    public void Popwindow(View view) {
        new PopupBuilder.Builder(this).setStyle(PopupBuilder.PopupStyle.PopUp)
                .addItem(new PopupItem(getResources().getString(
                        R.string.pop_takePhoto), PopupItem.ItemStyle.Normal,
                        new PopupItem.ItemClickListener() {
                            @Override
                            @AfterPermissionGranted(CAMERA_PERMISSION_REQUEST_CODE)
                            public void onItemClick() {
                                // All three items require both CAMERA and WRITE_EXTERNAL_STORAGE,
                                // including the album item. Missing either triggers the request,
                                // with code 125 here and 124 for the album and video.
                                String[] perms = {Manifest.permission.CAMERA,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                if (EasyPermissions.hasPermissions(activity, perms)) {
                                    takePhoto();
                                } else {
                                    EasyPermissions
                                            .requestPermissions(
                                                    activity,
                                                    getString(R.string.camera_write),
                                                    CAMERA_PERMISSION_REQUEST_CODE, perms);
                                }
                            }
                        }))
                .addItem(new PopupItem(getResources().getString(
                        R.string.pop_album), PopupItem.ItemStyle.Normal,
                        new PopupItem.ItemClickListener() {
                            @Override
                            @AfterPermissionGranted(PERMISSION_REQUEST_CODE)
                            public void onItemClick() {
                                String[] perms = {Manifest.permission.CAMERA,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                if (EasyPermissions.hasPermissions(activity, perms)) {
                                    // PhotoListActivity is opened under REQUEST_CODE_ALBUM, and
                                    // its result is handled in onActivityResult.
                                    Intent intent = new Intent(activity,
                                            PhotoListActivity.class);
                                    startActivityForResult(intent,
                                            REQUEST_CODE_ALBUM);
                                } else {
                                    EasyPermissions
                                            .requestPermissions(
                                                    activity,
                                                    getString(R.string.camera_write),
                                                    PERMISSION_REQUEST_CODE, perms);
                                }
                            }
                        }))
                .addItem(new PopupItem(getResources().getString(
                        R.string.pop_video), PopupItem.ItemStyle.Normal,
                        new PopupItem.ItemClickListener() {
                            @Override
                            @AfterPermissionGranted(PERMISSION_REQUEST_CODE)
                            public void onItemClick() {
                                String[] perms = {Manifest.permission.CAMERA,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // Recorder settings: 480x360 output, 8 to 20 fps, at least 3000 ms
                                // and at most 120 * 1000 ms, which is two minutes.
                                // CommonNewsVideoActivity's class name is passed to the recorder
                                // along with the config.
                                if (EasyPermissions.hasPermissions(activity, perms)) {
                                    // 视频录制配置
                                    MediaRecorderConfig config = new MediaRecorderConfig.Buidler()
                                            .doH264Compress(new AutoVBRMode())
                                            .setMediaBitrateConfig(new AutoVBRMode())
                                            .smallVideoWidth(480)
                                            .smallVideoHeight(360)
                                            .recordTimeMax(120 * 1000)
                                            .maxFrameRate(20)
                                            .minFrameRate(8)
                                            .captureThumbnailsTime(1)
                                            .recordTimeMin(3000)
                                            .build();
                                    MediaRecorderActivity.goSmallVideoRecorder(activity,
                                            CommonNewsVideoActivity.class.getName(),
                                            config);
                                } else {
                                    EasyPermissions
                                            .requestPermissions(
                                                    activity,
                                                    getString(R.string.camera_write),
                                                    PERMISSION_REQUEST_CODE, perms);
                                }
                            }
                        }))
                .addItem(new PopupItem(getResources().getString(
                        R.string.pop_cancle), PopupItem.ItemStyle.Cancel)).build().show();
    }

    /* 以下是权限的对应处理方法 */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwarding to EasyPermissions is what makes onPermissionsGranted and onPermissionsDenied
        // below run.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions,
                grantResults, this);
    }

    /**
     * Only CAMERA_PERMISSION_REQUEST_CODE acts here. A grant under PERMISSION_REQUEST_CODE does
     * nothing further, so the user taps the album or video item again.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        Log.d(TAG, "授权成功:" + requestCode + ":" + list.size());
        // The popup's @AfterPermissionGranted listeners are not called back, so the camera is
        // opened here once camera and storage write are granted.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE
                && EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            takePhoto();
        }
    }

    /**
     * When a permission was denied with "don't ask again", the app settings dialog is shown.
     * Returning from it arrives in onActivityResult under DEFAULT_SETTINGS_REQ_CODE.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        Log.d(TAG, "授权失败:" + requestCode + ":" + list.size());
        if (EasyPermissions.somePermissionPermanentlyDenied(this, list)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    /**
     * Creates an empty target file name under external storage in images/<current millis>.jpg,
     * exposes it through the FileProvider authority, which must match the provider declared for
     * the app, and asks the camera app to write there.
     */
    @SuppressLint("NewApi")
    public void takePhoto() {
        File outFile = new File(Environment.getExternalStorageDirectory(),
                "images");
        // The images folder is created on first use; the mkdirs result is not checked.
        if (!outFile.exists()) {
            outFile.mkdirs();
        }
        File outImage = new File(outFile, String.valueOf(System
                .currentTimeMillis()) + ".jpg");

        // The plain file path is kept for the result handler, while the camera app gets only the
        // content Uri.
        currentPhotoPath = outImage.getPath();
        photoUri = FileProvider.getUriForFile(this,
                "com.zalveno.ztteacher.fileprovider", outImage);
        Intent takePictureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        // 添加这一句表示对目标应用临时授权该 Uri 所代表的文件
        if (Build.VERSION.SDK_INT >= 21) {
            // From API 21 the grant flag alone covers EXTRA_OUTPUT. On 16 to 20 the Uri is also
            // placed in ClipData so the flag reaches it. Below 16 write access is granted to every
            // activity that can handle the capture intent.
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= 16) {
            takePictureIntent.setClipData(ClipData.newUri(getContentResolver(), "A photo", photoUri));
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        // The result arrives in onActivityResult under REQUEST_CODE_CAMERA.
        startActivityForResult(takePictureIntent, REQUEST_CODE_CAMERA);
    }

    @Override
    public void initEvents() {
        super.initEvents();
    }

    /**
     * The BitmapUtil lists and counters are static, so they are reset here or they would carry
     * over into the next visit to this screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        CacheUtil.clear();
        BitmapUtil.bitmapList.clear();
        BitmapUtil.pathList.clear();
        BitmapUtil.mediaTypeList.clear();
        BitmapUtil.remarkList.clear();
        BitmapUtil.loadedCount = 0;
        BitmapUtil.galleryIndex = 0;
        BitmapUtil.selectedPosition = 0;
        BitmapUtil.coverIndex = 0;
        BitmapUtil.replaceMode = false;
        // These four receivers are registered in registerReceivers during onCreate, and each is
        // unregistered here exactly once.
        unregisterReceiver(addPhotoReceiver);
        // Each receiver registered in registerReceivers is unregistered here, matching one
        // registration per onCreate.
        unregisterReceiver(updateCoverReceiver);
        unregisterReceiver(coverIndexReceiver);
        unregisterReceiver(photoUpdateReceiver);
    }

    // 点击添加图片的广播
    private BroadcastReceiver addPhotoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra, a non-numeric index or an out-of-range position throws and is only
            // logged, leaving the lists unchanged.
            try {
                // 获取数据
                String index = intent.getExtras().getString("index");
                // The row number arrives as a string and is parsed into selectedPosition, where
                // the next capture will be inserted.
                BitmapUtil.selectedPosition = Integer.parseInt(index);

                for (Iterator iterator = BitmapUtil.bitmapList.iterator(); iterator
                        .hasNext();) {
                    Bitmap tempBitmap = (Bitmap) iterator.next();
                    // Removes the first bitmapList element that is the same object as the one at
                    // selectedPosition, then reopens the add popup so the new capture lands at
                    // that index.
                    if (tempBitmap == BitmapUtil.bitmapList
                            .get(BitmapUtil.selectedPosition)) {
                        iterator.remove();
                        break;
                    }
                }

                Popwindow(galleryList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // 更新封面
    private BroadcastReceiver updateCoverReceiver = new BroadcastReceiver() {

        // Hides the cover button and resets the insert position to 0; the extras are not read.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                updateCoverButton.setVisibility(View.GONE);
                BitmapUtil.selectedPosition = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Parses the cover row number from the "index" extra; a parse failure is logged and the
     * earlier cover stays.
     */
    private BroadcastReceiver coverIndexReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // 获取数据。获取封面位置
                String index = intent.getExtras().getString("index");
                // Kept in BitmapUtil.coverIndex, where the photo list marks the cover and moves it
                // with its row, and the upload reads it.
                coverIndex = Integer.parseInt(index);
                BitmapUtil.coverIndex = coverIndex;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Marks a row for replacement. The next camera result then replaces the path at
     * selectedPosition instead of inserting a new one.
     */
    private BroadcastReceiver photoUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // 获取数据
                String index = intent.getExtras().getString("index");
                BitmapUtil.selectedPosition = Integer.parseInt(index);
                // Only the camera branch of onActivityResult reads and clears replaceMode.
                BitmapUtil.replaceMode = true;
                Popwindow(galleryList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 上传作品
     */
    private void publishWork() {
        // Checks in order: at least one kid, trimmed title at most 100 characters, title not
        // empty, then some description or at least one collected file. The first failed check
        // shows a toast and returns.
        try {
            if (selectedKidIds.equals("") || selectedKidIds.equals(null)) {
                ToastUtils.showLong(activity, "请选择宝宝");
                return;
            } else {
                String title = titleEdit.getEditableText().toString().trim();
                // The trimmed length is compared, e.g. 101 characters are refused and 100 are
                // accepted.
                if (title.length() > maxTitleLength) {
                    ToastUtils.showLong(activity, "作品标题字数超过100字符!");
                    return;
                }
                if (title.equals("") || title.equals(null)) {
                    ToastUtils.showLong(activity, "作品名称不能为空哦");
                    return;
                } else {
                    String content = contentEdit.getEditableText().toString()
                            .trim();
                    // Either a non-empty description or at least one file in pathList lets the
                    // task start.
                    if (!(content.equals("") || content.equals(null))
                            || BitmapUtil.pathList.size() != 0) {
                        new PublishWorkTask().execute();
                    } else {
                        ToastUtils.showLong(activity, "请编辑作品内容或者上传作品图片");
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 收起输入法
    private void hideKeyboard() {
        // The keyboard is hidden only when the window's soft input mode is not STATE_HIDDEN and
        // some view holds focus, since the token comes from that view.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * uploadWork runs on a background thread; handleUploadResult runs on the main thread with the
     * returned string.
     */
    class PublishWorkTask extends AsyncTask<Void, Void, String> {

        /**
         * Holds the server response; it stays null when the request throws.
         */
        private String result;

        @Override
        protected String doInBackground(Void... arg0) {
            return uploadWork(arg0);
        }

        @Override
        protected void onPostExecute(String result) {
            handleUploadResult(result);
        }

        protected String uploadWork(Void... arg0) {
            try {
                final List<Map> attachmentList = new ArrayList<Map>();
                // 1.上传附件
                if (BitmapUtil.pathList.size() != 0) {
                    UploadHelper uploadHelper = new UploadHelper(activity);
                    final CountDownLatch iThumbnailLatch = new CountDownLatch(1);

                    uploadHelper.uploadPhotos(BitmapUtil.pathList, "observe",
                            new UploadHelper.BatchUploadCallback() {
                                @Override
                                public void onUploaded(List<InfoBean> results,
                                                       Boolean isSuccess) {
                                    // On success one map is built per result, in result order. The
                                    // keys are filled from InfoBean getters: getStartDate as
                                    // sType, getLevel as attachmentID and getRemark as
                                    // attachmentUrl.
                                    if (isSuccess) {
                                        // 加入附件信息Map
                                        for (int i = 0; i < results.size(); i++) {
                                            Map attachmentMap = new HashMap<String, String>();
                                            attachmentMap.put("sType", results
                                                    .get(i).getStartDate());
                                            attachmentMap.put("attachmentID",
                                                    "" + results.get(i)
                                                            .getLevel());
                                            attachmentMap.put("attachmentUrl",
                                                    results.get(i).getRemark());
                                            // sType "1" gets an empty cover URL. Any other type
                                            // gets its own URL plus a frame-grab suffix, e.g.
                                            // "x.mp4" becomes "x.mp4?vframe/jpg/offset/0".
                                            if ("1".equals(results.get(i)
                                                    .getStartDate())) {
                                                attachmentMap.put(
                                                        "attachmentcoverUrl", "");
                                            } else {
                                                attachmentMap
                                                        .put("attachmentcoverUrl",
                                                                results.get(i)
                                                                        .getRemark()
                                                                        + "?vframe/jpg/offset/0");
                                            }
                                            // 备注信息
                                            attachmentMap.put("remark",
                                                    BitmapUtil.descriptions.get(i));
                                            // Each map's remark comes from BitmapUtil.descriptions
                                            // at the same index i, so that list must hold at least
                                            // as many entries as results.
                                            attachmentList.add(attachmentMap);
                                        }

                                        iThumbnailLatch.countDown();
                                    } else {
                                        // On failure the list is emptied before the latch is
                                        // released, so the await below returns and the empty list
                                        // ends the task with null.
                                        attachmentList.clear();
                                        iThumbnailLatch.countDown();
                                    }
                                }
                            });

                    // 等待所有线程上传完毕
                    iThumbnailLatch.await();
                    // No attachments after an upload means failure, and handleUploadResult shows
                    // the failure toast.
                    if (attachmentList.size() == 0) {
                        return null;
                    }
                }
                // 提交作品，标题和内容
                // 2.上传作品
                try {
                    // Title and description are sent untrimmed, though the checks in publishWork
                    // used the trimmed text.
                    String albumName = titleEdit.getText().toString();// 作品标题
                    String albumDesc = contentEdit.getText().toString();// 作品描述
                    // 判断封面的类型，如果是video需要修改封面url结尾拼接截帧参数
                    if (attachmentList.size() > 0) {
                        // BitmapUtil.coverIndex comes from the cover broadcast and indexes attachmentList
                        // directly. It must therefore stay within the number of uploaded items.
                        String coverSType = MapUtil.getStringOrEmpty(
                                attachmentList.get(BitmapUtil.coverIndex), "sType");
                        // sType "1" uses the attachment URL itself and "2" uses the frame-grab
                        // URL. Any other type, or no attachments at all, leaves coverUrl as it
                        // was, empty at first.
                        if ("1".equals(coverSType)) {
                            coverUrl = MapUtil.getStringOrEmpty(
                                    attachmentList.get(BitmapUtil.coverIndex),
                                    "attachmentUrl");
                        } else if ("2".equals(coverSType)) {
                            coverUrl = MapUtil.getStringOrEmpty(
                                    attachmentList.get(BitmapUtil.coverIndex),
                                    "attachmentcoverUrl");
                        }
                    }

                    // HttpApi.execute returns the response body as a string; handleUploadResult
                    // also treats the value "timeout" separately.
                    result = HttpApi
                            .execute(new PublishAlbumRequest(teacherId,
                                    selectedKidIds, schoolId, classId,
                                    appType, albumName, albumDesc,
                                    coverUrl, workType, appKey,
                                    timeSpan, attachmentList, mobileSerialNumber));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // Returns null when the request threw, or the response string otherwise.
            return result;
        }

        /**
         * The dialog is created on the main thread before the background work begins and cannot be
         * dismissed with back, so it stays up until the result is handled.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("正在发布......");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Three outcomes: null gives the failure toast, "timeout" gives the timeout toast, and any
         * other string is parsed as JSON and judged by HttpApi.checkStatus.
         */
        protected void handleUploadResult(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result == null) {
                // 失败
                ToastUtils.showLong(activity, "上传宝贝作品失败!");
            } else if (result.equals("timeout")) {
                ToastUtils.showLong(activity, "上传宝贝作品超时!");
            } else {
                Map resultMap = JsonUtils.fromJsonWithClassDefault(result,
                        Map.class);
                try {
                    if (HttpApi.checkStatus(resultMap)) {
                        // 成功
                        ToastUtils.showLong(activity, "上传宝贝作品成功");
                        // On success the shared state is reset before finish. finish then leads to
                        // onDestroy, which clears the same lists again and unregisters the
                        // receivers.
                        CacheUtil.clear();
                        BitmapUtil.bitmapList.clear();
                        BitmapUtil.pathList.clear();
                        BitmapUtil.mediaTypeList.clear();
                        BitmapUtil.remarkList.clear();
                        BitmapUtil.galleryIndex = 0;
                        BitmapUtil.selectedPosition = 0;
                        BitmapUtil.coverIndex = 0;
                        BitmapUtil.replaceMode = false;
                        finish();
                    } else {
                        // 失败
                        ToastUtils.showLong(activity, "上传宝贝作品失败!");
                    }
                } catch (Exception e) {
                    // A parse or status-check exception is only logged, so the dialog is gone, no
                    // toast appears and the screen stays open.
                    e.printStackTrace();
                }
            }
        }

    }

}
