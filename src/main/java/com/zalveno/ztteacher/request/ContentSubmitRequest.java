/*
 * Builds the HttpApi.GET_MONITOR_BY_CLASSID request. It carries the user and school ids,
 * mobileType, a class id and a content text alongside the app credentials as JSON parameters for
 * HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class ContentSubmitRequest extends Request<String> {

	public ContentSubmitRequest(String userid, String schoolid, String appType,
			String appKey, String timeSpan, String mobileType, String calssid,
			String content, String mobileSerialnumber) {

		setRequestAction(HttpApi.GET_MONITOR_BY_CLASSID);
		JSONObject json_params = new JSONObject();
		try {
			json_params.put("userid", userid);
			json_params.put("schoolid", schoolid);
			json_params.put("appType", appType);

			json_params.put("appKey", appKey);
			json_params.put("timeSpan", timeSpan);
			json_params.put("mobileType", mobileType);
			// The key sent is "calssid", spelled like the parameter, so renaming either one
			// changes the body the server receives.
			json_params.put("calssid", calssid);
			// The content text is put as given, and JSONObject escapes quotes and control
			// characters when toString runs.
			json_params.put("content", content);

			json_params.put("mobileSerialnumber", mobileSerialnumber);

		} catch (Exception e) {
			e.printStackTrace();
		}
		setParams(json_params.toString());
		setUrl(HttpApi.API_URL);

	}

}
