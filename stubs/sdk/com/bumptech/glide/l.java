// Name adapter: Glide 3.7.0 under its obfuscated names (com.bumptech.glide.l = Glide, with RequestManager and request builders); hands on to the real glide 3.7.0.
package com.bumptech.glide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.request.target.Target;

/** Glide. */
public final class l {
    private final Glide glide;

    private l(Glide glide) { this.glide = glide; }

    /** with(Activity) */
    public static M a(Activity a) { return new M(Glide.with(a)); }

    /** get(Context) */
    public static l b(Context c) { return new l(Glide.get(c)); }

    /** with(Context) */
    public static M c(Context c) { return new M(Glide.with(c)); }

    /** clearMemory() */
    public void k() { glide.clearMemory(); }

    /** RequestManager. */
    public static final class M {
        private final RequestManager m;

        M(RequestManager m) { this.m = m; }

        public D a(String s) { return new D(m.load(s)); }       // load(String)
        public D a(Integer res) { return new D(m.load(res)); }  // load(Integer)
        public D a(Uri u) { return new D(m.load(u)); }          // load(Uri)
        public D a(Object o) { return new D(m.load(o)); }       // load(Object)
    }

    /** DrawableTypeRequest. */
    public static final class D {
        private final DrawableTypeRequest<?> r;

        D(DrawableTypeRequest<?> r) { this.r = r; }

        public B j() { return new B(r.asBitmap()); }            // asBitmap()
        public D p() { r.dontAnimate(); return this; }          // a no-arg option; taken as dontAnimate()
        public D d(int res) { r.placeholder(res); return this; } // placeholder(int)
        public D j(int res) { r.error(res); return this; }      // error(int)
        public Target<?> a(ImageView v) { return r.into(v); }  // into(ImageView)
    }

    /** BitmapTypeRequest. */
    public static final class B {
        private final BitmapTypeRequest<?> r;

        B(BitmapTypeRequest<?> r) { this.r = r; }

        public B f() { r.centerCrop(); return this; }           // centerCrop()
        public B b(int res) { r.placeholder(res); return this; } // placeholder(int)
        public B d(int res) { r.error(res); return this; }      // error(int)
        public Target<Bitmap> a(ImageView v) { return r.into(v); }                   // into(ImageView)
        public Target<Bitmap> b(com.bumptech.glide.g.b.c_2 t) { return r.into(t); } // into(Target)
    }
}
