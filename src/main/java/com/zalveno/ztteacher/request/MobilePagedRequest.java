/*
 * Builds a paged request for action HttpApi.GET_MONITOR_NEW180118: user and school ids, a page
 * number and size, and the caller's app key, time span, device type and serial form one JSON
 * string sent to HttpApi.BASE_URL, plus a fixed interface version field.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;
import org.json.JSONObject;

/**
 * 获取班级监控列表（新）
 */
public class MobilePagedRequest extends Request<String> {
    /**
     * Unlike most requests here, the paging Integers come before appType, and mobileType precedes
     * the serial; callers must follow this order.
     */
    public MobilePagedRequest(String userid, String schoolid, Integer pagenum, Integer pagesize, String appType, String appKey, String timeSpan, String mobileType, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_MONITOR_NEW180118);
        JSONObject object = new JSONObject();
        try {
            object.put("userid", userid);
            object.put("schoolid", schoolid);
            object.put("pagenum", pagenum);
            object.put("pagesize", pagesize);
            object.put("appType", appType);
            object.put("appKey", appKey);
            object.put("timeSpan", timeSpan);
            object.put("mobileType", mobileType);
            object.put("mobileSerialnumber", mobileSerialnumber);
            // version_interface is not a parameter: every instance sends the String "2", quoted in
            // the JSON, not the number 2.
            object.put("version_interface", "2");
        } catch (Exception e) {
            e.printStackTrace();
        }
        setParams(object.toString());
        setUrl(HttpApi.BASE_URL);
    }

}
