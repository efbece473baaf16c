/*
 * Sends user, school, class and a date string under HttpApi.GET_TOLD to HttpApi.API_URL. The date
 * is passed through in whatever format the caller supplies.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

public class ClassDailyReportRequest extends Request<String> {

    public ClassDailyReportRequest(String userId, String schoolId, String classId, String appType, String date, String appKey, String timeSpan, String mobileSerialnumber) {

        setAction(HttpApi.GET_TOLD);
        JSONObject json = new JSONObject();
        try {
            json.put("userid", userId);
            json.put("schoolid", schoolId);
            json.put("classid", classId);
            json.put("appType", appType);
            json.put("date", date);
            json.put("appKey", appKey);
            json.put("timeSpan", timeSpan);
            json.put("mobileSerialnumber", mobileSerialnumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The body is set after the try block regardless of outcome. If a put failed, the body
        // holds only the keys added before that point.
        setBody((Object) json.toString());
        setUrl(HttpApi.API_URL);
    }
}
