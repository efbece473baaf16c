/*
 * Builds the JSON body for action HttpApi.GET_MEALRECORDKIDLIST2 from class ids, a mid value and
 * the caller's app key, time span and device serial, and sends it to HttpApi.BASE_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;
import org.json.JSONObject;

/**
 * 获取班级用餐列表
 */
public class ClassMealRequest extends Request<String> {

    public ClassMealRequest(String userid, String schoolid, String classid, String appType,String mid, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_MEALRECORDKIDLIST2);
        JSONObject object = new JSONObject();
        try {
            object.put("userid", userid);
            object.put("schoolid", schoolid);
            object.put("classid", classid);
            object.put("appType", appType);
            // mid is a String, so it is sent quoted; a null mid drops the key altogether, since
            // org.json removes entries put with a null value.
            object.put("mid",mid);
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
