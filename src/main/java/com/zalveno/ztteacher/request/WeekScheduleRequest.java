/*
 * Builds a timetable publish request under the same SEND_STUDENTBOOK action and fields as
 * SchoolBookScheduleRequest. Here each day's mdata list holds attachment maps instead of ampm and
 * book lists. Days become objects carrying date, week and an mdata array, and the session is taken
 * from MainActivity.sessionId.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 课程表 发表
 */
public class WeekScheduleRequest extends Request<String> {

	public WeekScheduleRequest(String userid, String schoolid, String classid, String appType, Integer studentbookType, Integer weekOrder,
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

			// For example, one day {date:d, week:w, mdata:[{sType:1, attachmentID:5,
			// attachmentUrl:"u"}]} becomes
			// data:[{"date":d,"week":w,"mdata":[{"sType":1,"attachmentID":5,"attachmentUrl":"u"}]}].
			for (int i = 0; i < data.size(); i++) {
				JSONObject item = new JSONObject();
				item.put("date", data.get(i).get("date"));
				item.put("week", data.get(i).get("week"));

				// Each day map must hold a List under mdata. A null value throws at size(), and
				// any other type throws at the cast.
				List mdata = (List) data.get(i).get("mdata");

				JSONArray mdata_list = new JSONArray();
				for (int j = 0; j < mdata.size(); j++) {
					JSONObject item2 = new JSONObject();
					// Only these three keys are copied from each mdata entry, and nothing is
					// converted to a string as in SchoolBookScheduleRequest. A missing key is
					// simply left out.
					item2.put("sType", ((Map) mdata.get(j)).get("sType"));
					item2.put("attachmentID", ((Map) mdata.get(j)).get("attachmentID"));
					item2.put("attachmentUrl", ((Map) mdata.get(j)).get("attachmentUrl"));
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
