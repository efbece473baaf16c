/*
 * Builds a request for one child's month under action HttpApi.GET_MEALRECORDKID: user, kid and
 * school ids, a year and month, and the caller's app key, time span and device serial go into one
 * JSON string sent to HttpApi.BASE_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;
import org.json.JSONObject;

/**
 * 幼儿/月签到列表
 */
public class KidMonthlyRequest extends Request<String> {
    public KidMonthlyRequest(String userid, String kidid, String schoolid, String appType, Integer year, Integer month, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_MEALRECORDKID);
        JSONObject object = new JSONObject();
        try {
            object.put("userid",userid);
            // kidid is a String in this request, so it is sent quoted, for example "kidid":"5",
            // whereas year and month are Integers and appear unquoted.
            object.put("kidid",kidid);
            object.put("schoolid",schoolid);
            object.put("appType",appType);
            object.put("year",year);
            object.put("month",month);
            object.put("appKey",appKey);
            object.put("timeSpan",timeSpan);
            object.put("mobileSerialnumber",mobileSerialnumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setParams(object.toString());
        setUrl(HttpApi.BASE_URL);
    }
}
