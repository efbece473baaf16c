/*
 * Builds the password-change request. The current and the new password go into one JSON object
 * beside the user, school and client fields, and that object's text becomes the request parameters
 * before the URL is set.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

/**
 * 我的 password 修改密码
 */
public class ChangePasswordRequest extends Request<String> {

	public ChangePasswordRequest(String userid, String schoolid, String appType, String password, String newpassword, String appKey, String timeSpan,
			String mobileSerialnumber) {

		this.setRequestAction(HttpApi.UPDATE_PWD);

		JSONObject json = new JSONObject();

		try {

			// 用户id
			json.put("userid", userid);
			json.put("schoolid", schoolid);
			json.put("password", password);
			json.put("newpassword", newpassword);
			json.put("appType", appType);
			json.put("appKey", appKey);
			json.put("timeSpan", timeSpan);
			json.put("mobileSerialnumber", mobileSerialnumber);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If any put throws, the keys added before it are still serialized here, so the request
		// goes out with only part of its fields.
		setParams(json.toString());
		this.setUrl(HttpApi.API_URL);
	}

}
