/*
 * Serialises nine string arguments into a flat JSON object and sends it under
 * HttpApi.SEND_ACTIVITY to HttpApi.API_URL. Nothing is nested and no session is set.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

public class ActivityPictureRequest extends Request<String> {

    public ActivityPictureRequest(String userId, String schoolId, String classId, String appType,String activityfatherid,String activitypicurl,String appKey,String timeSpan,String mobileSerialnumber) {

        setAction(HttpApi.SEND_ACTIVITY);
        JSONObject json = new JSONObject();
        try {
            json.put("userid", userId);
            json.put("schoolid", schoolId);
            json.put("classid", classId);
            json.put("appType", appType);
            json.put("activityfatherid",activityfatherid);
            json.put("activitypicurl", activitypicurl);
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
