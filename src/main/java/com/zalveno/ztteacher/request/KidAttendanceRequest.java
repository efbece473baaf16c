/*
 * Builds a body for HttpApi.SEND_MEALRECORD2 from the mid value and two arrays of kid UserIDs,
 * kidListyes and kidListno. It attaches the session id that MainActivity holds at construction.
 */
package com.zalveno.ztteacher.request;

import com.zalveno.ztteacher.activity.MainActivity;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.Request;

public class KidAttendanceRequest extends Request<String> {

    public KidAttendanceRequest(String userId, String schoolId, String classId, String appType, String appKey, String timeSpan, String mid, List<Map> kidListyes, List<Map> kidListno, String mobileSerialnumber) {
        setAction(HttpApi.SEND_MEALRECORD2);
        setSession(MainActivity.sessionId);
        JSONObject json = new JSONObject();
        try {
            json.put("userid", userId);
            json.put("schoolid", schoolId);
            json.put("classid", classId);
            json.put("appType", appType);
            json.put("appKey", appKey);
            json.put("timeSpan", timeSpan);
            json.put("mid", mid);
            // Each list becomes an array of one-field objects in list order, and only UserID is
            // copied from each map. For example, a yes list of two maps whose UserID values are
            // the Integers 5 and 7 gives "kidListyes":[{"UserID":5},{"UserID":7}].
            JSONArray arrayyes = new JSONArray();
            for (int i = 0; i < kidListyes.size(); i++) {
                JSONObject object = new JSONObject();
                object.put("UserID", kidListyes.get(i).get("UserID"));
                arrayyes.put(object);
            }
            json.put("kidListyes", arrayyes);

            // The no array is built only after kidListyes has been added. A null kidListno
            // therefore throws with the yes array already in place, and leaves kidListno and
            // mobileSerialnumber out. Nothing checks whether a UserID appears in both lists.
            JSONArray arrayno = new JSONArray();
            for (int i = 0; i < kidListno.size(); i++) {
                JSONObject object = new JSONObject();
                object.put("UserID", kidListno.get(i).get("UserID"));
                arrayno.put(object);
            }
            json.put("kidListno", arrayno);
            json.put("mobileSerialnumber", mobileSerialnumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setBody((Object) json.toString());
        setUrl(HttpApi.API_URL);
    }
}
