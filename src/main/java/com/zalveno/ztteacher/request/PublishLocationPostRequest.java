/*
 * Builds an observation post for a single child: the header fields, classid and kidid, the address
 * and content text, then an attachment array under data. The steps run in a fixed order: the
 * action and session first, then the JSON body serialized into params, then the shared API_URL.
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
 * Body for SEND_OBSERVE with one kidid and an address string. The session comes from
 * MainActivity.sessionId at construction.
 */
public class PublishLocationPostRequest extends Request<String> {


	public PublishLocationPostRequest(String userid, String schoolid, String appType,
									  String classid, String kidid, String address,
									  String content, String appKey, String timeSpan, List<Map> map,String mobileSerialnumber) {

		setRequestAction(HttpApi.SEND_OBSERVE);
		setSession(MainActivity.sessionId);
		JSONObject jo = new JSONObject();
		try {
			jo.put("userid", userid);
			jo.put("schoolid", schoolid);
			jo.put("appType", appType);
			jo.put("classid", classid);
			jo.put("kidid", kidid);

			jo.put("address", address);
			jo.put("content", content);

			jo.put("appKey", appKey);
			jo.put("timeSpan", timeSpan);
			// Uses the same five-key attachment layout as the album and post requests. For
			// example, a map holding only sType and attachmentUrl yields an object with just those
			// two keys, because put drops the null values.
			JSONArray array = new JSONArray();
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
