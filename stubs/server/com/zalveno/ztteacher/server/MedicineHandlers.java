// Part of the stand-in for the app's backend: parents' medicine requests for their kids, and the teachers giving them.
package com.zalveno.ztteacher.server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parent's request is one of the list "drug" ({drugID, kidID, date, drugName, drugAmount, drugReason, drugContent,
 * drugTime, drugTimeDetail, drugMethod, Attachments [{attachmentUrl}], isdrug "0" to give | "1" given, givenBy,
 * givenTime}); a seeded one may give "daysAgo" instead of "date". The parents' texts (name, amount, reason, content)
 * are kept as written and sent URL-encoded, as the app decodes them.
 */
final class MedicineHandlers {

    private static final String[] ENCODED = {"drugName", "drugAmount", "drugReason", "drugContent"};

    static void register(Map<String, Api.Handler> actions) {
        actions.put("get_drug", MedicineHandlers::day);
        actions.put("send_drugstatus", MedicineHandlers::give);
    }

    /**
     * DailyClassRequest {classid (0 = all the teacher's), date}: drugmanNum (kids with requests that day),
     * drugdateList [{date}] (the days with requests), drugmanListno / drugmanListyes [{kidPhoto, kidName,
     * drugList}] (a kid's requests to give / given that day), leftDay (the first day with a request).
     */
    static JSONObject day(Api c) throws JSONException {
        List<String> kidIds = new ArrayList<>();
        for (Store.SchoolClass sc : CareHandlers.classes(c)) {
            kidIds.addAll(sc.kidIds);
        }
        String date = MealHandlers.day(c.field("date"));
        TreeSet<String> dates = new TreeSet<>();
        Map<String, JSONArray[]> byKid = new LinkedHashMap<>();
        for (JSONObject d : requests(c.store)) {
            if (kidIds.contains(d.getString("kidID"))) {
                dates.add(d.getString("date"));
                if (d.getString("date").equals(date)) {
                    JSONArray[] lists = byKid.computeIfAbsent(d.getString("kidID"), k -> new JSONArray[]{new JSONArray(), new JSONArray()});
                    lists["1".equals(d.getString("isdrug")) ? 1 : 0].put(item(d));
                }
            }
        }
        JSONArray no = new JSONArray(), yes = new JSONArray(), dateList = new JSONArray();
        for (Map.Entry<String, JSONArray[]> e : byKid.entrySet()) {
            Store.Kid k = c.store.kids.get(e.getKey());
            for (int i = 0; i < 2; i++) {
                if (e.getValue()[i].length() > 0) {
                    (i == 0 ? no : yes).put(new JSONObject().put("kidPhoto", c.store.url(k.kidPhoto))
                            .put("kidName", k.kidName).put("drugList", e.getValue()[i]));
                }
            }
        }
        for (String d : dates) {
            dateList.put(new JSONObject().put("date", d));
        }
        return Api.ok().put("leftDay", dates.isEmpty() ? LocalDate.now().toString() : dates.first())
                .put("drugmanNum", String.valueOf(byKid.size())).put("drugdateList", dateList)
                .put("drugmanListno", no).put("drugmanListyes", yes);
    }

    /** DrugRecordRequest {isdrug "1", drugidStr "12,7", date}: today's requests of kids of the teacher's classes, given. */
    static JSONObject give(Api c) throws JSONException {
        Store.Teacher t = CareHandlers.teacher(c);
        String date = MealHandlers.day(c.field("date"));
        if (!"1".equals(c.field("isdrug")) || !date.equals(LocalDate.now().toString())) {
            throw new JSONException("isdrug 1, today only");
        }
        List<JSONObject> given = new ArrayList<>();
        for (String id : c.field("drugidStr").split(",")) {
            JSONObject match = null;
            for (JSONObject d : requests(c.store)) {
                match = d.getString("drugID").equals(id) && d.getString("date").equals(date) ? d : match;
            }
            if (match == null || given.contains(match)) {
                throw new JSONException("no request " + id + " of " + date);
            }
            CareHandlers.teachersKid(c, match.getString("kidID"));
            given.add(match);
        }
        for (JSONObject d : given) {
            d.put("isdrug", "1").put("givenBy", t.userid)
                    .put("givenTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        }
        return Api.ok();
    }

    /** The requests, a seeded "daysAgo" turned into its date. */
    private static List<JSONObject> requests(Store s) throws JSONException {
        for (JSONObject d : s.list("drug")) {
            if (!d.has("date")) {
                d.put("date", LocalDate.now().minusDays(d.getInt("daysAgo")).toString());
            }
        }
        return s.list("drug");
    }

    /** A request as the app reads it: drugID, the parents' texts URL-encoded, drugTime, drugTimeDetail, drugMethod, Attachments. */
    private static JSONObject item(JSONObject d) throws JSONException {
        JSONObject out = new JSONObject().put("drugID", d.getString("drugID")).put("drugTime", d.getString("drugTime"))
                .put("drugTimeDetail", d.optString("drugTimeDetail")).put("drugMethod", d.getString("drugMethod"))
                .put("Attachments", d.optJSONArray("Attachments") == null ? new JSONArray() : d.getJSONArray("Attachments"));
        for (String key : ENCODED) {
            out.put(key, URLEncoder.encode(d.getString(key), StandardCharsets.UTF_8));
        }
        return out;
    }
}
