/*
 * Builds the HttpApi.RED_DOT_A_MODULE request for one module code. The app credentials, ids and
 * moduleCode are serialized into JSON parameters for HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class ModuleRequest extends Request<String> {

	/**
	 * The arguments start with appKey and timeSpan. SimpleUserRequest uses the same order without
	 * moduleCode and sets HttpApi.RED_DOT_A_MODULE_ALL instead.
	 */
	public ModuleRequest(String appKey, String timeSpan, String appType,
			String userid, String schoolid, String moduleCode,
			String mobileSerialnumber) {
		setRequestAction(HttpApi.RED_DOT_A_MODULE);
		JSONObject json_params = new JSONObject();
		try {
			json_params.put("appKey", appKey);
			json_params.put("timeSpan", timeSpan);
			json_params.put("appType", appType);
			json_params.put("userid", userid);
			json_params.put("schoolid", schoolid);
			json_params.put("moduleCode", moduleCode);
			json_params.put("mobileSerialnumber", mobileSerialnumber);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setParams(json_params.toString());
		setUrl(HttpApi.API_URL);

	}

}
