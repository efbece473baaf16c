/*
 * Builds a paged keyword search for action HttpApi.GET_INTEGRAL_GOODS_LIST whose JSON body holds
 * user and school ids, the keyword, a page number and size, and the caller's app key, time span
 * and device serial, sent to HttpApi.BASE_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;
import org.json.JSONObject;

/**
 * 关键词搜索礼品
 */
public class KeywordSearchRequest extends Request<String> {

    public KeywordSearchRequest(String userid, String schoolid, String appType, String keyword,
                                Integer pagenum, Integer pagesize, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_INTEGRAL_GOODS_LIST);
        JSONObject object = new JSONObject();
        try {
            object.put("userid",userid);
            object.put("schoolid",schoolid);
            object.put("appType",appType);
            // The keyword is free text; JSONObject.toString escapes it, so a quote in the keyword
            // is written as \" and cannot break the body's structure.
            object.put("keyword",keyword);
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
