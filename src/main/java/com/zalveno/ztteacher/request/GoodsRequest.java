/*
 * Queries HttpApi.GET_INTEGRAL_GOODS_INFO for one item: goodsId sits beside the usual identity and
 * credential fields in JSON params sent to HttpApi.API_URL.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

import org.json.JSONObject;

public class GoodsRequest extends Request<String> {

    public GoodsRequest(String userid, String schoolid, String appType,String goodsId, String appKey, String timeSpan, String mobileSerialnumber) {
        setRequestAction(HttpApi.GET_INTEGRAL_GOODS_INFO);
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("userid", userid);
            jsonData.put("schoolid", schoolid);
            jsonData.put("appType", appType);
            // goodsId is a String, so it is sent quoted even when it holds digits, for example
            // "goodsId":"15".
            jsonData.put("goodsId", goodsId);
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
