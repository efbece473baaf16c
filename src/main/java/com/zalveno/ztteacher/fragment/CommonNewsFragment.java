/*
 * A form for composing and publishing a school news item: title, body text, attached photos or
 * videos, an optional pin-to-top time, a photo-set flag and separate text for feature-phone
 * parents. The chosen media live in static lists on BitmapUtil. The adapter, cover screen and
 * recorder share those lists, and they reach back into the form through the broadcast actions
 * registered in onAttach. Publishing starts when the "publish.commonNewsFragment" broadcast
 * arrives. After validation, PublishTask uploads the image paths, blocks until the upload callback
 * fires, then posts one request carrying the attachment maps. A successful publish resets all the
 * shared static state and finishes the activity, and onDestroyView does the same reset.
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
import android.view.animation.Animation;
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
import com.zalveno.ztteacher.activity.CommonNewsCoverActivity;
import com.zalveno.ztteacher.activity.PhotoListActivity;
import com.zalveno.ztteacher.activity.VideoListActivity;
import com.zalveno.ztteacher.adapter.NewsPhotoAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.model.InfoBean;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.request.PublishNewsPostRequest;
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
import java.io.IOException;
import java.io.InputStream;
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
 * @描述 发布校园新闻
 */
public class CommonNewsFragment extends Fragment implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    /**
     * Log tag for the permission callbacks below.
     */
    public static final String TAG = "CommonNewsFragment";
    private final int maxDescLength = 200;

    /**
     * Host activity saved in onAttach. Dialogs, toasts, receivers and preferences use it as their
     * Context.
     */
    protected Activity activity;

    protected PreferenceHelper helper;
    /**
     * Read from preferences in onActivityCreated, with "" as the default, and sent with every
     * publish request.
     */
    private String userId, schoolId, appType, mobileSerialNumber;
    /**
     * Taken once from a HashToken in onActivityCreated, so a publish reuses the values from when
     * the activity was created.
     */
    private String appKey, timeSpan;

    private EditText titleEdit, contentEdit, featureEdit;
    private TextView contentCountText, topTimeText, featureCountText;

    private ParentListView galleryList;
    private NewsPhotoAdapter galleryAdapter;

    private Button addButton, addSecondButton, updateCoverButton, submitButton;

    private RelativeLayout featureLayout;

    private boolean enabled = true;

    /**
     * selectedTime holds the pin time text only while topEnabled is 1, otherwise null.
     * attachmentUrl takes the URL of the uploaded attachment at BitmapUtil.selectedPosition.
     */
    private String attachmentUrl, selectedTime, currentDate = "";
    private byte[] imageBytes;
    private Bitmap thumbnail;
    /**
     * Cover choice received from coverIndexReceiver and copied into BitmapUtil.selectedPosition,
     * which publishNews uses to pick attachmentUrl.
     */
    private int coverIndex = 0;

    private SwitchView topSwitch, featureSwitch;
    /**
     * 1 only after a time has been picked in showTimePicker, and 0 again when the top switch
     * closes. It decides whether selectedTime is sent.
     */
    private Integer topEnabled = 0;
    /**
     * Sent unchanged as the publish type on every request.
     */
    private Integer publishType = 1;
    /**
     * 1 while the feature-phone switch is open. In that state publishing requires non-empty
     * feature text.
     */
    private Integer featureFlag = 0;

    private ProgressDialog progressDialog;

    private InputMethodManager inputMethodManager;

    private static final int CAMERA_PERMISSION_REQUEST = 122;
    private static final int VIDEO_LIST_REQUEST = 3;
    private static final int IMAGE_CAPTURE_REQUEST = 2;
    private static final int ALBUM_REQUEST = 1;
    private SwitchView photoSetSwitch;
    /**
     * Starts at 2 and becomes 1 or 0 only once the photo-set switch is toggled, so an untouched
     * switch sends 2.
     */
    private Integer photoSetFlag = 2;
    /**
     * Checked only at publish time. A trimmed title of 101 characters is rejected with a toast.
     */
    private int maxTitleLength = 100;
    /**
     * Enforced while typing by both text watchers. The feature-phone text shares this limit.
     */
    private int maxContentLength = 1800;

    /**
     * Set by takePhoto before the camera starts, because the camera writes to captureUri and
     * returns no path. The IMAGE_CAPTURE_REQUEST result reads it back.
     */
    private String capturedImagePath = "";
    /**
     * FileProvider URI for capturedImagePath, passed to the camera as EXTRA_OUTPUT.
     */
    private Uri captureUri;
    private final int maxNameLength = 100;

    /**
     * Registers the five receivers that other screens use to drive this form. Each action string
     * must match its sender exactly. All five are unregistered in onDestroyView, so the two
     * methods must stay paired.
     */
    @Override
    @SuppressLint("NewApi")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("onclick.add.commonNewsFragment");
        activity.registerReceiver(addPhotoReceiver, intentFilter);

        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("update.cover.commonNewsFragment");
        activity.registerReceiver(updateCoverReceiver, intentFilter1);

        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("cover.index.commonNewsFragment");
        activity.registerReceiver(coverIndexReceiver, intentFilter2);

        IntentFilter intentFilter3 = new IntentFilter();
        intentFilter3.addAction("publish.commonNewsFragment");
        // This one is registered through Compat.registerAppReceiver rather than directly on the
        // activity, but it is unregistered directly in onDestroyView.
        Compat.registerAppReceiver(activity, publishReceiver, intentFilter3);

        IntentFilter intentFilter4 = new IntentFilter();
        intentFilter4.addAction("photo.update.commonNewsFragment");
        activity.registerReceiver(photoUpdateReceiver, intentFilter4);

    }

    /**
     * Handles a request to add media at a given slot. It parses the "index" extra as a decimal
     * string into BitmapUtil.selectedIndex, drops that bitmap from the shared bitmaps list and
     * opens the media picker. A missing, non-numeric or out-of-range index throws, and the
     * exception is only printed.
     */
    private BroadcastReceiver addPhotoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                BitmapUtil.selectedIndex = Integer.parseInt(intent.getExtras().getString("index"));

                // The comparison is by reference, so the first list entry that is the same object
                // as the one at selectedIndex is removed. For index "2" with distinct bitmaps,
                // that is element 2.
                for (Iterator m = BitmapUtil.bitmaps.iterator(); m.hasNext(); ) {
                    Bitmap mBitmap = (Bitmap) m.next();
                    if (mBitmap == BitmapUtil.bitmaps.get(BitmapUtil.selectedIndex)) {
                        m.remove();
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
     * Puts the buttons back into the empty-gallery state that onResume uses when imagePaths is
     * empty, and resets the insert slot to 0.
     */
    private BroadcastReceiver updateCoverReceiver = new BroadcastReceiver() {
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
     * Records which item is the cover. The "index" extra arrives as a decimal string, for example
     * "1" selects the second uploaded attachment as attachmentUrl.
     */
    private BroadcastReceiver coverIndexReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String index = intent.getExtras().getString("index");
                coverIndex = Integer.parseInt(index);
                BitmapUtil.selectedPosition = coverIndex;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles replacing an existing photo. replaceMode makes the next camera result overwrite the
     * path at selectedIndex instead of inserting a new one with a blank remark.
     */
    private BroadcastReceiver photoUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                BitmapUtil.selectedIndex = Integer.parseInt(intent.getExtras().getString("index"));
                BitmapUtil.replaceMode = true;
                showMediaPicker(galleryList);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Validates the form, then starts PublishTask. Checks run in order: title longer than
     * maxTitleLength, empty title, empty body with no images, and feature switch on with empty
     * feature text. Each failure shows a toast and stops. For example, an empty body with one
     * image still publishes.
     */
    private BroadcastReceiver publishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String title = titleEdit.getEditableText().toString().trim();
                if (title.length() > maxTitleLength) {
                    ToastUtils.showLong(activity, "新闻标题字数超过" + maxTitleLength + "字符!");
                } else if (title.equals("") || title.equals(null)) {
                    ToastUtils.showLong(activity, "新闻标题不能为空哦");
                } else {
                    String content = contentEdit.getEditableText().toString().trim();
                    // Body text is optional only when at least one image path is queued.
                    if (content.equals("") || content.equals(null)) {
                        if (BitmapUtil.imagePaths.size() == 0) {
                            ToastUtils.showLong(activity, "请编辑新闻内容或者上传新闻图片");
                            return;
                        }
                    }
                    String feature = featureEdit.getEditableText().toString().trim();
                    if (featureFlag == 1) {
                        if (feature.equals("") || feature.equals(null)) {
                            ToastUtils.showLong(activity, "请输入向功能机家长发送的新闻内容");
                            return;
                        }
                    }
                    // Validation runs on the main thread. PublishTask moves the upload and the
                    // request off it.
                    new PublishTask().execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_common_news, container, false);
        return view;
    }

    /**
     * Refreshes the gallery from the shared static lists, which other screens may have changed
     * while this one was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        galleryAdapter.refresh();
        galleryAdapter.notifyDataSetChanged();
        // With at least one image, the cover and second-add buttons show and the first add button
        // hides. With none, the reverse.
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
     * helper relies on activity, which onAttach sets before onCreate runs.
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
     * Hides the keyboard only when the window isn't already in STATE_HIDDEN mode and some view has
     * focus. inputMethodManager is set in onViewCreated, so this must not run before that.
     */
    private void hideKeyboard() {
        if (activity.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (activity.getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Binds the form views and wires the switches. Each switch listener sets its checked state and
     * flag itself, so the flags follow the switch state.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleEdit = (EditText) view.findViewById(R.id.et_news_title);
        contentEdit = (EditText) view.findViewById(R.id.et_news_content);
        contentCountText = (TextView) view.findViewById(R.id.tv_news_content_num);
        contentEdit.addTextChangedListener(contentWatcher);


        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        galleryList = (ParentListView) view.findViewById(R.id.news_gallary_list);
        galleryList.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // The adapter is created only once and reused if the view is rebuilt, so it keeps its
        // reference to the activity.
        if (galleryAdapter == null) {
            galleryAdapter = new NewsPhotoAdapter(activity);
        }
        galleryList.setAdapter(galleryAdapter);

        addButton = (Button) view.findViewById(R.id.add);
        addButton.setOnClickListener(this);

        addSecondButton = (Button) view.findViewById(R.id.add_second);
        addSecondButton.setOnClickListener(this);

        updateCoverButton = (Button) view.findViewById(R.id.update_cover);
        updateCoverButton.setOnClickListener(this);

        photoSetSwitch = (SwitchView) view.findViewById(R.id.switch_tuji);
        // Opening sets photoSetFlag to 1 and closing sets it to 0, replacing the initial 2.
        photoSetSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void onOpened(SwitchView switchButtonView) {
                photoSetSwitch.setChecked(true);
                photoSetFlag = 1;
            }

            @Override
            public void onClosed(SwitchView switchButtonView) {
                photoSetSwitch.setChecked(false);
                photoSetFlag = 0;
            }
        });

        topTimeText = (TextView) view.findViewById(R.id.tv_top_time);
        topTimeText.setOnClickListener(this);
        topSwitch = (SwitchView) view.findViewById(R.id.switch_zhiding);
        // Opening the top switch does not enable pinning by itself. Only a time chosen in the
        // picker sets topEnabled to 1 and checks the switch. Closing clears both the flag and the
        // shown time.
        topSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void onOpened(SwitchView switchButtonView) {
                showTimePicker();
            }

            @Override
            public void onClosed(SwitchView switchButtonView) {
                topSwitch.setChecked(false);
                topEnabled = 0;
                topTimeText.setText("");
            }
        });

        featureLayout = (RelativeLayout) view.findViewById(R.id.rl_gongnengji_content);

        featureEdit = (EditText) view.findViewById(R.id.et_gongnengji_content);
        featureCountText = (TextView) view.findViewById(R.id.tv_gongnengji_content_num);
        featureSwitch = (SwitchView) view.findViewById(R.id.switch_gongnengji);
        // Shows the feature-phone text box only while the flag is 1.
        featureSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void onOpened(SwitchView switchButtonView) {
                featureSwitch.setChecked(true);
                featureFlag = 1;
                featureLayout.setVisibility(View.VISIBLE);
                // The counter watcher is attached when the switch opens, so the feature counter
                // only updates after the first opening.
                featureEdit.addTextChangedListener(featureWatcher);
            }

            @Override
            public void onClosed(SwitchView switchButtonView) {
                featureSwitch.setChecked(false);
                featureFlag = 0;
                featureLayout.setVisibility(View.GONE);
            }
        });

        submitButton = (Button) view.findViewById(R.id.submit);
        submitButton.setOnClickListener(this);


    }

    /**
     * Opens a wheel picker for year, month, day, hour and minute, with seconds hidden to match
     * formatDate. It starts at the current time. Only the confirm callback writes the time and
     * sets topEnabled, and tapping outside does not dismiss it.
     */
    public void showTimePicker() {
        TimePickerView mpvTime = new TimePickerView.Builder(activity,
                new TimePickerView.OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {
                        String timeText = formatDate(date);
                        topTimeText.setText(timeText);
                        topEnabled = 1;
                        topSwitch.setChecked(true);
                    }
                })
                //年月日时分秒 的显示与否
                .setType(new boolean[]{true, true, true, true, true, false})
                .setCancelText("取消")
                .setSubmitText("确定")
                .setContentSize(16)
                .setTitleSize(16)
                .setTitleText("选择时间")
                .setOutSideCancelable(false)
                .isCyclic(true)
                .setTextColorCenter(0xff000000)
                .setTitleColor(0xff000000)
                .setSubmitColor(getResources().getColor(R.color.pop_item_text_normal_color))
                .setCancelColor(getResources().getColor(R.color.pop_item_text_normal_color))
                .isCenterLabel(false)
                .build();
        // Without this the wheels would not start at the present moment.
        mpvTime.setDate(Calendar.getInstance());
        mpvTime.show();
    }

    /**
     * Formats with the "yyyy-MM-dd HH:mm" pattern in the default locale and time zone. publishNews
     * reads this text back from topTimeText as selectedTime, so the display format is also the
     * sent format.
     */
    public String formatDate(Date date) {
        String template = "yyyy-MM-dd HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(template);
        return sdf.format(date);
    }

    /**
     * Loads identity values and token fields once per activity creation. onCreate has already
     * built the helper.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Missing preferences yield empty strings, which are sent as-is.
        userId = helper.getString(PreferenceKeys.userId, "");
        schoolId = helper.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = helper.getString(PreferenceKeys.mobileSerialNumber, "");
        HashToken token = new HashToken();
        appType = token.getPlatformCode();
        appKey = token.getToken();
        timeSpan = token.getDateStamp();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = new Date(System.currentTimeMillis());
        currentDate = formatter.format(date);
    }

    /**
     * Dispatches on requestCode. Code 0 and ALBUM_REQUEST build a byte array and a rounded
     * thumbnail. IMAGE_CAPTURE_REQUEST inserts and shrinks the captured file. VIDEO_LIST_REQUEST
     * only redraws the gallery.
     */
    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ContentResolver resolver = activity.getContentResolver();

        // Reads the returned image URI fully into imageBytes, then decodes, compresses and rounds
        // the corners (radius 20). Any failure, including a null data intent, is silently ignored.
        if (requestCode == 0) {
            try {
                Uri originalUri = Uri.parse(data.getData().toString());
                InputStream imageStream = resolver.openInputStream(originalUri);
                imageBytes = BitmapUtils.readAllBytes(imageStream);
                thumbnail = BitmapUtils.decodeWithOptions(imageBytes, null);
                thumbnail = BitmapUtils.compressBitmap(thumbnail);
                thumbnail = BitmapUtils.roundCorners(thumbnail, 20);
            } catch (Exception e) {
            }
        } else if (requestCode == ALBUM_REQUEST) {
            // when choose album complete
            try {
                super.onActivityResult(requestCode, resultCode, data);
                // Redraws the gallery from the shared lists first. Then it expects a Bitmap in the
                // "data" extra and re-encodes it as JPEG at quality 100 into imageBytes.
                galleryAdapter.notifyDataSetChanged();
                thumbnail = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                imageBytes = bos.toByteArray();
                thumbnail = BitmapUtils.roundCorners(thumbnail, 20);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == IMAGE_CAPTURE_REQUEST) {
            super.onActivityResult(requestCode, resultCode, data);
            // The captured photo is recorded only when fewer than 30 paths are queued and the
            // camera returned RESULT_OK. Otherwise the file is left on disk unlisted.
            if (BitmapUtil.imagePaths.size() < 30) {
                if (resultCode == Activity.RESULT_OK) {
                    galleryAdapter.notifyDataSetChanged();

                    // Replace mode swaps the path at selectedIndex and leaves remarks untouched,
                    // so the existing remark stays with that slot. Insert mode adds a blank remark
                    // at the same index to keep imagePaths and remarks parallel.
                    if (BitmapUtil.replaceMode) {
                        for (Iterator m = BitmapUtil.imagePaths.iterator(); m.hasNext(); ) {
                            String mBitmap = (String) m.next();
                            if (mBitmap == BitmapUtil.imagePaths.get(BitmapUtil.selectedIndex)) {
                                m.remove();
                                break;
                            }
                        }
                        BitmapUtil.imagePaths.add(BitmapUtil.selectedIndex, capturedImagePath);
                        BitmapUtil.replaceMode = false;
                    } else {
                        BitmapUtil.imagePaths.add(BitmapUtil.selectedIndex, capturedImagePath);
                        BitmapUtil.remarks.add(BitmapUtil.selectedIndex, "");
                    }

                    // Shrinks the saved photo in place. A bounds-only decode reads the size
                    // without allocating pixels. The sample size is floor(width / 1080) + 1 for
                    // widths over 1080, otherwise 1. For example, width 4000 gives 3 + 1 = 4, and
                    // width 1080 stays at 1.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(capturedImagePath, options);
                    options.inJustDecodeBounds = false;
                    int w = options.outWidth;
                    int h = options.outHeight;
                    int ww = 1080;
                    int be = 1;
                    if (w > ww) {
                        be = (int) (options.outWidth / (float) ww);
                        be++;
                    }
                    if (be <= 0) {
                        be = 1;
                    }
                    options.inSampleSize = be;
                    // The shrunk bitmap is written back to the same path as JPEG at
                    // PreferenceKeys.imageQuality, so the upload later reads the reduced file.
                    Bitmap bitmaps = BitmapFactory.decodeFile(capturedImagePath, options);
                    FileOutputStream fs = null;
                    try {
                        fs = new FileOutputStream(capturedImagePath);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Compression runs only when both decode and file open succeeded. The stream
                    // is closed whenever it was opened.
                    if (bitmaps != null && fs != null) {
                        bitmaps.compress(Bitmap.CompressFormat.JPEG, PreferenceKeys.imageQuality, fs);
                    }
                    if (fs != null) {
                        try {
                            fs.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else if (requestCode == VIDEO_LIST_REQUEST) {
            try {
                // The video screen changes the shared lists itself, so only a redraw is needed.
                // OutOfMemoryError is caught as well as exceptions.
                super.onActivityResult(requestCode, resultCode, data);
                galleryAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Both add buttons hide the keyboard first so the popup is not covered. The cover button opens
     * the cover screen, which reports back through the cover broadcasts.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_top_time:
                showTimePicker();
                break;
            case R.id.add:
                hideKeyboard();
                showMediaPicker(galleryList);
                break;
            case R.id.update_cover:
                Intent intent = new Intent(activity, CommonNewsCoverActivity.class);
                startActivity(intent);
                break;
            case R.id.add_second:
                hideKeyboard();
                showMediaPicker(galleryList);
                break;
        }
    }

    /**
     * Shows a bottom popup with take-photo, album, record-video and cancel items. The argument is
     * not read. Each action item needs CAMERA and WRITE_EXTERNAL_STORAGE. If both are held it acts
     * at once, otherwise it requests them under CAMERA_PERMISSION_REQUEST.
     */
    public void showMediaPicker(View v) {
        new PopupBuilder.Builder(activity)
                .setStyle(PopupBuilder.PopupStyle.PopUp)
                .addItem(new PopupItem(getResources().getString(R.string.pop_takePhoto), PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
                    @Override
                    @AfterPermissionGranted(CAMERA_PERMISSION_REQUEST)
                    public void onItemClick() {
                        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                            takePhoto();
                        } else {
                            // This request goes through the fragment, so the result returns to
                            // onRequestPermissionsResult here. EasyPermissions then runs
                            // takePhoto, which carries the matching @AfterPermissionGranted code.
                            // The album and video items request through the hosting activity
                            // instead.
                            EasyPermissions.requestPermissions(CommonNewsFragment.this, getString(R.string.rationale_camera),
                                    CAMERA_PERMISSION_REQUEST, perms);
                        }
                    }

                }))
                .addItem(new PopupItem(getResources().getString(R.string.pop_album), PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
                    @Override
                    @AfterPermissionGranted(CAMERA_PERMISSION_REQUEST)
                    public void onItemClick() {
                        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                            Intent listIntent = new Intent(activity, PhotoListActivity.class);
                            startActivityForResult(listIntent, ALBUM_REQUEST);
                        } else {
                            EasyPermissions.requestPermissions(getActivity(), getString(R.string.camera_write),
                                    CAMERA_PERMISSION_REQUEST, perms);
                        }
                    }
                }))
                .addItem(new PopupItem(getResources().getString(R.string.pop_video), PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
                    @Override
                    @AfterPermissionGranted(CAMERA_PERMISSION_REQUEST)
                    public void onItemClick() {
                        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        // Recording is configured for 480x360 H.264 with auto VBR, 8 to 20 fps,
                        // and a length of 3 to 120 seconds. CommonNewsVideoActivity receives the
                        // recording, so no result comes back to onActivityResult.
                        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                            // 设置录制配置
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
                            MediaRecorderActivity.goSmallVideoRecorder(activity, CommonNewsVideoActivity.class.getName(), config);
                        } else {
                            EasyPermissions.requestPermissions(getActivity(), getString(R.string.camera_write),
                                    CAMERA_PERMISSION_REQUEST, perms);
                        }
                    }
                }))
                .addItem(new PopupItem(getResources().getString(R.string.pop_cancle), PopupItem.ItemStyle.Cancel))
                .build()
                .show();
    }

    /**
     * Hands the grant results to EasyPermissions. It calls onPermissionsGranted or
     * onPermissionsDenied and runs methods annotated with the same request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d(TAG, "授权成功:" + requestCode + ":" + perms.size());
    }

    /**
     * When any permission was denied with "don't ask again", the system dialog can no longer be
     * shown, so the user is sent to the app settings screen instead.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(TAG, "授权失败:" + requestCode + ":" + perms.size());
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    /**
     * Captures a full-size photo into a new file under "images" on external storage. It saves the
     * path first because the camera only writes to the given URI.
     */
    @AfterPermissionGranted(CAMERA_PERMISSION_REQUEST)
    @SuppressLint("NewApi")
    public void takePhoto() {
        File file = new File(Environment.getExternalStorageDirectory(), "images");
        if (!file.exists()) //判断目录是否存在，不存在就创建
        {
            file.mkdirs();
        }
        // The current time in milliseconds gives a new file name on each call.
        File filePath = new File(file, (System.currentTimeMillis() + ".jpg"));
        capturedImagePath = filePath.getPath();
        Intent mediaCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // getUriForFile throws unless a FileProvider with this exact authority is declared for the
        // app.
        captureUri = FileProvider.getUriForFile(activity, "com.zalveno.ztteacher.fileprovider", filePath);
        // Granting the camera write access to the URI depends on the API level. From Lollipop the
        // flag alone is enough. Jelly Bean to KitKat also needs the URI in ClipData for the flag
        // to apply. Older releases grant it explicitly to every package that can handle the
        // capture intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaCapture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mediaCapture.setClipData(ClipData.newUri(activity.getContentResolver(), "A photo", captureUri));
            mediaCapture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(mediaCapture, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, captureUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        mediaCapture.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        startActivityForResult(mediaCapture, IMAGE_CAPTURE_REQUEST);
    }

    /**
     * Runs a publish. onPreExecute shows a non-cancelable dialog on the main thread,
     * doInBackground uploads and posts, and onPostExecute dismisses the dialog and reports the
     * result.
     */
    class PublishTask extends AsyncTask<Void, Integer, String> {

        private String resultJson;

        @Override
        protected String doInBackground(Void... params) {
            return publishNews(params);
        }

        /**
         * Returns the server's JSON text, or null when the upload or request failed. With images
         * queued, it uploads them all under "news" and blocks this background thread on the latch
         * until the callback fires.
         */
        protected String publishNews(Void... params) {
            try {
                final List<Map> attachments = new ArrayList<Map>();

                if (BitmapUtil.imagePaths.size() != 0) {
                    UploadHelper uploadHelper = new UploadHelper(getActivity());
                    // Both callback branches count down, so await returns on success and on
                    // failure alike.
                    final CountDownLatch latch = new CountDownLatch(1);

                    uploadHelper.uploadPhotos(BitmapUtil.imagePaths, "news", new UploadHelper.BatchUploadCallback() {
                        @Override
                        public void onUploaded(List<InfoBean> resultDatas, Boolean isSuccess) {
                            if (isSuccess) {
                                // Each upload result becomes one attachment map. sType comes from
                                // startDate, the ID from level and the URL from remark. Remarks
                                // are taken by position from BitmapUtil.descriptions, so that list
                                // must be at least as long as the results.
                                for (int i = 0; i < resultDatas.size(); i++) {
                                    Map attachment = new HashMap();

                                    attachment.put("sType", resultDatas.get(i).getStartDate());
                                    attachment.put("attachmentID", resultDatas.get(i).getLevel() + "");
                                    attachment.put("attachmentUrl", resultDatas.get(i).getRemark());
                                    // Type "1" gets an empty cover URL. Any other type gets the
                                    // attachment URL with the "?vframe/jpg/offset/0" query
                                    // appended.
                                    if ("1".equals(resultDatas.get(i).getStartDate())) {
                                        attachment.put("attachmentcoverUrl", "");
                                    } else {
                                        attachment.put("attachmentcoverUrl", resultDatas.get(i).getRemark() + "?vframe/jpg/offset/0");
                                    }

                                    attachment.put("remark", BitmapUtil.descriptions.get(i));
                                    attachments.add(attachment);
                                }

                                latch.countDown();
                            } else {
                                // A failed upload leaves no attachments, which the size check
                                // below turns into a null result and the failure toast.
                                attachments.clear();
                                latch.countDown();
                            }
                        }
                    });

                    latch.await();
                    // An upload that reported success with zero results is also treated as a
                    // failure.
                    if (attachments.size() == 0) return null;
                }
                try {
                    String content = titleEdit.getText().toString();
                    String newsContent = contentEdit.getText().toString();

                    // The pin time is sent only when a time was actually picked. Otherwise it is
                    // null.
                    if (topEnabled == 1) {
                        selectedTime = topTimeText.getText().toString();
                    } else {
                        selectedTime = null;
                    }

                    String feature = featureEdit.getText().toString();
                    // The cover URL is the entry at selectedPosition. With three uploads and
                    // selectedPosition 2, it is the third one's URL. Without images, attachmentUrl
                    // keeps whatever value it already had.
                    if (attachments.size() > 0) {
                        attachmentUrl = MapUtil.getStringOrEmpty(attachments.get(BitmapUtil.selectedPosition), "attachmentUrl");
                    }

                    // Exceptions from the request are swallowed here, so resultJson stays null and
                    // the user sees the failure toast.
                    resultJson = HttpApi.execute(new PublishNewsPostRequest(userId, schoolId, appType, content, newsContent, attachmentUrl, topEnabled, photoSetFlag, selectedTime, publishType, featureFlag, feature, appKey, timeSpan, attachments, mobileSerialNumber));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return resultJson;
        }

        /**
         * The dialog is non-cancelable so the form can't be edited or resubmitted while the upload
         * and request run.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("正在发布......");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            handlePublishResult(result);
        }

        /**
         * A null result means failure, and the literal "timeout" gets its own message. Any other
         * text is parsed as a JSON map and checked with HttpApi.checkStatus. Parse or check errors
         * are only printed, and the dialog is already gone by then.
         */
        @SuppressWarnings("unchecked")
        protected void handlePublishResult(String result) {
            super.onPostExecute(result);

            progressDialog.dismiss();
            if (result == null) {
                ToastUtils.showLong(activity, "发布校园新闻失败!");
            } else if (result.equals("timeout")) {
                ToastUtils.showLong(activity, "发布校园新闻超时!");
            } else {
                Map map = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                try {
                    boolean status = HttpApi.checkStatus(map);
                    // On success, the cached files and every shared BitmapUtil list and index are
                    // reset, exactly as in onDestroyView, so the next form starts empty. The
                    // activity then closes.
                    if (status) {
                        ToastUtils.showLong(activity, "发布校园新闻成功");
                        CacheUtil.clearCache();
                        BitmapUtil.bitmaps.clear();
                        BitmapUtil.imagePaths.clear();
                        BitmapUtil.videoPaths.clear();
                        BitmapUtil.remarks.clear();
                        BitmapUtil.loadedCount = 0;
                        BitmapUtil.selectedIndex = 0;
                        BitmapUtil.selectedPosition = 0;
                        BitmapUtil.replaceMode = false;
                        activity.finish();
                    } else {
                        ToastUtils.showLong(activity, "发布校园新闻失败!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A full-screen bottom popup that shows itself as soon as it is constructed. It offers camera,
     * album, video list, recording and cancel. Touching the backdrop or pressing cancel dismisses
     * it and redraws the gallery.
     */
    public class MediaPopupWindow extends PopupWindow {
        public MediaPopupWindow(final Context context, View parent) {
            View popupView = View.inflate(context, R.layout.item_new_popupwindows, null);

            Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_ins);
            popupView.startAnimation(fadeIn);

            LinearLayout menu = (LinearLayout) popupView.findViewById(R.id.ll_popup);
            Animation pushBottomIn = AnimationUtils.loadAnimation(context, R.anim.push_bottom_in_2);
            menu.startAnimation(pushBottomIn);

            // 设置宽和高
            this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            this.setBackgroundDrawable(new BitmapDrawable());
            this.setFocusable(true);
            this.setOutsideTouchable(true);
            this.setContentView(popupView);
            showAtLocation(parent, Gravity.BOTTOM, 0, 0);

            // Returning true consumes every backdrop touch, so any tap outside the buttons closes
            // the popup.
            popupView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    MediaPopupWindow.this.dismiss();
                    galleryAdapter.refresh();
                    galleryAdapter.notifyDataSetChanged();
                    return true;
                }
            });

            update();
            Button btn_photo = (Button) popupView.findViewById(R.id.item_popupwindows_camera);
            Button btn_album = (Button) popupView.findViewById(R.id.item_popupwindows_Photo);
            Button btn_video = (Button) popupView.findViewById(R.id.item_popupwindows_video);
            Button btn_cancel = (Button) popupView.findViewById(R.id.item_popupwindows_cancel);
            Button btn_recorder = (Button) popupView.findViewById(R.id.item_popupwindows_take_videos);

            // Each button below dismisses the popup after acting, whether or not permission was
            // already held.
            btn_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                @AfterPermissionGranted(CAMERA_PERMISSION_REQUEST)
                public void onClick(View view) {
                    String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                        takePhoto();
                    } else {
                        EasyPermissions.requestPermissions(getActivity(), getString(R.string.rationale_camera),
                                CAMERA_PERMISSION_REQUEST, perms);
                    }
                    MediaPopupWindow.this.dismiss();
                }
            });

            btn_album.setOnClickListener(new View.OnClickListener() {
                @Override
                @AfterPermissionGranted(CAMERA_PERMISSION_REQUEST)
                @SuppressLint("NewApi")
                public void onClick(View view) {
                    String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                        Intent listIntent = new Intent(context, PhotoListActivity.class);
                        startActivityForResult(listIntent, ALBUM_REQUEST);
                    } else {
                        EasyPermissions.requestPermissions(getActivity(), getString(R.string.camera_write),
                                CAMERA_PERMISSION_REQUEST, perms);
                    }
                    MediaPopupWindow.this.dismiss();
                }
            });

            // Opens the video list with no permission check. Its result goes to the
            // VIDEO_LIST_REQUEST branch of onActivityResult.
            btn_video.setOnClickListener(new View.OnClickListener() {
                @Override
                @SuppressLint("NewApi")
                public void onClick(View view) {
                    Intent listIntent = new Intent(context, VideoListActivity.class);
                    startActivityForResult(listIntent, VIDEO_LIST_REQUEST);
                    MediaPopupWindow.this.dismiss();
                }
            });

            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MediaPopupWindow.this.dismiss();
                    galleryAdapter.refresh();
                    galleryAdapter.notifyDataSetChanged();
                }
            });

            btn_recorder.setOnClickListener(new View.OnClickListener() {
                @Override
                @AfterPermissionGranted(CAMERA_PERMISSION_REQUEST)
                public void onClick(View v) {
                    String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                        // Same recorder settings as the picker's video item, except the maximum
                        // length here is 10 seconds instead of 120.
                        MediaRecorderConfig config = new MediaRecorderConfig.Buidler().doH264Compress(new AutoVBRMode())
                                .setMediaBitrateConfig(new AutoVBRMode())
                                .smallVideoWidth(480)
                                .smallVideoHeight(360)
                                .recordTimeMax(10 * 1000)
                                .maxFrameRate(20)
                                .minFrameRate(8)
                                .captureThumbnailsTime(1)
                                .recordTimeMin(3000)
                                .build();
                        // The cast requires that the popup was built with an Activity context.
                        MediaRecorderActivity.goSmallVideoRecorder((Activity) context, CommonNewsVideoActivity.class.getName(), config);
                    } else {
                        EasyPermissions.requestPermissions(getActivity(), getString(R.string.camera_write),
                                CAMERA_PERMISSION_REQUEST, perms);
                    }
                    MediaPopupWindow.this.dismiss();
                }
            });
        }
    }

    /**
     * Discards the unsent draft by clearing the cache and all shared BitmapUtil state, then
     * unregisters the receivers registered in onAttach. getActivity must still return the host
     * here, or the calls throw.
     */
    @Override
    @SuppressLint("NewApi")
    public void onDestroyView() {
        super.onDestroyView();
        CacheUtil.clearCache();
        BitmapUtil.bitmaps.clear();
        BitmapUtil.imagePaths.clear();
        BitmapUtil.videoPaths.clear();
        BitmapUtil.remarks.clear();
        BitmapUtil.loadedCount = 0;
        BitmapUtil.selectedIndex = 0;
        BitmapUtil.selectedPosition = 0;
        BitmapUtil.replaceMode = false;
        getActivity().unregisterReceiver(addPhotoReceiver);
        getActivity().unregisterReceiver(updateCoverReceiver);
        getActivity().unregisterReceiver(coverIndexReceiver);
        getActivity().unregisterReceiver(publishReceiver);
        getActivity().unregisterReceiver(photoUpdateReceiver);
    }

    /**
     * Updates the "length/1800" counter and trims input that goes past maxContentLength. temp is
     * the text captured in onTextChanged.
     */
    TextWatcher contentWatcher = new TextWatcher() {
        private CharSequence temp;
        private int selectionStart;
        private int selectionEnd;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            temp = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // number is the remaining room, so maxContentLength - number is just the current
            // length. For example, 25 characters shows "25/1800".
            int number = maxContentLength - s.length();
            contentCountText.setText(maxContentLength - number + "/" + maxContentLength);
            selectionStart = contentEdit.getSelectionStart();
            selectionEnd = contentEdit.getSelectionEnd();
            // The excess is removed from just before the cursor. Pasting 10 characters at position
            // 1000 into a full 1800-character body gives 1810 characters, so the characters from
            // 990 to 1000 are deleted.
            if (temp.length() > maxContentLength) {
                int excess = temp.length() - maxContentLength;
                s.delete(Math.max(0, selectionEnd - excess), selectionEnd);
                int tempSelection = selectionEnd;
                contentEdit.setText(s);
                contentEdit.setSelection(tempSelection);
            }
        }
    };

    /**
     * Same counting and trimming as contentWatcher, applied to the feature-phone text with the
     * same 1800 limit.
     */
    TextWatcher featureWatcher = new TextWatcher() {
        private CharSequence temp;
        private int selectionStart;
        private int selectionEnd;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            temp = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            int number = maxContentLength - s.length();
            featureCountText.setText(maxContentLength - number + "/" + maxContentLength);
            selectionStart = featureEdit.getSelectionStart();
            selectionEnd = featureEdit.getSelectionEnd();
            // The trimming keeps the characters before the deleted range and after the cursor.
            // Only the overflow just typed or pasted before the cursor is lost.
            if (temp.length() > maxContentLength) {
                int excess = temp.length() - maxContentLength;
                s.delete(Math.max(0, selectionEnd - excess), selectionEnd);
                int tempSelection = selectionEnd;
                featureEdit.setText(s);
                featureEdit.setSelection(tempSelection);
            }
        }
    };

}
