/*
 * Builds the HttpApi.GET_DAY_CHECK_INFO body, which identifies one record by the Integer
 * dayCheckId along with the user, school, app and common fields.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

/**
 * 查询晨检结果
 */
public class DayCheckRequest2 extends Request<String> {

	public DayCheckRequest2(String userId, String schoolId, String appType,
			Integer dayCheckId, String appKey, String timeSpan,
			String mobileSerialNumber) {
		setAction(HttpApi.GET_DAY_CHECK_INFO);
		JSONObject b = new JSONObject();
		try {
			b.put("userid", userId);
			b.put("schoolid", schoolId);
			b.put("appType", appType);
			// dayCheckId is written as a JSON number, so 42 appears as 42 and not "42"; a null
			// removes the key.
			b.put("dayCheckId", dayCheckId);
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
