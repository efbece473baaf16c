/*
 * Builds the paged HttpApi.GET_NEWS request at school level. The ids, app type, page number and
 * size and the credentials become JSON parameters for HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class PagedListRequest extends Request<String> {

	public PagedListRequest(String userid, String schoolid, String appType,
			Integer pagenum, Integer pagesize, String appKey, String timeSpan,
			String mobileSerialnumber) {
		// PrincipalMailRequest sends these same eight keys, so only the action and its console
		// output differ. No classid is sent.
		setRequestAction(HttpApi.GET_NEWS);
		JSONObject json_params = new JSONObject();
		try {
			json_params.put("userid", userid);
			json_params.put("schoolid", schoolid);
			json_params.put("appType", appType);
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
