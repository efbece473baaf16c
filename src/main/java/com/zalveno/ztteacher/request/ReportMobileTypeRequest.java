/*
 * Builds the request, under the DATA_DICTIONARY action, that reports the phone's type. mobileType
 * and a free content string travel with the user, school and client fields in one JSON object, and
 * its text is passed to setParams before the URL is set.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

/**
 * 上报手机类型
 */
public class ReportMobileTypeRequest extends Request<String> {

	public ReportMobileTypeRequest(String userid, String schoolid, String appType, String appKey, String timeSpan, String mobileType, String content,
			String mobileSerialnumber) {

		this.setRequestAction(HttpApi.DATA_DICTIONARY);

		JSONObject json = new JSONObject();

		try {

			// 用户id
			json.put("userid", userid);
			json.put("schoolid", schoolid);
			json.put("appType", appType);
			json.put("appKey", appKey);
			json.put("timeSpan", timeSpan);
			json.put("mobileType", mobileType);
			json.put("content", content);
			json.put("mobileSerialnumber", mobileSerialnumber);

		} catch (Exception e) {
			e.printStackTrace();
		}
		setParams(json.toString());
		this.setUrl(HttpApi.API_URL);
	}

}
