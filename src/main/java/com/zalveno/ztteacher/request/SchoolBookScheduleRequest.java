/*
 * Builds the timetable publish request for one class, week and year. data is a list of day maps,
 * each holding date, week and an mdata list. Each mdata entry has an ampm value and a
 * schoolbook_list of maps with schoolbookname. This three-level structure is rebuilt as nested
 * JSON arrays and objects, with ampm and each name passed through StringUtils2.stripDecimal. The
 * session comes from MainActivity.sessionId.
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

/**
 * 课程表（小朋友是时间安排） 发表
 */
public class SchoolBookScheduleRequest extends Request<String> {

	public SchoolBookScheduleRequest(String userid, String schoolid, String classid, String appType, Integer studentbookType, Integer weekOrder,
			Integer year, String appKey, String timeSpan, List<Map> data, String mobileSerialnumber) {

		this.setRequestAction(HttpApi.SEND_STUDENTBOOK);
		this.setSession(MainActivity.sessionId);

		JSONObject json = new JSONObject();

		try {
			json.put("userid", userid);
			json.put("schoolid", schoolid);
			json.put("classid", classid);
			json.put("appType", appType);
			json.put("studentbookType", studentbookType);
			json.put("weekOrder", weekOrder);
			json.put("year", year);
			json.put("appKey", appKey);
			json.put("timeSpan", timeSpan);

			JSONArray list = new JSONArray();

			// For example, one day {date:d, week:w, mdata:[{ampm:1,
			// schoolbook_list:[{schoolbookname:"Art"}]}]} becomes
			// data:[{"date":d,"week":w,"mdata":[{"ampm":...,
			// "schoolbook_list":[{"schoolbookname":...}]}]}]. The strings in ampm and
			// schoolbookname are whatever stripDecimal returns.
			for (int i = 0; i < data.size(); i++) {
				JSONObject item = new JSONObject();
				item.put("date", data.get(i).get("date"));
				item.put("week", data.get(i).get("week"));

				// mdata must be a List. A missing or null mdata throws at size(), and a value of
				// another type throws at the cast. Either way the catch skips the rest, including
				// data and mobileSerialnumber.
				List mdata = (List) data.get(i).get("mdata");

				JSONArray mdata_list = new JSONArray();
				for (int j = 0; j < mdata.size(); j++) {
					JSONObject item2 = new JSONObject();
					// ampm is required, because toString() on a null value throws and ends the
					// whole build.
					item2.put("ampm", StringUtils2.stripDecimal(((Map) mdata.get(j)).get("ampm").toString()));

					List schoolbook_list = (List) ((Map) mdata.get(j)).get("schoolbook_list");

					JSONArray schoolbook_list2 = new JSONArray();
					for (int k = 0; k < schoolbook_list.size(); k++) {
						JSONObject item4 = new JSONObject();
						// Every book map needs a non-null schoolbookname for the same reason.
						// Other keys in the map are not sent.
						item4.put("schoolbookname", StringUtils2.stripDecimal(((Map) schoolbook_list.get(k)).get("schoolbookname").toString()));
						schoolbook_list2.put(item4);
					}

					item2.put("schoolbook_list", schoolbook_list2);

					mdata_list.put(item2);
				}

				item.put("mdata", mdata_list);

				list.put(item);
			}

			json.put("data", list);
			json.put("mobileSerialnumber", mobileSerialnumber);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setParams(json.toString());
		this.setUrl(HttpApi.API_URL);
	}

}
