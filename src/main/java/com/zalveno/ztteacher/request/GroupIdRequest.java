/*
 * Sends groupId with userid, schoolid, appType, appKey, timeSpan and mobileSerialnumber as JSON
 * params under HttpApi.GET_GROUPINFO to HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

/**
 * 群信息
 * 数据接口
 */
public class GroupIdRequest extends Request<String> {

    public GroupIdRequest(String userid, String schoolid, String appType, String groupId, String appKey, String timeSpan, String mobileSerialnumber) {
        // RequestTask posts this action value as the act form field; it is the only difference
        // from GroupDetailRequest.
        setRequestAction(HttpApi.GET_GROUPINFO);
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("userid", userid);
            jsonData.put("schoolid", schoolid);
            jsonData.put("appType", appType);
            jsonData.put("groupId", groupId);
            jsonData.put("appKey", appKey);
            jsonData.put("timeSpan", timeSpan);
            jsonData.put("mobileSerialnumber", mobileSerialnumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // No request type is set, so the default POST applies.
        setParams(jsonData.toString());
        setUrl(HttpApi.API_URL);
    }

}
