// Stand-in for small-video-record's SurfaceVideoView (mabeijianxi small-video-record 1.2.x, not served): a SurfaceView that plays a video file with the platform MediaPlayer.
package mabeijianxi.camera.views;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SurfaceVideoView extends SurfaceView implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener {

    /** Playback started (true) or stopped/paused (false). */
    public interface OnPlayStateListener {
        void onStateChanged(boolean isPlaying);
    }

    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_RELEASED = 5;

    private MediaPlayer mediaPlayer;
    private int currentState = STATE_IDLE;
    private int targetState = STATE_IDLE;
    private String videoPath;
    private SurfaceHolder surfaceHolder;
    private float volume = -1f;

    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnInfoListener onInfoListener;
    private OnPlayStateListener onPlayStateListener;

    public SurfaceVideoView(Context context) {
        super(context);
        init();
    }

    public SurfaceVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SurfaceVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        getHolder().addCallback(this);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) { onPreparedListener = l; }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) { onCompletionListener = l; }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) { onErrorListener = l; }

    public void setOnInfoListener(MediaPlayer.OnInfoListener l) { onInfoListener = l; }

    public void setOnPlayStateListener(OnPlayStateListener l) { onPlayStateListener = l; }

    public void setVideoPath(String path) {
        videoPath = path;
        openVideo();
    }

    public void setVolume(float v) {
        volume = v;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(v, v);
        }
    }

    /** Plays the video again from the start. */
    public void reOpen() {
        targetState = STATE_PLAYING;
        openVideo();
    }

    public void start() {
        targetState = STATE_PLAYING;
        if (mediaPlayer != null && (currentState == STATE_PREPARED || currentState == STATE_PAUSED)) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
            if (onPlayStateListener != null) onPlayStateListener.onStateChanged(true);
        }
    }

    public void pause() {
        targetState = STATE_PAUSED;
        if (mediaPlayer != null && currentState == STATE_PLAYING) {
            mediaPlayer.pause();
            currentState = STATE_PAUSED;
            if (onPlayStateListener != null) onPlayStateListener.onStateChanged(false);
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && currentState == STATE_PLAYING;
    }

    public void release() {
        targetState = STATE_RELEASED;
        releasePlayer();
        currentState = STATE_RELEASED;
    }

    public boolean isRelease() {
        return mediaPlayer == null || currentState == STATE_RELEASED || currentState == STATE_ERROR;
    }

    /** The music stream's volume as a fraction of its maximum. */
    public static float getSystemVolumn(Context context) {
        if (context != null) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                if (max > 0) {
                    return am.getStreamVolume(AudioManager.STREAM_MUSIC) * 1.0f / max;
                }
            }
        }
        return 0.5f;
    }

    /** The volume keys change the music stream's volume and the player follows it. */
    public void dispatchKeyEvent(Context context, KeyEvent event) {
        int code = event.getKeyCode();
        if (event.getAction() != KeyEvent.ACTION_DOWN
                || (code != KeyEvent.KEYCODE_VOLUME_UP && code != KeyEvent.KEYCODE_VOLUME_DOWN)) {
            return;
        }
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    code == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI);
        }
        setVolume(getSystemVolumn(context));
    }

    private void openVideo() {
        if (videoPath == null || surfaceHolder == null) {
            return; // opened again once the surface exists
        }
        releasePlayer();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.prepareAsync();
            currentState = STATE_PREPARING;
        } catch (Exception e) {
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        currentState = STATE_IDLE;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (mediaPlayer == null && currentState != STATE_RELEASED) {
            openVideo();
        } else if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (mediaPlayer != null && currentState == STATE_PLAYING) {
            pause();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        currentState = STATE_PREPARED;
        if (volume >= 0) {
            mp.setVolume(volume, volume);
        }
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(mp);
        } else if (targetState == STATE_PLAYING) {
            start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        currentState = STATE_PREPARED;
        if (onPlayStateListener != null) onPlayStateListener.onStateChanged(false);
        if (onCompletionListener != null) onCompletionListener.onCompletion(mp);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        currentState = STATE_ERROR;
        if (onPlayStateListener != null) onPlayStateListener.onStateChanged(false);
        return onErrorListener != null && onErrorListener.onError(mp, what, extra);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return onInfoListener != null && onInfoListener.onInfo(mp, what, extra);
    }
}
