/*
 * Packs schoolid, userid, appType and the app credentials into JSON params for the
 * HttpApi.GET_USER_DEVICE_LIST action at HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class SchoolSessionRequest extends Request<String> {

    /**
     * Takes schoolid before userid, the reverse of the sibling requests. Since both are Strings, a
     * swapped call still compiles and sends the values under the wrong keys.
     */
    public SchoolSessionRequest(String schoolid,String userid, String appType, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_USER_DEVICE_LIST);
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("schoolid", schoolid);
            jsonData.put("userid", userid);
            jsonData.put("appType", appType);
            jsonData.put("appKey", appKey);
            jsonData.put("timeSpan", timeSpan);
            jsonData.put("mobileSerialnumber", mobileSerialnumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setParams(jsonData.toString());
        setUrl(HttpApi.API_URL);
    }

}
