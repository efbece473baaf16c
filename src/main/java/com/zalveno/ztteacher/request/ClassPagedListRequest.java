/*
 * Requests one page for HttpApi.GET_SHOW_CLASS scoped to a class. The identity fields plus
 * classid, pagenum and pagesize go into JSON params sent to HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class ClassPagedListRequest extends Request<String > {

    public ClassPagedListRequest(String userid,String schoolid,String classid, String appType,
                                 Integer pagenum,Integer pagesize, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_SHOW_CLASS);
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("userid", userid);
            jsonData.put("schoolid", schoolid);
            jsonData.put("classid", classid);
            jsonData.put("appType", appType);
            // pagenum and pagesize are Integers, so they are written as JSON numbers; a null one
            // drops its key from the object.
            jsonData.put("pagenum", pagenum);
            jsonData.put("pagesize", pagesize);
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
