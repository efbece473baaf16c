/*
 * Sends only school, user and app fields under HttpApi.LOGOUT to HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

public class SchoolUserRequest extends Request<String> {

    /**
     * schoolId is first and userId second, the reverse of UserSchoolRequest, whose six string
     * parameters otherwise match. Swapping the two compiles without complaint.
     */
    public SchoolUserRequest(String schoolId, String userId, String appType, String appKey, String timeSpan, String mobileSerialnumber) {

        setAction(HttpApi.LOGOUT);
        JSONObject json = new JSONObject();
        try {
            json.put("schoolid", schoolId);
            json.put("userid", userId);
            json.put("appType", appType);
            json.put("appKey", appKey);
            json.put("timeSpan", timeSpan);
            json.put("mobileSerialnumber", mobileSerialnumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setBody((Object) json.toString());
        setUrl(HttpApi.API_URL);
    }
}
