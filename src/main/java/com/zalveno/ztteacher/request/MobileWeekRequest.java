/*
 * Builds the HttpApi.GET_COOKBOOK body, which selects a week by weekOrder and year and adds the
 * user, school and app fields, a mobileType and the common appKey, timeSpan and serial-number
 * fields.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

/**
 * 获取某周的食谱
 */
public class MobileWeekRequest extends Request<String> {

	public MobileWeekRequest(String userId, String schoolId, String appType,
			Integer weekOrder, Integer year, String appKey, String timeSpan,
			String mobileType, String mobileSerialnumber) {
		setAction(HttpApi.GET_COOKBOOK);
		JSONObject b = new JSONObject();
		try {
			b.put("userid", userId);
			b.put("schoolid", schoolId);
			b.put("appType", appType);
			b.put("weekOrder", weekOrder);
			b.put("year", year);
			b.put("appKey", appKey);
			b.put("timeSpan", timeSpan);
			// mobileType is the one key this request adds to those of the cookbook-picture
			// deletion request, which otherwise sends the same keys.
			b.put("mobileType", mobileType);
			b.put("mobileSerialnumber", mobileSerialnumber);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setBody(b.toString());
		setUrl(HttpApi.API_URL);
	}

}
