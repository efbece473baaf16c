/*
 * Prepares a POST for HttpApi.GET_CLASSGROUP_LIST that carries userid, schoolid, appType, appKey,
 * timeSpan and mobileSerialnumber as one JSON text in params, aimed at HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class AppSessionRequest extends Request<String> {

    public AppSessionRequest(String userid, String schoolid, String appType, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_CLASSGROUP_LIST);
        // Keys match the argument names. A null argument simply leaves its key out, because put
        // with a null value removes the mapping.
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
        setParams(jsonData.toString());
        setUrl(HttpApi.API_URL);
    }

}
