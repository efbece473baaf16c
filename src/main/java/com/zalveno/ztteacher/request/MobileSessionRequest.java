/*
 * Builds the HttpApi.GET_HOMEPAGE call. Beside the identity and credential fields it carries a
 * mobile value, all serialized as JSON params for HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class MobileSessionRequest extends Request<String> {
    public MobileSessionRequest(String userid, String schoolid, String appType, String appKey, String timeSpan, String mobile, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_HOMEPAGE);

        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("userid", userid);
            jsonData.put("schoolid", schoolid);
            jsonData.put("appType", appType);
            jsonData.put("appKey", appKey);
            jsonData.put("timeSpan", timeSpan);
            // mobile and mobileSerialnumber are separate keys. The arguments are positional
            // Strings, so the compiler will not catch them being swapped.
            jsonData.put("mobile", mobile);
            jsonData.put("mobileSerialnumber", mobileSerialnumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setParams(jsonData.toString());
        setUrl(HttpApi.API_URL);
    }
}
