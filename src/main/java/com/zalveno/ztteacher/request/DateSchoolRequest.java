/*
 * Builds the HttpApi.GET_DATE_SCHOOL request. The user and school ids, app type, a date string and
 * the app credentials are written to a JSON object whose text becomes the parameters for
 * HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class DateSchoolRequest extends Request<String> {

	public DateSchoolRequest(String userid, String schoolid, String appType,
			String date, String appKey, String timeSpan, String mobileSerialnumber) {
		setRequestAction(HttpApi.GET_DATE_SCHOOL);
		JSONObject json_params = new JSONObject();
		try {
			json_params.put("userid", userid);
			json_params.put("schoolid", schoolid);
			json_params.put("appType", appType);
			// Unlike DailyClassRequest, no classid is sent, so the date is the only filter beyond
			// the ids.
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
