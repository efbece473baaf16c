/*
 * Builds the HttpApi.DELETE_COOKBOOKPIC body, which selects a week by weekOrder and year alongside
 * the user, school, app and common fields.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

/**
 * 删除某周的食谱图片
 */
public class WeekOrderRequest extends Request<String> {

	public WeekOrderRequest(String userId, String schoolId, String appType,
			Integer weekOrder, Integer year, String appKey, String timeSpan,
			String mobileSerialNumber) {
		setAction(HttpApi.DELETE_COOKBOOKPIC);
		JSONObject b = new JSONObject();
		try {
			b.put("userid", userId);
			b.put("schoolid", schoolId);
			b.put("appType", appType);
			// weekOrder and year are written as JSON numbers exactly as given; neither is
			// range-checked here, so a week of 0 or 60 would be sent unchanged.
			b.put("weekOrder", weekOrder);
			b.put("year", year);
			b.put("appKey", appKey);
			b.put("timeSpan", timeSpan);
			b.put("mobileSerialnumber", mobileSerialNumber);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setBody(b.toString());
		setUrl(HttpApi.API_URL);
	}

}
