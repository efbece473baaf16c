/*
 * Shows the dishes in the shared UpdateRecipeActivity.dishes list and, on a tap, broadcasts the
 * chosen dish to one of seven recipe fragment actions, then closes. The action is chosen by the
 * currPositionAdapter extra, 0 to 6, and the resourcesAdapter and indexAdapter extras are passed
 * on unchanged as index and indexAdapter. Rows come from an inner MapListAdapter that recycles
 * views through a holder and loads each photo with the universal image loader.
 */
package com.zalveno.ztteacher.fragment.recipefragment.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.CommonActivity;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.util.MapUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class DishesListActivity extends CommonActivity {
    private ImageView backButton;
    private ListView classListView;
    private ClassListAdapter classAdapter;
    private List<Map> classData;
    private DisplayImageOptions imageOptions16;
    protected ImageLoader imageLoader31 = ImageLoader.getInstance();
    /**
     * Chooses the broadcast action: 0 to 6 map to the One to Seven fragment actions, and any other
     * value sends nothing.
     */
    private int category;
    private int resourcesPosition;
    private int adapterIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_list);
        initData();
        initView();

        // Built after initView, but getView reads it only when rows are laid out after onCreate
        // returns; radius 10 rounds the photo corners and default_photo covers loading, empty and
        // failed URLs.
        imageOptions16 = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_photo)
                .showImageForEmptyUri(R.mipmap.default_photo)
                .showImageOnFail(R.mipmap.default_photo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();
    }

    @Override
    public void initData() {
        super.initData();
        // Read straight from UpdateRecipeActivity.dishes; the int extras default to 0, so a
        // missing currPositionAdapter targets the first fragment action.
        classData = UpdateRecipeActivity.dishes;
        category = getIntent().getIntExtra("currPositionAdapter", 0);
        resourcesPosition = getIntent().getIntExtra("resourcesAdapter", 0);
        adapterIndex = getIntent().getIntExtra("indexAdapter", 0);


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly(getResources().getString(R.string.home_ChooseFood));
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        classListView = (ListView) this.findViewById(R.id.lv_class_list);
        classAdapter = new ClassListAdapter(this.activity);
        classAdapter.setItems(classData);
        classListView.setAdapter(classAdapter);
        classListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the name, picture ID and attachment URL go into the sent map; a HashMap is
                // Serializable, which the putExtra cast needs.
                Map dishesMap = new HashMap();
                dishesMap.put("meal_name", classData.get(position).get("meal_name"));
                dishesMap.put("meal_pic_id", classData.get(position).get("meal_pic_id"));
                dishesMap.put("attachmentUrl", classData.get(position).get("attachmentUrl"));

                // Example: category 2 sends update.class.recipeThreeFragment with index and
                // indexAdapter from the resourcesAdapter and indexAdapter extras; each branch
                // differs only in the action string.
                if (category == 0) {
                    Intent intent = new Intent();
                    intent.setAction("update.class.recipeOneFragment");
                    intent.putExtra("index", resourcesPosition);
                    intent.putExtra("indexAdapter", adapterIndex);
                    intent.putExtra("dishesMap", (Serializable) dishesMap);
                    activity.sendBroadcast(intent);
                } else if (category == 1) {
                    Intent intent = new Intent();
                    intent.setAction("update.class.recipeTwoFragment");
                    intent.putExtra("index", resourcesPosition);
                    intent.putExtra("indexAdapter", adapterIndex);
                    intent.putExtra("dishesMap", (Serializable) dishesMap);
                    activity.sendBroadcast(intent);
                } else if (category == 2) {
                    Intent intent = new Intent();
                    intent.setAction("update.class.recipeThreeFragment");
                    intent.putExtra("index", resourcesPosition);
                    intent.putExtra("indexAdapter", adapterIndex);
                    intent.putExtra("dishesMap", (Serializable) dishesMap);
                    activity.sendBroadcast(intent);
                } else if (category == 3) {
                    Intent intent = new Intent();
                    intent.setAction("update.class.recipeFourFragment");
                    intent.putExtra("index", resourcesPosition);
                    intent.putExtra("indexAdapter", adapterIndex);
                    intent.putExtra("dishesMap", (Serializable) dishesMap);
                    activity.sendBroadcast(intent);
                } else if (category == 4) {
                    Intent intent = new Intent();
                    intent.setAction("update.class.recipeFiveFragment");
                    intent.putExtra("index", resourcesPosition);
                    intent.putExtra("indexAdapter", adapterIndex);
                    intent.putExtra("dishesMap", (Serializable) dishesMap);
                    activity.sendBroadcast(intent);
                } else if (category == 5) {
                    Intent intent = new Intent();
                    intent.setAction("update.class.recipeSixFragment");
                    intent.putExtra("index", resourcesPosition);
                    intent.putExtra("indexAdapter", adapterIndex);
                    intent.putExtra("dishesMap", (Serializable) dishesMap);
                    activity.sendBroadcast(intent);
                } else if (category == 6) {
                    Intent intent = new Intent();
                    intent.setAction("update.class.recipeSevenFragment");
                    intent.putExtra("index", resourcesPosition);
                    intent.putExtra("indexAdapter", adapterIndex);
                    intent.putExtra("dishesMap", (Serializable) dishesMap);
                    activity.sendBroadcast(intent);
                }
                // Finishes after any tap, whether or not a broadcast went out.
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    public void initEvents() {
        super.initEvents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Row adapter over the items set in initView; a recycled convertView reuses its stored holder
     * instead of finding the views again.
     */
    class ClassListAdapter extends MapListAdapter {
        public ClassListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ClassListViewHolder mHolder;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.dishes_list_item, null);
                mHolder = new ClassListViewHolder();
                mHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_dishes_photo);
                mHolder.nameText = (TextView) convertView.findViewById(R.id.tv_dishes_name);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ClassListViewHolder) convertView.getTag();
            }
            // Each row loads attachmentUrl into the photo through the image loader with
            // imageOptions16 and shows meal_name as text.
            String url = MapUtil.getStringOrEmpty(items.get(position), "attachmentUrl");
            imageLoader31.displayImage(url + "", mHolder.imageView, imageOptions16);
            mHolder.nameText.setText(MapUtil.getStringOrEmpty(items.get(position), "meal_name"));
            return convertView;
        }
    }
    /**
     * Holds one row's photo and name views and is stored as that row's tag.
     */
    class ClassListViewHolder {
        ImageView imageView;
        TextView nameText;
    }
}
