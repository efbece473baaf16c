/*
 * Builds the HttpApi.GET_PHONEBOOK request for one class. The ids, app type and credentials go
 * into a JSON string as the parameters, addressed to HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class ClassDetailRequest2 extends Request<String> {

	public ClassDetailRequest2(String userid, String schoolid, String classid,
			String appType, String appKey, String timeSpan,
			String mobileSerialnumber) {

		// ClassRoomRequest sends exactly the same seven keys, so the action set here is what
		// distinguishes the two.
		setRequestAction(HttpApi.GET_PHONEBOOK);
		JSONObject json_params = new JSONObject();
		try {
			json_params.put("userid", userid);
			json_params.put("schoolid", schoolid);
			json_params.put("classid", classid);
			json_params.put("appType", appType);
			json_params.put("appKey", appKey);
			json_params.put("timeSpan", timeSpan);
			// As with every put here, a null argument drops the key instead of sending a JSON
			// null.
			json_params.put("mobileSerialnumber", mobileSerialnumber);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setParams(json_params.toString());
		setUrl(HttpApi.API_URL);

	}

}
