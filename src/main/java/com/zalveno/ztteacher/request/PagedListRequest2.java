/*
 * Asks for one page under HttpApi.SHOWCLASS_RELATED_TO_ME, sending pagesize and pagenum with the
 * user, school and app fields to HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

public class PagedListRequest2 extends Request<String> {

    /**
     * pagesize precedes pagenum here, the reverse of ChargeListRequest. Both are Integer, so a
     * swap compiles and asks for page 20 of size 1 instead of page 1 of size 20.
     */
    public PagedListRequest2(String userId, String schoolId, String appType, Integer pagesize, Integer pagenum, String appKey, String timeSpan, String mobileSerialnumber) {

        setAction(HttpApi.SHOWCLASS_RELATED_TO_ME);
        JSONObject json = new JSONObject();
        try {
            json.put("userid", userId);
            json.put("schoolid", schoolId);
            json.put("appType", appType);
            json.put("pagesize", pagesize);
            json.put("pagenum", pagenum);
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
