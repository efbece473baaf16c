/*
 * Plays a video passed in the Intent data and lets the user add it to the shared selection held in
 * BitmapUtil. onCreate turns the Uri into a file path, directly for file Uris and through
 * MediaPathUtil for others, then initEvents starts playing the same Uri and wires the select
 * button. Pressing the button writes the path into BitmapUtil.selectedVideoPaths at
 * BitmapUtil.selectedIndex, replacing the entry there in replace mode, and closes the screen.
 */
package com.zalveno.ztteacher.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.util.MediaPathUtil;
import com.zalveno.ztteacher.view.FllScreenVideoView;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

/**
 * Description:   视频播放
 */
public class VideoItemActivity extends CommonActivity {
    FllScreenVideoView videoView;
    Button selectButton;

    File videoFile = null;
    Uri videoUri = null;
    private String videoPath = "";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_video_item);
        setTitleBackOnly("选择视频");

        videoUri = this.getIntent().getData();

        if(videoUri.toString().indexOf("file") == 0) {
            try {
                videoFile = new File(new URI(videoUri.toString()));
            } catch (URISyntaxException e) {
                e.printStackTrace();
                videoFile = new File(videoUri.getPath());
            }
            videoPath = videoFile.getPath();
        }else{
            videoPath = MediaPathUtil.getPath(activity,videoUri);
            videoFile = new File(videoPath);
        }

        initEvents();

    }

    @Override
    public void initEvents() {
        videoView = (FllScreenVideoView) findViewById(R.id.videoView);

        videoView.setMediaController(new MediaController(this));
        videoView.requestFocus();

        // Playback uses the Uri, while the resolved path is what gets stored on selection.
        videoView.setVideoURI(videoUri);
        videoView.start();

        selectButton = (Button)findViewById(R.id.bt);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection holds at most 30 paths; when it is full the button only closes the
                // screen.
                if (BitmapUtil.selectedVideoPaths.size() < 30) {
                    if(BitmapUtil.replaceMode) {
                        // Finds the element at selectedIndex by reference and removes it, then
                        // inserts the new path at the same index, so replacing leaves the list
                        // size unchanged.
                        for(Iterator<String> it = BitmapUtil.selectedVideoPaths.iterator(); it.hasNext();) {
                            String s = it.next();
                            if(s == BitmapUtil.selectedVideoPaths.get(BitmapUtil.selectedIndex)) {
                                it.remove();
                                break;
                            }
                        }
                        BitmapUtil.selectedVideoPaths.add(BitmapUtil.selectedIndex,videoPath);
                        // Replace mode applies to a single selection and is cleared once used.
                        BitmapUtil.replaceMode = false;
                    }else {
                        BitmapUtil.selectedVideoPaths.add(BitmapUtil.selectedIndex,videoPath);
                        // In add mode an empty name is inserted at the same index, keeping the
                        // names list aligned with the paths; replace mode leaves the names
                        // unchanged.
                        BitmapUtil.selectedVideoNames.add(BitmapUtil.selectedIndex,"");
                    }
                }
                finish();
            }
        });
    }
}
