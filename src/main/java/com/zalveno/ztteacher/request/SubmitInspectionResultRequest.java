/*
 * Builds the SEND_INSPECTION_DAYS body, which records one result for a projectid within an
 * inspectionid, with a content note and a five-key attachment array under data. The session comes
 * from MainActivity.sessionId when the object is built, and params are serialized once the try
 * block ends.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubmitInspectionResultRequest extends Request<String> {


	public SubmitInspectionResultRequest(String userid, String schoolid, String appType, String inspectionid,
                                         String projectid, String content, Integer result,
									     String appKey, String timeSpan, List<Map> map,String mobileSerialnumber) {

		setRequestAction(HttpApi.SEND_INSPECTION_DAYS);
		setSession(MainActivity.sessionId);
		JSONObject jo = new JSONObject();
		try {
			jo.put("userid", userid);
			jo.put("schoolid", schoolid);
			jo.put("appType", appType);

			// Both ids go out as plain strings, and a null id leaves its key out.
			jo.put("inspectionid", inspectionid);
			jo.put("projectid", projectid);

			jo.put("content", content);
			// result is an Integer and goes out as a JSON number.
			jo.put("result", result);

			jo.put("appKey", appKey);
			jo.put("timeSpan", timeSpan);
			JSONArray array = new JSONArray();
			// An empty list gives data an empty array. A null list throws at size() and is caught
			// below, which leaves data and mobileSerialnumber off the body.
			for (int i = 0; i < map.size(); i++) {
				JSONObject jo2 = new JSONObject();
				jo2.put("sType", map.get(i).get("sType"));
				jo2.put("attachmentID", map.get(i).get("attachmentID"));
				jo2.put("attachmentUrl", map.get(i).get("attachmentUrl"));
				jo2.put("attachmentcoverUrl",map.get(i).get("attachmentcoverUrl") );
				jo2.put("remark", map.get(i).get("remark"));
				array.put(jo2);
			}
			jo.put("data", array);

			jo.put("mobileSerialnumber", mobileSerialnumber);

		} catch (Exception e) {
			e.printStackTrace();
		}
		setParams(jo.toString());
		setUrl(HttpApi.API_URL);
	}
}
