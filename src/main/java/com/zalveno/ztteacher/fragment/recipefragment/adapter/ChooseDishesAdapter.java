/*
 * Fills a list of dish maps into rows that show the dish photo and name. While
 * ChooseRecipeActivity's static edit flag is set, each row also shows edit and delete buttons.
 * Edit opens the add-dishes screen prefilled with the row's name, image URL, ID and picture ID.
 * Delete asks for confirmation, then posts a sticky "delete" event with the row ID and leaves the
 * actual removal to whoever subscribes. A row gets the check image when its position is in the
 * shared selectedPositions list, which the adapter reads but never changes.
 */
package com.zalveno.ztteacher.fragment.recipefragment.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.dialog.DialogBuilder;
import com.zalveno.ztteacher.fragment.recipefragment.bean.RecipeBean;
import com.zalveno.ztteacher.fragment.recipefragment.model.MessageEvent;
import com.zalveno.ztteacher.fragment.recipefragment.ui.ChooseRecipeActivity;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.EventBusUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class ChooseDishesAdapter extends BaseAdapter {
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Dish maps read by the keys attachmentUrl, meal_name, ID and meal_pic_id; held as passed in,
     * not copied.
     */
    private List<Map> items;
    private Context context;
    private List<RecipeBean> recipes;

    private DisplayImageOptions displayOptions;
    /**
     * Positions in items to mark as chosen; a duplicate is harmless, since it only sets the same
     * image twice.
     */
    private ArrayList<Integer> selectedPositions;
    private static final String TAG = "ChooseDishesListsAdapter";


    public ChooseDishesAdapter(List<Map> items, ArrayList<Integer> selectedPositions, Context context) {
        this.items = items;
        this.selectedPositions = selectedPositions;
        this.context = context;
        // Shows the default photo while loading, for an empty URI and on failure, caches in memory
        // and on disk, and decodes as RGB_565 at 2 bytes per pixel instead of 4.
        this.displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.default_photo).showImageForEmptyUri(R.mipmap.default_photo).showImageOnFail(R.mipmap.default_photo).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(0)).build();

    }


    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {

        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call, so nothing carries over from an earlier row; that
        // is why the check image below is only ever set and never reset.
        View view = View.inflate(this.context, R.layout.dishes_list_item1, null);

        CircleImageView imageView = (CircleImageView) view.findViewById(R.id.iv_dishes_photo);
        TextView textView = (TextView) view.findViewById(R.id.tv_dishes_name);
        ImageView selectedImageView = (ImageView) view.findViewById(R.id.iv_selected);
        final LinearLayout edit = (LinearLayout) view.findViewById(R.id.ll_edit);
        Button editButton = (Button) view.findViewById(R.id.bt_edit);
        Button deleteButton = (Button) view.findViewById(R.id.bt_delete);


        final String imageUrl =MapUtil.getStringOrEmpty(this.items.get(position),"attachmentUrl");
        this.imageLoader.displayImage("" + imageUrl, imageView, this.displayOptions);

        final String mealName= MapUtil.getStringOrEmpty(items.get(position),"meal_name");

        textView.setText(mealName);

        // 判断是不是编辑模式

        if(ChooseRecipeActivity.isEditMode){
            // The flag is read at bind time, so toggling edit mode shows only after the list
            // redraws.
            edit.setVisibility(View.VISIBLE);
        }else{
            edit.setVisibility(View.GONE);
        }

        //编辑/删除 按钮事件

        final String recipeId=MapUtil.getStringOrEmpty(items.get(position),"ID");
        // Captured as finals for the click handlers, which run later with this row's values.
        final String mealPicId=MapUtil.getStringOrEmpty(items.get(position),"meal_pic_id");

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title 编辑菜品 means edit dish, and the screen is prefilled with this row's
                // values.
                ActivityNavigator.openAddDishes(context, "编辑菜品",
                        mealName, imageUrl, recipeId, mealPicId);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DialogBuilder(context)
                        .builder()
                        .setTitle("提醒")
                        .setMessage("确定删除" + mealName + "?")
                        .setPositiveButton("确认", new View.OnClickListener() {
                            // msg is "delete" and level carries the recipe ID; because the event
                            // is sticky, it also reaches subscribers that register after the post.
                            @Override
                            public void onClick(View v) {
                                //post 一个事件
                                EventBusUtils.postSticky(new MessageEvent("delete", recipeId));

                            }
                        })
                        .setNegativeButton(
                                "取消",
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                    }
                                }).show();
            }
        });


        // position is an int, so each Integer unboxes and compares by value: with selected [0, 3],
        // rows 0 and 3 get the check image and the rest keep the layout's default.
        for (int i = 0; i < selectedPositions.size(); i++) {
            if (position == selectedPositions.get(i)) {
                selectedImageView.setImageResource(R.mipmap.icon_xuanze);
            }
        }

        return view;
    }

}
