/*
 * Plays the video file given in the Intent extra path in a SurfaceVideoView sized to the screen
 * width, looping until the user taps to close. The activity registers itself for the player's
 * prepared, info, error, completion and play-state callbacks. onPrepared starts playback and hides
 * the loading view, buffering events pause and restart it, completion reopens the file, and any
 * error closes the screen. onPause pauses a playing video and records that it did, onResume
 * restarts only that case, and onDestroy releases the player.
 */
package com.zalveno.ztteacher.videorecording;

import android.annotation.TargetApi;
import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;
import com.zalveno.ztteacher.R;

import mabeijianxi.camera.MediaRecorderBase;
import mabeijianxi.camera.util.DeviceUtils;
import mabeijianxi.camera.util.StringUtils;
import mabeijianxi.camera.views.SurfaceVideoView;

public class VideoPlayerActivity extends AppCompatActivity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        View.OnClickListener,
        SurfaceVideoView.OnPlayStateListener {
    private SurfaceVideoView videoView;
    private View playStatusView;
    private View loadingView;
    private String videoPath;
    private boolean pausedByUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this window is shown, so the screen timeout does not cut into
        // playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        videoPath = getIntent().getStringExtra("path");
        // When StringUtils.isEmpty is true the activity finishes before setting content and
        // videoView stays null. The null checks in onResume, onPause and onDestroy cover this.
        if (StringUtils.isEmpty(videoPath)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_video_player);
        videoView = (SurfaceVideoView) findViewById(R.id.videoview);

        // 按屏幕宽度和视频宽高比设置播放区域高度
        int w = getScreenWidth(this);
        float mw = MediaRecorderBase.SMALL_VIDEO_WIDTH;
        // Height = w * SMALL_VIDEO_HEIGHT / SMALL_VIDEO_WIDTH. For example, w = 1080 with
        // SMALL_VIDEO_WIDTH = 4 and SMALL_VIDEO_HEIGHT = 3 gives 810.
        float rt = w / (mw / MediaRecorderBase.SMALL_VIDEO_HEIGHT);
        int height = (int) rt;
        // The new height takes effect only after requestLayout.
        videoView.getLayoutParams().height = height;
        videoView.requestLayout();

        playStatusView = findViewById(R.id.play_status);
        loadingView = findViewById(R.id.loading);
        videoView.setOnPreparedListener(this);
        videoView.setOnPlayStateListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnClickListener(this);
        videoView.setOnInfoListener(this);
        videoView.setOnCompletionListener(this);
        findViewById(R.id.root).setOnClickListener(this);
        // Playback is started in onPrepared once the player reports it is prepared, not here.
        videoView.setVideoPath(videoPath);
    }

    /**
     * Reads the current width in pixels of the window manager's default display; the player height
     * is calculated from it.
     */
    public int getScreenWidth(Activity act) {
        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // pausedByUser is set only in onPause after isPlaying() returned true and pause() was
        // called. So resume acts only on playback this activity paused itself.
        if (videoView != null && pausedByUser) {
            pausedByUser = false;
            if (videoView.isRelease()) {
                // A released player has to reopen the file, while one that was not released can
                // continue from where pause() left it.
                videoView.reOpen();
            } else {
                videoView.start();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Only a video that is actually playing is paused and flagged; a video that was not
        // playing is left alone, so onResume won't start it.
        if (videoView != null && videoView.isPlaying()) {
            pausedByUser = true;
            videoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        if (videoView != null) {
            // Setting the field to null after release makes the null checks in onResume and
            // onPause skip the player.
            videoView.release();
            videoView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The volume is set from SurfaceVideoView.getSystemVolumn before start, so playback begins
        // at that level.
        videoView.setVolume(SurfaceVideoView.getSystemVolumn(this));
        videoView.start();
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                // The key also goes on to super.dispatchKeyEvent below, so the default volume
                // handling still runs.
                videoView.dispatchKeyEvent(this, event);
                break;
            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onStateChanged(boolean started) {
        // The play-status overlay shows whenever the player reports it is not started, and hides
        // while it plays.
        playStatusView.setVisibility(started ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (!isFinishing()) {
        }
        // Every error closes the screen. Returning false tells MediaPlayer the error was not
        // handled, so it also calls onCompletion, where the isFinishing check skips reopening the
        // file.
        finish();
        return false;
    }

    @Override
    public void onClick(View v) {
        // A tap on the video or anywhere on the root view closes the player.
        switch (v.getId()) {
            case R.id.root:
            case R.id.videoview:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (!isFinishing()) {
            // Reopening on completion makes the video loop until the screen closes.
            videoView.reOpen();
        }
    }

    /**
     * TargetApi allows the setBackground call, and the hasJellyBean check picks
     * setBackgroundDrawable on older devices at run time.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                if (DeviceUtils.hasJellyBean()) {
                    // Once the first frame renders, the background the view had while loading is
                    // cleared.
                    videoView.setBackground(null);
                } else {
                    videoView.setBackgroundDrawable(null);
                }
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                if (!isFinishing()) {
                    // Buffering start pauses playback and buffering end restarts it; both steps
                    // are skipped once the activity is finishing.
                    videoView.pause();
                }
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                if (!isFinishing()) {
                    videoView.start();
                }
                break;
            default:
                break;
        }
        // Returning false reports every info event as not consumed.
        return false;
    }
}
