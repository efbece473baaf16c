/*
 * Builds the HttpApi.GET_MSG_CODE_ADD_DEVICE request from a phone number, mobileType and the app
 * credentials, with no user or school id. The JSON text becomes the parameters for
 * HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class MobileRequest extends Request<String> {

	public MobileRequest(String mobile, String appType, String mobileType,
			String appKey, String timeSpan, String mobileSerialnumber) {

		setRequestAction(HttpApi.GET_MSG_CODE_ADD_DEVICE);
		JSONObject json_params = new JSONObject();
		try {
			json_params.put("mobile", mobile);
			json_params.put("appType", appType);
			// mobileType sits where MobileCauseRequest puts its numeric cause, but here it is sent
			// as a string.
			json_params.put("mobileType", mobileType);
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
