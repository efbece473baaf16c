/*
 * Builds a flat SEND_LOGMOOD body recording a mood value for one kidid. No session is set, and the
 * body is serialized into params once the fields are in.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class SubmitMoodLogRequest extends Request<String> {


	public SubmitMoodLogRequest(String userid, String kidid, String schoolid,
								String appType, Integer logMood,
								String appKey, String timeSpan, String mobileSerialnumber) {

		setRequestAction(HttpApi.SEND_LOGMOOD);
		JSONObject jo = new JSONObject();
		try {
			jo.put("userid", userid);
			jo.put("kidid", kidid);
			jo.put("schoolid", schoolid);
			jo.put("appType", appType);
			// The parameter logMood is sent under the all-lowercase key logmood, as a JSON number.
			jo.put("logmood", logMood);

			jo.put("appKey", appKey);
			jo.put("timeSpan", timeSpan);
			jo.put("mobileSerialnumber", mobileSerialnumber);

		} catch (Exception e) {
			e.printStackTrace();
		}
		setParams(jo.toString());
		setUrl(HttpApi.API_URL);
	}
}
