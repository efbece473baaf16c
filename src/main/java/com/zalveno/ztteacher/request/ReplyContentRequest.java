/*
 * Builds a flat body for SEND_READ naming one contentid and its contenttype for the user and
 * school, with no session set and no array part. The JSON is serialized into params after the try,
 * and the shared API_URL is set last.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class ReplyContentRequest extends Request<String> {


	public ReplyContentRequest(String userid, String schoolid,
                               String contentid, String contenttype,
                               String appType, String appKey, String timeSpan, String mobileSerialnumber) {

		setRequestAction(HttpApi.SEND_READ);
		JSONObject jo = new JSONObject();
		try {
			jo.put("userid", userid);
			jo.put("schoolid", schoolid);
			jo.put("appType", appType);
			jo.put("contentid", contentid);
			jo.put("contenttype", contenttype);

			jo.put("appKey", appKey);
			jo.put("timeSpan", timeSpan);
			jo.put("mobileSerialnumber", mobileSerialnumber);

		} catch (Exception e) {
			e.printStackTrace();
		}
		setParams(jo.toString());
		setUrl(HttpApi.API_URL);
	}
}
