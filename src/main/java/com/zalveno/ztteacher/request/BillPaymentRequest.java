/*
 * Builds the body for HttpApi.CONFIRM_PLANPAY: the bill, charge type and pay type fields plus an
 * array of photo entries. It attaches the session id that MainActivity holds when the request is
 * created.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.activity.MainActivity;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

public class BillPaymentRequest extends Request<String> {

    public BillPaymentRequest(String userId, String schoolId, String appType, String billid, Integer chargetype, Integer paytype, String appKey, String timeSpan, List<Map> data, String mobileSerialnumber) {
        setAction(HttpApi.CONFIRM_PLANPAY);
        // The session value is read once, here at construction, so a later change to
        // MainActivity.sessionId does not reach this instance.
        setSession(MainActivity.sessionId);
        JSONObject json = new JSONObject();
        try {
            json.put("userid", userId);
            json.put("schoolid", schoolId);
            json.put("appType", appType);
            json.put("billid", billid);
            // The parameter chargetype goes out under the camel-case key chargeType, while paytype
            // keeps its lower-case spelling. The key literals, not the parameter names, define the
            // fields sent.
            json.put("chargeType", chargetype);
            json.put("paytype", paytype);
            json.put("appKey", appKey);
            json.put("timeSpan", timeSpan);
            JSONArray array = new JSONArray();
            // Each map yields one element holding photoID and photoUrl. An empty list sends
            // "data":[]. A null list throws, which leaves out both data and mobileSerialnumber.
            for (int i = 0; i < data.size(); i++) {
                JSONObject object = new JSONObject();
                object.put("photoID", data.get(i).get("photoID"));
                object.put("photoUrl", data.get(i).get("photoUrl"));
                array.put(object);
            }
            json.put("data", array);
            json.put("mobileSerialnumber", mobileSerialnumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setBody((Object) json.toString());
        setUrl(HttpApi.API_URL);
    }
}
