/*
 * Builds the HttpApi.GET_SENDOBJECT request for one module code. The ids, moduleCode, app type and
 * credentials go into JSON parameters for HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class ModuleListRequest extends Request<String> {

	/**
	 * ModuleRequest sends the same keys but takes its arguments in a different order, starting
	 * with appKey. Check the signature before swapping one class for the other.
	 */
	public ModuleListRequest(String userid, String schoolid, String moduleCode,
			String appType, String appKey, String timeSpan,
			String mobileSerialnumber) {

		setRequestAction(HttpApi.GET_SENDOBJECT);
		JSONObject json_params = new JSONObject();
		try {
			json_params.put("userid", userid);
			json_params.put("schoolid", schoolid);
			json_params.put("moduleCode", moduleCode);
			json_params.put("appType", appType);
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
