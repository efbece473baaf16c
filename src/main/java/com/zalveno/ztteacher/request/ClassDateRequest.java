/*
 * Packs user, school and class ids, a date and the caller's app key, time span and device serial
 * into a JSON string for action HttpApi.GET_KIDATTENDANCEOUTLIST and sends it to the shared
 * HttpApi.BASE_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;
import org.json.JSONObject;

/**
 * 班级/外出活动
 */
public class ClassDateRequest extends Request<String> {

    public ClassDateRequest(String userid, String schoolid, String classid, String appType, String date, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_KIDATTENDANCEOUTLIST);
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
            e.printStackTrace();
        }
        // toString runs only after every put, so the text holds all keys set above; if a put
        // failed, only the keys added before it appear.
        setParams(object.toString());
        setUrl(HttpApi.BASE_URL);
    }
}
