/*
 * Builds a paged, class-scoped request for action HttpApi.GET_CONTENTS_DETAIL: user, school and
 * class ids, a page number and size, and the caller's app key, time span and device serial become
 * one JSON string sent to HttpApi.BASE_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;
import org.json.JSONObject;

/**
 * 获取班级发布/园内公告/兴趣课列表
 */
public class ClassPagedRequest2 extends Request<String> {

    public ClassPagedRequest2(String userid, String schoolid, String classid, String appType, Integer pagenum, Integer pagesize, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_CONTENTS_DETAIL);
        JSONObject object = new JSONObject();
        try {
            object.put("userid", userid);
            object.put("schoolid", schoolid);
            object.put("classid", classid);
            object.put("appType", appType);
            // The Integer paging values are written as JSON numbers, so page 2 of size 10 becomes
            // "pagenum":2,"pagesize":10; how pages are counted is left to the caller.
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
