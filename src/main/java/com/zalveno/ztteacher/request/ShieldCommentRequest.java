/*
 * Builds the request under SHIELDING_COMMENT that sets isShielding for one comment. The comment is
 * named by commentid within the content given by contentid and contenttype, and all fields go into
 * one JSON object whose text becomes the parameters.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

/**
 * 消息推送,评论屏蔽
 */
public class ShieldCommentRequest extends Request<String> {

	public ShieldCommentRequest(String userid, String schoolid, String appType, String isShielding, String commentid, String contentid, String contenttype,
			String appKey, String timeSpan, String mobileSerialnumber) {

		this.setRequestAction(HttpApi.SHIELDING_COMMENT);

		JSONObject json = new JSONObject();

		try {
			json.put("userid", userid);
			json.put("schoolid", schoolid);
			json.put("appType", appType);
			json.put("isShielding", isShielding);
			// commentid picks the comment, while contentid and contenttype name the item it
			// belongs to. All three travel as strings.
			json.put("commentid", commentid);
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
