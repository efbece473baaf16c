/*
 * Builds the HttpApi.GET_INTEGRAL_TASK_LIST call from the six identity and credential fields,
 * serialized as JSON params and sent to HttpApi.API_URL as a POST.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class SchoolUserSessionRequest extends Request<String> {

    public SchoolUserSessionRequest(String userid, String schoolid, String appType, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_INTEGRAL_TASK_LIST);
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("userid", userid);
            jsonData.put("schoolid", schoolid);
            // The object holds only these six keys. The act field alone separates this call from
            // others with the same payload, such as UserSessionRequest.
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
