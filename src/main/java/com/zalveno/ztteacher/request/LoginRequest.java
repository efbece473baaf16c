/*
 * Builds the login body under HttpApi.LOGIN from username, password, version, device info and
 * addDevice, and sends it to HttpApi.API_URL. This request sets no session.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

public class LoginRequest extends Request<String> {

    public LoginRequest(String username, String password, String appType, String appKey, String timeSpan, String version, String mobileInfo, String mobileSerialnumber, String addDevice) {

        setAction(HttpApi.LOGIN);
        JSONObject json = new JSONObject();
        try {
            json.put("username", username);
            // The password goes into the body exactly as passed, since no hashing or encoding
            // happens in this class. Whatever form the caller provides is what is sent.
            json.put("password", password);
            json.put("appType", appType);
            json.put("appKey", appKey);
            json.put("timeSpan", timeSpan);
            json.put("version", version);
            json.put("mobileInfo",mobileInfo);
            json.put("mobileSerialnumber", mobileSerialnumber);
            json.put("addDevice", addDevice);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setBody((Object) json.toString());
        setUrl(HttpApi.API_URL);
    }
}
