/*
 * Builds the school-notice publish request. The title, content and client fields go into a JSON
 * object with an array of attachment items under data, MainActivity.sessionId is set as the
 * session, and the object's text becomes the parameters.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 学校通知 发表
 */
public class PublishNoticeRequest extends Request<String> {

	public PublishNoticeRequest(String userid, String schoolid, String appType, String title, String content, String appKey, String timeSpan,
			List<Map> data, String mobileSerialnumber) {

		this.setRequestAction(HttpApi.SEND_NEWS);
		this.setSession(MainActivity.sessionId);

		JSONObject json = new JSONObject();

		try {
			json.put("userid", userid);
			json.put("schoolid", schoolid);
			json.put("appType", appType);
			json.put("title", title);
			json.put("content", content);
			json.put("appKey", appKey);
			json.put("timeSpan", timeSpan);

			JSONArray list = new JSONArray();

			// Each map gives only sType, attachmentID and attachmentUrl, so extra keys are
			// ignored. An empty list sends data:[], while a null list throws here and skips both
			// data and mobileSerialnumber.
			for (int i = 0; i < data.size(); i++) {
				JSONObject item = new JSONObject();
				item.put("sType", data.get(i).get("sType"));
				item.put("attachmentID", data.get(i).get("attachmentID"));
				item.put("attachmentUrl", data.get(i).get("attachmentUrl"));
				list.put(item);
			}

			json.put("data", list);

			json.put("mobileSerialnumber", mobileSerialnumber);

		} catch (Exception e) {
			e.printStackTrace();
		}
		setParams(json.toString());
		this.setUrl(HttpApi.API_URL);
	}

}
