/*
 * Builds a JSON body for the HttpApi.SEND_FEEDBACKBEAN action that holds the user, school, content
 * and isAnonymity flag, plus the usual appType, appKey, timeSpan and serial-number fields.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

/**
 * 发表匿名感言和意见投诉
 */
public class AnonymousPostRequest2 extends Request<String> {

	public AnonymousPostRequest2(String userId, String schoolId,
			String appType, String content, Integer isAnonymity, String appKey,
			String timeSpan, String mobileSerialNumber) {
		setAction(HttpApi.SEND_FEEDBACKBEAN);
		JSONObject b = new JSONObject();
		try {
			b.put("userid", userId);
			b.put("schoolid", schoolId);
			b.put("content", content);
			// The Integer is written as a JSON number, and a null isAnonymity removes the key, so
			// the body then carries no anonymity flag.
			b.put("isAnonymity", isAnonymity);
			b.put("appType", appType);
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
