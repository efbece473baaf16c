/*
 * Builds a three-level cookbook body for SEND_COOKBOOK. Each day map (date, week) holds an mdata
 * list of meal slots, and each slot holds a meal_list of dishes. Slot and dish text fields are
 * read with toString() and passed through StringUtils2.stripDecimal, while attachmentUrl is copied
 * raw. The session is read from MainActivity.sessionId during construction.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;
import com.zalveno.ztteacher.util.StringUtils2;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublishCookbookMealsRequest extends Request<String> {


	public PublishCookbookMealsRequest(String userid, String schoolid, String appType,
								  Integer cookbookType, Integer weekOrder, Integer year,
								  String appKey, String timeSpan, List<Map> map,String mobileSerialnumber) {

		setRequestAction(HttpApi.SEND_COOKBOOK);
		setSession(MainActivity.sessionId);
		JSONObject jo = new JSONObject();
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
			// Example: one day with two slots, each holding one dish, yields a data[0].mdata of
			// length 2 with a one-element meal_list in each.
			for(int i=0;i<map.size();i++){
				JSONObject jo1 = new JSONObject();
				jo1.put("date", map.get(i).get("date"));
				jo1.put("week", map.get(i).get("week"));
				// The unchecked cast relies on the caller storing a List of maps under mdata. A
				// missing mdata gives null and size() throws, and a non-list value throws
				// ClassCastException.
				List<Map> map2=(List<Map>) map.get(i).get("mdata");
				JSONArray array2 = new JSONArray();
				for(int j=0;j<map2.size();j++){

					JSONObject jo2 = new JSONObject();
					// toString() requires every one of these slot keys to be present. A missing
					// mid, name, othername, begin_time, over_time or show_time throws
					// NullPointerException and ends the whole build.
					jo2.put("mid", StringUtils2.stripDecimal(map2.get(j).get("mid").toString()));
					jo2.put("name",StringUtils2.stripDecimal(map2.get(j).get("name").toString()));
                    jo2.put("othername", StringUtils2.stripDecimal(map2.get(j).get("othername").toString()));

                    jo2.put("begin_time", StringUtils2.stripDecimal(map2.get(j).get("begin_time").toString()));
                    jo2.put("over_time", StringUtils2.stripDecimal(map2.get(j).get("over_time").toString()));
                    jo2.put("show_time", StringUtils2.stripDecimal(map2.get(j).get("show_time").toString()));

					List<Map> map3=(List<Map>) map2.get(j).get("meal_list");
					JSONArray array3 = new JSONArray();
					for(int k=0;k<map3.size();k++){

						JSONObject jo3 = new JSONObject();
						jo3.put("meal_name",StringUtils2.stripDecimal(map3.get(k).get("meal_name").toString()));
						jo3.put("meal_pic_id",StringUtils2.stripDecimal(map3.get(k).get("meal_pic_id").toString()));
						// attachmentUrl is the one dish field that may be missing, because put
						// drops a null value instead of throwing.
						jo3.put("attachmentUrl", map3.get(k).get("attachmentUrl"));

						array3.put(jo3);
					}
					jo2.put("meal_list",array3);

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
