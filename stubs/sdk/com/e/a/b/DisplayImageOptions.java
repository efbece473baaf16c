// Name adapter: the half-restored name com.e.a.b.DisplayImageOptions (real UIL name, obfuscated members) used by some files; hands on to the real universal-image-loader 1.9.5.
package com.e.a.b;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

public class DisplayImageOptions extends c_2 {
    DisplayImageOptions(com.nostra13.universalimageloader.core.DisplayImageOptions r) { super(r); }

    /** Builder with both the obfuscated and the real member names. */
    public static class Builder {
        final c_2.a_2 w = new c_2.a_2();

        public Builder a(int r) { w.a(r); return this; }
        public Builder b(int r) { w.b(r); return this; }
        public Builder c(int r) { w.c(r); return this; }
        public Builder d(int r) { w.d(r); return this; }
        public Builder b(boolean v) { w.b(v); return this; }
        public Builder c(boolean v) { w.c(v); return this; }
        public Builder d(boolean v) { w.d(v); return this; }
        public Builder e(boolean v) { w.e(v); return this; }
        public Builder a(Bitmap.Config c) { w.a(c); return this; }
        public Builder bitmapConfig(Bitmap.Config c) { return a(c); }
        public Builder a(BitmapDisplayer d) { w.a(d); return this; }
        public Builder displayer(BitmapDisplayer d) { return a(d); }
        public DisplayImageOptions d() { return new DisplayImageOptions(w.b.build()); }
        public DisplayImageOptions build() { return d(); }
    }
}
