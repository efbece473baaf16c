/*
 * Sends the isdrug value, drugidStr and a date under HttpApi.SEND_DRUGSTATUS to HttpApi.API_URL,
 * along with the user, school and app fields.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

public class DrugRecordRequest extends Request<String> {

    public DrugRecordRequest(String userId, String schoolId,String appType,String isdrug,String drugidStr,String date,String appKey,String timeSpan,String mobileSerialnumber) {

        setAction(HttpApi.SEND_DRUGSTATUS);
        JSONObject json = new JSONObject();
        try {
            json.put("userid", userId);
            json.put("schoolid", schoolId);
            json.put("appType", appType);
            // isdrug and drugidStr are strings and are written as JSON strings without parsing.
            // Whatever drugidStr contains is passed through verbatim.
            json.put("isdrug", isdrug);
            json.put("drugidStr", drugidStr);
            json.put("date", date);
            json.put("appKey", appKey);
            json.put("timeSpan", timeSpan);
            json.put("mobileSerialnumber", mobileSerialnumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setBody((Object) json.toString());
        setUrl(HttpApi.API_URL);
    }
}
