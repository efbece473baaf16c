/*
 * Builds, entirely in its constructor, a request with action HttpApi.ADD_DISHES whose body is one
 * JSON string of user, school, nickname, attachment id and URL, app key, time span and device
 * serial, addressed to HttpApi.BASE_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;
import org.json.JSONObject;

/**
 * 上传照片附件
 */
public class AttachmentPostRequest extends Request<String> {
    public AttachmentPostRequest(String userid, String schoolid, String appType, String nickName, String attachmentID, String attachmentUrl, String appKey, String timeSpan, String mobileSerialno) {
        setRequestAction(HttpApi.ADD_DISHES);
        JSONObject object = new JSONObject();
        try {
            object.put("userid", userid);
            object.put("schoolid", schoolid);
            object.put("appType", appType);
            object.put("nickName", nickName);
            object.put("attachmentID", attachmentID);
            object.put("attachmentUrl", attachmentUrl);
            object.put("appKey", appKey);
            object.put("timeSpan", timeSpan);
            // The parameter mobileSerialno is written under the longer key mobileSerialnumber, the
            // same key every other request in this package sends.
            object.put("mobileSerialnumber", mobileSerialno);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setParams(object.toString());
        setUrl(HttpApi.BASE_URL);
    }
}
