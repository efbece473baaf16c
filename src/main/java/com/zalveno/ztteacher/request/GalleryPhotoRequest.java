/*
 * Builds a paged photo request for action HttpApi.BABY_ALBUM_RANKING_DETAILS_BY_DAY. Integer kid,
 * picture type, gallery and paging values sit beside String user and school ids and the caller's
 * app key, time span and device serial in one JSON string sent to HttpApi.BASE_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;
import org.json.JSONObject;

/**
 * 获取班级|获取亲子照片
 */
public class GalleryPhotoRequest extends Request<String> {
    /**
     * @param galleryid 用于列表详细界面的文件及图片ID
     */
    public GalleryPhotoRequest(String userid, Integer kidid, String schoolid, String appType, Integer pictype, Integer galleryid, String appKey, String timeSpan, Integer pagenum, Integer pagesize, String mobileSerialnumber) {
        setRequestAction(HttpApi.BABY_ALBUM_RANKING_DETAILS_BY_DAY);
        JSONObject object = new JSONObject();
        try {
            object.put("userid", userid);
            object.put("kidid", kidid);
            object.put("schoolid", schoolid);
            object.put("appType", appType);
            // The parameter pictype is written under the camel-case key picType; the server reads
            // that key, not the parameter's name.
            object.put("picType", pictype);
            object.put("galleryid", galleryid);
            object.put("appKey", appKey);
            object.put("timeSpan", timeSpan);
            // Every Integer here becomes a JSON number, so pagenum 2 and pagesize 10 appear as
            // "pagenum":2,"pagesize":10, and a null drops its key.
            object.put("pagenum", pagenum);
            object.put("pagesize", pagesize);
            object.put("mobileSerialnumber", mobileSerialnumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setParams(object.toString());
        setUrl(HttpApi.BASE_URL);
    }
}
