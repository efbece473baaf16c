/*
 * Builds the HttpApi.UPDATE_DISHES body from a mealID, a nickName and one attachment given as
 * attachmentID and attachmentUrl, plus the user, school, app and common fields.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

/**
 *    食谱/晨检-更新菜品信息
 */
public class MealAttachmentRequest extends Request<String> {

	public MealAttachmentRequest(String userId, String schoolId,
			String appType, String mealID, String nickName,
			String attachmentID, String attachmentUrl, String appKey,
			String timeSpan, String mobileSerialNumber) {
		setAction(HttpApi.UPDATE_DISHES);
		JSONObject b = new JSONObject();
		try {
			b.put("userid", userId);
			b.put("schoolid", schoolId);
			b.put("appType", appType);
			b.put("mealID", mealID);
			b.put("nickName", nickName);
			// This body has room for only one attachment pair; unlike the feedback request, there
			// is no array of attachments.
			b.put("attachmentID", attachmentID);
			b.put("attachmentUrl", attachmentUrl);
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
