/*
 * Builds the JSON body for action HttpApi.GET_MEALSETKIDLIST from class ids, a date, a mid value
 * and caller credentials and device serial, and targets HttpApi.BASE_URL like the rest of the
 * package.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;
import org.json.JSONObject;

/**
 * 班级/设置每天就餐
 */
public class ClassDayMealRequest extends Request<String> {

    /**
     * Callers must pass date before appType here, the reverse of the class date meal request; both
     * are Strings, so a swap compiles and silently sends each value under the other key.
     */
    public ClassDayMealRequest(String userid, String schoolid, String classid, String date, String appType, String mid, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_MEALSETKIDLIST);
        JSONObject object = new JSONObject();
        try {
            object.put("userid", userid);
            object.put("schoolid", schoolid);
            object.put("classid", classid);
            object.put("date", date);
            object.put("appType", appType);
            object.put("mid", mid);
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
