/*
 * Shows the screenshot of a recorded video and, on send, puts the video's URI into shared
 * selection lists that are static fields on BitmapUtil, then closes. onCreate builds the views,
 * reads the video URI and screenshot path from the launching Intent, and wires the clicks. Tapping
 * the screenshot opens VideoPlayerActivity with the same URI. The send step reads
 * BitmapUtil.replacing and BitmapUtil.insertPosition as they stand when tapped, and it writes
 * selectedPaths and descriptions. Cancel and Back both ask for confirmation before closing.
 */
package com.zalveno.ztteacher.videorecording;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.util.BitmapUtil;

import java.util.Iterator;

/**
 * 发布视频预览界面
 */
public class CommonNewsVideoActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView screenshotView;
    private TextView cancelView;
    private TextView sendView;
    private String screenshotPath;
    private String videoUri;
    private AlertDialog exitDialog;
    private Context context;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Light status bar icons exist only from API 23 (M) on, so this flag is set only there;
        // the layout-fullscreen flag lets content draw under the translucent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // initViews has to run first, because loadIntentData draws into screenshotView and
        // setListeners attaches to the views that initViews finds.
        initViews();
        loadIntentData();
        setListeners();
    }


    private void setListeners() {
        cancelView.setOnClickListener(this);
        screenshotView.setOnClickListener(this);
        sendView.setOnClickListener(this);
    }

    private void loadIntentData() {
        Intent intent = getIntent();
        videoUri = intent.getStringExtra("video_uri");
        screenshotPath = intent.getStringExtra("video_screenshot");
        // BitmapFactory.decodeFile returns null when the file is missing or can't be decoded, and
        // setImageBitmap(null) then leaves the view without an image.
        Bitmap bitmap = BitmapFactory.decodeFile(screenshotPath);
        screenshotView.setImageBitmap(bitmap);
    }

    private void initViews() {
        setContentView(R.layout.activity_common_news_video);
        cancelView = (TextView) findViewById(R.id.textview_common_cancel);
        screenshotView = (ImageView) findViewById(R.id.imageview_video_common_screenshot);
        sendView = (TextView) findViewById(R.id.textview_common_send);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //取消按钮
            case R.id.textview_common_cancel:
                showExitDialog();
                break;
            //发送按钮
            case R.id.textview_common_send:
                // A new video is added only while fewer than 30 paths are selected; a replacement
                // keeps the length and always applies. Otherwise the screen still closes, but
                // nothing is added.
                if (BitmapUtil.replacing || BitmapUtil.selectedPaths.size() < 30) {
                    //替换模式：移除当前位置的路径，再插入新视频
                    if (BitmapUtil.replacing) {
                        Iterator<String> iterator = BitmapUtil.selectedPaths.iterator();
                        while (iterator.hasNext()) {
                            // == compares references, so this removes the first element that is
                            // the same String object as the one at insertPosition.
                            if (iterator.next() == BitmapUtil.selectedPaths.get(BitmapUtil.insertPosition)) {
                                iterator.remove();
                                break;
                            }
                        }
                        // The removal makes the list one shorter, so inserting at insertPosition
                        // brings back the original length with the new URI in that slot.
                        // descriptions is not touched here, so the old description stays at that
                        // index.
                        BitmapUtil.selectedPaths.add(BitmapUtil.insertPosition, videoUri);
                        //退出替换模式
                        BitmapUtil.replacing = false;
                    } else {
                        // Paths and descriptions each get an entry at the same index, so the two
                        // lists stay aligned by index; the new description starts as an empty
                        // string.
                        BitmapUtil.selectedPaths.add(BitmapUtil.insertPosition, videoUri);
                        BitmapUtil.descriptions.add(BitmapUtil.insertPosition, "");
                    }
                }
                finish();
                break;
            //预览视频
            case R.id.imageview_video_common_screenshot:
                // The URI goes under the key path, which is the extra that VideoPlayerActivity
                // reads.
                startActivity(new Intent(CommonNewsVideoActivity.this, VideoPlayerActivity.class)
                        .putExtra("path", videoUri));
                break;
        }
    }

    //当按下返回键是的处理
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    private void showExitDialog() {
        if (exitDialog == null) {
            // The dialog is built on the first call and reused after that. The negative button
            // confirms leaving; the positive one has no listener, so it only dismisses.
            // setCancelable(false) stops a back press or an outside tap from dismissing it.
            exitDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.hint)
                    .setMessage(R.string.record_camera_exit_dialog_message)
                    .setNegativeButton(R.string.record_camera_cancel_dialog_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
}
