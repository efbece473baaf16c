// Name adapter: UIL's DisplayImageOptions under its obfuscated name com.e.a.b.c (decompiled as c_2); hands on to the real universal-image-loader 1.9.5.
package com.e.a.b;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

/** DisplayImageOptions (ProGuard "c" in package core). Wraps the real one. */
public class c_2 {
    final DisplayImageOptions real;

    c_2(DisplayImageOptions real) { this.real = real; }

    /** DisplayImageOptions.Builder ("c$a"). */
    public static class a_2 {
        final DisplayImageOptions.Builder b = new DisplayImageOptions.Builder();

        public a_2 a(int res) { b.showStubImage(res); return this; }          // showStubImage
        public a_2 b(int res) { b.showImageOnLoading(res); return this; }     // showImageOnLoading
        public a_2 c(int res) { b.showImageForEmptyUri(res); return this; }   // showImageForEmptyUri
        public a_2 d(int res) { b.showImageOnFail(res); return this; }        // showImageOnFail
        public a_2 a(boolean v) { b.resetViewBeforeLoading(v); return this; } // resetViewBeforeLoading
        public a_2 b(boolean v) { b.cacheInMemory(v); return this; }          // cacheInMemory
        public a_2 c(boolean v) { b.cacheOnDisk(v); return this; }            // cacheOnDisc
        public a_2 d(boolean v) { b.cacheOnDisk(v); return this; }            // cacheOnDisk
        public a_2 e(boolean v) { b.considerExifParams(v); return this; }     // considerExifParams
        public a_2 a(Bitmap.Config c) { b.bitmapConfig(c); return this; }     // bitmapConfig
        public a_2 a(BitmapDisplayer d) { b.displayer(d); return this; }      // displayer
        public c_2 d() { return new c_2(b.build()); }                         // build
    }
}
