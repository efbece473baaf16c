/*
 * Builds the request that likes one item of content, which contentid and contenttype identify.
 * isZan is passed through as the given string, and all fields go into one JSON object whose text
 * is set as the parameters.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

/**
 * 点赞
 */
public class LikeContentRequest extends Request<String> {

	public LikeContentRequest(String userid, String schoolid, String appType, String contentid, String contenttype, String isZan, String appKey,
			String timeSpan, String mobileSerialnumber) {

		this.setRequestAction(HttpApi.SEND_ZAN);

		JSONObject json = new JSONObject();

		try {
			json.put("userid", userid);
			json.put("schoolid", schoolid);
			json.put("appType", appType);
			json.put("contentid", contentid);
			json.put("contenttype", contenttype);
			json.put("isZan", isZan);
			json.put("appKey", appKey);
			json.put("timeSpan", timeSpan);
			json.put("mobileSerialnumber", mobileSerialnumber);
		} catch (Exception e) {
			// org.json's put declares the checked JSONException, so it is caught here. Keys added
			// before a failure are still serialized below.
			e.printStackTrace();
		}
		setParams(json.toString());
		this.setUrl(HttpApi.API_URL);
	}

}
