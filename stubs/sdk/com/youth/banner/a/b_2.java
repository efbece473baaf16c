// Stand-in for youth Banner 1.4's OnBannerListener under its obfuscated name a.b (com.youth.banner 1.4 is not served): a click on a slide.
package com.youth.banner.a;

public interface b_2 {
    /** OnBannerClick(position), 0-based */
    void a(int position);
}
