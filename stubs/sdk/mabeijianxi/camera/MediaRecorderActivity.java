// Stand-in for small-video-record's MediaRecorderActivity (mabeijianxi small-video-record 1.2.x: FFmpeg and camera, not served; the app used a copy that also passes a "module"): a recorder screen without a camera; "完成" writes the recording's files and opens the activity the caller named, with the extras the real recorder sends.
package mabeijianxi.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import mabeijianxi.camera.model.MediaRecorderConfig;

public class MediaRecorderActivity extends Activity {
    public static final String OVER_ACTIVITY_NAME = "over_activity_name";
    public static final String MEDIA_RECORDER_CONFIG_KEY = "media_recorder_config_key";
    public static final String MODULE = "module";
    public static final String OUTPUT_DIRECTORY = "output_directory";
    public static final String VIDEO_URI = "video_uri";
    public static final String VIDEO_SCREENSHOT = "video_screenshot";

    /** The app's own launcher: like goSmallVideoRecorder, and the module comes back as the extra "module". */
    public static void goSmallVideoRecorder(Activity activity, String overActivityName, String module, MediaRecorderConfig config) {
        activity.startActivity(new Intent(activity, MediaRecorderActivity.class)
                .putExtra(OVER_ACTIVITY_NAME, overActivityName)
                .putExtra(MODULE, module)
                .putExtra(MEDIA_RECORDER_CONFIG_KEY, config));
    }

    public static void goSmallVideoRecorder(Activity activity, String overActivityName, MediaRecorderConfig config) {
        activity.startActivity(new Intent(activity, MediaRecorderActivity.class)
                .putExtra(OVER_ACTIVITY_NAME, overActivityName)
                .putExtra(MEDIA_RECORDER_CONFIG_KEY, config));
    }

    private MediaRecorderConfig config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = (MediaRecorderConfig) getIntent().getSerializableExtra(MEDIA_RECORDER_CONFIG_KEY);
        if (config != null) {
            MediaRecorderBase.SMALL_VIDEO_WIDTH = config.getSmallVideoWidth();
            MediaRecorderBase.SMALL_VIDEO_HEIGHT = config.getSmallVideoHeight();
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.BLACK);
        TextView label = new TextView(this);
        label.setText("小视频录制");
        label.setTextColor(Color.WHITE);
        root.addView(label);
        Button done = new Button(this);
        done.setText("完成");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishRecording();
            }
        });
        root.addView(done);
        Button cancel = new Button(this);
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(cancel);
        setContentView(root);
    }

    /** Writes the recording (video file and its first-frame screenshot) and hands both to the caller's activity. */
    void finishRecording() {
        long now = System.currentTimeMillis();
        File base = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        File dir = new File(base, "mabeijianxi/" + now);
        File video = new File(dir, now + ".mp4");
        File screenshot = new File(dir, now + ".jpg");
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            writeVideo(video);
            writeScreenshot(screenshot);
        } catch (IOException e) {
            Toast.makeText(this, "录制失败", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent().setClassName(this, getIntent().getStringExtra(OVER_ACTIVITY_NAME))
                .putExtra(OUTPUT_DIRECTORY, dir.getAbsolutePath())
                .putExtra(VIDEO_URI, video.getAbsolutePath())
                .putExtra(VIDEO_SCREENSHOT, screenshot.getAbsolutePath());
        if (getIntent().hasExtra(MODULE)) {
            intent.putExtra(MODULE, getIntent().getStringExtra(MODULE));
        }
        startActivity(intent);
        finish();
    }

    /** No camera and no encoder here: the file holds only an MP4 header (ftyp box), which marks it as a video. */
    private static void writeVideo(File file) throws IOException {
        byte[] ftyp = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(ftyp);
        } finally {
            out.close();
        }
    }

    /** A black frame of the configured video size. */
    private void writeScreenshot(File file) throws IOException {
        Bitmap frame = Bitmap.createBitmap(MediaRecorderBase.SMALL_VIDEO_WIDTH, MediaRecorderBase.SMALL_VIDEO_HEIGHT, Bitmap.Config.RGB_565);
        frame.eraseColor(Color.BLACK);
        OutputStream out = new FileOutputStream(file);
        try {
            frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } finally {
            out.close();
            frame.recycle();
        }
    }
}
