/*
 * Identifies one comment for the HttpApi.DEL_COMMENT action by its commentid, together with the
 * contentid and contenttype of the item it belongs to, plus the common user, school, app, appKey,
 * timeSpan and serial-number fields.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

/**
 * 删除评论
 */
public class CommentRequest extends Request<String> {

	public CommentRequest(String userId, String schoolId, String appType,
			String commentId, String contentId, String contentType,
			String appKey, String timeSpan, String mobileSerialNumber) {
		setAction(HttpApi.DEL_COMMENT);
		JSONObject b = new JSONObject();
		try {
			b.put("userid", userId);
			b.put("schoolid", schoolId);
			b.put("appType", appType);
			// The keys commentid, contentid and contenttype are all lowercase, unlike the
			// camel-case appType and appKey.
			b.put("commentid", commentId);
			b.put("contentid", contentId);
			b.put("contenttype", contentType);
			b.put("appKey", appKey);
			b.put("timeSpan", timeSpan);
			b.put("mobileSerialnumber", mobileSerialNumber);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setBody(b.toString());
		setUrl(HttpApi.API_URL);
	}

}
