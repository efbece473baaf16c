/*
 * Builds a class-scoped request for action HttpApi.GET_LOGNOONACTIVITYLIST; the JSON body carries
 * only user, school and class ids plus the caller's app key, time span and device serial, with no
 * date or paging.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;
import org.json.JSONObject;

/**
 * 班级/本日活动
 */
public class ClassLeaveRequest extends Request<String> {

    public ClassLeaveRequest(String userid, String schoolid, String classid, String appType, String appKey, String timeSpan, String mobileSerialnumber) {
        // The action, not the URL, selects the server operation: setUrl below always uses the
        // shared HttpApi.BASE_URL.
        setRequestAction(HttpApi.GET_LOGNOONACTIVITYLIST);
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
