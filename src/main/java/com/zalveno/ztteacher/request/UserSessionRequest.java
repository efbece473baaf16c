/*
 * Sends the six identity and credential fields as JSON params under HttpApi.GET_INTEGRAL_GOODS_AD
 * to HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class UserSessionRequest extends Request<String> {

    public UserSessionRequest(String userid, String schoolid, String appType, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_INTEGRAL_GOODS_AD);
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("userid", userid);
            jsonData.put("schoolid", schoolid);
            jsonData.put("appType", appType);
            jsonData.put("appKey", appKey);
            jsonData.put("timeSpan", timeSpan);
            jsonData.put("mobileSerialnumber", mobileSerialnumber);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // setParams stores the JSON text, which RequestTask posts as the data field.
        setParams(jsonData.toString());
        setUrl(HttpApi.API_URL);
    }

}
