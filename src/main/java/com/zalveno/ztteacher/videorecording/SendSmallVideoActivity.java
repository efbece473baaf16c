/*
 * Composes and publishes a class post made of one recorded video plus optional text. onCreate
 * reads user, school and device values from PreferenceHelper and picks the class ID from
 * MainActivity.classList using the stored class index. It also takes a platform code, token and
 * date stamp from a new HashToken, then makes BitmapUtil.selectedPaths hold only this video's URI.
 * Tapping send runs UploadTask, which uploads the selected paths through UploadHelper, waits for
 * its callback, and posts the text with the returned attachments as a PublishClassNoticeRequest.
 * On a success status the shared BitmapUtil state is cleared, two broadcasts go out and the screen
 * closes; confirming the exit dialog clears the same state.
 */
package com.zalveno.ztteacher.videorecording;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.model.InfoBean;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.request.PublishClassNoticeRequest;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.util.CacheUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.PreferenceHelper;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.util.UploadHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * 发布视频文字编辑界面
 */
public class SendSmallVideoActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView screenshotView;
    private Context context;
    private TextView cancelView;
    private EditText contentEdit;
    private TextView sendView;
    private String screenshotPath;
    private String videoUri;
    private String module;
    private ProgressDialog progressDialog;
    protected PreferenceHelper prefs;
    private String classId;
    private String mobileSerialNumber;
    private String appType;
    private String appKey;
    private String timeSpan;
    private String userId;
    private String schoolId;
    private AlertDialog exitDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        context = this;
        prefs = new PreferenceHelper(context);
        // initViews comes before loadIntentData, because loadIntentData writes into screenshotView
        // and contentEdit.
        initViews();
        loadIntentData();
        setListeners();
    }


    private void setListeners() {
        cancelView.setOnClickListener(this);
        sendView.setOnClickListener(this);
        contentEdit.setOnClickListener(this);
        screenshotView.setOnClickListener(this);
    }

    private void loadIntentData() {
        userId = prefs.getString(PreferenceKeys.userId, "");
        schoolId = prefs.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = prefs.getString(PreferenceKeys.mobileSerialNumber, "");
        // The class entry is chosen by the index saved under classTag, or index 0 when none is
        // stored; its classID key becomes classId.
        classId = MapUtil.getStringOrEmpty(MainActivity.classList.get(prefs
                .getInt(PreferenceKeys.classTag, 0)), "classID");
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        // All three HashToken values are read once here, so a send made later still uses the date
        // stamp from when the screen opened.
        timeSpan = hashToken.getDateStamp();
        Intent intent = getIntent();
        videoUri = intent.getStringExtra("video_uri");
        screenshotPath = intent.getStringExtra("video_screenshot");
        module = intent.getStringExtra("module");
        Bitmap bitmap = BitmapFactory.decodeFile(screenshotPath);
        screenshotView.setImageBitmap(bitmap);
        contentEdit.setHint("记录宝宝每个精彩的成长瞬间...");
        // Clearing first leaves selectedPaths with exactly one entry, this video, and that is the
        // list UploadTask uploads.
        BitmapUtil.selectedPaths.clear();
        BitmapUtil.selectedPaths.add(videoUri);
    }

    private void initViews() {
        setContentView(R.layout.smallvideo_text_edit_activity);
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        sendView = (TextView) findViewById(R.id.tv_send);
        contentEdit = (EditText) findViewById(R.id.et_send_content);
        screenshotView = (ImageView) findViewById(R.id.iv_video_screenshot);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //发送文字内容
            case R.id.tv_send:
                // Each tap starts a new UploadTask, so each one's result field starts at null.
                new UploadTask().execute();
                break;
            case R.id.tv_cancel:
                showExitDialog();
                break;
            //预览视频
            case R.id.iv_video_screenshot:
                startActivity(new Intent(this, VideoPlayerActivity.class)
                        .putExtra("path", videoUri));
                break;
        }
    }

    //当按下返回键时的处理
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    private void showExitDialog() {
        if (exitDialog == null) {
            exitDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.hint)
                    .setMessage(R.string.record_camera_exit_dialog_message)
                    .setNegativeButton(R.string.record_camera_cancel_dialog_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming the exit drops the cached files and the shared selection
                            // state, and resets the photo index. The same reset runs after a
                            // successful upload.
                            CacheUtil.clearCache();
                            BitmapUtil.uploadPaths.clear();
                            BitmapUtil.selectedPaths.clear();
                            //当前照片指针归零
                            BitmapUtil.currentIndex = 0;
                            finish();
                        }
                    })
                    .setPositiveButton(R.string.record_camera_cancel_dialog_no, null)
                    .setCancelable(false)
                    .show();
        } else {
            exitDialog.show();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        //页面统计
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //页面统计,
        MobclickAgent.onPause(this);
    }

    /**
     * Runs the upload off the main thread. onPreExecute shows a progress dialog that can't be
     * cancelled, doInBackground calls uploadVideo, and onPostExecute passes the response string to
     * showUploadResult. A null result means the work failed before or during publishing.
     */
    class UploadTask extends AsyncTask<Void, Void, String> {
        private String result;

        @Override
        protected String doInBackground(Void... params) {
            return uploadVideo(params);
        }

        @Override
        protected void onPostExecute(String s) {
            showUploadResult(s);
        }

        protected String uploadVideo(Void... params) {
            try {
                final UploadHelper uploader = new UploadHelper(context);
                // The latch has a count of 1 and each callback branch counts it down once, so
                // await() below blocks this background thread until uploadPhotos reports. The
                // countDown/await pair also makes the callback's writes to attachments visible
                // after await returns.
                final CountDownLatch latch = new CountDownLatch(1);
                final List<Map<String, String>> attachments = new ArrayList<>();
                uploader.uploadPhotos(BitmapUtil.selectedPaths, module,
                        new UploadHelper.BatchUploadCallback() {
                            @Override
                            public void onUploaded(List<InfoBean> result, Boolean flag) {
                                if (flag) {
                                    for (int i = 0; i < result.size(); i++) {
                                        Map<String, String> attachment = new HashMap<>();
                                        // Each InfoBean becomes one attachment map: its startDate
                                        // is sent as sType, its level as attachmentID and its
                                        // remark as attachmentUrl.
                                        attachment.put("sType", result.get(i).getStartDate());
                                        attachment.put("attachmentID", "" + result.get(i).getLevel());
                                        attachment.put("attachmentUrl", result.get(i).getRemark());
                                        attachments.add(attachment);
                                    }
                                    latch.countDown();
                                } else {
                                    // A failed batch empties the list, so the size check after
                                    // await returns null.
                                    attachments.clear();
                                    latch.countDown();
                                }
                            }
                        });
                latch.await();
                // No attachments, whether from a failure or from a successful but empty result,
                // means nothing is published and the user sees the failure toast.
                if (attachments.size() == 0) {
                    return null;
                }
                try {
                    String info = contentEdit.getText().toString().trim();
                    // The text is trimmed before sending. If HttpApi.execute throws, the inner
                    // catch only logs it and result stays null, which leads to the failure toast.
                    result = HttpApi.execute(new PublishClassNoticeRequest(
                            userId, schoolId, appType, info, appKey, timeSpan,
                            classId, attachments, mobileSerialNumber));
                    System.out.println("result++++++++++++++++" + result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                // Any exception while uploading or waiting, including an interrupted await,
                // returns null.
                e.printStackTrace();
                return null;
            }
            return result;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is kept in the activity field so that showUploadResult can dismiss it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("正在上传视频...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Runs on the main thread through onPostExecute. null shows an upload-failed toast and the
         * exact string timeout shows a timeout toast. Any other string is parsed as JSON into a
         * Map, and HttpApi.checkStatus judges its status.
         */
        protected void showUploadResult(String s) {
            super.onPostExecute(s);
            // The dialog is dismissed first, whatever the outcome.
            progressDialog.dismiss();
            if (s == null) {
                ToastUtils.showLong(context, "上传视频失败!");
            } else {
                if (s.equals("timeout")) {
                    ToastUtils.showLong(context, "上传视频超时!");
                } else {
                    Map result = JsonUtils.fromJsonWithClassDefault(s, Map.class);
                    try {
                        if (HttpApi.checkStatus(result)) {
                            ToastUtils.showLong(context, "上传视频成功");
                            // Clearing the same shared state as the exit dialog means the next
                            // post starts with no selection and a zero photo index.
                            CacheUtil.clearCache();
                            BitmapUtil.uploadPaths.clear();
                            BitmapUtil.selectedPaths.clear();
                            //当前照片指针归零
                            BitmapUtil.currentIndex = 0;
                            // 关闭发布窗口
                            Intent intent1 = new Intent();
                            intent1.setAction("close.class.shareactivity");
                            // A broadcast reaches only receivers registered for its exact action
                            // string; the refresh broadcast also carries share=refresh as an
                            // extra.
                            context.sendBroadcast(intent1);
                            // 刷新班级空间
                            Intent intent2 = new Intent();
                            intent2.setAction("refresh.class.fragment");
                            intent2.putExtra("share", "refresh");
                            context.sendBroadcast(intent2);

                            finish();
                        } else {
                            // A failed status shows the response's data field as the toast text.
                            // Any exception in this block is only logged, and the screen stays
                            // open.
                            ToastUtils.showLong(context, result.get("data").toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
