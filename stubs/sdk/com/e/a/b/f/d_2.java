// Name adapter: UIL's SimpleImageLoadingListener under its obfuscated name com.e.a.b.f.d (decompiled as d_2); the real universal-image-loader 1.9.5 listener.
package com.e.a.b.f;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class d_2 extends SimpleImageLoadingListener {
    public void a(String uri, View v) {}                              // onLoadingStarted
    public void a(String uri, View v, com.e.a.b.a.b_2 reason) {}      // onLoadingFailed
    public void a(String uri, View v, Bitmap b) {}                    // onLoadingComplete

    @Override public final void onLoadingStarted(String u, View v) { a(u, v); }
    @Override public final void onLoadingFailed(String u, View v, FailReason r) { a(u, v, new com.e.a.b.a.b_2(r)); }
    @Override public final void onLoadingComplete(String u, View v, Bitmap b) { a(u, v, b); }
}
