/*
 * Builds a class-scoped request for action HttpApi.GET_KIDINFOLIST whose JSON body holds user,
 * school and class ids and the caller's app key, time span and device serial, sent to
 * HttpApi.BASE_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;
import org.json.JSONObject;

public class ClassInfoRequest extends Request<String> {

    /**
     * All seven arguments are Strings, so each appears quoted in the JSON, for example a classid
     * of "12" becomes "classid":"12".
     */
    public ClassInfoRequest(String userid, String schoolid, String classid, String appType, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_KIDINFOLIST);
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
