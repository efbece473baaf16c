// Stand-in for youth Banner 1.4's loader.ImageLoader under its obfuscated name b.a (com.youth.banner 1.4 is not served): shows one slide's image.
package com.youth.banner.b;

import android.content.Context;
import android.widget.ImageView;

public abstract class a_2 {
    /** displayImage(Context, Object path, ImageView) */
    public abstract void a(Context context, Object path, ImageView imageView);
}
