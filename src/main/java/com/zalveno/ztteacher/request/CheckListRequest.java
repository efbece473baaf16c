/*
 * Requests one page of results for a date and check type: the arguments become a JSON body for the
 * HttpApi.GET_DAY_CHECK_UNNORMAL_LIST action, with HttpApi.API_URL set as the URL.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

/**
 * 查询异常晨检结果
 */
public class CheckListRequest extends Request<String> {

	public CheckListRequest(String userId, String schoolId, String appType,
			String date, Integer checkType, Integer pageSize, Integer pageNum,
			String appKey, String timeSpan, String mobileSerialNumber) {
		setAction(HttpApi.GET_DAY_CHECK_UNNORMAL_LIST);
		JSONObject b = new JSONObject();
		try {
			b.put("userid", userId);
			b.put("schoolid", schoolId);
			b.put("appType", appType);
			b.put("date", date);
			b.put("checkType", checkType);
			// The paging keys are lowercase pagesize and pagenum, and their values are passed
			// through as given: no range or default is applied, and a null value drops the key.
			b.put("pagesize", pageSize);
			b.put("pagenum", pageNum);
			b.put("appKey", appKey);
			b.put("timeSpan", timeSpan);
			b.put("mobileSerialnumber", mobileSerialNumber);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setBody(b.toString());
		setUrl(HttpApi.API_URL);
	}

}
