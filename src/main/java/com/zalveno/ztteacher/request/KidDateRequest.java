/*
 * Builds the HttpApi.GET_REVIEW_DETAIL request for one kid on one date. The user, kid and school
 * ids, the date and the app credentials are serialized into JSON parameters for HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class KidDateRequest extends Request<String> {

	/**
	 * kidid comes before schoolid in this signature, unlike the order most constructors here use,
	 * so positional calls must follow this order.
	 */
	public KidDateRequest(String userid, String kidid, String schoolid,
			String date, String appType, String appKey, String timeSpan,
			String mobileSerialnumber) {
		setRequestAction(HttpApi.GET_REVIEW_DETAIL);
		JSONObject json_params = new JSONObject();
		try {
			json_params.put("userid", userid);
			json_params.put("kidid", kidid);
			json_params.put("schoolid", schoolid);
			json_params.put("date", date);
			json_params.put("appType", appType);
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
