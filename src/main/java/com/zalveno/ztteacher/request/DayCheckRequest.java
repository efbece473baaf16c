/*
 * Builds the HttpApi.ADD_DAY_CHECK submission for HttpApi.API_URL. It holds the identity fields, a
 * nested dayCheckMap object copied from the caller's Map, and the device serial. It is the one
 * request here that attaches a session, taken from MainActivity.sessionId.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import java.util.Map;

import org.json.JSONObject;

/**
 * 健康晨检登记接口
 * 数据接口
 */
public class DayCheckRequest extends Request<String> {

    /**
     * The session is read from MainActivity.sessionId once, here. A cookie stored after
     * construction does not reach this request.
     */
    public DayCheckRequest(String userid, String schoolid, String appType, Map map, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.ADD_DAY_CHECK);
        setSession(MainActivity.sessionId);
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("userid", userid);
            jsonData.put("schoolid", schoolid);
            jsonData.put("appType", appType);
            jsonData.put("appKey", appKey);
            jsonData.put("timeSpan", timeSpan);

            // Copies exactly nine keys. Other Map entries are ignored, and an absent key yields
            // null from get, which removes it from the nested object.
            JSONObject dayCheckMap = new JSONObject();
            dayCheckMap.put("checkType", map.get("checkType"));
            dayCheckMap.put("classId", map.get("classId"));
            dayCheckMap.put("className", map.get("className"));
            dayCheckMap.put("kidId", map.get("kidId"));
            dayCheckMap.put("kidName", map.get("kidName"));
            dayCheckMap.put("exceptionType", map.get("exceptionType"));
            dayCheckMap.put("exceptionDescription", map.get("exceptionDescription"));
            dayCheckMap.put("solution", map.get("solution"));
            dayCheckMap.put("entrust", map.get("entrust"));

            jsonData.put("dayCheckMap", dayCheckMap);

            // Added after dayCheckMap, so if a put above throws, for example on a non-finite
            // number from the map, this key is also missing. Params is still set from the partial
            // object.
            jsonData.put("mobileSerialnumber", mobileSerialnumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setParams(jsonData.toString());
        setUrl(HttpApi.API_URL);
    }
}
