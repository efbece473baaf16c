/*
 * Builds the request that updates a class's cover. The cover is given both by headviewid and by
 * headviewurl and is sent with the class, user, school and client fields as one JSON object, whose
 * text becomes the parameters.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

/**
 * 更新班级封面
 */
public class UpdateClassHeadViewRequest extends Request<String> {

	public UpdateClassHeadViewRequest(String userid, String schoolid, String classid, String appType, Integer headviewid, String headviewurl,
			String appKey, String timeSpan, String mobileSerialnumber) {

		this.setRequestAction(HttpApi.UPDATE_SHOWCLASS_COVER);

		JSONObject json = new JSONObject();

		try {
			json.put("userid", userid);
			json.put("schoolid", schoolid);
			json.put("classid", classid);
			json.put("appType", appType);
			// headviewid is an Integer, so it goes out as a JSON number. A null value removes the
			// key rather than sending null.
			json.put("headviewid", headviewid);
			json.put("headviewurl", headviewurl);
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
