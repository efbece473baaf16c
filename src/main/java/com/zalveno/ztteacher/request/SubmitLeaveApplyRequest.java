/*
 * Builds a flat SEND_LEAVE body holding a date, a leaveType, a reason and begin and end times,
 * with no session and no array part.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class SubmitLeaveApplyRequest extends Request<String> {

	public SubmitLeaveApplyRequest(String userid, String schoolid, String appType,
                                   String date, Integer leaveType, String leaveReason, String beginTime, String endTime,
                                   String appKey, String timeSpan, String mobileSerialnumber) {

		setRequestAction(HttpApi.SEND_LEAVE);
		JSONObject jo = new JSONObject();
		try {
			jo.put("userid", userid);
			jo.put("schoolid", schoolid);
			jo.put("appType", appType);

			// date, beginTime and endTime are passed through as strings with no format or ordering
			// check here, so an endTime before beginTime still goes out.
			jo.put("date", date);
			// leaveType is sent as a number here, whereas SubmitPunchCardRequest sends its
			// leaveType as a string.
			jo.put("leaveType", leaveType);
			jo.put("leaveReason", leaveReason);
			jo.put("beginTime", beginTime);
			jo.put("endTime", endTime);

			jo.put("appKey", appKey);
			jo.put("timeSpan", timeSpan);
            jo.put("mobileSerialnumber", mobileSerialnumber);

		} catch (Exception e) {
			e.printStackTrace();
		}
		setParams(jo.toString());
		setUrl(HttpApi.API_URL);
	}

}
