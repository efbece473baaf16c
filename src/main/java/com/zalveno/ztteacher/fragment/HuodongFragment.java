/*
 * Lets a teacher choose up to three of today's activities for a class from category tabs, add
 * activity pictures with the camera, and delete pictures they added themselves. loadActivities
 * fetches the categories and today's list for the current classId; a tab click points detailList
 * at that category's pictures, and picture clicks fill the three slot ImageViews and
 * selectedActivities in slot order. The done button passes selectedActivities to
 * HuodongDescribeActivity unless today's list came back non-empty. The camera path runs a
 * permission check, capture into cameraFile, a square crop into cropFile, JPEG recompression, then
 * ActivityUploadTask, which appends the new picture to detailList. A class-change broadcast
 * rereads classId and reloads.
 */
package com.zalveno.ztteacher.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.HuodongDescribeActivity;
import com.zalveno.ztteacher.adapter.ActivityPicAdapter;
import com.zalveno.ztteacher.adapter.HorizontalListAdapter;
import com.zalveno.ztteacher.dialog.ConfirmDialog;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ActivityPictureRequest;
import com.zalveno.ztteacher.request.ActivityRequest;
import com.zalveno.ztteacher.request.ClassLeaveRequest;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.util.UploadHelper;
import com.zalveno.ztteacher.view.ClassSelectPopup;
import com.zalveno.ztteacher.view.HorizontalListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

@SuppressLint("NewApi")
public class HuodongFragment extends BaseTitleFragment implements EasyPermissions.PermissionCallbacks {
    public static final String TAG = "HuodongFragment";
    /**
     * Bundle key under which the caller passes the serializable list of class maps read in
     * onCreate.
     */
    public static final String ARG_TAG_LISTS = "tag_lists";

    View rootView;
    private ImageButton backButton;
    private TextView sendText;// 完成按钮
    protected ImageLoader imageLoader = ImageLoader.getInstance();// 网络图片加载
    private DisplayImageOptions imageOptions; // 网络图片加载
    /**
     * Filled by each successful loadActivities; each entry carries a "schoolactivityID" and its
     * own "activitydetailList" of picture maps.
     */
    private List<Map> activityGroups;// 活动类目集合
    /**
     * Holds the same list object as the selected group's "activitydetailList", not a copy, so the
     * adds after upload and removes after delete also change that group inside activityGroups.
     */
    private List<Map> detailList;// 某个标签下的详细活动图片列表
    private HorizontalListView activityListView;// 活动主界面标签页
    private HorizontalListView detailListView;// 活动展示列表
    private HorizontalListAdapter activityAdapter; // 标签页适配器
    private ActivityPicAdapter detailAdapter; // 活动图片列表适配器
    /**
     * Restored on the tab adapter after an upload so the highlighted tab stays the one the picture
     * was added to.
     */
    private int selectedIndex;// 上一次选中的标签页
    /**
     * Non-empty once the server reports activities already set for today; the done button and all
     * three slot clicks refuse changes while it has entries.
     */
    private List<Map> todayActivities = new ArrayList<Map>();// 今日选择的活动
    /**
     * Lets only the first successful load select tab 0 and fill detailList; later reloads leave
     * the current tab and detail list alone.
     */
    private boolean firstLoad = true;// 是否第一次进入
    /**
     * Index into detailList saved at long press and read back when the delete request succeeds, so
     * detailList must not change in between.
     */
    private int longClickPosition = 0;// 长按的位置

    private String teacherId;
    private String schoolId;
    private String classId;
    private String className;
    private String appType;
    private String appKey;
    private String timeSpan;
    private String mobileSerialNumber;
    private List<Map> classList = new ArrayList<Map>();// 班级列表

    /**
     * Kept in the order of the filled slots: the entry for a slot sits at the index equal to the
     * number of filled slots before it.
     */
    private List<Map> selectedActivities = new ArrayList<Map>();// 选中的活动

    /**
     * Id of the category whose pictures are shown; the camera button refuses to start until a tab
     * click or the first load sets it, and the upload sends it as the parent category.
     */
    private String selectedActivityId = "";
    Map<String, Object> selectedActivity = null;
    private ImageView choseOneImage;
    private ImageView choseTwoImage;
    private ImageView choseThreeImage;
    private ImageView cameraView;
    private ImageView pullDownView;
    private Uri photoUri;
    private static final int PERMISSION_CAMERA_REQUEST = 0x7A;
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int CROP_SIZE = 200;
    /**
     * Passed to startCrop as both outputX and outputY, so every cropped picture is 200 by 200
     * pixels.
     */
    private final int cropOutputSize = CROP_SIZE;
    /**
     * Request code that routes the crop app's result to the compress-and-upload branch of
     * onActivityResult.
     */
    private final int CROP_IMAGE = 3;
    /**
     * Both files get fixed names in onCreate, so each new capture and crop overwrites the previous
     * one.
     */
    File cameraFile;
    File cropFile;

    @Override
    public String getPageName() {
        return TAG;
    }

    @SuppressLint("NewApi")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // 添加广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("change.class.huodongfragment");
        // Registered on the host activity here and unregistered in onDestroyView.
        activity.registerReceiver(classChangeReceiver, filter);
    }

    // 班级切换的广播接收器
    private BroadcastReceiver classChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The class index is read back from preferences rather than from the intent; an
                // index outside classList throws and is swallowed by the catch, leaving classId as
                // it was.
                int classtag = preferences.getInt(PreferenceKeys.classTag, 0);
                classId = MapUtil.getStringOrEmpty(classList.get(classtag), "classID");
                className = MapUtil.getStringOrEmpty(classList.get(classtag), "className");
                showTitleWithPullDown(rootView, className + "的活动");
                // Reloading fetches the new class's categories and today's list; firstLoad is
                // already false, so the shown tab and detail list stay as before.
                loadActivities();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_huodong, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // These ids and the HashToken values below are read once here and reused by every request
        // this fragment sends during its lifetime.
        teacherId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();// 平台识别码
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // classId and className come from the entry at the stored class index; without
            // arguments classList stays empty and both stay null.
            classList = (List<Map>) bundle.getSerializable(ARG_TAG_LISTS);
            int classtag = preferences.getInt(PreferenceKeys.classTag, 0);
            classId = MapUtil.getStringOrEmpty(classList.get(classtag), "classID");
            className = MapUtil.getStringOrEmpty(classList.get(classtag), "className");
        }

        // 网络图片加载
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.not_chose)
                .showImageForEmptyUri(R.mipmap.not_chose)
                .showImageOnFail(R.mipmap.not_chose)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(false).bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(0))
                .build();

        // Capture and crop files live in an "images" folder on external storage, created if
        // absent.
        File cameraOutputDir = new File(Environment.getExternalStorageDirectory(), "images");
        if (!cameraOutputDir.exists())
            cameraOutputDir.mkdirs();
        if (cameraOutputDir != null) {
            cameraFile = new File(cameraOutputDir, getCameraFileName());
            cropFile = new File(cameraOutputDir, getCropFileName());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedinstanceState) {
        super.onViewCreated(view, savedinstanceState);
        activity.setProgressBarVisibility(true);
        rootView = view;
        // The pull-down for switching classes only appears when the teacher has more than one
        // class.
        if (classList.size() > 1) {
            showTitleWithPullDown(view, className + getResources().getString(R.string.home_Activitys));
            pullDownView = (ImageView) view.findViewById(R.id.title_bar_pull_down);
            pullDownView.setOnClickListener(this);
        } else {
            showTitle(view, getResources().getString(R.string.home_Activity));
        }

        showBackButton(view);
        backButton = (ImageButton) view.findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        showSendButton(view);
        sendText = (TextView) view.findViewById(R.id.title_bar_right_send);
        sendText.setText(getResources().getString(R.string.done));
        sendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An already-saved day cannot be resubmitted; this mirrors the notice
                // loadActivities shows.
                if (todayActivities.size() > 0) {
                    ToastUtils.showLong(activity, "今日活动已添加，请勿重复添加");
                } else {
                    Intent intent = new Intent(activity, HuodongDescribeActivity.class);
                    if (selectedActivities != null && selectedActivities.size() > 0) {
                        // Equal maps, meaning same ids and picture URL, collapse into one entry
                        // before the list is sent, and the cleaned list replaces the contents of
                        // selectedActivities itself.
                        HashSet hashSet = new HashSet(selectedActivities);
                        selectedActivities.clear();
                        selectedActivities.addAll(hashSet);
                        intent.putExtra("activitytodayList", (Serializable) selectedActivities);
                        startActivity(intent);
                    } else {
                        ToastUtils.showLong(activity, "请选择今日要开展的活动");
                    }
                }
            }
        });

        // 活动主界面
        activityListView = (HorizontalListView) view.findViewById(R.id.huodong_horizon_listview);
        activityAdapter = new HorizontalListAdapter(activity);

        // 活动展示界面
        detailListView = (HorizontalListView) view.findViewById(R.id.detail_activity_listview);
        detailAdapter = new ActivityPicAdapter(activity);

        // 活动主界面条目选中事件
        activityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;// 记录上一次选中的标签索引
                activityAdapter.setSelectedPosition(position);
                activityAdapter.notifyDataSetChanged();
                // Switching tabs changes selectedActivityId, so a later camera upload is filed
                // under the newly chosen category.
                selectedActivityId = MapUtil.getStringOrEmpty(activityGroups.get(position), "schoolactivityID");
                detailList = (List<Map>) activityGroups.get(position).get("activitydetailList");
                detailAdapter.setItems(detailList);
                detailListView.setAdapter(detailAdapter);
            }
        });

        // 活动展示界面点击事件
        detailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String activityPicUrl = MapUtil.getStringOrEmpty(detailList.get(position), "activityPicUrl");
                // 判断哪个图片控件空闲
                int slotIndex;
                // The first slot without a drawable takes the picture, giving slotIndex 0, 1 or 2;
                // with all three filled the pick is refused with a notice.
                if (choseOneImage.getDrawable() == null) {
                    imageLoader.displayImage("" + activityPicUrl, choseOneImage, imageOptions);
                    slotIndex = 0;
                } else if (choseTwoImage.getDrawable() == null) {
                    imageLoader.displayImage("" + activityPicUrl, choseTwoImage, imageOptions);
                    slotIndex = 1;
                } else if (choseThreeImage.getDrawable() == null) {
                    imageLoader.displayImage("" + activityPicUrl, choseThreeImage, imageOptions);
                    slotIndex = 2;
                } else {
                    ToastUtils.showLong(activity, "选择今日开展活动数量已达上限");
                    return;
                }
                selectedActivity = new HashMap<String, Object>();
                // 目的是为了去掉schoolactivityID和activityfatherID后面的小数点
                String activityfatherID = MapUtil.getStringOrEmpty(detailList.get(position), "activityfatherID");
                String schoolactivityID = MapUtil.getStringOrEmpty(detailList.get(position), "schoolactivityID");
                // Ids can arrive as decimal text, for example "12.0": indexOf returns 2 and
                // substring(0, 2) keeps "12"; a value with no dot is left as it is.
                int indexFather = activityfatherID.indexOf(".");
                int indexS = schoolactivityID.indexOf(".");
                if (indexFather >= 0)
                    activityfatherID = activityfatherID.substring(0, activityfatherID.indexOf("."));
                if (indexS >= 0)
                    schoolactivityID = schoolactivityID.substring(0, schoolactivityID.indexOf("."));
                selectedActivity.put("activityfatherid", activityfatherID);
                selectedActivity.put("activityid", schoolactivityID);

                selectedActivity.put("activityPicUrl", activityPicUrl);
                // Inserting at the slot index keeps list order equal to slot order; for example
                // with slots one and three filled the list is [A, C], and a pick landing in slot
                // two goes to index 1, giving [A, B, C]. Math.min keeps the index within the list
                // size so add cannot go past the end.
                selectedActivities.add(Math.min(slotIndex, selectedActivities.size()), selectedActivity);
            }
        });

        // 活动展示界面长按监听事件
        detailListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Saved for deleteActivity's success callback, which removes this row from
                // detailList.
                longClickPosition = position;
                String addTeacherId = MapUtil.getStringOrEmpty(detailList.get(position), "addTeacherID");
                int indexOfT = addTeacherId.indexOf(".");
                if (indexOfT >= 0)
                    addTeacherId = addTeacherId.substring(0, addTeacherId.indexOf("."));// 活动添加老师的id
                String schoolactivityID = MapUtil.getStringOrEmpty(detailList.get(position), "schoolactivityID");
                int indexOfS = schoolactivityID.indexOf(".");
                if (indexOfS >= 0)
                    schoolactivityID = schoolactivityID.substring(0, schoolactivityID.indexOf("."));// 活动的id
                // Only the teacher who added a picture may delete it; both ids are compared after
                // the same decimal stripping used for clicks.
                if (teacherId.equals(addTeacherId)) {
                    ConfirmDialog dialog = new ConfirmDialog(activity);
                    dialog.setMessage("确定删除" + MapUtil.getStringOrEmpty(detailList.get(position), "activityName") + "活动?");
                    dialog.dialog.show();
                    // The lambda-style listener needs an effectively final copy of the reassigned
                    // local.
                    final String finalSchoolactivityID = schoolactivityID;
                    dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void ok() {
                            deleteActivity(finalSchoolactivityID);
                        }
                    });
                } else {
                    ToastUtils.showLong(activity, "该活动不是您上传的，无法删除");
                }
                // Returning true consumes the long press so the item click handler does not also
                // add the picture to a slot.
                return true;
            }
        });

        choseOneImage = (ImageView) view.findViewById(R.id.iv_chose_one);
        choseTwoImage = (ImageView) view.findViewById(R.id.iv_chose_two);
        choseThreeImage = (ImageView) view.findViewById(R.id.iv_chose_three);
        // All three slots and the camera button share this fragment's onClick, which dispatches on
        // view id.
        choseOneImage.setOnClickListener(this);
        choseTwoImage.setOnClickListener(this);
        choseThreeImage.setOnClickListener(this);

        cameraView = (ImageView) view.findViewById(R.id.iv_activity_camera);
        cameraView.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first fetch waits until the views and adapters from onViewCreated exist, since its
        // callback writes to them.
        loadActivities();
    }

    /**
     * 获取班级活动类目
     **/
    private void loadActivities() {
        // Fetches categories and today's activities for the current classId; the callback fills
        // the tab list, restores today's pictures into the slots, and on the first load opens tab
        // 0.
        RequestTask rt = new RequestTask(activity, new ClassLeaveRequest(teacherId, schoolId, classId, appType, appKey,
                timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String targetResult) {
                Map map = JsonUtils.fromJsonWithClassDefault(targetResult, Map.class);
                try {
                    if (HttpApi.checkStatus(map)) {
                        // Replaces the whole category list; the tab adapter is set again so the
                        // new list shows.
                        activityGroups = MapUtil.normalizeList((List<Map>) map.get("activityList"));
                        activityAdapter.setItems(activityGroups);
                        activityListView.setAdapter(activityAdapter);
                        todayActivities = MapUtil.normalizeList((List<Map>) map.get("activitytodayList"));
                        if (todayActivities.size() > 0) {
                            ToastUtils.showLong(activity, "今日活动已添加，请勿重复添加");
                            preferences.putInt("noonIndex", 2);
                            // Today's pictures fill the slots in order for one, two or three
                            // entries; with more than three nothing is shown and only a notice
                            // appears.
                            if (todayActivities.size() == 1) {
                                String oneUrl = MapUtil.getStringOrEmpty(todayActivities.get(0), "activityPicUrl");
                                imageLoader.displayImage("" + oneUrl, choseOneImage, imageOptions);
                            } else if (todayActivities.size() == 2) {
                                String oneUrl = MapUtil.getStringOrEmpty(todayActivities.get(0), "activityPicUrl");
                                imageLoader.displayImage("" + oneUrl, choseOneImage, imageOptions);
                                String twoUrl = MapUtil.getStringOrEmpty(todayActivities.get(1), "activityPicUrl");
                                imageLoader.displayImage("" + twoUrl, choseTwoImage, imageOptions);
                            } else if (todayActivities.size() == 3) {
                                String oneUrl = MapUtil.getStringOrEmpty(todayActivities.get(0), "activityPicUrl");
                                imageLoader.displayImage("" + oneUrl, choseOneImage, imageOptions);
                                String twoUrl = MapUtil.getStringOrEmpty(todayActivities.get(1), "activityPicUrl");
                                imageLoader.displayImage("" + twoUrl, choseTwoImage, imageOptions);
                                String threeUrl = MapUtil.getStringOrEmpty(todayActivities.get(2), "activityPicUrl");
                                imageLoader.displayImage("" + threeUrl, choseThreeImage, imageOptions);
                            } else {
                                ToastUtils.showLong(activity, "活动数量超出限定数量");
                            }
                        } else {
                            // With nothing saved for today all slots and the selection start empty
                            // again, which also resets state left from a previous class.
                            choseOneImage.setImageDrawable(null);
                            choseTwoImage.setImageDrawable(null);
                            choseThreeImage.setImageDrawable(null);
                            selectedActivities.clear();
                        }
                        // 第一次进入时判断
                        if (firstLoad) {
                            activityAdapter.setSelectedPosition(0);
                            activityAdapter.notifyDataSetChanged();

                            // An empty category list throws on get(0) here; the catch swallows it
                            // and firstLoad stays true, so the next successful load tries again.
                            selectedActivityId = MapUtil.getStringOrEmpty(activityGroups.get(0), "schoolactivityID");
                            detailList = (List<Map>) activityGroups.get(0).get("activitydetailList");
                            detailAdapter.setItems(detailList);
                            detailListView.setAdapter(detailAdapter);
                            firstLoad = false;
                        }
                    } else {
                        ToastUtils.showLong(activity, "获取活动类目失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, true);
        rt.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_pull_down:// 点击切换班级
                // The popup gets the class list and a tag naming this screen; the broadcast caught
                // by classChangeReceiver carries the action that onAttach registers.
                new ClassSelectPopup(activity, pullDownView, classList, "class-huodong");
                break;
            case R.id.iv_chose_one:
                if (todayActivities.size() == 0) {
                    if (choseOneImage.getDrawable() != null) {
                        choseOneImage.setImageDrawable(null);// 将集合里对应的图片删除
                        // Slot one, when filled, always holds index 0 of selectedActivities.
                        selectedActivities.remove(0);
                    }
                } else {
                    ToastUtils.showLong(activity, "今日活动已添加，现不能变更");
                }
                break;
            case R.id.iv_chose_two:
                if (todayActivities.size() == 0) {
                    if (choseTwoImage.getDrawable() != null) {
                        choseTwoImage.setImageDrawable(null);
                        // Slot two's entry is at index 0 when slot one is empty and at index 1
                        // when it is filled.
                        if (choseOneImage.getDrawable() == null) {
                            selectedActivities.remove(0);
                        } else {
                            selectedActivities.remove(1);
                        }
                    }
                } else {
                    ToastUtils.showLong(activity, "今日活动已添加，现不能变更");
                }
                break;
            case R.id.iv_chose_three:
                if (todayActivities.size() == 0) {
                    if (choseThreeImage.getDrawable() != null) {
                        choseThreeImage.setImageDrawable(null);
                        // Slot three's index equals the number of filled slots before it: 0 with
                        // neither filled, 1 with exactly one filled, 2 with both.
                        if (choseOneImage.getDrawable() == null && choseTwoImage.getDrawable() == null) {
                            selectedActivities.remove(0);
                        } else if (choseOneImage.getDrawable() == null && choseTwoImage.getDrawable() != null) {
                            selectedActivities.remove(1);
                        } else if (choseOneImage.getDrawable() != null && choseTwoImage.getDrawable() == null) {
                            selectedActivities.remove(1);
                        } else {
                            selectedActivities.remove(2);
                        }
                    }
                } else {
                    ToastUtils.showLong(activity, "今日活动已添加，现不能变更");
                }
                break;
            // 拍照上传
            case R.id.iv_activity_camera:
                if ("".equals(selectedActivityId)) {
                    ToastUtils.showLong(activity, "请先选择一级活动");
                    break;
                }
                // The camera writes into external storage, so both permissions are needed; after a
                // grant, the annotation on openCamera runs it again.
                String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                    // Have permission, do the thing!
                    openCamera();
                } else {
                    EasyPermissions.requestPermissions(this, getString(R.string.rationale_camera), PERMISSION_CAMERA_REQUEST, perms);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what triggers the permission callbacks below and the
        // @AfterPermissionGranted method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Nothing else happens here; openCamera is re-run through its annotation instead.
        Log.d(TAG, "授权成功:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(TAG, "授权失败:" + requestCode + ":" + perms.size());
        // (Optional) Check whether the user denied any permissions and checked
        // "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission
        // in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @AfterPermissionGranted(PERMISSION_CAMERA_REQUEST)
    @SuppressLint("NewApi")
    public void openCamera() {
        // The camera app receives a content URI from the FileProvider rather than a file URI, and
        // is granted write access to it in a way that depends on the API level.
        photoUri = FileProvider.getUriForFile(activity, "com.zalveno.ztteacher.fileprovider", cameraFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= 21) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= 16) {
            // On API 16 to 20 the URI is also attached as ClipData so the write grant flag reaches
            // the camera app.
            intent.setClipData(ClipData.newUri(activity.getContentResolver(), "A photo", photoUri));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            // Below API 16 each app that can handle the capture intent is granted write access to
            // the URI directly.
            List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than cancel is accepted, so both branches assume the capture or crop
        // file was written.
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case REQUEST_IMAGE_CAPTURE:
                    try {
                        // The capture result is read from cameraFile instead of from the returned
                        // intent, since the photo was written to the URI given as EXTRA_OUTPUT.
                        startCrop(getCameraUri(), cropOutputSize);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case CROP_IMAGE:
                    try {
                        Uri cropResultUri = Uri.fromFile(cropFile);
                        Bitmap sourceBitmap = BitmapUtil.decodeBitmap(activity, cropResultUri);
                        // 对裁剪过的图片进行压缩
                        FileOutputStream fileOutputStream = new FileOutputStream(cropFile);
                        boolean compressed = false;
                        try {
                            if (sourceBitmap.compress(Bitmap.CompressFormat.JPEG, PreferenceKeys.imageQuality, fileOutputStream)) {
                                fileOutputStream.flush();
                                compressed = true;
                            }
                        } finally {
                            fileOutputStream.close();
                        }
                        // The upload only starts once the recompressed file has been flushed and
                        // closed.
                        if (compressed) {
                            ActivityUploadTask pictureUploadTask = new ActivityUploadTask();
                            pictureUploadTask.execute(new Void[0]);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
            }
        }
    }

    @SuppressLint("NewApi")
    private void startCrop(Uri uri, int filesize) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        // From API 23 a file URI of the camera picture is swapped for a FileProvider content URI
        // built from cameraFile, the only source passed here, and read access is granted to the
        // crop app.
        if (Build.VERSION.SDK_INT >= 23) {
            if (uri.getScheme() != null && uri.getScheme().startsWith("file")) {
                uri = FileProvider.getUriForFile(activity, "com.zalveno.ztteacher.fileprovider", cameraFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        intent.setDataAndType(uri, "image/*");
        // Asks for a 1:1 crop scaled to filesize by filesize pixels, written to cropFile as JPEG
        // rather than returned as intent data.
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX,outputY 是剪切的宽高
        intent.putExtra("outputX", filesize);
        intent.putExtra("outputY", filesize);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getCropUri());
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, CROP_IMAGE);
    }

    private Uri getCameraUri() {
        return Uri.fromFile(cameraFile);
    }

    private String getCameraFileName() {
        return "activity.jpg";
    }

    private Uri getCropUri() {
        return Uri.fromFile(cropFile);
    }

    private String getCropFileName() {
        return "activitycrop.jpg";
    }

    /**
     * 上传图片到服务器
     */
    class ActivityUploadTask extends AsyncTask {
        /**
         * Set by the upload callback and reused in onPostExecute as the new picture's URL.
         */
        String imageUrl;
        private String responseText;

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on the background thread and hands the server's response text, or null, to
            // onPostExecute.
            return uploadImage((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleUploadResult((String) result);
        }

        protected String uploadImage(Void... params) {
            try {
                UploadHelper uploadHelper = new UploadHelper(HuodongFragment.this.getActivity());
                // uploadPhoto reports through a callback, so the background thread waits on this
                // latch until the callback counts it down; the one-element array lets the callback
                // set the success flag.
                final CountDownLatch finished = new CountDownLatch(1);
                final boolean[] success = new boolean[1];
                String type = "activity";
                uploadHelper.uploadPhoto(cropFile, type, "1", new UploadHelper.UploadCallback() {
                    @Override
                    public void onUploaded(String path, Boolean code, int status) {
                        imageUrl = path;
                        success[0] = code;
                        finished.countDown();
                    }
                });
                finished.await();
                // Only after the file upload succeeds is the returned URL registered as an
                // activity picture of the selected category for this class.
                if (success[0]) {
                    try {
                        ActivityPictureRequest activityPictureRequest = new ActivityPictureRequest(teacherId, schoolId, classId,
                                appType, selectedActivityId, imageUrl, appKey, timeSpan, mobileSerialNumber);
                        responseText = HttpApi.execute(activityPictureRequest);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // Stays null when the upload failed or the registration request threw, so
            // handleUploadResult then gets null.
            return responseText;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void handleUploadResult(String resultCode) {
            super.onPostExecute(resultCode);
            Map map = JsonUtils.fromJsonWithClassDefault(resultCode, Map.class);
            try {
                if (HttpApi.checkStatus(map)) {
                    // The server's new picture id is taken from the response's "data" map.
                    Map map1 = MapUtil.normalizeMap((Map) map.get("data"));
                    String schoolactivityID = MapUtil.getStringOrEmpty(map1, "schoolactivityID");

                    Map pictureMap = new HashMap();
                    pictureMap.put("schoolactivityID", schoolactivityID);
                    // The picture was sent with the selected category as its activityfatherid.
                    pictureMap.put("activityfatherID", selectedActivityId);
                    pictureMap.put("activityPicUrl", imageUrl);
                    pictureMap.put("activityName", "");
                    // The current teacher is recorded as the adder, so a long press on the new
                    // picture passes the owner check and allows deletion.
                    pictureMap.put("addTeacherID", teacherId);
                    // detailList is the selected group's own list, so the appended picture also
                    // appears in that group on later tab switches.
                    detailList.add(pictureMap);
                    activityAdapter.setSelectedPosition(selectedIndex);
                    detailAdapter.notifyDataSetChanged();
                } else {
                    ToastUtils.showLong(activity, "活动上传失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除班级活动
     **/
    private void deleteActivity(String schoolactivityID) {
        // Deletes one picture by its id; the success callback removes the row at longClickPosition
        // from detailList.
        RequestTask rt = new RequestTask(activity, new ActivityRequest(teacherId, schoolId, appType, schoolactivityID,
                appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String targetResult) {
                Map map = JsonUtils.fromJsonWithClassDefault(targetResult, Map.class);
                try {
                    if (HttpApi.checkStatus(map)) {
                        ToastUtils.showLong(activity, "活动删除成功");
                        detailList.remove(longClickPosition);
                        detailAdapter.notifyDataSetChanged();
                    } else {
                        ToastUtils.showLong(activity, "活动删除失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, true);
        rt.start();
    }

    @SuppressLint("NewApi")
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registration made on the host activity in onAttach.
        getActivity().unregisterReceiver(classChangeReceiver);
    }
}
