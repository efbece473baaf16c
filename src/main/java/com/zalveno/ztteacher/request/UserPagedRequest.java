/*
 * Builds a paged request for action HttpApi.GET_LEAVE; its parameters and JSON body match the
 * school leave list request exactly, so only the action chosen here sends it to a different
 * operation at HttpApi.BASE_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;
import org.json.JSONObject;

/**
 * 获取个人请假列表
 */
public class UserPagedRequest extends Request<String> {

    public UserPagedRequest(String userid, String schoolid, String appType, Integer pagenum, Integer pagesize, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_LEAVE);
        JSONObject object = new JSONObject();
        try {
            object.put("userid", userid);
            object.put("schoolid", schoolid);
            object.put("appType", appType);
            // pagenum and pagesize are written as JSON numbers, for example
            // "pagenum":3,"pagesize":10, while the String ids and credentials stay quoted.
            object.put("pagenum", pagenum);
            object.put("pagesize", pagesize);
            object.put("appKey", appKey);
            object.put("timeSpan", timeSpan);
            object.put("mobileSerialnumber", mobileSerialnumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setParams(object.toString());
        setUrl(HttpApi.BASE_URL);
    }
}
