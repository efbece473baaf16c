/*
 * Assembles the album publish body: the header fields, the title, content, cover and atlasFlag,
 * then one JSON object per attachment map under data. The catch covers the whole build, and
 * setParams runs after it, so the params receive whatever had been put before any failure.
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
 * Body for SEND_KIDART. kididstr goes as one string, not an array. The session is read from
 * MainActivity.sessionId when the request is built.
 */
public class PublishAlbumRequest extends Request<String> {


	public PublishAlbumRequest(String userid, String kididstr, String schoolid, String classid,
							   String appType, String title, String content, String coverPhoto, Integer atlasFlag,
							   String appKey, String timeSpan, List<Map> map,String mobileSerialnumber) {

		setRequestAction(HttpApi.SEND_KIDART);
		setSession(MainActivity.sessionId);
		JSONObject jo = new JSONObject();
		try {
			jo.put("userid", userid);
			jo.put("kididstr", kididstr);
			jo.put("schoolid", schoolid);
			jo.put("classid", classid);
			jo.put("appType", appType);

			jo.put("title", title);
			jo.put("content", content);
			jo.put("coverPhoto", coverPhoto);
			jo.put("atlasFlag", atlasFlag);

			jo.put("appKey", appKey);
			jo.put("timeSpan", timeSpan);
			JSONArray array = new JSONArray();
			// Each map contributes up to five keys, copied as raw objects. A key absent from the
			// map gives null, which leaves it out of that entry. With two maps, data holds two
			// objects in list order, and an empty list sends an empty array.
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
