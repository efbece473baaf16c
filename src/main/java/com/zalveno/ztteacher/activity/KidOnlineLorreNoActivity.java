/*
 * Plays one camera channel full screen and counts down to a closing time before asking the user to
 * leave. onCreate reads the stream parameters and the closing time, binds the countdown views,
 * then starts RTSP playback in initView. PlayerListener sends gestures and player times from the
 * play window back to the activity. When a reported player time passes the computed threshold,
 * CountdownHandler ticks once a second on the main thread and ends with a reminder dialog whose
 * confirm button finishes the screen. Playback is stopped and released in onDestroy.
 */
package com.zalveno.ztteacher.activity;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreno.opensdk.listener.LCOpenSDK_EventListener;
import com.lorreno.opensdk.media.LCOpenSDK_PlayWindow;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.dialog.DialogBuilder;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.TimeUtil;
import com.zalveno.ztteacher.view.LorreNoProgressDialog;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class KidOnlineLorreNoActivity extends CommonActivity{
    protected LorreNoProgressDialog loadingDialog2;
    private RelativeLayout titleBar;
    private ImageButton backButton;
    private TextView titleText;
    private ViewGroup windowContainer;
    private String token;
    private String monitorId;
    private int channelNumber;
    private int picQuality;
    private String monitorName;
    private RelativeLayout countdownLayout;
    private ImageView dismissButton;
    private TextView countdownText;
    private static final int MSG_COUNTDOWN = 1;
    private static final int COUNTDOWN_SECONDS = 9;
    private String startTimeText;
    private String endTimeText;
    private long startTimeMillis;
    private long endTimeMillis;
    private String endTime;
    private long countdownStart;
    private final String logTag = "KidOnlineLorreNoActivity";
    protected LCOpenSDK_PlayWindow playWindow = new LCOpenSDK_PlayWindow();
    private CountdownHandler countdownHandler = new CountdownHandler();
    private boolean countdownEnabled = true;
    private List<Map> timeList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //保持屏幕亮屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The window feature must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kid_online_lorreno);
        // The order matters: initData sets monitorName and endTime, which initView uses, and
        // initEvents binds countdownLayout before any countdown tick can reach it.
        initData();
        initEvents();
        initView();
    }

    /**
     * Posts the first tick one second later carrying 9. CountdownHandler then re-posts itself each
     * second with the value lowered by one.
     */
    private void startCountdown(){
        Message msg = countdownHandler.obtainMessage();
        msg.what = MSG_COUNTDOWN;
        msg.obj = COUNTDOWN_SECONDS;
        countdownHandler.sendMessageDelayed(msg, 1000);
    }

    @Override
    public void initData() {
        super.initData();
        token=getIntent().getStringExtra("token");
        monitorId=getIntent().getStringExtra("monitorid");
        channelNumber=getIntent().getIntExtra("channelnumber",0);
        picQuality=getIntent().getIntExtra("picquality",0);
        // A missing extra makes getSerializableExtra return null, and the loop below then throws
        // on timeList.size().
        timeList= (List<Map>) getIntent().getSerializableExtra("timeList");
        monitorName=getIntent().getStringExtra("monitorname");
        startTimeText= preferences.getValue(PreferenceKeys.countdownSeconds,"");
        endTimeText=preferences.getValue(PreferenceKeys.timeDifference,"");
        // Both preference values default to an empty string, which Long.parseLong rejects with
        // NumberFormatException, so they must hold digits before this screen opens.
        startTimeMillis=Long.parseLong(startTimeText);
        endTimeMillis=Long.parseLong(endTimeText);
        // Each entry overwrites endTime, so only the last entry's "end" value is kept; an empty
        // list leaves endTime null.
        for (int i=0;i<timeList.size();i++){
            endTime=MapUtil.getStringOrEmpty(timeList.get(i),"end");
        }
    }

    @Override
    public void initEvents() {
        super.initEvents();
        countdownLayout= (RelativeLayout) findViewById(R.id.rl_endtime);
        dismissButton= (ImageView) findViewById(R.id.iv_dismiss);
        countdownText= (TextView) findViewById(R.id.tv_endtime);
        dismissButton.setOnClickListener(this);
    }

    @Override
    public void initView() {
        super.initView();
        titleBar= (RelativeLayout) findViewById(R.id.rl_lorreno_title);
        backButton= (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(this);
        titleText= (TextView) findViewById(R.id.title_bar_title);
        // Only an empty name falls back to the default live title; a missing extra gives null,
        // which is not equal to "" and takes the else branch.
        if("".equals(monitorName)){
            titleText.setText(getResources().getString(R.string.home_GardenLive));
        }else {
            titleText.setText(monitorName);
        }
        windowContainer= (ViewGroup) findViewById(R.id.live_window_content);
        windowContainer.setOnClickListener(this);
        playWindow.initPlayWindow(this,(ViewGroup)findViewById(R.id.live_window_content),0);
        loadingDialog2= (LorreNoProgressDialog) findViewById(R.id.live_play_load);
        loadingDialog2.setStart(getString(R.string.common_loading));
        System.out.println("token:***"+"monitorid:"+monitorId+"channelnumber:"+channelNumber+"picquality:"+picQuality);
        playWindow.playRtspReal(token,monitorId,channelNumber,picQuality);
        playWindow.setWindowListener(new PlayerListener());
        playWindow.openTouchListener();
        //获取当前系统时间
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
        String time = sdf.format(new java.util.Date(System.currentTimeMillis()));
        // Joins today's date with endTime and seconds: an endTime of "17:30" gives today's date
        // followed by " 17:30:00". TimeUtil.toMillis turns that into milliseconds, and dividing by
        // 1000 keeps the threshold in seconds.
        countdownStart=TimeUtil.toMillis(time+" "+endTime+":00")/1000;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.title_bar_back:
                finish();
                break;
            case R.id.iv_dismiss:
                // Emptying the layout hides the countdown digits for good. The handler keeps
                // ticking, though, and the end dialog still appears.
                countdownLayout.removeAllViews();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        //销毁
        super.onDestroy();
        loadingDialog2.dismiss();
        if (playWindow != null){
            // The stream is stopped before the window is uninitialised.
            playWindow.stopRtspReal();
            playWindow.uninitPlayWindow();
        }
        countdownEnabled=true;
    }

    @Override
    protected void onPause() {
        //暂停
        super.onPause();
    }



    /**
     * Receives play-window callbacks for window 0 and maps them onto this activity: it hides the
     * loading view, starts the countdown, toggles the title bar, and zooms or pans the picture.
     */
    class PlayerListener extends LCOpenSDK_EventListener{

        @Override
        public void onPlayerResult(int i, String s, int iErrorType) {
            System.out.println("winIndex:code:" + s + "type:" + iErrorType);
        }

        @Override
        public void onStreamCallback(int i, byte[] bytes, int i1) {
            // Appends each received chunk to streamCallback.ts at the root of external storage.
            // Append mode keeps earlier data across callbacks and across sessions, and any I/O
            // error is only printed.
            FileOutputStream fStream = null;
            try{
                String path = Environment.getExternalStorageDirectory().getPath()
                        + "/streamCallback.ts";
                fStream = new FileOutputStream(path, true);
                fStream.write(bytes);
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                if (fStream != null) {
                    try {
                        fStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onPlayBegan(int i) {
            // The first frame has arrived, so the loading indicator is removed.
            loadingDialog2.dismiss();
        }

        @Override
        public void onPlayFinished(int i) {

        }
        @Override
        public void onPlayerTime(int winIndex, long time) {
            System.out.println("timetest"+time);
            // Subtracts both stored offsets from the player time and compares the result with
            // countdownStart. If time minus the two offsets is 1000 and countdownStart is 900, the
            // countdown starts. countdownEnabled is then cleared, so later times cannot start a
            // second countdown.
            if(((time-startTimeMillis-endTimeMillis)>=countdownStart)&&countdownEnabled){
                startCountdown();
                countdownEnabled=false;
            }
        }

        @Override
        public void onWindowDBClick(int i, float v, float v1) {

        }

        @Override
        public void onControlClick(int windowIndex, float offsetx, float offsety) {
            super.onControlClick(windowIndex, offsetx, offsety);
            // A single tap on the video shows or hides the title bar.
            if (titleBar.getVisibility() == View.VISIBLE) {
                titleBar.setVisibility(View.GONE);
            } else {
                titleBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onZooming(int winIndex, float fMatrix) {
            // Pinch zoom is applied straight from the reported scale factor.
            playWindow.doScale(fMatrix);
        }

        @Override
        public void onZoomBegin(int winIndex) {
            super.onZoomBegin(winIndex);
        }

        @Override
        public void onZoomEnd(int winIndex, ZoomType newType) {
            super.onZoomEnd(winIndex, newType);
        }

        @Override
        public boolean onSlipBegin(int winIndex, Direction dirAvaliable, float offsetx, float offsety) {
            // Each of the three slip phases pans the picture by the offsets it reports.
            playWindow.doTranslate(offsetx, offsety);
            return false;
        }

        @Override
        public void onSlipping(int winIndex, Direction dirAvaliable, float offsetx, float offsety, float fMatrixX,float fMatrixY) {
            playWindow.doTranslate(offsetx, offsety);
        }

        @Override
        public void onSlipEnd(int winIndex, Direction dirAvaliable, float offsetx, float offsety) {
            playWindow.doTranslate(offsetx, offsety);
        }
    }

    /**
     * Runs one countdown step per message. It is created in a field initializer, so it is bound to
     * the activity's main thread and may touch views directly.
     */
    private class CountdownHandler extends Handler
    {
        @Override
        public void handleMessage ( Message msg )
        {
            super . handleMessage ( msg );
            switch ( msg . what )
            {
                case MSG_COUNTDOWN :
                {
                    // Example: obj 9 shows "09" and posts 8 a second later, and obj 1 shows "01"
                    // and posts 0. The text is "0" plus the number, which fits the single-digit
                    // values 9 down to 0.
                    int i = ( Integer ) msg . obj ;
                    countdownLayout.setVisibility(View.VISIBLE);
                    countdownText.setText("0"+i);
                    if ( i > 0 )
                    {
                        msg = obtainMessage ();
                        msg . what = MSG_COUNTDOWN ;
                        msg . obj = -- i ;
                        sendMessageDelayed ( msg , 1000 );
                        break ;
                    }
                    // Reached only when i is 0. "00" is set and hidden in the same step, so the
                    // reminder appears about ten seconds after startCountdown. The isFinishing
                    // check skips the dialog when the screen is already closing.
                    if (i<=0){
                        countdownLayout.setVisibility(View.GONE);
                        if (!activity.isFinishing()) {
                            new DialogBuilder(activity).init()
                                    .setTitle(getResources().getString(R.string.kindly_reminder))
                                    .setMessage(getResources().getString(R.string.end_reminder))
                                    .setPositiveButton(getResources().getString(R.string.yes), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Confirming the reminder closes the live screen.
                                            finish();
                                        }
                                    }).show();
                        }
                    }
                    break ;
                }
                default :
                    break ;
            }
        }

    }

}
