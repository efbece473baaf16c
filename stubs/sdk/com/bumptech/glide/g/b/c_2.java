// Name adapter: Glide 3.7.0's BitmapImageViewTarget under its obfuscated name com.bumptech.glide.g.b.c (decompiled as c_2); the real glide class, setResource(Bitmap) = a(Bitmap).
package com.bumptech.glide.g.b;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

public class c_2 extends BitmapImageViewTarget {
    public c_2(ImageView view) { super(view); }

    @Override
    protected final void setResource(Bitmap resource) { a(resource); }

    /** setResource(Bitmap) */
    protected void a(Bitmap resource) { super.setResource(resource); }
}
