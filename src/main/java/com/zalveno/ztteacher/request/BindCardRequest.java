/*
 * Builds the attendance request that binds a card number to a user. The constructor sets the
 * action, packs its seven string arguments into one JSON object, passes that object's text to
 * setParams and sets the URL last.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

/**
 * 考勤 绑定卡号
 */
public class BindCardRequest extends Request<String> {

	public BindCardRequest(String userid, String schoolid, String cardNo, String appType, String appKey, String timeSpan, String mobileSerialnumber) {

		this.setRequestAction(HttpApi.ATTENDANCE_BINDCARD);

		JSONObject json = new JSONObject();

		try {

			json.put("userid", userid);
			json.put("schoolid", schoolid);
			// The argument cardNo is sent under the all-lowercase key cardno.
			json.put("cardno", cardNo);
			json.put("appType", appType);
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
