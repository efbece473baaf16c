/*
 * Builds a monthly report request for action HttpApi.GET_MONTHSMEALREPORT: class ids, a mid value,
 * a year and month, and the caller's app key, time span and device serial go into one JSON string
 * sent to HttpApi.BASE_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;
import org.json.JSONObject;

/**
 * 班级/月签到列表
 */
public class ClassMonthlyMealRequest extends Request<String> {
    public ClassMonthlyMealRequest(String userid, String schoolid, String classid,String mid, String appType, Integer year, Integer month, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_MONTHSMEALREPORT);
        JSONObject object = new JSONObject();
        try {
            object.put("userid",userid);
            object.put("schoolid",schoolid);
            object.put("classid",classid);
            object.put("mid",mid);
            object.put("appType",appType);
            // Integer year and month go into the JSON as numbers, so month 3 is written "month":3
            // unquoted while the String ids stay quoted; a null Integer drops its key.
            object.put("year",year);
            object.put("month",month);
            object.put("appKey",appKey);
            object.put("timeSpan",timeSpan);
            object.put("mobileSerialnumber",mobileSerialnumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setParams(object.toString());
        setUrl(HttpApi.BASE_URL);
    }
}
