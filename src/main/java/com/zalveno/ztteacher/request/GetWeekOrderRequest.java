/*
 * Builds the request that fetches one class's weekly timetable. The week number and the year are
 * sent as JSON numbers beside the class, user, school and client fields, and the resulting text
 * becomes the parameters.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

/**
 * 课程表 获取数据；
 */
public class GetWeekOrderRequest extends Request<String> {

	public GetWeekOrderRequest(String userid, String schoolid, String classid, String appType, Integer weekorder,
			Integer year, String appKey, String timeSpan, String mobileSerialnumber) {

		this.setRequestAction(HttpApi.GET_STUDENTBOOK);

		JSONObject json = new JSONObject();

		try {
			json.put("userid", userid);
			json.put("schoolid", schoolid);
			json.put("classid", classid);
			json.put("appType", appType);
			// The parameter weekorder is sent under the camel-case key weekOrder. A null Integer
			// drops the key rather than sending null.
			json.put("weekOrder", weekorder);
			json.put("year", year);
			json.put("appKey", appKey);
			json.put("timeSpan", timeSpan);
			json.put("mobileSerialnumber", mobileSerialnumber);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setParams(json.toString());
		this.setUrl(HttpApi.API_URL);
	}

}
