/*
 * Builds the HttpApi.DEL_OBSERVE body, which names an item by contentid alone, with no contenttype
 * key, next to the user, school, app and common fields.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

/**
 *    删除星星圈/星星圈点赞/ 星星圈评论
 */
public class ContentViewRequest extends Request<String> {

	public ContentViewRequest(String userId, String schoolId, String appType,
			String contentId, String appKey, String timeSpan, String mobileSerialNumber) {
		setAction(HttpApi.DEL_OBSERVE);
		JSONObject b = new JSONObject();
		try {
			b.put("userid", userId);
			b.put("schoolid", schoolId);
			b.put("appType", appType);
			// With org.json, a null contentId removes this key and leaves a body with no item
			// reference.
			b.put("contentid", contentId);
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
