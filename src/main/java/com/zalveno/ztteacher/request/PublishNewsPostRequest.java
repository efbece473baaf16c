/*
 * Builds a news post body: the header fields, the title, content and cover, the topFlag, atlasFlag
 * and topTime placement fields, a phone send flag with its text, and an attachment array under
 * data. The Integer flags go out as JSON numbers, and a null flag omits its key.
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
 * Mirrors PublishPostRequest but uses SEND_NEWS, has no classid, and sends the type under
 * "contentnewType". The session is read from MainActivity.sessionId when the request is built.
 */
public class PublishNewsPostRequest extends Request<String> {


	public PublishNewsPostRequest(String userid, String schoolid, String appType,
								  String title, String content, String coverPhoto,
								  Integer topFlag,Integer atlasFlag, String topTime,
								  Integer contentNewType,Integer isSendPhone,String sendPhoneContents,
								  String appKey, String timeSpan, List<Map> map,String mobileSerialnumber) {

		setRequestAction(HttpApi.SEND_NEWS);
		setSession(MainActivity.sessionId);
		JSONObject jo = new JSONObject();
		try {
			jo.put("userid", userid);
			jo.put("schoolid", schoolid);
			jo.put("appType", appType);

			jo.put("title", title);
			jo.put("content", content);
			jo.put("coverPhoto", coverPhoto);
			// topFlag, atlasFlag and topTime are copied independently, so the server receives
			// whatever combination the caller passes.
			jo.put("topFlag", topFlag);
			jo.put("atlasFlag", atlasFlag);
			jo.put("topTime", topTime);

			jo.put("contentnewType", contentNewType);
			// isSendPhone and sendPhoneContents are separate puts, so a null text leaves its key
			// out even when the flag is set.
			jo.put("isSendPhone", isSendPhone);
			jo.put("sendPhoneContents", sendPhoneContents);

			jo.put("appKey", appKey);
			jo.put("timeSpan", timeSpan);
			JSONArray array = new JSONArray();
			// Each attachment map gives up to five keys, in list order, and an empty list sends
			// data as an empty array.
			for (int i = 0; i < map.size(); i++) {
				JSONObject jo2 = new JSONObject();
				jo2.put("sType", map.get(i).get("sType"));
				jo2.put("attachmentID", map.get(i).get("attachmentID"));
				jo2.put("attachmentUrl", map.get(i).get("attachmentUrl"));
				jo2.put("attachmentcoverUrl",map.get(i).get("attachmentcoverUrl") );
				jo2.put("remark", map.get(i).get("remark"));
				array.put(jo2);
			}
			jo.put("data", array);

			jo.put("mobileSerialnumber", mobileSerialnumber);

		} catch (Exception e) {
			e.printStackTrace();
		}
		setParams(jo.toString());
		setUrl(HttpApi.API_URL);
	}
}
