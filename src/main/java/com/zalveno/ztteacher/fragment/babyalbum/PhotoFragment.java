/*
 * Shows one child's photo albums as a paged, pull-to-refresh list, with a title, an age line and
 * up to eight thumbnails per row. Lifecycle and pull events set pageIndex and then call
 * loadPhotoList, whose callback merges each page into galleryItems, hands it to KidGalleryAdapter
 * and switches between the list and an empty-state view. A tap on a thumbnail fills the shared
 * selectedUrls and selectedIds lists and opens ImageDetailGalleryActivity at that picture. On rows
 * with nine or more pictures, a tap on the title, age line or count button opens
 * KidGalleryDetailActivity instead. onCreate must read preferences and arguments before any
 * request, and onViewCreated must set up listView and the stub before a callback touches them.
 */
package com.zalveno.ztteacher.fragment.babyalbum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.zalveno.ztteacher.activity.ImageDetailGalleryActivity;
import com.zalveno.ztteacher.fragment.BaseTitleFragment;
import com.zalveno.ztteacher.fragment.babyalbum.ui.KidGalleryDetailActivity;
import com.zalveno.ztteacher.model.HashToken;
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
import com.zalveno.ztteacher.model.ThumbnailNameUtil;
import com.zalveno.ztteacher.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * Implements XListViewListener so that the list's pull-down and pull-up gestures call onRefresh
 * and onLoadMore.
 */
public class PhotoFragment extends BaseTitleFragment implements XListView.XListViewListener {
    private static final String TAG = "PhotoFragment";
    private XListView listView;
    KidGalleryAdapter kidGalleryAdapter;
    /**
     * The one shared instance returned by getInstance, so the arguments and fields of the first
     * fragment created carry over to every later caller.
     */
    private static PhotoFragment instance;
    private String userId;
    private String schoolId;
    private String appType;
    private String appKey;
    /**
     * The three token values are taken once in onCreate and reused for every page request,
     * including later load-more requests.
     */
    private String timeSpan;
    private DisplayImageOptions displayOptions;
    private ViewStub emptyViewStub;
    private View emptyView;
    private String mobileSerialNumber;
    /**
     * Number of rows asked for per request; it is sent unchanged on every page.
     */
    private int pageSize = 10;
    /**
     * One-based page number. It is read when a request is built and read again when its response
     * arrives, to choose between replacing and appending.
     */
    private int pageIndex = 1;
    /**
     * Sent unchanged as the photo type in every KidPictureRequest.
     */
    private int photoType = 1;
    private String kidName;
    private int kidId;
    /**
     * Appended as the last entry of selectedIds and sent as the "from" extra, so both target
     * activities receive the same source value.
     */
    private String sourceTag="photo";


    /**
     * Double-checked locking: the null test outside the lock skips synchronizing once the instance
     * exists, and the test inside it stops two threads from each creating a fragment. Every call
     * after the first returns the same object.
     */
    public static Fragment getInstance(){
        if (instance == null){
            synchronized (PhotoFragment.class){
                if (instance == null){
                    instance = new PhotoFragment();
                }
            }
        }

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // preferences comes from the base class. A missing key yields an empty string, which is
        // sent in the request as is.
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber =  preferences.getString(PreferenceKeys.mobileSerialNumber, "");

        // A new HashToken is built on each onCreate, so the platform code, token and date stamp
        // are renewed only when the fragment is created again.
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();

        // Reads this fragment's arguments. When none were set, kidId stays 0 and
        // kidName stays null, and both are sent as they are.
        Bundle arguments = getArguments();
        if (arguments != null) {
            kidId = arguments.getInt("kidid");
            kidName = arguments.getString("name");
        }


        // default_photo is shown while a thumbnail loads, when its URL is empty and when loading
        // fails. RGB_565 stores each pixel in 2 bytes instead of the 4 used by ARGB_8888. The
        // rounded displayer is given a corner radius of 0.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_photo)
                .showImageForEmptyUri(R.mipmap.default_photo)
                .showImageOnFail(R.mipmap.default_photo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_photo, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Pull-to-refresh starts on and load-more starts off; the first non-empty page turns
        // load-more on.
        listView = (XListView) view.findViewById(R.id.lv_kid_gallery_photo);
        listView.setPullRefreshEnable(true);// 设置上下拉刷新可用
        listView.setXListViewListener(this);
        listView.setPullLoadEnable(false);// 设置不在底部显示更多
        // activity is the host activity held by the base class, and it also serves as the
        // adapter's Context.
        kidGalleryAdapter = new KidGalleryAdapter(activity);
        listView.setAdapter(kidGalleryAdapter);
        emptyViewStub = (ViewStub) view.findViewById(R.id.emptyView);
        emptyView = null; // the shared fragment's view is new: the empty view comes from its own stub


    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // loadPhotoList also runs in onResume, so page 1 is requested from both places.
        loadPhotoList();
    }

    @Override
    public String getPageName() {
        return TAG;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Reloads from page 1, as pull-to-refresh does.
        pageIndex = 1;
        loadPhotoList();
    }

    /**
     * Builds a KidPictureRequest from the current fields, so the page sent is whatever pageIndex
     * holds at call time. The callback reads pageIndex again when the answer arrives.
     */
    private void loadPhotoList() {
        new RequestTask(activity, new KidPictureRequest(userId, schoolId, appType,
                pageIndex,
                pageSize, appKey, timeSpan,kidId, photoType,mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {

            @Override
            public void accept(String o) {
                // Parses the response into a Map. status is read before checkStatus so that the
                // failure branches can test it.
                Map map = JsonUtils.fromJsonWithClassDefault(o, Map.class);
                String status = MapUtil.getStringOrEmpty(map, "status");
                try {
                    if (HttpApi.checkStatus(map)) {
                        // normalizeList is applied to the "data" entry before its size is read.
                        List<Map> list = MapUtil.normalizeList((List) map.get("data"));
                        if (list.size() > 0) {
                            // Page 1 replaces the list and later pages append to it. For example,
                            // two full pages of 10 leave 20 items in galleryItems.
                            if (pageIndex == 1) {
                                galleryItems.clear();
                                galleryItems.addAll(list);
                            } else {
                                galleryItems.addAll(list);
                            }
                            // A non-empty page turns load-more on, so the user can then pull for
                            // the next page.
                            listView.setPullLoadEnable(true);
                            listView.setPullRefreshEnable(true);
                            kidGalleryAdapter.setItems(galleryItems);
                            showListView();
                        } else {
                            // An empty page shows the empty view and turns load-more off. If
                            // pageIndex is above 1, the branch below then calls showListView, so
                            // the rows already loaded stay visible. For example, an empty page 3
                            // leaves pages 1 and 2 on screen, with pageIndex still at 3.
                            showEmptyView();
                            if (pageIndex == 1) {
                                galleryItems.clear();
                            }
                            listView.setPullLoadEnable(false);
                        }
                        // Page 1 invalidates the adapter and ends the pull-down indicator; later
                        // pages notify a change and end the pull-up indicator.
                        if (pageIndex == 1) {
                            kidGalleryAdapter.notifyDataSetInvalidated();
                            listView.stopRefresh();
                        } else {
                            kidGalleryAdapter.notifyDataSetChanged();
                            listView.stopLoadMore();
                            showListView();
                        }
                        // The refresh time is updated only after a response whose status check
                        // passes.
                        String refreshTime = DateUtil.getNowDateTime();
                        listView.setRefreshTime(refreshTime);
                    } else if ("-11".equals(status)) {
                        stopLoading();
                        ActivityNavigator.showLoginElsewhereDialog(activity, map);
                    } else {
                        // Any other failed status ends the loading indicator the same way and
                        // shows a fixed long toast.
                        stopLoading();
                        ToastUtils.showLong(activity, "获取宝贝相册列表失败");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, true).start();
    }

    @Override
    public void onRefresh() {
        // A refresh always asks for page 1, which replaces galleryItems when a non-empty answer
        // arrives.
        pageIndex = 1;
        loadPhotoList();
    }

    @Override
    public void onLoadMore() {
        // The page number goes up before the request. If the request fails, stopLoading takes it
        // back. For example, 2 becomes 3, and a failure returns it to 2, so the next pull asks for
        // page 3 again.
        pageIndex++;
        loadPhotoList();
    }

    /**
     * Ends the indicator that matches the current request: the pull-down one for page 1, the
     * pull-up one for later pages. Only in the second case is pageIndex rolled back.
     */
    private void stopLoading() {
        if (pageIndex == 1) {
            listView.stopRefresh();
        } else {
            listView.stopLoadMore();
            pageIndex--;
        }
    }

    /**
     * A ViewStub can be inflated only once, so the inflated view is kept in emptyView and reused
     * on later calls; the message text is set each time the view is shown.
     */
    private void showEmptyView() {
        if (emptyView == null) {
            emptyView = emptyViewStub.inflate();
        }
        TextView emptyText = (TextView) emptyView.findViewById(R.id.empty_text);
        emptyText.setText("当前宝贝相册没有照片！");
        emptyView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    /**
     * Inflates the stub here too, so that emptyView is set even when the list is shown before any
     * empty page. This keeps later calls from inflating the stub a second time.
     */
    private void showListView() {
        if (emptyView == null) {
            emptyView = emptyViewStub.inflate();
        }
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // On destroy, the list is made visible again and the empty view is hidden.
        showListView();
    }

    /**
     * All rows loaded so far, across pages. The fetch callback fills it and then passes it to the
     * adapter with setItems.
     */
    private ArrayList<Map> galleryItems = new ArrayList<>();

    /**
     * Each row is a Map from the response with keys such as Title, timeYear, timeMonth, picList,
     * ID and KidID. items and inflater come from MapListAdapter.
     */
    class KidGalleryAdapter extends MapListAdapter {
        public KidGalleryAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            GalleryItemHolder holder = null;
            if(convertView == null) {
                // The row is inflated with no parent, and its holder is stored in the view's tag
                // so that reused views skip the findViewById calls.
                convertView = inflater.inflate(R.layout.kid_gallery_list_item, null);
                holder = new GalleryItemHolder();
                holder.title = (TextView) convertView.findViewById(R.id.kid_gallery_time);
                holder.title.setTag(position);
                holder.ageText = (TextView) convertView.findViewById(R.id.kid_gallery_kid_age);
                holder.ageText.setTag(position);

                holder.photoRow = (RelativeLayout) convertView.findViewById(R.id.rl_kid_gallery);
                holder.photo1 = (ImageView) convertView.findViewById(R.id.kid_gallery_item_g1);
                holder.photo1.setTag(position);
                holder.photo2 = (ImageView) convertView.findViewById(R.id.kid_gallery_item_g2);
                holder.photo2.setTag(position);
                holder.photo3 = (ImageView) convertView.findViewById(R.id.kid_gallery_item_g3);
                holder.photo3.setTag(position);
                holder.photo4 = (ImageView) convertView.findViewById(R.id.kid_gallery_item_g4);
                holder.photo4.setTag(position);
                holder.photo5 = (ImageView) convertView.findViewById(R.id.kid_gallery_item_g5);
                holder.photo5.setTag(position);
                holder.photo6 = (ImageView) convertView.findViewById(R.id.kid_gallery_item_g6);
                holder.photo6.setTag(position);
                holder.photo7 = (ImageView) convertView.findViewById(R.id.kid_gallery_item_g7);
                holder.photo7.setTag(position);
                holder.photo8 = (ImageView) convertView.findViewById(R.id.kid_gallery_item_g8);
                holder.photo8.setTag(position);
                holder.moreButton = (Button) convertView.findViewById(R.id.kid_gallery_item_btn);
                holder.moreButton.setTag(position);
                convertView.setTag(holder);
            } else {
                holder = (GalleryItemHolder) convertView.getTag();
            }

            // Puts the thumbnails in order, so index i of picList is drawn in photo(i+1).
            List<ImageView> imageViews = new ArrayList<>();
            imageViews.add(holder.photo1);
            imageViews.add(holder.photo2);
            imageViews.add(holder.photo3);
            imageViews.add(holder.photo4);
            imageViews.add(holder.photo5);
            imageViews.add(holder.photo6);
            imageViews.add(holder.photo7);
            imageViews.add(holder.photo8);
            // A recycled row view takes this row's position and starts with its pictures hidden.
            for (ImageView imageView : imageViews) {
                imageView.setTag(position);
                imageView.setVisibility(View.GONE);
            }
            // The click listeners read the row index from these tags when clicked, so a reused
            // view opens the row it currently shows.
            holder.title.setTag(position);
            holder.ageText.setTag(position);
            holder.moreButton.setTag(position);
            // The count button starts hidden and is shown again only for rows with nine or more
            // pictures.
            holder.moreButton.setVisibility(View.GONE);

            holder.title.setText(MapUtil.getStringOrEmpty(items.get(position), "Title"));
            String timeYear = MapUtil.getStringOrEmpty(items.get(position), "timeYear");
            String timeMoth = MapUtil.getStringOrEmpty(items.get(position), "timeMonth");
            // Missing year or month keys give empty strings. For example, timeYear "2" and
            // timeMonth "3" produce the prefix, "2", the year word, "3" and the month word.
            holder.ageText.setText("宝宝"+ timeYear+"岁" + timeMoth+"个月");
            if (items.get(position).containsKey("picList")) {
                List picList = (List) items.get(position).get("picList");
                // An empty picList hides the whole photo row; a non-empty one shows it.
                if(picList.size() > 0) {
                    holder.photoRow.setVisibility(View.VISIBLE);
                    // With fewer than 9 pictures, each one gets its own thumbnail. For example, 5
                    // pictures fill photo1 to photo5, and photo6 to photo8 stay hidden.
                    if(picList.size() < 9) {
                        for (int i = 0; i < picList.size(); i++) {
                            // The thumbnail URL is the picture's coverPhotoUrl passed through
                            // appendSltSuffix. The full coverPhotoUrl is what the gallery receives
                            // on a tap.
                            String thumUrl = ThumbnailNameUtil.appendSltSuffix(MapUtil.getStringOrEmpty((Map) picList.get(i), "coverPhotoUrl"));
                            imageLoader.displayImage("" + thumUrl, imageViews.get(i), displayOptions);
                            imageViews.get(i).setVisibility(View.VISIBLE);
                        }
                    } else {
                        // With 9 or more pictures, only the first 8 are drawn, and the button
                        // shows the total. For example, 12 pictures give eight thumbnails and a
                        // button reading "12".
                        for (int i = 0; i < 8; i++) {
                            String thumUrl = ThumbnailNameUtil.appendSltSuffix(MapUtil.getStringOrEmpty((Map) picList.get(i), "coverPhotoUrl"));
                            imageLoader.displayImage("" + thumUrl, imageViews.get(i), displayOptions);
                            imageViews.get(i).setVisibility(View.VISIBLE);
                        }
                        holder.moreButton.setVisibility(View.VISIBLE);
                        holder.moreButton.setText("" + picList.size());
                    }

                    // Rebuilds the shared lists from the row's whole picList, not just the eight
                    // thumbnails drawn, and opens the gallery at index 0. Because sourceTag is
                    // appended, selectedIds always holds one more entry than selectedUrls, as in
                    // 12 URLs and 13 ids.
                    holder.photo1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int pos = (int) view.getTag();
                            List listPhoto = (List) items.get(pos).get("picList");
                            selectedUrls.clear();
                            selectedIds.clear();
                            for (int i = 0; i < listPhoto.size(); i++) {
                                String photoUrl = MapUtil.getStringOrEmpty((Map) (listPhoto.get(i)), "coverPhotoUrl");
                                selectedUrls.add(photoUrl);
                                String photoId = MapUtil.getStringOrEmpty((Map) (listPhoto.get(i)), "ID");
                                // Each picture's ID is passed through stripDecimal before it is
                                // added.
                                photoId = StringUtils2.stripDecimal(photoId);
                                selectedIds.add(photoId);
                            }
                            selectedIds.add(sourceTag);
                            ImageDetailGalleryActivity.startWithIds(activity, 0, selectedUrls, selectedIds.toArray());
                        }
                    });
                    // Same as the first thumbnail's listener, but the gallery starts at index 1.
                    holder.photo2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int pos = (int) view.getTag();
                            List listPhoto = (List) items.get(pos).get("picList");
                            selectedUrls.clear();
                            selectedIds.clear();
                            for (int i = 0; i < listPhoto.size(); i++) {
                                String photoUrl = MapUtil.getStringOrEmpty((Map) (listPhoto.get(i)), "coverPhotoUrl");
                                selectedUrls.add(photoUrl);
                                String photoId = MapUtil.getStringOrEmpty((Map) (listPhoto.get(i)), "ID");
                                photoId = StringUtils2.stripDecimal(photoId);
                                selectedIds.add(photoId);
                            }
                            selectedIds.add(sourceTag);
                            ImageDetailGalleryActivity.startWithIds(activity, 1, selectedUrls, selectedIds.toArray());
                        }
                    });
                    // Same again, with start index 2.
                    holder.photo3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int pos = (int) view.getTag();
                            List listPhoto = (List) items.get(pos).get("picList");
                            selectedUrls.clear();
                            selectedIds.clear();
                            for (int i = 0; i < listPhoto.size(); i++) {
                                String photoUrl = MapUtil.getStringOrEmpty((Map) (listPhoto.get(i)), "coverPhotoUrl");
                                selectedUrls.add(photoUrl);
                                String photoId = MapUtil.getStringOrEmpty((Map) (listPhoto.get(i)), "ID");
                                photoId = StringUtils2.stripDecimal(photoId);
                                selectedIds.add(photoId);
                            }
                            selectedIds.add(sourceTag);
                            ImageDetailGalleryActivity.startWithIds(activity, 2, selectedUrls, selectedIds.toArray());
                        }
                    });
                    // Same again, with start index 3.
                    holder.photo4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int pos = (int) view.getTag();
                            List listPhoto = (List) items.get(pos).get("picList");
                            selectedUrls.clear();
                            selectedIds.clear();
                            for (int i = 0; i < listPhoto.size(); i++) {
                                String photoUrl = MapUtil.getStringOrEmpty((Map) (listPhoto.get(i)), "coverPhotoUrl");
                                selectedUrls.add(photoUrl);
                                String photoId = MapUtil.getStringOrEmpty((Map) (listPhoto.get(i)), "ID");
                                photoId = StringUtils2.stripDecimal(photoId);
                                selectedIds.add(photoId);
                            }
                            selectedIds.add(sourceTag);
                            ImageDetailGalleryActivity.startWithIds(activity, 3, selectedUrls, selectedIds.toArray());
                        }
                    });
                    // Same again, with start index 4.
                    holder.photo5.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int pos = (int) view.getTag();
                            List listPhoto = (List) items.get(pos).get("picList");
                            selectedUrls.clear();
                            selectedIds.clear();
                            for (int i = 0; i < listPhoto.size(); i++) {
                                String photoUrl = MapUtil.getStringOrEmpty((Map) (listPhoto.get(i)), "coverPhotoUrl");
                                selectedUrls.add(photoUrl);
                                String photoId = MapUtil.getStringOrEmpty((Map) (listPhoto.get(i)), "ID");
                                photoId = StringUtils2.stripDecimal(photoId);
                                selectedIds.add(photoId);
                            }
                            selectedIds.add(sourceTag);
                            ImageDetailGalleryActivity.startWithIds(activity, 4, selectedUrls, selectedIds.toArray());
                        }
                    });
                    // Same again, with start index 5.
                    holder.photo6.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int pos = (int) view.getTag();
                            List listPhoto = (List) items.get(pos).get("picList");
                            selectedUrls.clear();
                            selectedIds.clear();
                            for (int i = 0; i < listPhoto.size(); i++) {
                                String photoUrl = MapUtil.getStringOrEmpty((Map) (listPhoto.get(i)), "coverPhotoUrl");
                                selectedUrls.add(photoUrl);
                                String photoId = MapUtil.getStringOrEmpty((Map) (listPhoto.get(i)), "ID");
                                photoId = StringUtils2.stripDecimal(photoId);
                                selectedIds.add(photoId);
                            }
                            selectedIds.add(sourceTag);
                            ImageDetailGalleryActivity.startWithIds(activity, 5, selectedUrls, selectedIds.toArray());
                        }
                    });
                    // Same again, with start index 6.
                    holder.photo7.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int pos = (int) view.getTag();
                            List listPhoto = (List) items.get(pos).get("picList");
                            selectedUrls.clear();
                            selectedIds.clear();
                            for (int i = 0; i < listPhoto.size(); i++) {
                                String photoUrl = MapUtil.getStringOrEmpty((Map) (listPhoto.get(i)), "coverPhotoUrl");
                                selectedUrls.add(photoUrl);
                                String photoId = MapUtil.getStringOrEmpty((Map) (listPhoto.get(i)), "ID");
                                photoId = StringUtils2.stripDecimal(photoId);
                                selectedIds.add(photoId);
                            }
                            selectedIds.add(sourceTag);
                            ImageDetailGalleryActivity.startWithIds(activity, 6, selectedUrls, selectedIds.toArray());
                        }
                    });
                    // The button is visible only for rows with nine or more pictures. On those
                    // rows, the title, age line and button open the album detail screen, and
                    // photo8 gets no listener in this call.
                    if (holder.moreButton.getVisibility() == View.VISIBLE) {
                        holder.moreButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int pos = (int) v.getTag();
                                // parseInt throws NumberFormatException if the stripped ID is not
                                // an integer string, for example when the key is missing and an
                                // empty string comes back.
                                int galleryId = Integer.parseInt(StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(items.get(pos), "ID")));
                                // This local kidId comes from the row's KidID and hides the field
                                // of the same name. kidName, by contrast, is the fragment's field
                                // from its arguments.
                                int kidId = Integer.parseInt(StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(items.get(pos), "KidID")));
                                Intent intent = new Intent(activity, KidGalleryDetailActivity.class);
                                intent.putExtra("from",sourceTag);
                                intent.putExtra("galleryid", galleryId);
                                // picType is always 1 for this screen.
                                intent.putExtra("picType", 1);
                                intent.putExtra("name", kidName);
                                intent.putExtra("kidid", kidId);
                                startActivity(intent);
                            }
                        });
                        // The title opens the same detail screen as the count button, with the
                        // same extras.
                        holder.title.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int pos = (int) v.getTag();
                                int galleryId = Integer.parseInt(StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(items.get(pos), "ID")));
                                int kidId = Integer.parseInt(StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(items.get(pos), "KidID")));
                                Intent intent = new Intent(activity, KidGalleryDetailActivity.class);
                                intent.putExtra("from",sourceTag);
                                intent.putExtra("galleryid", galleryId);
                                intent.putExtra("picType", 1);
                                intent.putExtra("name", kidName);
                                intent.putExtra("kidid", kidId);
                                startActivity(intent);
                            }
                        });
                        // The age line opens the same detail screen as well.
                        holder.ageText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int pos = (int) v.getTag();
                                int galleryId = Integer.parseInt(StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(items.get(pos), "ID")));
                                int kidId = Integer.parseInt(StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(items.get(pos), "KidID")));
                                Intent intent = new Intent(activity, KidGalleryDetailActivity.class);
                                intent.putExtra("from",sourceTag);
                                intent.putExtra("galleryid", galleryId);
                                intent.putExtra("picType", 1);
                                intent.putExtra("name", kidName);
                                intent.putExtra("kidid", kidId);
                                startActivity(intent);
                            }
                        });
                    } else {
                        // Only on rows with fewer than nine pictures does photo8 open the gallery,
                        // at index 7. On those rows it is visible only when the row has exactly
                        // eight pictures.
                        holder.photo8.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                int pos = (int) view.getTag();
                                List listPhoto = (List) items.get(pos).get("picList");
                                selectedUrls.clear();
                                selectedIds.clear();
                                for (int i = 0; i < listPhoto.size(); i++) {
                                    String photoUrl = MapUtil.getStringOrEmpty((Map) (listPhoto.get(i)), "coverPhotoUrl");
                                    selectedUrls.add(photoUrl);
                                    String photoId = MapUtil.getStringOrEmpty((Map) (listPhoto.get(i)), "ID");
                                    photoId = StringUtils2.stripDecimal(photoId);
                                    selectedIds.add(photoId);
                                }
                                selectedIds.add(sourceTag);
                                ImageDetailGalleryActivity.startWithIds(activity, 7, selectedUrls, selectedIds.toArray());
                            }
                        });
                    }
                } else {
                    holder.photoRow.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }

    /**
     * Holds one row's views so that a reused row is bound without looking them up again.
     */
    class GalleryItemHolder {
        TextView title;
        TextView ageText;
        RelativeLayout photoRow;
        ImageView photo1;
        ImageView photo2;
        ImageView photo3;
        ImageView photo4;
        ImageView photo5;
        ImageView photo6;
        ImageView photo7;
        ImageView photo8;
        Button moreButton;
    }

    /**
     * Shared by all thumbnail listeners. Each tap clears both lists and refills them before they
     * are passed to ImageDetailGalleryActivity, with the ids as an Object array.
     */
    ArrayList<String> selectedUrls = new ArrayList<>();
    ArrayList<String> selectedIds = new ArrayList<>();

    /**
     * Obtained once per fragment from ImageLoader.getInstance(), and used by the adapter for every
     * thumbnail.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();



}
