/*
 * Builds a body of content text plus an attachment array and tags it with SEND_HOMEWORK, with the
 * session from MainActivity.sessionId. PublishPostRequest uses the same action, but this body
 * carries no classid, title or flags, and its attachment entries have three keys.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubmitContentRequest extends Request<String> {


    public SubmitContentRequest(String userid, String schoolid,
    						  String appType, String content,
    						   String appKey, String timeSpan, List<Map> map,String mobileSerialnumber) {

        setRequestAction(HttpApi.SEND_HOMEWORK);
        setSession(MainActivity.sessionId);
        JSONObject jo = new JSONObject();
        try {
            jo.put("userid", userid);
            jo.put("schoolid", schoolid);
            jo.put("appType", appType);
			jo.put("content", content);

			jo.put("appKey", appKey);
            jo.put("timeSpan", timeSpan);
            JSONArray array = new JSONArray();
            // Each map yields only sType, attachmentID and attachmentUrl. Any other keys in the
            // map, such as a cover URL or remark, are not copied.
            for (int i = 0; i < map.size(); i++) {
                JSONObject jo2 = new JSONObject();
                jo2.put("sType", map.get(i).get("sType"));
                jo2.put("attachmentID", map.get(i).get("attachmentID"));
                jo2.put("attachmentUrl", map.get(i).get("attachmentUrl"));
                array.put(jo2);
            }
            jo.put("data", array);

            jo.put("mobileSerialnumber", mobileSerialnumber);

        } catch (Exception e) {
            // A null list throws at size() and is caught here, so the sent body then lacks data
            // and mobileSerialnumber.
            e.printStackTrace();
        }
        setParams(jo.toString());
        setUrl(HttpApi.API_URL);
    }

}
