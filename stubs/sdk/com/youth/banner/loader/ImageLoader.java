// Stand-in for youth Banner 1.4's loader.ImageLoader (com.youth.banner 1.4 is not served): shows one slide's image.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {
    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
