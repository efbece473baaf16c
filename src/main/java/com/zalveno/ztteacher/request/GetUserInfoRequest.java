/*
 * Builds a request under the SHARE_URL action that carries the user id, user type, school and
 * client fields as one JSON object, whose text is passed to setParams before the URL is set.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class GetUserInfoRequest extends Request<String> {

	public GetUserInfoRequest(String userid, String userType, String schoolid, String appType,
			String appKey, String timeSpan, String mobileSerialnumber) {

		this.setRequestAction(HttpApi.SHARE_URL);

		JSONObject json = new JSONObject();

		try {

			json.put("userid", userid);
			json.put("userType", userType);
			json.put("schoolid", schoolid);
			json.put("appType", appType);
			json.put("appKey", appKey);
			json.put("timeSpan", timeSpan);
			json.put("mobileSerialnumber", mobileSerialnumber);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A null argument leaves its key out of the text, because org.json's put removes a key
		// whose value is null.
		setParams(json.toString());

		this.setUrl(HttpApi.API_URL);
	}

}
