/*
 * Shows the day's children in a grid, lets the teacher select several of them, and files either a
 * leave request or a photo-backed retroactive sign-in for that selection; a long press calls a
 * parent. Each tap toggles a position in selectedPositions and re-binds the leave and retro
 * buttons, which turn the positions into a comma-joined UserID string in selectedUserIds. Leave
 * goes through a type popup straight to RequestKidLeaveRequest. Retro runs camera capture, then
 * the crop activity through onActivityResult, then RetroactiveSignTask, which uploads the cropped
 * file and submits SubmitPunchCardRequest. Every successful request sends the
 * "refresh.qiandao.fragment" broadcast, and all requests share the user, school, serial and
 * HashToken values read once in onCreate.
 */
package com.zalveno.ztteacher.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.WeidaoGridAdapter;
import com.zalveno.ztteacher.dialog.ConfirmDialog;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.RequestKidLeaveRequest;
import com.zalveno.ztteacher.request.SubmitPunchCardRequest;
import com.zalveno.ztteacher.popwindow.PopupBuilder;
import com.zalveno.ztteacher.popwindow.PopupItem;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.util.UploadHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 今日考勤
 */
@SuppressLint("NewApi")
public class TodayWeidaoFragment extends BaseTitleFragment {

    public static final String TAG = "TodayWeidaoFragment";
    /**
     * Argument key under which onCreate expects a serializable List of child maps; this class
     * reads "UserID", "Name" and "relationshipList" from each map and gives the adapter the
     * "PhotoUrl" and "Name" keys.
     */
    public static final String TAG_LISTS_KEY = "tag_lists";// tag列表接收key
    /**
     * Edge in pixels of the square crop that onActivityResult asks cropImage for, so the cropped
     * output is 500 by 500.
     */
    private static final int CROP_SIZE = 500;
    /**
     * One request code is shared by the camera/storage permission request on the retro button and
     * the CALL_PHONE request in PhoneCallListener.
     */
    private static final int REQUEST_PERMISSION_CODE = 0x7a;
    /**
     * Both files are set in onActivityResult's predecessor onActivityCreated to fixed names under
     * the external "images" directory, so launchCamera and cropImage depend on that having run,
     * and each new capture overwrites the last.
     */
    File photoFile;//照片文件
    File cropFile;//裁剪后文件
    /**
     * Positions stored in selectedPositions are indexes into this list.
     */
    private List<Map> childList;
    private LinearLayout buttonLayout;

    private GridView gridView;
    private Button leaveButton;//请假
    private Button retroButton;//补签
    private WeidaoGridAdapter adapter;

    private String userId;
    /**
     * Rebuilt on every leave or retro button tap; the leave path strips the trailing comma at
     * once, while the retro path keeps it until RetroactiveSignTask strips it after a successful
     * upload.
     */
    private String selectedUserIds = "";//选中的宝宝
    private String schoolId;
    private String appType;
    private String appKey;
    private String timeSpan;
    private String mobileSerialNumber;
    private Uri photoUri;
    /**
     * The same instance is handed to WeidaoGridAdapter; it holds grid positions as Integers, each
     * at most once, because tapping a position that is already present removes it.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<>();//宝宝列表选择记录

    /**
     * Request codes matched in onActivityResult: the capture result starts the crop, and the crop
     * result starts the upload.
     */
    private final int captureRequestCode = 1;
    private final int cropRequestCode = 3;
    /**
     * Fixed values passed to SubmitPunchCardRequest on every retroactive sign-in; leave requests
     * pass their own numeric type instead.
     */
    private String leaveType = "1";
    private String retroType = "0";

    @Override
    public String getPageName() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_today_weidao, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without these arguments childList stays null, yet onActivityCreated reads its size, so
        // the fragment must be created with TAG_LISTS_KEY set.
        Bundle bundle = getArguments();
        if (bundle != null) {
            childList = (List<Map>) bundle.getSerializable(TAG_LISTS_KEY);
        }
        userId = preferenceHelper.getString(PreferenceKeys.userId, "");
        schoolId = preferenceHelper.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferenceHelper.getString(PreferenceKeys.mobileSerialNumber, "");

        // The token values are taken once per fragment instance and reused by every request it
        // sends afterwards.
        HashToken tt = new HashToken();
        appType = tt.getPlatformCode();
        appKey = tt.getToken();
        timeSpan = tt.getDateStamp();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setProgressBarVisibility(true);//显示进度
        gridView = (GridView) view.findViewById(R.id.weidao_gridview);
        leaveButton = (Button) view.findViewById(R.id.iv_weidao_qingjia);
        retroButton = (Button) view.findViewById(R.id.iv_weidao_buqian);
        buttonLayout = (LinearLayout) view.findViewById(R.id.ll_btn);
        // isToday is a static flag read once here. When it is false, the leave and retro buttons
        // are hidden.
        if (!AttendanceFragment.isToday){
            buttonLayout.setVisibility(View.GONE);
        }else {
            buttonLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With an empty list the grid gets no adapter or listeners, so the leave and retro buttons
        // never receive click handlers, since ChildSelectListener is what binds them.
        if (childList.size() > 0) {
            adapter = new WeidaoGridAdapter(activity, childList, selectedPositions, "PhotoUrl", "Name");
            gridView.setAdapter(adapter);
            //长按拨打宝宝家长电话
            gridView.setOnItemLongClickListener(new PhoneCallListener());
            //单击选择宝宝进行请假或补签
            gridView.setOnItemClickListener(new ChildSelectListener());
        }

        // Because the file names are fixed, each capture and crop replaces the previous file in
        // this directory.
        File mediaDir = new File(Environment.getExternalStorageDirectory(), "images");
        if (!mediaDir.exists()) {
            mediaDir.mkdirs();
        }
        if (mediaDir != null) {
            photoFile = new File(mediaDir, getPhotoFileName());
            cropFile = new File(mediaDir, getCropFileName());
        }
    }

    /**
     * 弹出泡泡，用户选择请假类型（事假、病假）
     */
    public void showLeaveTypePopup(View view) {

        // 事假 sends leave type 1 and 病假 sends type 2, both using the selectedUserIds already
        // stripped by the leave button; 取消 only closes the popup.
        new PopupBuilder.Builder(activity).setStyle(PopupBuilder.PopupStyle.PopUp)
                .addItem(new PopupItem("事假", PopupItem.Style.Normal, new PopupItem.ItemClickListener() {
                    @Override
                    public void onClick() {
                        new RequestTask(activity, new RequestKidLeaveRequest(userId, selectedUserIds, schoolId,
                                1, appType, appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
                            @Override
                            public void accept(String response) {
                                // checkStatus chooses the toast, and only success broadcasts the
                                // refresh action; if parsing or checkStatus throws, the exception
                                // is printed and no toast is shown.
                                Map map = JsonUtils.fromJsonWithClassDefault(response, Map.class);
                                try {
                                    boolean checkStatus = HttpApi.checkStatus(map);
                                    if (checkStatus) {
                                        ToastUtils.showLong(activity, "请假成功");
                                        Intent it = new Intent();
                                        it.setAction("refresh.qiandao.fragment");
                                        activity.sendBroadcast(it);
                                    } else {
                                        ToastUtils.showLong(activity, "请假失败");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, true).start();
                        // The selection is cleared as soon as the request starts, without waiting
                        // for the reply; the request was built with the id string, so the reset
                        // does not change what is sent.
                        selectedPositions.clear();
                        adapter.notifyDataSetChanged();
                    }
                })).addItem(new PopupItem("病假", PopupItem.Style.Normal, new PopupItem.ItemClickListener() {
            @Override
            public void onClick() {
                new RequestTask(activity, new RequestKidLeaveRequest(userId, selectedUserIds, schoolId,
                        2, appType, appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
                    @Override
                    public void accept(String response) {
                        Map map = JsonUtils.fromJsonWithClassDefault(response, Map.class);
                        try {
                            boolean checkStatus = HttpApi.checkStatus(map);
                            if (checkStatus) {
                                ToastUtils.showLong(activity, "请假成功");
                                Intent it = new Intent();
                                it.setAction("refresh.qiandao.fragment");
                                activity.sendBroadcast(it);
                            } else {
                                ToastUtils.showLong(activity, "请假失败");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, true).start();
                selectedPositions.clear();
                adapter.notifyDataSetChanged();
            }
        })).addItem(new PopupItem("取消", PopupItem.Style.Cancel)).create().show();
    }

    //打开系统相机
    @SuppressLint("NewApi")
    public void launchCamera() {
        // The camera writes into photoFile through a content URI from the app's FileProvider
        // authority rather than through a raw file path.
        photoUri = FileProvider.getUriForFile(activity,
                "com.zalveno.ztteacher.fileprovider", photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Write access reaches the camera differently by release: from API 21 the flag is enough
        // because the platform copies EXTRA_OUTPUT into ClipData for image capture, on 16 to 20
        // the ClipData is set by hand, and below 16 each activity that can handle the intent is
        // granted the URI directly.
        if (Build.VERSION.SDK_INT >= 21) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else if ((Build.VERSION.SDK_INT >= 16)) {
            ClipData clipData = ClipData.newUri(activity.getContentResolver(), "A photo", photoUri);
            intent.setClipData(clipData);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            List<ResolveInfo> resInfoList = activity.getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // The photo comes back only in photoFile, and onActivityResult reads it from there through
        // getPhotoUri under captureRequestCode.
        startActivityForResult(intent, captureRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode 0 is RESULT_CANCELED, so a cancelled camera or crop stops the chain, and any
        // other result continues it.
        if (resultCode != 0) {
            switch (requestCode) {
                case captureRequestCode:
                    // The crop is given a file URI here; cropImage swaps it for a content URI on
                    // API 23 and above.
                    cropImage(getPhotoUri(), CROP_SIZE);
                    break;
                case cropRequestCode:
                    // The crop activity writes cropFile through EXTRA_OUTPUT; this branch decodes
                    // that file and rewrites it as JPEG at PreferenceKeys.imageQuality before
                    // uploading it. A null result intent skips the upload entirely.
                    if (data != null) {
                        try {
                            Uri uri = Uri.fromFile(cropFile);
                            Bitmap bitmap = BitmapUtil.getBitmapFromUri(activity, uri);//获取到bitmap图
                            FileOutputStream fileOutputStream = new FileOutputStream(cropFile);
                            try {
                                // flush runs only when compress reports success, but the stream is
                                // closed either way; any exception, including a failed decode,
                                // shows the retro failure toast and skips the upload.
                                if (bitmap.compress(Bitmap.CompressFormat.JPEG, PreferenceKeys.imageQuality, fileOutputStream)) {
                                    fileOutputStream.flush();
                                }
                            } finally {
                                fileOutputStream.close();
                            }
                            RetroactiveSignTask retroactiveSignTask = new RetroactiveSignTask();
                            // The upload and the submit request run on the task's worker thread,
                            // not the UI thread.
                            retroactiveSignTask.execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtils.showLong(activity, "补签失败");
                        }
                    }
                    break;
            }
        }
    }

    //裁剪照片
    @SuppressLint("NewApi")
    private void cropImage(Uri source, int size) {
        // Requests a 1:1 crop scaled to size by size, written as JPEG to cropFile and not returned
        // in the result intent, so onActivityResult reads the file instead of the intent data.
        Intent intent = new Intent("com.android.camera.action.CROP");
        // From API 23 a file-scheme source is replaced by photoFile's FileProvider URI with read
        // permission; the only caller passes getPhotoUri, which is always file-scheme, so on those
        // releases the replacement always happens.
        if (Build.VERSION.SDK_INT >= 23) {
            if (source.getScheme() != null && source.getScheme().startsWith("file")) {
                source = FileProvider.getUriForFile(activity, "com.zalveno.ztteacher.fileprovider", photoFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getCropUri());
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, cropRequestCode);
    }

    private Uri getPhotoUri() {
        return Uri.fromFile(photoFile);
    }

    private String getPhotoFileName() {
        return "retroactive.jpg";
    }

    private Uri getCropUri() {
        return Uri.fromFile(cropFile);
    }

    private String getCropFileName() {
        return "retroactivecrop.jpg";
    }

    //宝宝选择监听
    class ChildSelectListener implements AdapterView.OnItemClickListener {
        /**
         * Tapping toggles a position: a selected one is removed, any other is appended, so the
         * list keeps the order of the taps.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (selectedPositions.contains(position)) {
                // remove(i) uses the int index overload, and == compares the unboxed value;
                // positions are unique, so at most one entry matches.
                for (int i = 0; i < selectedPositions.size(); i++) {
                    if (position == selectedPositions.get(i)) {
                        selectedPositions.remove(i);
                    }
                }
            } else {
                selectedPositions.add(position);
            }
            adapter.notifyDataSetChanged();
            // Button handlers are attached anew on every tap, so until an item has been tapped the
            // leave and retro buttons do nothing.
            leaveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: positions [0, 2] with UserIDs 11 and 35 build "11,35,"; lastIndexOf
                    // finds the comma at index 5, and substring(0, 5) gives "11,35".
                    selectedUserIds = "";
                    for (int i = 0; i < selectedPositions.size(); i++) {
                        int index = Integer.parseInt(selectedPositions.get(i).toString());
                        Map currentMap = childList.get(index);
                        String UserID = MapUtil.getStringOrEmpty(currentMap, "UserID");
                        selectedUserIds += UserID + ",";
                    }
                    // Every selected entry adds at least a comma, so the string is non-empty
                    // exactly when something is selected; an empty selection shows the prompt
                    // toast instead.
                    if (selectedUserIds.length() > 0) {
                        int index = selectedUserIds.lastIndexOf(",");
                        selectedUserIds = selectedUserIds.substring(0, index);
                        showLeaveTypePopup(leaveButton);
                    } else {
                        ToastUtils.showLong(activity, "请选择需要请假的宝宝");
                    }
                }
            });
            retroButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The ids are built as for leave, but the trailing comma is kept here for
                    // RetroactiveSignTask to remove.
                    selectedUserIds = "";
                    for (int i = 0; i < selectedPositions.size(); i++) {
                        int index = Integer.parseInt(selectedPositions.get(i).toString());
                        Map currentMap = childList.get(index);
                        String UserID = MapUtil.getStringOrEmpty(currentMap, "UserID");
                        selectedUserIds += UserID + ",";
                    }
                    if (selectedUserIds.length() > 0) {
                        String[] permissions = {
                                Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        };
                        // Both camera and external storage permission are needed; if both are
                        // granted the camera opens at once, otherwise a permission request is made
                        // and the camera is not launched from this tap.
                        if (EasyPermissions.hasPermissions(getActivity(), permissions)) {
                            launchCamera();
                        } else {
                            EasyPermissions.requestPermissions(getActivity(), getString(R.string.rationale_camera),
                                    REQUEST_PERMISSION_CODE, permissions);
                        }
                    } else {
                        ToastUtils.showLong(activity, "请选择需要补签的宝宝");

                    }
                }
            });
        }
    }

    //宝宝头像长按监听
    class PhoneCallListener implements AdapterView.OnItemLongClickListener {

        /**
         * Lists the child's relationshipList names; picking one shows a confirm dialog with the
         * name and mobile, and confirming starts a CALL intent for tel:mobile if CALL_PHONE is
         * granted, otherwise it requests that permission. Returning true consumes the long press,
         * so the item click that toggles selection does not also fire.
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            Map childrenMap = childList.get(arg2);
            // names is filled in the same order as relationshipList, so dialog index i maps
            // straight back to relationshipList.get(i) for the mobile number.
            List<Map> relationshipList = MapUtil.normalizeList((List<Map>) childrenMap.get("relationshipList"));
            final String[] names = new String[relationshipList.size()];
            for (int j = 0; j < relationshipList.size(); j++) {
                names[j] = MapUtil.getStringOrEmpty(relationshipList.get(j), "name");
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("确定拨打" + MapUtil.getStringOrEmpty(childList.get(arg2), "Name") + "家长的电话?");
            builder.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int i) {
                    final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
                    confirmDialog.setMessage(names[i] + MapUtil.getStringOrEmpty(relationshipList.get(i), "mobile"));
                    confirmDialog.confirmButton.setText("拨打");
                    confirmDialog.dialog.show();
                    confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {

                        @Override
                        public void ok() {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.CALL");
                            intent.setData(Uri.parse("tel:" + MapUtil.getStringOrEmpty(relationshipList.get(i), "mobile")));
                            if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.CALL_PHONE)) {
                                activity.startActivity(intent);
                            } else {
                                EasyPermissions.requestPermissions(getActivity(), "需要拨打电话权限",
                                        REQUEST_PERMISSION_CODE, Manifest.permission.CALL_PHONE);
                            }
                        }

                    });
                }
            });
            builder.create().show();
            return true;
        }

    }

    //补签
    class RetroactiveSignTask extends AsyncTask<Void, Void, String> {
        private String result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on the AsyncTask worker thread: it starts the upload of cropFile and blocks on the
         * latch until the upload callback counts it down. Only on success is the trailing comma
         * stripped and SubmitPunchCardRequest executed synchronously; otherwise result stays null.
         */
        protected String uploadRetroSign(Void... params) {
            try {
                UploadHelper uploadHelper = new UploadHelper(getActivity());
                // The one-element arrays let the anonymous callback hand its values to the waiting
                // thread, which reads them after await returns.
                final boolean[] isSuccess = new boolean[1];
                final String[] ImageUrl = new String[1];
                final String[] size = new String[1];
                final CountDownLatch latch = new CountDownLatch(1);

                uploadHelper.uploadPhoto(cropFile, "attendance", "1", new UploadHelper.UploadCallback() {
                    @Override
                    public void onUploaded(String stringImgUrl, Boolean success, int imageSize) {
                        ImageUrl[0] = stringImgUrl;
                        size[0] = imageSize + "";
                        isSuccess[0] = success;
                        latch.countDown();
                    }
                });
                latch.await();

                boolean success = isSuccess[0];
                String imgUrl = ImageUrl[0];
                String imgSize = size[0];
                // Example: "11,35," loses its last comma and becomes "11,35" before the request is
                // built.
                if (success == true) {
                    int index = selectedUserIds.lastIndexOf(",");
                    selectedUserIds = selectedUserIds.substring(0, index);
                    SubmitPunchCardRequest request = new SubmitPunchCardRequest(userId, selectedUserIds, schoolId, appType, leaveType, retroType, imgSize, imgUrl, appKey, timeSpan, mobileSerialNumber);
                    result = HttpApi.execute((request));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected String doInBackground(Void... params) {
            return uploadRetroSign(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onRetroSignResult(result);
        }

        /**
         * Runs on the UI thread through onPostExecute. The result is null when the upload failed
         * or an exception was caught, and it is parsed the same way as a server reply; only
         * success clears the selection.
         */
        protected void onRetroSignResult(String result) {
            super.onPostExecute(result);
            Map map = JsonUtils.fromJsonWithClassDefault(result, Map.class);
            try {
                boolean checkStatus = HttpApi.checkStatus(map);
                if (checkStatus) {
                    ToastUtils.showLong(activity, "补签成功");
                    Intent it = new Intent();
                    it.setAction("refresh.qiandao.fragment");
                    activity.sendBroadcast(it);
                    selectedPositions.clear();
                } else {
                    ToastUtils.showLong(activity, "补签失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    //请假类型弹窗
    public class LeaveTypePopup extends PopupWindow {
        /**
         * Builds and shows itself in the constructor as a full-screen popup at the bottom of
         * parent. It reuses a photo-picker layout with the video row hidden and its two photo
         * buttons relabelled as the leave types, and any touch on the root view dismisses it.
         */
        public LeaveTypePopup(final Context context, View parent) {
            View view = View.inflate(context, R.layout.item_new_popupwindows, null);
            view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_ins));
            LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
            ll_popup.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_bottom_in_2));
            RelativeLayout rl_take_videos = (RelativeLayout) view.findViewById(R.id.rl_take_videos);
            rl_take_videos.setVisibility(View.GONE);
            setWidth(WindowManager.LayoutParams.FILL_PARENT);
            setHeight(WindowManager.LayoutParams.FILL_PARENT);
            // An empty BitmapDrawable background is set so that focus and outside-touch dismissal
            // take effect for this PopupWindow.
            setBackgroundDrawable(new BitmapDrawable());
            setFocusable(true);
            setOutsideTouchable(true);
            setContentView(view);
            showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    dismiss();
                    return true;
                }

            });
            update();


            Button leaveTakePhotos = (Button) view.findViewById(R.id.item_popupwindows_camera);
            leaveTakePhotos.setText("事假");
            Button leaveSelectPhotos = (Button) view.findViewById(R.id.item_popupwindows_Photo);
            leaveSelectPhotos.setText("病假");
            Button bt3 = (Button) view.findViewById(R.id.item_popupwindows_cancel);
            leaveTakePhotos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the same request as the 事假 item of showLeaveTypePopup, type 1, with
                    // whatever selectedUserIds holds at the moment of the tap.
                    new RequestTask(activity, new RequestKidLeaveRequest(userId, selectedUserIds, schoolId,
                            1, appType, appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
                        @Override
                        public void accept(String response) {
                            Map map = JsonUtils.fromJsonWithClassDefault(response, Map.class);
                            try {
                                boolean checkStatus = HttpApi.checkStatus(map);
                                if (checkStatus) {
                                    ToastUtils.showLong(activity, "请假成功");
                                    Intent it = new Intent();
                                    it.setAction("refresh.qiandao.fragment");
                                    activity.sendBroadcast(it);
                                } else {
                                    ToastUtils.showLong(activity, "请假失败");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, true).start();
                    // As in showLeaveTypePopup, the selection is cleared once the request
                    // starts, and the popup closes without waiting for the answer.
                    selectedPositions.clear();
                    dismiss();
                }
            });
            leaveSelectPhotos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 病假 sends leave type 2; success handling and the selection reset match the 事假
                    // button.
                    new RequestTask(activity, new RequestKidLeaveRequest(userId, selectedUserIds, schoolId,
                            2, appType, appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
                        @Override
                        public void accept(String response) {
                            Map map = JsonUtils.fromJsonWithClassDefault(response, Map.class);
                            try {
                                boolean checkStatus = HttpApi.checkStatus(map);
                                if (checkStatus) {
                                    ToastUtils.showLong(activity, "请假成功");
                                    Intent it = new Intent();
                                    it.setAction("refresh.qiandao.fragment");
                                    activity.sendBroadcast(it);
                                } else {
                                    ToastUtils.showLong(activity, "请假失败");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, true).start();
                    selectedPositions.clear();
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
}
