/*
 * Packs the same six identity fields as its sibling requests into JSON params for the
 * HttpApi.GET_DISEASE_TYPE_LIST action, sent to HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class BasicSessionRequest extends Request<String> {

    public BasicSessionRequest(String userid, String schoolid, String appType,  String appKey, String timeSpan, String mobileSerialnumber) {
        // The action string is posted as the act field and selects the server operation.
        setRequestAction(HttpApi.GET_DISEASE_TYPE_LIST);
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
        // Params holds the serialized JSON text; RequestTask posts it as the data form field
        // beside act.
        setParams(jsonData.toString());
        setUrl(HttpApi.API_URL);
    }

}
