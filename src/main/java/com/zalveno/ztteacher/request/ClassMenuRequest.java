/*
 * Builds a class-scoped request for action HttpApi.GET_LOGNIGHTLIST whose JSON body holds user,
 * school and class ids and the caller's app key, time span and device serial, posted to
 * HttpApi.BASE_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;
import org.json.JSONObject;

/**
 * 班级/学业评价
 */
public class ClassMenuRequest extends Request<String> {

    public ClassMenuRequest(String userid, String schoolid, String classid, String appType, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_LOGNIGHTLIST);
        JSONObject object = new JSONObject();
        try {
            object.put("userid", userid);
            object.put("schoolid", schoolid);
            object.put("classid", classid);
            object.put("appType", appType);
            object.put("appKey", appKey);
            object.put("timeSpan", timeSpan);
            object.put("mobileSerialnumber", mobileSerialnumber);
        } catch (Exception e) {
            // Any put failure is printed and swallowed, so the constructor never throws and the
            // request is still given its params and URL.
            e.printStackTrace();
        }
        setParams(object.toString());
        setUrl(HttpApi.BASE_URL);
    }

}
