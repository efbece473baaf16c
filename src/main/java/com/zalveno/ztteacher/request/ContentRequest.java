/*
 * Builds the HttpApi.DEL_SHOW body from the user, school, app type, contentid and contenttype and
 * the common appKey, timeSpan and serial-number fields; it has the same key set as the DEL_DONGTAI
 * and DEL_KIDART requests, and only the action differs.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

/**
 * 取消点赞
 */
public class ContentRequest extends Request<String> {

	public ContentRequest(String userId, String schoolId, String appType,
			String contentId, String contentType, String appKey,
			String timeSpan, String mobileSerialNumber) {
		setAction(HttpApi.DEL_SHOW);
		JSONObject b = new JSONObject();
		try {
			b.put("userid", userId);
			b.put("schoolid", schoolId);
			b.put("appType", appType);
			b.put("contentid", contentId);
			b.put("contenttype", contentType);
			b.put("appKey", appKey);
			b.put("timeSpan", timeSpan);
			b.put("mobileSerialnumber", mobileSerialNumber);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// toString gives compact JSON text; if any put throws, control still reaches this line
		// with the partly filled object.
		setBody(b.toString());
		setUrl(HttpApi.API_URL);

	}

}
