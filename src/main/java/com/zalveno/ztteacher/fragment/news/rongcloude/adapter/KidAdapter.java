/*
 * Shows a list of child records, each a Map, in a RecyclerView, with the "photoUrl" value as the
 * avatar image and the "callName" value as the label. RecyclerView first asks onCreateViewHolder
 * for an inflated KidViewHolder, then onBindViewHolder fills it from the list entry at that
 * position. A tap on the avatar goes to the listener set with setOnItemClickListener, together
 * with the row's adapter position.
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

public class KidAdapter extends RecyclerView.Adapter {

    protected Context context;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    /**
     * The caller's list is kept as is, so getItemCount and binding always read its current
     * contents.
     */
    private List<Map> kids;
    /**
     * Each KidAdapter instance holds its own listener, released together with the adapter.
     */
    private OnItemClickListener clickListener;

    public KidAdapter(Context context, List<Map> kids) {
        this.context = context;
        this.kids = kids;
        // On a failed load the image shows R.mipmap.head_man; results are cached in memory and on
        // disk, EXIF orientation is applied, RGB_565 stores two bytes per pixel, and radius 0
        // leaves corners square.
        options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.mipmap.head_man)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();
    }

    //定义内部类viewHolder
    class KidViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CircleImageView avatar;
        TextView nameText;

        public KidViewHolder(View itemView) {
            super(itemView);
            avatar = (CircleImageView) itemView.findViewById(R.id.iv_parent);
            nameText = (TextView) itemView.findViewById(R.id.tv_parent);
            // Only the avatar takes taps; as an inner class the holder reads the adapter's
            // clickListener at tap time, so a listener set after rows exist still applies.
            avatar.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                int position = getLayoutPosition();
                // getAdapterPosition counts pending adapter changes, unlike getLayoutPosition, and
                // is RecyclerView.NO_POSITION (-1) for a row removed before the next layout.
                int index = getAdapterPosition();
                clickListener.onItemClick(v, index);
            }
        }
    }

    //创建view的viewholder
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createKidViewHolder(parent, viewType);
    }

    public KidViewHolder createKidViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot false applies the parent's layout params while RecyclerView itself adds the
        // view.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.myinfofragment_kid_grid_item, parent, false);
        KidViewHolder kidViewHolder = new KidViewHolder(view);
        return kidViewHolder;
    }

    //绑定view的viewholder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder here comes from createKidViewHolder.
        bindKidView((KidViewHolder) holder, position);
    }

    public void bindKidView(KidViewHolder holder, int position) {
        String photo = MapUtil.getStringOrEmpty(kids.get(position), "photoUrl");
        String callName = MapUtil.getStringOrEmpty(kids.get(position), "callName");
        imageLoader.displayImage("" + photo, holder.avatar, options);
        holder.nameText.setText(callName);
    }

    //设置监听事件
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    @Override
    public int getItemCount() {
        return kids.size();
    }
}
