/*
 * Builds the HttpApi.CHECK_UPDATE request. The ids, app type, credentials and an int version are
 * serialized into JSON parameters for HttpApi.API_URL, and MainActivity.sessionId is also attached
 * to the request.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class VersionRequest extends Request<String> {

	public VersionRequest(String userid, String schoolid, String appType,
			String appKey, String timeSpan, int version,
			String mobileSerialnumber) {
		setRequestAction(HttpApi.CHECK_UPDATE);

		// sessionId is read once, here. A later change to the static field does not reach this
		// request.
		setSession(MainActivity.sessionId);
		JSONObject json_params = new JSONObject();
		try {
			json_params.put("userid", userid);
			json_params.put("schoolid", schoolid);
			json_params.put("appType", appType);
			json_params.put("appKey", appKey);
			json_params.put("timeSpan", timeSpan);
			// version is a primitive int, so it is always present and sent as a JSON number; for
			// example, 12 becomes "version":12. ContentVersionRequest sends the string "1.0"
			// instead.
			json_params.put("version", version);
			json_params.put("mobileSerialnumber", mobileSerialnumber);


		} catch (Exception e) {
			e.printStackTrace();
		}
		setParams(json_params.toString());
		setUrl(HttpApi.API_URL);

	}

}
