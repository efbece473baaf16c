/*
 * Builds a flat CONFIRM_ATTENDANCES body for the children in kididstr, carrying a status, a
 * leaveType and a punch photo reference, and sets no session.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class SubmitPunchCardRequest extends Request<String> {


	public SubmitPunchCardRequest(String userid, String kididstr, String schoolid,
								  String appType, String status, String leaveType,
								  String punchphotoid, String punchphoto,
								  String appKey, String timeSpan, String mobileSerialnumber) {

		setRequestAction(HttpApi.CONFIRM_ATTENDANCES);
		JSONObject jo = new JSONObject();
		try {
			jo.put("userid", userid);
			jo.put("kididstr", kididstr);
			jo.put("schoolid", schoolid);
			jo.put("appType", appType);

			// status and leaveType are Strings here, so they go out as JSON strings, unlike the
			// Integer leaveType of the leave requests.
			jo.put("status", status);
			jo.put("leaveType", leaveType);
			// The photo id and photo value are both sent as given, and either one may be null,
			// which leaves its key out.
			jo.put("punchphotoid", punchphotoid);
			jo.put("punchphoto", punchphoto);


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
