/*
 * Builds the paged HttpApi.GET_NOTIFY request. The ids, a content box type, the page number and
 * size and the app credentials are serialized into JSON parameters for HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class ContentBoxRequest extends Request<String> {

	public ContentBoxRequest(String userid, String schoolid, String classid,
			Integer contentboxType, String appType, Integer pagenum,
			Integer pagesize, String appKey, String timeSpan,
			String mobileSerialnumber) {
		setRequestAction(HttpApi.GET_NOTIFY);
		JSONObject json_params = new JSONObject();
		try {
			json_params.put("userid", userid);
			json_params.put("schoolid", schoolid);
			json_params.put("classid", classid);
			// The Integer arguments are written as JSON numbers, not strings. For example,
			// contentboxType 2, pagenum 1 and pagesize 20 give
			// "contentboxType":2,"pagenum":1,"pagesize":20.
			json_params.put("contentboxType", contentboxType);
			json_params.put("appType", appType);
			json_params.put("pagenum", pagenum);
			json_params.put("pagesize", pagesize);
			json_params.put("appKey", appKey);
			json_params.put("timeSpan", timeSpan);
			json_params.put("mobileSerialnumber", mobileSerialnumber);

		} catch (Exception e) {
			// The error is only logged, and setParams still receives whatever was put.
			e.printStackTrace();
		}
		setParams(json_params.toString());
		setUrl(HttpApi.API_URL);

	}

}
