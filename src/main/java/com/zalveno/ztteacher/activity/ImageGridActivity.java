/*
 * Lets the user pick photos from a grid built from the Intent's "imagelist" (newest first after
 * reversing). It then writes a downscaled JPEG copy of each pick under external storage's images
 * folder and records the copies in BitmapUtil's shared static lists. ImageGridAdapter3 tracks the
 * picks, reports the count for the done button and posts numbered messages to handler for limit
 * toasts. The done button fills the lists, finishes, and opens ShareActivity when
 * BitmapUtil.openShare is still set; onDestroy clears that flag.
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.ImageGridAdapter3;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.view.GridItem;
import com.zalveno.ztteacher.view.ImageSelectManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 相册界面
 *
 */
public class ImageGridActivity extends CommonActivity {

    public static final String IMAGE_LIST = "imagelist";
    List<GridItem> imageItems;
    GridView gridView;
    protected Context context;
    ImageGridAdapter3 gridAdapter;
    ImageSelectManager selectManager;
    private String outputPath = "";
    private String module = "";
    /**
     * The cap on BitmapUtil.selectedPaths across all screens, also quoted in the limit toast.
     */
    private int maxSelect = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_grid);

        setTitleBackOnly(getResources().getString(R.string.home_ChooseAPhoto));

        selectManager = ImageSelectManager.getInstance();
        selectManager.init(getApplicationContext());
        // The "imagelist" extra must be present, since it is reversed at once.
        imageItems = (List<GridItem>) getIntent().getSerializableExtra(IMAGE_LIST);
        Collections.reverse(imageItems);

        module = getIntent().getStringExtra("module");

        initEvents();

        doneButton = (Button) findViewById(R.id.bt);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击确定按钮后将数据返回
                ArrayList<Object> files = new ArrayList<Object>();
                // Collects the picked file paths from the adapter's selection map, in the map's
                // own order.
                for (Object string : gridAdapter.selectedItems.values()) {
                    files.add(string);
                }
                for (int i = 0; i < files.size(); i++) {
                    // Checked again for each pick, so once the shared list reaches 30 paths the
                    // remaining picks are skipped.
                    if (BitmapUtil.selectedPaths.size() < maxSelect) {
                        // The pick's index keeps two picks written in the same millisecond apart.
                        File file = new File(Environment.getExternalStorageDirectory() + "/images/", String.valueOf(System.currentTimeMillis())
                                + "_" + i + ".jpg");
                        // mkdirs creates the images folder on first use, so the stream below can
                        // be opened.
                        if (!file.exists()) {
                            file.getParentFile().mkdirs();// 创建父文件夹
                        }
                        outputPath = file.getPath();
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(outputPath);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            // An unopenable output file skips this pick before either shared list
                            // is touched.
                            continue;
                        }
                        // Replace mode swaps the entry at insertPosition for the new path and
                        // leaves pathTags alone. Otherwise a new path and an empty tag are
                        // appended together, keeping the two lists aligned by index, where the
                        // screens' grids load the paths they have not shown yet.
                        if (BitmapUtil.isReplacing) {
                            for (Iterator<String> iterator = BitmapUtil.selectedPaths.iterator(); iterator.hasNext(); ) {
                                String bitmap = (String) iterator.next();
                                if (bitmap == BitmapUtil.selectedPaths.get(BitmapUtil.insertPosition)) {
                                    iterator.remove();
                                    break;
                                }
                            }
                            BitmapUtil.selectedPaths.add(BitmapUtil.insertPosition, outputPath);
                            // Clearing both flags makes the next pick append, and it also stops
                            // the ShareActivity launch after the loop.
                            BitmapUtil.isReplacing = false;
                            BitmapUtil.openShare = false;
                        } else {
                            BitmapUtil.selectedPaths.add(outputPath);
                            BitmapUtil.pathTags.add("");
                        }
                        // 压缩图片
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        // With inJustDecodeBounds set, this decode only fills outWidth and
                        // outHeight and returns no bitmap.
                        Bitmap bitmap = BitmapFactory.decodeFile((String) files.get(i), options);
                        options.inJustDecodeBounds = false;
                        int w = options.outWidth;
                        int h = options.outHeight;
                        int ww = 1080;
                        int scale = 1;
                        // Only wide images are subsampled. For example, width 4000 gives
                        // (int)(4000/1080) = 3, plus 1 = 4, so the decode is about 1000 pixels
                        // wide; width 1080 keeps scale 1.
                        if (w > ww) {
                            scale = (int) ((float) options.outWidth / (float) ww);
                            scale++;
                        }
                        if (scale <= 0) {
                            scale = 1;
                        }
                        options.inSampleSize = scale;
                        bitmap = BitmapFactory.decodeFile((String) files.get(i), options);
                        // 把位图压缩到输出流out中
                        if (bitmap != null) {
                            // Very large bitmaps, and subsampled ones of at least 150 KB in
                            // memory, use the shared imageQuality setting; the rest are saved at
                            // quality 100.
                            if (bitmap.getByteCount() >= (1024 * 1024 * 10))// 超过10M
                            {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, PreferenceKeys.imageQuality, fos);
                            } else if ((bitmap.getByteCount() >= (1024 * 150)) && scale != 1) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, PreferenceKeys.imageQuality, fos);
                            } else {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            }
                        }
                        try {
                            // Closes the stream even when the decode returned null, which leaves
                            // an empty file whose path is already recorded.
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }

                }
                // finish is called first; startActivity still works because the activity is not
                // destroyed until later.
                finish();
                if (BitmapUtil.openShare) {
                    Intent intent = new Intent(activity, ShareActivity.class);
                    intent.putExtra("module", "showclass");
                    startActivity(intent);
                }
            }
        });
    }

    Button doneButton;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps a pending share request from carrying over to the next time this screen is opened.
        BitmapUtil.openShare = false;
    }

    @Override
    public void initEvents() {
        gridView = (GridView) findViewById(R.id.gridview);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // The handler is passed to the adapter, which posts the message codes handled below.
        gridAdapter = new ImageGridAdapter3(this, imageItems,handler);
        gridView.setAdapter(gridAdapter);
        gridAdapter.setSelectionListener(new ImageGridAdapter3.SelectionListener() {

            @Override
            public void onCountChanged(int count) {
                // Shows the adapter's selection count on the done button, for example "完成(3)".
                doneButton.setText("完成(" + count + ")");
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Refreshes the cells so that selection marks redraw after a tap.
                gridAdapter.notifyDataSetChanged();
            }
        });

    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Code 0 means the maxSelect limit was hit, 1 means only one photo may be picked when
            // replacing, and 2 means the three-photo limit was hit.
            switch (msg.what) {
                case 0:
                    Toast.makeText(ImageGridActivity.this, "最多选择" + maxSelect + "张图片", 400).show();
                    break;
                case 1:
                    Toast.makeText(ImageGridActivity.this, "更换照片只能选择一张图片", 400).show();
                    break;
                case 2:
                    Toast.makeText(ImageGridActivity.this, "最多选择3张图片", 400).show();
                    break;
            }
        }
    };
}
