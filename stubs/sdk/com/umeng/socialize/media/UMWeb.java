// Stand-in for Umeng share's UMWeb (Umeng share SDK is not served): a web page to share.
package com.umeng.socialize.media;

public class UMWeb {
    private final String url;
    private UMImage thumb;

    public UMWeb(String url) {
        this.url = url;
    }

    public void setTitle(String title) { }

    public void setDescription(String description) { }

    public void setThumb(UMImage thumb) { this.thumb = thumb; }



    @Override
    public String toString() {
        return url;
    }
}
