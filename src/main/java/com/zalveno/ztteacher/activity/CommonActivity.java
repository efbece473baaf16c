/*
 * Base class for the app's AppCompat screens. onCreate sets the shared activity reference, a
 * no-title window, a layout inflater, one PreferenceHelper under several names, default image
 * options and a translucent status bar with light-mode settings. Subclasses then call
 * setContentView and their own init hooks. The title helpers look up views by fixed title_bar ids,
 * so they only work after a layout containing those ids has been set. Back clicks go to onClick,
 * which finishes the activity, and onResume and onPause report to JPush and Umeng analytics.
 */
package com.zalveno.ztteacher.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.util.PreferenceHelper;
import com.zalveno.ztteacher.util.StatusBarUtil;
import com.zalveno.ztteacher.util.StringUtils2;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class CommonActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Set to this in onCreate; subclasses pass it as the Context for adapters, intents, toasts and
     * receivers.
     */
    protected Activity activity;
    LayoutInflater layoutInflater;
    // The PreferenceHelper subclasses read stored user values through, under the names they use.
    protected PreferenceHelper prefsUtil, preferences, prefs, prefUtils, preferenceHelper;
    /**
     * Default photo options: default_photo while loading, for empty URIs and on failure, with
     * memory and disk caching and square corners.
     */
    protected DisplayImageOptions imageOptions;
    private ListView listView = null;
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    protected void onCreate(Bundle arg0)
    {
        super.onCreate(arg0);
        activity = this;
        // requestWindowFeature must run before any content is added to the window, which is why it
        // comes here, ahead of the subclass's setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        layoutInflater = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
        preferences = new PreferenceHelper(activity);
        // All five names refer to the single PreferenceHelper created above, so a value read
        // through any of them is the same.
        prefsUtil = prefs = prefUtils = preferenceHelper = preferences;
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.default_photo)
                .showImageForEmptyUri(R.mipmap.default_photo).showImageOnFail(R.mipmap.default_photo).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0)).build();

        /**
         * 沉浸式状态栏
         */
        StatusBarUtil.setStatusBarMode(getWindow(), true);
        StatusBarUtil.setStatusBarTextMode(getWindow(), true);

        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // The translucent status flag is added on every version, after the StatusBarUtil calls and
        // the API 23 flags.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * @Title: initView
     * <p>@Description: 初始化控件 </p> void
     * @throws
     */
    public void initView()
    {
    }

    /**
     * An empty hook, like initView and initEvents; the base onCreate never calls them, so each
     * subclass invokes the ones it needs itself, in its own order.
     */
    public void initData()
    {
    }
    ;

    /**
     * @Title: setTitleBar
     * <p>@Description: 设置Title </p>
     * @param title
     * @param withBackButton void
     * @throws
     */
    public void setTitleBar(String title, boolean withBackButton)
    {
        // Hiding uses GONE, so the back button also stops taking space; the click listener is
        // attached in both cases.
        if (withBackButton)
        {
            showBackButton();// 显示返回键
        }
        else
        {
            hideBackButton();// 隐藏返回键
        }
        // When StringUtils2.isEmpty reports the title empty, the title view keeps whatever text
        // and visibility the layout gave it.
        if (!StringUtils2.isEmpty(title))
        {
            setTitleText(title);
        }
    }
    /**
     * 顶部标题 左 = 返回键与title 右 =发送键
     * @param title
     */
    public void setTitleBackAndSend(String title)
    {
        showBackButton();// 显示返回键
        showSendButton();//显示发送键
        if (!StringUtils2.isEmpty(title))
        {
            setTitleText(title);
        }
    }
    /**
     * 顶部标题 右 =发送键
     * @param title
     */
    public void setTitleBackSendNoListener(String title)
    {
        // Unlike showBackButton, this makes back visible without attaching this class as listener,
        // so the base onClick will not finish on back unless the subclass sets its own listener.
        findViewById(R.id.title_bar_back).setVisibility(View.VISIBLE);// 显示返回键
        showSendButton();//显示发送键
        if (!StringUtils2.isEmpty(title))
        {
            setTitleText(title);
        }
    }
    /**
     * 顶部标题 左 = 返回键与title 右 =发送键(带下拉选择框)
     * @param title
     */
    public void setTitleBackSendPullDown(String title)
    {
        showBackButton();// 显示返回键
        showSendButton();//显示发送键
        showPullDownButton();//显示下拉选择框
        if (!StringUtils2.isEmpty(title))
        {
            setTitleText(title);
        }
    }

    /**
     * 顶部标题 左 = 返回键与title 右 = 自定义文字或图标
     * @param title
     */
    public void setTitleBackRight(String title)
    {
        showBackButton();// 显示返回键
        showRightButton();//显示右侧按钮
        if (!StringUtils2.isEmpty(title))
        {
            setTitleText(title);
        }
    }

    /**
     * 顶部标题 左 = 返回键与title 右 = 自定义文字或图标
     * @param title
     */
    public void setTitleBackRightRights(String title)
    {
        showBackButton();// 显示返回键
        showRightButton();//显示右侧按钮
        // Shows the second right-side view, title_bar_rights, in addition to title_bar_right.
        showRightsButton();
        if (!StringUtils2.isEmpty(title))
        {
            setTitleText(title);
        }
    }

    /**
     * 顶部标题 左 = 返回键与title 右 = 自定义文字或图标 下拉
     * @param title
     */
    public void setTitleBackRightPullDown(String title)
    {
        showBackButton();// 显示返回键
        showRightButton();//显示右侧按钮
        showPullDownButton();
        if (!StringUtils2.isEmpty(title))
        {
            setTitleText(title);
        }
    }

    public void setTitleBackOnly(String title)
    {
        showBackButton();// 显示返回键
        if (!StringUtils2.isEmpty(title))
        {
            setTitleText(title);
        }
    }

    /**
     * 顶部标题 左 = 返回键与title  右 = 下拉选择框
     * @param title
     */
    public void setTitleBackPullDown(String title)
    {
        showBackButton();// 显示返回键
        showPullDownButton();//显示下拉选择框
        if (!StringUtils2.isEmpty(title))
        {
            setTitleText(title);
        }
    }

    /**
     * @Title: showBackButton
     * <p>@Description: 显示返回键</p> void
     * @throws
     */
    private void showBackButton()
    {
        // findViewById returns null if the current layout lacks title_bar_back, and
        // setOnClickListener then throws NullPointerException; the same holds for each title_bar
        // view the helpers below look up.
        View back = findViewById(R.id.title_bar_back);
        back.setOnClickListener(this);
        back.setVisibility(View.VISIBLE);
    }


    /**
     * @Title: hideBackButton
     * <p>@Description: 隐藏返回键</p> void
     * @throws
     */
    private void hideBackButton()
    {
        View back = findViewById(R.id.title_bar_back);
        back.setOnClickListener(this);
        back.setVisibility(View.GONE);
    }
    private void showSendButton(){
        View sendButton = findViewById(R.id.title_bar_right_send);
        sendButton.setOnClickListener(this);
        sendButton.setVisibility(View.VISIBLE);
    }
    private void showRightButton(){
        View right_title = findViewById(R.id.title_bar_right);
        right_title.setOnClickListener(this);
        right_title.setVisibility(View.VISIBLE);
    }
    private void showRightsButton(){
        View rights = findViewById(R.id.title_bar_rights);
        rights.setOnClickListener(this);
        rights.setVisibility(View.VISIBLE);
    }

    /**
     * @Title: setTitleText
     * <p>@Description: 设置标题 </p>
     * @param text void
     * @throws
     */
    public void setTitleText(String text)
    {
        // Forces the title view visible before setting its text, whatever visibility the layout
        // declared.
        TextView titleView = (TextView) findViewById(R.id.title_bar_title);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(text);
    }

    /**
     * @Title: showPullDownButton
     * <p>@Description: 显示下拉键</p> void
     * @throws
     */
    private void showPullDownButton()
    {
        ImageView pullDownButton = (ImageView) findViewById(R.id.title_bar_pull_down);
        pullDownButton.setOnClickListener(this);
        pullDownButton.setVisibility(View.VISIBLE);
    }

    /**
     * initEvents and initListener are further empty hooks; nothing in this class calls them.
     */
    public void initEvents()
    {
    }

    public void initListener()
    {
    }

    @Override
    public void onClick(View v)
    {
        // Only the back id is handled. Clicks from the send, right, rights and pull-down views,
        // which the helpers also route here, fall to default, so a subclass overrides onClick to
        // act on them.
        switch (v.getId())
        {
            case R.id.title_bar_back: // 返回
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * @Title: launchActivity
     * <p>@Description: 启动Activity </p>
     * @param context
     * @param activityClass void
     * @throws
     */
    public static void launchActivity(Context context, Class<?> activityClass)
    {
        // Starts activityClass from the given context with no extras or flags.
        Intent intent = new Intent(context, activityClass);
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // JPush and Umeng analytics are told about each resume and pause; subclasses that override
        // onResume or onPause must call super to keep these calls.
        JPushInterface.onResume(this);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
        MobclickAgent.onPause(this);
    }


}
