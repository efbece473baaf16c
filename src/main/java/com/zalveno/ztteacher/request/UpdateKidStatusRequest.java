/*
 * Builds the attendance request that sets one status string for the kids listed in kididstr. The
 * fields go into one JSON object whose text becomes the parameters, and the session is taken from
 * MainActivity.sessionId even though no attachments are sent.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

/**
 * 考勤 更新孩子状态
 */
public class UpdateKidStatusRequest extends Request<String> {

	public UpdateKidStatusRequest(String userid, String kididstr, String schoolid, String appType, String status, String appKey, String timeSpan,
			String mobileSerialnumber) {

		this.setRequestAction(HttpApi.CONFIRM_ATTENDANCESUNDO);
		this.setSession(MainActivity.sessionId);

		JSONObject json = new JSONObject();

		try {

			json.put("userid", userid);
			// kididstr is passed as a single string exactly as given. Nothing here splits it into
			// separate ids.
			json.put("kididstr", kididstr);
			json.put("schoolid", schoolid);
			json.put("appType", appType);
			json.put("appKey", appKey);
			json.put("status", status);
			json.put("timeSpan", timeSpan);
			json.put("mobileSerialnumber", mobileSerialnumber);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setParams(json.toString());
		this.setUrl(HttpApi.API_URL);
	}

}
