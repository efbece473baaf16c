/*
 * Builds a recipe list request for action HttpApi.GET_MEALREPORTS: user and school ids, a mid
 * value, a numeric meal type, a date and the caller's app key, time span and device serial form
 * one JSON string sent to HttpApi.BASE_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;
import org.json.JSONObject;

/**
 * 食谱列表
 */
public class MealRequest extends Request<String> {

    public MealRequest(String userid, String schoolid, String appType,String mid, Integer mealtype, String date, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_MEALREPORTS);
        JSONObject object = new JSONObject();
        try {
            object.put("userid", userid);
            object.put("schoolid", schoolid);
            object.put("appType", appType);
            object.put("mid",mid);
            // mealtype is an Integer, so a value of 2 becomes "mealtype":2 unquoted; a null
            // mealtype is left out of the body.
            object.put("mealtype", mealtype);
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
