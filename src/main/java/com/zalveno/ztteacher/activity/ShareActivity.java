/*
 * Composes a post of up to 30 photos and up to 1000 characters of text, then publishes it. Photos
 * are gathered from the camera or a photo list, and their paths sit in BitmapUtil's static lists,
 * which outlive this activity. onActivityResult adds a captured photo's path. onResume then starts
 * ImageGridAdapter's background loader, which turns new paths into thumbnails and redraws the grid
 * through a main-thread Handler. The send button runs UploadTask: it uploads the photos first and
 * waits for them, then posts the text and attachment list with PublishClassNoticeRequest. Success,
 * or onDestroy, clears the shared lists.
 */
package com.zalveno.ztteacher.activity;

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
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.dialog.DialogBuilder;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.model.InfoBean;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.request.PublishClassNoticeRequest;
import com.zalveno.ztteacher.popwindow.PopupBuilder;
import com.zalveno.ztteacher.popwindow.PopupItem;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.util.BitmapUtils;
import com.zalveno.ztteacher.util.CacheUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.util.UploadHelper;
import com.zalveno.ztteacher.videorecording.SendSmallVideoActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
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
 * Screen that gathers text and photos for one post. The preferences and activity fields used
 * throughout are not declared here and come from CommonActivity or above. EasyPermissions reports
 * camera and storage permission results back through the PermissionCallbacks methods.
 */
public class ShareActivity extends CommonActivity implements EasyPermissions.PermissionCallbacks {

    private static final String TAG = "ShareActivity";
    /**
     * Static, so the loader threads of every adapter instance run one at a time. Without it, two
     * threads could read and advance BitmapUtil.loadIndex together.
     */
    private static final Object loadLock = new Object();

    private RelativeLayout shareLayout;
    LayoutInflater inflater;
    private EditText contentEditText;
    private byte[] imageBytes;
    private Bitmap bitmap;
    private TextView sendButton;
    private ImageButton backButton;
    private InputMethodManager inputMethodManager;
    private GridView gridView;
    private ImageGridAdapter imageAdapter;
    private ProgressDialog mProgressDialog;
    private TextView countText;

    private Uri photoUri;
    /**
     * Path of the file the camera writes. It is set before the camera starts and read in
     * onActivityResult, so it is saved in onSaveInstanceState to survive the activity being
     * recreated while the camera app is in front.
     */
    private String filePath = "";

    private String appType;
    private String appKey;
    private String timeSpan;
    private String classId;

    private String mobileSerialNumber;
    private String schoolId;
    // 分类
    private String module;
    private String userName;
    private final int thumbnailWidth = 200;
    private final int thumbnailHeight = 100;
    private String userId;
    /**
     * 是从相册选择的照片
     */
    private static final int REQUEST_ALBUM = 1;

    /**
     * 拍照上传照片
     */
    private static final int REQUEST_CAPTURE = 2;
    private static final int PERMISSION_REQUEST_CODE = 124;

    /**
     * Upper bound that the text watcher enforces and shows in the counter.
     */
    private int maxTextLength = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Identity and token values are read once here and reused for every publish from this
        // screen instance.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_diary);
        userId = preferences.get(PreferenceKeys.userId, "");
        schoolId = preferences.get(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.get(PreferenceKeys.mobileSerialNumber, "");
        // Needs MainActivity.classList to hold an entry at the stored classTag index, which is 0
        // when none is stored. The class id is then read from that entry's "classID" key.
        classId = MapUtil.getStringOrEmpty(MainActivity.classList.get(preferences.get(PreferenceKeys.classTag, 0)), "classID");
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
        module = getIntent().getStringExtra("module");
        // Replaces the shared placeholder list with 30 empty strings, matching the 30-photo cap
        // enforced in onActivityResult and the grid.
        BitmapUtil.placeholderList = createPlaceholderList();
        initView();
        IntentFilter filter = new IntentFilter();
        filter.addAction("close.class.shareactivity");
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(closeReceiver, filter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("filePath", filePath);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // filePath starts as "" in a recreated instance, so the saved path is restored. A path
        // that is already set is not overwritten.
        if (TextUtils.isEmpty(filePath)) {
            filePath = savedInstanceState.getString("filePath");
        }
    }

    /**
     * Builds a list of 30 empty strings by inserting at each index in order.
     */
    public List<String> createPlaceholderList() {
        List<String> pictureList = new ArrayList<String>();
        for (int i = 0; i < 30; i++) {
            pictureList.add(i, "");
        }
        return pictureList;

    }

    @Override
    protected void onDestroy() {
        // Clears the static photo state so the next instance starts empty. loadIndex is reset
        // together with selectedPaths so the loader's index stays in step with the list.
        super.onDestroy();
        unregisterReceiver(closeReceiver);
        CacheUtil.clear();
        BitmapUtil.thumbnails.clear();
        BitmapUtil.selectedPaths.clear();
        BitmapUtil.loadIndex = 0;
        BitmapUtil.placeholderList.clear();
    }

    @Override
    public void initView() {
        super.initView();
        // Wires the title bar, the text counter, the keyboard-dismissing background and the photo
        // grid. It runs once from onCreate.
        setTitleBackAndSend(getResources().getString(R.string.home_ReleaseClassCircle));
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaving asks for confirmation, and only the positive button finishes the
                // activity. The negative handler does nothing.
                DialogBuilder dialogBuilder = new DialogBuilder(activity);
                dialogBuilder.create().setMessage("确定返回，将退出此编辑页面?")
                        .setPositiveButton(("确认"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        })
                        .setNegativeButton(("取消"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        })
                        .show();
            }
        });
        sendButton = (TextView) findViewById(R.id.title_bar_right_send);
        // Routed to onClick below, which handles only the send button's id.
        sendButton.setOnClickListener(this);
        inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        gridView = (GridView) findViewById(R.id.noScrollgridview);
        countText = (TextView) findViewById(R.id.tv_kid_works_content_num);
        contentEditText = (EditText) findViewById(R.id.edit);
        contentEditText.addTextChangedListener(textWatcher);
        shareLayout = (RelativeLayout) findViewById(R.id.rl_share);
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
            }
        });
        initPhotoGrid();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_right_send:
                String content = contentEditText.getEditableText().toString()
                        .trim();
                // Sharing is refused only when the trimmed text is empty and no photo path is
                // selected. Either text or a photo on its own is enough.
                if ((content.equals("") || content.equals(null))
                        && BitmapUtil.selectedPaths.size() == 0) {
                    ToastUtils.showLong(activity, "分享不能为空哦");
                } else {
                    // A new task is made on each tap because an AsyncTask instance can run only
                    // once.
                    new UploadTask().execute();
                }
                break;
            default:
                break;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ContentResolver resolver = activity.getContentResolver();
        if (requestCode == 0) {
            try {
                imageBytes = BitmapUtils.readAllBytes(resolver.openInputStream(Uri.parse(data.getData().toString())));
                BitmapFactory.Options opts = null;
                bitmap = BitmapUtils.decodeWithOptions(imageBytes, opts);
                bitmap = BitmapUtils.compressBitmap(bitmap);
                bitmap = BitmapUtils.roundCorners(bitmap, 20);
            } catch (Exception ignored) {
            }
        } else if (requestCode == REQUEST_ALBUM) {
            try {
                super.onActivityResult(requestCode, resultCode, data);
                bitmap = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                imageBytes = byteArrayOutputStream.toByteArray();
                bitmap = BitmapUtils.roundCorners(bitmap, 20);
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        } else if (requestCode == REQUEST_CAPTURE) {
            super.onActivityResult(requestCode, resultCode, data);
            //拍照
            if (BitmapUtil.selectedPaths.size() < 30) {
                if (resultCode == RESULT_OK) {
                    // The path is added before the file is rewritten. Android calls
                    // onActivityResult before onResume, so the loader started in onResume picks
                    // this path up.
                    BitmapUtil.selectedPaths.add(filePath);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A bounds-only decode reads the width and height without allocating pixels.
                    // If the file cannot be decoded, outWidth stays negative and size stays 1.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(filePath, options);
                    options.inJustDecodeBounds = false;
                    float imageWidth = options.outWidth;
                    float imageHeight = options.outHeight;
                    int size = 1;
                    // Example: a 4000-pixel-wide photo gives 4000/1080 = 3.70, truncated to 3 and
                    // incremented to 4, so it decodes at 1000 wide. A width of 2000 gives 1 + 1 =
                    // 2, so 1000 wide. A width of exactly 1080 keeps size 1.
                    if (imageWidth > 1080) {
                        size = (int) (options.outWidth / (float) 1080);
                        size++;
                    }
                    // 缩放的比例
                    options.inSampleSize = (size > 0) ? size : 1;
                    // 依据此模式去生成位图
                    Bitmap newBitmap = BitmapFactory.decodeFile(filePath, options);
                    // Opening the stream truncates the captured file, so the downscaled decode
                    // above must finish before this line.
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(filePath);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    if (newBitmap != null) {
                        // Writes the downscaled JPEG back over the captured file, using
                        // PreferenceKeys.imageQuality as the quality argument. Later uploads read
                        // this rewritten file.
                        newBitmap.compress(Bitmap.CompressFormat.JPEG, PreferenceKeys.imageQuality, out);
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        } else if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            // Reached after the settings screen opened by onPermissionsDenied closes.
            Toast.makeText(this, R.string.returned_from_app_settings_to_activity, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Keeps the counter in step with the text and trims input that goes past maxTextLength.
     */
    TextWatcher textWatcher = new TextWatcher() {

        private CharSequence temp;
        private int editStart;
        private int editEnd;

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Keeps the text as it stands after the change, so afterTextChanged can check its
            // length.
            temp = s;
        }

        public void afterTextChanged(Editable s) {
            int number = maxTextLength - s.length();
            // This works out to s.length(). For example, 998 characters show "998/1000".
            int wordLenth = 1000 - number;
            countText.setText(wordLenth + "/" + "1000");
            editStart = contentEditText.getSelectionStart();
            editEnd = contentEditText.getSelectionEnd();
            // Past the limit, the excess characters before the selection end are deleted. For a
            // single typed character, this removes just that character.
            if (temp.length() > maxTextLength) {
                int excess = temp.length() - maxTextLength;
                // Paste example: 998 characters with the cursor at 100, pasting 5 characters gives
                // 1003 characters and editEnd 105. The excess is 3, so the range 102 to 105 is
                // deleted, keeping the first two pasted characters and leaving 1000. Math.max
                // keeps the start at 0 or above when the excess exceeds the cursor position.
                s.delete(Math.max(0, editEnd - excess), editEnd);
                int tempSelection = editEnd;
                // setText runs the watcher again, but the length is now at the limit, so no second
                // trim happens.
                contentEditText.setText(s);
                contentEditText.setSelection(tempSelection);
                ToastUtils.showLong(activity, "输入字数超过最大限制数" + maxTextLength +
                        "字");
            }

        }
    };

    /**
     * The adapter is created only on the first call and reused after that. The transparent
     * selector hides the grid's press highlight.
     */
    public void initPhotoGrid() {
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        if (imageAdapter == null) {
            imageAdapter = new ImageGridAdapter(activity);
        }
        gridView.setAdapter(imageAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressLint("NewApi")
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // getCount adds one trailing cell, so position == thumbnails.size() is the add
                // cell. It opens the source popup only while fewer than 30 thumbnails exist. Every
                // other tap opens PhotoActivity with the tapped index as "ID".
                if ((position == BitmapUtil.thumbnails.size())
                        && (position <= 29)) {
                    hideKeyboard();
                    Popwindow(gridView);
                } else {
                    Intent intent = new Intent(activity, PhotoActivity.class);
                    intent.putExtra("ID", position);
                    startActivity(intent);

                }
            }

        });
    }

    /**
     * Returns "" for null and the argument itself otherwise.
     */
    public String nullToEmpty(String s) {
        String result = s;
        if (s == null) {
            return "";
        } else {
            for (int i = s.length() - 1; i > 0; i--) {
                s.charAt(i);
            }
            return result;
        }
    }

    protected void onResume() {
        // By this point, onActivityResult may have added a path. reload starts the background
        // decode of any pending paths, and notifyDataSetChanged redraws at once with the
        // thumbnails already loaded.
        super.onResume();
        imageAdapter.reload();
        imageAdapter.notifyDataSetChanged();
    }

    @SuppressLint("HandlerLeak")
    public class ImageGridAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private boolean loading;
        private int selectedPosition = -1;

        /**
         * Created with the no-argument constructor on the thread that builds the adapter, which is
         * the main thread through initView. Messages with what 1 let the loader thread refresh the
         * grid without touching views itself.
         */
        Handler handler = new Handler() {
            public void handleMessage(Message message) {
                switch (message.what) {
                    case 1:
                        imageAdapter.notifyDataSetChanged();
                        break;

                    default:
                        break;
                }
                super.handleMessage(message);
            }
        };

        public boolean isLoading() {
            return loading;
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        public ImageGridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void reload() {
            loadImages();
        }

        @Override
        public int getCount() {
            // The extra 1 is the trailing add cell, so an empty selection still shows one cell.
            return BitmapUtil.thumbnails.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        @SuppressLint("NewApi")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageViewHolder holder;
            // Reuses the holder stored in the view's tag, so findViewById runs only when a cell is
            // first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_published_grida,
                        parent, false);
                holder = new ImageViewHolder();
                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.item_grida_image);
                convertView.setTag(holder);
            } else {
                holder = (ImageViewHolder) convertView.getTag();
            }
            // The last cell shows the camera button image. Every other position shows the
            // thumbnail at the same index.
            if (position == BitmapUtil.thumbnails.size()) {
                holder.imageView.setImageBitmap(BitmapFactory.decodeResource(
                        getResources(), R.mipmap.btn_paizhao));
                if (position == 30) {
                    holder.imageView.setImageBitmap(BitmapFactory
                            .decodeResource(getResources(), R.mipmap.btn_paizhao));
                }
            } else {
                holder.imageView.setImageBitmap(BitmapUtil.thumbnails
                        .get(position));
            }
            return convertView;
        }

        /**
         * 开始加载图片
         */
        public void loadImages() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (loadLock) {
                        while (BitmapUtil.loadIndex != BitmapUtil.selectedPaths.size()) {
                            try {
                                String imagePath = BitmapUtil.selectedPaths.get(BitmapUtil.loadIndex);
                                final Bitmap bitmap = BitmapUtil.loadBitmap(imagePath);
                                BitmapUtil.thumbnails.add(bitmap);
                                // The cache key is the file name between the last "/" and the last
                                // ".", so "/x/images/123.jpg" is stored as "123".
                                String imageKey = "" + imagePath.substring((imagePath.lastIndexOf("/") + 1), imagePath.lastIndexOf("."));
                                CacheUtil.saveBitmap(bitmap, imageKey);
                                // The index advances only after the thumbnail is added, so
                                // thumbnails and paths stay aligned by position.
                                BitmapUtil.loadIndex++;
                                Message message = new Message();
                                message.what = 1;
                                handler.sendMessage(message);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A path that cannot be loaded is dropped so the loop moves on.
                                BitmapUtil.selectedPaths.remove((int) BitmapUtil.loadIndex);
                            }
                        }
                    }

                    // Sent even when the loop did no work, so a reload after clearing still
                    // redraws the grid.
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            }).start();
        }

        public class ImageViewHolder {
            public ImageView imageView;
        }
    }

    /**
     * Shows three choices: take a photo, pick from the photo list, or cancel. Each photo action
     * first checks its permissions and otherwise asks for them, using the same rationale string
     * and request code.
     */
    public void Popwindow(View view) {
        new PopupBuilder.Builder(activity).setStyle(PopupBuilder.PopupStyle.PopUp).addItem(new PopupItem(getResources().getString(R.string.pop_takePhoto), PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
            @AfterPermissionGranted(PERMISSION_REQUEST_CODE)
            @Override
            public void onClick() {
                // The camera needs CAMERA, and openCamera writes its file under external storage,
                // so WRITE_EXTERNAL_STORAGE is requested too.
                String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (EasyPermissions.hasPermissions((Context) activity, perms)) {
                    openCamera();
                } else {
                    EasyPermissions.requestPermissions(activity, getString(R.string.camera_write),
                            PERMISSION_REQUEST_CODE, perms);
                }
            }
        })).addItem(new PopupItem(getResources().getString(R.string.pop_album), PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
            @AfterPermissionGranted(PERMISSION_REQUEST_CODE)
            @Override
            public void onClick() {
                String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
                if (EasyPermissions.hasPermissions((Context) activity, perms)) {
                    Intent intent = new Intent(activity, PhotoListActivity.class);
                    // Sets the shared openShare flag before PhotoListActivity starts.
                    BitmapUtil.openShare = true;
                    startActivityForResult(intent, REQUEST_ALBUM);
                } else {
                    EasyPermissions.requestPermissions(activity, getString(R.string.camera_write),
                            PERMISSION_REQUEST_CODE, perms);
                }
            }
        })).addItem(new PopupItem(getResources().getString(R.string.pop_cancle), PopupItem.ItemStyle.Cancel)).build().show();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which then calls onPermissionsGranted or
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
        // When any permission is set to never ask again, only the system settings screen can grant
        // it. Returning from there arrives in onActivityResult as DEFAULT_SETTINGS_REQ_CODE.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @SuppressLint("NewApi")
    public void openCamera() {
        File dir = new File(Environment.getExternalStorageDirectory(),
                "images");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        final File file = new File(dir, String.valueOf(System.currentTimeMillis()) + ".jpg");
        filePath = file.getPath();
        // The authority string must match a FileProvider declared in the manifest, or
        // getUriForFile throws.
        photoUri = FileProvider.getUriForFile(ShareActivity.this, "com.zalveno.ztteacher.fileprovider", file);
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 授予相机应用写入输出文件的权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                intent.setClipData(ClipData.newUri(getContentResolver(), "A photo", photoUri));
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                List<ResolveInfo> resInfoList = getPackageManager()
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    private void hideKeyboard() {
        Window window = activity.getWindow();
        WindowManager.LayoutParams attr = window.getAttributes();
        // Skips the call when the window's soft input state is already hidden. A focused view is
        // needed because hiding requires its window token.
        if (attr.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {

            if (activity.getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(activity
                                .getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);

        }
    }

    @Override
    public void initEvents() {
        super.initEvents();

    }

    /**
     * A progress dialog shows in onPreExecute, the upload runs on a worker thread, and the result
     * goes to onUploadResult on the main thread.
     */
    class UploadTask extends AsyncTask<Void, Void, String> {

        private String uploadResult;

        @Override
        protected String doInBackground(Void... params) {
            return uploadInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onUploadResult(result);
        }

        // 上传到服务器中
        protected String uploadInBackground(Void... params) {
            try {
                final List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                if (BitmapUtil.selectedPaths.size() != 0) {
                    UploadHelper helper = new UploadHelper(activity);
                    // The upload callback may arrive on another thread. The latch blocks this
                    // worker until it does, and its countDown makes the filled list visible here
                    // once await returns.
                    final CountDownLatch barrier = new CountDownLatch(1);
                    helper.uploadPhotos(BitmapUtil.selectedPaths, module, new UploadHelper.BatchUploadCallback() {
                        @Override
                        public void onUploaded(List<InfoBean> infoBeanList, Boolean isSuccessful) {
                            // Both branches must count down the latch, or await would block this
                            // worker forever.
                            if (isSuccessful) {
                                for (int i = 0; i < infoBeanList.size(); i++) {
                                    Map<String, String> imageMap = new HashMap<String, String>();
                                    // Each uploaded item becomes one attachment entry: sType from
                                    // getStartDate, attachmentID from getLevel and attachmentUrl
                                    // from getRemark.
                                    imageMap.put("sType", infoBeanList.get(i).getStartDate());
                                    imageMap.put("attachmentID", "" + infoBeanList.get(i).getLevel());
                                    imageMap.put("attachmentUrl", infoBeanList.get(i).getRemark());
                                    list.add(imageMap);
                                }
                                barrier.countDown();
                            } else {
                                list.clear();
                                barrier.countDown();
                            }
                        }
                    });
                    barrier.await();
                    // Covers both a failed upload, whose list was cleared, and a successful one
                    // that returned no items.
                    if (list.size() == 0) {
                        return null;
                    }
                }
                try {
                    String inputOwnerContent = contentEditText.getText().toString();
                    System.out.println("发布动态请求：" + userId + "--" + userName + "--"
                            + appType + "----" + inputOwnerContent + "--"
                            + timeSpan + "--" + list);
                    // Posts the full text as typed, without trimming, together with the attachment
                    // list, which is empty when no photos were selected.
                    PublishClassNoticeRequest request = new PublishClassNoticeRequest(userId, schoolId, appType, inputOwnerContent,
                            appKey, timeSpan, classId, list, mobileSerialNumber);
                    uploadResult = HttpApi.execute(request);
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
            mProgressDialog = new ProgressDialog(activity);
            mProgressDialog.setMessage("正在分享......");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        /**
         * Sorts the outcome in order: null means failure, the literal "timeout" means a timeout,
         * and anything else is parsed as JSON and checked with HttpApi.checkStatus.
         */
        protected void onUploadResult(String uploadResult) {
            super.onPostExecute(uploadResult);
            mProgressDialog.dismiss();
            if (uploadResult == null) {
                ToastUtils.showLong(activity, "分享班级圈失败!");
            } else if (uploadResult.equals("timeout")) {
                ToastUtils.showLong(activity, "上传班级圈超时!");
            } else {
                Map<String, Object> jsonDate = JsonUtils.fromJsonWithClassDefault(uploadResult, Map.class);
                try {
                    if (HttpApi.checkStatus(jsonDate)) {
                        ToastUtils.showLong(activity, "分享班级圈成功");
                        // Success clears the shared photo state the same way onDestroy does,
                        // reloads the now-empty grid and empties the text before finishing.
                        CacheUtil.clear();
                        BitmapUtil.thumbnails.clear();
                        BitmapUtil.selectedPaths.clear();
                        BitmapUtil.loadIndex = 0;
                        BitmapUtil.placeholderList.clear();
                        imageAdapter.reload();
                        imageAdapter.notifyDataSetChanged();
                        contentEditText.setText("");
                        // The module extra picks which refresh broadcast to send: "showclass" and
                        // "showmy" each have their own action, and any other value sends none.
                        if (module.equals("showclass")) {
                            Intent intent = new Intent();
                            intent.setAction("refresh.class.fragment");
                            intent.putExtra("share", "refresh");
                            activity.sendBroadcast(intent);
                        } else if (module.equals("showmy")) {
                            Intent intent = new Intent();
                            intent.setAction("refresh.growth.fragment");
                            intent.putExtra("share", "refresh");
                            activity.sendBroadcast(intent);
                        }
                        finish();
                    } else {
                        // On a status failure, the response's "data" field is shown as the
                        // message. Any exception while reading it is caught, so nothing is shown
                        // in that case.
                        ToastUtils.showLong(activity, jsonDate.get("data").toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //  弹出窗口添加视频功能
    public class ChoosePopupWindow extends PopupWindow {
        /**
         * Full-screen popup anchored at the bottom, with camera, photo list, video and cancel
         * buttons. The root touch listener consumes every touch that reaches it and dismisses the
         * popup. Each button dismisses it after acting, whether or not the permission was already
         * held.
         */
        public ChoosePopupWindow(final Context context, View v) {
            View view = View.inflate(context, R.layout.item_popupwindows, null);
            view.startAnimation(AnimationUtils.loadAnimation(context,
                    R.anim.fade_ins));
            LinearLayout ll_popup = (LinearLayout) view
                    .findViewById(R.id.ll_popup);
            ll_popup.startAnimation(AnimationUtils.loadAnimation(context,
                    R.anim.push_bottom_in_2));
            this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            this.setBackgroundDrawable(new BitmapDrawable());
            this.setFocusable(true);
            this.setOutsideTouchable(true);
            this.setContentView(view);
            this.showAtLocation(v, Gravity.BOTTOM, 0, 0);
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ChoosePopupWindow.this.dismiss();
                    return true;
                }
            });
            this.update();
            Button camera = (Button) view.findViewById(R.id.item_popupwindows_camera);
            Button photo = (Button) view.findViewById(R.id.item_popupwindows_Photo);
            Button cancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);
            RelativeLayout rlVideo = (RelativeLayout) view.findViewById(R.id.rl_video);
            rlVideo.setVisibility(View.VISIBLE);
            Button video = (Button) view.findViewById(R.id.item_popupwindows_video);
            camera.setOnClickListener(new View.OnClickListener() {
                @AfterPermissionGranted(PERMISSION_REQUEST_CODE)
                @Override
                public void onClick(View v) {
                    String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (EasyPermissions.hasPermissions(context, perms)) {
                        openCamera();
                    } else {
                        EasyPermissions.requestPermissions((Activity) context, getString(R.string.camera_write),
                                PERMISSION_REQUEST_CODE, perms);
                    }
                    ChoosePopupWindow.this.dismiss();
                }
            });
            photo.setOnClickListener(new View.OnClickListener() {
                @AfterPermissionGranted(PERMISSION_REQUEST_CODE)
                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {
                    String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
                    if (EasyPermissions.hasPermissions(context, perms)) {
                        Intent intent = new Intent(context, PhotoListActivity.class);
                        // Unlike the album choice in Popwindow, this path leaves
                        // BitmapUtil.openShare unchanged.
                        startActivityForResult(intent, REQUEST_ALBUM);
                    } else {
                        EasyPermissions.requestPermissions((Activity) context, getString(R.string.camera_write),
                                PERMISSION_REQUEST_CODE, perms);
                    }
                    ChoosePopupWindow.this.dismiss();
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChoosePopupWindow.this.dismiss();
                }
            });
            video.setOnClickListener(new View.OnClickListener() {
                @AfterPermissionGranted(PERMISSION_REQUEST_CODE)
                @Override
                public void onClick(View v) {
                    String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (EasyPermissions.hasPermissions(context, perms)) {
                        // Records 480x360 video at 8 to 20 fps, limited to 3000 ms minimum and
                        // 2*60*1000 = 120000 ms, which is two minutes, maximum. The recorder hands
                        // off to SendSmallVideoActivity together with this screen's module.
                        MediaRecorderConfig config = new MediaRecorderConfig.Buidler()
                                .doH264Compress(new AutoVBRMode())
                                .setMediaBitrateConfig(new AutoVBRMode())
                                .smallVideoWidth((480))
                                .smallVideoHeight((360))
                                .recordTimeMax((2 * 60 * 1000))
                                .maxFrameRate(20)
                                .minFrameRate(8)
                                .captureThumbnailsTime(1)
                                .recordTimeMin((int) (3000))
                                .build();
                        MediaRecorderActivity.goSmallVideoRecorder((Activity) context, SendSmallVideoActivity.class.getName(), module, config);
                    } else {
                        EasyPermissions.requestPermissions((Activity) context, getString(R.string.camera_write),
                                PERMISSION_REQUEST_CODE, perms);
                    }
                    ChoosePopupWindow.this.dismiss();
                }
            });
        }
    }

    /**
     * 初始化 关闭广播
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
