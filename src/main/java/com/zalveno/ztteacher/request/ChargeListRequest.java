/*
 * Asks for a page of entries under HttpApi.GET_CHARGEPLAN. It sends chargeType and chargeStatus
 * filters with the page number and size as JSON to HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

public class ChargeListRequest extends Request<String> {

    /**
     * The Integer filters and paging values pass through without any range check. A null one is
     * left out of the body rather than sent as 0, because put(String, Object) drops null values.
     */
    public ChargeListRequest(String userId, String schoolId, String classId, String appType, Integer chargeType, Integer chargeStatus, Integer pagenum, Integer pagesize, String appKey, String timeSpan, String mobileSerialnumber) {

        setAction(HttpApi.GET_CHARGEPLAN);
        JSONObject json = new JSONObject();
        try {
            json.put("userid", userId);
            json.put("schoolid", schoolId);
            json.put("classid",classId);
            json.put("appType", appType);
            json.put("chargeType", chargeType);
            json.put("chargeStatus",chargeStatus);
            json.put("pagenum",pagenum);
            json.put("pagesize",pagesize);
            json.put("appKey",appKey);
            json.put("timeSpan", timeSpan);
            json.put("mobileSerialnumber", mobileSerialnumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setBody((Object) json.toString());
        setUrl(HttpApi.API_URL);
    }
}
