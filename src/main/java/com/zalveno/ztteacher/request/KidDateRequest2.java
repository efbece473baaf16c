/*
 * Sends a kid id and a date under HttpApi.GET_KIDATTENDANCE to HttpApi.API_URL, together with
 * userid, schoolid and the app fields.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

public class KidDateRequest2 extends Request<String> {

    /**
     * kidid sits between userId and schoolId in the signature. All parameters are strings, so the
     * compiler cannot catch a swapped order.
     */
    public KidDateRequest2(String userId,String kidid, String schoolId,String appType, String date, String appKey, String timeSpan, String mobileSerialnumber) {

        setAction(HttpApi.GET_KIDATTENDANCE);
        JSONObject json = new JSONObject();
        try {
            json.put("userid", userId);
            json.put("kidid",kidid);
            json.put("schoolid", schoolId);
            json.put("appType", appType);
            json.put("date", date);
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
