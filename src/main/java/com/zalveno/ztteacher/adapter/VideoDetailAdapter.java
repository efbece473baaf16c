/*
 * Lists VideoInfo entries as rows showing a thumbnail, the name and the formatted duration.
 * getView inflates a fresh row and holder on every call, ignoring convertView, and then bindViews
 * fills them from the entry at that position. replaceItems can swap the whole list, but refreshing
 * the view is left to the caller.
 */
package com.zalveno.ztteacher.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.util.FormatUtils;
import com.zalveno.ztteacher.util.MediaPathUtil;
import com.zalveno.ztteacher.util.VideoInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The suppressions cover inflating rows with a null parent and building rows without reusing
 * convertView.
 */
@SuppressLint({ "InflateParams", "ViewHolder" })
public class VideoDetailAdapter extends BaseAdapter {

    private List<VideoInfo> items = new ArrayList<VideoInfo>();
    private LayoutInflater inflater;
    private Context context;

    @Override
    public Object getItem(int position)
    {
        return getVideo(position);
    }

    public VideoDetailAdapter(Context context, List<VideoInfo> items){
        this.context =context;
        this.inflater = LayoutInflater.from(context);
        this.items =items;
    }
    
    // Swaps the backing list and returns that same list. It does not call notifyDataSetChanged, so
    // the list redraws only when the caller triggers it.
    public List<VideoInfo> replaceItems(List<VideoInfo> items){
    	this.items = items;
    	return items;
    }

    public int getCount()
    {
        return this.items.size();
    }

    // position must lie in 0..getCount()-1.
    public VideoInfo getVideo(int position)
    {
        return this.items.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = inflater.inflate(R.layout.video_detail_item, null);
        VideoHolder tagView = new VideoHolder();
        tagView.thumbnail = (ImageView)view.findViewById(R.id.image);
        tagView.titleView = (TextView)view.findViewById(R.id.name);
        tagView.timeView = (TextView)view.findViewById(R.id.time);
        view.setTag(tagView);
        bindViews(getVideo(position), (VideoHolder)view.getTag());
        return view;
    }

    private void bindViews(VideoInfo video,VideoHolder holder)
    {
        // The thumbnail is produced from the file path on every bind, since rows are never reused.
        holder.thumbnail.setImageBitmap(MediaPathUtil.getVideoThumbnail(video.getPath()));
        holder.titleView.setText(video.getName());
        holder.timeView.setText(FormatUtils.formatDuration(video.getDuration()));
    }

    protected class VideoHolder
    {
        private ImageView thumbnail;
        private TextView titleView;
        private TextView timeView;

        protected VideoHolder()
        {
        }
    }
}
