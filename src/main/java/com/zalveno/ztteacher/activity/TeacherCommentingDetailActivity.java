/*
 * Shows one kid's teacher comment for the date being browsed in TeacherCommentingActivity. start()
 * packs the kid's map into the intent. onCreate runs initData, which reads credentials and that
 * map and issues the detail request, then initView, which binds the views and loads the head
 * photo. The request callback fills in the source, time and URL-decoded content and, when parents
 * have read the comment, a grid of those readers.
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.ParentGridAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.KidDateRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.CircleImageView;
import com.zalveno.ztteacher.view.ParentGridView;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bumptech.glide.Glide;

/**教师点评详情*/
public class TeacherCommentingDetailActivity extends CommonActivity {
    private String userId, kidId, schoolId, appType;
    private String appKey, timeSpan;
    private String kidName, kidPhoto, mobileSerialNumber;
    private TextView nameView, fromView, timeView, contentView;// 宝贝姓名,来源，时间，内容，
    private LinearLayout gridContainer;
    private TextView readLabel;
    private GridView readersGrid;//已阅读家长列表
    private CircleImageView kidHeadView;// 点评宝贝头像
    private ParentGridAdapter readerAdapter;
    private Map commentItem;
    private Map commentDetail;
    /**
     * Starts empty and is replaced by the response list; the grid is shown only when the list is
     * non-empty.
     */
    private List<Map> readers = new ArrayList<Map>();
    protected ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    /**
     * Copied when the instance is created, so later date steps on the list screen don't change the
     * date this screen requests.
     */
    private String currentDate = TeacherCommentingActivity.currentDate;

    {
        // Instance initializer: takes the shared ImageLoader singleton before any lifecycle method
        // runs.
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_commenting_detail);
        initData();
        initView();

        // head_man is shown while loading, for an empty URI and on failure; images are cached in
        // memory and on disk, decoded as RGB_565, with a rounded displayer of radius 0.
        displayOptions = (new DisplayImageOptions.Builder())
                .showImageOnLoading(R.mipmap.head_man).showImageForEmptyUri(R.mipmap.head_man)
                .showImageOnFail(R.mipmap.head_man).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(0)).build();
    }

    @Override
    public void initData() {
        super.initData();
        // 获取登录返回的数据缓存
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber,"");
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
        // 属于哪一个班 哪个学生 哪一天 来宝贝点评列表中取出这个点评
        commentItem = (Map) getIntent().getSerializableExtra("data");
        kidId = MapUtil.getStringOrEmpty(commentItem, "kidID");
        kidName = MapUtil.getStringOrEmpty(commentItem, "kidName");
        kidPhoto = MapUtil.getStringOrEmpty(commentItem, "kidPhoto");
        loadCommentDetail(currentDate);

    }

    /**
     * The map must be Serializable at runtime, otherwise the cast throws ClassCastException before
     * the activity starts.
     */
    public static void start(Context context, Map data) {
        Intent intent = new Intent(context,
                TeacherCommentingDetailActivity.class);
        intent.putExtra("data", (Serializable) data);
        context.startActivity(intent);
    }

    @Override
    public void initView() {
        super.initView();
        // 顶部标题
        setTitleBackOnly(getResources().getString(
                R.string.home_ReviewsDetails));
        // 铺设数据
        kidHeadView = (CircleImageView) findViewById(R.id.iv_kid_head);
        // Glide shows head_man while loading and when the photo fails to load.
        Glide.with(activity).load(kidPhoto)
                .placeholder(R.mipmap.head_man).error(R.mipmap.head_man)
                .into(kidHeadView);

        nameView = (TextView) findViewById(R.id.tv_kid_name);
        nameView.setText(kidName);
        fromView = (TextView) findViewById(R.id.tv_teacher_commenting_from);
        timeView = (TextView) findViewById(R.id.tv_teacher_commenting_time);
        contentView = (TextView) findViewById(R.id.tv_teacher_commenting_content);
        gridContainer = (LinearLayout) findViewById(R.id.ll_parent_gridview);
        readLabel = (TextView) findViewById(R.id.tv_isread);
        readersGrid = (ParentGridView) findViewById(R.id.parent_gridview);

        initEvents();

    }

    @Override
    public void initEvents() {
        super.initEvents();
    }

    /**
     * 获取教师点评详情
     */
    private void loadCommentDetail(String date) {
        // The request is keyed by user, kid, school and date; the trailing true is passed to
        // RequestTask as given.
        new RequestTask(activity, new KidDateRequest(userId, kidId,
                schoolId, date, appType, appKey, timeSpan,mobileSerialNumber),
                new HttpRequestThread.ResultCallback<String>() {

                    @Override
                    public void accept(String result) {


                        Map json = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                        String status = MapUtil.getStringOrEmpty(json, "status");

                        try {
                            if (HttpApi.checkStatus(json)) {
                                commentDetail = MapUtil.normalizeMap((Map) json.get("data"));
                                fromView.setText("来源："
                                        + MapUtil.getStringOrEmpty(commentDetail, "Poster"));
                                timeView.setText(MapUtil.getStringOrEmpty(commentDetail, "AddTime"));
                                String content = MapUtil.getStringOrEmpty(commentDetail, "Content");
                                try {
                                    // Any "%" not followed by two hex digits becomes "%25" so
                                    // URLDecoder doesn't reject it; for example "100%" decodes
                                    // back to "100%", while valid %XX sequences decode as UTF-8
                                    // and "+" becomes a space.
                                    content = URLDecoder.decode(
                                            content.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),
                                            "utf-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                contentView.setText(content);
                                // 取出已阅列表
                                readers = MapUtil
                                        .normalizeList((List) commentDetail.get("readList"));
                                // With no readers, the grid container and label keep their layout
                                // visibility.
                                if (readers.size() > 0) {
                                    gridContainer.setVisibility(View.VISIBLE);
                                    readLabel.setVisibility(View.VISIBLE);
                                    // The adapter reads each reader's photo from "PhotoUrl" and
                                    // name from "readName".
                                    readerAdapter = new ParentGridAdapter(activity, readers,
                                            "PhotoUrl", "readName");
                                    readersGrid.setAdapter(readerAdapter);
                                }
                            } else if ("-11".equals(status)) {
                                ActivityNavigator.showLoginElsewhereDialog(activity, json);
                            } else {
                                ToastUtils.showLong(activity, "获取教师点评详情失败");
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, true).start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
