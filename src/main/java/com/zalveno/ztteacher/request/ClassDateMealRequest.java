/*
 * Assembles the JSON body for action HttpApi.GET_MEALRECORDLIST from class ids, a date, a mid
 * value and the caller's app key, time span and device serial, then points the request at
 * HttpApi.BASE_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;
import org.json.JSONObject;

/**
 * 获取班级登记每日都餐列表
 */
public class ClassDateMealRequest extends Request<String> {
    public ClassDateMealRequest(String userid, String schoolid, String classid, String appType, String date, String mid, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_MEALRECORDLIST);
        JSONObject object = new JSONObject();
        try {
            // With org.json, putting a null value removes the key instead of writing null, so a
            // null date or mid is left out of the body entirely rather than sent empty.
            object.put("userid",userid);
            object.put("schoolid",schoolid);
            object.put("classid",classid);
            object.put("appType",appType);
            object.put("date",date);
            object.put("mid",mid);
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
