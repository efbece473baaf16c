// Stand-in for youth Banner 1.4's OnBannerListener (com.youth.banner 1.4 is not served): a click on a slide.
package com.youth.banner.listener;

public interface OnBannerListener {
    /** position is 0-based */
    void OnBannerClick(int position);
}
