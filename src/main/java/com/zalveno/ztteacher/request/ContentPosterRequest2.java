/*
 * Builds a request under the UPDATE_NEWS action that names one item of content by contentid and
 * contenttype, plus a posterType, along with the user, school and client fields. The JSON object's
 * text becomes the parameters, and the URL is set last.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class ContentPosterRequest2 extends Request<String> {

	public ContentPosterRequest2(String userid, String schoolid, String appType, String contentid, String contenttype, String posterType, String appKey,
			String timeSpan, String mobileSerialnumber) {

		this.setRequestAction(HttpApi.UPDATE_NEWS);

		JSONObject json = new JSONObject();

		try {

			json.put("userid", userid);
			json.put("schoolid", schoolid);
			json.put("appType", appType);
			json.put("contentid", contentid);
			json.put("contenttype", contenttype);
			json.put("posterType", posterType);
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
