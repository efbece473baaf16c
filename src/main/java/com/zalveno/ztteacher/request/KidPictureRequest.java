/*
 * Builds a paged query for the HttpApi.BABY_ALBUM_RANKING_DETAILS_BY_MONTH action, putting the
 * user, school and app fields, pagenum and pagesize, a kid id and a picture type, plus appKey,
 * timeSpan and serial number, into one JSON object.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

/**
 * 点赞上传图片显示
 * 
 */
public class KidPictureRequest extends Request<String> {

	public KidPictureRequest(String userid, String schoolid, String appType,
			Integer pagenum, Integer pagesize, String appKey, String timespan,
			Integer kidID, Integer picType, String mobileSerialnumber) {
		setAction(HttpApi.BABY_ALBUM_RANKING_DETAILS_BY_MONTH);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userid", userid);
			jsonObject.put("schoolid", schoolid);
			jsonObject.put("appType", appType);
			jsonObject.put("pagenum", pagenum);
			jsonObject.put("pagesize", pagesize);
			jsonObject.put("appKey", appKey);
			jsonObject.put("timeSpan", timespan);
			// kidID and picType are Integers, so they are written as JSON numbers under the keys
			// kidid and picType; if either is null, its key is left out.
			jsonObject.put("kidid", kidID);
			jsonObject.put("picType", picType);
			jsonObject.put("mobileSerialnumber", mobileSerialnumber);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setBody(jsonObject.toString());
		setUrl(HttpApi.API_URL);
	}
}
