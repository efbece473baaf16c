/*
 * Builds a class-scoped request for action HttpApi.GET_LOGNIGHTKIDLIST whose JSON body holds user,
 * school and class ids and the caller's app key, time span and device serial, sent to
 * HttpApi.BASE_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;
import org.json.JSONObject;

/**
 * 班级/学业评价
 */
public class ClassScheduleRequest extends Request<String> {

    /**
     * All parameters are Strings in a fixed order; passing them out of order still compiles but
     * puts each value under the wrong key.
     */
    public ClassScheduleRequest(String userid, String schoolid, String classid, String appType, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_LOGNIGHTKIDLIST);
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
