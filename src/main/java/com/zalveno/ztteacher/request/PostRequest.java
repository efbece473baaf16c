/*
 * Builds the HttpApi.SEND_FEEDBACK_NEW180308 body: user, school and content first, then a data
 * array built from the attachment maps, then isAnonymity, type and the common app fields. Each map
 * adds one object with fileType, attachmentID and attachmentUrl, in list order.
 */
package com.zalveno.ztteacher.request;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

/**
 * 发送意见反馈（可带附件）
 */
public class PostRequest extends Request<String> {

	public PostRequest(String userId, String schoolId, String appType,
			String content, List<? extends Map> attachment, Integer isAnonymity,
			Integer type, String appKey, String timeSpan,
			String mobileSerialNumber) {
		setAction(HttpApi.SEND_FEEDBACK_NEW180308);
		JSONObject b = new JSONObject();
		try {
			b.put("userid", userId);
			b.put("schoolid", schoolId);
			b.put("content", content);
			// An empty list gives "data": []; a null list throws at size(), and because the catch
			// only prints the exception, the body then holds just userid, schoolid and content.
			JSONArray array = new JSONArray();
			for (int i = 0; i < attachment.size(); i++) {
				JSONObject obj = new JSONObject();
				// If a map lacks one of these keys, get returns null and put with null removes the
				// key, so that object simply lacks the field.
				obj.put("fileType", attachment.get(i).get("fileType"));
				obj.put("attachmentID", attachment.get(i).get("attachmentID"));
				obj.put("attachmentUrl", attachment.get(i).get("attachmentUrl"));
				array.put(obj);
			}
			b.put("data", array);
			b.put("isAnonymity", isAnonymity);
			b.put("type", type);
			b.put("appType", appType);
			b.put("appKey", appKey);
			b.put("timeSpan", timeSpan);
			b.put("mobileSerialnumber", mobileSerialNumber);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setBody(b.toString());
		setUrl(HttpApi.API_URL);
	}

}
