/*
 * Builds a class-scoped request for action HttpApi.GET_LOGNOONLIST whose JSON body adds a numeric
 * noonType to the usual user, school and class ids and caller credentials, sent to
 * HttpApi.BASE_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;
import org.json.JSONObject;

/**
 * 班级/区域活动 （新）
 */
public class ClassNoonRequest extends Request<String> {

    public ClassNoonRequest(String userid, String schoolid, String classid, Integer noonType, String appType, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_LOGNOONLIST);
        JSONObject object = new JSONObject();
        try {
            object.put("userid", userid);
            object.put("schoolid", schoolid);
            object.put("classid", classid);
            // noonType is a boxed Integer, so a value of 1 appears as "noonType":1; if it is null,
            // org.json leaves the key out rather than sending null.
            object.put("noonType", noonType);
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
