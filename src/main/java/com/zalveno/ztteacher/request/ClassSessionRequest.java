/*
 * Targets HttpApi.GET_REVIEW_KID for one class. userid, schoolid, classid and the app credentials
 * form the JSON params posted to HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

/**
 * 查看班级孩子接口
 * 数据接口
 */
public class ClassSessionRequest extends Request<String> {
    public ClassSessionRequest(String userid, String schoolid, String classid ,String appType,String appKey, String timeSpan,String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_REVIEW_KID);
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("userid", userid);
            jsonData.put("schoolid", schoolid);
            // classid is a String here and is sent as JSON text, whereas DateClassRequest passes
            // it as a number.
            jsonData.put("classid", classid);
            jsonData.put("appType", appType);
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
