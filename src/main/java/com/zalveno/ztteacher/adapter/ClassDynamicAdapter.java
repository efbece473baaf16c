/*
 * Binds each entry of a list of maps, one per class activity item, into a freshly inflated row.
 * The row shows the acting user, the author's post, a picture grid or video, like, share and
 * comment counts, and a nested list of comments. getView reads the row's fields by key, fills the
 * views and attaches listeners that find their row again through the position stored in a view's
 * tag or captured from the call. Like, share, comment-delete and comment-shield actions go through
 * RequestTask and, when HttpApi.checkStatus passes, send broadcasts carrying the content id
 * instead of editing items here. The share click writes shareContentId and shareContentType, which
 * the share listener reads later, so a share result always reports the row tapped last.
 */
package com.zalveno.ztteacher.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jzvd.JZVideoPlayerStandard;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.activity.CommentActivity;
import com.zalveno.ztteacher.activity.ImageDetailGalleryActivity;
import com.zalveno.ztteacher.activity.ZanListActivity;
import com.zalveno.ztteacher.dialog.ConfirmDialog;
import com.zalveno.ztteacher.popup.SharePopup;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.model.ThumbnailNameUtil;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.CommentRequest;
import com.zalveno.ztteacher.request.ContentTypeRequest;
import com.zalveno.ztteacher.request.LikeContentRequest;
import com.zalveno.ztteacher.request.ShieldCommentRequest;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.PreferenceHelper;
import com.zalveno.ztteacher.util.StringUtils2;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.CircleImageView;
import com.zalveno.ztteacher.view.NoScrollListView;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.bumptech.glide.Glide;

/**
 * Adapter over the inherited items list of maps; items and inflater come from MapListAdapter, and
 * the constructor's context is kept for launching activities, sending broadcasts, casting to
 * Activity for sharing and loading resources.
 */
public class ClassDynamicAdapter extends MapListAdapter {
    protected Context context;
    /**
     * Preference store read once in the constructor for the device serial, user and school ids,
     * and read again for user and school on every like tap.
     */
    protected PreferenceHelper prefs;
    private LinearLayout detailLayout;
    private ListView listView;
    /**
     * Replaced by a new CommentAdapter for every row that has a non-empty comment list; each row's
     * list view holds its own adapter, so this field only points at the one created last.
     */
    private CommentAdapter commentAdapter;
    /**
     * Set inside a successful like callback to the icon that was tapped, so it refers to the most
     * recently updated like icon, not to one icon per row.
     */
    private ImageView loveImageView;
    private ImageView shareImageView;
    /**
     * A new popup is created on each share tap and stored here; the popup's button listener
     * dismisses whatever popup this field holds when a button is pressed.
     */
    private SharePopup sharePopup;
    /**
     * Passed to every SharePopup together with popupShowCancel; neither is assigned elsewhere in
     * this class, so popups are built with a null title and false.
     */
    String popupTitle = null;
    private boolean popupShowCancel = false;
    /**
     * Ids snapshotted in the constructor and used by comment, reply, delete, shield and share
     * requests.
     */
    private String userId;
    private String schoolId;
    private String kidId;
    private String mobileSerialNumber;
    private String appType;
    private String appKey;
    private String timeSpan;
    /**
     * Written by the share tap from the tapped row and read when the share SDK reports a result;
     * the type is always "4", the same content type sent for likes, comments and shields.
     */
    private String shareContentId;
    private String shareContentType;
    private ConnectivityManager connectivityManager;
    /**
     * Image loader singleton used for avatars and grid thumbnails; video covers go through Glide
     * instead.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    private String pendingTarget = null;
    private String pendingId = null;
    /**
     * One list reused by every picture tap in every row: a tap clears it and refills it with the
     * full-size URLs of that row before opening the gallery, so its contents only describe the
     * most recent tap.
     */
    ArrayList<String> imageUrls = new ArrayList<>();
    /**
     * Static options rebuilt by every constructor call, so all instances share whichever set was
     * built last; avatars show head_man and attachments default_photo while loading, for an empty
     * URI and on failure.
     */
    private static DisplayImageOptions headImageOptions;
    private static DisplayImageOptions defaultImageOptions;
    /**
     * Builds the two image option sets, then snapshots the stored ids and token values that
     * getView's listeners send with their requests.
     */
    public ClassDynamicAdapter(Context context) {
        super(context);
        this.context = context;
        prefs = new PreferenceHelper(context);
        //头像图片的显示配置
        headImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showStubImage(R.mipmap.head_man)
                .showImageForEmptyUri(R.mipmap.head_man)
                .showImageOnFail(R.mipmap.head_man)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        //附件图片的显示配置
        defaultImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showStubImage(R.mipmap.default_photo)
                .showImageForEmptyUri(R.mipmap.default_photo)
                .showImageOnFail(R.mipmap.default_photo)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
                // Read only at construction, so a change to the stored user or school after the
                // adapter exists is not seen by comment, share, delete or shield actions, although
                // the like tap reads the store again.
                mobileSerialNumber = prefs.getString(PreferenceKeys.mobileSerialNumber, "");
        userId = prefs.getString(PreferenceKeys.USER_ID, "");
        schoolId = prefs.getString(PreferenceKeys.SCHOOL_ID, "");
        //动态的参数--用于做评论和点赞和转发
        HashToken hashToken = new HashToken();
        appType = hashToken.getAppType();
        appKey = hashToken.getAppKey();
        timeSpan = hashToken.getTimeSpan();
    }

    @Override
    public View getView(final int index, View view, ViewGroup parent) {
        ItemViewHolder holder = new ItemViewHolder();
        view = inflater.inflate(R.layout.class_dongtai_related_item, null);
        holder.itemLayout = (LinearLayout) view.findViewById(R.id.ll_class_dongtai_item);
        holder.parentAvatar = (CircleImageView) view.findViewById(R.id.iv_parent_touxiang);
        holder.parentName = (TextView) view.findViewById(R.id.tv_parent_name);
        holder.timeText = (TextView) view.findViewById(R.id.minutes);
        holder.shieldIcon = (ImageView) view.findViewById(R.id.iv_pingbi);
        holder.deleteIcon = (ImageView) view.findViewById(R.id.iv_delete);
        holder.relatedAvatar = (CircleImageView) view.findViewById(R.id.iv_related_touxiang);
        holder.relatedName = (TextView) view.findViewById(R.id.tv_related_name);
        holder.relatedContentText = (TextView) view.findViewById(R.id.tv_class_dontai_content_related);
        holder.relatedTimeText = (TextView) view.findViewById(R.id.tv_minutes);
        holder.contentText = (TextView) view.findViewById(R.id.tv_class_dontai_content);
        holder.galleryLayout = (LinearLayout) view.findViewById(R.id.class_dongtai_item_gallery);
        // The position is stored as the tag of the controls whose listeners need their row,
        // because those listeners are created here but look the row up through view.getTag() only
        // when clicked.
        holder.galleryLayout.setTag(index);
        holder.videoPlayer = (JZVideoPlayerStandard) view.findViewById(R.id.videoplayer);
        holder.videoPlayer.setTag(index);
        holder.galleryFullLayout = (RelativeLayout) view.findViewById(R.id.class_dongtai_item_gallery_full);
        holder.galleryFullLayout.setTag(index);
        holder.gallery1 = (ImageView) view.findViewById(R.id.class_dongtai_item_g1);
        holder.gallery1.setTag(index);
        holder.gallery2 = (ImageView) view.findViewById(R.id.class_dongtai_item_g2);
        holder.gallery2.setTag(index);
        holder.gallery3 = (ImageView) view.findViewById(R.id.class_dongtai_item_g3);
        holder.gallery3.setTag(index);
        holder.gallery4 = (ImageView) view.findViewById(R.id.class_dongtai_item_g4);
        holder.gallery4.setTag(index);
        holder.gallery5 = (ImageView) view.findViewById(R.id.class_dongtai_item_g5);
        holder.gallery5.setTag(index);
        holder.gallery6 = (ImageView) view.findViewById(R.id.class_dongtai_item_g6);
        holder.gallery6.setTag(index);
        holder.gallery7 = (ImageView) view.findViewById(R.id.class_dongtai_item_g7);
        holder.gallery7.setTag(index);
        holder.gallery8 = (ImageView) view.findViewById(R.id.class_dongtai_item_g8);
        holder.gallery8.setTag(index);
        holder.gallery9 = (ImageView) view.findViewById(R.id.class_dongtai_item_g9);
        holder.gallery9.setTag(index);
        holder.moreButton = (Button) view.findViewById(R.id.class_dongtai_item_btn);
        holder.moreButton.setTag(index);
        holder.viewCountText = (TextView) view.findViewById(R.id.tv_liulan);
        holder.loveIcon = (ImageView) view.findViewById(R.id.home_detail_love_iv);
        holder.loveIcon.setTag(index);
        holder.loveCountText = (TextView) view.findViewById(R.id.home_detail_love_tv);
        holder.zanLayout = (LinearLayout) view.findViewById(R.id.ll_yizan_parent);
        holder.zanLayout.setTag(index);
        holder.zanNamesText = (TextView) view.findViewById(R.id.tv_yizan_parent);
        holder.shareIcon = (ImageView) view.findViewById(R.id.home_detail_share_iv);
        holder.shareIcon.setTag(index);
        holder.shareCountText = (TextView) view.findViewById(R.id.home_detail_share_tv);
        holder.shareCountText.setTag(index);
        holder.commentIcon = (ImageView) view.findViewById(R.id.home_detail_comment_iv);
        holder.commentIcon.setTag(index);
        holder.commentCountText = (TextView) view.findViewById(R.id.home_detail_comment_tv);
        holder.commentLayout = (LinearLayout) view.findViewById(R.id.ll_comment);
        holder.commentList = (NoScrollListView) view.findViewById(R.id.comment_list);
        holder.commentList.setTag(index);
        // The holder is stored and read straight back; since the view was just inflated, the
        // holder only groups the lookups made above.
        view.setTag(holder);
        ItemViewHolder viewHolder = (ItemViewHolder) view.getTag();
        // Slot order matters: imagelist.get(j) is the grid cell for attachment j, so attachment 0
        // lands in gallery1 and attachment 8 in gallery9.
        final List<ImageView> imagelist = new ArrayList<>();
        imagelist.add(viewHolder.gallery1);
        imagelist.add(viewHolder.gallery2);
        imagelist.add(viewHolder.gallery3);
        imagelist.add(viewHolder.gallery4);
        imagelist.add(viewHolder.gallery5);
        imagelist.add(viewHolder.gallery6);
        imagelist.add(viewHolder.gallery7);
        imagelist.add(viewHolder.gallery8);
        imagelist.add(viewHolder.gallery9);
        // Every field is read as a string through MapUtil.getStringOrEmpty from the map at this
        // position; later checks compare these strings literally against "0", "1", "2" or "null".
        String actionName = MapUtil.getStringOrEmpty(items.get(index), "actionName");
        String actionPhotoUrl = MapUtil.getStringOrEmpty(items.get(index), "actionPhotoUrl");
        String actionContent = MapUtil.getStringOrEmpty(items.get(index), "actionContent");
        String actionCreatetime = MapUtil.getStringOrEmpty(items.get(index), "actionCreatetime");
        String type = MapUtil.getStringOrEmpty(items.get(index), "type");
        final String authorName = MapUtil.getStringOrEmpty(items.get(index), "authorName");
        String authorContent = MapUtil.getStringOrEmpty(items.get(index), "authorContent");
        String authorPhotoUrl = MapUtil.getStringOrEmpty(items.get(index), "authorPhotoUrl");
        String authorCreatetime = MapUtil.getStringOrEmpty(items.get(index), "authorCreatetime");
        String loveCount = MapUtil.getStringOrEmpty(items.get(index), "");
        String commentCount = MapUtil.getStringOrEmpty(items.get(index), "");
        // The share count comes from the "forward" field, and isComment decides below whether the
        // comment icon is highlighted.
        String shareCount = MapUtil.getStringOrEmpty(items.get(index), "forward");
        String loveState = MapUtil.getStringOrEmpty(items.get(index), "");
        String commentState = MapUtil.getStringOrEmpty(items.get(index), "isComment");
        String zanNames = MapUtil.getStringOrEmpty(items.get(index), "");
        // Address of the content's page; it becomes the link of the card built for every share
        // platform in the popup.
        final String htmlurl = MapUtil.getStringOrEmpty(items.get(index), "htmlURL");
        // URLDecoder turns percent escapes and '+' into characters using UTF-8; UTF-8 is always
        // supported by the platform, so this catch only satisfies the checked exception in the
        // method signature.
        try {
            actionContent = URLDecoder.decode(actionContent.replaceAll("", "%25"), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Type "1" shows only the actor's name in red; any other type, empty included, shows the
        // name followed by the decoded action text in the main colour.
        if ("1".equals(type)) {
            viewHolder.relatedContentText.setText(actionName + "");
            viewHolder.relatedContentText.setTextColor(viewHolder.relatedContentText.getResources().getColor(R.color.red));
        }else {
            viewHolder.relatedContentText.setText(actionName + "" + actionContent);
            viewHolder.relatedContentText.setTextColor(viewHolder.relatedContentText.getResources().getColor(R.color.main_color));
        }
        // The action time goes to the related block, and the author's creation time to the post
        // header two steps below.
        viewHolder.relatedTimeText.setText(actionCreatetime);
        try {
            authorContent = URLDecoder.decode(authorContent.replaceAll("", "%25"), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // An empty post text hides the text view; nothing makes it visible again, which is enough
        // here because the row was just inflated and is never reused.
        if ("".equals(authorContent)){
            viewHolder.contentText.setVisibility(View.GONE);
        }
        viewHolder.contentText.setText(authorContent);
        viewHolder.timeText.setText(authorCreatetime);
        // The avatar is only requested when the URL is neither the literal text "null" nor empty;
        // otherwise the CircleImageView keeps whatever the layout gives it.
        if (!(actionPhotoUrl.equals("null") || actionPhotoUrl == null) && !actionPhotoUrl.equals("")) {
            imageLoader.displayImage("" + actionPhotoUrl, viewHolder.relatedAvatar, headImageOptions);
        }
        viewHolder.relatedName.setText(actionName);
        if (!(authorPhotoUrl.equals("null") || authorPhotoUrl == null) && !authorPhotoUrl.equals("")) {
            imageLoader.displayImage("" + authorPhotoUrl, viewHolder.parentAvatar, headImageOptions);
        }
        viewHolder.parentName.setText(authorName);
        viewHolder.loveCountText.setText(loveCount);
        viewHolder.commentCountText.setText(commentCount);
        viewHolder.shareCountText.setText(shareCount);
        // The outer picture area is shown for every row, while the video player and the grid
        // inside it stay at the layout's own visibility until the attachment kind below switches
        // one of them on.
        viewHolder.galleryLayout.setVisibility(View.VISIBLE);
        // A row without the AuthorAttachment key, or with a null value under it, skips this block
        // and leaves video and grid at their layout defaults; only a present but empty list hides
        // both explicitly.
        if (items.get(index).containsKey("AuthorAttachment")) {
            List<Map<String, Object>> imageList = (List<Map<String, Object>>) items.get(index).get("AuthorAttachment");
            if (imageList == null) {
            } else if (imageList.size() > 0) {
                // The first attachment alone decides the whole row: when its sType reads "2" after
                // stripDecimal only that attachment is set up as a video and any others are
                // ignored; otherwise every attachment is treated as a picture.
                String sType = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(imageList.get(0), "sType"));
                if ("2".equals(sType)){
                    viewHolder.videoPlayer.setVisibility(View.VISIBLE);
                    String attachmentUrl = MapUtil.getStringOrEmpty(imageList.get(0), "attachmentUrl");
                    viewHolder.videoPlayer.setUp(attachmentUrl, 1, new Object[]{});
                    // The player's tag is set to the position again after setUp, matching the tag
                    // given when the holder was filled.
                    viewHolder.videoPlayer.setTag(index);
                    String attachmentcoverUrl = MapUtil.getStringOrEmpty(imageList.get(0), "attachmentcoverUrl"); //视频封面
                    Uri uri = Uri.parse(attachmentcoverUrl);
                    // An empty cover address shows the default_photo resource as the player
                    // thumbnail instead of asking Glide to load an empty address.
                    if ("".equals(attachmentcoverUrl)) {
                        Glide.with(context).load(R.mipmap.default_photo).into(viewHolder.videoPlayer.thumbImageView);
                    } else {
                        Glide.with(context).load(attachmentcoverUrl).into(viewHolder.videoPlayer.thumbImageView);
                    }
                } else {
                    viewHolder.galleryFullLayout.setVisibility(View.VISIBLE);
                    // One or two pictures are aligned to the left of the grid container; three or
                    // more keep the layout's own gravity.
                    if (imageList.size() == 1 || imageList.size() == 2) {
                        viewHolder.galleryFullLayout.setGravity(Gravity.LEFT);
                    }
                    // Up to nine pictures fill the slots in order; four pictures, for example,
                    // make gallery1 to gallery4 visible and leave gallery5 to gallery9 at the
                    // layout default.
                    if (imageList.size() < 10) {
                        for (int j = 0; j < imageList.size(); j++) {
                            // The grid shows the appendSltSuffix form of each address, while the
                            // tap handlers below collect the plain attachmentUrl values, so the
                            // gallery screen receives the unsuffixed addresses.
                            String attachmentUrl = ThumbnailNameUtil.appendSltSuffix(MapUtil.getStringOrEmpty(imageList.get(j), "attachmentUrl"));
                            imageLoader.displayImage("" + attachmentUrl, imagelist.get(j), defaultImageOptions);
                            imagelist.get(j).setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Ten or more pictures fill all nine slots and reveal moreButton with a
                        // label built from the full count; twelve pictures, for example, show the
                        // first nine thumbnails and the count 12 on the button.
                        for (int j = 0; j < 9; j++) {
                            String attachmentUrl = ThumbnailNameUtil.appendSltSuffix(MapUtil.getStringOrEmpty(imageList.get(j), "attachmentUrl"));
                            imageLoader.displayImage("" + attachmentUrl, imagelist.get(j), defaultImageOptions);
                            imagelist.get(j).setVisibility(View.VISIBLE);
                        }
                        viewHolder.moreButton.setVisibility(View.VISIBLE);
                        viewHolder.moreButton.setText("" + imageList.size());
                    }
                    // Each of the first eight slots opens ImageDetailGalleryActivity at its own
                    // fixed start index, gallery1 at 0 up to gallery8 at 7, passing all of the
                    // row's full-size addresses; listeners on slots that stayed hidden never
                    // receive taps.
                    viewHolder.gallery1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The row is found again from the tag at tap time, so the tap reads
                            // whatever items holds at that position then, not the map seen while
                            // binding.
                            int m = (Integer) view.getTag();
                            List<Map<String, Object>> imageList = (List<Map<String, Object>>) items.get(m).get("AuthorAttachment");
                            // A missing or emptied attachment list at tap time makes the tap do
                            // nothing.
                            if (imageList == null || imageList.isEmpty()) {

                            } else {
                                imageUrls.clear();
                                for (int j = 0; j < imageList.size(); j++) {
                                    String attachmentUrl = MapUtil.getStringOrEmpty(imageList.get(j), "attachmentUrl");
                                    imageUrls.add(attachmentUrl);
                                }
                                // The gallery receives the shared imageUrls list itself, already
                                // cleared and refilled by this tap.
                                ImageDetailGalleryActivity.start(context, 0,imageUrls);
                            }
                        }
                    });
                    viewHolder.gallery2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int m = (Integer) view.getTag();
                            List<Map<String, Object>> imageList = (List<Map<String, Object>>) items.get(m).get("AuthorAttachment");
                            if (imageList == null || imageList.isEmpty()) {

                            } else {
                                imageUrls.clear();
                                for (int j = 0; j < imageList.size(); j++) {
                                    String attachmentUrl = MapUtil.getStringOrEmpty(imageList.get(j), "attachmentUrl");
                                    imageUrls.add(attachmentUrl);
                                }
                                ImageDetailGalleryActivity.start(context, 1,imageUrls);
                            }
                        }
                    });
                    viewHolder.gallery3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int m = (Integer) view.getTag();
                            List<Map<String, Object>> imageList = (List<Map<String, Object>>) items.get(m).get("AuthorAttachment");
                            if (imageList == null || imageList.isEmpty()) {

                            } else {
                                imageUrls.clear();
                                for (int j = 0; j < imageList.size(); j++) {
                                    String attachmentUrl = MapUtil.getStringOrEmpty(imageList.get(j), "attachmentUrl");
                                    imageUrls.add(attachmentUrl);
                                }
                                ImageDetailGalleryActivity.start(context, 2,imageUrls);
                            }
                        }
                    });
                    viewHolder.gallery4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int m = (Integer) view.getTag();
                            List<Map<String, Object>> imageList = (List<Map<String, Object>>) items.get(m).get("AuthorAttachment");
                            if (imageList == null || imageList.isEmpty()) {

                            } else {
                                imageUrls.clear();
                                for (int j = 0; j < imageList.size(); j++) {
                                    String attachmentUrl = MapUtil.getStringOrEmpty(imageList.get(j), "attachmentUrl");
                                    imageUrls.add(attachmentUrl);
                                }
                                ImageDetailGalleryActivity.start(context, 3,imageUrls);
                            }
                        }
                    });
                    viewHolder.gallery5.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int m = (Integer) view.getTag();
                            List<Map<String, Object>> imageList = (List<Map<String, Object>>) items.get(m).get("AuthorAttachment");
                            if (imageList == null || imageList.isEmpty()) {

                            } else {
                                imageUrls.clear();
                                for (int j = 0; j < imageList.size(); j++) {
                                    String attachmentUrl = MapUtil.getStringOrEmpty(imageList.get(j), "attachmentUrl");
                                    imageUrls.add(attachmentUrl);
                                }
                                ImageDetailGalleryActivity.start(context, 4,imageUrls);
                            }
                        }
                    });
                    viewHolder.gallery6.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int m = (Integer) view.getTag();
                            List<Map<String, Object>> imageList = (List<Map<String, Object>>) items.get(m).get("AuthorAttachment");
                            if (imageList == null || imageList.isEmpty()) {

                            } else {
                                imageUrls.clear();
                                for (int j = 0; j < imageList.size(); j++) {
                                    String attachmentUrl = MapUtil.getStringOrEmpty(imageList.get(j), "attachmentUrl");
                                    imageUrls.add(attachmentUrl);
                                }
                                ImageDetailGalleryActivity.start(context, 5,imageUrls);
                            }
                        }
                    });
                    viewHolder.gallery7.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int m = (Integer) view.getTag();
                            List<Map<String, Object>> imageList = (List<Map<String, Object>>) items.get(m).get("AuthorAttachment");
                            if (imageList == null || imageList.isEmpty()) {

                            } else {
                                imageUrls.clear();
                                for (int j = 0; j < imageList.size(); j++) {
                                    String attachmentUrl = MapUtil.getStringOrEmpty(imageList.get(j), "attachmentUrl");
                                    imageUrls.add(attachmentUrl);
                                }
                                ImageDetailGalleryActivity.start(context, 6,imageUrls);
                            }
                        }
                    });
                    viewHolder.gallery8.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int m = (Integer) view.getTag();
                            List<Map<String, Object>> imageList = (List<Map<String, Object>>) items.get(m).get("AuthorAttachment");
                            if (imageList == null || imageList.isEmpty()) {

                            } else {
                                imageUrls.clear();
                                for (int j = 0; j < imageList.size(); j++) {
                                    String attachmentUrl = MapUtil.getStringOrEmpty(imageList.get(j), "attachmentUrl");
                                    imageUrls.add(attachmentUrl);
                                }
                                // Eighth slot, start index 7; the ninth position is wired
                                // separately below because it may be covered by moreButton.
                                ImageDetailGalleryActivity.start(context, 7,imageUrls);
                            }
                        }
                    });
                    // moreButton is made visible above for ten or more pictures; when it is
                    // visible it opens the gallery at index 8 and gallery9 gets no listener,
                    // otherwise gallery9 opens at index 8. The check relies on the visibility set
                    // earlier in this same call.
                    if (viewHolder.moreButton.getVisibility() == View.VISIBLE) {
                        viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                int m = (Integer) view.getTag();
                                List<Map<String, Object>> imageList = (List<Map<String, Object>>) items.get(m).get("AuthorAttachment");
                                if (imageList == null || imageList.isEmpty()) {

                                } else {
                                    imageUrls.clear();
                                    for (int j = 0; j < imageList.size(); j++) {
                                        String attachmentUrl = MapUtil.getStringOrEmpty(imageList.get(j), "attachmentUrl");
                                        imageUrls.add(attachmentUrl);
                                    }
                                    ImageDetailGalleryActivity.start(context, 8,imageUrls);
                                }
                            }
                        });
                    } else {
                        viewHolder.gallery9.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                int m = (Integer) view.getTag();
                                List<Map<String, Object>> imageList = (List<Map<String, Object>>) items.get(m).get("AuthorAttachment");
                                if (imageList == null || imageList.isEmpty()) {

                                } else {
                                    imageUrls.clear();
                                    for (int j = 0; j < imageList.size(); j++) {
                                        String attachmentUrl = MapUtil.getStringOrEmpty(imageList.get(j), "attachmentUrl");
                                        imageUrls.add(attachmentUrl);
                                    }
                                    ImageDetailGalleryActivity.start(context, 8,imageUrls);
                                }
                            }
                        });
                    }
                }
            } else {
                // An attachment list that is present but empty hides both the video player and the
                // picture grid.
                viewHolder.videoPlayer.setVisibility(View.GONE);
                viewHolder.galleryFullLayout.setVisibility(View.GONE);
            }
        }
        // Opens ZanListActivity with a list taken from the tapped row as a Serializable extra; the
        // cast throws ClassCastException if the stored list type is not Serializable, and a
        // missing value is passed on as null.
        viewHolder.zanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int m = (Integer) view.getTag();
                // Prints the whole tapped item to standard output on every tap.
                System.out.println("datas.get(index)++++++++++++++++++++++"+String.valueOf(items.get(m)));
                List<Map<String, Object>> zanlist = (List<Map<String,Object>> )items.get(m).get("");
                Intent mIntent = new Intent(context, ZanListActivity.class);
                mIntent.putExtra("",(Serializable)zanlist);
                context.startActivity(mIntent);
            }
        });
        // Like toggle for the tapped row: its ShowID is sent with content type "4" and a flag
        // chosen from the row's current like state, using user and school ids read again from the
        // store and a new HashToken for this tap.
        viewHolder.loveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Log.i("","");
                int m = (Integer) view.getTag();
                final String ShowID = MapUtil.getStringOrEmpty(items.get(m), "ShowID");
                String userid = prefs.getString(PreferenceKeys.USER_ID, "");
                String schoolid = prefs.getString(PreferenceKeys.SCHOOL_ID, "");
                String contentype = "4";
                HashToken hashToken = new HashToken();
                String appType = hashToken.getAppType();
                String appKey = hashToken.getAppKey();
                String timeSpan = hashToken.getTimeSpan();
                // A stored state of "0" sends flag "1", any other value sends "0"; the item map is
                // not changed here, so a second tap before the list is refreshed from the
                // broadcasts chooses the same flag again.
                if ("0".equals(MapUtil.getStringOrEmpty(items.get(m), ""))) {
                    new RequestTask(context, new LikeContentRequest(userid, schoolid, appType, ShowID, contentype, "1", appKey, timeSpan,mobileSerialNumber),
                            new HttpRequestThread.ResultCallback<String>() {
                                @Override
                                public void accept(String json) {
                                    // The reply is parsed into a Map; exceptions from checkStatus
                                    // and the steps after it are caught and printed, and a failing
                                    // status leaves the icon as it was.
                                    Map<String, Object> map = JsonUtils.fromJsonWithClassDefault(json, Map.class);
                                    try {
                                        if (HttpApi.checkStatus(map)) {
                                            // view is the tapped icon, and findViewById on a view
                                            // returns the view itself when its own id matches, so
                                            // this is that same icon, now also kept in
                                            // loveImageView.
                                            loveImageView = (ImageView) view.findViewById(R.id.home_detail_love_iv);
                                            loveImageView.setImageResource(R.mipmap.btn_zan_pre);
                                            // The text taken from the reply travels in the second
                                            // broadcast as zanString.
                                            String zanString = "" + map.get("");
                                            Intent zanIntent = new Intent();
                                            zanIntent.putExtra("contentid", ShowID);
                                            // On success two broadcasts go out: one with only the
                                            // content id, and one on "zanStr.class.fragment" with
                                            // the content id and the new text, leaving list
                                            // updates to whoever receives them.
                                            zanIntent.setAction("zan.class.fragment");
                                            context.sendBroadcast(zanIntent);
                                            Intent zanStrIntent = new Intent();
                                            zanStrIntent.putExtra("contentid", ShowID);
                                            zanStrIntent.putExtra("zanString", zanString);
                                            zanStrIntent.setAction("zanStr.class.fragment");
                                            context.sendBroadcast(zanStrIntent);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                    ).start();
                } else {
                    // Unlike path: same request with flag "0"; on success it restores the plain
                    // btn_zan icon and sends the same pair of broadcasts.
                    new RequestTask(context, new LikeContentRequest(userid, schoolid, appType, ShowID, contentype, "0", appKey, timeSpan,mobileSerialNumber),
                            new HttpRequestThread.ResultCallback<String>() {
                                @Override
                                public void accept(String json) {
                                    Map<String, Object> map = JsonUtils.fromJsonWithClassDefault(json, Map.class);
                                    try {
                                        if (HttpApi.checkStatus(map)) {
                                            loveImageView = (ImageView) view.findViewById(R.id.home_detail_love_iv);
                                            loveImageView.setImageResource(R.mipmap.btn_zan);
                                            String zanString = "" + map.get("");
                                            Intent zanIntent = new Intent();
                                            zanIntent.putExtra("contentid", ShowID);
                                            zanIntent.setAction("");
                                            context.sendBroadcast(zanIntent);
                                            Intent zanStrIntent = new Intent();
                                            zanStrIntent.putExtra("contentid", ShowID);
                                            zanStrIntent.putExtra("zanString", zanString);
                                            zanStrIntent.setAction("zanStr.class.fragment");
                                            context.sendBroadcast(zanStrIntent);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                    ).start();
                }
            }
        });
        // Share result listener, built per row but reading shareContentId and shareContentType
        // from the fields at callback time, so it reports the last tapped share icon whichever row
        // it was built in.
        final UMShareListener shareListener = new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
            }

            @Override
            public void onResult(SHARE_MEDIA share_media) {
                ToastUtils.show(context, "");
                // A reported share is recorded with a ContentTypeRequest using the constructor's
                // ids and token values; a passing status broadcasts "zhuanfa.class.fragment" with
                // the content id.
                new RequestTask(context, new ContentTypeRequest(userId, schoolId, kidId, appType, shareContentId, shareContentType, appKey, timeSpan,mobileSerialNumber),
                        new HttpRequestThread.ResultCallback<String>() {
                            @Override
                            public void accept(String response) {
                                Map<String, Object> map = JsonUtils.fromJsonWithClassDefault(response, Map.class);
                                try {
                                    if (HttpApi.checkStatus(map)) {
                                        Intent intent = new Intent();
                                        intent.putExtra("contentid", shareContentId);
                                        intent.setAction("zhuanfa.class.fragment");
                                        context.sendBroadcast(intent);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                ).start();
            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                // Errors and cancellations only show a toast and send no request.
                ToastUtils.show(context, "");
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {
                ToastUtils.show(context, "");
            }
        };
        // The decoded post text, captured for use as the shared page's title.
        final String title = authorContent;
        // Share tap: stores the row's ShowID and type "4" in the shared fields, then builds a
        // button listener and a fresh SharePopup shown at the bottom centre of the tapped view's
        // window.
        viewHolder.shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int m = (Integer) view.getTag();
                shareContentId = MapUtil.getStringOrEmpty(items.get(m), "ShowID");
                shareContentType = "4";
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The popup is closed and the screen's background alpha set back to 1,
                        // fully opaque, before sharing; this cast, like the ShareAction ones
                        // below, requires the adapter's context to be an Activity.
                        sharePopup.dismiss();
                        sharePopup.setBackgroundAlpha((Activity) context, 1f);
                        ShareAction shareAction;
                        // Link card with htmlurl as the link and the post text as title, used by
                        // every platform case except SINA, which builds its own.
                        UMWeb web = new UMWeb(htmlurl);
                        web.setTitle(title);
                        web.setDescription("");
                        // The pressed popup button's id picks the platform; an id matching no case
                        // only closes the popup, and every case reports to shareListener.
                        switch (view.getId()) {
                            case R.id.share_wechat://微信好友
                                shareAction = new ShareAction((Activity) context)
                                        .setPlatform(SHARE_MEDIA.WEIXIN)
                                        .withText("")//分享内容
                                        .withMedia(web)
                                        .setCallback(shareListener);//回调监听器
                                shareAction.share();
                                break;
                            case R.id.share_wechat_circle://微信朋友圈
                                shareAction = new ShareAction((Activity) context)
                                        .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                                        .withText("")//分享内容
                                        .withMedia(web)
                                        .setCallback(shareListener);//回调监听器
                                shareAction.share();
                                break;
                            case R.id.share_qq://QQ好友
                                shareAction = new ShareAction((Activity) context)
                                        .setPlatform(SHARE_MEDIA.QQ)
                                        .withText("")//分享内容
                                        .withMedia(web)
                                        .setCallback(shareListener);//回调监听器
                                shareAction.share();
                                break;
                            case R.id.share_qqzone://qq空间
                                shareAction = new ShareAction((Activity) context)
                                        .setPlatform(SHARE_MEDIA.QZONE)
                                        .withText("")//分享内容
                                        .withMedia(web)
                                        .setCallback(shareListener);//回调监听器
                                shareAction.share();
                                break;
                            // SINA gets a separate link card with the teacher_icon resource as
                            // thumbnail and a fixed prompt as text, which the other four cases do
                            // not set.
                            case R.id.share_sina://新浪微博
                                UMWeb web1 = new UMWeb(htmlurl);
                                web1.setTitle(title);
                                UMImage image = new UMImage(context, R.mipmap.teacher_icon);//资源文件
                                web1.setThumb(image);
                                web1.setDescription("");
                                shareAction = new ShareAction((Activity) context)
                                        .setPlatform(SHARE_MEDIA.SINA)
                                        .withText("想对宝宝说什么...")//分享内容
                                        .withMedia(web1)
                                        .setCallback(shareListener);//回调监听器
                                shareAction.share();
                                break;
                        }
                    }
                };
                // Each tap creates a new popup and stores it in sharePopup, where the button
                // listener above finds it to dismiss.
                sharePopup = new SharePopup(context, listener, popupTitle, popupShowCancel);
                sharePopup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        // Any like state other than "0" shows the highlighted icon and a main-colour count; the
        // same rule applied to isComment highlights the comment icon.
        if (!"0".equals(loveState)) {
            viewHolder.loveIcon.setImageResource(R.mipmap.btn_zan_pre);
            viewHolder.loveCountText.setTextColor(context.getResources().getColor(R.color.main_color));
        }
        if (!"0".equals(commentState)) {
            viewHolder.commentIcon.setImageResource(R.mipmap.btn_pinglun_pre);
            viewHolder.commentCountText.setTextColor(context.getResources().getColor(R.color.main_color));
        }
        // A names string that is not empty and not the literal "null" reveals the names line; its
        // count is the number of comma-separated parts, so "a,b,c" gives 3 and a string without
        // commas gives 1.
        if (zanNames != null && !"".equals(zanNames) && !"null".equals(zanNames)) {
            viewHolder.zanLayout.setVisibility(View.VISIBLE);
            String[] strs = zanNames.split(",");
            viewHolder.zanNamesText.setText(zanNames + "" + strs.length + "");
        }
        // The comment area appears whenever the key exists, but the nested list is only shown and
        // filled when it has entries; each such row gets its own CommentAdapter.
        if (items.get(index).containsKey("commentList")) {
            viewHolder.commentLayout.setVisibility(View.VISIBLE);
            List<Map> commentlist = (List<Map>) items.get(index).get("commentList");
            if (commentlist == null) {

            } else if (commentlist.size() > 0) {
                viewHolder.commentList.setVisibility(View.VISIBLE);
                commentAdapter = new CommentAdapter(context);
                commentAdapter.setItems(commentlist);
                viewHolder.commentList.setAdapter(commentAdapter);
            }
        }
        // Opens CommentActivity to write a top-level comment on the row's content: receiver id,
        // type and kid id are all "0", isHuifu is "noHuifu", and the post author's name is passed
        // as Name.
        viewHolder.commentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int m = (Integer) view.getTag();
                String newsId = MapUtil.getStringOrEmpty(items.get(m), "ShowID");
                Intent intent = new Intent(context, CommentActivity.class);
                intent.putExtra("userid", userId);
                intent.putExtra("schoolid", schoolId);
                intent.putExtra("appType", appType);
                intent.putExtra("contentid", newsId);
                intent.putExtra("contenttype", "4");
                intent.putExtra("receiverID", "0");
                intent.putExtra("receiverType", "0");
                intent.putExtra("receiverKidID", "0");
                intent.putExtra("appKey", appKey);
                intent.putExtra("timeSpan", timeSpan);
                intent.putExtra("from", "releatedToMe");
                intent.putExtra("isHuifu", "noHuifu");
                intent.putExtra("Name",  authorName);
                context.startActivity(intent);
            }
        });
        // Long press on a comment: the row comes from the captured index and the comment from the
        // pressed position i; the comment's UserID and UserType choose between deleting it and
        // toggling its shield.
        viewHolder.commentList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                final String new_id = MapUtil.getStringOrEmpty(items.get(index), "ShowID");
                List<Map<String, Object>> commentList = (List<Map<String, Object>>) items.get(index).get("commentList");
                final String commentid = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(commentList.get(i), ""));
                final String receiverId = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(commentList.get(i), "UserID"));
                final String receiverName = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(commentList.get(i), "Name"));
                final String receiverType = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(commentList.get(i), "UserType"));
                final String receiverKidId = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(commentList.get(i), ""));
                //先判断是不是登录人发的评论
                if (receiverId.equals(userId) && "2".equals(receiverType)) {
                    ConfirmDialog dialog1 = new ConfirmDialog(context);
                    dialog1.setMessage("");
                    dialog1.dialog.show();
                    dialog1.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void ok() {
                            // Deletion sends the comment id and the row's ShowID; on success the
                            // server's returned comment list and isComment state travel in a
                            // "deletecomment.class.fragment" broadcast.
                            new RequestTask(context, new CommentRequest(userId, schoolId, appType, commentid, new_id, "4", appKey, timeSpan,mobileSerialNumber),
                                    new HttpRequestThread.ResultCallback<String>() {
                                        @Override
                                        public void accept(String response) {
                                            Map<String, Object> map = JsonUtils.fromJsonWithClassDefault(response, Map.class);
                                            try {
                                                if (HttpApi.checkStatus(map)) {
                                                    ToastUtils.show(context, "删除评论成功");
                                                    List<Map<String, Object>> commentlist = new ArrayList<Map<String, Object>>();
                                                    // The freshly created list is replaced by the
                                                    // reply's commentList; if that value is not an
                                                    // ArrayList the cast throws and the catch only
                                                    // prints it.
                                                    commentlist = (ArrayList<Map<String, Object>>) map.get("commentList");
                                                    String iscomment = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(map, "isComment"));
                                                    Intent intent = new Intent();
                                                    intent.putExtra("contentid", new_id);
                                                    intent.putExtra("isComment", iscomment);
                                                    intent.putExtra("mapList", (Serializable) commentlist);
                                                    intent.setAction("deletecomment.class.fragment");
                                                    context.sendBroadcast(intent);
                                                } else {
                                                    ToastUtils.show(context, "");
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                            ).start();
                        }
                    });
                }
                //评论人是家长时 可以屏蔽或取消屏蔽评论
                if ("1".equals(receiverType)) {
                    String isShield = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(commentList.get(i), "isShielding"));
                    // An isShielding of "0" offers shielding with flag "1"; any other value offers
                    // unshielding with flag "0"; both successes broadcast the returned list on
                    // "shieldingcomment.class.fragment".
                    if ("0".equals(isShield)) {
                        ConfirmDialog dialogShield = new ConfirmDialog(context);
                        dialogShield.setMessage("");
                        dialogShield.dialog.show();
                        dialogShield.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void ok() {
                                new RequestTask(context, new ShieldCommentRequest(userId, schoolId, appType, "1", commentid, new_id, "4", appKey, timeSpan,mobileSerialNumber),
                                        new HttpRequestThread.ResultCallback<String>() {
                                            @Override
                                            public void accept(String response) {
                                                Map<String, Object> map = JsonUtils.fromJsonWithClassDefault(response, Map.class);
                                                try {
                                                    if (HttpApi.checkStatus(map)) {
                                                        ToastUtils.show(context, "屏蔽评论成功");
                                                        List<Map<String, Object>> commentlist = new ArrayList<Map<String, Object>>();
                                                        commentlist = (ArrayList<Map<String, Object>>) map.get("commentList");
                                                        Intent intent = new Intent();
                                                        intent.putExtra("contentid", new_id);
                                                        intent.putExtra("mapList", (Serializable) commentlist);
                                                        intent.setAction("shieldingcomment.class.fragment");
                                                        context.sendBroadcast(intent);
                                                    } else {
                                                        ToastUtils.show(context, "");
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                ).start();
                            }
                        });
                    } else {
                        ConfirmDialog dialogShield = new ConfirmDialog(context);
                        dialogShield.setMessage("");
                        dialogShield.dialog.show();
                        dialogShield.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void ok() {
                                new RequestTask(context, new ShieldCommentRequest(userId, schoolId, appType, "0", commentid, new_id, "4", appKey, timeSpan,mobileSerialNumber),
                                        new HttpRequestThread.ResultCallback<String>() {
                                            @Override
                                            public void accept(String response) {
                                                Map<String, Object> map = JsonUtils.fromJsonWithClassDefault(response, Map.class);
                                                try {
                                                    if (HttpApi.checkStatus(map)) {
                                                        ToastUtils.show(context, "取消屏蔽成功");
                                                        List<Map<String, Object>> commentlist = new ArrayList<Map<String, Object>>();
                                                        commentlist = (ArrayList<Map<String, Object>>) map.get("commentList");
                                                        Intent intent = new Intent();
                                                        intent.putExtra("contentid", new_id);
                                                        intent.putExtra("mapList", (Serializable) commentlist);
                                                        intent.setAction("shieldingcomment.class.fragment");
                                                        context.sendBroadcast(intent);
                                                    } else {
                                                        ToastUtils.show(context, "");
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                ).start();
                            }
                        });
                    }
                }
                // Returning true consumes the long press, so the list does not also deliver an
                // item click for it.
                return true;
            }
        });
        //评论框显示
        viewHolder.commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, final int i, long l) {
                final String new_id = MapUtil.getStringOrEmpty(items.get(index), "ShowID");
                List<Map<String, Object>> commentList = (List<Map<String, Object>>) items.get(index).get("commentList");
                final String commentid = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(commentList.get(i), ""));
                final String receiverId = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(commentList.get(i), "UserID"));
                final String receiverName = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(commentList.get(i), "Name"));
                final String receiverType = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(commentList.get(i), "UserType"));
                final String receiverKidId = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(commentList.get(i), ""));

                //如果是自己的评论 无法回复
                if (!receiverId.equals(userId) || !"2".equals(receiverType)) {
                    Intent intent = new Intent(context, CommentActivity.class);
                    intent.putExtra("userid", userId);
                    intent.putExtra("schoolid", schoolId);
                    intent.putExtra("appType", appType);
                    intent.putExtra("contentid", new_id);
                    intent.putExtra("contenttype", "4");
                    intent.putExtra("receiverID", receiverId);
                    intent.putExtra("receiverType", receiverType);
                    // A kid id is sent only when replying to a type "1" commenter; other receivers
                    // get "0".
                    if ("1".equals(receiverType)) {
                        intent.putExtra("receiverKidID", receiverKidId);
                    } else {
                        intent.putExtra("receiverKidID", "0");
                    }
                    intent.putExtra("appKey", appKey);
                    intent.putExtra("timeSpan", timeSpan);
                    intent.putExtra("from", "releatedToMe");
                    // "yesHuifu" and the receiver's name mark this as a reply, unlike the
                    // top-level comment opened from the comment icon.
                    intent.putExtra("isHuifu", "yesHuifu");
                    intent.putExtra("Name", receiverName);
                    context.startActivity(intent);
                }
            }
        });

        // The row is returned with all listeners attached; nothing from it is kept for the next
        // call except the fields the listeners write.
        return view;
    }

    /**
     * Groups the row's view references; a new one is made on each getView call, and listeners read
     * the row position from view tags rather than from the holder.
     */
    public final class ItemViewHolder {
        public LinearLayout itemLayout;
        public CircleImageView parentAvatar;
        public TextView parentName;
        public TextView timeText;
        public ImageView shieldIcon;
        public ImageView deleteIcon;
        public CircleImageView relatedAvatar;
        public TextView relatedName;
        public TextView relatedContentText;
        public TextView relatedTimeText;
        public TextView contentText;
        public LinearLayout galleryLayout;
        public RelativeLayout galleryFullLayout;
        public ImageView gallery1;
        public ImageView gallery2;
        public ImageView gallery3;
        public ImageView gallery4;
        public ImageView gallery5;
        public ImageView gallery6;
        public ImageView gallery7;
        public ImageView gallery8;
        public ImageView gallery9;
        public Button moreButton;
        public ImageView extraIcon;
        public TextView viewCountText;
        public LinearLayout footerLayout;
        public ImageView loveIcon;
        public TextView loveCountText;
        public ImageView shareIcon;
        public TextView shareCountText;
        public ImageView commentIcon;
        public TextView commentCountText;
        public LinearLayout zanLayout;
        public TextView zanNamesText;
        public LinearLayout commentLayout;
        public NoScrollListView commentList;
        JZVideoPlayerStandard videoPlayer;
    }

    /**
     * Renders one nested comment per list row, also inflating a new view on every call and taking
     * colours from the outer adapter's context.
     */
    class CommentAdapter extends MapListAdapter {
        public CommentAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int index, View view, ViewGroup parent) {
            CommentViewHolder holder = new CommentViewHolder();
            view = inflater.inflate(R.layout.view_comment_list_item, null);
            holder.nameText = (TextView) view.findViewById(R.id.comment_listitem_name);
            holder.replyText = (TextView) view.findViewById(R.id.comment_listitem_huifu);
            holder.resourceNameText = (TextView) view.findViewById(R.id.comment_listitem_resource_name);
            holder.contentText = (TextView) view.findViewById(R.id.comment_listitem_content);
            view.setTag(holder);
            CommentViewHolder viewHolder = (CommentViewHolder) view.getTag();
            // Shielded comments, whose isShielding reads "1" or "1.0", are drawn in the hint
            // colour; both spellings are checked because this value is not passed through
            // stripDecimal, unlike ReceiverID below.
            String isShielding = MapUtil.getStringOrEmpty(items.get(index), "isShielding");
            if ("1".equals(isShielding) || "1.0".equals(isShielding)) {
                viewHolder.nameText.setTextColor(ClassDynamicAdapter.this.context.getResources().getColor(R.color.hint_text));
                viewHolder.replyText.setTextColor(ClassDynamicAdapter.this.context.getResources().getColor(R.color.hint_text));
                viewHolder.resourceNameText.setTextColor(ClassDynamicAdapter.this.context.getResources().getColor(R.color.hint_text));
                viewHolder.contentText.setTextColor(ClassDynamicAdapter.this.context.getResources().getColor(R.color.hint_text));
            }
            // A ReceiverID of "0" marks a top-level comment shown as "name :content"; any other id
            // shows the commenter's and receiver's names before the content.
            String ReceiverID = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(items.get(index), "ReceiverID"));
            String content = MapUtil.getStringOrEmpty(items.get(index), "Content");
            try {
                // Comment text is URL-decoded as UTF-8 the same way as the post text, and kept
                // undecoded if the exception is raised.
                content = URLDecoder.decode(content.replaceAll("", "%25"), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if ("0".equals(ReceiverID)) {
                String name = MapUtil.getStringOrEmpty(items.get(index), "Name");
                // For name "Sam" and content "hi" the text is "Sam :hi"; indexOf gives 0, so the
                // coloured span covers characters 0 to 3.
                String res = name + " :" + content;
                int len1 = res.indexOf(name);
                int len2 = len1 + name.length();
                android.text.SpannableString sp = new android.text.SpannableString(res);
                sp.setSpan(new android.text.style.ForegroundColorSpan(Color.parseColor("")), len1, len2, android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                viewHolder.contentText.setText(sp);
            } else {
                String name1 = MapUtil.getStringOrEmpty(items.get(index), "Name");
                String name2 = MapUtil.getStringOrEmpty(items.get(index), "ReceiverName");
                String res = name1 + "" + name2 + " :" + content;
                // Each span starts at the first occurrence of its name, so when the receiver's
                // name also appears inside the commenter's name the second span covers part of the
                // first name rather than the receiver's.
                int len1 = res.indexOf(name1);
                int len2 = len1 + name1.length();
                int len3 = res.indexOf(name2);
                int len4 = len3 + name2.length();
                android.text.SpannableString sp = new android.text.SpannableString(res);
                sp.setSpan(new android.text.style.ForegroundColorSpan(Color.parseColor("")), len1, len2, android.text.Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                sp.setSpan(new android.text.style.ForegroundColorSpan(Color.parseColor("")), len3, len4, android.text.Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                viewHolder.contentText.setText(sp);
            }

            return view;
        }

        /**
         * Only contentText receives text; all four views take the hint colour when the comment is
         * shielded.
         */
        class CommentViewHolder {
            TextView nameText;
            TextView replyText;
            TextView resourceNameText;
            TextView contentText;
        }
    }
}
