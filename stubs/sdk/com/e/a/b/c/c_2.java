// Name adapter: UIL's RoundedBitmapDisplayer under its obfuscated name com.e.a.b.c.c (decompiled as c_2); the real universal-image-loader 1.9.5 class.
package com.e.a.b.c;

public class c_2 extends com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer {
    public c_2(int cornerRadiusPixels) { super(cornerRadiusPixels); }
}
