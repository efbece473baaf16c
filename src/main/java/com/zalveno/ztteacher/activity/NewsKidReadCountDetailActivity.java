/*
 * Shows whether the parents of one child have read a notice the teacher sent. onCreate runs
 * initData, then builds the avatar image options, then runs initView, which ends by calling
 * initEvents. initData pulls the notice map and the child map from the intent extras and extracts
 * the child's list of family rows. initView wires those rows into ReadParentAdapter, and
 * initEvents fills the header with the notice title, time, source and the child's photo, name and
 * class. Each unread row offers a reminder button that asks for confirmation and then opens an SMS
 * composer addressed to that parent.
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.dialog.ConfirmDialog;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.view.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 老师发布给指定学生（家长）的消息，消息是否已读
 */

public class NewsKidReadCountDetailActivity extends CommonActivity {

    private TextView titleView, timeView, gardenView;
    /**
     * notifyMap supplies Title, AddTime and SchoolName. readKidMap supplies PhotoUrl, Name and
     * ClassName, and also holds the per-parent rows under "readfamilyList".
     */
    private Map notifyMap, readKidMap;
    private ImageView kidPhotoView;
    private TextView kidNameView;
    private TextView kidClassView;
    private ListView parentListView;

    ReadParentAdapter readParentAdapter;
    /**
     * Replaced in initData by the normalized family list, and that same reference is handed to the
     * adapter in initView.
     */
    private List<Map> readFamilyList = new ArrayList<Map>();

    private DisplayImageOptions imageOptions;
    /**
     * The one shared loader draws both the header photo and every row's avatar with the same
     * imageOptions.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kid_news_read_count_detail);
        // Must run before initView, because initView passes readFamilyList to the adapter.
        initData();

        // head_man is shown while loading, for an empty URI and on failure. Images are cached in
        // memory and on disk, and RoundedBitmapDisplayer(0) uses a zero corner radius. The options
        // are built before initView, so they exist before any image is requested.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.head_man)
                .showImageForEmptyUri(R.mipmap.head_man)
                .showImageOnFail(R.mipmap.head_man)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();
        initView();
    }

    @Override
    public void initData() {
        super.initData();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The launching screen must put both maps as Serializable extras under the keys "map"
            // and "readkidList".
            notifyMap = (Map) extras.getSerializable("map");
            readKidMap = (Map) extras.getSerializable("readkidList");
        }

        //每个已读或未读的家长。
        readFamilyList = MapUtil.normalizeList((List) readKidMap.get("readfamilyList"));

    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly(getResources().getString(R.string.home_StudentsReadTheDetails));
        titleView = (TextView) findViewById(R.id.tv_notify_detail_title);
        timeView = (TextView) findViewById(R.id.tv_notify_detail_time);
        gardenView = (TextView) findViewById(R.id.tv_notify_detail_garden);
        kidPhotoView = (ImageView) findViewById(R.id.iv_kid_touxiang);
        kidNameView = (TextView) findViewById(R.id.tv_kid_name);
        kidClassView = (TextView) findViewById(R.id.tv_kid_class);
        parentListView = (ListView)findViewById(R.id.lv_noread_parent_list);

        readParentAdapter = new ReadParentAdapter(getApplicationContext());
        readParentAdapter.setItems(readFamilyList);
        parentListView.setAdapter(readParentAdapter);


        // Called last so that every view field is already found before initEvents writes text into
        // the header.
        initEvents();
    }

    @Override
    public void initEvents() {
        super.initEvents();
        String title = MapUtil.getStringOrEmpty(notifyMap, "Title");
        String str = title;
        try {
            // Any '%' that is not followed by two hex digits becomes "%25", so URLDecoder gets a
            // valid escape. For example, "50% off%2B" becomes "50%25 off%2B" and decodes to "50%
            // off+". If decoding throws, str keeps the raw title.
            str = URLDecoder.decode((title).replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        titleView.setText(str);
        timeView.setText(MapUtil.getStringOrEmpty(notifyMap, "AddTime"));
        gardenView.setText("来源："+MapUtil.getStringOrEmpty(notifyMap, "SchoolName"));

        String imgUrl = MapUtil.getStringOrEmpty(readKidMap,"PhotoUrl");
        // An empty PhotoUrl falls to the showImageForEmptyUri placeholder, head_man.
        imageLoader.displayImage(""+imgUrl, kidPhotoView, imageOptions);

        kidNameView.setText(MapUtil.getStringOrEmpty(readKidMap,"Name"));
        kidClassView.setText(MapUtil.getStringOrEmpty(readKidMap,"ClassName"));


    }

    /**
     * Caches one row's subviews in the row's tag, so findViewById runs only when a row is first
     * inflated.
     */
    class ViewHolder {
        CircleImageView photoView;
        TextView nameView;
        TextView telView;
        Button mainContactButton;
        ImageView readStateIcon;
        TextView readStateView;
        Button remindButton, noRemindButton;
    }

    class ReadParentAdapter extends MapListAdapter {

        public ReadParentAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when there is no recycled view. Otherwise the holder stored
            // in its tag is reused.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.parent_read_list_item, null);
                holder = new ViewHolder();
                holder.photoView = (CircleImageView) convertView.findViewById(R.id.iv_parent_touxiang);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_parent_name);
                holder.telView = (TextView) convertView.findViewById(R.id.tv_parent_tel);
                holder.mainContactButton = (Button) convertView.findViewById(R.id.btn_main_parent);
                holder.readStateIcon = (ImageView) convertView.findViewById(R.id.iv_read);
                holder.readStateView = (TextView) convertView.findViewById(R.id.tv_read);
                holder.remindButton = (Button) convertView.findViewById(R.id.btn_remind);
                holder.remindButton.setTag(position);
                holder.noRemindButton = (Button) convertView.findViewById(R.id.btn_no_remind);
                holder.noRemindButton.setTag(position);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Reset on every bind, because a recycled row may have shown another position. The
            // click handler reads the position from this tag and does not capture it.
            holder.remindButton.setTag(position);
            holder.noRemindButton.setTag(position);

            String imgUrl = MapUtil.getStringOrEmpty(items.get(position),"PhotoUrl");
            imageLoader.displayImage(""+imgUrl, holder.photoView, imageOptions);

            holder.nameView.setText(""+items.get(position).get("readName"));
            holder.telView.setText(""+items.get(position).get("Mobile"));

            // Only the value "1" shows the main-contact badge. Any other value hides it with GONE,
            // so it takes no space.
            if ("1".equals(MapUtil.getStringOrEmpty(items.get(position),"IsMainContact"))) {
                holder.mainContactButton.setVisibility(View.VISIBLE);
            } else {
                holder.mainContactButton.setVisibility(View.GONE);
            }

            // Only the exact value "0" is treated as unread. Any other value, including a missing
            // key that reads as an empty string, renders the row as read.
            if ("0".equals(MapUtil.getStringOrEmpty(items.get(position),"isread"))) {
                //未读
                holder.remindButton.setVisibility(View.VISIBLE);
                holder.noRemindButton.setVisibility(View.GONE);
                holder.readStateIcon.setBackgroundResource(R.mipmap.icon_weidu);
                holder.readStateView.setText("未读");
                holder.readStateView.setTextColor(getResources().getColor(R.color.red_text));
                // A new listener is attached on each bind of an unread row, replacing the one from
                // the row's previous position.
                holder.remindButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the position from the button tag set in getView, so it matches the
                        // row currently displayed.
                        final int posi = (Integer) v.getTag();
                        // The dialog is shown first and its confirm listener is attached
                        // afterwards. ok() runs only when the user confirms.
                        final ConfirmDialog sendMessageDialog = new ConfirmDialog(activity);
                        sendMessageDialog.setMessage("确定给家长" + items.get(posi).get("readName") + "发送短信?");
                        sendMessageDialog.dialog.show();
                        sendMessageDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void ok() {
                                // ACTION_SENDTO with an smsto: URI opens a messaging app with the
                                // parent's number and the body prefilled from sms_body. The user
                                // still has to send the message.
                                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri
                                        .parse("smsto:" + items.get(posi).get("Mobile")));
                                intent.putExtra("sms_body", "您的宝宝" + MapUtil.getStringOrEmpty(readKidMap, "Name")
                                        + "所在班级发布了一条新的校园内容，请您及时查看，谢谢！");
                                startActivity(intent);
                            }

                        });
                    }
                });
            } else {
                // A read row hides the remind button and shows the disabled-style no-remind
                // button. No listener is set on this branch.
                holder.noRemindButton.setVisibility(View.VISIBLE);
                holder.remindButton.setVisibility(View.GONE);
                holder.readStateIcon.setBackgroundResource(R.mipmap.icon_yidu);
                holder.readStateView.setText("已读");
                holder.readStateView.setTextColor(getResources().getColor(R.color.green_text));

            }
            return convertView;
        }
    }



}
