/*
 * Returns the URL unchanged when it is null, empty, the text "null", does not start with "http",
 * or already contains "?"; otherwise it appends SLT_SUFFIX.
 */
package com.zalveno.ztteacher.model;

/**
 * 缩略图地址：在图片地址后加图片服务的缩略参数（原图地址不变，文件服务忽略查询串时即为原图）
 */
public class ThumbnailNameUtil {

    public static final String SLT_SUFFIX = "?imageView2/2/w/300";

    public static String appendSltSuffix(String url) {
        if (url == null || url.length() == 0 || "null".equals(url)
                || !url.startsWith("http") || url.contains("?")) {
            return url;
        }
        return url + SLT_SUFFIX;
    }
}
