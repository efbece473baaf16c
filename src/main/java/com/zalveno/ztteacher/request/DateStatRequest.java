/*
 * Builds a JSON body for the HttpApi.GET_CLASS_ATTENDANCE_INFO action with the same seven keys as
 * the day-check statistic request; only the action differs.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

/**
* 老师端-首页学生出勤率统计
*/

public class DateStatRequest extends Request<String> {

	public DateStatRequest(String userid, String schoolid, String apptype,
			String date, String appkey, String timespan, String mobileserialnumber) {
		setAction(HttpApi.GET_CLASS_ATTENDANCE_INFO);
		JSONObject b = new JSONObject();
		try {
			b.put("userid", userid);
			b.put("schoolid", schoolid);
			// Lowercase parameters such as apptype feed camel-case keys such as appType; the key
			// strings, not the parameter names, decide what the body carries.
			b.put("appType", apptype);
			b.put("date", date);
			b.put("appKey", appkey);
			b.put("timeSpan", timespan);
			b.put("mobileSerialnumber", mobileserialnumber);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setBody(b.toString());
		setUrl(HttpApi.API_URL);
	}

}
