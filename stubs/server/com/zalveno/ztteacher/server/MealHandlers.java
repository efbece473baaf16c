// Part of the stand-in for the app's backend: meals (a class's meals, who eats them, the eating records, the school's meal reports).
package com.zalveno.ztteacher.server;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The school's meals are the list "mealset" ({mid, name, state "1" in use, ...}, shared with the cookbook), the meals
 * a class has the list "classmeals" ({classID, mids [mid]}); a kid's meal settings the list "mealkid" ({kidID,
 * ishalalfood, ismealfee}, "0" for a kid not in it). A class's report of a meal on a day is the list "mealrecord"
 * ({date, classID, mid, yes [kidID], no [kidID], submittype "1" by a teacher | "2" automatic, submitname,
 * submittime}), one a class, meal and day; a seeded one may give "daysAgo" instead of "date", and "time" for the
 * day's submittime. The app sends dates as y-M-d, padded or not; a day past its month's end has no record. leftDay is
 * the first day with a record (today when none). Every value the app reads is a string.
 */
final class MealHandlers {

    static void register(Map<String, Api.Handler> actions) {
        actions.put("get_mealset", MealHandlers::mealset);
        actions.put("get_mealrecordKidList2", MealHandlers::todaysKids);
        actions.put("send_mealrecord2", MealHandlers::send);
        actions.put("get_mealrecordList", MealHandlers::day);
        actions.put("get_monthsmealreport", MealHandlers::month);
        actions.put("get_mealrecordKid", MealHandlers::kidMonth);
        actions.put("get_mealreports_date", MealHandlers::schoolDay);
        actions.put("get_mealreports", MealHandlers::classReports);
        actions.put("get_mealsetKidList", MealHandlers::classKids);
    }

    /** ClassRoomRequest {classid}: data {mealsetyes [{mid, name}]}, the meals the class has. */
    static JSONObject mealset(Api c) throws JSONException {
        Store.SchoolClass sc = teachersClass(c);
        JSONArray meals = new JSONArray();
        for (JSONObject m : meals(c.store)) {
            if (has(c.store, sc.classID, m.getString("mid"))) {
                meals.put(new JSONObject().put("mid", m.getString("mid")).put("name", m.getString("name")));
            }
        }
        return Api.ok().put("data", new JSONObject().put("mealsetyes", meals));
    }

    /**
     * ClassMealRequest {classid, mid}: today's kidlistyes and kidlistno [{UserID, Name, PhotoUrl}] (every kid eats
     * until the first send), addTime of the last send, mealrecordcount (the kids recorded today, "0" before).
     */
    static JSONObject todaysKids(Api c) throws JSONException {
        Store.SchoolClass sc = teachersClass(c);
        JSONObject r = record(c.store, LocalDate.now().toString(), sc.classID, classMeal(c, sc));
        JSONArray yes = new JSONArray(), no = new JSONArray();
        for (String id : sc.kidIds) {
            (r != null && Store.contains(r.getJSONArray("no"), id) ? no : yes).put(CareHandlers.kid(c, c.store.kids.get(id)));
        }
        return Api.ok().put("kidlistyes", yes).put("kidlistno", no)
                .put("mealrecordcount", r == null ? "0" : String.valueOf(sc.kidIds.size()))
                .put("addTime", r == null ? "" : r.getString("submittime"));
    }

    /** KidAttendanceRequest {classid, mid, kidListyes / kidListno [{UserID}]}: each kid of the class in one list; replaces today's. */
    static JSONObject send(Api c) throws JSONException {
        Store.Teacher t = CareHandlers.teacher(c);
        Store.SchoolClass sc = teachersClass(c);
        String mid = classMeal(c, sc);
        Set<String> seen = new HashSet<>();
        JSONArray[] lists = {new JSONArray(), new JSONArray()};
        for (int i = 0; i < 2; i++) {
            JSONArray sent = c.data.optJSONArray(i == 0 ? "kidListyes" : "kidListno");
            for (int j = 0; sent != null && j < sent.length(); j++) {
                String id = sent.getJSONObject(j).optString("UserID");
                if (!sc.kidIds.contains(id) || !seen.add(id)) {
                    throw new JSONException("not a kid of the class, or twice: " + id);
                }
                lists[i].put(id);
            }
        }
        if (seen.size() != sc.kidIds.size()) {
            throw new JSONException("every kid of the class in one list");
        }
        String today = LocalDate.now().toString();
        c.store.list("mealrecord").remove(record(c.store, today, sc.classID, mid));
        c.store.list("mealrecord").add(new JSONObject().put("date", today).put("classID", sc.classID).put("mid", mid)
                .put("yes", lists[0]).put("no", lists[1]).put("submittype", "1").put("submitname", t.name)
                .put("submittime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
        return Api.ok();
    }

    /**
     * ClassDateMealRequest {classid, date, mid}: the day's kidlistyes [{UserID, Name, PhotoUrl, ismealfee,
     * IsHalalFood}] and kidlistno [{UserID, Name, PhotoUrl}], eatnumyes, eatnumno, halalfoodnumyes /
     * halalfoodnumno (halal and other meals among the eaters), leftDay.
     */
    static JSONObject day(Api c) throws JSONException {
        Store.SchoolClass sc = teachersClass(c);
        String mid = classMeal(c, sc);
        JSONObject r = record(c.store, day(c.field("date")), sc.classID, mid);
        JSONArray yes = new JSONArray(), no = new JSONArray();
        int halal = 0;
        for (String id : ids(r, "yes")) {
            Store.Kid k = c.store.kids.get(id);
            halal += "1".equals(setting(c.store, id, "ishalalfood")) ? 1 : 0;
            yes.put(CareHandlers.kid(c, k).put("ismealfee", setting(c.store, id, "ismealfee"))
                    .put("IsHalalFood", setting(c.store, id, "ishalalfood")));
        }
        for (String id : ids(r, "no")) {
            no.put(CareHandlers.kid(c, c.store.kids.get(id)));
        }
        return Api.ok().put("leftDay", leftDay(c.store, sc.classID, mid)).put("kidlistyes", yes).put("kidlistno", no)
                .put("eatnumyes", String.valueOf(yes.length())).put("eatnumno", String.valueOf(no.length()))
                .put("halalfoodnumyes", String.valueOf(halal)).put("halalfoodnumno", String.valueOf(yes.length() - halal));
    }

    /** ClassMonthlyMealRequest {classid, mid, year, month}: kidlist [{PhotoUrl, Name, ismealfee, mealdays}], leftDay. */
    static JSONObject month(Api c) throws JSONException {
        Store.SchoolClass sc = teachersClass(c);
        String mid = classMeal(c, sc);
        String month = yearMonth(c);
        JSONArray kidlist = new JSONArray();
        for (String id : sc.kidIds) {
            int days = 0;
            for (JSONObject r : records(c.store)) {
                boolean same = r.getString("classID").equals(sc.classID) && r.getString("mid").equals(mid);
                days += same && r.getString("date").startsWith(month) && ids(r, "yes").contains(id) ? 1 : 0;
            }
            Store.Kid k = c.store.kids.get(id);
            kidlist.put(new JSONObject().put("PhotoUrl", c.store.url(k.kidPhoto)).put("Name", k.kidName)
                    .put("ismealfee", setting(c.store, id, "ismealfee")).put("mealdays", String.valueOf(days)));
        }
        return Api.ok().put("leftDay", leftDay(c.store, sc.classID, mid)).put("kidlist", kidlist);
    }

    /**
     * KidMonthlyRequest {kidid, year, month}: ismealfee, ishalalfood, mealdays and mealrocorddatelist [{date}], the
     * days the kid ate a meal; leftDay.
     */
    static JSONObject kidMonth(Api c) throws JSONException {
        Store.Kid k = CareHandlers.teachersKid(c, c.field("kidid"));
        String month = yearMonth(c);
        Set<String> days = new TreeSet<>();
        for (JSONObject r : records(c.store)) {
            if (r.getString("date").startsWith(month) && ids(r, "yes").contains(k.kidID)) {
                days.add(r.getString("date"));
            }
        }
        JSONArray dates = new JSONArray();
        for (String d : days) {
            dates.put(new JSONObject().put("date", d));
        }
        return Api.ok().put("leftDay", leftDay(c.store, k.classID, null))
                .put("ismealfee", setting(c.store, k.kidID, "ismealfee"))
                .put("ishalalfood", setting(c.store, k.kidID, "ishalalfood"))
                .put("mealdays", String.valueOf(days.size())).put("mealrocorddatelist", dates);
    }

    /** DateRequest {date}: data [{mid, name, total, halalfood, other}], the school's eaters of each meal that day; leftDay. */
    static JSONObject schoolDay(Api c) throws JSONException {
        CareHandlers.teacher(c);
        String date = day(c.field("date"));
        JSONArray data = new JSONArray();
        for (JSONObject m : meals(c.store)) {
            int[] n = count(c.store, date, m.getString("mid"), null);
            data.put(new JSONObject().put("mid", m.getString("mid")).put("name", m.getString("name"))
                    .put("total", String.valueOf(n[0])).put("halalfood", String.valueOf(n[1]))
                    .put("other", String.valueOf(n[0] - n[1])));
        }
        return Api.ok().put("data", data).put("leftDay", leftDay(c.store, null, null));
    }

    /**
     * MealRequest {mid, mealtype 0 all | 1 other | 2 halal, date}: data {classlist [{classid, classname, mealcount (of
     * the type), submittype, submitname, submittime}] of the classes that have the meal, mealsetyes [{mid, name}] (the
     * school's meals), count {total, halalfood, other}, leftDay}.
     */
    static JSONObject classReports(Api c) throws JSONException {
        CareHandlers.teacher(c);
        JSONObject m = schoolMeal(c.store, c.field("mid"));
        String type = c.field("mealtype");
        if (!type.matches("[012]")) {
            throw new JSONException("mealtype 0, 1 or 2");
        }
        String date = day(c.field("date"));
        JSONArray classlist = new JSONArray();
        for (Store.SchoolClass sc : c.store.classes.values()) {
            if (has(c.store, sc.classID, m.getString("mid"))) {
                JSONObject r = record(c.store, date, sc.classID, m.getString("mid"));
                int[] n = count(c.store, date, m.getString("mid"), sc.classID);
                classlist.put(new JSONObject().put("classid", sc.classID).put("classname", sc.className)
                        .put("mealcount", String.valueOf("0".equals(type) ? n[0] : "2".equals(type) ? n[1] : n[0] - n[1]))
                        .put("submittype", r == null ? "0" : r.getString("submittype"))
                        .put("submitname", r == null ? "" : r.getString("submitname"))
                        .put("submittime", r == null ? "" : r.getString("submittime")));
            }
        }
        JSONArray meals = new JSONArray();
        for (JSONObject meal : meals(c.store)) {
            meals.put(new JSONObject().put("mid", meal.getString("mid")).put("name", meal.getString("name")));
        }
        int[] n = count(c.store, date, m.getString("mid"), null);
        return Api.ok().put("data", new JSONObject().put("classlist", classlist).put("mealsetyes", meals)
                .put("count", new JSONObject().put("total", String.valueOf(n[0])).put("halalfood", String.valueOf(n[1]))
                        .put("other", String.valueOf(n[0] - n[1])))
                .put("leftDay", leftDay(c.store, null, null)));
    }

    /** ClassDayMealRequest {classid (any class of the school), date, mid}: halalfood and other [{PhotoUrl, Name}], the day's eaters; leftDay. */
    static JSONObject classKids(Api c) throws JSONException {
        CareHandlers.teacher(c);
        Store.SchoolClass sc = c.store.classes.get(c.field("classid"));
        if (sc == null) {
            throw new JSONException("no class " + c.field("classid"));
        }
        String mid = schoolMeal(c.store, c.field("mid")).getString("mid");
        JSONArray halal = new JSONArray(), other = new JSONArray();
        for (String id : ids(record(c.store, day(c.field("date")), sc.classID, mid), "yes")) {
            Store.Kid k = c.store.kids.get(id);
            ("1".equals(setting(c.store, id, "ishalalfood")) ? halal : other)
                    .put(new JSONObject().put("PhotoUrl", c.store.url(k.kidPhoto)).put("Name", k.kidName));
        }
        return Api.ok().put("halalfood", halal).put("other", other).put("leftDay", leftDay(c.store, sc.classID, mid));
    }

    // ---- shared ----

    /** The one class of the teacher's that data.classid names. */
    private static Store.SchoolClass teachersClass(Api c) throws JSONException {
        List<Store.SchoolClass> classes = CareHandlers.classes(c);
        if (classes.size() != 1) {
            throw new JSONException("one class");
        }
        return classes.get(0);
    }

    /** data.mid, a meal the class has. */
    private static String classMeal(Api c, Store.SchoolClass sc) throws JSONException {
        String mid = schoolMeal(c.store, c.field("mid")).getString("mid");
        if (!has(c.store, sc.classID, mid)) {
            throw new JSONException("the class has no meal " + mid);
        }
        return mid;
    }

    /** The school's meals in use. */
    private static List<JSONObject> meals(Store s) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : s.list("mealset")) {
            if ("1".equals(m.optString("state"))) {
                out.add(m);
            }
        }
        return out;
    }

    private static JSONObject schoolMeal(Store s, String mid) throws JSONException {
        for (JSONObject m : meals(s)) {
            if (m.getString("mid").equals(mid)) {
                return m;
            }
        }
        throw new JSONException("no meal " + mid);
    }

    private static boolean has(Store s, String classId, String mid) {
        for (JSONObject c : s.list("classmeals")) {
            if (classId.equals(c.optString("classID")) && Store.contains(c.optJSONArray("mids"), mid)) {
                return true;
            }
        }
        return false;
    }

    /** The reports, a seeded "daysAgo" turned into its date. */
    private static List<JSONObject> records(Store s) throws JSONException {
        for (JSONObject r : s.list("mealrecord")) {
            if (!r.has("date")) {
                r.put("date", LocalDate.now().minusDays(r.getInt("daysAgo")).toString());
                r.put("submittime", r.getString("date") + " " + r.getString("time"));
            }
        }
        return s.list("mealrecord");
    }

    private static JSONObject record(Store s, String date, String classId, String mid) throws JSONException {
        for (JSONObject r : records(s)) {
            if (r.getString("date").equals(date) && r.getString("classID").equals(classId) && r.getString("mid").equals(mid)) {
                return r;
            }
        }
        return null;
    }

    private static List<String> ids(JSONObject record, String list) throws JSONException {
        List<String> out = new ArrayList<>();
        for (int i = 0; record != null && i < record.getJSONArray(list).length(); i++) {
            out.add(record.getJSONArray(list).getString(i));
        }
        return out;
    }

    /** The eaters of a meal that day, and the halal ones among them, in one class (or the school when null). */
    private static int[] count(Store s, String date, String mid, String classId) throws JSONException {
        int[] n = new int[2];
        for (Store.SchoolClass sc : s.classes.values()) {
            if (classId == null || classId.equals(sc.classID)) {
                for (String id : ids(record(s, date, sc.classID, mid), "yes")) {
                    n[0]++;
                    n[1] += "1".equals(setting(s, id, "ishalalfood")) ? 1 : 0;
                }
            }
        }
        return n;
    }

    /** The first day with a report of the class (any when null) and meal (any when null); today when none. */
    private static String leftDay(Store s, String classId, String mid) throws JSONException {
        String first = LocalDate.now().toString();
        for (JSONObject r : records(s)) {
            boolean match = (classId == null || classId.equals(r.getString("classID")))
                    && (mid == null || mid.equals(r.getString("mid")));
            first = match && r.getString("date").compareTo(first) < 0 ? r.getString("date") : first;
        }
        return first;
    }

    private static String setting(Store s, String kidId, String key) {
        for (JSONObject k : s.list("mealkid")) {
            if (kidId.equals(k.optString("kidID"))) {
                return k.optString(key, "0");
            }
        }
        return "0";
    }

    /** A y-M-d date as yyyy-MM-dd (its day unchecked: a day past the month's end matches no record). */
    static String day(String text) throws JSONException {
        String[] parts = text.split("-");
        if (!text.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
            throw new JSONException("bad date '" + text + "'");
        }
        return String.format("%s-%02d-%02d", parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }

    /** data.year and data.month as yyyy-MM. */
    private static String yearMonth(Api c) throws JSONException {
        return day(c.field("year") + "-" + c.field("month") + "-1").substring(0, 7);
    }
}
