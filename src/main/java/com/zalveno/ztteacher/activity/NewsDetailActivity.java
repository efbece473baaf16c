package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.dialog.ConfirmDialog;
import com.zalveno.ztteacher.popup.SharePopup;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ContentDetailRequest;
import com.zalveno.ztteacher.request.ContentListRequest;
import com.zalveno.ztteacher.request.ContentVersionRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.StringUtils2;
import com.zalveno.ztteacher.util.ToastUtils;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * ============================================================
 * 新闻详情页面
 */
public class NewsDetailActivity extends CommonActivity {

    public static final String TAG = "NewsDetailActivity";

    // 用户ID
    private String userId;
    private String userToken;
    private String deviceKey;
    // 平台验证码
    private String sessionKey;
    // hashToken 的 token
    private String schoolCode;

    private String userRole;
    // 是否已打开阅读人数页面
    public static boolean readCountChanged = false;
    // 新闻ID
    private String contentId;
    // 新闻发送者角色
    private String posterType;
    //新闻标题
    private String title;
    // 内容来自哪个功能模块
    private String fromWhereId;
    //新闻图片
    private String thumbUrl;
    // 从哪个页面启动
    private String fromPage;
    //webview控件
    private WebView webView;
    // 加载进度
    private ProgressBar progressBar;
    //webview相关设置
    private WebSettings webSettings;
    //新闻数据
    private Map newsData = new HashMap<>();
    //新闻发送者名字
    private String posterName;
    //新闻发送者头像
    private String coverPhotoUrl;
    //新闻作者ID
    private String posterId;
    //新闻作者类型
    private String posterRole;
    //标题详情右上方按钮
    private ImageButton shareButton;
    //是否是自己发送内容进行共享
    private boolean ownPost = false;
    // 新闻详情
    private Map readDetail = new HashMap<>();
    //学校名称
    private String schoolName;
    //html 路径
    private String htmlUrl;
    // 设置分享
    private SharePopup sharePopup;
    // 未读人数（按钮）
    private LinearLayout noReadLayout;
    // 宝宝未读人数（按钮）
    private LinearLayout kidNoReadLayout;
    private TextView kidNoReadCount;
    // 老师未读人数（按钮）
    private LinearLayout teacherNoReadLayout;
    private TextView teacherNoReadCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        // initData must run before initView, which picks the title and hides the unread bar from
        // fromPage. loadContentDetail runs last because its callback writes into webView and the
        // unread count views.
        this.initData();
        this.initView();
        this.loadContentDetail();
    }

    @Override
    public void initData() {
        super.initData();
        this.userId = preferences.getString(PreferenceKeys.userId, "");
        this.userToken = preferences.getString(PreferenceKeys.schoolId, "");
        this.deviceKey = preferences.getString(PreferenceKeys.mobileSerialNumber, "");

        // The three HashToken values are read once per creation and reused by the detail request
        // and both delete requests.
        HashToken hashToken = new HashToken();
        this.sessionKey = hashToken.getPlatformCode();
        this.schoolCode = hashToken.getToken();
        this.userRole = hashToken.getDateStamp();
        // This replaces the initial empty HashMap with whatever map the caller passed.
        newsData = (Map) getIntent().getSerializableExtra("data");
        fromPage = getIntent().getStringExtra("from");
        this.contentId = MapUtil.getStringOrEmpty(newsData, "ContentID");
        this.fromWhereId = MapUtil.getStringOrEmpty(newsData, "FromWhereID");
        this.posterType = MapUtil.getStringOrEmpty(newsData, "PosterType");
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * The map must be Serializable or the cast throws ClassCastException. The data string becomes
     * the "from" extra. The values "news", "homework", "notify" and "kidworks" pick the title, the
     * failure toasts and the delete dialog; any other value gets the generic title and no delete
     * action.
     */
    public static void start(Context v, Map map, String data) {
        Intent intent = new Intent(v, NewsDetailActivity.class);

        intent.putExtra("data", (Serializable) map);
        intent.putExtra("from", data);

        v.startActivity(intent);
    }

    /** start under the name the news and kid works lists call. */
    public static void start12(Context v, Map map, String data) {
        start(v, map, data);
    }

    @Override
    public void initView() {
        super.initView();
        // 顶部标题
        if ("news".equals(fromPage)) {
            // Any fromPage that is not one of the four known values falls through to the generic
            // details title.
            this.setTitleBackRight(getResources().getString(R.string.home_NewsDetails));
        } else if ("homework".equals(fromPage)) {
            this.setTitleBackRight(getResources().getString(R.string.home_HomeworkDetails));
        } else if ("notify".equals(fromPage)) {
            this.setTitleBackRight(getResources().getString(R.string.home_NotificationDetails));
        } else if ("kidworks".equals(fromPage)) {
            this.setTitleBackRight(getResources().getString(R.string.home_DetailsOfTheWork));
        } else {
            this.setTitleBackRight(getResources().getString(R.string.home_Details));
        }

        shareButton = (ImageButton) findViewById(R.id.title_bar_right);
       
        Drawable ddd = getResources().getDrawable(R.mipmap.nav_btn_share); 
        shareButton.setImageDrawable(ddd);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // posterId and posterRole are only set by the detail response in loadContentDetail.
                // The share popup offers owner actions only when this user is the poster and the
                // poster role is "2".
                if (posterId.equals(userId) && "2".equals(posterRole)) {
                    ownPost = true;
                }
                sharePopup = new SharePopup(activity, shareClickListener, fromPage, ownPost);
                sharePopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                // The flag is cleared right after the popup is built, so every tap recomputes
                // ownership from scratch.
                ownPost = false;
            }
        });
        // 初始化控件
        webView = (WebView) findViewById(R.id.new_webwiew);
        // 初始化WebView设置
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        // On KITKAT and above the view uses a hardware layer and loads images automatically. Below
        // that it renders in software with automatic image loading off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 硬件加速
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            webSettings.setLoadsImagesAutomatically(true);
        } else {
            // 软件渲染
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            webSettings.setLoadsImagesAutomatically(false);
        }
        // 缩放至屏幕的大小
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // 启用DOM存储
        webSettings.setDomStorageEnabled(true);
        // 自动识别表单
        webSettings.setSaveFormData(true);
        webSettings.setSupportMultipleWindows(true);
        // 启动缓存
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 隐藏滚动条
        webView.setHorizontalScrollbarOverlay(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.requestFocus();
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        //获取网页载入同时进行加载进度显示
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only exactly 100 hides the bar. Any lower value shows it again, so a new
                // navigation in the same view brings the bar back.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
        });
        kidNoReadLayout = (LinearLayout) findViewById(R.id.ll_kid_noread);
        kidNoReadCount = (TextView) findViewById(R.id.tv_kid_noread);

        teacherNoReadLayout = (LinearLayout) findViewById(R.id.ll_teacher_noread);
        teacherNoReadCount = (TextView) findViewById(R.id.tv_teacher_noread);
        // Both unread layouts are routed to this activity's onClick, which tells them apart by
        // view id.
        kidNoReadLayout.setOnClickListener(this);
        teacherNoReadLayout.setOnClickListener(this);
        noReadLayout = (LinearLayout) findViewById(R.id.ll_noread);
        // 宝贝作品的情况，不显示底部的未读信息
        if ("kidworks".equals(fromPage)) {
            noReadLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void initEvents() {
        super.initEvents();
    }

    @Override
    public void onClick(View v) {
        // Until the detail response arrives, readDetail is still the empty HashMap, and that empty
        // map is what gets passed on.
        super.onClick(v);
        switch (v.getId()) {
            // 宝宝未读
            case R.id.ll_kid_noread:
                // 新闻阅读人数的界面
                Intent intent = new Intent(activity, NewsReadCountActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", (Serializable) readDetail);
                bundle.putString("contentid", contentId);
                bundle.putString("contenttype", fromWhereId);
                bundle.putString("posterType", posterType);
                // Kid unread opens NewsReadCountActivity with readPersonType "2". The teacher case
                // below opens NewsReadCountDetailActivity with "1" and an extra "from" of
                // "teacher".
                bundle.putString("readPersonType", "2");
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            // 老师未读
            case R.id.ll_teacher_noread:
                Intent intent2 = new Intent(activity, NewsReadCountDetailActivity.class);
                Bundle bundle2 = new Bundle();
                bundle2.putSerializable("data", (Serializable) readDetail);
                bundle2.putString("contentid", contentId);
                bundle2.putString("contenttype", fromWhereId);
                bundle2.putString("posterType", posterType);
                bundle2.putString("readPersonType", "1");
                bundle2.putString("from", "teacher");
                intent2.putExtras(bundle2);
                startActivity(intent2);

                break;
        }
    }


    // 获取新闻，作业，通知，宝贝作品的详情
    private void loadContentDetail() {
        // This fetches the detail for contentId. The share listener and the unread screens read
        // every field filled in here, so before this returns they see only their defaults.
        new RequestTask(activity, new ContentVersionRequest(userId, userToken, sessionKey, contentId, fromWhereId, posterType, schoolCode, userRole, deviceKey), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String response) {
                Map map = JsonUtils.fromJsonWithClassDefault(response, Map.class);
                // status is read before checkStatus so that the "-11" branch below can show the
                // login-elsewhere dialog instead of a failure toast.
                String status = MapUtil.getStringOrEmpty(map, "status");

                try {
                    if (HttpApi.checkStatus(map)) {
                        // The normalized map replaces readDetail wholesale. The unread screens
                        // receive this map, not the list item from the intent.
                        Map data = MapUtil.normalizeMap((Map) map.get("data"));
                        readDetail = data;
                        // 作者ID
                        posterId = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(readDetail, "PosterID"));
                        // 作者角色
                        posterRole = StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(readDetail, "PosterType"));
                        // 新闻标题
                        String encodetitle = MapUtil.getStringOrEmpty(readDetail, "Title");
                        // 把不成对的%转义为%25，再解码
                        encodetitle = encodetitle.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
                        // URLDecoder.decode throws IllegalArgumentException on a '%' not followed
                        // by two hex digits. Escaping it first keeps such titles readable, so "50%
                        // off" becomes "50%25 off" and decodes back to "50% off". A '+' in the
                        // title still decodes to a space.
                        title = URLDecoder.decode(encodetitle, "utf-8");
                        // 学校名称
                        schoolName = MapUtil.getStringOrEmpty(readDetail, "SchoolName");
                        // 新闻内容图片
                        thumbUrl = MapUtil.getStringOrEmpty(readDetail, "coverPhoto");
                        // 新闻内容的化的HTML
                        htmlUrl = MapUtil.getStringOrEmpty(readDetail, "htmlurl");
                        // 发送者的名字
                        posterName = MapUtil.getStringOrEmpty(readDetail, "Poster");
                        // 发送者图片
                        coverPhotoUrl = MapUtil.getStringOrEmpty(readDetail, "CoverPhoto");
                        // 页面的内容
                        webView.loadUrl(htmlUrl);
                        //http/https 链接在当前WebView里加载，其他协议交给系统处理
                        webView.setWebViewClient(new WebViewClient() {

                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                // A null url returns false and the WebView handles it itself.
                                boolean ret = false;
                                if (url != null) {
                                    try {
                                        // startsWith is case-sensitive, so "HTTP:" or "Https:"
                                        // goes to the system intent branch instead of staying in
                                        // this view.
                                        if (url.startsWith("http:") || url.startsWith("https:")) {
                                            view.loadUrl(url);
                                            ret = true;
                                        } else {
                                            //隐式意图启动初始化
                                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                                            startActivity(intent);
                                            ret = true;
                                        }
                                    } catch (Exception e) {
                                    }

                                }
                                return ret;
                              
                            }

                        });

                        // 宝宝未读数量
                        kidNoReadCount.setText(MapUtil.getStringOrEmpty(readDetail, "readkidnumno"));
                        // 老师未读数量
                        teacherNoReadCount.setText(MapUtil.getStringOrEmpty(readDetail, "readteacherno"));
                    } else if ("-11".equals(status)) {
                        ActivityNavigator.showLoginElsewhereDialog(activity, map);
                    } else if ("news".equals(fromPage)) {
                        ToastUtils.showLong(activity, "获取校园新闻详情失败");
                    } else if ("homework".equals(fromPage)) {
                        ToastUtils.showLong(activity, "获取每日作业详情失败");
                    } else if ("notify".equals(fromPage)) {
                        ToastUtils.showLong(activity, "获取校园通知详情失败");
                    } else if ("kidworks".equals(fromPage)) {
                        ToastUtils.showLong(activity, "获取宝贝作品详情失败");
                    } else {
                        ToastUtils.showLong(activity, "获取详情失败");
                    }
                } catch (Exception e) {
                    // Any exception, including one from decode, stops the remaining assignments.
                    // Fields set before the failure keep their new values, and the page is not
                    // loaded.
                    e.printStackTrace();
                }
            }
        }, true).start();

    }
    /**
     * ============================================================
     * 分享弹窗中各按钮的点击事件
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The popup is dismissed and the window alpha restored to 1 before any branch runs, so
            // even the read-count and delete actions leave a fully opaque window.
            sharePopup.dismiss();
            sharePopup.setBackgroundAlpha(activity, 1f);
            UMWeb web = new UMWeb(htmlUrl);
            web.setTitle(title);
            // This base web item is used by WeChat, QQ and QZone. For non-kidworks pages it
            // carries no thumbnail at all.
            if ("kidworks".equals(fromPage)) {
                web.setDescription(posterName);
                if ("".equals(coverPhotoUrl)) {
                    web.setThumb(new UMImage(activity, R.mipmap.teacher_icon));
                } else {
                    web.setThumb(new UMImage(activity, coverPhotoUrl));
                }

            } else {
                web.setDescription(schoolName);
            }
            switch (v.getId()) {
                case R.id.share_wechat:
                    new ShareAction(NewsDetailActivity.this).setPlatform(SHARE_MEDIA.WEIXIN).withText("贝关怀").withMedia(web).setCallback(shareListener).share();
                    break;
                case R.id.share_wechat_circle:
                    // WeChat moments builds its own item. The thumbUrl thumb set below is always
                    // replaced by one of the two branches after it.
                    UMWeb web2 = new UMWeb(htmlUrl);
                    web2.setTitle(title);
                    web2.setThumb(new UMImage(activity, thumbUrl));
                    if ("kidworks".equals(fromPage) && !"".equals(coverPhotoUrl)) {
                        web2.setDescription(posterName);
                        web2.setThumb(new UMImage(activity, coverPhotoUrl));
                    } else {
                        web2.setDescription(schoolName);
                        web2.setThumb(new UMImage(activity, R.mipmap.teacher_icon));
                    }

                    new ShareAction(NewsDetailActivity.this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).withText("贝关怀").withMedia(web2).setCallback(shareListener).share();
                    break;
                case R.id.share_qq:
                    new ShareAction(NewsDetailActivity.this).setPlatform(SHARE_MEDIA.QQ).withText("贝关怀").withMedia(web).setCallback(shareListener).share();
                    break;
                case R.id.share_qqzone:
                    new ShareAction(NewsDetailActivity.this).setPlatform(SHARE_MEDIA.QZONE).withText("贝关怀").withMedia(web).setCallback(shareListener).share();
                    break;
                case R.id.share_sina:
                    // Sina also builds its own item, and its description is always schoolName,
                    // even for kid works.
                    UMWeb web3 = new UMWeb(htmlUrl);
                    web3.setTitle(title);
                    if ("kidworks".equals(fromPage) && !"".equals(coverPhotoUrl)) {
                        web3.setThumb(new UMImage(activity, coverPhotoUrl));
                    } else {
                        web3.setThumb(new UMImage(activity, R.mipmap.teacher_icon));
                    }
                    web3.setDescription(schoolName);
                    new ShareAction(NewsDetailActivity.this).setPlatform(SHARE_MEDIA.SINA).withText("说点什么...").withMedia(web3).setCallback(shareListener).share();
                    break;
                case R.id.rl_read_count:
                    // readCountChanged is static and public, so it is shared by every instance.
                    // This class only ever sets it to true and never resets it.
                    readCountChanged = true;
                    // 新闻阅读人数的界面
                    Intent intent = new Intent(activity, NewsReadCountActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("data", (Serializable) readDetail);
                    bundle.putString("contentid", contentId);
                    bundle.putString("contenttype", fromWhereId);
                    bundle.putString("posterType", posterType);
                    bundle.putString("readPersonType", "2");
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                case R.id.rl_read_update:

                    ToastUtils.showLong(activity, "修改");
                    break;
                case R.id.rl_read_delete:
                    // News, homework and notify confirm into deleteContent, and kid works into
                    // deleteKidWork. Any other fromPage shows no dialog and deletes nothing.
                    if ("news".equals(fromPage)) {
                        ConfirmDialog dialog = new ConfirmDialog(activity);
                        dialog.setMessage(getResources().getString(R.string.news_detail_share_delete_dialog));
                        dialog.alertDialog.show();
                        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void ok() {
                                deleteContent();
                            }
                        });
                    } else if ("homework".equals(fromPage)) {
                        ConfirmDialog dialog = new ConfirmDialog(activity);
                        dialog.setMessage(getResources().getString(R.string.homework_detail_share_delete_dialog));
                        dialog.alertDialog.show();
                        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void ok() {
                                deleteContent();
                            }
                        });
                    } else if ("notify".equals(fromPage)) {
                        ConfirmDialog dialog = new ConfirmDialog(activity);
                        dialog.setMessage(getResources().getString(R.string.notify_detail_share_delete_dialog));
                        dialog.alertDialog.show();
                        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void ok() {
                                deleteContent();
                            }
                        });
                    } else if ("kidworks".equals(fromPage)) {
                        ConfirmDialog dialog = new ConfirmDialog(activity);
                        dialog.setMessage(getResources().getString(R.string.kidworks_detail_share_delete_dialog));
                        dialog.alertDialog.show();
                        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void ok() {
                                deleteKidWork();
                            }
                        });
                    }
                    break;
            }
        }
    };

    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
           
            ToastUtils.showLong(activity, "分享成功");
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
          
            ToastUtils.showLong(activity, "分享失败");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
          
            ToastUtils.showLong(activity, "取消分享");
        }
    };

    // 删除新闻、作业、通知
    private void deleteContent() {

        // This is the delete request for news, homework and notify. On success the page finishes
        // even if fromPage matched none of the toasts.
        new RequestTask(activity, new ContentListRequest(userId, userToken, sessionKey, contentId, fromWhereId, schoolCode, userRole, deviceKey), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String response) {
                Map map = JsonUtils.fromJsonWithClassDefault(response, Map.class);
                try {
                    // Exceptions in the callback are printed and the page stays open.
                    if (HttpApi.checkStatus(map)) {
                        if ("news".equals(fromPage)) {
                            ToastUtils.showLong(activity, getResources().getString(R.string.news_detail_share_delete_success));
                        } else if ("homework".equals(fromPage)) {
                            ToastUtils.showLong(activity, getResources().getString(R.string.homework_detail_share_delete_success));
                        } else if ("notify".equals(fromPage)) {
                            ToastUtils.showLong(activity, getResources().getString(R.string.notify_detail_share_delete_success));
                        }

                        //成功之后关闭页面
                        finish();
                    } else if ("news".equals(fromPage)) {
                        ToastUtils.showLong(activity, getResources().getString(R.string.news_detail_share_delete_fail));
                    } else if ("homework".equals(fromPage)) {
                        ToastUtils.showLong(activity, getResources().getString(R.string.homework_detail_share_delete_fail));
                    } else if ("notify".equals(fromPage)) {
                        ToastUtils.showLong(activity, getResources().getString(R.string.notify_detail_share_delete_fail));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //删除宝贝作品
    private void deleteKidWork() {
        // This is the delete request for kid works. Success always toasts and finishes; any other
        // status shows the failure toast.
        new RequestTask(activity, new ContentDetailRequest(userId, userToken, sessionKey, contentId, fromWhereId, schoolCode, userRole, deviceKey), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String response) {
                Map map = JsonUtils.fromJsonWithClassDefault(response, Map.class);
                try {
                    if (HttpApi.checkStatus(map)) {

                        ToastUtils.showLong(activity, getResources().getString(R.string.kidworks_detail_share_delete_success));


                        //成功之后关闭页面
                        finish();
                    } else {
                        ToastUtils.showLong(activity, getResources().getString(R.string.kidworks_detail_share_delete_fail));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing UMShareAPI here ties the share SDK's hold on this activity to its lifetime.
        UMShareAPI.get(this).release();
        webView.destroy();
        // 将cookie清除
        CookieSyncManager.createInstance(activity);
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.clearCache(true);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Platform share apps return through onActivityResult. Without forwarding here, UMShareAPI
        // cannot deliver the success, error or cancel callbacks to shareListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
