/*
 * Builds a paged, school-scoped request for action HttpApi.LEAVE_RESULT whose JSON body holds user
 * and school ids, a page number and size, and the caller's app key, time span and device serial,
 * sent to HttpApi.BASE_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;
import org.json.JSONObject;

/**
 * 获取园区请假列表
 */
public class SchoolPagedRequest extends Request<String> {

    public SchoolPagedRequest(String userid, String schoolid, String appType, Integer pagenum, Integer pagesize, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.LEAVE_RESULT);
        JSONObject object = new JSONObject();
        try {
            object.put("userid", userid);
            object.put("schoolid", schoolid);
            object.put("appType", appType);
            // The Integer paging values become JSON numbers, so page 1 of size 15 is sent as
            // "pagenum":1,"pagesize":15; null values drop their keys.
            object.put("pagenum", pagenum);
            object.put("pagesize", pagesize);
            object.put("appKey", appKey);
            object.put("timeSpan", timeSpan);
            object.put("mobileSerialnumber", mobileSerialnumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setParams(object.toString());
        setUrl(HttpApi.BASE_URL);
    }
}
