/*
 * Builds the HttpApi.DEL_DISHES body, which names an item only by mealID, next to the user,
 * school, app and common fields.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

/**
 *食谱晨检 数据  删除菜品信息
 */
public class MealRequest2 extends Request<String> {

	public MealRequest2(String userId, String schoolId, String appType,
			String mealID, String appKey, String timeSpan,
			String mobileSerialNumber) {
		setAction(HttpApi.DEL_DISHES);
		JSONObject b = new JSONObject();
		try {
			b.put("userid", userId);
			b.put("schoolid", schoolId);
			b.put("appType", appType);
			// mealID keeps its camel case, matching the key that the dish update request uses.
			b.put("mealID", mealID);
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
