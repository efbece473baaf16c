// Part of the stand-in for the app's backend: the school's live cameras and the kids' baby albums.
package com.zalveno.ztteacher.server;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.Period;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cameras (seed lists.monitors: monitorid, channelnumber, picquality, name, coverPhoto, online, timelist of today's
 * live windows "HH:mm"-"HH:mm") and the school's camera service (lists.monitorService: start, end dates). Albums
 * (lists.babyAlbum: one entry a kid a month {ID, KidID, month "yyyy-MM", items [{id, picType 1 photo / 2 video, day,
 * picUrl, coverPhotoUrl}]}).
 */
final class VideoHandlers {

    /** The camera SDK stand-in plays for this prefix and the service's end date. */
    static final String CAMERA_TOKEN_PREFIX = "lc-token-";

    static void register(Map<String, Api.Handler> actions) {
        actions.put("get_monitor_new180118", VideoHandlers::getMonitors);
        actions.put("baby_album_ranking", VideoHandlers::albumRanking);
        actions.put("baby_album_ranking_detailsByMonth", VideoHandlers::albumByMonth);
        actions.put("baby_album_ranking_detailsByDay", VideoHandlers::albumByDay);
    }

    /** The page's slice of a list ("-1" fail for a bad page), or null when the page is bad. */
    private static <T> List<T> page(Api c, List<T> all) {
        int page = c.data.optInt("pagenum", 0);
        int size = c.data.optInt("pagesize", 0);
        if (page < 1 || size < 1) {
            return null;
        }
        return new ArrayList<>(all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size)));
    }

    // ---- cameras ----

    /**
     * MobilePagedRequest {userid, pagenum, pagesize}: data {token (while the service runs, else ""), countdownSeconds,
     * timeDifference, timelist [{start, end}] (the service), monitorexist ("0" none), monitortimeList [{monitorid,
     * channelnumber, picquality, state ("1" live now, "0" offline, "2" outside its windows or the service), name,
     * coverPhoto, timelist}]}.
     */
    static JSONObject getMonitors(Api c) throws JSONException {
        if (c.teacher() == null) {
            return Api.noTeacher();
        }
        List<JSONObject> cameras = c.store.list("monitors");
        List<JSONObject> shown = page(c, cameras);
        if (shown == null) {
            return Api.fail("-1", "bad page");
        }
        JSONObject service = c.store.list("monitorService").get(0);
        boolean runs = !LocalDate.now().isAfter(LocalDate.parse(service.getString("end")))
                && !LocalDate.now().isBefore(LocalDate.parse(service.getString("start")));
        JSONArray list = new JSONArray();
        for (JSONObject m : shown) {
            String state = !"1".equals(m.optString("online")) ? "0" : runs && live(m.getJSONArray("timelist")) ? "1" : "2";
            list.put(new JSONObject().put("monitorid", m.getString("monitorid"))
                    .put("channelnumber", m.getString("channelnumber")).put("picquality", m.getString("picquality"))
                    .put("state", state).put("name", m.getString("name")).put("coverPhoto", m.getString("coverPhoto"))
                    .put("timelist", m.getJSONArray("timelist")));
        }
        JSONObject data = new JSONObject()
                .put("token", runs ? CAMERA_TOKEN_PREFIX + service.getString("end") : "")
                .put("countdownSeconds", "0").put("timeDifference", "0")
                .put("timelist", new JSONArray().put(new JSONObject().put("start", service.getString("start"))
                        .put("end", service.getString("end"))))
                .put("monitorexist", cameras.isEmpty() ? "0" : "1")
                .put("monitortimeList", list);
        return Api.ok().put("data", data);
    }

    /** Whether now falls in one of the windows ("HH:mm", "24:00" for the day's end). */
    private static boolean live(JSONArray windows) throws JSONException {
        int now = LocalTime.now().getHour() * 60 + LocalTime.now().getMinute();
        for (int i = 0; i < windows.length(); i++) {
            JSONObject w = windows.getJSONObject(i);
            if (minutes(w.getString("start")) <= now && now < minutes(w.getString("end"))) {
                return true;
            }
        }
        return false;
    }

    private static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    // ---- baby albums ----

    /** The kid when it is in one of the teacher's classes, else null. */
    private static Store.Kid kid(Api c, Store.Teacher t) {
        Store.Kid k = c.store.kids.get(c.field("kidid"));
        return k != null && t.classIds.contains(k.classID) ? k : null;
    }

    private static int count(JSONObject entry, String picType) throws JSONException {
        int n = 0;
        JSONArray items = entry.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            n += picType == null || picType.equals(items.getJSONObject(i).getString("picType")) ? 1 : 0;
        }
        return n;
    }

    /**
     * PagedListRequest3 {userid, pagenum, pagesize}: data [{ranking, photourlforteacher, name, publishNum, userid (the
     * kid)}]: the kids of the teacher's classes, most album items first.
     */
    static JSONObject albumRanking(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        Map<Store.Kid, Integer> counts = new LinkedHashMap<>();
        for (String classId : t.classIds) {
            for (String kidId : c.store.classes.get(classId).kidIds) {
                counts.put(c.store.kids.get(kidId), 0);
            }
        }
        for (JSONObject entry : c.store.list("babyAlbum")) {
            Store.Kid k = c.store.kids.get(entry.getString("KidID"));
            if (counts.containsKey(k)) {
                counts.put(k, counts.get(k) + count(entry, null));
            }
        }
        List<Store.Kid> ranked = new ArrayList<>(counts.keySet());
        ranked.sort(Comparator.comparing((Store.Kid k) -> -counts.get(k)));
        List<Store.Kid> shown = page(c, ranked);
        if (shown == null) {
            return Api.fail("-1", "bad page");
        }
        JSONArray data = new JSONArray();
        for (Store.Kid k : shown) {
            data.put(new JSONObject().put("ranking", String.valueOf(ranked.indexOf(k) + 1))
                    .put("photourlforteacher", c.store.url(k.kidPhoto)).put("name", k.kidName)
                    .put("publishNum", String.valueOf(counts.get(k))).put("userid", k.kidID));
        }
        return Api.ok().put("data", data);
    }

    /** The kid's album entries holding items of data.picType ("1" or "2"), newest month first; null when the kid or type is not the teacher's. */
    private static List<JSONObject> entries(Api c, Store.Kid k) throws JSONException {
        String picType = c.field("picType");
        if (k == null || !("1".equals(picType) || "2".equals(picType))) {
            return null;
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject entry : c.store.list("babyAlbum")) {
            if (entry.getString("KidID").equals(k.kidID) && count(entry, picType) > 0) {
                out.add(entry);
            }
        }
        out.sort(Comparator.comparing((JSONObject e) -> e.optString("month")).reversed());
        return out;
    }

    /**
     * KidPictureRequest {userid, kidid, picType, pagenum, pagesize}: data [{Title, timeYear, timeMonth (the kid's age
     * that month), ID, KidID, picList [{coverPhotoUrl, ID, picUrl}]}].
     */
    static JSONObject albumByMonth(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        Store.Kid k = kid(c, t);
        List<JSONObject> all = entries(c, k);
        List<JSONObject> shown = all == null ? null : page(c, all);
        if (shown == null) {
            return Api.fail("-1", "bad kid, type or page");
        }
        JSONArray data = new JSONArray();
        for (JSONObject entry : shown) {
            LocalDate month = LocalDate.parse(entry.getString("month") + "-01");
            Period age = Period.between(LocalDate.parse(k.birthday), month);
            JSONArray pics = new JSONArray();
            for (JSONObject item : items(entry, c.field("picType"))) {
                pics.put(new JSONObject().put("coverPhotoUrl", item.getString("coverPhotoUrl"))
                        .put("ID", item.getString("id")).put("picUrl", item.getString("picUrl")));
            }
            data.put(new JSONObject().put("Title", month.getYear() + "年" + month.getMonthValue() + "月")
                    .put("timeYear", String.valueOf(age.getYears())).put("timeMonth", String.valueOf(age.getMonths()))
                    .put("ID", entry.getString("ID")).put("KidID", k.kidID).put("picList", pics));
        }
        return Api.ok().put("data", data);
    }

    private static List<JSONObject> items(JSONObject entry, String picType) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray items = entry.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (picType.equals(items.getJSONObject(i).getString("picType"))) {
                out.add(items.getJSONObject(i));
            }
        }
        return out;
    }

    /**
     * GalleryPhotoRequest {userid, kidid, picType, galleryid, pagenum, pagesize}: data [{dayArr, picList [{coverPhotoUrl,
     * picType, id, picUrl, picID}]}], one album entry's items by day, newest day first.
     */
    static JSONObject albumByDay(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        List<JSONObject> all = entries(c, kid(c, t));
        JSONObject entry = null;
        for (int i = 0; all != null && i < all.size(); i++) {
            entry = c.field("galleryid").equals(all.get(i).getString("ID")) ? all.get(i) : entry;
        }
        if (entry == null) {
            return Api.fail("-1", "no such album entry");
        }
        Map<String, JSONArray> days = new LinkedHashMap<>();
        List<JSONObject> items = items(entry, c.field("picType"));
        items.sort(Comparator.comparing((JSONObject i) -> i.optString("day")).reversed());
        for (JSONObject item : items) {
            days.computeIfAbsent(item.getString("day"), d -> new JSONArray()).put(new JSONObject()
                    .put("coverPhotoUrl", item.getString("coverPhotoUrl")).put("picType", item.getString("picType"))
                    .put("id", item.getString("id")).put("picUrl", item.getString("picUrl")).put("picID", item.getString("id")));
        }
        List<Map.Entry<String, JSONArray>> shown = page(c, new ArrayList<>(days.entrySet()));
        if (shown == null) {
            return Api.fail("-1", "bad page");
        }
        JSONArray data = new JSONArray();
        for (Map.Entry<String, JSONArray> day : shown) {
            data.put(new JSONObject().put("dayArr", day.getKey()).put("picList", day.getValue()));
        }
        return Api.ok().put("data", data);
    }
}
