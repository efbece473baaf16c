/*
 * Builds the HttpApi.GET_CHAT_USERINFO request. The caller's ids, the group and chat user ids and
 * the app credentials are serialized into one JSON parameter string for HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class ChatGroupRequest extends Request<String> {

	public ChatGroupRequest(String userid, String schoolid, String appType,
			String groupId, String chatUserId, String appKey, String timeSpan,
			String mobileSerialnumber) {

		setRequestAction(HttpApi.GET_CHAT_USERINFO);
		JSONObject json_params = new JSONObject();
		try {
			json_params.put("userid", userid);
			json_params.put("schoolid", schoolid);
			json_params.put("appType", appType);
			// groupId and chatUserId are the only keys specific to this request, and the other six
			// are the set most requests here send.
			json_params.put("groupId", groupId);
			json_params.put("chatUserId", chatUserId);
            json_params.put("appKey", appKey);
			json_params.put("timeSpan", timeSpan);
			json_params.put("mobileSerialnumber", mobileSerialnumber);
		} catch (Exception e) {
			// The error is only logged, and the parameters are still set below.
			e.printStackTrace();
		}
		setParams(json_params.toString());
		setUrl(HttpApi.API_URL);

	}

}
