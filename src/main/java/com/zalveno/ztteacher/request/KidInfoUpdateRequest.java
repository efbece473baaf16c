/*
 * Sends a change to a kid's details under HttpApi.MODIFY_KID_INFO. Identity and app fields sit at
 * the top level, and a nested update object is copied from selected keys of the update map. The
 * session id comes from MainActivity at construction.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.activity.MainActivity;

import java.util.Map;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

public class KidInfoUpdateRequest extends Request<String> {

    public KidInfoUpdateRequest(String userId, String kidId, String schoolId, String appType, Map update, String appKey, String timeSpan, String mobileSerialnumber) {

        setAction(HttpApi.MODIFY_KID_INFO);
        setSession(MainActivity.sessionId);
        JSONObject json = new JSONObject();
        try {
            json.put("userid", userId);
            json.put("kidid", kidId);
            json.put("schoolid", schoolId);
            json.put("appType", appType);
            json.put("appKey", appKey);
            json.put("timeSpan", timeSpan);
            // Only six keys are copied, each under the same name it has in the map, including the
            // spelling brithday; a map keyed birthday would send no such field. Missing keys are
            // left out, so a map holding only kidname gives "update":{"kidname":...}. A null map
            // throws here, which leaves out update and mobileSerialnumber.
            JSONObject object = new JSONObject();
            object.put("kidname", update.get("kidname"));
            object.put("nation", update.get("nation"));
            object.put("sex", update.get("sex"));
            object.put("brithday", update.get("brithday"));
            object.put("isHalalFood", update.get("isHalalFood"));
            object.put("headicon", update.get("headicon"));
            json.put("update", object);
            json.put("mobileSerialnumber", mobileSerialnumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setBody((Object) json.toString());
        setUrl(HttpApi.API_URL);
    }
}
