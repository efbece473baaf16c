/*
 * Sends user, school and app fields under HttpApi.GET_SCHOOL_PAGE to HttpApi.API_URL. The body
 * carries the same six keys as SchoolUserRequest and differs only in its action.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

public class UserSchoolRequest extends Request<String> {

    public UserSchoolRequest(String userId, String schoolId, String appType, String appKey, String timeSpan, String mobileSerialnumber) {

        setAction(HttpApi.GET_SCHOOL_PAGE);
        JSONObject json = new JSONObject();
        try {
            // userid is put before schoolid here, but JSON object members are unordered. The order
            // of these puts therefore does not change the request.
            json.put("userid", userId);
            json.put("schoolid", schoolId);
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
