/*
 * Builds the same eight keys as ClassDailyReportRequest (user, school, class, date and app fields)
 * but tags them with HttpApi.GET_REVIEW. The action is therefore the only difference between the
 * two requests.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

public class ClassDateRequest2 extends Request<String> {

    public ClassDateRequest2(String userId, String schoolId, String classId, String appType, String date, String appKey, String timeSpan, String mobileSerialnumber) {

        setAction(HttpApi.GET_REVIEW);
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
        // No timestamp or key is generated in this class; timeSpan and appKey are sent exactly as
        // the caller passed them.
        setBody((Object) json.toString());
        setUrl(HttpApi.API_URL);
    }
}
