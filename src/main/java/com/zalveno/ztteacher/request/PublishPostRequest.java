/*
 * Builds the body for the SEND_HOMEWORK action with the session from MainActivity.sessionId. It
 * holds the header fields and classid, the title, content and cover, the topFlag, atlasFlag and
 * topTime fields, a type and phone send pair, then a five-key attachment array under data. The
 * body is serialized into params once, after the try block, so a failure partway still sends what
 * was built.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublishPostRequest extends Request<String> {


	public PublishPostRequest(String userid, String schoolid,
							  String classid, String appType, String title,
							  String content, String coverPhoto, Integer topFlag, Integer atlasFlag, String topTime,
							  Integer contentHomeworkType, Integer isSendPhone, String sendPhoneContents,
							  String appKey, String timeSpan, List<Map> map,String mobileSerialnumber) {


		setRequestAction(HttpApi.SEND_HOMEWORK);
		// setSession receives the value MainActivity.sessionId holds at construction, and a later
		// reassignment of that static does not reach this call.
		setSession(MainActivity.sessionId);
		JSONObject jo = new JSONObject();
		try {
			jo.put("userid", userid);
			jo.put("schoolid", schoolid);
			jo.put("classid", classid);
			jo.put("appType", appType);

			jo.put("title", title);
			jo.put("content", content);
			jo.put("coverPhoto", coverPhoto);
			jo.put("topFlag", topFlag);
			jo.put("atlasFlag", atlasFlag);
			jo.put("topTime", topTime);

			// The parameter contentHomeworkType goes out under the key contenthomeworkType, with a
			// lowercase h.
			jo.put("contenthomeworkType", contentHomeworkType);
			jo.put("isSendPhone", isSendPhone);
			jo.put("sendPhoneContents", sendPhoneContents);

			jo.put("appKey", appKey);
			jo.put("timeSpan", timeSpan);
			JSONArray array = new JSONArray();
			// Example: a list of three attachment maps gives data three objects in the same order.
			// Any map key that is absent gives null and is left out of its object.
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
