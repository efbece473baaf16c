/*
 * Builds the attendance request that records a punch for one kid. The kid, the family id string
 * and the punch photo string are sent beside the user, school and client fields as one JSON
 * object, whose text becomes the parameters.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

/**
 * 考勤 补打卡
 */
public class PunchCardRequest extends Request<String> {

	public PunchCardRequest(String userid, String kidid, String schoolid, String appType, String familyIDstr, String punchphoto, String appKey,
			String timeSpan, String mobileSerialnumber) {

		this.setRequestAction(HttpApi.SEND_WAITSEND);

		JSONObject json = new JSONObject();

		try {

			json.put("userid", userid);
			json.put("kidid", kidid);
			json.put("schoolid", schoolid);
			json.put("appType", appType);
			// The argument familyIDstr goes out under the key familyidStr, which uses a different
			// letter case.
			json.put("familyidStr", familyIDstr);
			json.put("punchphoto", punchphoto);
			json.put("appKey", appKey);
			json.put("timeSpan", timeSpan);
			json.put("mobileSerialnumber", mobileSerialnumber);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setParams(json.toString());
		this.setUrl(HttpApi.API_URL);
	}

}
