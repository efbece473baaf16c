/*
 * Sends, under action HttpApi.GET_KIDSTARKIDLIST, a JSON body of user, school and class ids plus
 * app key, time span and device serial to HttpApi.BASE_URL; the request carries no date or paging.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;
import org.json.JSONObject;

/**
 * 班级/本宝贝 幼儿列表
 */
public class ClassDetailRequest extends Request<String> {

    public ClassDetailRequest(String userid, String schoolid, String classid, String appType, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_KIDSTARKIDLIST);
        JSONObject object = new JSONObject();
        try {
            object.put("userid", userid);
            object.put("schoolid", schoolid);
            object.put("classid", classid);
            object.put("appType", appType);
            object.put("appKey", appKey);
            object.put("timeSpan", timeSpan);
            object.put("mobileSerialnumber", mobileSerialnumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // setParams gets the serialised text, not the JSONObject, so the body is fixed here and
        // the local object is not kept by the request.
        setParams(object.toString());
        setUrl(HttpApi.BASE_URL);
    }

}
