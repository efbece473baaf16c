/*
 * Builds a class-scoped request for action HttpApi.GET_LOGMOODKIDLIST whose JSON body holds user,
 * school and class ids and the caller's app key, time span and device serial, sent to
 * HttpApi.BASE_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;
import org.json.JSONObject;

/**
 * 班级/情绪播报
 */
public class ClassRosterRequest extends Request<String> {

    public ClassRosterRequest(String userid, String schoolid, String classid, String appType, String appKey, String timeSpan, String mobileSerialnumber) {
        // The action is set before the body is built; the JSON itself carries no field naming the
        // operation.
        setRequestAction(HttpApi.GET_LOGMOODKIDLIST);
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
            e.printStackTrace();
        }
        setParams(object.toString());
        setUrl(HttpApi.BASE_URL);
    }

}
