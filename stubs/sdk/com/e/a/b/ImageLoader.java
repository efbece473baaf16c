// Name adapter: the half-restored name com.e.a.b.ImageLoader (real UIL name, obfuscated members) used by some files; hands on to the real universal-image-loader 1.9.5.
package com.e.a.b;

import android.widget.ImageView;

public class ImageLoader extends d_2 {
    private static final ImageLoader INSTANCE = new ImageLoader();

    public static ImageLoader a() { return INSTANCE; }

    public static ImageLoader getInstance() { return INSTANCE; }

    public void displayImage(String uri, ImageView v, c_2 o) { a(uri, v, o); }
}
