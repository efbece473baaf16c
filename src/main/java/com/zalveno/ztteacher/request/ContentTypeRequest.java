/*
 * Sends a kid id, content id and content type as a flat JSON object under HttpApi.SEND_FORWARD to
 * HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

public class ContentTypeRequest extends Request<String> {

    public ContentTypeRequest(String userId, String schoolId,String kidId, String appType, String contentID, String contentType, String appKey, String timeSpan, String mobileSerialnumber) {
        setAction(HttpApi.SEND_FORWARD);
        JSONObject json = new JSONObject();
        try {
            json.put("userid", userId);
            json.put("schoolid", schoolId);
            json.put("kidid",kidId);
            json.put("appType", appType);
            // contentID and contentType are written under the lower-case keys contentid and
            // contenttype. MessageSendRequest uses the same spellings, so both bodies name content
            // the same way.
            json.put("contentid",contentID);
            json.put("contenttype", contentType);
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
