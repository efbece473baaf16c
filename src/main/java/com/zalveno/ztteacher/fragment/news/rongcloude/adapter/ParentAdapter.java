/*
 * Shows a list of person records, each a Map, in a RecyclerView, with the "photoUrl" value as the
 * avatar and the "teacherName" value as the label. onCreateViewHolder inflates parent_grid_item
 * and hands the new ParentViewHolder a reference back to this adapter; onBindViewHolder then fills
 * it from the list entry at that position. The holder is a static class, so a tap on the avatar
 * reaches the listener only through that stored adapter reference.
 */
package com.zalveno.ztteacher.fragment.news.rongcloude.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.view.CircleImageView;

import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class ParentAdapter extends RecyclerView.Adapter {

    protected Context context;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    /**
     * The caller's list, read directly by binding and getItemCount.
     */
    private List<Map> items;
    /**
     * Each ParentAdapter instance keeps its own listener. Setting it on one adapter does not
     * affect the others.
     */
    private OnItemClickListener clickListener;

    public ParentAdapter(Context context, List<Map> items) {
        this.context = context;
        this.items = items;
        // A failed load shows R.mipmap.head_man; images are cached in memory and on disk, rotated
        // per EXIF, and decoded as RGB_565.
        options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.mipmap.head_man)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();
    }

    //定义内部类viewholder
    static class ParentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CircleImageView avatar;
        TextView nameText;
        /**
         * Set by createParentViewHolder right after construction; a static holder has no implicit
         * link to the adapter, so this field is its only way to reach clickListener.
         */
        ParentAdapter adapter;

        public ParentViewHolder(final View itemView) {
            super(itemView);
            avatar = (CircleImageView) itemView.findViewById(R.id.iv_parent);
            nameText = (TextView) itemView.findViewById(R.id.tv_parent);
            // Only the avatar takes taps, not the whole row.
            avatar.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Both checks are needed: the adapter is null until createParentViewHolder sets it,
            // and the listener is null until setOnItemClickListener is called, and a tap in either
            // case does nothing.
            if (adapter != null && adapter.clickListener != null) {
                int position = getLayoutPosition();
                // getAdapterPosition counts pending adapter changes and returns
                // RecyclerView.NO_POSITION (-1) for a row removed before the next layout.
                int index = getAdapterPosition();
                adapter.clickListener.onItemClick(v, index);
            }
        }
    }

    //创建view的viewholder
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return createParentViewHolder(parent, i);
    }

    public ParentViewHolder createParentViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.parent_grid_item, parent, false);
        ParentViewHolder parentViewHolder = new ParentViewHolder(view);
        // Must follow construction, before the holder is returned, or taps on this row are
        // ignored.
        parentViewHolder.adapter = this;
        return parentViewHolder;
    }

    //绑定view的viewholder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder here comes from createParentViewHolder.
        bindParentView((ParentViewHolder) holder, position);
    }

    public void bindParentView(ParentViewHolder holder, int position) {
        String photo = MapUtil.getStringOrEmpty(items.get(position), "photoUrl");
        String name = MapUtil.getStringOrEmpty(items.get(position), "teacherName");
        imageLoader.displayImage("" + photo, holder.avatar, options);
        holder.nameText.setText(name);
    }

    //设置监听事件
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    //定义监听接口
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
