/*
 * Builds the HttpApi.DEL_DONGTAI body from the user, school and app type, the item's contentid and
 * contenttype, and then appKey, timeSpan and mobileSerialnumber; the object is serialized once and
 * set as the request body.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

/**
 * 删除动态
 */
public class ContentListRequest extends Request<String> {

	public ContentListRequest(String userId, String schoolId, String appType,
			String contentID, String contentType, String appKey,
			String timeSpan, String mobileSerialNumber) {
		setAction(HttpApi.DEL_DONGTAI);
		JSONObject b = new JSONObject();
		try {
			b.put("userid", userId);
			b.put("schoolid", schoolId);
			b.put("appType", appType);
			// The parameter contentID feeds the lowercase key contentid; only the key string
			// decides what the body carries.
			b.put("contentid", contentID);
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
