/*
 * Builds the HttpApi.GET_DRUG request for one class on one date. The ids, app type, date and
 * credentials become a JSON parameter string sent to HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class DailyClassRequest extends Request<String> {

	public DailyClassRequest(String userid, String schoolid, String classid,
			String appType, String date, String appKey, String timeSpan,
			String mobileSerialnumber) {

		setRequestAction(HttpApi.GET_DRUG);
		JSONObject json_params = new JSONObject();
		try {
			json_params.put("userid", userid);
			json_params.put("schoolid", schoolid);
			json_params.put("classid", classid);
			json_params.put("appType", appType);
			// The date is passed through as a string with no parsing or format check, so its
			// format is entirely up to the caller.
			json_params.put("date", date);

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
