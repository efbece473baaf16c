// Stand-in for youth Banner 1.4's Transformer under its obfuscated name d (com.youth.banner 1.4 is not served): the slide animations by name; a = Default, g = DepthPage.
package com.youth.banner;

import android.support.v4.view.ViewPager;

import com.youth.banner.transformer.DefaultTransformer;
import com.youth.banner.transformer.DepthPageTransformer;

public class d_2 {
    /** Transformer.Default */
    public static Class<? extends ViewPager.PageTransformer> a = DefaultTransformer.class;
    /** Transformer.DepthPage */
    public static Class<? extends ViewPager.PageTransformer> g = DepthPageTransformer.class;
}
