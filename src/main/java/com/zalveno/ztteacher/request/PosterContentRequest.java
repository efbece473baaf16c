/*
 * Requests content under HttpApi.GET_EMAIL_DETAIL. A content id and posterType join the identity
 * and credential fields as JSON params for HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class PosterContentRequest extends Request<String> {

    public PosterContentRequest(String userid, String schoolid, String appType, String contentId,String posterType,String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_EMAIL_DETAIL);
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("userid", userid);
            jsonData.put("schoolid", schoolid);
            // The argument contentId is written under the lowercase key contentid, so the key and
            // the parameter name differ in case.
            jsonData.put("contentid", contentId);
            jsonData.put("posterType",posterType);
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
