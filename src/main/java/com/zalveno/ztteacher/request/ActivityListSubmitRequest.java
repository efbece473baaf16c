/*
 * Builds a JSON body for the HttpApi.SEND_ACTIVITYTODAY action and sends it to HttpApi.API_URL.
 * The body holds the user, school, class and app fields, then one array element for each entry of
 * activitytodayList, then the device serial.
 */
package com.zalveno.ztteacher.request;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

public class ActivityListSubmitRequest extends Request<String> {

    public ActivityListSubmitRequest(String userId, String schoolId, String classId, String appType,String appKey,String timeSpan,List<Map> activitytodayList, String mobileSerialnumber) {
        setAction(HttpApi.SEND_ACTIVITYTODAY);
        JSONObject json = new JSONObject();
        try {
            json.put("userid", userId);
            json.put("schoolid", schoolId);
            json.put("classid", classId);
            json.put("appType", appType);
            json.put("appKey", appKey);
            json.put("timeSpan", timeSpan);
            JSONArray array = new JSONArray();
            // Each map contributes only activityfatherid, activityid and remark, and its other
            // keys are dropped. A key that is absent from a map returns null from get, and
            // org.json's put removes a key given null, so that element simply lacks the field. A
            // null list throws here, so neither the array nor mobileSerialnumber reaches the body.
            for (int i = 0; i < activitytodayList.size(); i++) {
                JSONObject activitytodayListName = new JSONObject();
                activitytodayListName.put("activityfatherid", activitytodayList.get(i).get("activityfatherid"));
                activitytodayListName.put("activityid", activitytodayList.get(i).get("activityid"));
                activitytodayListName.put("remark", activitytodayList.get(i).get("remark"));
                array.put(activitytodayListName);
            }
            json.put("activitytodayList", array);
            json.put("mobileSerialnumber", mobileSerialnumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // setBody runs after the try block, so a body is set even when building failed part-way.
        // It then holds only the fields that were put before the exception.
        setBody((Object) json.toString());
        setUrl(HttpApi.API_URL);
    }
}
