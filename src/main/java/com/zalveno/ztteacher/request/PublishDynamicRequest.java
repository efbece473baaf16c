/*
 * Builds the request that publishes a dynamic post. It carries the post's text and cover, its top,
 * atlas and phone-notice settings, six dongtaiTO integers, three id lists for teachers, classes
 * and kids, and a list of attachment maps. Each id list becomes its own JSON array of numbers, and
 * each attachment becomes a JSON object. The session comes from MainActivity.sessionId, and the
 * finished object's text is set as the parameters before the URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 发表动态
 */
public class PublishDynamicRequest extends Request<String> {

	public PublishDynamicRequest(String userid, String schoolid, String appType, String title, String content, String coverPhoto, Integer topFlag,
			Integer atlasFlag, String topTime, Integer contentnotifyType, Integer isSendPhone, String sendPhoneContents, String appKey,
			String timeSpan, Integer dongtaiTOschool, Integer dongtaiTOclass, Integer dongtaiTOteacherall, Integer dongtaiTOkidall,
			Integer dongtaiTOkid, Integer dongtaiTOteacher, ArrayList<Integer> teacherlist, ArrayList<Integer> classList, ArrayList<Integer> kidlist,
			List<Map> data, String mobileSerialnumber) {

		this.setRequestAction(HttpApi.SEND_NOTIFYTO);
		this.setSession(MainActivity.sessionId);

		JSONObject json = new JSONObject();

		try {
			json.put("userid", userid);
			json.put("schoolid", schoolid);
			json.put("appType", appType);
			json.put("title", title);
			json.put("content", content);
			json.put("coverPhoto", coverPhoto);
			json.put("topFlag", topFlag);
			json.put("atlasFlag", atlasFlag);
			json.put("topTime", topTime);
			json.put("contentnotifyType", contentnotifyType);
			json.put("isSendPhone", isSendPhone);
			json.put("sendPhoneContents", sendPhoneContents);
			json.put("appKey", appKey);
			json.put("timeSpan", timeSpan);
			// The six dongtaiTO values are passed through unchanged as numbers. Any of them that
			// is null is simply left out.
			json.put("dongtaiTOschool", dongtaiTOschool);
			json.put("dongtaiTOclass", dongtaiTOclass);
			json.put("dongtaiTOteacherall", dongtaiTOteacherall);
			json.put("dongtaiTOkidall", dongtaiTOkidall);
			json.put("dongtaiTOkid", dongtaiTOkid);
			json.put("dongtaiTOteacher", dongtaiTOteacher);

			// 老师列表
			JSONArray list = new JSONArray();

			// For example, teacherlist [3, 7] becomes "teacherlist":[3,7], and an empty list
			// becomes []. The ids stay numbers, not strings.
			for (int i = 0; i < teacherlist.size(); i++) {
				list.put(teacherlist.get(i));
			}

			// 老师列表
			json.put("teacherlist", list);

			// A fresh array is needed before each list. Reusing the same JSONArray would leave
			// teacherlist, classList and kidlist pointing at one array holding every id.
			list = new JSONArray();

			for (int i = 0; i < classList.size(); i++) {
				list.put(classList.get(i));
			}

			// 班级列表
			json.put("classList", list);

			list = new JSONArray();

			for (int i = 0; i < kidlist.size(); i++) {
				list.put(kidlist.get(i));
			}

			// 孩子列表
			json.put("kidlist", list);

			list = new JSONArray();

			// Attachments here copy five keys, which adds attachmentcoverUrl and remark to the
			// three that the other publish requests send.
			for (int i = 0; i < data.size(); i++) {
				JSONObject item = new JSONObject();
				item.put("sType", data.get(i).get("sType"));
				item.put("attachmentID", data.get(i).get("attachmentID"));
				item.put("attachmentUrl", data.get(i).get("attachmentUrl"));
				item.put("attachmentcoverUrl", data.get(i).get("attachmentcoverUrl"));
				item.put("remark", data.get(i).get("remark"));
				list.put(item);
			}
			json.put("data", list);

			json.put("mobileSerialnumber", mobileSerialnumber);

		} catch (Exception e) {
			// The three id lists and data are read in order, so a null teacherlist throws before
			// classList, kidlist, data and mobileSerialnumber are added. The text sent then lacks
			// all of those keys.
			e.printStackTrace();
		}
		setParams(json.toString());
		this.setUrl(HttpApi.API_URL);
	}

}
