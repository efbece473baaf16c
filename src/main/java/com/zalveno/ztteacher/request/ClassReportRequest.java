/*
 * Builds a class report request for action HttpApi.GET_CLASS_REPORT whose JSON body holds user,
 * school and class ids and the caller's app key, time span and device serial, posted to
 * HttpApi.BASE_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;
import org.json.JSONObject;

/**
 * 数据看板
 */
public class ClassReportRequest extends Request<String> {

    public ClassReportRequest(String userid, String schoolid, String classid, String appType, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_CLASS_REPORT);
        JSONObject object = new JSONObject();
        try {
            object.put("userid",userid);
            object.put("schoolid",schoolid);
            object.put("classid",classid);
            object.put("appType",appType);
            object.put("appKey",appKey);
            object.put("timeSpan",timeSpan);
            object.put("mobileSerialnumber",mobileSerialnumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setParams(object.toString());
        // Like every request here, the URL is the shared HttpApi.BASE_URL; only the action set
        // above distinguishes this call.
        setUrl(HttpApi.BASE_URL);
    }
}
