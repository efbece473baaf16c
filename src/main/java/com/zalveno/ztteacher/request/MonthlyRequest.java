/*
 * Builds the HttpApi.GET_KIDMONTHREPORT request for one class and month. The ids, app type, year,
 * month and credentials are serialized into JSON parameters for HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class MonthlyRequest extends Request<String> {

	public MonthlyRequest(String userid, String schoolid, String classid,
			String appType, Integer year, Integer month, String appKey,
			String timeSpan, String mobileSerialnumber) {

		setRequestAction(HttpApi.GET_KIDMONTHREPORT);
		JSONObject json_params = new JSONObject();
		try {
			json_params.put("userid", userid);
			json_params.put("schoolid", schoolid);
			json_params.put("classid", classid);
			json_params.put("appType", appType);
			// year and month are Integers and go out as JSON numbers, so month 3 is sent as
			// "month":3, not "3". Neither value gets a range check.
			json_params.put("year", year);
			json_params.put("month", month);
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
