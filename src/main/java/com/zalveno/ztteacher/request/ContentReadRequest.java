/*
 * Builds the HttpApi.GET_CONTENTS_READ_DETAIL request. A content item keyed by contentid,
 * contenttype and posterType, plus a readPersonType value, is serialized with the caller's ids and
 * app credentials into JSON for HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class ContentReadRequest extends Request<String> {

	public ContentReadRequest(String userid, String schoolid, String appType,
			String contentid, String contenttype, String posterType,
			String readPersonType, String appKey, String timeSpan,
			String mobileSerialnumber) {

		setRequestAction(HttpApi.GET_CONTENTS_READ_DETAIL);
		JSONObject json_params = new JSONObject();
		try {
			json_params.put("userid", userid);
			json_params.put("schoolid", schoolid);
			json_params.put("appType", appType);
			json_params.put("contentid", contentid);
			json_params.put("contenttype", contenttype);
			json_params.put("posterType", posterType);
			// readPersonType is the one key beyond those ContentPosterRequest sends, and like the
			// rest it goes as a JSON string.
			json_params.put("readPersonType", readPersonType);
			json_params.put("appKey", appKey);
			json_params.put("timeSpan", timeSpan);
			json_params.put("mobileSerialnumber", mobileSerialnumber);
		} catch (Exception e) {
			// The error is only logged, and setParams still runs with the keys added so far.
			e.printStackTrace();
		}
		setParams(json_params.toString());
		setUrl(HttpApi.API_URL);

	}

}
