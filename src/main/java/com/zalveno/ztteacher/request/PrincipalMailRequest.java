/*
 * Builds the paged HttpApi.GET_EMAIL request. The ids, app type, page number and size and the
 * credentials are serialized into JSON parameters for HttpApi.API_URL, and the constructor also
 * prints most of these values to standard output as it builds them.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class PrincipalMailRequest extends Request<String> {

	/**
	 * 园长信箱
	 */
	public PrincipalMailRequest(String userid, String schoolid, String appType,
			Integer pagenum, Integer pagesize, String appKey, String timeSpan,
			String mobileSerialnumber) {

		setRequestAction(HttpApi.GET_EMAIL);
		JSONObject json_params = new JSONObject();
		try {
			json_params.put("userid", userid);
			json_params.put("schoolid", schoolid);
			json_params.put("appType", appType);
			// pagenum and pagesize go as JSON numbers. A null Integer drops its key but still
			// prints as null below.
			json_params.put("pagenum", pagenum);
			json_params.put("pagesize", pagesize);

			json_params.put("appKey", appKey);
			json_params.put("timeSpan", timeSpan);
			json_params.put("mobileSerialnumber", mobileSerialnumber);
			// These prints run inside the try after every put, so they appear only when all the
			// puts succeed. appKey and mobileSerialnumber are not printed.
			System.out.println("园长信箱userid++++++++++++++++++" + userid);
			System.out.println("园长信箱schoolid++++++++++++++++++" + schoolid);
			System.out.println("园长信箱appType++++++++++++++++++" + appType);
			System.out.println("园长信箱pagenum++++++++++++++++++" + pagenum);
			System.out.println("园长信箱pagesize++++++++++++++++++" + pagesize);
			System.out.println("园长信箱timeSpan++++++++++++++++++" + timeSpan);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setParams(json_params.toString());
		setUrl(HttpApi.API_URL);

	}

}
