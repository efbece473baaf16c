/*
 * Builds the teacher-profile update request. The fixed user, school and client fields sit at the
 * top level, and every entry of the given map is copied into a nested object under update. The
 * session comes from MainActivity.sessionId, and the object's text becomes the parameters.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import java.util.Map;

import org.json.JSONObject;

/**
 * 我的 更新教师信息
 */
public class UpdateProfileRequest extends Request<String> {

	public UpdateProfileRequest(String userid, String schoolid, String appType, String appKey, String timeSpan, Map<String, String> map,
			String mobileSerialnumber) {

		this.setRequestAction(HttpApi.MODIFY_TEACHER_INFO);
		this.setSession(MainActivity.sessionId);

		JSONObject json = new JSONObject();
		JSONObject update = new JSONObject();

		try {

			// 用户id
			json.put("userid", userid);

			// 学校id
			json.put("schoolid", schoolid);

			// 用户端类型
			json.put("appType", appType);

			json.put("appKey", appKey);
			json.put("timeSpan", timeSpan);

			// For example, a map {name:"Li", phone:"1"} yields "update":{"name":"Li","phone":"1"},
			// and an empty map yields "update":{}. A null map throws here, and the catch then
			// leaves out update and mobileSerialnumber.
			for (String key : map.keySet()) {
				update.put(key, map.get(key));
			}

			json.put("update", update);

			json.put("mobileSerialnumber", mobileSerialnumber);

		} catch (Exception e) {
			e.printStackTrace();
		}
		setParams(json.toString());
		this.setUrl(HttpApi.API_URL);
	}

}
