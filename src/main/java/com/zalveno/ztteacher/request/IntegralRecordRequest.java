/*
 * Builds a paged request for action HttpApi.GET_INTEGRAL_DETAIL: user and school ids, an integral
 * type, a date, a page number and size, and the caller's app key, time span and device serial form
 * one JSON string sent to HttpApi.BASE_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;
import org.json.JSONObject;

public class IntegralRecordRequest extends Request<String> {
    /**
     * integralType and date are Strings, so even a numeric type is sent quoted, for example "1"
     * becomes "integralType":"1", while pagenum and pagesize go out as numbers.
     */
    public IntegralRecordRequest(String userid, String schoolid, String appType, String integralType, String date
    , Integer pagenum, Integer pagesize, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_INTEGRAL_DETAIL);
        JSONObject object = new JSONObject();
        try {
            object.put("userid",userid);
            object.put("schoolid",schoolid);
            object.put("appType",appType);
            object.put("integralType",integralType);
            object.put("date",date);
            object.put("pagenum",pagenum);
            object.put("pagesize",pagesize);
            object.put("appKey",appKey);
            object.put("timeSpan",timeSpan);
            object.put("mobileSerialnumber",mobileSerialnumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setParams(object.toString());
        setUrl(HttpApi.BASE_URL);
    }
}
