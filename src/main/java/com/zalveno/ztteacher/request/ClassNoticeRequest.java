/*
 * Builds a class-scoped request for action HttpApi.GET_LOGMOODLIST whose JSON body holds user,
 * school and class ids and the caller's app key, time span and device serial, sent to
 * HttpApi.BASE_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;
import org.json.JSONObject;

public class ClassNoticeRequest extends Request<String> {

    public ClassNoticeRequest(String userid, String schoolid, String classid, String appType, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_LOGMOODLIST);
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
        // The body is serialised once here; later changes to the inputs cannot reach the request
        // because only the text is passed on.
        setParams(object.toString());
        setUrl(HttpApi.BASE_URL);
    }

}
