/*
 * Builds the HttpApi.ATTENDANCE_CARD request from only the user and school ids, app type and
 * credentials. These become JSON parameters for HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class SchoolRequest extends Request<String> {

	public SchoolRequest(String userid, String schoolid, String appType,
			String appKey, String timeSpan, String mobileSerialnumber) {
		// This request has no class, date or paging key, so it carries just the six values common
		// to most requests here.
		setRequestAction(HttpApi.ATTENDANCE_CARD);
		JSONObject json_params = new JSONObject();
		try {
			json_params.put("userid", userid);
			json_params.put("schoolid", schoolid);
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
