/*
 * Shows one observation note. start puts the list item's map into the intent, and onCreate reads
 * it back and builds the views. It then sends one request that names the note by the item's
 * ContentID, FromWhereID and PosterType, along with the user, school and device values kept in
 * preferences. On success, the reply's data map fills the header texts, and its Attachments list
 * feeds PhotoAdapter with one row per photo and caption. A "-11" status opens the
 * signed-in-elsewhere dialog; any other failure only shows a toast.
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ContentPosterRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.CircleImageView;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 观察记录详情：列表里点开的一条观察记录（act get_ovserve_detail），显示观察对象、观察者、日期、
 * 地点、内容，以及每张照片和它的说明。
 */
public class ObservationalNotesDetailActivity extends CommonActivity {

    /**
     * The list item passed to start. Only its three id fields are read; everything displayed comes
     * from the server reply.
     */
    private Map note;
    private CircleImageView kidPhoto;
    private TextView kidName, teacherName, time, address, content;
    private PhotoAdapter photoAdapter;

    /** Opens the note the list shows: its ContentID, FromWhereID and PosterType name it to the server. */
    public static void start(Context context, Map item) {
        Intent intent = new Intent(context, ObservationalNotesDetailActivity.class);
        // The cast throws ClassCastException if the map's class does not implement Serializable,
        // so callers must pass such a map.
        intent.putExtra("data", (Serializable) item);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_observational_notes_detail);
        note = (Map) getIntent().getSerializableExtra("data");
        // initView runs before loadNote so that the text views and photoAdapter already exist when
        // the request callback calls show.
        initView();
        loadNote();
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly(getResources().getString(R.string.home_ObservationRecords));
        kidPhoto = (CircleImageView) findViewById(R.id.iv_kid_photo);
        kidName = (TextView) findViewById(R.id.tv_kid_name);
        teacherName = (TextView) findViewById(R.id.tv_teacher_name);
        time = (TextView) findViewById(R.id.tv_time);
        address = (TextView) findViewById(R.id.tv_address);
        content = (TextView) findViewById(R.id.tv_content);
        photoAdapter = new PhotoAdapter(activity);
        ((ListView) findViewById(R.id.lv_photos)).setAdapter(photoAdapter);
    }

    private void loadNote() {
        // A single HashToken supplies the platform code, token and date stamp that this request
        // sends.
        HashToken hashToken = new HashToken();
        new RequestTask(activity, new ContentPosterRequest(preferences.getString(PreferenceKeys.userId, ""),
                preferences.getString(PreferenceKeys.schoolId, ""), hashToken.getPlatformCode(),
                MapUtil.getStringOrEmpty(note, "ContentID"), MapUtil.getStringOrEmpty(note, "FromWhereID"),
                MapUtil.getStringOrEmpty(note, "PosterType"), hashToken.getToken(), hashToken.getDateStamp(),
                preferences.getString(PreferenceKeys.mobileSerialNumber, "")),
                new HttpRequestThread.ResultCallback<String>() {
                    @Override
                    public void accept(String result) {
                        Map map = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                        // Only a reply accepted by checkStatus is treated as success, and its data
                        // map is normalized before show reads keys from it.
                        if (HttpApi.checkStatus(map)) {
                            show(MapUtil.normalizeMap((Map) map.get("data")));
                        } else if ("-11".equals(MapUtil.getStringOrEmpty(map, "status"))) {
                            ActivityNavigator.showLoginElsewhereDialog(activity, map);
                        } else {
                            ToastUtils.showLong(activity, "获取观察记录详情失败");
                        }
                    }
                }, true).start();
    }

    /**
     * Every field is read with getStringOrEmpty, so a missing key shows its label with nothing
     * after it rather than failing.
     */
    private void show(Map data) {
        imageLoader.displayImage(MapUtil.getStringOrEmpty(data, "ObserveKidPhoto"), kidPhoto, imageOptions);
        kidName.setText("观察对象 :  " + MapUtil.getStringOrEmpty(data, "ObserveKidName"));
        teacherName.setText("观察者 :  " + MapUtil.getStringOrEmpty(data, "Poster"));
        time.setText("观察日期 :  " + MapUtil.getStringOrEmpty(data, "AddTime"));
        address.setText("观察地点 :  " + MapUtil.getStringOrEmpty(data, "Address"));
        content.setText(MapUtil.getStringOrEmpty(data, "Content"));
        // notifyDataSetChanged is needed so the photo list redraws with the new attachments.
        photoAdapter.setItems(MapUtil.normalizeList((List) data.get("Attachments")));
        photoAdapter.notifyDataSetChanged();
    }

    /** One photo of the note with its caption. */
    class PhotoAdapter extends MapListAdapter {

        PhotoAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. Because each call sets both the photo and the caption, a reused
            // row never keeps the previous item's values.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.observational_notes_photo_item, parent, false);
            }
            imageLoader.displayImage(MapUtil.getStringOrEmpty(items.get(position), "attachmentUrl"),
                    (ImageView) convertView.findViewById(R.id.iv_photo), imageOptions);
            ((TextView) convertView.findViewById(R.id.tv_remark)).setText(MapUtil.getStringOrEmpty(items.get(position), "remark"));
            return convertView;
        }
    }
}
