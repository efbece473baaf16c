/*
 * Shows one kid's video album as a paged list. Each page comes from a KidPictureRequest with media
 * type 2. onCreate reads stored identifiers, HashToken values and the kid's id and name. After
 * that, onActivityCreated, onResume, pull-to-refresh and load-more each set pageNo and then call
 * loadVideoList. Its callback merges the page into galleryList, passes it to GalleryAdapter, and
 * switches between the list and an empty view inflated once from a ViewStub. Each row shows up to
 * eight cover thumbnails that open VideoPlayActivity; rows with more than eight entries also get a
 * count button that opens KidGalleryDetailActivity.
 */
package com.zalveno.ztteacher.fragment.babyalbum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.fragment.BaseTitleFragment;
import com.zalveno.ztteacher.fragment.babyalbum.ui.KidGalleryDetailActivity;
import com.zalveno.ztteacher.fragment.babyalbum.ui.VideoPlayActivity;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.model.ThumbnailNameUtil;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.KidPictureRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.StringUtils2;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class BabyAlbumVideoFragment extends BaseTitleFragment implements XListView.XListViewListener {

    /**
     * Returned by getPageName as this screen's page name.
     */
    private static final String TAG = "VideoFragment";
    /**
     * Holds the object that getInstance hands out. Nothing in this class resets it, so fields such
     * as galleryList and pageNo stay on that one object between uses.
     */
    private static BabyAlbumVideoFragment instance;
    /**
     * Built in onViewCreated and used by the response callback, so a load needs onViewCreated to
     * have run first; onActivityCreated comes after it.
     */
    GalleryAdapter adapter;
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Rows of every page loaded so far, in the order the server sent them. A page-1 response
     * replaces the contents and later pages append.
     */
    private ArrayList<Map> galleryList = new ArrayList<>();
    /**
     * Sent with every request as the page length.
     */
    private int pageSize = 10;
    /**
     * One-based page index. onLoadMore raises it before the request and the error path lowers it
     * again, so it always names the page being requested or last received.
     */
    private int pageNo = 1;
    /**
     * userId, schoolId and mobileSerialNumber come from preferences in onCreate; the three
     * HashToken values come from onCreate as well. All six go into every request unchanged.
     */
    private String userId;
    private String schoolId;
    private String mobileSerialNumber;
    private String appType;
    private String appKey;
    private String timeSpan;

    /**
     * Taken from the "kidid" argument. It is sent in each request and passed to the detail screen.
     */
    private int kidId;
    private String kidName;

    private XListView listView;


    private DisplayImageOptions imageOptions;
    /**
     * Sent to the server to select this media type. The detail intent sends the same value 2 as
     * "picType".
     */
    private int mediaType = 2;
    /**
     * Sent as the "from" extra to both the player and the detail screen.
     */
    private String from = "video";
    /**
     * Found in each new view. It is inflated at most once, by showEmptyView or hideEmptyView, and
     * the result is kept in emptyView.
     */
    private ViewStub emptyViewStub;
    private View emptyView;

    /**
     * This hands out one shared fragment, and onCreate reads the arguments of the fragment being
     * created.
     */
    public static Fragment getInstance() {
        if (instance == null) {
            synchronized (BabyAlbumVideoFragment.class) {
                if (instance == null) {
                    instance = new BabyAlbumVideoFragment();
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // preferences comes from BaseTitleFragment. A missing key gives an empty string, which is
        // then sent as is.
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        // The token values are computed once per onCreate, so every page request from this
        // instance sends the same timeSpan.
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();


        // Arguments are read from this fragment's own arguments. With no
        // arguments, kidId stays 0 and kidName stays null, and both values go into the request and
        // into the detail-screen extras.
        Bundle arguments = getArguments();
        if (arguments != null) {
            kidId = arguments.getInt("kidid");
            kidName = arguments.getString("name");
        }

        // The same default photo covers loading, an empty URI and a failure. Thumbnails are cached
        // in memory and on disk, and RGB_565 stores 2 bytes per pixel instead of 4. Corner radius
        // 0 keeps the corners square.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_photo)
                .showImageForEmptyUri(R.mipmap.default_photo)
                .showImageOnFail(R.mipmap.default_photo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0)).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceStage) {
        // The row list inside this layout is lv_kid_gallery_photo, which onViewCreated looks up.
        View view = inflater.inflate(R.layout.fragment_photo, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (XListView) view.findViewById(R.id.lv_kid_gallery_photo);
        // Pull-to-refresh is on from the start. Load-more stays off until a page comes back with
        // rows.
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
        listView.setPullLoadEnable(false);
        // activity is the host supplied by BaseTitleFragment.
        adapter = new GalleryAdapter(activity);
        listView.setAdapter(adapter);

        emptyViewStub = (ViewStub) view.findViewById(R.id.emptyView);
        emptyView = null; // the shared fragment's view is new: the empty view comes from its own stub
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First load for the current pageNo, once the view and adapter exist.
        loadVideoList();
    }

    @Override
    public String getPageName() {
        return TAG;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This reloads from page 1, as pull-to-refresh does. On first display, onActivityCreated
        // and onResume both run, so two requests go out for the same page.
        pageNo = 1;
        loadVideoList();
    }

    /**
     * Sends one request for the current pageNo, so callers must set pageNo first. All list,
     * adapter and empty-view updates happen in the callback, and the callback reads pageNo when
     * the response arrives, not when the request was made.
     */
    private void loadVideoList() {
        new RequestTask(activity,
                new KidPictureRequest(userId, schoolId, appType, pageNo ,pageSize, appKey, timeSpan, kidId, mediaType, mobileSerialNumber),
                new HttpRequestThread.ResultCallback<String>() {
                    @Override
                    public void accept(String s) {
                        // The body is parsed into a plain Map. "status" is read before checkStatus
                        // so that the "-11" branch can compare it.
                        Map map = JsonUtils.fromJsonWithClassDefault(s, Map.class);
                        String status = MapUtil.getStringOrEmpty(map, "status");
                        try {
                            if (HttpApi.checkStatus(map)) {
                                // The "data" element is cast to a list. If it has another type,
                                // the cast throws and the catch below ends this handling.
                                List<Map> maps = MapUtil.normalizeList((List<Object>) map.get("data"));
                                // Page 1 replaces the accumulated rows, so a refresh does not
                                // duplicate them. Any later page is appended behind what is
                                // already loaded.
                                if (maps.size() > 0) {
                                    if (pageNo == 1) {
                                        galleryList.clear();
                                        galleryList.addAll(maps);
                                    } else {
                                        galleryList.addAll(maps);
                                    }
                                    // Load-more turns on after each non-empty page and off after
                                    // an empty one. If pages 1 to 3 return 10, 10 and 3 rows, it
                                    // stays on after page 3 and turns off only when page 4 comes
                                    // back empty.
                                    listView.setPullLoadEnable(true);
                                    listView.setPullRefreshEnable(true);

                                    // The adapter gets the full accumulated list, not only the new
                                    // page.
                                    adapter.setItems(galleryList);
                                    hideEmptyView();

                                } else {
                                    // On an empty page 1 the message is shown and galleryList is
                                    // cleared. setItems is not called in this branch.
                                    showEmptyView();
                                    if (pageNo == 1) {
                                        galleryList.clear();
                                    }
                                    listView.setPullLoadEnable(false);
                                }

                                // Page 1 invalidates the adapter and ends the pull-to-refresh
                                // indicator. Later pages notify a change and end the load-more
                                // indicator.
                                if (pageNo == 1) {
                                    adapter.notifyDataSetInvalidated();
                                    listView.stopRefresh();
                                } else {
                                    adapter.notifyDataSetChanged();
                                    listView.stopLoadMore();
                                    hideEmptyView();
                                }
                                // The current time is shown as the list's last refresh time after
                                // each successful response.
                                String time = DateUtil.getNowDateTime();
                                listView.setRefreshTime(time);
                            } else if ("-11".equals(status)) {
                                // Status "-11" goes to ActivityNavigator.showLoginElsewhereDialog
                                // with the whole parsed response.
                                ActivityNavigator.showLoginElsewhereDialog(activity, map);
                            } else {
                                // Failure for any other status. The matching indicator is stopped
                                // for the page that was requested.
                                ToastUtils.showLong(activity, "获取宝贝相册视频列表失败");
                                if (pageNo == 1) {
                                    listView.stopRefresh();
                                } else {
                                    listView.stopLoadMore();
                                    // Undoes the increment from onLoadMore so the next load-more
                                    // asks for the same page. If page 3 fails, pageNo goes back to
                                    // 2 and the next load-more requests 3 again.
                                    pageNo--;
                                }
                            }
                        } catch (Exception e) {
                            // Any exception while the response is handled, such as a failed cast,
                            // is printed. The rest of the handler is skipped, including the
                            // indicator calls.
                            e.printStackTrace();
                        }
                    }
                }, true
        ).start();
    }

    @Override
    public void onRefresh() {
        // Restarts from the first page. The response then replaces galleryList instead of
        // appending.
        pageNo = 1;
        loadVideoList();

    }

    @Override
    public void onLoadMore() {
        // Moves to the next page before the request. The error branch in loadVideoList steps it
        // back.
        pageNo++;
        loadVideoList();
    }

    private void showEmptyView() {
        // A ViewStub can be inflated only once, so the inflated view is cached in emptyView and
        // the message text is set each time the view is shown.
        if (emptyView == null) {
            emptyView = emptyViewStub.inflate();
        }
        TextView emptyText = (TextView) emptyView.findViewById(R.id.empty_text);
        emptyText.setText("当前宝贝相册没有视频！");
        emptyView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    /**
     * Inflates the stub even when it is only hiding the view, so emptyView exists from then on and
     * the stub is never inflated twice.
     */
    private void hideEmptyView() {
        if (emptyView == null) {
            emptyView = emptyViewStub.inflate();
        }
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds each row from the Map at its position. items and inflater come from MapListAdapter,
     * and every listener reads the row's current Map from items when it is tapped.
     */
    class GalleryAdapter extends MapListAdapter {

        public GalleryAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A fresh row is inflated on every call and convertView is not reused. Every row
            // therefore starts with the layout's own visibilities and no click listeners.
            convertView = inflater.inflate(R.layout.kid_gallery_list_item, null);
            GalleryViewHolder holder = new GalleryViewHolder();
            holder.time = (TextView) convertView.findViewById(R.id.kid_gallery_time);
            // Each clickable view is tagged with its row position. Each listener reads that tag
            // and unboxes it to int to find its row's Map.
            holder.time.setTag(position);
            holder.kidAge = (TextView) convertView.findViewById(R.id.kid_gallery_kid_age);
            holder.kidAge.setTag(position);
            holder.container = (RelativeLayout) convertView.findViewById(R.id.rl_kid_gallery);

            holder.item1 = (ImageView) convertView.findViewById(R.id.kid_gallery_item_g1);
            holder.item1.setTag(position);
            holder.item2 = (ImageView) convertView.findViewById(R.id.kid_gallery_item_g2);
            holder.item2.setTag(position);
            holder.item3 = (ImageView) convertView.findViewById(R.id.kid_gallery_item_g3);
            holder.item3.setTag(position);
            holder.item4 = (ImageView) convertView.findViewById(R.id.kid_gallery_item_g4);
            holder.item4.setTag(position);
            holder.item5 = (ImageView) convertView.findViewById(R.id.kid_gallery_item_g5);
            holder.item5.setTag(position);
            holder.item6 = (ImageView) convertView.findViewById(R.id.kid_gallery_item_g6);
            holder.item6.setTag(position);
            holder.item7 = (ImageView) convertView.findViewById(R.id.kid_gallery_item_g7);
            holder.item7.setTag(position);
            holder.item8 = (ImageView) convertView.findViewById(R.id.kid_gallery_item_g8);
            holder.item8.setTag(position);
            holder.moreButton = (Button) convertView.findViewById(R.id.kid_gallery_item_btn);
            holder.moreButton.setTag(position);


            // The holder is stored on the row and read back at once, so viewHolder is the holder
            // just built.
            convertView.setTag(holder);
            final GalleryViewHolder viewHolder = (GalleryViewHolder) convertView.getTag();

            // Keeps the eight cover views in order, so entry i of picList is drawn into
            // imageViewList.get(i).
            final List<ImageView> imageViewList = new ArrayList<>();
            imageViewList.add(viewHolder.item1);
            imageViewList.add(viewHolder.item2);
            imageViewList.add(viewHolder.item3);
            imageViewList.add(viewHolder.item4);
            imageViewList.add(viewHolder.item5);
            imageViewList.add(viewHolder.item6);
            imageViewList.add(viewHolder.item7);
            imageViewList.add(viewHolder.item8);

            // The "Title" value is shown in the view named time.
            String title = MapUtil.getStringOrEmpty(items.get(position), "Title");
            viewHolder.time.setText(title);
            String timeYear = MapUtil.getStringOrEmpty(items.get(position), "timeYear");
            String timeMonth = MapUtil.getStringOrEmpty(items.get(position), "timeMonth");
            // With timeYear "2" and timeMonth "5" this shows 宝宝2岁5个月. Both values are joined as
            // strings, with no number handling.
            viewHolder.kidAge.setText("宝宝" + timeYear + "岁" + timeMonth + "个月");
            // A row without "picList" keeps the container visibility from the layout, and none of
            // the listeners below are attached.
            if (items.get(position).containsKey("picList")) {
                List<Map> imageList = (List<Map>) items.get(position).get("picList");
                if (imageList.size() > 0) {
                    viewHolder.container.setVisibility(View.VISIBLE);
                    // At most eight covers fit; with more, the button shows the total count
                    if (imageList.size() < 9) {
                        for (int i = 0; i < imageList.size(); i++) {
                            String imgUrl = MapUtil.getStringOrEmpty(imageList.get(i), "coverPhotoUrl");
                            // The loader gets the cover URL with ThumbnailNameUtil.appendSltSuffix
                            // applied. The click listeners pass the unmodified coverPhotoUrl.
                            String picUrl = ThumbnailNameUtil.appendSltSuffix(imgUrl);
                            imageLoader.displayImage("" + picUrl, imageViewList.get(i), imageOptions);
                            imageViewList.get(i).setVisibility(View.VISIBLE);
                        }
                    } else {
                        for (int i = 0; i < 8; i++) {
                            String imgUrl = MapUtil.getStringOrEmpty(imageList.get(i), "coverPhotoUrl");
                            String picUrl = ThumbnailNameUtil.appendSltSuffix(imgUrl);
                            imageLoader.displayImage("" + picUrl, imageViewList.get(i), imageOptions);
                            imageViewList.get(i).setVisibility(View.VISIBLE);
                        }
                        viewHolder.moreButton.setVisibility(View.VISIBLE);
                        viewHolder.moreButton.setText("+" + imageList.size());
                    }
                    // item1 to item7 get listeners whenever picList is non-empty. Each listener
                    // reads the fixed index of its view, 0 to 6, from the row's current picList.
                    viewHolder.item1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int position = (int) view.getTag();
                            List<Map> maps = (List<Map>) items.get(position).get("picList");

                            // The entry's "picUrl" becomes the intent data URI. "coverPhotoUrl"
                            // goes in the "url" extra, and "ID" goes in the "id" extra after
                            // StringUtils2.stripDecimal.
                            String url = MapUtil.getStringOrEmpty(maps.get(0), "picUrl");
                            String id = MapUtil.getStringOrEmpty(maps.get(0), "ID");
                            id = StringUtils2.stripDecimal(id);
                            String coverPhotoUrl = MapUtil.getStringOrEmpty(maps.get(0), "coverPhotoUrl");
                            Intent intent = new Intent(activity, VideoPlayActivity.class);
                            intent.putExtra("from", from);
                            intent.putExtra("url", coverPhotoUrl);
                            intent.putExtra("id", id);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }
                    });
                    viewHolder.item2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int position = (int) view.getTag();
                            List<Map> maps = (List<Map>) items.get(position).get("picList");
                            String url = MapUtil.getStringOrEmpty(maps.get(1), "picUrl");
                            String id = MapUtil.getStringOrEmpty(maps.get(1), "ID");
                            id = StringUtils2.stripDecimal(id);
                            String coverPhotoUrl = MapUtil.getStringOrEmpty(maps.get(1), "coverPhotoUrl");
                            Intent intent = new Intent(activity, VideoPlayActivity.class);
                            intent.putExtra("from", from);
                            intent.putExtra("url", coverPhotoUrl);
                            intent.putExtra("id", id);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }
                    });
                    viewHolder.item3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int position = (int) view.getTag();
                            List<Map> maps = (List<Map>) items.get(position).get("picList");
                            String url = MapUtil.getStringOrEmpty(maps.get(2), "picUrl");
                            String id = MapUtil.getStringOrEmpty(maps.get(2), "ID");
                            id = StringUtils2.stripDecimal(id);
                            String coverPhotoUrl = MapUtil.getStringOrEmpty(maps.get(2), "coverPhotoUrl");
                            Intent intent = new Intent(activity, VideoPlayActivity.class);
                            intent.putExtra("from", from);
                            intent.putExtra("url", coverPhotoUrl);
                            intent.putExtra("id", id);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }
                    });
                    viewHolder.item4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int position = (int) view.getTag();
                            List<Map> maps = (List<Map>) items.get(position).get("picList");
                            String url = MapUtil.getStringOrEmpty(maps.get(3), "picUrl");
                            String id = MapUtil.getStringOrEmpty(maps.get(3), "ID");
                            id = StringUtils2.stripDecimal(id);
                            String coverPhotoUrl = MapUtil.getStringOrEmpty(maps.get(3), "coverPhotoUrl");
                            Intent intent = new Intent(activity, VideoPlayActivity.class);
                            intent.putExtra("from", from);
                            intent.putExtra("url", coverPhotoUrl);
                            intent.putExtra("id", id);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }
                    });
                    viewHolder.item5.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int position = (int) view.getTag();
                            List<Map> maps = (List<Map>) items.get(position).get("picList");
                            String url = MapUtil.getStringOrEmpty(maps.get(4), "picUrl");
                            String id = MapUtil.getStringOrEmpty(maps.get(4), "ID");
                            id = StringUtils2.stripDecimal(id);
                            String coverPhotoUrl = MapUtil.getStringOrEmpty(maps.get(4), "coverPhotoUrl");
                            Intent intent = new Intent(activity, VideoPlayActivity.class);
                            intent.putExtra("from", from);
                            intent.putExtra("url", coverPhotoUrl);
                            intent.putExtra("id", id);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }
                    });
                    viewHolder.item6.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int position = (int) view.getTag();
                            List<Map> maps = (List<Map>) items.get(position).get("picList");
                            String url = MapUtil.getStringOrEmpty(maps.get(5), "picUrl");
                            String id = MapUtil.getStringOrEmpty(maps.get(5), "ID");
                            id = StringUtils2.stripDecimal(id);
                            String coverPhotoUrl = MapUtil.getStringOrEmpty(maps.get(5), "coverPhotoUrl");
                            Intent intent = new Intent(activity, VideoPlayActivity.class);
                            intent.putExtra("from", from);
                            intent.putExtra("url", coverPhotoUrl);
                            intent.putExtra("id", id);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }
                    });
                    viewHolder.item7.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int position = (int) view.getTag();
                            List<Map> maps = (List<Map>) items.get(position).get("picList");
                            String url = MapUtil.getStringOrEmpty(maps.get(6), "picUrl");
                            String id = MapUtil.getStringOrEmpty(maps.get(6), "ID");
                            id = StringUtils2.stripDecimal(id);
                            String coverPhotoUrl = MapUtil.getStringOrEmpty(maps.get(6), "coverPhotoUrl");
                            Intent intent = new Intent(activity, VideoPlayActivity.class);
                            intent.putExtra("from", from);
                            intent.putExtra("url", coverPhotoUrl);
                            intent.putExtra("id", id);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }
                    });

                    if (viewHolder.moreButton.getVisibility() == View.VISIBLE) {
                        viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                int position = (int) view.getTag();
                                // The album id comes from the row's own "ID", not from a picList
                                // entry. Integer.parseInt throws NumberFormatException if the
                                // stripped text is not a plain integer.
                                String id = MapUtil.getStringOrEmpty(items.get(position), "ID");
                                int i = Integer.parseInt(StringUtils2.stripDecimal(id));
                                Intent intent = new Intent(activity, KidGalleryDetailActivity.class);
                                intent.putExtra("from", from);
                                // The detail screen receives the same kid id and name that this
                                // fragment got through its arguments.
                                intent.putExtra("kidid", kidId);
                                intent.putExtra("name", kidName);
                                intent.putExtra("galleryid", i);
                                // picType 2 mirrors the mediaType sent in the list request.
                                intent.putExtra("picType", 2);
                                startActivity(intent);
                            }
                        });

                        // The title and age views repeat the count button's navigation, so tapping
                        // the header also opens the full album.
                        viewHolder.time.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                int position = (int) view.getTag();
                                String id = MapUtil.getStringOrEmpty(items.get(position), "ID");
                                int i = Integer.parseInt(StringUtils2.stripDecimal(id));
                                Intent intent = new Intent(activity, KidGalleryDetailActivity.class);
                                intent.putExtra("from", from);
                                intent.putExtra("kidid", kidId);
                                intent.putExtra("name", kidName);
                                intent.putExtra("galleryid", i);
                                intent.putExtra("picType", 2);
                                startActivity(intent);
                            }
                        });
                        viewHolder.kidAge.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                int position = (int) view.getTag();
                                String id = MapUtil.getStringOrEmpty(items.get(position), "ID");
                                int i = Integer.parseInt(StringUtils2.stripDecimal(id));
                                Intent intent = new Intent(activity, KidGalleryDetailActivity.class);
                                intent.putExtra("from", from);
                                intent.putExtra("kidid", kidId);
                                intent.putExtra("name", kidName);
                                intent.putExtra("galleryid", i);
                                intent.putExtra("picType", 2);
                                startActivity(intent);
                            }
                        });

                    } else {
                        // Without the count button, the eighth cover plays entry 7 like the other
                        // covers.
                        viewHolder.item8.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                int position = (int) view.getTag();
                                List<Map> maps = (List<Map>) items.get(position).get("picList");
                                String url = MapUtil.getStringOrEmpty(maps.get(7), "picUrl");
                                String id = MapUtil.getStringOrEmpty(maps.get(7), "ID");
                                id = StringUtils2.stripDecimal(id);
                                String coverPhotoUrl = MapUtil.getStringOrEmpty(maps.get(7), "coverPhotoUrl");
                                Intent intent = new Intent(activity, VideoPlayActivity.class);
                                intent.putExtra("from", from);
                                intent.putExtra("url", coverPhotoUrl);
                                intent.putExtra("id", id);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                            }
                        });
                    }

                } else {
                    // An empty picList hides the whole cover area for that row.
                    viewHolder.container.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }

    /**
     * Holds the views of one row. A new holder is built on every getView call and is never taken
     * from a recycled row.
     */
    class GalleryViewHolder {
        TextView time;
        TextView kidAge;
        RelativeLayout container;
        ImageView item1;
        ImageView item2;
        ImageView item3;
        ImageView item4;
        ImageView item5;
        ImageView item6;
        ImageView item7;
        ImageView item8;
        Button moreButton;
    }

}
