/*
 * Builds a JSON body that names a content item by contentid and contenttype, together with user,
 * school and app fields, for the HttpApi.DEL_KIDART action, with HttpApi.API_URL as the URL.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

/**
 * 取消儿童文章点赞和关注
 */
public class ContentDetailRequest extends Request<String> {

	public ContentDetailRequest(String userId, String schoolId,
			String appType, String contentId, String contentType,
			String appKey, String timeSpan, String mobileSerialNumber) {
		setAction(HttpApi.DEL_KIDART);
		JSONObject b = new JSONObject();
		try {
			b.put("userid", userId);
			b.put("schoolid", schoolId);
			b.put("appType", appType);
			b.put("contentid", contentId);
			// contentType stays a JSON string rather than a number, because the String argument is
			// put unchanged.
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
