// Name adapter: UIL's ImageLoader under its obfuscated name com.e.a.b.d (decompiled as d_2); hands on to the real universal-image-loader 1.9.5.
package com.e.a.b;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/** ImageLoader (ProGuard "d" in package core). */
public class d_2 {
    private static final d_2 INSTANCE = new d_2();

    protected d_2() {}

    /** getInstance() */
    public static d_2 a() { return INSTANCE; }

    /** The real loader; set up with the default configuration if the app has not initialised it yet. */
    static ImageLoader real(ImageView v) {
        ImageLoader l = ImageLoader.getInstance();
        if (!l.isInited()) {
            synchronized (d_2.class) {
                if (!l.isInited()) {
                    l.init(ImageLoaderConfiguration.createDefault(v.getContext().getApplicationContext()));
                }
            }
        }
        return l;
    }

    /** displayImage(String, ImageView, DisplayImageOptions) */
    public void a(String uri, ImageView v, c_2 o) { real(v).displayImage(uri, v, o == null ? null : o.real); }

    /** displayImage(String, ImageView, ImageLoadingListener) */
    public void a(String uri, ImageView v, com.e.a.b.f.d_2 l) { real(v).displayImage(uri, v, l); }
}
