/*
 * Builds the HttpApi.GET_MEALSET request. It packs the user, school and class ids with the app
 * credentials into a JSON parameter string sent to HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class ClassRoomRequest extends Request<String> {

	public ClassRoomRequest(String userid, String schoolid, String classid,
			String appType, String appKey, String timeSpan,
			String mobileSerialnumber) {

		setRequestAction(HttpApi.GET_MEALSET);
		JSONObject json_params = new JSONObject();
		try {
			json_params.put("userid", userid);
			json_params.put("schoolid", schoolid);
			// A null classid omits the key altogether, because org.json removes keys that are put
			// with null.
			json_params.put("classid", classid);
			json_params.put("appType", appType);

			json_params.put("appKey", appKey);
			json_params.put("timeSpan", timeSpan);
			json_params.put("mobileSerialnumber", mobileSerialnumber);

		} catch (Exception e) {
			// The error is only logged, and the parameters are still set afterwards.
			e.printStackTrace();
		}
		setParams(json_params.toString());
		setUrl(HttpApi.API_URL);

	}

}
