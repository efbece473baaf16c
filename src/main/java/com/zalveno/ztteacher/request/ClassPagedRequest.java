/*
 * Builds a paged query for HttpApi.GET_HOMEWORK. userid, schoolid, classid, appType, the page
 * number and page size, plus appKey, timeSpan and mobileSerialnumber, are serialized as JSON into
 * params, with HttpApi.API_URL as the target.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

/**
 * 查询班级作业列表
 * 数据接口
 */
public class ClassPagedRequest extends Request<String> {

    public ClassPagedRequest(String userid,String schoolid,String classid, String appType,
                         Integer pagenum,Integer pagesize, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_HOMEWORK);
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("userid", userid);
            jsonData.put("schoolid", schoolid);
            jsonData.put("classid", classid);
            jsonData.put("appType", appType);
            // Integer page values become JSON numbers: pagenum 2 and pagesize 10 give "pagenum":2
            // and "pagesize":10, and a null value leaves its key out.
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
