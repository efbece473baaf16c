/*
 * Builds a school-level request for action HttpApi.GET_MEALREPORTS_DATE whose JSON body holds user
 * and school ids, a date and the caller's app key, time span and device serial, sent to
 * HttpApi.BASE_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;
import org.json.JSONObject;

/**
 * 被点击日期食谱
 */
public class DateRequest extends Request<String> {

    public DateRequest(String userid, String schoolid, String appType, String date, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_MEALREPORTS_DATE);
        JSONObject object = new JSONObject();
        try {
            object.put("userid", userid);
            object.put("schoolid", schoolid);
            object.put("appType", appType);
            // The date String is passed through as given; no format check happens here, so the
            // server sees exactly what the caller supplied.
            object.put("date", date);
            object.put("appKey", appKey);
            object.put("timeSpan", timeSpan);
            object.put("mobileSerialnumber", mobileSerialnumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setParams(object.toString());
        setUrl(HttpApi.BASE_URL);
    }

}
