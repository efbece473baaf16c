/*
 * Sends school, user and deviceId with the app fields under HttpApi.REMOVE_USER_DEVICE to
 * HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

public class DeviceBindRequest extends Request<String> {

    /**
     * Here schoolId comes before userId in the parameter list, unlike most requests in this
     * package. Because both are strings, swapping them compiles and puts each value under the
     * other's key.
     */
    public DeviceBindRequest(String schoolId, String userId, String deviceId, String appType, String appKey, String timeSpan, String mobileSerialnumber) {

        setAction(HttpApi.REMOVE_USER_DEVICE);
        JSONObject json = new JSONObject();
        try {
            json.put("schoolid", schoolId);
            json.put("userid", userId);
            json.put("deviceId",deviceId);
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
