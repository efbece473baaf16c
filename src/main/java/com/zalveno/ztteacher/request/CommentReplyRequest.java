/*
 * Sends a reply's content and parentID under HttpApi.SEND_EMAIL_REPLY. It uses the same user,
 * school and app fields as AnonymousPostRequest but has no isAnonymity value.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

public class CommentReplyRequest extends Request<String> {

    public CommentReplyRequest(String userId, String schoolId, String appType, String parentID, String content, String appKey, String timeSpan, String mobileSerialnumber) {
        setAction(HttpApi.SEND_EMAIL_REPLY);
        JSONObject json = new JSONObject();
        try {
            json.put("userid", userId);
            json.put("schoolid", schoolId);
            json.put("content", content);
            // parentID keeps its mixed-case key. When parentID is null the key is dropped, and the
            // body then carries only content and the shared fields.
            json.put("parentID", parentID);
            json.put("appType", appType);
            json.put("appKey", appKey);
            json.put("timeSpan", timeSpan);
            json.put("mobileSerialnumber", mobileSerialnumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setBody((Object) json.toString());
        setUrl(HttpApi.API_URL);
    }
}
