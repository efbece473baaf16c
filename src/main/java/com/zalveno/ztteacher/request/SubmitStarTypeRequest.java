/*
 * Builds a flat SEND_KIDSTAR body giving one starType to the children in kididstr, and sets no
 * session.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class SubmitStarTypeRequest extends Request<String> {


	public SubmitStarTypeRequest(String userid, String schoolid,
								 String appType,String kididstr,  Integer starType,
								 String appKey, String timeSpan, String mobileSerialnumber) {

		setRequestAction(HttpApi.SEND_KIDSTAR);
		JSONObject jo = new JSONObject();
		try {
			jo.put("userid", userid);
			jo.put("schoolid", schoolid);
			jo.put("appType", appType);
			jo.put("kididstr", kididstr);
			// The parameter starType is sent under the key startype, as a JSON number, and a null
			// value omits it.
			jo.put("startype", starType);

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
