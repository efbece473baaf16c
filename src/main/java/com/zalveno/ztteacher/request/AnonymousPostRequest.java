/*
 * Packs a post's content and isAnonymity value into a JSON string for HttpApi.SEND_EMAIL at
 * HttpApi.API_URL, together with the user, school and app fields.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

public class AnonymousPostRequest extends Request<String> {

    public AnonymousPostRequest(String userId, String schoolId, String appType, String content, Integer isAnonymity, String appKey, String timeSpan, String mobileSerialnumber) {
        setAction(HttpApi.SEND_EMAIL);
        JSONObject json = new JSONObject();
        try {
            json.put("userid", userId);
            json.put("schoolid", schoolId);
            json.put("content", content);
            // isAnonymity is an Integer, so Java picks put(String, Object) without unboxing and
            // writes a JSON number. A null Integer removes the key instead of throwing.
            json.put("isAnonymity", isAnonymity);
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
