/*
 * Builds the HttpApi.GET_SMS_NEWPHONECODE request. The user and school ids, both phone numbers and
 * the app credentials are serialized to a JSON string for the parameters, and the request goes to
 * HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class ChangeMobileRequest extends Request<String> {

	public ChangeMobileRequest(String userid, String schoolid, String appType,
			String mobile, String newMobile, String appKey, String timeSpan,
			String mobileSerialnumber) {

		// ChangeMobileConfirmRequest takes the same arguments and keys, so the caller picks the
		// step by choosing the class.
		setRequestAction(HttpApi.GET_SMS_NEWPHONECODE);
		JSONObject json_params = new JSONObject();
		try {
			json_params.put("userid", userid);
			json_params.put("schoolid", schoolid);
			json_params.put("appType", appType);
			json_params.put("mobile", mobile);
			json_params.put("newMobile", newMobile);
			json_params.put("appKey", appKey);
			json_params.put("timeSpan", timeSpan);
			json_params.put("mobileSerialnumber", mobileSerialnumber);

		} catch (Exception e) {
			// A failure is only logged, and setParams below still runs with the keys added so far.
			e.printStackTrace();
		}
		setParams(json_params.toString());
		setUrl(HttpApi.API_URL);

	}

}
