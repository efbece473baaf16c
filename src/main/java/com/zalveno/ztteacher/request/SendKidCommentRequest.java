/*
 * Builds the request that sends a comment on one kid in a class. The content string goes with the
 * user, school, class and client fields into a JSON object, whose text becomes the parameters
 * before the URL is set.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

/**
 * 评论 发送
 */
public class SendKidCommentRequest extends Request<String> {

	public SendKidCommentRequest(String userid, String schoolid, String classid, String kidid, String appType, String content, String appKey, String timeSpan,
			String mobileSerialnumber) {

		this.setRequestAction(HttpApi.SEND_REVIEW);

		JSONObject json = new JSONObject();

		try {

			json.put("userid", userid);
			json.put("schoolid", schoolid);
			json.put("classid", classid);
			json.put("kidid", kidid);
			json.put("content", content);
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
