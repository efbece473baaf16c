/*
 * Builds the request under SHIELDING_DONGTAI that sets isShielding for a whole content item named
 * by contentid and contenttype. It sends the same fields as ShieldCommentRequest except commentid,
 * packed into one JSON object whose text becomes the parameters.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

/**
 * 消息推送,动态屏蔽
 */
public class ShieldContentRequest extends Request<String> {

	public ShieldContentRequest(String userid, String schoolid, String appType, String isShielding, String contentid, String contenttype,
			String appKey, String timeSpan, String mobileSerialnumber) {

		this.setRequestAction(HttpApi.SHIELDING_DONGTAI);

		JSONObject json = new JSONObject();

		try {
			json.put("userid", userid);
			json.put("schoolid", schoolid);
			json.put("appType", appType);
			json.put("isShielding", isShielding);
			json.put("contentid", contentid);
			json.put("contenttype", contenttype);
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
