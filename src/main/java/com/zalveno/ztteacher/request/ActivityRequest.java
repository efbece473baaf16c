/*
 * Builds the body for the HttpApi.DEL_ACTIVITY action: seven string arguments go into one JSON
 * object, whose text is set as the body with HttpApi.API_URL as the URL.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

/**
 * 删除活动评论点赞
 */
public class ActivityRequest extends Request<String> {

	public ActivityRequest(String userId, String schoolId, String appType,
			String activityId, String appKey, String timeSpan,
			String mobileSerialNumber) {
		setAction(HttpApi.DEL_ACTIVITY);
		JSONObject b = new JSONObject();
		try {
			b.put("userid", userId);
			b.put("schoolid", schoolId);
			b.put("appType", appType);
			b.put("activityid", activityId);
			b.put("appKey", appKey);
			b.put("timeSpan", timeSpan);
			b.put("mobileSerialnumber", mobileSerialNumber);
		} catch (Exception e) {
			// A failed put is only printed; the constructor goes on and sets whatever keys were
			// added before it.
			e.printStackTrace();
		}
		setBody(b.toString());
		setUrl(HttpApi.API_URL);
	}

}
