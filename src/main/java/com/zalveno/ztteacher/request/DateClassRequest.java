/*
 * Asks HttpApi.GET_CLASS_ATTENDANCE_KIDS about one class on one date, packing the identity fields,
 * date and classid into JSON params posted to HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

/**
 * 日期班级
 */
public class DateClassRequest extends Request<String> {
    public DateClassRequest(String userid, String schoolid, String appType, String date, Integer
            classid,  String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_CLASS_ATTENDANCE_KIDS);

        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("userid", userid);
            jsonData.put("schoolid", schoolid);
            jsonData.put("appType", appType);
            // date passes through untouched, so its format is whatever the caller supplies;
            // classid is an Integer and becomes a JSON number.
            jsonData.put("date", date);
            jsonData.put("classid", classid);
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
