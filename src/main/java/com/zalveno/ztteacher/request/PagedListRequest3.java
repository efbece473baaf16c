/*
 * Builds a paged list query for the HttpApi.BABY_ALBUM_RANKING action from the user, school and
 * app fields, pagenum and pagesize, and the common appKey, timeSpan and serial-number fields.
 */
package com.zalveno.ztteacher.request;

import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

/**
*   baby-点赞力保宝贝展示页面
*/
public class PagedListRequest3 extends Request<String> {

   public PagedListRequest3(String userId, String schoolId, String appType,
                            Integer pageNum, Integer pageSize, String appKey, String timeSpan,
                            String MobileSerialnumber) {
        setAction(HttpApi.BABY_ALBUM_RANKING);
       JSONObject b = new JSONObject();
       try {
           b.put("userid", userId);
           b.put("schoolid", schoolId);
           b.put("appType", appType);
           // Page values are passed through unchecked: asking for page 3 with 20 items sends
           // pagenum 3 and pagesize 20 as JSON numbers, and a null leaves the key out.
           b.put("pagenum", pageNum);
           b.put("pagesize", pageSize);
           b.put("appKey", appKey);
           b.put("timeSpan", timeSpan);
           b.put("mobileSerialnumber", MobileSerialnumber);
       } catch (Exception e) {
           e.printStackTrace();
       }
       setBody(b.toString());
       setUrl(HttpApi.API_URL);
   }
}
