/*
 * Builds the HttpApi.UPDATE_TEACHERINFO request. It sends the caller's ids, three free-text
 * profile fields and the app credentials as JSON parameters to HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class UserProfileRequest extends Request<String> {

	public UserProfileRequest(String userid, String schoolid, String appType,
			String userProfile, String userHonor, String graduateSchool,
			String appKey, String timeSpan, String mobileSerialnumber) {

		setRequestAction(HttpApi.UPDATE_TEACHERINFO);
		JSONObject json_params = new JSONObject();
		try {
			json_params.put("userid", userid);
			json_params.put("schoolid", schoolid);
			json_params.put("appType", appType);
			// The three text fields go as given. A null field is left out of the body instead of
			// being sent as null, so the request cannot carry an explicit null for a field.
			json_params.put("userProfile", userProfile);
			json_params.put("userHonor", userHonor);
			json_params.put("graduateSchool", graduateSchool);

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
