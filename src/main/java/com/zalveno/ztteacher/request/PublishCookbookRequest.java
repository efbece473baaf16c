/*
 * Builds a cookbook body for SEND_COOKBOOK: a data array with one object per day map (date, week),
 * each holding an mdata array of attachment entries (sType, attachmentID, attachmentUrl). It
 * shares the action, header keys and day layout with PublishCookbookMealsRequest, and only the
 * mdata entries differ.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublishCookbookRequest extends Request<String> {


	public PublishCookbookRequest(String userid, String schoolid, String appType,
								  Integer cookbookType, Integer weekOrder, Integer year,
								  String appKey, String timeSpan, List<Map>map,String mobileSerialnumber) {

		setRequestAction(HttpApi.SEND_COOKBOOK);
		setSession(MainActivity.sessionId);
		JSONObject jo = new JSONObject();
		// Writes the whole incoming list to standard output before any field is added.
		System.out.println("发布图片版食谱接口map++++++++++++++++++++++++"+map);
		try {
			jo.put("userid", userid);
			jo.put("schoolid", schoolid);
			jo.put("appType", appType);

			jo.put("cookbookType", cookbookType);
			jo.put("weekOrder", weekOrder);
			jo.put("year", year);

			jo.put("appKey", appKey);
			jo.put("timeSpan", timeSpan);


			JSONArray array1 = new JSONArray();
			for(int i=0;i<map.size();i++){
				JSONObject jo1 = new JSONObject();
				jo1.put("date", map.get(i).get("date"));
				jo1.put("week", map.get(i).get("week"));

				// mdata must be a List of maps, because a missing entry makes map2 null and size()
				// then throws. Absent attachment keys simply drop out of their entry.
				List<Map> map2=(List<Map>) map.get(i).get("mdata");
				JSONArray array2 = new JSONArray();
				for(int j=0;j<map2.size();j++){
					JSONObject jo2 = new JSONObject();
					jo2.put("sType", map2.get(j).get("sType"));
					jo2.put("attachmentID", map2.get(j).get("attachmentID"));
					jo2.put("attachmentUrl", map2.get(j).get("attachmentUrl"));
					array2.put(jo2);
				}
				jo1.put("mdata", array2);
				array1.put(jo1);
			}

			jo.put("data", array1);

			jo.put("mobileSerialnumber", mobileSerialnumber);

		} catch (Exception e) {
			e.printStackTrace();
		}
		setParams(jo.toString());
		setUrl(HttpApi.API_URL);
	}
}
