/*
 * Turns user, school and class ids, a date and the caller's app key, time span and device serial
 * into a JSON body for action HttpApi.GET_KIDATTENDANCEINLIST. Every request in this package posts
 * to the same HttpApi.BASE_URL, so the action and body are what tell them apart.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;
import org.json.JSONObject;

/**
 * 班级/每日签到|签退
 */
public class ClassDailyRequest extends Request<String> {
    public ClassDailyRequest(String userid, String schoolid, String classid, String appType, String date, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_KIDATTENDANCEINLIST);
        JSONObject object = new JSONObject();
        try {
            object.put("userid", userid);
            object.put("schoolid", schoolid);
            object.put("classid", classid);
            object.put("appType", appType);
            object.put("date", date);
            object.put("appKey", appKey);
            object.put("timeSpan", timeSpan);
            object.put("mobileSerialnumber", mobileSerialnumber);
        } catch (Exception e) {
            // Reached only when a put fails; the error is printed, not rethrown, so construction
            // still finishes and setParams receives the keys added before the failure.
            e.printStackTrace();
        }
        setParams(object.toString());
        setUrl(HttpApi.BASE_URL);
    }

}
