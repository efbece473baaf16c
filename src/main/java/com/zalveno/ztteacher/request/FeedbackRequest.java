/*
 * Sends feedback content with its type and mobileType under the action HttpApi.CLASS_CAMERA_LIST
 * to HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

public class FeedbackRequest extends Request<String> {

    /**
     * appKey and timeSpan come before mobileType, type and content here, which is a different
     * order from the other requests. All nine parameters are strings, so a misordered call
     * compiles and sends values under the wrong keys.
     */
    public FeedbackRequest(String userId, String schoolId, String appType,String appKey, String timeSpan, String mobileType, String type, String content, String mobileSerialnumber) {

        setAction(HttpApi.CLASS_CAMERA_LIST);
        JSONObject json = new JSONObject();
        try {
            json.put("userid", userId);
            json.put("schoolid", schoolId);
            json.put("appType", appType);
            json.put("appKey", appKey);
            json.put("timeSpan", timeSpan);
            json.put("mobileType", mobileType);
            json.put("type", type);
            json.put("content", content);
            json.put("mobileSerialnumber", mobileSerialnumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setBody((Object) json.toString());
        setUrl(HttpApi.API_URL);
    }
}
