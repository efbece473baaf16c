/*
 * Sends a mobile number and password under HttpApi.RESET_PASSWORD to HttpApi.API_URL, attaching
 * the session id that MainActivity holds at construction.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.activity.MainActivity;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

public class MobileLoginRequest extends Request<String> {

    public MobileLoginRequest(String mobile, String password, String appKey, String timeSpan, String appType, String mobileSerialnumber) {

        setAction(HttpApi.RESET_PASSWORD);
        setSession(MainActivity.sessionId);
        JSONObject json = new JSONObject();
        try {
            // No user or school id is sent, so the mobile number is the only identifier in this
            // body. The password is passed through as given.
            json.put("mobile", mobile);
            json.put("password", password);
            json.put("appKey", appKey);
            json.put("timeSpan", timeSpan);
            json.put("appType", appType);
            json.put("mobileSerialnumber", mobileSerialnumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setBody((Object) json.toString());
        setUrl(HttpApi.API_URL);
    }
}
