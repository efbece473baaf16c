/*
 * Builds a paged request for action HttpApi.GET_KIDATTENDANCEALL: the JSON body holds user and
 * school ids, a date, a page number and size, and the caller's app key, time span and device
 * serial, sent to HttpApi.BASE_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;
import org.json.JSONObject;

/**
 * 全园幼儿考勤
 */
public class DatePagedRequest extends Request<String> {

    public DatePagedRequest(String userid, String schoolid, String classid, String appType, String date, Integer pagenum, Integer pagesize, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_KIDATTENDANCEALL);
        JSONObject object = new JSONObject();
        try {
            object.put("userid", userid);
            object.put("schoolid", schoolid);
            object.put("appType", appType);
            object.put("date", date);
            // pagenum and pagesize are Integers and are written as JSON numbers, for example
            // "pagenum":1,"pagesize":20; null values drop their keys.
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
