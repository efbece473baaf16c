/*
 * Builds a SEND_LOGNOON body with a noonType and a per-child status list under kidList, and sets
 * no session.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubmitNoonCheckRequest extends Request<String> {


	public SubmitNoonCheckRequest(String userid, String schoolid,
								  String appType, Integer noonType, String appKey,
								  String timeSpan, List<Map<String,Object>> data,String mobileSerialnumber) {

		setRequestAction(HttpApi.SEND_LOGNOON);
		JSONObject jo = new JSONObject();
		try {
			jo.put("userid", userid);
			jo.put("schoolid", schoolid);
			jo.put("appType", appType);
			jo.put("noonType", noonType);

			jo.put("appKey", appKey);
			jo.put("timeSpan", timeSpan);

			JSONArray array = new JSONArray();
			// Each map gives kidID and status as stored, so three maps give three objects in list
			// order. The list is typed Map<String,Object>, so no cast is needed.
			for (int i = 0; i < data.size(); i++) {
				JSONObject jo2 = new JSONObject();
				jo2.put("kidID", data.get(i).get("kidID"));
				jo2.put("status", data.get(i).get("status"));
				array.put(jo2);
			}
			jo.put("kidList", array);

			jo.put("mobileSerialnumber", mobileSerialnumber);

		} catch (Exception e) {
			// A null data list throws at size(), and the body then lacks kidList and
			// mobileSerialnumber.
			e.printStackTrace();
		}
		setParams(jo.toString());
		setUrl(HttpApi.API_URL);
	}
}
