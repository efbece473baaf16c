/*
 * Builds the HttpApi.GAIN_SMS_CODE request from a phone number, a numeric cause and the app
 * credentials, with no user or school id. The values become JSON parameters for HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class MobileCauseRequest extends Request<String> {

	public MobileCauseRequest(String mobile, String appType, Integer cause,
			String appKey, String timeSpan, String mobileSerialnumber) {

		setRequestAction(HttpApi.GAIN_SMS_CODE);
		JSONObject json_params = new JSONObject();
		try {
			json_params.put("mobile", mobile);
			json_params.put("appType", appType);
			// cause is an Integer, so it is sent as a JSON number, and a null cause drops the key.
			json_params.put("cause", cause);
			json_params.put("appKey", appKey);
			json_params.put("timeSpan", timeSpan);
			json_params.put("mobileSerialnumber", mobileSerialnumber);

		} catch (Exception e) {
			e.printStackTrace();
		}
		setParams(json_params.toString());
		setUrl(HttpApi.API_URL);

	}

}
