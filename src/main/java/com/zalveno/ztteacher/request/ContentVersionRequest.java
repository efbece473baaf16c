/*
 * Builds the HttpApi.GET_CONTENTS_DETAIL request for one content item. Its content keys, the
 * caller's ids and the app credentials are serialized into JSON parameters for HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class ContentVersionRequest extends Request<String> {

	public ContentVersionRequest(String userid, String schoolid,
			String appType, String contentid, String contenttype,
			String posterType, String appKey, String timeSpan,
			String mobileSerialnumber) {
		setRequestAction(HttpApi.GET_CONTENTS_DETAIL);
		JSONObject json_params = new JSONObject();
		try {
			json_params.put("userid", userid);
			json_params.put("schoolid", schoolid);
			json_params.put("appType", appType);
			json_params.put("contentid", contentid);
			json_params.put("contenttype", contenttype);
			json_params.put("posterType", posterType);
			json_params.put("appKey", appKey);
			json_params.put("timeSpan", timeSpan);
			// The version is fixed here rather than passed in, so every instance sends the string
			// "1.0". VersionRequest instead sends an int that the caller supplies.
			json_params.put("version", "1.0");
			json_params.put("mobileSerialnumber", mobileSerialnumber);
		} catch (Exception e) {
			// The error is only logged, and the parameters are still set below.
			e.printStackTrace();
		}
		setParams(json_params.toString());
		setUrl(HttpApi.API_URL);
	}

}
