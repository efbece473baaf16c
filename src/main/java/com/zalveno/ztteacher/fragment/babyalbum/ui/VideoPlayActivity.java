/*
 * Plays one video in a JZVideoPlayerStandard, using the intent's data URI as the stream and its
 * "url" extra as the cover image, the pair that KidGalleryDetailAdapter puts in. onCreate reads
 * the intent and stored credentials before initEvents sets up the player. The right title button
 * is labeled delete, and a click on it opens a confirmation dialog. Pausing releases every player,
 * and back is offered to the player first.
 */
package com.zalveno.ztteacher.fragment.babyalbum.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jzvd.JZVideoPlayer;
import cn.jzvd.JZVideoPlayerStandard;

import com.bumptech.glide.Glide;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.CommonActivity;
import com.zalveno.ztteacher.dialog.ConfirmDialog;
import com.zalveno.ztteacher.model.HashToken;

public class VideoPlayActivity extends CommonActivity {

    private String userId;
    private String videoId;
    private String videoUrl;
    private String videoUriString;
    //删除
    private TextView deleteButton;

    private String schoolId;
    private String mobileSerialNumber;
    private String platformCode;
    private String token;
    private String dateStamp;

    //返回
    private ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);

        videoId = getIntent().getStringExtra("id");
        videoUrl = getIntent().getStringExtra("url");
        // The intent must carry data: toString on a null URI throws NullPointerException.
        videoUri = getIntent().getData();
        videoUriString = videoUri.toString();
        userId = prefs.getString(PreferenceKeys.userId, "");
        schoolId = prefs.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = prefs.getString(PreferenceKeys.mobileSerialNumber, "");

        HashToken hashToken = new HashToken();
        this.platformCode = hashToken.getPlatformCode();
        this.token = hashToken.getToken();
        this.dateStamp = hashToken.getDateStamp();

        // initEvents uses videoUriString and videoUrl, so both are read above first.
        initEvents();
        initView();
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly(getResources().getString(R.string.home_BabyVideoPlay));
        backButton = findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        deleteButton = findViewById(R.id.title_bar_right_send);
        deleteButton.setText(getResources().getString(R.string.delete));
    }

    Uri videoUri = null;
    @Override
    public void initEvents() {
        JZVideoPlayerStandard jcVideoPlayerStandard = findViewById(R.id.jcvideoView);
        // The player is given the stream URI with an empty title.
        jcVideoPlayerStandard.setUp(videoUriString
                , 1, "");

        // The "url" extra is loaded by Glide into the player's thumbnail view.
        Uri cover = Uri.parse(videoUrl);
        Glide.with(activity).load(cover).into(jcVideoPlayerStandard.thumbImageView);

    }

    @Override
    public void onClick(View view) {
        // Only the right title button's id is handled; other ids fall through.
        switch (view.getId()){
            case R.id.title_bar_right_send:
                ConfirmDialog dialog = new ConfirmDialog(activity);
                dialog.setMessage("确定删除本视频?");
                dialog.dialog.show();
                dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void ok() {
                    }
                });
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    public void onBackPressed() {
        // When backPress reports that the player handled back, the activity stays open; otherwise
        // normal back runs.
        if (!JZVideoPlayer.backPress()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing all players on pause stops playback once the screen is left.
        JZVideoPlayer.releaseAllVideos();
    }
}
