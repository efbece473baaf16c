/*
 * Builds the SEND_KIDACTIVITYTODAY body for one kidid, listing the chosen activities as pairs
 * under activitytodayList, and sets no session.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubmitKidActivitiesRequest extends Request<String> {


	public SubmitKidActivitiesRequest(String userid, String kidid, String schoolid,
									  String appType, String appKey, String timeSpan, List<Map> map,String mobileSerialnumber) {

		setRequestAction(HttpApi.SEND_KIDACTIVITYTODAY);
		JSONObject jo = new JSONObject();
		try {
			jo.put("userid", userid);
			jo.put("kidid", kidid);
			jo.put("schoolid", schoolid);
			jo.put("appType", appType);

			jo.put("appKey", appKey);
			jo.put("timeSpan", timeSpan);
			JSONArray array = new JSONArray();
			// Each map yields an activityfatherid and activityid pair. For example, two items
			// under the same parent give two objects with the same activityfatherid.
			for (int i = 0; i < map.size(); i++) {
				JSONObject jo2 = new JSONObject();
				jo2.put("activityfatherid", map.get(i).get("activityfatherid"));
				jo2.put("activityid", map.get(i).get("activityid"));
				array.put(jo2);
			}
			// The array key here is activitytodayList rather than data, and it is put even when
			// the array is empty.
			jo.put("activitytodayList", array);

			jo.put("mobileSerialnumber", mobileSerialnumber);

		} catch (Exception e) {
			e.printStackTrace();
		}
		setParams(jo.toString());
		setUrl(HttpApi.API_URL);
	}
}
