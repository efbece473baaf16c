/*
 * Shows one day's student leave requests, passed in through the fragment arguments, and lets a
 * teacher approve or reject pending ones or record a make-up check-in backed by a photo. Approval
 * calls submitLeave, which sends the decision and, on success, broadcasts a refresh action. A
 * make-up check-in runs as a chain. A row's confirm dialog stores childUserId and selectedPosition
 * and checks permissions. takePhoto has the camera write photoFile. onActivityResult then has a
 * crop app write cropFile, re-encodes it and starts RetroactiveSignTask, which uploads the photo
 * and submits the check-in. photoFile and cropFile must be set in onActivityCreated before any
 * photo is taken.
 */
package com.zalveno.ztteacher.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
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
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.dialog.ConfirmDialog;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.AgreeContentRequest;
import com.zalveno.ztteacher.request.SubmitPunchCardRequest;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.util.UploadHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import pub.devrel.easypermissions.EasyPermissions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.Glide;

/**
 * Fragment for the leave list; row state comes only from the maps in leaveList, and any follow-up
 * action is signalled by broadcast.
 */
@SuppressLint("NewApi")
public class TodayQingjiaFragment extends BaseTitleFragment {

    /**
     * Page name returned by getPageName.
     */
    public static final String TAG = "TodayQingjiaFragment";
    /**
     * Argument key whose value must be a Serializable List of Map rows; onCreate reads it.
     */
    public static final String LISTS_KEY = "tag_lists";
    private ListView listView;

    /**
     * Rows from the arguments, or null when the fragment has no arguments; the adapter shows them
     * and handleSignResult reads the selected row's kidName.
     */
    private List<Map> leaveList;

    LeaveListAdapter leaveAdapter;

    /**
     * These six values come from preferences (empty string when a key is missing) and from one
     * HashToken built in onCreate; every request in this file sends them.
     */
    private String userId;
    private String schoolId;
    private String appType;
    private String appKey;
    private String timeSpan;
    private String mobileSerialNumber;

    /**
     * Sent as fixed values with every SubmitPunchCardRequest; the adapter's local typeFlag is a
     * separate variable.
     */
    private String agreeFlag="1";
    private String typeFlag="1";

    /**
     * Set when the teacher confirms a make-up check-in, then read later on the background thread
     * by sendRetroactiveSign.
     */
    private String childUserId; //学生id

    /**
     * Request codes that let onActivityResult tell the camera result from the crop result.
     */
    private final int CAPTURE_REQUEST_CODE = 1;
    private final int CROP_REQUEST_CODE = 3;
    /**
     * Fixed names under the external "images" directory, so each capture and crop overwrites the
     * previous one.
     */
    File photoFile;
    File cropFile;
    /**
     * Content URI for photoFile that is handed to the camera app.
     */
    private Uri photoUri;
    /**
     * Request code passed to EasyPermissions when camera or storage permission is missing.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 122;
    /**
     * Crop output edge in pixels; with the 1:1 aspect set in cropImage this gives a 500×500 image.
     */
    private static final int CROP_SIZE = 500;
    /**
     * Row index of the last make-up click, used for the name in the success toast.
     */
    private int selectedPosition;

    @Override
    public String getPageName() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; the list is found and bound in onViewCreated.
        View view = inflater.inflate(R.layout.fragment_today_qingjia, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Unchecked cast; the argument must really hold a List of Map rows.
            leaveList = (List<Map>) bundle.getSerializable(LISTS_KEY);
        }
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");

        // Token values are taken once per fragment instance, so every later request reuses the
        // same timeSpan.
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setProgressBarVisibility(true);

        listView = (ListView) view.findViewById(R.id.lv_today_qingjia);
        // The adapter gets the same list object passed in the arguments.
        leaveAdapter = new LeaveListAdapter(activity);
        leaveAdapter.setItems(leaveList);
        listView.setAdapter(leaveAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the directory is created here; the camera and crop apps create the two image files
        // later.
        File file = new File(Environment.getExternalStorageDirectory(), "images");
        if (!file.exists()) {
            file.mkdirs();
        }
        if (file != null) {
            photoFile = new File(file, getPhotoFileName());
            cropFile = new File(file, getCropFileName());
        }

    }

    /**
     * 教师审核学生请假数据
     */
    private void submitLeave(final String agree, String leaveID) {
        // agree is "1" to approve or "2" to reject, as the two dialog buttons pass it. The
        // response is parsed into a Map and judged by HttpApi.checkStatus.
        new RequestTask(activity, new AgreeContentRequest(userId, schoolId, appType, agree, leaveID, appKey, timeSpan, mobileSerialNumber),
                new HttpRequestThread.ResultCallback<String>() {
                    @Override
                    public void accept(String submitAgreee) {
                        if (HttpApi.checkStatus(JsonUtils.fromJsonWithClassDefault(submitAgreee, Map.class))) {
                            ToastUtils.showLong(activity, "请假审批成功！");
                            // On success the fragment does not change its own rows; it broadcasts
                            // "refresh.qingjia.fragment" with from=leaveExam so a receiver can
                            // reload the list.
                            Intent intent = new Intent();
                            intent.putExtra("from", "leaveExam");
                            intent.setAction("refresh.qingjia.fragment");
                            activity.sendBroadcast(intent);//发送广播
                        } else {
                            ToastUtils.showLong(activity, "请假审批失败！");
                        }
                    }
                }).start();
    }

    /**
     * 拍照
     */
    @SuppressLint("NewApi")
    public void takePhoto() {
        // The authority must match the app's declared FileProvider, and photoFile must lie under
        // one of its configured paths, or getUriForFile throws IllegalArgumentException.
        photoUri = FileProvider.getUriForFile(activity, "com.zalveno.ztteacher.fileprovider", photoFile);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The camera app needs write access to photoUri. From Lollipop the framework moves
        // EXTRA_OUTPUT into ClipData, so the flag is enough. Jelly Bean needs the ClipData set by
        // hand for the flag to apply. Older versions grant the permission to each activity that
        // resolves the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            takePictureIntent.setClipData(ClipData.newUri(activity.getContentResolver(), "A photo", photoUri));
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            List<ResolveInfo> resInfoList = activity.getPackageManager()
                    .queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        // The camera writes the full image to photoUri, so the capture result does not rely on the
        // returned intent.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(takePictureIntent, CAPTURE_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_CANCELED continues the chain, whatever its data.
        if (resultCode == Activity.RESULT_CANCELED)
            return;

        switch (requestCode) {
            case CAPTURE_REQUEST_CODE:

                this.cropImage(this.getPhotoUri(), CROP_SIZE);
                break;
            case CROP_REQUEST_CODE:
                // If the crop app returns no intent, nothing happens and no toast is shown.
                if (data != null) {
                    try {
                        // The image is read from cropFile, where the crop intent's "output" extra
                        // had it written, not from data.
                        Uri uri = Uri.fromFile(cropFile);
                        Bitmap bitmap = BitmapUtil.getBitmapFromUri(activity, uri);
                        // The cropped image is decoded and re-encoded as JPEG over the same file
                        // before upload. Bitmap.compress takes a quality from 0 to 100, here taken
                        // from PreferenceKeys.imageQuality.
                        FileOutputStream fOut = new FileOutputStream(cropFile);
                        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                        int quality = PreferenceKeys.imageQuality;
                        try {
                            // The stream is flushed only when compress reports success, and closed
                            // in every case. A null bitmap throws here and ends in the catch with
                            // the failure toast.
                            if (bitmap.compress(format, quality, fOut)) {
                                fOut.flush();
                            }
                        } finally {
                            fOut.close();
                        }

                        // The upload and submit run on the AsyncTask worker thread because
                        // sendRetroactiveSign blocks until the upload finishes.
                        new RetroactiveSignTask().execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.showLong(activity, "补签失败");
                    }
                }
                break;
            default:
                break;
        }
    }

    @SuppressLint("NewApi")
    private void cropImage(Uri sourceUri, int outputSize) {
        // Any installed app that handles this action does the crop; if none does,
        // startActivityForResult throws ActivityNotFoundException, which is not caught here.
        Intent intent = new Intent("com.android.camera.action.CROP");
        Uri uri = sourceUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && uri.getScheme() != null && uri.getScheme().startsWith("file")) {
            uri = FileProvider.getUriForFile(activity, "com.zalveno.ztteacher.fileprovider", photoFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // Equal aspect values and outputX = outputY = outputSize ask for a square crop, for
        // example 500×500 with CROP_SIZE.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputSize);
        intent.putExtra("outputY", outputSize);
        intent.putExtra("scale", true);
        // With return-data false the crop app writes to the "output" URI instead of returning a
        // bitmap in the intent, and onActivityResult reads cropFile.
        intent.putExtra("return-data", false);
        intent.putExtra("output", getCropUri());
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, CROP_REQUEST_CODE);
    }

    private Uri getPhotoUri() {
        return Uri.fromFile(photoFile);
    }

    private String getPhotoFileName() {
        // Constant name, so each new photo replaces the last one.
        return "retroactive" + ".jpg";
    }

    private Uri getCropUri() {
        return Uri.fromFile(cropFile);
    }

    private String getCropFileName() {
        // Constant name, so each new crop replaces the last one.
        return "retroactive" + "crop.jpg";
    }

    /**
     * Uploads cropFile and submits the make-up check-in off the main thread, then reports on the
     * main thread. The result is the server's response text, or null.
     */
    class RetroactiveSignTask extends AsyncTask<Void, Void, String> {

        /**
         * Stays null when the upload callback reports false or any step throws.
         */
        private String signResult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return sendRetroactiveSign(params);
        }

        /**
         * Turns the callback-based upload into a blocking call. Single-element arrays carry the
         * callback's values out of the anonymous class, and a CountDownLatch of 1 holds this
         * thread until onUploaded counts it down.
         */
        protected String sendRetroactiveSign(Void... params) {
            try {
                UploadHelper uploadHelper = new UploadHelper(getActivity());

                final boolean[] isSuccess = new boolean[1];
                final String[] pictureNo = new String[1];
                final String[] pictureUrl = new String[1];
                final CountDownLatch latch = new CountDownLatch(1);
                uploadHelper.uploadPhoto(cropFile, "attendance", "1", new UploadHelper.UploadCallback() {
                    @Override
                    public void onUploaded(String next_pos, Boolean is_fail, int next_pictrue) {
                        // next_pos is stored as the picture URL, next_pictrue as the picture
                        // number text, and the boolean as the success flag tested below.
                        pictureUrl[0] = next_pos;
                        pictureNo[0] = next_pictrue + "";
                        isSuccess[0] = is_fail;
                        latch.countDown();
                    }
                });
                // await has no timeout, so the task goes on only after onUploaded has run.
                latch.await();

                //上传成功回调用接口提交显得补签结果
                if (isSuccess[0]) {
                    // Synchronous call on the worker thread. It sends childUserId as it stands
                    // now, which is the value set by the last confirmed make-up dialog.
                    signResult = HttpApi.execute(new SubmitPunchCardRequest(userId, childUserId, schoolId, appType, agreeFlag, typeFlag, pictureNo[0], pictureUrl[0], appKey, timeSpan, mobileSerialNumber));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return signResult;
        }

        /**
         * 补签结果
         *
         * @param result
         */
        protected void handleSignResult(String result) {
            // Runs on the main thread through onPostExecute. result is null when no submission
            // happened, and any exception while handling it is only printed.
            super.onPostExecute(result);
            Map map = JsonUtils.fromJsonWithClassDefault(result, Map.class);
            try {
                if (HttpApi.checkStatus(map)) {
                    // The child's name comes from leaveList at selectedPosition, the row last
                    // clicked for a make-up check-in.
                    ToastUtils.showLong(activity, MapUtil.getStringOrEmpty(leaveList.get(selectedPosition), "kidName") + "补签成功");

                    Intent intent = new Intent();
                    intent.putExtra("from", "leaveExam");
                    intent.setAction("refresh.qingjia.fragment");
                    activity.sendBroadcast(intent);//发送广播
                } else {
                    ToastUtils.showLong(activity, "补签失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Delegates so the main-thread handling lives in handleSignResult.
            handleSignResult(result);
        }
    }

    /**
     * 请假详情列表的适配器
     */
    class LeaveListAdapter extends MapListAdapter {

        /**
         * Context kept for Glide and for building the circular avatar drawable.
         */
        protected Context context;

        public LeaveListAdapter(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call, so each row gets fresh views and listeners
            // and never reuses the old convertView.
            convertView = inflater.inflate(R.layout.today_leave_detail_list_item, null);
            final LeaveViewHolder holder = new LeaveViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.iv_kid_touxiang);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_kid_name);
            holder.reasonView = (TextView) convertView.findViewById(R.id.tv_leave_reason);
            holder.dateView = (TextView) convertView.findViewById(R.id.tv_leave_date);
            holder.dateSectionView = (TextView) convertView.findViewById(R.id.tv_leave_date_section);
            holder.parentView = (TextView) convertView.findViewById(R.id.tv_leave_parent);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_leave_time);
            holder.teacherNameView = (TextView) convertView.findViewById(R.id.tv_teacher_name);
            holder.teacherTimeView = (TextView) convertView.findViewById(R.id.tv_teacher_time);
            holder.approveButton = (Button) convertView.findViewById(R.id.btn_shenhe);
            // Both buttons carry their row index as a tag; click handlers read it back with an int
            // cast that auto-unboxes the Integer.
            holder.approveButton.setTag(position);
            holder.retroactiveButton = (Button) convertView.findViewById(R.id.btn_buqian);
            holder.retroactiveButton.setTag(position);

            holder.nameView.setText("宝宝姓名：" + MapUtil.getStringOrEmpty(items.get(position), "kidName"));

            //type==1为事假  ==2为病假
            String typeFlag = MapUtil.getStringOrEmpty(items.get(position), "leaveType");
            // leaveType "1" shows personal leave; any other value, including an empty one, shows
            // sick leave.
            if ("1".equals(typeFlag) || typeFlag == "1") {
                holder.reasonView.setText("原因：事假");
            } else {
                holder.reasonView.setText("原因：病假");
            }

            holder.dateView.setText("天数：" + MapUtil.getStringOrEmpty(items.get(position), "leavedays") + "天");
            holder.dateSectionView.setText("请假区间：" + MapUtil.getStringOrEmpty(items.get(position), "startTime") + "至" + MapUtil.getStringOrEmpty(items.get(position), "endTime"));

            // The default drawable shows while the avatar loads and if loading fails.
            String url = MapUtil.getStringOrEmpty(items.get(position), "PhotoUrl");
            // 加载头像并裁成圆形
            Glide.with(context)
                    .load(url)
                    .asBitmap()
                    .centerCrop()
                    .placeholder(R.mipmap.head_man)
                    .error(R.mipmap.head_man)
                    .into(new BitmapImageViewTarget(holder.avatar) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            holder.avatar.setImageDrawable(circularBitmapDrawable);
                        }
                    });

            String str = MapUtil.getStringOrEmpty(items.get(position), "teacherHelpLeave");
            // teacherHelpLeave "1" marks leave a teacher filed for the child. It is shown as
            // already approved, with the teacher in the applicant line and no approve listener.
            if ("1".equals(str)) {
                holder.teacherNameView.setVisibility(View.GONE);
                holder.teacherTimeView.setVisibility(View.GONE);
                holder.approveButton.setText("已审核");
                holder.approveButton.setBackgroundResource(R.drawable.bg_green_circle);
                holder.parentView.setText("审批人:" + MapUtil.getStringOrEmpty(items.get(position), "teacherName") + "（代请假）");
                holder.timeView.setText("审批时间：" + MapUtil.getStringOrEmpty(items.get(position), "CreateTime"));
            } else {
                holder.parentView.setText("请假人：" + MapUtil.getStringOrEmpty(items.get(position), "NickName") + MapUtil.getStringOrEmpty(items.get(position), "familyName"));
                holder.timeView.setText("请假时间：" + MapUtil.getStringOrEmpty(items.get(position), "CreateTime"));

                // isAgree "1" means approved and "2" rejected; both show the approver and time.
                // Any other value is pending, and only pending rows get a click listener.
                String flag = MapUtil.getStringOrEmpty(items.get(position), "isAgree");
                if ("1".equals(flag) || flag == "1") {
                    holder.approveButton.setText("已审核");
                    holder.approveButton.setBackgroundResource(R.drawable.bg_green_circle);
                    String name = MapUtil.getStringOrEmpty(items.get(position), "teacherName");
                    holder.teacherNameView.setVisibility(View.VISIBLE);
                    holder.teacherNameView.setText("审批人：" + name);
                    String time = MapUtil.getStringOrEmpty(items.get(position), "isAgreetime");
                    holder.teacherTimeView.setVisibility(View.VISIBLE);
                    holder.teacherTimeView.setText("审批时间：" + time);
                } else if ("2".equals(flag) || flag == "2") {
                    holder.approveButton.setText("已拒绝");
                    holder.approveButton.setBackgroundResource(R.drawable.bg_red_circle);
                    String name = MapUtil.getStringOrEmpty(items.get(position), "teacherName");
                    holder.teacherNameView.setVisibility(View.VISIBLE);
                    holder.teacherNameView.setText("审批人：" + name);
                    String time = MapUtil.getStringOrEmpty(items.get(position), "isAgreetime");
                    holder.teacherTimeView.setVisibility(View.VISIBLE);
                    holder.teacherTimeView.setText("审批时间：" + time);
                } else {
                    holder.approveButton.setText("待审核");
                    holder.approveButton.setBackgroundResource(R.drawable.bg_red_circle);

                    holder.approveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The row index is read from the clicked view's tag rather than from
                            // the position captured by getView.
                            final int clickedPosition = (int) v.getTag();
                            final ConfirmDialog dialog = new ConfirmDialog(activity);
                            dialog.setMessage("是否同意宝宝" + MapUtil.getStringOrEmpty(items.get(clickedPosition), "kidName") + "提交的请假申请？");
                            // The confirm button approves with "1", and the cancel button,
                            // relabelled as reject, sends "2".
                            dialog.confirmButton.setText("同意");
                            dialog.cancelButton.setText("拒绝");
                            dialog.alertDialog.show();
                            dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void ok() {
                                    String leaveID = MapUtil.getStringOrEmpty(items.get(clickedPosition), "leaveID");
                                    submitLeave("1", leaveID);
                                }
                            });
                            dialog.setCancelListener(new ConfirmDialog.CancelListener() {
                                @Override
                                public void onCancel() {
                                    String leaveID = MapUtil.getStringOrEmpty(items.get(clickedPosition), "leaveID");
                                    submitLeave("2", leaveID);
                                }
                            });
                        }
                    });
                    // Approver fields stay hidden until a decision exists.
                    holder.teacherNameView.setVisibility(View.GONE);
                    holder.teacherTimeView.setVisibility(View.GONE);
                }
            }

            //isin为0时显示补签按钮
            String isin = MapUtil.getStringOrEmpty(items.get(position), "isin");
            // Any other value of isin, including a missing one, hides the button.
            if ("0".equals(isin)) {
                holder.retroactiveButton.setVisibility(View.VISIBLE);
                holder.retroactiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int clickedPosition = (int) v.getTag();
                        // selectedPosition is set on the click itself, before the teacher confirms
                        // the dialog.
                        selectedPosition = clickedPosition;
                        final ConfirmDialog dialog = new ConfirmDialog(activity);
                        dialog.setMessage("是否对宝宝" + MapUtil.getStringOrEmpty(items.get(clickedPosition), "kidName") + "进行补签操作？");
                        dialog.alertDialog.show();
                        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void ok() {
                                // The student id is stored only once the teacher confirms, ready
                                // for the background submission.
                                childUserId = MapUtil.getStringOrEmpty(items.get(clickedPosition), "userID");

                                String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // With both permissions granted the camera opens at once.
                                // Otherwise EasyPermissions asks for them, and takePhoto is not
                                // called from here.
                                if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                                    takePhoto();
                                } else {
                                    EasyPermissions.requestPermissions(getActivity(), getString(R.string.rationale_camera), CAMERA_PERMISSION_REQUEST, perms);
                                }
                            }
                        });
                    }
                });
            } else {
                holder.retroactiveButton.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Runs the same confirm, permission and camera flow as the inline make-up listener, taking
         * the row index from the clicked view's tag.
         */
        class RetroactiveClickListener implements View.OnClickListener {

            private int position;

            public RetroactiveClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                final int clickedPosition = (int) v.getTag();
                selectedPosition = clickedPosition;
                final ConfirmDialog dialog = new ConfirmDialog(activity);
                dialog.setMessage("是否对宝宝" + MapUtil.getStringOrEmpty(items.get(clickedPosition), "kidName") + "进行补签操作？");
                dialog.alertDialog.show();
                dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void ok() {
                        // Stores the student id for the background submission, as the inline
                        // listener does.
                        childUserId = MapUtil.getStringOrEmpty(items.get(clickedPosition), "userID");

                        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                            takePhoto();
                        } else {
                            EasyPermissions.requestPermissions(getActivity(), getString(R.string.rationale_camera), CAMERA_PERMISSION_REQUEST, perms);
                        }
                    }
                });
            }
        }
    }

    /**
     * Holds one row's views for a single getView call; both buttons carry the row index as their
     * tag.
     */
    class LeaveViewHolder {
        ImageView avatar;
        TextView nameView;
        TextView reasonView;
        TextView dateView;
        TextView dateSectionView;
        TextView parentView;//审批时的请假人信息
        TextView timeView;
        TextView teacherNameView;
        TextView teacherTimeView;
        Button approveButton;
        Button retroactiveButton;
    }
}
