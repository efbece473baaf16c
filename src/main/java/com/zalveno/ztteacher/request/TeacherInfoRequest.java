/*
 * Sends a teacherid under HttpApi.GET_TEACHERINFO to HttpApi.API_URL, together with the caller's
 * user, school and app fields.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

public class TeacherInfoRequest extends Request<String> {

    public TeacherInfoRequest(String userId, String schoolId, String appType, String teacherid, String appKey, String timeSpan, String mobileSerialnumber) {

        setAction(HttpApi.GET_TEACHERINFO);
        JSONObject json = new JSONObject();
        try {
            json.put("userid", userId);
            json.put("schoolid", schoolId);
            json.put("appType", appType);
            // teacherid is separate from userid, so the body can name a teacher other than the
            // caller. Both are plain strings passed through unchanged.
            json.put("teacherid", teacherid);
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
