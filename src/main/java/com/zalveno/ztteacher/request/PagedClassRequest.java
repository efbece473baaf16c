/*
 * Builds the paged HttpApi.GET_OBSERVE request for one class. The ids, app type, page number and
 * size and the credentials are serialized into JSON parameters for HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class PagedClassRequest extends Request<String> {

	public PagedClassRequest(String userid, String schoolid, String classid,
			String appType, Integer pagenum, Integer pagesize, String appKey,
			String timeSpan, String mobileSerialnumber) {

		setRequestAction(HttpApi.GET_OBSERVE);
		JSONObject json_params = new JSONObject();
		try {
			json_params.put("userid", userid);
			json_params.put("schoolid", schoolid);
			json_params.put("classid", classid);
			json_params.put("appType", appType);
			// pagenum and pagesize are passed through unchecked. For example, pagenum 2 with
			// pagesize 10 sends "pagenum":2,"pagesize":10.
			json_params.put("pagenum", pagenum);
			json_params.put("pagesize", pagesize);
			json_params.put("appKey", appKey);
			json_params.put("timeSpan", timeSpan);
			json_params.put("mobileSerialnumber", mobileSerialnumber);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setParams(json_params.toString());
		setUrl(HttpApi.API_URL);

	}

}
