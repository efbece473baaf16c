/*
 * Shows the chosen dishes in a RecyclerView: row i displays the meal_name of
 * items.get(selectedPositions.get(i)), so the row count is the number of selections, not the
 * number of items. Both lists are shared with the caller, so changes made elsewhere appear after
 * the next notify.
 */
package com.zalveno.ztteacher.fragment.recipefragment.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.fragment.recipefragment.listener.DishClickListener;
import com.zalveno.ztteacher.util.MapUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PopupDishAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<Map> items;
    private ArrayList<Integer> selectedPositions;
    private int selectedCount;
    private static String TAG="PopupDishAdapter";

    private DishClickListener removeListener;

    public PopupDishAdapter(Context context, List<Map> items, ArrayList<Integer> selectedPositions){

        this.items = items;
        this.context = context;
        this.selectedPositions=selectedPositions;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.right_dish_item, parent, false);
        return new DishViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        final DishViewHolder dishHolder = (DishViewHolder)holder;

        if(selectedPositions!=null){
            // Two-step lookup: with selected [2, 5], row 1 shows the name from items.get(5).
            String name=MapUtil.getStringOrEmpty(items.get(selectedPositions.get(position)),"meal_name");
            dishHolder.priceView.setText(name);
            // The remove control stays hidden on every bound row.
            dishHolder.removeButton.setVisibility(View.GONE);

            dishHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // remove(int) drops an entry by index, not by value: with [4, 7], removing at
                    // row 0 leaves [7].
                    selectedPositions.remove(position);
                    // A full refresh rebinds every row, so each handler captures its new position
                    // after the list shifts.
                    notifyDataSetChanged();
                }
            });


        }
        }

        @Override
        public int getItemCount() {
            return this.selectedPositions.size();
        }

    /**
     * Maps a row index to that dish's index in items.
     */
    public Integer getSelectedPosition(int index){
        return selectedPositions.get(index);
    }

    public DishClickListener getRemoveListener() {
        return removeListener;
    }

    /**
     * ShoppingCartDialog registers itself here after building the adapter.
     */
    public void setRemoveListener(DishClickListener removeListener) {
        this.removeListener = removeListener;
    }

    /**
     * Caches the three views found in right_dish_item; priceView holds the dish name.
     */
    private class DishViewHolder extends RecyclerView.ViewHolder{
        private TextView  priceView;
        private LinearLayout itemLayout;
        private ImageView  removeButton;

        public DishViewHolder(View itemView) {
            super(itemView);

            priceView = (TextView) itemView.findViewById(R.id.right_dish_price);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.right_dish_item);
            removeButton = (ImageView) itemView.findViewById(R.id.right_dish_remove);
        }
    }
}
