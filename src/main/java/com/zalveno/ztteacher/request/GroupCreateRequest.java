/*
 * Looks up groups by name under HttpApi.GET_GROUP_LIST_BYNAME. The groupName argument goes into
 * the JSON params with userid, schoolid, appType and the credentials, aimed at HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

/**
 * 查询群
 * 数据接口
 */
public class GroupCreateRequest extends Request<String> {

    public GroupCreateRequest(String userid, String schoolid, String appType, String groupName, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_GROUP_LIST_BYNAME);
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("userid", userid);
            jsonData.put("schoolid", schoolid);
            jsonData.put("appType", appType);
            // The name is sent as given, with no trimming; a null name drops the key.
            jsonData.put("groupName", groupName);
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
