/*
 * Puts a date string, together with the user, school, app and common fields, into a JSON body for
 * the HttpApi.GET_DAY_CHECK_STATISTIC action.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

/**
 * 获取学校晨检统计
 */
public class DateQueryRequest extends Request<String> {

	public DateQueryRequest(String userId, String schoolId, String appType,
			String date, String appKey, String timeSpan,
			String mobileSerialNumber) {
		setAction(HttpApi.GET_DAY_CHECK_STATISTIC);
		JSONObject b = new JSONObject();
		try {
			b.put("userid", userId);
			b.put("schoolid", schoolId);
			b.put("appType", appType);
			// The date is sent exactly as the caller formatted it; no parsing or validation
			// happens here.
			b.put("date", date);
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
