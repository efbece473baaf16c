/*
 * Builds the call for the HttpApi.GET_REVIEW_CLASS action. The six arguments go into a JSON object
 * under the same key names, its text becomes the params, and HttpApi.API_URL becomes the URL.
 * Under the default POST, RequestTask sends them as the act and data fields.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

/**
 * 查看班级接口
 * 数据接口
 */
public class AppInfoRequest extends Request<String> {

    public AppInfoRequest(String userid, String schoolid,  String appType, String appKey, String timeSpan,String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_REVIEW_CLASS);
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("userid", userid);
            jsonData.put("schoolid", schoolid);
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
