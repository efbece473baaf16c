/*
 * Renders the class-circle feed. Each entry of the inherited items list is a map for one post, and
 * getView turns it into a fully bound row: poster info, text, either a video or up to nine image
 * thumbnails, counters and an embedded comment list. Every clickable view stores its row position
 * as its tag, and the listeners read that tag back to find the post in items at click time.
 * Actions such as delete, shield, like, share and comment delete or shield confirm through
 * ConfirmDialog where needed. They then run a RequestTask thread built from credentials cached in
 * the constructor, and on a passing status check they swap an icon, remove the row or send a
 * broadcast naming the content id.
 */
package com.zalveno.ztteacher.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.CommentActivity;
import com.zalveno.ztteacher.activity.ImageDetailGalleryActivity;
import com.zalveno.ztteacher.activity.ZanListActivity;
import com.zalveno.ztteacher.dialog.ConfirmDialog;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.model.ThumbnailNameUtil;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.CommentRequest;
import com.zalveno.ztteacher.request.ContentRequest;
import com.zalveno.ztteacher.request.ContentTypeRequest;
import com.zalveno.ztteacher.request.LikeContentRequest;
import com.zalveno.ztteacher.request.ShieldCommentRequest;
import com.zalveno.ztteacher.request.ShieldContentRequest;
import com.zalveno.ztteacher.popup.SharePopup;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import com.bumptech.glide.Glide;

/**
 * 班级圈adapter
 */
public class ClassCircleAdapter extends MapListAdapter {

    /**
     * Static, so every instance shares it, and each constructor call rebuilds it. While loading,
     * for an empty URI and on failure it shows the default photo; it caches in memory and on disk,
     * and it is used for attachment thumbnails.
     */
    private static DisplayImageOptions defaultPhotoOptions;
    /**
     * Avatar options, also static and rebuilt by each constructor. They fall back to the male head
     * image while loading, for an empty URI and on failure, with memory and disk caching.
     */
    private static DisplayImageOptions maleHeadOptions;
    /**
     * Set by the like callbacks to the clicked love icon so its image can be swapped after a
     * successful request; only the most recently updated icon is held here.
     */
    private ImageView loveIcon;
    /**
     * Set by the shield callbacks to the clicked shield button so its image can be flipped between
     * the shielded and unshielded icons after the server confirms.
     */
    private ImageView shieldIcon;

    private ConnectivityManager connectivityManager;
    /**
     * Image loader singleton used for the avatar and the image thumbnails; video cover images are
     * loaded with Glide instead.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Handed, together with showCancel, to every SharePopup this adapter creates.
     */
    String shareLink = null;
    private boolean showCancel = false;
    private String shareText = null;
    private String shareTitle = null;
    /**
     * Recreated on every share click and dismissed by the platform button listener before the
     * share starts.
     */
    private SharePopup sharePopup;
    /**
     * Credentials and request parameters. userId, schoolId, mobileSerialNumber, appType, appKey
     * and timeSpan are read once in the constructor and reused by most requests, so those requests
     * share one time span value. contentId and fromWhereId are instead overwritten by each share
     * click and read later by the share result callback, so the follow-up request names whichever
     * post was last clicked for sharing.
     */
    private String userId, mobileSerialNumber, schoolId, appType,fromWhereId, appKey, timeSpan, contentId, sharePosterId;

    /**
     * Also cast to Activity for sharing and for the popup background alpha, so the share path
     * needs the adapter to be built with an Activity context.
     */
    protected Context context;
    /**
     * Source of the signed-in user, school and device values read in the constructor and again in
     * the like handler.
     */
    protected PreferenceHelper prefs;

    /**
     * One list shared by every gallery click handler. It is cleared, refilled with all attachment
     * URLs of the clicked post, then passed to the gallery activity.
     */
    ArrayList<String> attachmentUrls = new ArrayList<String>();
    /**
     * Refers to the comment adapter of the most recently bound row; every row with comments gets
     * its own new instance.
     */
    private CommentListAdapter commentAdapter;
    /**
     * Row-level list and footer references held by the adapter.
     */
    private ListView listView;
    private LinearLayout footerLayout;

    /**
     * Snapshots the user, school and device values from preferences, with empty strings as
     * defaults, and takes app type, key and time span from a single HashToken. Later preference
     * changes are not seen by this instance except where the like handler rereads them.
     */
    public ClassCircleAdapter(Context context) {
        super(context);
        this.context = context;
        prefs = new PreferenceHelper(this.context);
        // Both option sets repeat cacheInMemory; the later call simply sets the same flag again.
        maleHeadOptions = new DisplayImageOptions.Builder().cacheInMemory(true).showStubImage(R.mipmap.head_man).showImageForEmptyUri(R.mipmap.head_man)
                .showImageOnFail(R.mipmap.head_man).cacheInMemory(true).cacheOnDisc(true).build();
        defaultPhotoOptions = new DisplayImageOptions.Builder().cacheInMemory(true).showStubImage(R.mipmap.default_photo).showImageForEmptyUri(R.mipmap.default_photo)
                .showImageOnFail(R.mipmap.default_photo).cacheInMemory(true).cacheOnDisc(true).build();
        userId = prefs.getString(PreferenceKeys.userId, "");
        schoolId = prefs.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = prefs.getString(PreferenceKeys.mobileSerialNumber, "");
        // One HashToken supplies all three token values, so appType, appKey and timeSpan stay
        // consistent with each other for the lifetime of this adapter.
        HashToken hashToken = new HashToken();
        appType = hashToken.getAppType();
        appKey = hashToken.getAppKey();
        timeSpan = hashToken.getTimeSpan();
    }

    /**
     * Builds one feed row for items.get(index). A new layout is inflated on every call and the
     * recycled view argument is ignored, so each row starts from layout-default visibility and
     * carries no listeners from an earlier binding; the cost is an inflate and a full findViewById
     * pass for every row shown.
     */
    @Override
    public View getView(final int index, View view, ViewGroup group) {
        ViewHolder holder;
        // Because the layout is freshly inflated, the tag lookup below finds no holder in the
        // usual case and a new ViewHolder is built.
        View convertView = inflater.inflate(R.layout.class_dongtai_item, null);
        holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
        }
        holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.ll_class_dongtai_item);
        holder.avatarImage = (CircleImageView) convertView.findViewById(R.id.iv_parent_touxiang);
        holder.nameText = (TextView) convertView.findViewById(R.id.tv_parent_name);
        holder.timeText = (TextView) convertView.findViewById(R.id.minutes);
        holder.shieldButton = (ImageView) convertView.findViewById(R.id.iv_pingbi);
        holder.deleteButton = (ImageView) convertView.findViewById(R.id.iv_delete);
        holder.contentText = (TextView) convertView.findViewById(R.id.tv_class_dontai_content);
        holder.galleryLayout = (LinearLayout) convertView.findViewById(R.id.class_dongtai_item_gallery);
        // Row positions go onto the tags of the gallery, player, thumbnails, buttons and comment
        // list so that click handlers recover the post from items rather than holding onto values
        // from this bind.
        holder.galleryLayout.setTag(index);
        holder.videoPlayer = (JZVideoPlayerStandard)convertView.findViewById(R.id.videoplayer);
        holder.videoPlayer.setTag(index);
        holder.galleryFullLayout = (RelativeLayout) convertView.findViewById(R.id.class_dongtai_item_gallery_full);
        holder.galleryFullLayout.setTag(index);
        holder.image1 = (ImageView) convertView.findViewById(R.id.class_dongtai_item_g1);
        holder.image1.setTag(index);
        holder.image2 = (ImageView) convertView.findViewById(R.id.class_dongtai_item_g2);
        holder.image2.setTag(index);
        holder.image3 = (ImageView) convertView.findViewById(R.id.class_dongtai_item_g3);
        holder.image3.setTag(index);
        holder.image4 = (ImageView) convertView.findViewById(R.id.class_dongtai_item_g4);
        holder.image4.setTag(index);
        holder.image5 = (ImageView) convertView.findViewById(R.id.class_dongtai_item_g5);
        holder.image5.setTag(index);
        holder.image6 = (ImageView) convertView.findViewById(R.id.class_dongtai_item_g6);
        holder.image6.setTag(index);
        holder.image7 = (ImageView) convertView.findViewById(R.id.class_dongtai_item_g7);
        holder.image7.setTag(index);
        holder.image8 = (ImageView) convertView.findViewById(R.id.class_dongtai_item_g8);
        holder.image8.setTag(index);
        holder.image9 = (ImageView) convertView.findViewById(R.id.class_dongtai_item_g9);
        holder.image9.setTag(index);
        holder.moreButton = (Button) convertView.findViewById(R.id.class_dongtai_item_btn);
        holder.moreButton.setTag(index);
        holder.readCountText = (TextView) convertView.findViewById(R.id.tv_liulan);
        holder.loveImage = (ImageView) convertView.findViewById(R.id.home_detail_love_iv);
        holder.loveImage.setTag(index);
        holder.loveText = (TextView) convertView.findViewById(R.id.home_detail_love_tv);
        holder.likedLayout = (LinearLayout) convertView.findViewById(R.id.ll_yizan_parent);
        holder.likedLayout.setTag(index);
        holder.likedText = (TextView) convertView.findViewById(R.id.tv_yizan_parent);
        holder.shareImage = (ImageView) convertView.findViewById(R.id.home_detail_share_iv);
        holder.shareImage.setTag(index);
        holder.shareCountText = (TextView) convertView.findViewById(R.id.home_detail_share_tv);
        holder.shareCountText.setTag(index);
        holder.commentImage = (ImageView) convertView.findViewById(R.id.home_detail_comment_iv);
        holder.commentImage.setTag(index);
        holder.commentText = (TextView) convertView.findViewById(R.id.home_detail_comment_tv);
        holder.commentLayout = (LinearLayout) convertView.findViewById(R.id.ll_comment) ;
        holder.commentListView = (NoScrollListView) convertView.findViewById(R.id.comment_list) ;
        holder.commentListView.setTag(index);
        // The holder becomes the row's tag only after all its view references are filled.
        convertView.setTag(holder);
        // The nine thumbnail slots in display order, so attachment i is drawn into slot i by the
        // loops below.
        List<ImageView> imageViewList = new ArrayList<>();
        imageViewList.add(holder.image1);
        imageViewList.add(holder.image2);
        imageViewList.add(holder.image3);
        imageViewList.add(holder.image4);
        imageViewList.add(holder.image5);
        imageViewList.add(holder.image6);
        imageViewList.add(holder.image7);
        imageViewList.add(holder.image8);
        imageViewList.add(holder.image9);
        // Poster name for the header and the raw content text for the body.
        String name = MapUtil.getStringOrEmpty(items.get(index), "Poster");
        String content = MapUtil.getStringOrEmpty(items.get(index),  "Content");
        try {
            // The body text is URL-decoded as UTF-8. If the charset is rejected, the exception is
            // printed and content keeps its undecoded value.
            content = URLDecoder.decode(content.replaceAll("", "%25"), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String zanCount = MapUtil.getStringOrEmpty(items.get(index),  "");
        String huifuCount = MapUtil.getStringOrEmpty(items.get(index),  "Comment");
        // Read counter shown in the row footer.
        String liulanCount = MapUtil.getStringOrEmpty(items.get(index),  "readcount");
        MapUtil.getStringOrEmpty(items.get(index),  "FromWhereID");
        MapUtil.getStringOrEmpty(items.get(index), "ContentID");
        MapUtil.getStringOrEmpty(items.get(index), "ContentType");
        // PosterType and PosterID decide whether the delete control or the shield control is
        // offered further down.
        String posterType = MapUtil.getStringOrEmpty(items.get(index), "PosterType");
        String posterId = MapUtil.getStringOrEmpty(items.get(index), "PosterID");
        // Built by string concatenation, so a missing photo becomes the text "null", which the
        // check below treats as no avatar.
        String HeadURL = "" + items.get(index).get("PosterPhoto");
        String addtime = MapUtil.getStringOrEmpty(items.get(index), "AddTime");
        String MarkParents = MapUtil.getStringOrEmpty(items.get(index), "");
        String MarkZan = MapUtil.getStringOrEmpty(items.get(index), "");
        // Comment flag used later to highlight the comment icon.
        final String commentFlag = MapUtil.getStringOrEmpty(items.get(index), "isComment");
        // Post shield state; "0" means the post is currently not shielded and picks the
        // shield-offering branch below.
        String shieldFlag = MapUtil.getStringOrEmpty(items.get(index), "isShielding");
        // Forward counter shown next to the share icon.
        String forward = MapUtil.getStringOrEmpty(items.get(index), "forward");
        // Final so the share popup listener can capture it as the link to share.
        final String shareUrl = MapUtil.getStringOrEmpty(items.get(index), "");
        // The same Content value is decoded a second time to serve as the shared web page title
        // through webTitle.
        String title = MapUtil.getStringOrEmpty(items.get(index), "Content");
        try {
            title = URLDecoder.decode(title.replaceAll("", "%25"), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Only a URL that is neither empty nor "null" is loaded; otherwise the avatar keeps the
        // image from the layout.
        if (!HeadURL.equals("null") && HeadURL != null && !HeadURL.equals("")) {
            imageLoader.displayImage(HeadURL + "", holder.avatarImage, maleHeadOptions);
        }
        holder.nameText.setText(name);
        holder.timeText.setText(addtime);
        holder.readCountText.setText(""+liulanCount+"");
        holder.loveText.setText(zanCount);
        holder.commentText.setText(huifuCount);
        // The four counters are shown exactly as the post map holds them.
        holder.shareCountText.setText(forward);

        // The delete control appears only on posts whose PosterID equals the signed-in user and
        // whose PosterType is "2"; for other posts it keeps the layout's visibility and gets no
        // listener.
        if (posterId.equals(userId) && "2".equals(posterType)) {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setTag(index);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position comes from the tag set just above, and contentId and fromWhere
                    // are read at click time from the post at that position.
                    final int index = (int) v.getTag();
                    final String contentId = MapUtil.getStringOrEmpty(items.get(index), "ContentID");
                    final String fromWhere = MapUtil.getStringOrEmpty(items.get(index), "FromWhereID");
                    final ConfirmDialog confirmDialog = new ConfirmDialog(context);
                    confirmDialog.setMessage("是否删除本条动态?");
                    // The dialog is shown first and the listener attached afterwards; ok() runs
                    // only when the user confirms.
                    confirmDialog.dialog.show();
                    confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {

                        @Override
                        public void ok() {
                            // The delete request runs on a new RequestTask thread with the cached
                            // credentials; the callback receives the raw response string.
                            Thread thread = new RequestTask(context, new ContentRequest(
                                    userId, schoolId, appType, contentId, fromWhere, appKey, timeSpan,
                                    mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
                                @Override
                                public void accept(String response) {
                                    // The response is parsed into a Map, and HttpApi.checkStatus
                                    // decides between the success and failure toasts.
                                    Map data = JsonUtils.fromJsonWithClassDefault(response, Map.class);
                                    try {
                                        if (HttpApi.checkStatus(data)) {
                                            ToastUtils.showLong(context, "");
                                            Iterator<Map> j = items.iterator();
                                            while (j.hasNext()) {
                                                // Removes the first item whose ContentID, turned
                                                // into text with String.valueOf, equals the
                                                // ContentID of the post at index, then stops
                                                // scanning.
                                                if ((String.valueOf(j.next().get("ContentID"))).equals(MapUtil.getStringOrEmpty(items.get(index),  "ContentID"))) {
                                                    j.remove();
                                                    break;
                                                }
                                            }
                                            // Redraws the list so the removed post disappears and
                                            // later positions shift up by one.
                                            notifyDataSetChanged();
                                        } else {
                                            ToastUtils.showLong(context, "");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();

                                    }
                                }
                            });
                            thread.start();
                        }
                    });

                }
            });
        }
        // Shield controls exist only on PosterType "1" posts. A shield flag of "0" shows the
        // unshielded icon and offers shielding by sending "1"; any other value shows the shielded
        // icon and offers unshielding by sending "0".
        if ("1".equals(posterType)) {
            if ("0".equals(shieldFlag)) {
                holder.shieldButton.setVisibility(View.VISIBLE);
                holder.shieldButton.setImageResource(R.mipmap.btn_quxiaopingbi);
                holder.shieldButton.setTag(index);
                holder.shieldButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final int index = (int) v.getTag();

                        final String contentId = MapUtil.getStringOrEmpty(items.get(index), "ContentID");
                        final String fromWhere = MapUtil.getStringOrEmpty(items.get(index), "FromWhereID");
                        final ConfirmDialog confirmDialog = new ConfirmDialog(context);
                        confirmDialog.setMessage("是否屏蔽本条动态?");
                        confirmDialog.dialog.show();
                        confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void ok() {
                                // The "1" argument of ShieldContentRequest asks the server to
                                // shield this post.
                                Thread thread = new RequestTask(context, new ShieldContentRequest(
                                        userId, schoolId, appType,"1", contentId, fromWhere, appKey, timeSpan,
                                        mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
                                    @Override
                                    public void accept(String response) {
                                        Map data = JsonUtils.fromJsonWithClassDefault(response, Map.class);
                                        try {
                                            // Only a passing status flips the icon and notifies;
                                            // failures show a toast and leave the button as it is.
                                            if (HttpApi.checkStatus(data)) {
                                                ToastUtils.showLong(context, "屏蔽动态成功！");
                                                // v is the clicked shield button itself, and
                                                // findViewById on a view returns that view when the
                                                // id matches, so the clicked button's icon becomes
                                                // the shielded image.
                                                shieldIcon = (ImageView) v.findViewById(R.id.iv_pingbi);
                                                shieldIcon.setImageResource(R.mipmap.btn_pingbi);
                                                // Broadcasts shielding.class.fragment with the
                                                // content id; the adapter's own items are not
                                                // changed here, so the post's shield flag in items
                                                // is what it was before.
                                                Intent intent = new Intent();
                                                intent.putExtra("contentid", contentId);
                                                intent.setAction("shielding.class.fragment");
                                                context.sendBroadcast(intent);
                                            } else {
                                                ToastUtils.showLong(context, "屏蔽动态失败！");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                thread.start();

                            }
                        });

                    }

                });
            } else {
                // The branch for posts that are already shielded: same flow as above with the
                // opposite request and icon.
                holder.shieldButton.setVisibility(View.VISIBLE);
                holder.shieldButton.setImageResource(R.mipmap.btn_pingbi);
                holder.shieldButton.setTag(index);
                holder.shieldButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final int index = (int) v.getTag();

                        final String contentId = MapUtil.getStringOrEmpty(items.get(index), "ContentID");
                        final String fromWhere = MapUtil.getStringOrEmpty(items.get(index), "FromWhereID");
                        final ConfirmDialog confirmDialog = new ConfirmDialog(context);
                        confirmDialog.setMessage("是否取消屏蔽本条动态?");
                        confirmDialog.dialog.show();
                        confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void ok() {
                                // The "0" argument of ShieldContentRequest asks the server to lift
                                // the shield.
                                Thread thread = new RequestTask(context, new ShieldContentRequest(
                                        userId, schoolId,appType, "0", contentId, fromWhere, appKey, timeSpan,
                                        mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
                                    @Override
                                    public void accept(String response) {
                                        Map data = JsonUtils.fromJsonWithClassDefault(response, Map.class);
                                        try {
                                            if (HttpApi.checkStatus(data)) {
                                                ToastUtils.showLong(context, "取消屏蔽动态成功！");
                                                // Flips the clicked button back to the unshielded
                                                // icon.
                                                shieldIcon = (ImageView) v.findViewById(R.id.iv_pingbi);
                                                shieldIcon.setImageResource(R.mipmap.btn_quxiaopingbi);
                                            // Broadcasts quxiaoshielding.class.fragment with the
                                            // content id once the unshield succeeds.
                                            Intent intent = new Intent();
                                            intent.putExtra("contentid", contentId);
                                            intent.setAction("quxiaoshielding.class.fragment");
                                            context.sendBroadcast(intent);
                                            } else {
                                                ToastUtils.showLong(context, "");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                thread.start();

                            }
                        });

                    }

                });
            }

        }
        // Empty text hides the body view; setText still runs afterwards, so the view's text
        // matches the item in both cases.
        if ("".equals(content)) {
            holder.contentText.setVisibility(View.GONE);
        }
        holder.contentText.setText(content);

        // The gallery container is always made visible; what fills it depends on the attachments
        // below.
        holder.galleryLayout.setVisibility(View.VISIBLE);

        // If the Attachments key is absent or its value is null, neither the video player nor the
        // image grid changes from its layout visibility. An empty list hides both explicitly in
        // the else branch further down.
        if (items.get(index).containsKey("Attachments")) {
            final List<Map> Attachments = (List<Map>) items.get(index).get("Attachments");
            if (Attachments != null) {
                if (Attachments.size() > 0) {
                    // Only the first attachment decides the mode: when its sType, passed through
                    // stripDecimal, equals "2" the post is played as a video, and otherwise every
                    // attachment is treated as an image.
                    if ("2".equals(StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(Attachments.get(0), "sType")))) {
                        holder.videoPlayer.setVisibility(View.VISIBLE);
                        // The video source is the first attachment's attachmentUrl; any further
                        // attachments are not shown in video mode.
                        String photoUrl = MapUtil.getStringOrEmpty(Attachments.get(0), "attachmentUrl");
                        holder.videoPlayer.setUp(photoUrl, 1, new Object[0]);
                        holder.videoPlayer.setTag(index);
                        String VideoHead = MapUtil.getStringOrEmpty(Attachments.get(0), "attachmentcoverUrl");
                        Uri.parse(VideoHead);
                        // An empty cover URL puts the default photo into the player's thumbnail;
                        // otherwise Glide loads the cover URL into it.
                        if ("".equals(VideoHead)) {
                            Glide.with(context).load(R.mipmap.default_photo).into(holder.videoPlayer.thumbImageView);
                        } else {

                            Glide.with(context).load(VideoHead).into(holder.videoPlayer.thumbImageView);
                        }
                    } else {
                        // 为图片的时候
                        holder.galleryFullLayout.setVisibility(View.VISIBLE);
                        // One or two images are aligned to the left of the gallery container.
                        if (Attachments.size() == 1 || Attachments.size() == 2) {
                            holder.galleryFullLayout.setGravity(Gravity.LEFT);
                        }
                        // With at most nine attachments each one gets its own slot. For example, 4
                        // attachments fill slots 1 to 4 and leave slots 5 to 9 as the layout set
                        // them.
                        if (Attachments.size() < 10) {
                            for (int i = 0; i < Attachments.size(); i++) {
                                String thePhotoUrl = MapUtil.getStringOrEmpty(Attachments.get(i), "attachmentUrl");
                                // Each thumbnail URL is derived from the full attachment URL by
                                // ThumbnailNameUtil.appendSltSuffix; the gallery activity later
                                // receives the full URLs.
                                String theSmallPhotoUrl = ThumbnailNameUtil.appendSltSuffix(thePhotoUrl);
                                imageLoader.displayImage(theSmallPhotoUrl + "", imageViewList.get(i), defaultPhotoOptions);
                                imageViewList.get(i).setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Ten or more attachments fill all nine slots and reveal the more
                            // button. For example, 12 attachments show slots 1 to 9 and the label
                            // "+3", which is 12 minus 9.
                            for (int i = 0; i < 9; i++) {
                                String thePhotoUrl = MapUtil.getStringOrEmpty(Attachments.get(i), "attachmentUrl");
                                String theSmallPhotoUrl = ThumbnailNameUtil.appendSltSuffix(thePhotoUrl);
                                imageLoader.displayImage(theSmallPhotoUrl + "", imageViewList.get(i), defaultPhotoOptions);
                                imageViewList.get(i).setVisibility(View.VISIBLE);
                            }
                            holder.moreButton.setVisibility(View.VISIBLE);
                            // In this branch the size is at least 10, so this check always passes.
                            if (Attachments.size() > 9) {
                                holder.moreButton.setText("+" + (Attachments.size() - 9));
                            }

                        }

                        //Setting Click Listeners
                        holder.image1.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                int index = (int) v.getTag();
                                List<Map> Attachments = (List<Map>) items.get(index).get("Attachments");
                                if (Attachments != null) {
                                    // An empty attachment list makes the click do nothing.
                                    if (Attachments.isEmpty()) {
                                    } else {
                                        attachmentUrls.clear();
                                        for (int i = 0; i < Attachments.size(); i++) {
                                            String photoUrl = MapUtil.getStringOrEmpty(Attachments.get(i), "attachmentUrl");
                                            attachmentUrls.add(photoUrl);
                                        }
                                        // Position 0 opens the gallery on the first image of the
                                        // full list.
                                        ImageDetailGalleryActivity.start(context, 0, attachmentUrls);
                                    }
                                }

                            }
                        });

                        holder.image2.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                int index = (int) v.getTag();
                                List<Map> Attachments = (List<Map>) items.get(index).get("Attachments");
                                if (Attachments != null) {
                                    if (Attachments.isEmpty()) {
                                    } else {
                                        attachmentUrls.clear();
                                        for (int i = 0; i < Attachments.size(); i++) {
                                            String photoUrl = MapUtil.getStringOrEmpty(Attachments.get(i), "attachmentUrl");
                                            attachmentUrls.add(photoUrl);
                                        }
                                        // Position 1 opens the gallery on the second image.
                                        ImageDetailGalleryActivity.start(context, 1, attachmentUrls);
                                    }
                                }

                            }
                        });

                        holder.image3.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                int index = (int) v.getTag();
                                List<Map> Attachments = (List<Map>) items.get(index).get("Attachments");
                                if (Attachments != null) {
                                    if (Attachments.isEmpty()) {
                                    } else {
                                        attachmentUrls.clear();
                                        for (int i = 0; i < Attachments.size(); i++) {
                                            String photoUrl = MapUtil.getStringOrEmpty(Attachments.get(i), "attachmentUrl");
                                            attachmentUrls.add(photoUrl);
                                        }
                                        // Position 2 opens the gallery on the third image.
                                        ImageDetailGalleryActivity.start(context, 2, attachmentUrls);
                                    }
                                }

                            }
                        });

                        holder.image4.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                int index = (int) v.getTag();
                                List<Map> Attachments = (List<Map>) items.get(index).get("Attachments");
                                if (Attachments != null) {
                                    if (Attachments.isEmpty()) {
                                    } else {
                                        attachmentUrls.clear();
                                        for (int i = 0; i < Attachments.size(); i++) {
                                            String photoUrl = MapUtil.getStringOrEmpty(Attachments.get(i), "attachmentUrl");
                                            attachmentUrls.add(photoUrl);
                                        }
                                        // Position 3 opens the gallery on the fourth image.
                                        ImageDetailGalleryActivity.start(context, 3, attachmentUrls);
                                    }
                                }
                            }
                        });

                        holder.image5.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                int index = (int) v.getTag();
                                List<Map> Attachments = (List<Map>) items.get(index).get("Attachments");
                                if (Attachments != null) {
                                    if (Attachments.isEmpty()) {
                                    } else {
                                        attachmentUrls.clear();
                                        for (int i = 0; i < Attachments.size(); i++) {
                                            String photoUrl = MapUtil.getStringOrEmpty(Attachments.get(i), "attachmentUrl");
                                            attachmentUrls.add(photoUrl);
                                        }
                                        // Position 4 opens the gallery on the fifth image.
                                        ImageDetailGalleryActivity.start(context, 4, attachmentUrls);
                                    }
                                }
                            }
                        });

                        holder.image6.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                int index = (int) v.getTag();
                                List<Map> Attachments = (List<Map>) items.get(index).get("Attachments");
                                if (Attachments != null) {
                                    if (Attachments.isEmpty()) {
                                    } else {
                                        attachmentUrls.clear();
                                        for (int i = 0; i < Attachments.size(); i++) {
                                            String photoUrl = MapUtil.getStringOrEmpty(Attachments.get(i), "attachmentUrl");
                                            attachmentUrls.add(photoUrl);
                                        }
                                        // Position 5 opens the gallery on the sixth image.
                                        ImageDetailGalleryActivity.start(context, 5, attachmentUrls);
                                    }
                                }

                            }
                        });

                        holder.image7.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                int index = (int) v.getTag();
                                List<Map> Attachments = (List<Map>) items.get(index).get("Attachments");
                                if (Attachments != null) {
                                    if (Attachments.isEmpty()) {
                                    } else {
                                        attachmentUrls.clear();
                                        for (int i = 0; i < Attachments.size(); i++) {
                                            String photoUrl = MapUtil.getStringOrEmpty(Attachments.get(i), "attachmentUrl");
                                            attachmentUrls.add(photoUrl);
                                        }
                                        // Position 6 opens the gallery on the seventh image.
                                        ImageDetailGalleryActivity.start(context, 6, attachmentUrls);
                                    }
                                }

                            }
                        });

                        holder.image8.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                int index = (int) v.getTag();
                                List<Map> Attachments = (List<Map>) items.get(index).get("Attachments");
                                if (Attachments != null) {
                                    if (Attachments.isEmpty()) {
                                    } else {
                                        attachmentUrls.clear();
                                        for (int i = 0; i < Attachments.size(); i++) {
                                            String photoUrl = MapUtil.getStringOrEmpty(Attachments.get(i), "attachmentUrl");
                                            attachmentUrls.add(photoUrl);
                                        }
                                        // Position 7 opens the gallery on the eighth image.
                                        ImageDetailGalleryActivity.start(context, 7, attachmentUrls);
                                    }
                                }

                            }
                        });

                        // getVisibility() == 0 means VISIBLE. When the more button shows, it opens
                        // the gallery at position 8 and the ninth thumbnail gets no listener of
                        // its own; otherwise the ninth thumbnail opens at position 8.
                        if (holder.moreButton.getVisibility() == 0) {
                            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int index = (int) v.getTag();
                                    List<Map> Attachments = (List<Map>) items.get(index).get("Attachments");
                                    if (Attachments != null) {
                                        if (Attachments.isEmpty()) {
                                        } else {
                                            attachmentUrls.clear();
                                            for (int i = 0; i < Attachments.size(); i++) {
                                                String photoUrl = MapUtil.getStringOrEmpty(Attachments.get(i), "attachmentUrl");
                                                attachmentUrls.add(photoUrl);
                                            }
                                            // With 12 images, position 8 opens the ninth image,
                                            // and the user can move on from there to images 10 to
                                            // 12 in the full list.
                                            ImageDetailGalleryActivity.start(context, 8, attachmentUrls);
                                        }
                                    }


                                }
                            });
                        } else {
                            holder.image9.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int index = (int) v.getTag();
                                    List<Map> Attachments = (List<Map>) items.get(index).get("Attachments");
                                    if (Attachments != null) {
                                        if (Attachments.isEmpty()) {
                                        } else {
                                            attachmentUrls.clear();
                                            for (int i = 0; i < Attachments.size(); i++) {
                                                String photoUrl = MapUtil.getStringOrEmpty(Attachments.get(i), "attachmentUrl");
                                                attachmentUrls.add(photoUrl);
                                            }
                                            ImageDetailGalleryActivity.start(context, 8, attachmentUrls);
                                        }
                                    }

                                }
                            });
                        }
                    }


                } else {
                    // An empty attachment list hides both the video player and the image grid.
                    holder.videoPlayer.setVisibility(View.GONE);
                    holder.galleryFullLayout.setVisibility(View.GONE);
                }
            }
        }
        // 点赞列表
        holder.likedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = (int) view.getTag();
                // Writes the whole post map to standard output on every click.
                System.out.println("datas.get(index)++++++++++++++++++++++" + items.get(index));
                final List<Map> mapList = (List<Map>) items.get(index).get("");

                Intent intent = new Intent(context, ZanListActivity.class);
                intent.putExtra("", (Serializable) mapList);
                context.startActivity(intent);
            }
        });
        //点赞接口
        holder.loveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Log.i("", "");
                final int index = (int) view.getTag();
                final String contentId = MapUtil.getStringOrEmpty(items.get(index), "ContentID");
                final String fromWhere = MapUtil.getStringOrEmpty(items.get(index), "FromWhereID");
                // userId and schoolId are reread from preferences, and a fresh HashToken supplies
                // a new app type, key and time span for this request only. These locals shadow the
                // cached fields, while mobileSerialNumber still comes from the constructor
                // snapshot.
                final String userId = prefs.getString(PreferenceKeys.userId, "");
                final String schoolId = prefs.getString(PreferenceKeys.schoolId, "");
                HashToken hashToken = new HashToken();
                String appType = hashToken.getAppType();
                String appKey = hashToken.getAppKey();
                String timeSpan = hashToken.getTimeSpan();
                if ("0".equals(MapUtil.getStringOrEmpty(items.get(index), ""))) {//0-没点赞  1-已点赞
                    Thread thread = new RequestTask(context, new LikeContentRequest(
                            userId, schoolId, appType,contentId, fromWhere, "1", appKey, timeSpan,
                            mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
                        @Override
                        public void accept(String response) {
                            Map data = JsonUtils.fromJsonWithClassDefault(response, Map.class);
                            try {
                                if (HttpApi.checkStatus(data)) {
                                    // view is the love icon itself, so on success its image
                                    // becomes the liked icon.
                                    loveIcon = (ImageView) view.findViewById(R.id.home_detail_love_iv);
                                    loveIcon.setImageResource(R.mipmap.btn_zan_pre);
                                    // The like string taken from the response is sent in a second
                                    // broadcast, zanStr.class.fragment, after the
                                    // zan.class.fragment broadcast that carries only the content
                                    // id.
                                    final String zanStr = "" + data.get("");
                                    Intent intent = new Intent();
                                    intent.putExtra("contentid", contentId);
                                    intent.setAction("zan.class.fragment");
                                    context.sendBroadcast(intent);
                                    intent = new Intent();
                                    intent.putExtra("contentid", contentId);
                                    intent.putExtra("zanString",zanStr);
                                    intent.setAction("zanStr.class.fragment");
                                    context.sendBroadcast(intent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    thread.start();

                } else {
                    // Unlike path: same request with "0" as the like argument.
                    Thread thread2 = new RequestTask(context, new LikeContentRequest(
                            userId, schoolId, appType,
                            contentId, fromWhere, "0", appKey, timeSpan,
                            mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
                        @Override
                        public void accept(String response) {
                            Map data = JsonUtils.fromJsonWithClassDefault(response, Map.class);
                            try {
                                if (HttpApi.checkStatus(data)) {
                                    // On a successful unlike the clicked icon returns to the plain
                                    // like image.
                                    loveIcon = (ImageView) view.findViewById(R.id.home_detail_love_iv);
                                    loveIcon.setImageResource(R.mipmap.btn_zan);
                                    final String zanStr = "" + data.get("");
                                    Intent intent = new Intent();
                                    intent.putExtra("contentid", contentId);
                                    // The first unlike broadcast carries only the content id; the
                                    // second again carries the response's like string under
                                    // zanStr.class.fragment.
                                    intent.setAction("");
                                    context.sendBroadcast(intent);
                                    intent = new Intent();
                                    intent.putExtra("contentid", contentId);
                                    intent.putExtra("zanString",zanStr);
                                    intent.setAction("zanStr.class.fragment");
                                    context.sendBroadcast(intent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    thread2.start();
                }
            }
        });
        //分享
        UMShareListener umShareListener = new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
            }
            @Override
            public void onResult(SHARE_MEDIA platform) {
                ToastUtils.showLong(context, "");
                Thread thread = new RequestTask(context, new ContentTypeRequest(
                        userId, schoolId, sharePosterId, appType, contentId, fromWhereId, appKey, timeSpan,
                        mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
                    @Override
                    public void accept(String response) {
                        Map data = JsonUtils.fromJsonWithClassDefault(response, Map.class);
                        try {
                            // The forward broadcast goes out only after the server confirms the
                            // share report; a failed status sends nothing.
                            if (HttpApi.checkStatus(data)) {
                                Intent intent = new Intent();
                                intent.putExtra("contentid", contentId);
                                intent.setAction("zhuanfa.class.fragment");
                                context.sendBroadcast(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            }
            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                ToastUtils.showLong(context, "");
            }
            @Override
            public void onCancel(SHARE_MEDIA share_media) {
                ToastUtils.showLong(context, "");
            }
        };
        // Copied to a final local so the anonymous share listener can capture the decoded title.
        final String webTitle = title;
        holder.shareImage.setOnClickListener(new View.OnClickListener() {
            //分享
            @Override
            public void onClick(final View view) {
                final int index = (int) view.getTag();
                // Stores the clicked post's ids in the shared fields that the share result
                // callback reads when the platform reports success.
                contentId = MapUtil.getStringOrEmpty(items.get(index), "ContentID");
                fromWhereId = MapUtil.getStringOrEmpty(items.get(index), "FromWhereID");

                // Runs when a platform button in the popup is tapped. It closes the popup and
                // restores the activity's background alpha to 1, then shares a web link for
                // shareUrl with the post title to the platform whose button id matched.
                View.OnClickListener shareListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sharePopup.dismiss();
                        sharePopup.setBackgroundAlpha((Activity) context, 1f);

                        // The web object is built before the switch, so every listed platform
                        // shares the same link and title.
                        UMWeb web = new UMWeb(shareUrl);

                        web.setTitle(webTitle);
                        web.setDescription("");

                        switch (v.getId()) {
                            case R.id.share_wechat:
                                new ShareAction((Activity) context)
                                        .setPlatform(SHARE_MEDIA.WEIXIN)
                                        .withText("")
                                        .withMedia(web)
                                        .setCallback(umShareListener)
                                        .share();
                                break;
                            case R.id.share_wechat_circle:
                                // 向第三方通知
                                new ShareAction((Activity) context)
                                        .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                                        .withText("")
                                        .withMedia(web)
                                        .setCallback(umShareListener)
                                        .share();
                                break;
                            case R.id.share_qq:
                                // 向第三方通知
                                new ShareAction((Activity) context)
                                        .setPlatform(SHARE_MEDIA.QQ)
                                        .withText("")
                                        .withMedia(web)
                                        .setCallback(umShareListener)
                                        .share();
                                break;
                            case R.id.share_qqzone:
                                // 向第三方通知
                                new ShareAction((Activity) context)
                                        .setPlatform(SHARE_MEDIA.QZONE)
                                        .withText("")
                                        .withMedia(web)
                                        .setCallback(umShareListener)
                                        .share();
                                break;
                            // This platform builds its own web object with the app icon as
                            // thumbnail and preset text; the other platforms share the link
                            // without a thumbnail.
                            case R.id.share_sina:
                                // 向第三方通知
                                web = new UMWeb(shareUrl);
                                web.setTitle(webTitle);
                                web.setThumb(new UMImage(context, R.mipmap.teacher_icon));
                                web.setDescription("");
                                new ShareAction((Activity) context)
                                        .setPlatform(SHARE_MEDIA.SINA)
                                        .withText("想对宝宝说什么...")
                                        .withMedia(web)
                                        .setCallback(umShareListener)
                                        .share();
                                break;
                            // Any other id only closes the popup and shares nothing.
                            default:
                                break;
                        }

                    }

                };

                // A new popup is created each time and shown at the bottom center of the window
                // containing the clicked view.
                sharePopup = new SharePopup(context, shareListener, shareLink, showCancel);
                sharePopup.showAtLocation(view,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        // Any like mark other than "0" shows the liked icon and the main color; "0" leaves the
        // layout defaults.
        if (!"0".equals(MarkZan)) {//0没赞过
            holder.loveImage.setImageResource(R.mipmap.btn_zan_pre);
            holder.loveText.setTextColor(context.getResources().getColor(R.color.main_color));
        }
        // Any comment flag other than "0" highlights the comment icon and count in the main color.
        if (!"0".equals(commentFlag)) {//0非自己
            holder.commentImage.setImageResource(R.mipmap.btn_pinglun_pre);
            holder.commentText.setTextColor(context.getResources().getColor(R.color.main_color));
        }
        // A liker list that is neither empty nor "null" shows the liked bar. parentId.length
        // counts the comma-separated entries, so "A,B,C" gives 3; String.split drops trailing
        // empty strings, so "A,B," counts 2.
        if (MarkParents != null && !"".equals(MarkParents) && !"null".equals(MarkParents)) {
            holder.likedLayout.setVisibility(View.VISIBLE);
            String[] parentId = MarkParents.split(",");

            holder.likedText.setText(MarkParents + "" + parentId.length + "");
        }

        // The comment area shows whenever the key exists. The list view only appears, with a new
        // CommentListAdapter, when the list is non-null and non-empty.
        if (items.get(index).containsKey("commentList")) {
            holder.commentLayout.setVisibility(View.VISIBLE);
            final List<Map> commentList = (List<Map>) items.get(index).get("commentList");
            if (commentList != null) {
                if (commentList.size() > 0) {
                    holder.commentListView.setVisibility(View.VISIBLE);
                    commentAdapter = new CommentListAdapter(context);
                    commentAdapter.setItems(commentList);
                    holder.commentListView.setAdapter(commentAdapter);
                }
            }
        }
        // Opens CommentActivity for a new top-level comment on this post. Receiver id, type and
        // kid id are all "0", isHuifu is "noHuifu", and Name is the poster name captured from this
        // bind.
        holder.commentImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                final int index = (int) view.getTag();

                final String contentId = MapUtil.getStringOrEmpty(items.get(index), "ContentID");
                final String fromWhere = MapUtil.getStringOrEmpty(items.get(index), "FromWhereID");

                Intent intent = new Intent(context, CommentActivity.class);
                intent.putExtra("userid",  userId);
                intent.putExtra("schoolid",  schoolId);
                intent.putExtra("appType", appType);
                intent.putExtra("contentid", contentId);
                intent.putExtra("contenttype", fromWhere);
                intent.putExtra("receiverID", "0");
                intent.putExtra("receiverType", "0");
                intent.putExtra("receiverKidID", "0");
                intent.putExtra("appKey",  appKey);
                intent.putExtra("timeSpan",timeSpan);
                intent.putExtra("from","classCricle");
                intent.putExtra("isHuifu","noHuifu");
                // name is the value captured when the row was bound, not reread at click time.
                intent.putExtra("Name",name);//接口返回的
                context.startActivity(intent);

            }

        });



        // Finds the post through the index captured by getView rather than a view tag, and picks
        // the comment at the pressed row position id from the post's commentList. A comment by the
        // signed-in user with UserType "2" offers deletion. A UserType "1" comment offers
        // shielding when its isShielding is "0" and unshielding otherwise, and other comments get
        // no dialog.
        holder.commentListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int id, long l) {
                final String contentId = MapUtil.getStringOrEmpty(items.get(index), "ContentID");
                final String fromWhere = MapUtil.getStringOrEmpty(items.get(index), "FromWhereID");
                List<Map> comments = (List<Map>) items.get(index).get("commentList");
                final String commentId = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(comments.get(id), ""));
                String commentUserId = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(comments.get(id), "UserID"));
                StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(comments.get(id), "Name"));
                final String commentUserType = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(comments.get(id), "UserType"));
                StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(comments.get(id), ""));
                // The same user and type test as the post delete control: only the signed-in
                // user's own UserType "2" comments can be deleted.
                if (commentUserId.equals(userId) && "2".equals(commentUserType)) {

                    final ConfirmDialog confirmDialog = new ConfirmDialog(context);
                    confirmDialog.setMessage("");
                    confirmDialog.dialog.show();
                    confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void ok() {
                            // Deletes the comment with CommentRequest. On success it broadcasts
                            // the response's new commentList and isComment flag under
                            // deletecomment.class.fragment, leaving this adapter's items
                            // unchanged.
                            Thread thread = new RequestTask(context, new CommentRequest(
                                    userId, schoolId, appType, commentId, contentId, fromWhere,
                                    appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
                                @Override
                                public void accept(String response) {
                                    Map data = JsonUtils.fromJsonWithClassDefault(response, Map.class);
                                    try {
                                        if (HttpApi.checkStatus(data)) {
                                            ToastUtils.showLong(context, "删除评论成功");
                                            List<Map> commentList = new ArrayList<>();
                                            // The empty list created just above is replaced by the
                                            // response's list. If that value is not an ArrayList
                                            // the cast throws, and the catch only prints the
                                            // error.
                                            commentList = (ArrayList<Map>) data.get("commentList");
                                            String isComment = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(data, "isComment"));
                                            Intent intent = new Intent();
                                            intent.putExtra("contentid", contentId);
                                            intent.putExtra("isComment", isComment);
                                            intent.putExtra("mapList", (Serializable) commentList);
                                            intent.setAction("deletecomment.class.fragment");
                                            context.sendBroadcast(intent);
                                        } else {
                                            ToastUtils.showLong(context, "");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            thread.start();
                        }
                    });
                }
                // UserType "1" comments get the shield or unshield choice depending on their own
                // isShielding value.
                if ("1".equals(commentUserType)) {
                    // 家长的评论操作 有回复和屏蔽
                    String isShieldingComment = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(comments.get(id), "isShielding"));
                    if ("0".equals(isShieldingComment)) {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(context);
                        confirmDialog.setMessage("");
                        confirmDialog.dialog.show();
                        confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void ok() {
                                // The "1" argument of ShieldCommentRequest shields the comment; on
                                // success the returned comment list is broadcast under
                                // shieldingcomment.class.fragment.
                                Thread thread = new RequestTask(context, new ShieldCommentRequest(
                                        userId, schoolId,appType,"1", commentId, contentId, fromWhere,
                                        appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
                                    @Override
                                    public void accept(String response) {
                                        Map data = JsonUtils.fromJsonWithClassDefault(response, Map.class);
                                        try {
                                            if (HttpApi.checkStatus(data)) {
                                                ToastUtils.showLong(context, "屏蔽评论成功");
                                                List<Map> commentList = new ArrayList<>();
                                                commentList = (ArrayList<Map>) data.get("commentList");
                                                Intent intent = new Intent();
                                                intent.putExtra("contentid", contentId);
                                                intent.putExtra("mapList", (Serializable) commentList);
                                                intent.setAction("shieldingcomment.class.fragment");
                                                context.sendBroadcast(intent);
                                            } else {
                                                ToastUtils.showLong(context, "");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                thread.start();
                            }
                        });
                    } else {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(context);
                        confirmDialog.setMessage("");
                        confirmDialog.dialog.show();
                        confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void ok() {
                                // The "0" argument lifts the shield; the result goes out under the
                                // same shieldingcomment.class.fragment action, with the returned
                                // comment list.
                                Thread thread = new RequestTask(context, new ShieldCommentRequest(
                                        userId, schoolId,appType,"0", commentId, contentId, fromWhere,
                                        appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
                                    @Override
                                    public void accept(String response) {
                                        Map data = JsonUtils.fromJsonWithClassDefault(response, Map.class);
                                        try {
                                            if (HttpApi.checkStatus(data)) {
                                                ToastUtils.showLong(context, "取消屏蔽成功");
                                                List<Map> commentList = new ArrayList<>();
                                                commentList = (ArrayList<Map>) data.get("commentList");
                                                Intent intent = new Intent();
                                                intent.putExtra("contentid", contentId);
                                                intent.putExtra("mapList", (Serializable) commentList);
                                                intent.setAction("shieldingcomment.class.fragment");
                                                context.sendBroadcast(intent);
                                            } else {
                                                ToastUtils.showLong(context, "");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                thread.start();
                            }
                        });
                    }
                }

                // Returning true consumes the long press, so the item click listener below does
                // not also fire for it.
                return true;//消耗了触摸事件
            }
        });
        // Tapping a comment opens CommentActivity as a reply to its author. Nothing happens when
        // the author is the signed-in user with UserType "2". The author's kid id is forwarded
        // only for UserType "1" authors, and "0" is sent otherwise.
        holder.commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int id, long arg3) {
                final String contentId = MapUtil.getStringOrEmpty(items.get(index), "ContentID");
                final String fromWhere = MapUtil.getStringOrEmpty(items.get(index), "FromWhereID");
                List<Map> comments = (List<Map>) items.get(index).get("commentList");
                StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(comments.get(id), ""));
                String commentUserId = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(comments.get(id), "UserID"));
                String commentName = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(comments.get(id), "Name"));
                final String commentUserType = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(comments.get(id), "UserType"));
                String commentKidId = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(comments.get(id), ""));

                // The branch for the user's own comments stays empty, so tapping your own comment
                // has no effect.
                if (commentUserId.equals(userId) && "2".equals(commentUserType)) {//自己不能回复自己
                } else {
                    // 评论和回复
                    Intent intent = new Intent(context, CommentActivity.class);
                    intent.putExtra("userid", userId);
                    intent.putExtra("schoolid", schoolId);
                    intent.putExtra("appType", appType);
                    intent.putExtra("contentid", contentId);
                    intent.putExtra("contenttype", fromWhere);
                    // The tapped comment's author becomes the reply receiver, and isHuifu
                    // "yesHuifu" marks the activity as a reply rather than a new comment.
                    intent.putExtra("receiverID", commentUserId);
                    intent.putExtra("receiverType", commentUserType);
                    if ("1".equals(commentUserType)) {
                        intent.putExtra("receiverKidID",commentKidId);
                    }else {
                        intent.putExtra("receiverKidID","0");
                    }
                    intent.putExtra("appKey", appKey);
                    intent.putExtra("timeSpan", timeSpan);
                    intent.putExtra("from","classCricle");
                    intent.putExtra("isHuifu","yesHuifu");
                    intent.putExtra("Name",commentName);//接口返回的
                    context.startActivity(intent);
                }
            }
        });
        // Returns the freshly inflated row with its holder set as tag.
        return convertView;
    }

    /**
     * Binds the comment maps of one post. Each row shows a single text with colored name spans,
     * and all four text views turn grey when the comment is shielded.
     */
    class CommentListAdapter extends MapListAdapter {

        public CommentListAdapter(Context context) {
            super(context);

        }

        @Override
        public View getView(final int index, View view, ViewGroup parent) {

            // A new holder and layout for every call. The tag is set and then read straight back,
            // so the holder used is always the one just built.
            CommentViewHolder holder = new CommentViewHolder();
            View convertView = inflater.inflate(R.layout.view_comment_list_item,
                    null);
            holder.nameText = (TextView) convertView.findViewById(R.id.comment_listitem_name);
            holder.replyText = (TextView) convertView.findViewById(R.id.comment_listitem_huifu);
            holder.receiverNameText = (TextView) convertView.findViewById(R.id.comment_listitem_resource_name);
            holder.contentText = (TextView) convertView.findViewById(R.id.comment_listitem_content);

            convertView.setTag(holder);
            holder = (CommentViewHolder) convertView.getTag();

            String state = MapUtil.getStringOrEmpty(items.get(index), "isShielding");
            // Accepts both "1" and "1.0", so a numeric flag that became text with a decimal part
            // still greys the comment.
            if ("1".equals(state) || "1.0".equals(state)) {
                holder.nameText.setTextColor(ClassCircleAdapter.this.context.getResources().getColor(R.color.hint_text));
                holder.replyText.setTextColor(ClassCircleAdapter.this.context.getResources().getColor(R.color.hint_text));
                holder.receiverNameText.setTextColor(ClassCircleAdapter.this.context.getResources().getColor(R.color.hint_text));
                holder.contentText.setTextColor(ClassCircleAdapter.this.context.getResources().getColor(R.color.hint_text));
            }
            // A ReceiverID of "0", after stripDecimal, marks a top-level comment; any other value
            // is treated as a reply to someone.
            String receiverId = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(items.get(index), "ReceiverID"));
            String textMess = MapUtil.getStringOrEmpty(items.get(index), "Content");
            try {
                // Comment text is URL-decoded as UTF-8 like the post body. If the charset is
                // rejected it stays undecoded.
                textMess = URLDecoder.decode(textMess.replaceAll("", "%25"), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Top-level text is the name, then " :", then the content, with the name span starting
            // at the name's first occurrence. For example, name "Li" and content "hi" give "Li
            // :hi", with the span on characters 0 to 2.
            if ("0".equals(receiverId)) {
                String commentName = MapUtil.getStringOrEmpty(items.get(index), "Name");
                String oString = commentName + " :" + textMess;
                int one = oString.indexOf(commentName);
                int onelen = commentName.length();
                SpannableString oSpannableString = new SpannableString(oString);
                oSpannableString.setSpan(new ForegroundColorSpan(Color.parseColor("")), one, one + onelen, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                holder.contentText.setText(oSpannableString);

            } else {
                // A reply joins the commenter name, the receiver name, " :" and the content. Each
                // name's color span starts where indexOf first finds that name in the joined text
                // and covers its length.
                String commentReceiverName = MapUtil.getStringOrEmpty(items.get(index), "Name");
                String receiverName = MapUtil.getStringOrEmpty(items.get(index), "ReceiverName");
                String oString = commentReceiverName + "" + receiverName + " :" + textMess;
                int one = oString.indexOf(commentReceiverName);
                int onelen = commentReceiverName.length();
                int two = oString.indexOf(receiverName);
                int twolen = receiverName.length();
                SpannableString oSpannableString = new SpannableString(oString);
                // SPAN_EXCLUSIVE_INCLUSIVE lets text inserted at a span's end take its color; the
                // top-level case uses SPAN_INCLUSIVE_EXCLUSIVE instead.
                oSpannableString.setSpan(new ForegroundColorSpan(Color.parseColor("")), one, one + onelen, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                oSpannableString.setSpan(new ForegroundColorSpan(Color.parseColor("")), two, two + twolen, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                holder.contentText.setText(oSpannableString);
            }
            return convertView;
        }

        /**
         * The four text views of one comment row. Only contentText receives text; the other three
         * are only recolored when the comment is shielded.
         */
        class CommentViewHolder {
            TextView nameText;
            TextView replyText;
            TextView receiverNameText;
            TextView contentText;
        }
    }

    /**
     * References to one feed row's views, filled by getView and stored as that row's tag.
     */
    public final class ViewHolder {
        public LinearLayout itemLayout;
        public CircleImageView avatarImage;
        public TextView nameText;
        public TextView timeText;
        public ImageView deleteButton;
        public ImageView shieldButton;
        public TextView contentText;
        public LinearLayout galleryLayout;
        JZVideoPlayerStandard videoPlayer;
        public RelativeLayout galleryFullLayout;
        public ImageView image1;
        public ImageView image2;
        public ImageView image3;
        public ImageView image4;
        public ImageView image5;
        public ImageView image6;
        public ImageView image7;
        public ImageView image8;
        public ImageView image9;
        public Button moreButton;
        public TextView readCountText;
        public ImageView loveImage;
        public TextView loveText;
        public ImageView commentImage;
        public TextView commentText;
        public ImageView shareImage;
        public TextView shareCountText;
        public LinearLayout editLayout;
        public LinearLayout likedLayout;
        public ImageView likedIcon;
        public TextView likedText;
        public LinearLayout commentLayout;
        public NoScrollListView commentListView;
        public EditText editText;
        public Button sendButton;
    }
}
