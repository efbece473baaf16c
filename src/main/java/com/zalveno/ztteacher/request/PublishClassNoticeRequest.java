/*
 * Builds the class-notice publish request for one classid. The text content and client fields sit
 * beside an array of attachment items under data. The session is taken from
 * MainActivity.sessionId, and the parameter type List<? extends Map> accepts a list of any Map
 * subtype.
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
 * 班级通知 发表
 */
public class PublishClassNoticeRequest extends Request<String> {

	public PublishClassNoticeRequest(String userid, String schoolid, String appType, String content, String appKey, String timeSpan, String classid,
			List<? extends Map> data, String mobileSerialnumber) {

		this.setRequestAction(HttpApi.SEND_SHOW_CLASS);
		this.setSession(MainActivity.sessionId);

		JSONObject json = new JSONObject();

		try {
			json.put("userid", userid);
			json.put("classid", classid);
			json.put("schoolid", schoolid);
			json.put("appType", appType);
			json.put("content", content);
			json.put("appKey", appKey);
			json.put("timeSpan", timeSpan);

			JSONArray list = new JSONArray();

			// For example, a single map {sType:1, attachmentID:5, attachmentUrl:"u"} yields
			// data:[{"sType":1,"attachmentID":5,"attachmentUrl":"u"}], and an empty list yields
			// data:[]. A null list throws in size(), so data and mobileSerialnumber are left out.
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
