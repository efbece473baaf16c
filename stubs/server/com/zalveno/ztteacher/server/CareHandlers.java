// Part of the stand-in for the app's backend: daily care (morning moods, lunch and nap, the day's activities, evening favourites, stars).
package com.zalveno.ztteacher.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records are kept in the store's lists, one record a kid (or class) a day: "logmood" {date, kidID, classID, mood},
 * "lognoon" {date, kidID, classID, noonType, status}, "activitytoday" {date, classID, activityfatherid, activityid,
 * remark, activityPicUrl, activityName}, "lognight" {date, kidID, classID, activities [{activityfatherid, activityid,
 * activityName}]}, "kidstar" {date, kidID, classID, starType}. "noonactivity" holds the school's activity categories
 * {schoolactivityID, activityName, activitydetailList [{schoolactivityID, activityfatherID, activityName,
 * activityPicUrl, addTeacherID}]}, seeded from seed.json. Every value the app reads is a string.
 */
final class CareHandlers {

    static void register(Map<String, Api.Handler> actions) {
        actions.put("get_logmoodkidList", CareHandlers::moodKids);
        actions.put("send_logmood", CareHandlers::sendMood);
        actions.put("get_logmoodList", CareHandlers::moods);
        actions.put("get_lognoonkidList", CareHandlers::noonKids);
        actions.put("send_lognoon", CareHandlers::sendNoon);
        actions.put("get_lognoonList", CareHandlers::noons);
        actions.put("get_lognoonactivityList", CareHandlers::activities);
        actions.put("send_activitytoday", CareHandlers::sendActivitiesToday);
        actions.put("send_activity", CareHandlers::sendActivity);
        actions.put("del_activity", CareHandlers::deleteActivity);
        actions.put("get_lognightkidList", CareHandlers::nightKids);
        actions.put("send_kidactivitytoday", CareHandlers::sendKidActivities);
        actions.put("get_lognightList", CareHandlers::nights);
        actions.put("get_kidstarkidList", CareHandlers::starKids);
        actions.put("send_kidstar", CareHandlers::sendStars);
        actions.put("get_kidstarList", CareHandlers::stars);
    }

    // ---- morning ----

    /** ClassRosterRequest {classid}: kidlist [{UserID, Name, PhotoUrl, mood ("-1" = not yet, else "1" happy / "0" sad)}]. */
    static JSONObject moodKids(Api c) throws JSONException {
        JSONArray kidlist = new JSONArray();
        for (Store.Kid k : kids(c)) {
            JSONObject mood = today(c, "logmood", "kidID", k.kidID);
            kidlist.put(kid(c, k).put("mood", mood == null ? "-1" : mood.getString("mood")));
        }
        return Api.ok().put("kidlist", kidlist);
    }

    /** SubmitMoodLogRequest {kidid, logmood 1|0}: one mood a kid a day, for a kid of the teacher's classes. */
    static JSONObject sendMood(Api c) throws JSONException {
        Store.Kid k = teachersKid(c, c.field("kidid"));
        String mood = c.field("logmood");
        if (!"1".equals(mood) && !"0".equals(mood)) {
            throw new JSONException("logmood must be 1 or 0");
        }
        if (today(c, "logmood", "kidID", k.kidID) != null) {
            throw new JSONException("mood already recorded today");
        }
        c.store.list("logmood").add(record(k).put("mood", mood));
        return Api.ok();
    }

    /** ClassNoticeRequest {classid}: logmoodlist [{Name, mood}] of today's moods. */
    static JSONObject moods(Api c) throws JSONException {
        JSONArray list = new JSONArray();
        for (Store.Kid k : kids(c)) {
            JSONObject mood = today(c, "logmood", "kidID", k.kidID);
            if (mood != null) {
                list.put(new JSONObject().put("Name", k.kidName).put("mood", mood.getString("mood")));
            }
        }
        return Api.ok().put("logmoodlist", list);
    }

    // ---- lunch (noonType 1) and nap (noonType 2) ----

    /**
     * ClassReportRequest {classid}: wufanexist / wuxiuexist ("1" when today's lunch / nap is recorded for the
     * class, else "0") and kidlist [{UserID, Name, PhotoUrl, wufanexist, wuxiuexist ("1" = recorded good or poor),
     * isonclick "0"}].
     */
    static JSONObject noonKids(Api c) throws JSONException {
        JSONArray kidlist = new JSONArray();
        boolean[] exist = new boolean[3];
        for (Store.Kid k : kids(c)) {
            JSONObject item = kid(c, k).put("isonclick", "0");
            for (int type = 1; type <= 2; type++) {
                JSONObject noon = today(c, "lognoon", "kidID", k.kidID, "noonType", String.valueOf(type));
                exist[type] |= noon != null;
                boolean rated = noon != null && !"-1".equals(noon.getString("status"));
                item.put(type == 1 ? "wufanexist" : "wuxiuexist", rated ? "1" : "0");
            }
            kidlist.put(item);
        }
        return Api.ok().put("wufanexist", exist[1] ? "1" : "0").put("wuxiuexist", exist[2] ? "1" : "0")
                .put("kidlist", kidlist);
    }

    /** SubmitNoonCheckRequest {noonType 1|2, kidList [{kidID, status "-1" ignored | "0" poor | "1" good}]}: each kid once, once a day. */
    static JSONObject sendNoon(Api c) throws JSONException {
        String type = c.field("noonType");
        JSONArray list = c.data.optJSONArray("kidList");
        if (!"1".equals(type) && !"2".equals(type) || list == null || list.length() == 0) {
            throw new JSONException("noonType 1 or 2 and a kidList");
        }
        List<JSONObject> records = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < list.length(); i++) {
            Store.Kid k = teachersKid(c, list.getJSONObject(i).optString("kidID"));
            String status = list.getJSONObject(i).optString("status");
            if (!seen.add(k.kidID) || !status.matches("-1|0|1")) {
                throw new JSONException("kid " + k.kidID + " twice or status '" + status + "'");
            }
            if (today(c, "lognoon", "kidID", k.kidID, "noonType", type) != null) {
                throw new JSONException("kid " + k.kidID + " already recorded today");
            }
            records.add(record(k).put("noonType", type).put("status", status));
        }
        c.store.list("lognoon").addAll(records);
        return Api.ok();
    }

    /** ClassNoonRequest {classid, noonType}: lognoonlist [{Name, noonStatus}] of today's rated kids. */
    static JSONObject noons(Api c) throws JSONException {
        JSONArray list = new JSONArray();
        for (Store.Kid k : kids(c)) {
            JSONObject noon = today(c, "lognoon", "kidID", k.kidID, "noonType", c.field("noonType"));
            if (noon != null && !"-1".equals(noon.getString("status"))) {
                list.put(new JSONObject().put("Name", k.kidName).put("noonStatus", noon.getString("status")));
            }
        }
        return Api.ok().put("lognoonlist", list);
    }

    // ---- the day's class activities ----

    /** ClassLeaveRequest {classid}: activityList (the school's categories and pictures), activitytodayList [{activityPicUrl}]. */
    static JSONObject activities(Api c) throws JSONException {
        JSONArray today = new JSONArray();
        for (JSONObject a : todaysActivities(c, classes(c))) {
            today.put(new JSONObject().put("activityPicUrl", a.getString("activityPicUrl")));
        }
        return Api.ok().put("activityList", new JSONArray(c.store.list("noonactivity").toString()))
                .put("activitytodayList", today);
    }

    /**
     * ActivityListSubmitRequest {classid (one class), activitytodayList [{activityfatherid, activityid, remark}]}:
     * one to three pictures of their categories, once a day a class.
     */
    static JSONObject sendActivitiesToday(Api c) throws JSONException {
        List<Store.SchoolClass> classes = classes(c);
        JSONArray list = c.data.optJSONArray("activitytodayList");
        if ("0".equals(c.field("classid")) || list == null || list.length() < 1 || list.length() > 3) {
            throw new JSONException("one class and one to three activities");
        }
        if (!todaysActivities(c, classes).isEmpty()) {
            throw new JSONException("today's activities are set already");
        }
        List<JSONObject> records = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            JSONObject picture = picture(c, item.optString("activityid"));
            if (picture == null || !picture.getString("activityfatherID").equals(item.optString("activityfatherid"))
                    || !seen.add(item.optString("activityid"))) {
                throw new JSONException("no such activity " + item);
            }
            records.add(new JSONObject().put("date", date()).put("classID", classes.get(0).classID)
                    .put("activityfatherid", item.getString("activityfatherid"))
                    .put("activityid", item.getString("activityid"))
                    .put("remark", item.optString("remark"))
                    .put("activityPicUrl", picture.getString("activityPicUrl"))
                    .put("activityName", picture.getString("activityName")));
        }
        c.store.list("activitytoday").addAll(records);
        return Api.ok();
    }

    /** ActivityPictureRequest {classid, activityfatherid, activitypicurl}: a new picture of the category; data {schoolactivityID}. */
    static JSONObject sendActivity(Api c) throws JSONException {
        Store.Teacher t = teacher(c);
        classes(c);
        JSONObject category = null;
        for (JSONObject o : c.store.list("noonactivity")) {
            category = o.getString("schoolactivityID").equals(c.field("activityfatherid")) ? o : category;
        }
        if (category == null || c.field("activitypicurl").isEmpty()) {
            throw new JSONException("no such category or no picture");
        }
        String id = c.store.newId();
        category.getJSONArray("activitydetailList").put(new JSONObject().put("schoolactivityID", id)
                .put("activityfatherID", category.getString("schoolactivityID"))
                .put("activityName", category.getString("activityName"))
                .put("activityPicUrl", c.field("activitypicurl"))
                .put("addTeacherID", t.userid));
        return Api.ok().put("data", new JSONObject().put("schoolactivityID", id));
    }

    /** ActivityRequest {activityid}: deletes a picture the teacher added. */
    static JSONObject deleteActivity(Api c) throws JSONException {
        Store.Teacher t = teacher(c);
        for (JSONObject category : c.store.list("noonactivity")) {
            JSONArray pictures = category.getJSONArray("activitydetailList");
            for (int i = 0; i < pictures.length(); i++) {
                JSONObject p = pictures.getJSONObject(i);
                if (p.getString("schoolactivityID").equals(c.field("activityid"))) {
                    if (!t.userid.equals(p.getString("addTeacherID"))) {
                        throw new JSONException("not the teacher's picture");
                    }
                    pictures.remove(i);
                    return Api.ok();
                }
            }
        }
        throw new JSONException("no such activity");
    }

    // ---- evening ----

    /**
     * ClassScheduleRequest {classid}: kidlist [{UserID, Name, PhotoUrl, night ("0" = not yet, "1" = done)}],
     * activitytodayList [{activityID, activitydetailID, activityPicUrl}] of the classes' activities today.
     */
    static JSONObject nightKids(Api c) throws JSONException {
        JSONArray kidlist = new JSONArray();
        for (Store.Kid k : kids(c)) {
            kidlist.put(kid(c, k).put("night", today(c, "lognight", "kidID", k.kidID) == null ? "0" : "1"));
        }
        JSONArray activities = new JSONArray();
        for (JSONObject a : todaysActivities(c, classes(c))) {
            activities.put(new JSONObject().put("activityID", a.getString("activityfatherid"))
                    .put("activitydetailID", a.getString("activityid")).put("activityPicUrl", a.getString("activityPicUrl")));
        }
        return Api.ok().put("kidlist", kidlist).put("activitytodayList", activities);
    }

    /** SubmitKidActivitiesRequest {kidid, activitytodayList [{activityfatherid, activityid}]}: one or two of the kid's class's activities today, once a day. */
    static JSONObject sendKidActivities(Api c) throws JSONException {
        Store.Kid k = teachersKid(c, c.field("kidid"));
        JSONArray list = c.data.optJSONArray("activitytodayList");
        if (list == null || list.length() < 1 || list.length() > 2) {
            throw new JSONException("one or two activities");
        }
        if (today(c, "lognight", "kidID", k.kidID) != null) {
            throw new JSONException("kid " + k.kidID + " already recorded today");
        }
        List<JSONObject> todays = todaysActivities(c, List.of(c.store.classes.get(k.classID)));
        JSONArray liked = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            JSONObject match = null;
            for (JSONObject a : todays) {
                boolean same = a.getString("activityid").equals(item.optString("activityid"))
                        && a.getString("activityfatherid").equals(item.optString("activityfatherid"));
                match = same ? a : match;
            }
            if (match == null) {
                throw new JSONException("not one of today's activities: " + item);
            }
            liked.put(new JSONObject().put("activityfatherid", match.getString("activityfatherid"))
                    .put("activityid", match.getString("activityid")).put("activityName", match.getString("activityName")));
        }
        c.store.list("lognight").add(record(k).put("activities", liked));
        return Api.ok();
    }

    /** ClassMenuRequest {classid}: lognightlist [{Name, activityName (the liked ones, joined by "、")}]. */
    static JSONObject nights(Api c) throws JSONException {
        JSONArray list = new JSONArray();
        for (Store.Kid k : kids(c)) {
            JSONObject night = today(c, "lognight", "kidID", k.kidID);
            if (night != null) {
                List<String> names = new ArrayList<>();
                JSONArray liked = night.getJSONArray("activities");
                for (int i = 0; i < liked.length(); i++) {
                    names.add(liked.getJSONObject(i).getString("activityName"));
                }
                list.put(new JSONObject().put("Name", k.kidName).put("activityName", String.join("、", names)));
            }
        }
        return Api.ok().put("lognightlist", list);
    }

    // ---- stars: 1 文明礼貌, 2 乐于分享, 3 艺术创意, 4 活动健康 ----

    /** ClassDetailRequest {classid}: kidlist [{UserID, Name, PhotoUrl, kidstarList [{starType}]}] of today's stars. */
    static JSONObject starKids(Api c) throws JSONException {
        JSONArray kidlist = new JSONArray();
        for (Store.Kid k : kids(c)) {
            JSONArray stars = new JSONArray();
            for (String type : starTypes(c, k)) {
                stars.put(new JSONObject().put("starType", type));
            }
            kidlist.put(kid(c, k).put("kidstarList", stars));
        }
        return Api.ok().put("kidlist", kidlist);
    }

    /** SubmitStarTypeRequest {kididstr "3001,3002", startype 1..4}: each kid of the teacher's classes gets the star (once a day a type). */
    static JSONObject sendStars(Api c) throws JSONException {
        String type = c.field("startype");
        if (!type.matches("[1-4]") || c.field("kididstr").isEmpty()) {
            throw new JSONException("startype 1..4 and kididstr");
        }
        List<Store.Kid> kids = new ArrayList<>();
        for (String id : c.field("kididstr").split(",")) {
            kids.add(teachersKid(c, id));
        }
        for (Store.Kid k : kids) {
            if (!starTypes(c, k).contains(type)) {
                c.store.list("kidstar").add(record(k).put("starType", type));
            }
        }
        return Api.ok();
    }

    /** ClassSimpleRequest {classid}: kidstarlist [{Name, wmlm, lyfx, yscy, hdjk ("1" = has that star today)}]. */
    static JSONObject stars(Api c) throws JSONException {
        JSONArray list = new JSONArray();
        String[] keys = {"wmlm", "lyfx", "yscy", "hdjk"};
        for (Store.Kid k : kids(c)) {
            List<String> types = starTypes(c, k);
            if (!types.isEmpty()) {
                JSONObject item = new JSONObject().put("Name", k.kidName);
                for (int i = 0; i < keys.length; i++) {
                    item.put(keys[i], types.contains(String.valueOf(i + 1)) ? "1" : "0");
                }
                list.put(item);
            }
        }
        return Api.ok().put("kidstarlist", list);
    }

    // ---- shared ----

    /** The signed-in teacher of this school; else the action fails. */
    static Store.Teacher teacher(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null || !c.store.schoolId.equals(c.field("schoolid"))) {
            throw new JSONException("unknown user or school");
        }
        return t;
    }

    /** The classes data.classid names ("0" = all the teacher's). */
    static List<Store.SchoolClass> classes(Api c) throws JSONException {
        List<Store.SchoolClass> classes = c.store.classesFor(teacher(c), c.field("classid"));
        if (classes == null) {
            throw new JSONException("not the teacher's class");
        }
        return classes;
    }

    private static List<Store.Kid> kids(Api c) throws JSONException {
        List<Store.Kid> kids = new ArrayList<>();
        for (Store.SchoolClass sc : classes(c)) {
            for (String id : sc.kidIds) {
                kids.add(c.store.kids.get(id));
            }
        }
        return kids;
    }

    static Store.Kid teachersKid(Api c, String kidId) throws JSONException {
        Store.Kid k = c.store.kids.get(kidId);
        if (k == null || !teacher(c).classIds.contains(k.classID)) {
            throw new JSONException("not a kid of the teacher's classes: " + kidId);
        }
        return k;
    }

    static JSONObject kid(Api c, Store.Kid k) throws JSONException {
        return new JSONObject().put("UserID", k.kidID).put("Name", k.kidName).put("PhotoUrl", c.store.url(k.kidPhoto));
    }

    private static JSONObject record(Store.Kid k) throws JSONException {
        return new JSONObject().put("date", date()).put("kidID", k.kidID).put("classID", k.classID);
    }

    /** Today's record of a list whose fields hold these key/value pairs; null when none. */
    private static JSONObject today(Api c, String list, String... keyValues) {
        for (JSONObject o : c.store.list(list)) {
            boolean match = date().equals(o.optString("date"));
            for (int i = 0; i < keyValues.length; i += 2) {
                match &= keyValues[i + 1].equals(o.optString(keyValues[i]));
            }
            if (match) {
                return o;
            }
        }
        return null;
    }

    private static List<JSONObject> todaysActivities(Api c, List<Store.SchoolClass> classes) {
        List<JSONObject> out = new ArrayList<>();
        for (Store.SchoolClass sc : classes) {
            for (JSONObject o : c.store.list("activitytoday")) {
                if (date().equals(o.optString("date")) && sc.classID.equals(o.optString("classID"))) {
                    out.add(o);
                }
            }
        }
        return out;
    }

    private static List<String> starTypes(Api c, Store.Kid k) {
        List<String> types = new ArrayList<>();
        for (JSONObject o : c.store.list("kidstar")) {
            if (date().equals(o.optString("date")) && k.kidID.equals(o.optString("kidID"))) {
                types.add(o.optString("starType"));
            }
        }
        return types;
    }

    private static JSONObject picture(Api c, String id) throws JSONException {
        for (JSONObject category : c.store.list("noonactivity")) {
            JSONArray pictures = category.getJSONArray("activitydetailList");
            for (int i = 0; i < pictures.length(); i++) {
                if (pictures.getJSONObject(i).getString("schoolactivityID").equals(id)) {
                    return pictures.getJSONObject(i);
                }
            }
        }
        return null;
    }

    private static String date() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}
