/*
 * Lists mp4 videos from external storage in a grid and opens the chosen one in VideoItemActivity.
 * initData starts a VideoScanTask thread that queries MediaStore, fills the videos list and sends
 * message 1 to the handler; the handler, on the main thread, then attaches the adapter and the
 * item click listener. The videos list is written by the scan thread and read on the main thread
 * only after that message arrives. Choosing an item launches the player with a file Uri of its
 * path and closes this list.
 */
package com.zalveno.ztteacher.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.VideoDetailAdapter;
import com.zalveno.ztteacher.util.VideoInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:  视频详情列表
 */
public class VideoListActivity extends CommonActivity {
    GridView gridView;
    VideoDetailAdapter adapter;
    private List<VideoInfo> videos = new ArrayList<VideoInfo>();
    public static final String VIDEO_LIST_TAG = "videolist";

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @SuppressLint("ShowToast")
        public void handleMessage(Message msg) {

            // 1 is the only message the scan thread sends, and only after it has finished and
            // closed the cursor.
            if(msg.what == 1){
                if(videos!=null){
                    adapter = new VideoDetailAdapter(activity,videos);
                    gridView.setAdapter(adapter);
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if(videos.size()!=0){
                                Intent intent = new Intent(VideoListActivity.this,VideoItemActivity.class);
                                intent.setDataAndType(Uri.parse("file://"+videos.get(position).getFilePath()), "video/*");
                                startActivity(intent);
                                // Closing the list means leaving the player goes back to the
                                // screen that opened the list.
                                finish();
                            }
                        }
                    });

                }
            }

        }};
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_image_bucket);
        setTitleBackOnly("视频");
        gridView = (GridView) findViewById(R.id.gridview);
        initData();
    }

    @Override
    public void initData() {
        new VideoScanTask().start();
    }

    /**
     * 扫描外部存储中的 mp4 视频，完成后通知 handler 刷新列表
     */
    class VideoScanTask extends Thread{
        @Override
        public void run() {
            // Scans only when external storage is mounted; otherwise no message is sent and the
            // grid never gets an adapter.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                Uri mVideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                // A null projection, selection and sort order return every column of every video
                // row in the provider's default order.
                Cursor cursor = activity.getContentResolver().query(mVideoUri, null, null, null, null);
                if(cursor!=null){
                    // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop is
                    // skipped and an empty list is still posted.
                    cursor.moveToFirst();
                    while(!cursor.isAfterLast()){
                        String titleString = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.TITLE));  //title
                        String dataString = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA));  //path
                        long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.SIZE));  //size
                        // The duration is read as an int and widened to long.
                        long duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION));  //duration
                        VideoInfo video = new VideoInfo(titleString, dataString, size, dataString, duration);
                        // Case-insensitive check of the last four characters: "clip.MP4" is kept
                        // and "clip.mov" is skipped; a path shorter than four characters gives a
                        // negative offset, which regionMatches treats as no match.
                        if(dataString.regionMatches(true, dataString.length() - 4, ".mp4", 0, 4)){
                            videos.add(video);
                        }
                        cursor.moveToNext();
                    }
                    if(cursor!=null){
                        cursor.close();
                        // Sent only after the cursor is closed, so the handler sees the complete
                        // list.
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        }
    }
}
