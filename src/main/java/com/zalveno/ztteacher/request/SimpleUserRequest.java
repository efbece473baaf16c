/*
 * Builds the HttpApi.RED_DOT_A_MODULE_ALL request from the app credentials and the user and school
 * ids. These are serialized to JSON parameters for HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class SimpleUserRequest extends Request<String> {

	/**
	 * The arguments begin with appKey and timeSpan, as in ModuleRequest, not with userid as most
	 * constructors here do.
	 */
	public SimpleUserRequest(String appKey, String timeSpan, String appType,
			String userid, String schoolid, String mobileSerialnumber) {
		setRequestAction(HttpApi.RED_DOT_A_MODULE_ALL);
		JSONObject json_params = new JSONObject();
		try {
			json_params.put("appKey", appKey);
			json_params.put("timeSpan", timeSpan);
			json_params.put("appType", appType);
			json_params.put("userid", userid);
			json_params.put("schoolid", schoolid);
			json_params.put("mobileSerialnumber", mobileSerialnumber);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setParams(json_params.toString());
		setUrl(HttpApi.API_URL);

	}

}
