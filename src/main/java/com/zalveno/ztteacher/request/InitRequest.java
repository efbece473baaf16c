package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class InitRequest extends Request<String> {

	public InitRequest(String appType, String appKey, String timeSpan,
			String userid, String schoolid) {
		// Unlike the other requests, this one sets no action, targets HttpApi.UPLOAD_QN_URL and
		// sends no mobileSerialnumber. sessionId is read at construction.
		setSession(MainActivity.sessionId);	
		JSONObject json_params = new JSONObject();
		try {
			json_params.put("appType", appType);
			json_params.put("appKey", appKey);
			json_params.put("timeSpan", timeSpan);
			json_params.put("userid", userid);
			json_params.put("schoolid", schoolid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setParams(json_params.toString());
		setUrl(HttpApi.UPLOAD_QN_URL);

	}

}
