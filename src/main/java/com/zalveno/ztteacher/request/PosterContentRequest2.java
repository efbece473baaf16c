/*
 * Asks for detail on one content item under HttpApi.GET_TOLD_DETAIL, sending posterType and
 * contentid with the user, school and app fields to HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

public class PosterContentRequest2 extends Request<String> {

    // the second argument is accepted but not sent
    public PosterContentRequest2(String userId, String unused, String schoolId, String posterType, String contentID, String appType, String appKey, String timeSpan, String mobileSerialnumber) {

        setAction(HttpApi.GET_TOLD_DETAIL);
        JSONObject json = new JSONObject();
        try {
            json.put("userid", userId);
            json.put("schoolid", schoolId);
            json.put("posterType", posterType);
            // contentID goes out under the lower-case key contentid, as in ContentTypeRequest and
            // MessageSendRequest, while posterType keeps its camel-case key.
            json.put("contentid", contentID);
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
