/*
 * Builds a flat SEND_LEAVEFORKIDS body with a leaveType for the children in kididstr, and sets no
 * session.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class RequestKidLeaveRequest extends Request<String> {


	public RequestKidLeaveRequest(String userid, String kididstr, String schoolid, Integer leaveType,
								  String appType, String appKey, String timeSpan, String mobileSerialnumber) {

		setRequestAction(HttpApi.SEND_LEAVEFORKIDS);
		JSONObject jo = new JSONObject();
		try {
			jo.put("userid", userid);
			// kididstr is passed as one string value, not split into an array, so its format is
			// whatever the caller builds.
			jo.put("kididstr", kididstr);
			jo.put("schoolid", schoolid);
			// leaveType is an Integer and goes out as a JSON number, and a null value omits the
			// key.
			jo.put("leaveType", leaveType);

			jo.put("appType", appType);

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
