/*
 * Shows the web page from the "taskurl" intent extra in a WebView, with a progress bar that
 * follows the page load. The title bar's right button opens the "leveurl" extra through
 * ActivityNavigator.openUsingHelp, and the back button closes the activity. initEvents sets up the
 * WebView and its progress client, so it must run before initView, which loads taskUrl and
 * installs the link handler.
 */
package com.zalveno.ztteacher.fragment.scores.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.CommonActivity;
import com.zalveno.ztteacher.util.ActivityNavigator;

public class PointTaskDescriptionActivity extends CommonActivity {
    private ViewStub emptyView;
    private View emptyLayout;
    private ImageView backButton;
    private TextView helpText;
    private WebView webView;
    private WebSettings webSettings;
    private ProgressBar progressBar;
    private String taskUrl;
    private String levelUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_task_description);
        initData();
        initEvents();
        initView();
    }

    @Override
    public void initData() {
        super.initData();
        // Either field is null when its extra is missing.
        taskUrl = getIntent().getStringExtra("taskurl");
        levelUrl = getIntent().getStringExtra("leveurl");

    }

    @Override
    public void initEvents() {
        super.initEvents();
        webView = (WebView) this.findViewById(R.id.help_webwiew);
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//JS
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        // From API 19 up, the view uses a hardware layer and fetches images at once. Below that,
        // it uses a software layer, and images are not fetched automatically.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            webSettings.setLoadsImagesAutomatically(true);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            webSettings.setLoadsImagesAutomatically(false);
        }
        // A wide viewport together with overview mode lays the page out at its own viewport width
        // and zooms out so that it fits the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSaveFormData(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setHorizontalScrollbarOverlay(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.requestFocus();
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // At 100 the bar hides. Any lower value shows it again, so a later navigation
                // brings the bar back.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.title_bar_right_send:
                // levelUrl is passed on as it is, including when the extra was missing.
                ActivityNavigator.openUsingHelp(activity, levelUrl, "PointTask");
                break;
            default:
                break;
        }
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackAndSend("积分任务说明");
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        // Back is handled by its own listener here rather than by onClick.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        helpText = (TextView) findViewById(R.id.title_bar_right_send);
        helpText.setText("等级");
        helpText.setOnClickListener(this);
        emptyView = (ViewStub) findViewById(R.id.emptyView);
        webView.loadUrl(taskUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https links load in this WebView and return true. Any other scheme goes
                // to the system as an ACTION_VIEW intent, and if starting it throws, for example
                // because no app handles the scheme, the method returns false so the WebView
                // handles the URL itself. A null URL also returns false.
                boolean ret = false;
                try {
                    if (url == null)
                        return false;
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        view.loadUrl(url);
                        return true;
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        ret = true;
                    }
                } catch (Exception e) {
                    ret = false;
                }
                return ret;
            }
        });
    }
}
