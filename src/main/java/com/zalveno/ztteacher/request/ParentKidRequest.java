/*
 * Asks HttpApi.GET_FAMILY_INFO about one kid, putting userid, parentID, schoolid, appType, kidid
 * and the credentials into JSON params posted to HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

/**
 * 亲子户信息
 */
public class ParentKidRequest extends Request<String> {

    /**
     * parentID comes second, before schoolid, unlike most sibling constructors; the JSON keys keep
     * the argument spellings parentID and kidid.
     */
    public ParentKidRequest(String userid, String parentID,String schoolid, String appType, String kidid, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_FAMILY_INFO);
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("userid", userid);
            jsonData.put("parentID", parentID);
            jsonData.put("schoolid", schoolid);
            jsonData.put("appType", appType);
            jsonData.put("kidid", kidid);
            jsonData.put("appKey", appKey);
            jsonData.put("timeSpan", timeSpan);
            jsonData.put("mobileSerialnumber", mobileSerialnumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setParams(jsonData.toString());
        setUrl(HttpApi.API_URL);
    }

}
