/*
 * Shows a two-column grid of kids' works, each built from one untyped Map per row.
 * onCreateViewHolder inflates a cell and the holder finds its five views once. onBindViewHolder
 * then fills them from string keys in the Map at that position. Clicks go back through the shared
 * OnItemClickListener given to the constructor. The cover image options are built once and reused
 * for every cell.
 */
package com.zalveno.ztteacher.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.model.ThumbnailNameUtil;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.OnItemClickListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 宝贝作品列表（两列）：封面、未读时钟、标题、老师、日期。The works list is kept by reference, so a
 * caller that changes it notifies this adapter.
 */
public class KidWorksAdapter extends RecyclerView.Adapter<KidWorksAdapter.WorkViewHolder> {
    protected Context context;
    /**
     * The shared loader singleton, so covers from every cell use one memory and disk cache.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Read on every bind and count, so a change to this list shows only after a notify call.
     */
    private List<Map> works;
    private OnItemClickListener itemClickListener;
    private DisplayImageOptions imageOptions;

    public KidWorksAdapter(Context context, List<Map> works, OnItemClickListener listener) {
        this.context = context;
        this.works = works;
        this.itemClickListener = listener;
        // A default_photo placeholder is shown while loading, for an empty URI and on failure.
        // RGB_565 drops alpha and uses half the memory of ARGB_8888, and a corner radius of 0
        // keeps the corners square.
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.default_photo).showImageForEmptyUri(R.mipmap.default_photo).showImageOnFail(R.mipmap.default_photo)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(0)).build();
    }

    @Override
    public WorkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false gives the cell its grid layout params;
        // the RecyclerView attaches it itself.
        return new WorkViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.kid_works_grid_item, parent, false));
    }

    @Override
    public void onBindViewHolder(WorkViewHolder holder, int position) {
        Map work = works.get(position);
        // Loads the thumbnail name derived from CoverPhoto rather than the full-size photo.
        imageLoader.displayImage("" + ThumbnailNameUtil.appendSltSuffix(MapUtil.getStringOrEmpty(work, "CoverPhoto")),
                holder.coverImage, imageOptions);
        // 未读的作品显示时钟
        holder.clockIcon.setVisibility("0".equals(MapUtil.getStringOrEmpty(work, "isread")) ? View.VISIBLE : View.GONE);
        // A percent sign not followed by two hex digits is escaped to %25 first, because
        // URLDecoder throws on it. For example, "50%off" becomes "50%25off" and decodes back to
        // "50%off". URLDecoder also turns a plus sign into a space.
        String title = MapUtil.getStringOrEmpty(work, "Title").replaceAll("%(?![0-9a-fA-F]{2})", "%25");
        try {
            title = URLDecoder.decode(title, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Only thrown for an unknown charset name; the undecoded title is then shown.
            e.printStackTrace();
        }
        holder.coverText.setText(title);
        holder.nameText.setText(MapUtil.getStringOrEmpty(work, "Poster"));
        // Keeps the first ten characters, e.g. the date part of "yyyy-MM-dd HH:mm:ss". AddTime
        // must have at least ten characters, or substring throws StringIndexOutOfBoundsException.
        holder.timeText.setText(MapUtil.getStringOrEmpty(work, "AddTime").substring(0, 10));
    }

    @Override
    public int getItemCount() {
        return works.size();
    }

    public class WorkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView coverImage;
        ImageView clockIcon;
        TextView coverText;
        TextView nameText;
        TextView timeText;

        public WorkViewHolder(View view) {
            super(view);
            coverImage = (ImageView) view.findViewById(R.id.iv_kid_work_cover);
            clockIcon = (ImageView) view.findViewById(R.id.iv_kid_work_clock);
            coverText = (TextView) view.findViewById(R.id.tv_kid_work_cover);
            nameText = (TextView) view.findViewById(R.id.tv_kid_work_name);
            timeText = (TextView) view.findViewById(R.id.tv_kid_work_time);
            // The whole cell is the click target, not a single child view.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The list counts its pull-down header as position 0, so the first work is position 1.
            itemClickListener.onItemClick(v, getAdapterPosition() + 1);
        }
    }
}
