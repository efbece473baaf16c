// Stand-in for Umeng share's ShareAction (Umeng share SDK is not served, and no WeChat/QQ/Weibo client is here): records each share in memory and reports onStart then onResult on the main thread, as a completed share would.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareAction {
    private static final List<ShareAction> shared = Collections.synchronizedList(new ArrayList<ShareAction>());

    private final Activity activity;
    private SHARE_MEDIA platform;
    private String text;
    private Object media;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.media = web;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.media = image;
        return this;
    }

    public void share() {
        shared.add(this);
        final UMShareListener listener = callback;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (platform == null) {
                    listener.onError(null, new IllegalStateException("no platform set"));
                    return;
                }
                listener.onStart(platform);
                listener.onResult(platform);
            }
        });
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.callback = listener;
        return this;
    }

    public SHARE_MEDIA getPlatform() { return platform; }

    public String getText() { return text; }

    /** The UMWeb or UMImage given to withMedia. */
    public Object getMedia() { return media; }

    /** For tests: every share made so far, oldest first. */
    public static List<ShareAction> getShared() {
        synchronized (shared) {
            return new ArrayList<>(shared);
        }
    }
}
