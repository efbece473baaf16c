/*
 * Feeds teacher records, each a Map, to a BaseAdapter-backed view such as a list or grid, with the
 * "photoUrl" value as the avatar and the "teacherName" value as the label of each cell. The host
 * view calls getCount for the size and getView per visible position; each cell is built from the
 * list entry at that position.
 */
package com.zalveno.ztteacher.fragment.news.rongcloude.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.PreferenceHelper;
import com.zalveno.ztteacher.view.CircleImageView;

import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class TeacherListAdapter extends BaseAdapter {
    protected Context context;
    private String title;
    private String subtitle;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    private PreferenceHelper prefs;
    /**
     * Held by reference from the caller, so later changes show once the host view refreshes.
     */
    private List<Map> items;

    public TeacherListAdapter(Context context, List<Map> items) {
        this.items = items;
        this.context = context;
        // A PreferenceHelper is created over the same context at construction time.
        prefs = new PreferenceHelper(this.context);
        // A failed load shows R.mipmap.head_man; images are cached in memory and on disk,
        // EXIF-rotated, and decoded as RGB_565.
        options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.mipmap.head_man)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an entry's id changes when items before it are
        // inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each call inflates a new view and ignores convertView; the null root means the layout
        // root's layout_ attributes are not applied.
        View itemView = View.inflate(context, R.layout.myinfofragment_kid_grid_item, null);

        CircleImageView avatar = (CircleImageView) itemView.findViewById(R.id.iv_parent);
        TextView name = (TextView) itemView.findViewById(R.id.tv_parent);
        String photo = MapUtil.getStringOrEmpty(items.get(position), "photoUrl");

        imageLoader.displayImage("" + photo, avatar, options);
        name.setText(MapUtil.getStringOrEmpty(items.get(position), "teacherName"));
        return itemView;
    }
}
