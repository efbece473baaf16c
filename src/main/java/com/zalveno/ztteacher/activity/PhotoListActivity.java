/*
 * Lists the phone's photo albums from ImageSelectManager, each row showing a cover, the album name
 * and an image count. Picking an album starts ImageGridActivity with a copy of that album's images
 * plus this screen's "module" extra, then closes this screen. Because of that, going back from the
 * grid skips this list. If there are no albums, the empty-view stub is inflated and the list is
 * hidden.
 */
package com.zalveno.ztteacher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.view.GridItem;
import com.zalveno.ztteacher.view.ImageSelectManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择相册：列出手机里的相册（封面、名字、张数），点一个相册就换成 ImageGridActivity 选图
 * （本页关闭，不回传数据）；选好的照片由选图页面放进 BitmapUtil 的已选列表。
 */
public class PhotoListActivity extends CommonActivity {

    /**
     * Replaced once in onCreate. The adapter and the click listener both read rows from it by
     * position.
     */
    private List<ImageSelectManager.ImageBucket> buckets = new ArrayList<ImageSelectManager.ImageBucket>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_list);
        setTitleBackOnly(getResources().getString(R.string.home_ChooseAlbum));

        ImageSelectManager manager = ImageSelectManager.getInstance();
        // The manager is initialized with the application context before its albums are read.
        manager.init(getApplicationContext());
        buckets = manager.getImageBuckets();

        ListView listView = (ListView) findViewById(R.id.lv_photo_list);
        if (buckets.isEmpty()) {
            // The early return leaves the list without an adapter or click listener, so the empty
            // state cannot be tapped.
            View emptyView = ((ViewStub) findViewById(R.id.emptyView)).inflate();
            ((TextView) emptyView.findViewById(R.id.empty_text)).setText("相册里还没有照片");
            listView.setVisibility(View.GONE);
            return;
        }
        listView.setAdapter(new BucketAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(activity, ImageGridActivity.class);
                intent.putExtra(ImageGridActivity.IMAGE_LIST,
                        (Serializable) new ArrayList<GridItem>(buckets.get(position).imageList));
                // Forwards the "module" value this screen was started with, or null if there was
                // none.
                intent.putExtra("module", getIntent().getStringExtra("module"));
                startActivity(intent);
                finish();
            }
        });
    }

    class BucketAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return buckets.size();
        }

        @Override
        public Object getItem(int position) {
            return buckets.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.photo_list_item, parent, false);
            }
            ImageSelectManager.ImageBucket bucket = buckets.get(position);
            ImageView cover = (ImageView) convertView.findViewById(R.id.iv_album_cover);
            TextView name = (TextView) convertView.findViewById(R.id.tv_album_name);
            TextView count = (TextView) convertView.findViewById(R.id.tv_album_count);
            name.setText(bucket.bucketName);
            count.setText(bucket.imageList.size() + "张");
            if (!bucket.imageList.isEmpty()) {
                String path = bucket.imageList.get(bucket.imageList.size() - 1).imagePath;
                imageLoader.displayImage("file://" + path, cover, imageOptions);
            }
            return convertView;
        }
    }
}
