/*
 * Sends groupId with the identity and credential fields as JSON params under the
 * HttpApi.GET_GROUP_MEMBERS action to HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

/**
 * 群成员信息
 * 数据接口
 */
public class GroupDetailRequest extends Request<String> {

    public GroupDetailRequest(String userid, String schoolid, String appType, String groupId, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_GROUP_MEMBERS);
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("userid", userid);
            jsonData.put("schoolid", schoolid);
            jsonData.put("appType", appType);
            // Same key set as GroupIdRequest; only the action differs, so the server tells the two
            // apart by the act field.
            jsonData.put("groupId", groupId);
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
