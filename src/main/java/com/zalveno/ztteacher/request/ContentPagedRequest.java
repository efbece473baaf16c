/*
 * Sets up a paged search for HttpApi.GET_DISHESLIST. Besides the identity and paging fields it
 * carries a free-text content value, all serialized into JSON params for HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class ContentPagedRequest extends Request<String> {

    public ContentPagedRequest(String userid, String schoolid, String appType, Integer  pagenum,Integer pagesize,
                               String content, String appKey, String timeSpan,String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_DISHESLIST);

        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("userid", userid);
            jsonData.put("schoolid", schoolid);
            jsonData.put("appType", appType);
            jsonData.put("pagenum", pagenum);
            jsonData.put("pagesize", pagesize);
            // content is stored as given. JSONObject escapes quotes and control characters when
            // serializing, and RequestTask then URL-encodes the whole text in the POST form.
            jsonData.put("content", content);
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
