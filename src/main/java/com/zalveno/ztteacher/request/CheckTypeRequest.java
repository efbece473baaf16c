/*
 * Builds a body with the same keys as the abnormal-list request (date, checkType, paging and the
 * common fields) but tags it with the HttpApi.GET_DAY_CHECK_NORMAL_LIST action, which is the only
 * difference between the two classes.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

/**
 * 查询正常不同类型的儿童晨检明细
 */
public class CheckTypeRequest extends Request<String> {

	public CheckTypeRequest(String userId, String schoolId, String appType,
			String date, Integer checkType, Integer pageSize, Integer pageNum,
			String appKey, String timeSpan, String mobileSerialNumber) {
		setAction(HttpApi.GET_DAY_CHECK_NORMAL_LIST);
		JSONObject b = new JSONObject();
		try {
			b.put("userid", userId);
			b.put("schoolid", schoolId);
			b.put("appType", appType);
			b.put("date", date);
			// checkType is sent as given; nothing here checks its value, so any integer reaches
			// the body.
			b.put("checkType", checkType);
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
