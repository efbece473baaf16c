/*
 * Shows the school's page in a WebView and lets the user share its address. onCreate runs
 * initData, which fills the request fields from preferences and a HashToken, then initView, which
 * sets up the title bar, the WebView and its progress bar and ends by calling loadSchoolPage. That
 * request therefore depends on initData having run first. loadSchoolPage stores the returned
 * pageUrl, loads it and installs a WebViewClient. The share handler reads the same pageUrl field
 * and refuses to share while it is still null, and onDestroy releases the share SDK, clears
 * cookies and cache and destroys the WebView.
 */
package com.zalveno.ztteacher.activity;

import android.content.Intent;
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
import android.widget.ProgressBar;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.GetUserInfoRequest;
import com.zalveno.ztteacher.request.UserSchoolRequest;
import com.zalveno.ztteacher.popup.SharePopup;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.Map;

/**
 * 微官网页面
 *
 */
public class MicroOfficialWebsiteActivity extends CommonActivity {

    public static final String TAG = "MicroOfficialWebsiteActivity";

    private WebView webView;
    private WebSettings webSettings;
    private ProgressBar progressBar;
    private ImageButton shareButton;
    private String userId;
    private String schoolId;
    private String appType;
    private String appKey;
    private String timeSpan;
    /**
     * Stays null until a response with a passing status brings a non-empty pageUrl; the share
     * handler tests for null, not for empty.
     */
    private String pageUrl = null;
    private String sourceType = "1";

    /**
     * A new popup is created on every tap of the share button; shareClickListener dismisses
     * whichever popup is current.
     */
    private SharePopup sharePopup;
    private String mobileSerialNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_micro_official_website);
        initData();
        initEvents();
        initView();

    }

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The popup is dismissed and the background alpha reset to fully opaque before the
            // null check, so the window is restored even when nothing is shared.
            sharePopup.dismiss();
            sharePopup.setBackgroundAlpha(activity,1.0f);
            if (pageUrl == null) {
                ToastUtils.showShort(activity, "还没有开始招生");
                return;
            }


            // Every platform receives the same UMWeb link with the "示例家园" text, except Sina, which
            // gets different text; any other view id matches no case and shares nothing.
            UMWeb web = new UMWeb(pageUrl);

            switch (view.getId()) {
                case R.id.share_wechat:

                    new ShareAction(MicroOfficialWebsiteActivity.this).setPlatform(SHARE_MEDIA.WEIXIN)
                            .withText("示例家园").withMedia(web)
                            .setCallback(shareListener).share();
                    break;
                case R.id.share_wechat_circle:
                    new ShareAction(MicroOfficialWebsiteActivity.this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                            .withText("示例家园").withMedia(web)
                            .setCallback(shareListener).share();

                    break;
                case R.id.share_qq:
                    new ShareAction(MicroOfficialWebsiteActivity.this).setPlatform(SHARE_MEDIA.QQ)
                            .withText("示例家园").withMedia(web)
                            .setCallback(shareListener).share();
                    break;
                case R.id.share_qqzone:
                    new ShareAction(MicroOfficialWebsiteActivity.this).setPlatform(SHARE_MEDIA.QZONE)
                            .withText("示例家园").withMedia(web)
                            .setCallback(shareListener).share();
                    break;
                case R.id.share_sina:
                    new ShareAction(MicroOfficialWebsiteActivity.this).setPlatform(SHARE_MEDIA.SINA)
                            .withText("说点什么...").withMedia(web)
                            .setCallback(shareListener).share();
                    break;
            }
        }
    };

    /**
     * Reports each share outcome with a long toast; the start of a share shows nothing.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            ToastUtils.showLong(activity, "分享成功");
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            ToastUtils.showLong(activity, "分享失败");
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            ToastUtils.showLong(activity, "取消分享");

        }
    };

    @Override
    public void initData() {
        //进入页面动态加载数据
        super.initData();
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
    }

    @Override
    public void initEvents() {
        super.initEvents();
    }

    @Override
    public void initView() {
        //界面初始化
        super.initView();
        setTitleBackRight("微官网");
        // The title bar's right button is reused as the share button, with the share icon swapped
        // in.
        shareButton = (ImageButton) findViewById(R.id.title_bar_right);
        shareButton.setImageDrawable(getResources().getDrawable(R.mipmap.nav_btn_share));
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                sharePopup = new SharePopup(activity, shareClickListener);
                sharePopup.showAtLocation(view,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        webView = (WebView) findViewById(R.id.official_webwiew);
        webSettings = webView.getSettings();
        // Pages may run JavaScript and open windows by script; zoom works by gesture, with the
        // on-screen zoom controls hidden.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        // From KitKat on, the view uses a hardware layer and loads images automatically; older
        // versions get a software layer with automatic image loading turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            webSettings.setLoadsImagesAutomatically(true);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            webSettings.setLoadsImagesAutomatically(false);
        }

        // The wide viewport combined with overview mode scales pages to fit the screen width; DOM
        // storage, form data and the app cache stay enabled for the page.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSaveFormData(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.setHorizontalScrollbarOverlay(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.requestFocus();

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar shows the current percentage and is hidden once loading reaches 100.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }


        });
        // Called last, once the WebView and its clients are configured, using the fields that
        // initData filled.
        loadSchoolPage();
    }

    private void loadSchoolPage() {
        new RequestTask(activity, new UserSchoolRequest(userId, schoolId, appType, appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String s) {
                Map map = JsonUtils.fromJsonWithClassDefault(s, Map.class);
                try {
                    // Only a passing status loads anything; on any other status this callback does
                    // nothing and the page stays blank.
                    if (HttpApi.checkStatus(map)) {
                        String url = MapUtil.getStringOrEmpty(map, "pageUrl");
                        // An empty url leaves pageUrl unchanged, null on a first load, and that
                        // unchanged value is still the one passed to loadUrl below.
                        if ("".equals(url)) {
                            ToastUtils.showShort(activity, "还没有开始招生");
                        }
                        else {
                            pageUrl = url;
                        }
                        webView.loadUrl(pageUrl);

                        // Each successful response installs a new client, replacing any earlier
                        // one.
                        webView.setWebViewClient(new WebViewClient() {

                          @Override
                          public boolean shouldOverrideUrlLoading(WebView view, String url) {
                              // Returning false lets the WebView handle the load itself.
                              if (url == null) return false;

                              try {
                                  // http and https links stay in this WebView: the explicit
                                  // loadUrl plus the true return replace the default navigation.
                                  if (url.startsWith("http:") || url.startsWith("https:")) {
                                      view.loadUrl(url);
                                      return true;
                                  }

                                  // 非 http(s) 链接交给系统处理
                                  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                  // If no app can open the scheme, startActivity throws
                                  // ActivityNotFoundException; the catch then returns false so the
                                  // WebView tries the link itself.
                                  startActivity(intent);
                                  return true;
                              } catch (Exception e) {
                                  return false;
                              }
                          }
                      });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void requestUserInfo() {
        new RequestTask(activity, new GetUserInfoRequest(userId, sourceType, schoolId, appType, appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String s) {
                Map map = JsonUtils.fromJsonWithClassDefault(s, Map.class);
                try {
                    HttpApi.checkStatus(map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the share SDK so it can complete a share that went
        // through another app.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UMShareAPI.get(this).release();
        //清除Webview的缓存
        // CookieSyncManager.getInstance throws IllegalStateException unless createInstance ran
        // first. removeAllCookie clears cookies for the whole app, not just this page.
        CookieSyncManager.createInstance(activity);
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
        // Clients are detached and JavaScript is turned off before clearCache(true), which also
        // removes disk-cached files, and before destroy; after destroy this WebView must not be
        // used.
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.clearCache(true);
        webView.destroy();
    }
}
