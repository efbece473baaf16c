/*
 * Builds a flat JSON body with one isagree value for a contentid and tags it with the
 * HttpApi.SEND_LEAVECHECK action, with no session set.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class AgreeContentRequest extends Request<String> {


	public AgreeContentRequest(String userid, String schoolid, String appType,
							   String isagree, String contentid, String appKey, String timeSpan, String mobileSerialnumber) {

		setRequestAction(HttpApi.SEND_LEAVECHECK);
		JSONObject jo = new JSONObject();
		try {
			jo.put("userid", userid);
			jo.put("schoolid", schoolid);
			jo.put("isagree", isagree);
			jo.put("contentid", contentid);
			jo.put("appType", appType);

			jo.put("appKey", appKey);
			jo.put("timeSpan", timeSpan);

			jo.put("mobileSerialnumber", mobileSerialnumber);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// A null argument leaves its key out, since JSONObject.put removes a key when the value is
		// null, and the body is turned into a string only once, here.
		setParams(jo.toString());
		setUrl(HttpApi.API_URL);
	}
}
