/*
 * Shows a help page in a WebView, taking the page address and a caller tag from the launching
 * Intent. onCreate runs initData, initEvents and initView in that order: initData reads the
 * extras, initEvents configures the WebView and its progress bar, and initView sets up the title
 * bar, wires the feedback entries and then loads the URL. Back presses, from the title bar or the
 * hardware key, step back through the WebView history before closing the activity. Both feedback
 * entries open FeedBackActivity.
 */
package com.zalveno.ztteacher.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalveno.ztteacher.R;

/**
 * 描述：使用帮助
 */
public class UsingHelpActivity extends CommonActivity{

    private WebView webView;
    private WebSettings webSettings;
    private ProgressBar progressBar;
    private ImageView backButton;
    private TextView rightSendText;//发送按钮
    private TextView feedbackText;
    private String helpUrl;
    private LinearLayout feedbackLayout;
    private String fromSource;
    private ViewStub emptyStub;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_using_help);

        // The order matters: initView loads helpUrl and uses webView and feedbackLayout, so
        // initData and initEvents must both have run before it.
        initData();
        initEvents();
        initView();
    }

    /**
     * 初始化数据
     */
    @Override
    public void initData() {
        super.initData();
        // Only the exact value "MyInfo" turns on the feedback controls in initView; a missing
        // extra gives null, which falls to the other branch.
        fromSource=getIntent().getStringExtra("from");
        // Passed unchanged to loadUrl in initView; nothing here checks it for null or empty.
        helpUrl=getIntent().getStringExtra("url");
    }

    /**
     * 初始化各控件
     */
    @Override
    public void initEvents() {
        super.initEvents();
        // The WebView is looked up here rather than in initView because initView calls loadUrl on
        // it and so needs these settings already applied.
        webView=(WebView)findViewById(R.id.help_webwiew);
        webSettings=webView.getSettings();
        webSettings.setJavaScriptEnabled(true);  //设置是否启动JavaScript渲染引擎
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportZoom(true); //设置支持缩放
        webSettings.setDisplayZoomControls(false);  //隐藏webview缩放按钮
        if (Build.VERSION.SDK_INT >= 19) {    //判断当前的安卓的SDK版本(即当前安卓系统的版本)
            // chromium, enable hardware acceleration(启用硬件加速)
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);  //一般当SDK大于等于19,就是安卓系统大于等于版本4.4的时候会启用硬件加速,即提高了图片的渲染速度
            webSettings.setLoadsImagesAutomatically(true);   //设置自动加载图片--即下载完WebView中的内容会自动加载
        } else {
            // older android version, disable hardware acceleration(禁用硬件加速)
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);  //当SDK小于19也就是安卓小于版本4.4时会走software断,即主动禁用硬件加速
            webSettings.setLoadsImagesAutomatically(false);  //一般为false的时候即为需要手动加载WebView中的内容
        }

        webSettings.setUseWideViewPort(true); //设置在Webview中变化之后,调整窗口的大小
        webSettings.setLoadWithOverviewMode(true);  //是否使用预览模式加载网页
        webSettings.setDomStorageEnabled(true); //是否支持Dom Storage 即是否支持DOM储存,一般HTML可以存储数据的方式有好几种,如cookies等
        webSettings.setSaveFormData(true);   //是否保存表单数据
        webSettings.setSupportMultipleWindows(false);  //不启用多窗口,新窗口链接在当前WebView中打开
        webSettings.setAppCacheEnabled(true); //是否允许缓存Javascript的应用程序
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);  //WebSettings.LOAD_DEFAULT   使用默认加载模式
        webView.setHorizontalScrollbarOverlay(true);  //设置滚动条是否覆盖在页面
        webView.setHorizontalScrollBarEnabled(false);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);  //禁止越界滚动
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.requestFocus();
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        webView.setWebChromeClient(new WebChromeClient() {     //WebChromeClient类是与网页的一些状态相关(包括进度的改变等)
            @Override
            public void onProgressChanged(WebView view, int newProgress) {  //WebView当前已经被加载的进度出现变化会调用的方法
                // Progress runs from 0 to 100 and the bar is hidden only at exactly 100; for
                // example, reports of 40 then 100 show the bar at 40 and then remove it, and a
                // later page starting low shows it again.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }

        });

        // Looked up here so that initView can make it visible for the "MyInfo" caller.
        feedbackLayout=(LinearLayout)findViewById(R.id.ll_feedback);
    }


    /**
     * 初始化布局
     */
    @Override
    public void initView() {
        super.initView();
        // The title bar's right-hand text becomes a second feedback entry; its clicks go through
        // this activity's onClick.
        rightSendText=(TextView) findViewById(R.id.title_bar_right_send);
        rightSendText.setText("去反馈");
        rightSendText.setOnClickListener(this);

        // Comparing from the literal keeps a null fromSource from throwing.
        if ("MyInfo".equals(fromSource)){
            setTitleBackSendNoListener(getResources().getString(R.string.mine_usingHelp));
            feedbackLayout.setVisibility(View.VISIBLE);
        }else {
            // Any other caller, including one that sent no tag, gets the level-description title
            // and no feedback entry in the title bar.
            setTitleBackAndSend("等级说明");
            rightSendText.setVisibility(View.GONE);
        }
        backButton=(ImageButton) findViewById(R.id.title_bar_back);
        // Same rule as onKeyDown: go back in the WebView history when it has any, and close the
        // screen only when it has none.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
        emptyStub = (ViewStub) findViewById(R.id.emptyView);
        feedbackText=(TextView)findViewById(R.id.tv_feedback);
        feedbackText.setOnClickListener(this);

        webView.loadUrl(helpUrl);
        webView.setWebViewClient(new WebViewClient() {   //WebViewClient就是帮助WebView去处理一些页面控制和请求通知的类
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {  // http/https 在当前WebView中打开，其他协议交给系统处理
                boolean ret = false;
                // A null URL returns false, which lets the WebView handle it itself.
                if (url == null) return false;
                try {
                    // http and https pages load in this same view; any other scheme, such as tel:
                    // or mailto:, is handed to the system as an ACTION_VIEW intent. Returning true
                    // in both cases stops the WebView from loading the URL on its own.
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        view.loadUrl(url);
                        return true;
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception e) {
                    // If parsing or startActivity throws, for example when no app handles the
                    // scheme, the URL is dropped; true still keeps the WebView from trying to load
                    // it.
                    return true;
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Both feedback controls open the same screen; any other id gets only the base class
        // handling called above.
        switch (v.getId()){
            case R.id.tv_feedback:
                FeedBackActivity.launchActivity(activity,FeedBackActivity.class);
                break;
            case R.id.title_bar_right_send:
                FeedBackActivity.launchActivity(activity,FeedBackActivity.class);
                break;
            default:
                break;
        }
    }

    /**
     * 显示空布局
     */
    private void showEmptyView() {
        // A ViewStub can be inflated only once, so the inflated view is kept in emptyView and
        // reused; the placeholder text is set only on that first inflation.
        if (emptyView == null) {
            emptyView = emptyStub.inflate();
            TextView textView = (TextView) findViewById(R.id.empty_text);
            textView.setText("当前暂无任何帮助内容");
        }
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏空布局
     */
    private void hideEmptyView() {
        // Inflates the stub if it has not been inflated yet, so that GONE is applied to a real
        // view.
        if (emptyView == null) {
            emptyView = emptyStub.inflate();
        }

        emptyView.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back key: go back in the page history if there is any, otherwise close. Returning
            // false reports the event as not consumed.
            if (webView.canGoBack()) {
                webView.goBack();
            }else {
                finish();
            }
        }
        return false;
    }
}
