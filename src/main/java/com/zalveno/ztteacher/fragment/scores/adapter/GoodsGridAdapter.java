/*
 * Binds a list of goods maps to grid cells in a RecyclerView. Each cell shows a rounded cover
 * image, the score from goodsScore and the name from goodsName. The list is kept by reference as
 * the constructor received it, so the item count and binding follow whatever the caller puts in
 * that list. A tap on a cell goes to the supplied listener with the cell's layout position, while
 * a tap on the image itself shows a toast.
 */
package com.zalveno.ztteacher.fragment.scores.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.OnItemClickListener;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.ArrayList;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class GoodsGridAdapter extends RecyclerView.Adapter<GoodsGridAdapter.GoodsViewHolder> {
    protected Context context;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * The same list object the caller passed in, so any change the caller makes to it has to be
     * followed by a notify call on this adapter.
     */
    private ArrayList<Map> items;
    private DisplayImageOptions displayOptions;
    private OnItemClickListener itemClickListener;

    public GoodsGridAdapter(Context context, ArrayList<Map> items, OnItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.itemClickListener = listener;
        // One option set shared by every cell. A gray color stands in while loading, for an empty
        // URL and on failure. Images are cached in memory and on disk, decoded as RGB_565 (2 bytes
        // per pixel instead of 4), and drawn with corner radius 10.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.main_gray)
                .showImageForEmptyUri(R.color.main_gray)
                .showImageOnFail(R.color.main_gray)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(android.graphics.Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();
    }

    @Override
    public GoodsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.scores_goods_grid_item, parent, false);
        return new GoodsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GoodsViewHolder holder, int position) {
        String goodsCoverUrl = MapUtil.getStringOrEmpty(items.get(position), "goodsCoverUrl");
        String goodsScore = MapUtil.getStringOrEmpty(items.get(position), "goodsScore");
        String goodsName = MapUtil.getStringOrEmpty(items.get(position), "goodsName");
        imageLoader.displayImage("" + goodsCoverUrl, holder.image, displayOptions);
        holder.price.setText(goodsScore);
        holder.name.setText(goodsName);

        // Set again on every bind, replacing the previous listener, so a recycled cell holds only
        // one.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtils.showLong(context, "物品详情");
            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class GoodsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView price;
        TextView name;
        ImageView image;

        public GoodsViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.kid_online_item_iv);
            name = (TextView) view.findViewById(R.id.tv_name);
            price = (TextView) view.findViewById(R.id.tv_money);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // itemClickListener must be non-null, since this call has no guard. getLayoutPosition
            // reports the position in the current layout, which can trail adapter changes until
            // the next layout pass.
            itemClickListener.onItemClick(v, getLayoutPosition());
        }


    }
}
