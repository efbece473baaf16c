/*
 * Sends text about a content item under HttpApi.SEND_COMMENT. The content is named by id and type,
 * and the receiver by id, type and kid id.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

public class MessageSendRequest extends Request<String> {

    /**
     * All twelve parameters are strings, and contentID, contentType, content and the three
     * receiver values sit next to each other, so a misordered call still compiles. The key styles
     * differ: contentid and contenttype are lower case, while receiverID, receiverType and
     * receiverKidID keep camel case.
     */
    public MessageSendRequest(String userId, String schoolId, String appType, String contentID, String contentType, String content, String receiverID, String receiverType, String receiverKidID, String appKey, String timeSpan, String mobileSerialnumber) {
        setAction(HttpApi.SEND_COMMENT);
        JSONObject json = new JSONObject();
        try {
            json.put("userid", userId);
            json.put("schoolid", schoolId);
            json.put("appType", appType);
            json.put("contentid",contentID);
            json.put("contenttype", contentType);
            json.put("content", content);
            json.put("receiverID",receiverID);
            json.put("receiverType", receiverType);
            json.put("receiverKidID",receiverKidID);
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
