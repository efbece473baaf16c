/*
 * Sends a kid id, a date and an Integer isread value under HttpApi.GET_TOLDLIST to
 * HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

public class KidReadStatusRequest extends Request<String> {

    public KidReadStatusRequest(String userId, String schoolId, String kidid, String appType, String date, Integer isread, String appKey, String timeSpan, String mobileSerialnumber) {

        setAction(HttpApi.GET_TOLDLIST);
        JSONObject json = new JSONObject();
        try {
            json.put("userid", userId);
            json.put("schoolid", schoolId);
            json.put("kidid", kidid);
            json.put("appType", appType);
            json.put("date", date);
            // isread goes through put(String, Object) as an Integer and is written as a JSON
            // number. A null isread omits the key rather than sending 0.
            json.put("isread", isread);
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
