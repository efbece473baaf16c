// Part of the stand-in for the app's backend: the daily three health checks (morning, noon, evening).
package com.zalveno.ztteacher.server;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks are kept in the store's list "daycheck" ({id, date, checkType, classId, className, kidId, kidName,
 * exceptionType, exceptionDescription, solution, entrust, createTime}); a seeded one may give "daysAgo" instead of
 * "date". The symptom types are the list "diseasetype" ({id, name, list [{name}]}); a check's exceptionType is
 * such an id. Only abnormal kids get a check; the normal ones of a check are the kids signed in that day without one.
 */
final class HealthCheckHandlers {

    static void register(Map<String, Api.Handler> actions) {
        actions.put("get_day_check_statistic", HealthCheckHandlers::statistic);
        actions.put("get_day_check_unnormal_list", HealthCheckHandlers::abnormalList);
        actions.put("get_day_check_normal_list", HealthCheckHandlers::normalList);
        actions.put("get_day_check_info", HealthCheckHandlers::info);
        actions.put("get_disease_type_list", HealthCheckHandlers::diseaseTypes);
        actions.put("get_class_attendance_info", HealthCheckHandlers::classAttendance);
        actions.put("get_class_attendance_kids", HealthCheckHandlers::classAttendanceKids);
        actions.put("add_day_check", HealthCheckHandlers::add);
    }

    /**
     * DateQueryRequest {date}: {data {dayCheckCount {mooningCount, nooningCount, eveningCount, dayTotal},
     * statistic {weekCount, monthCount, classListCount [{className, moningCount, nooningCount, eveningCount,
     * totalCount}]}}}: abnormal checks of the day, its week (Monday to Sunday) and month, in the teacher's classes.
     */
    static JSONObject statistic(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        LocalDate day = date(c.field("date"));
        LocalDate monday = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        int[] dayCounts = new int[4];
        int week = 0, month = 0;
        for (JSONObject check : checks(c.store, t)) {
            LocalDate d = LocalDate.parse(check.getString("date"));
            if (d.equals(day)) {
                dayCounts[check.getInt("checkType")]++;
                dayCounts[0]++;
            }
            week += !d.isBefore(monday) && !d.isAfter(monday.plusDays(6)) ? 1 : 0;
            month += d.getYear() == day.getYear() && d.getMonth() == day.getMonth() ? 1 : 0;
        }
        JSONArray classes = new JSONArray();
        for (String classId : t.classIds) {
            int[] n = new int[4];
            for (JSONObject check : checks(c.store, t)) {
                if (classId.equals(check.getString("classId")) && day.toString().equals(check.getString("date"))) {
                    n[check.getInt("checkType")]++;
                    n[0]++;
                }
            }
            classes.put(new JSONObject().put("className", c.store.classes.get(classId).className)
                    .put("moningCount", "" + n[1]).put("nooningCount", "" + n[2]).put("eveningCount", "" + n[3])
                    .put("totalCount", "" + n[0]));
        }
        JSONObject dayCheckCount = new JSONObject().put("mooningCount", "" + dayCounts[1])
                .put("nooningCount", "" + dayCounts[2]).put("eveningCount", "" + dayCounts[3])
                .put("dayTotal", "" + dayCounts[0]);
        JSONObject statistic = new JSONObject().put("weekCount", "" + week).put("monthCount", "" + month)
                .put("classListCount", classes);
        return Api.ok().put("data", new JSONObject().put("dayCheckCount", dayCheckCount).put("statistic", statistic));
    }

    /** CheckListRequest {date, checkType, pagesize, pagenum}: {data [{id, photoUrl, kidName, className}]}, newest first. */
    static JSONObject abnormalList(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        String day = date(c.field("date")).toString();
        String checkType = checkType(c.data);
        List<JSONObject> rows = new ArrayList<>();
        List<JSONObject> all = checks(c.store, t);
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject check = all.get(i);
            if (day.equals(check.getString("date")) && checkType.equals(check.getString("checkType"))) {
                rows.add(row(c.store, check.getString("kidId")).put("id", check.getString("id")));
            }
        }
        return page(c, rows);
    }

    /** CheckTypeRequest {date, checkType, pagesize, pagenum}: {data [{photoUrl, kidName, className}]}: present kids with no check. */
    static JSONObject normalList(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        String day = date(c.field("date")).toString();
        String checkType = checkType(c.data);
        List<String> abnormal = new ArrayList<>();
        for (JSONObject check : checks(c.store, t)) {
            if (day.equals(check.getString("date")) && checkType.equals(check.getString("checkType"))) {
                abnormal.add(check.getString("kidId"));
            }
        }
        List<JSONObject> rows = new ArrayList<>();
        for (String classId : t.classIds) {
            for (String kidId : c.store.classes.get(classId).kidIds) {
                if (present(c.store, kidId, day) && !abnormal.contains(kidId)) {
                    rows.add(row(c.store, kidId));
                }
            }
        }
        return page(c, rows);
    }

    /** DayCheckRequest2 {dayCheckId}: {data {className, kidName, exceptionType (the type's name), exceptionDescription, solution, checkType, createTime, entrust}}. */
    static JSONObject info(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        for (JSONObject check : checks(c.store, t)) {
            if (check.getString("id").equals(c.field("dayCheckId"))) {
                JSONObject type = diseaseType(c.store, check.getString("exceptionType"));
                JSONObject data = new JSONObject();
                for (String key : new String[]{"className", "kidName", "exceptionDescription", "solution", "checkType",
                        "createTime", "entrust"}) {
                    data.put(key, check.optString(key));
                }
                return Api.ok().put("data", data.put("exceptionType", type.getString("name")));
            }
        }
        return Api.fail("-1", "no such check");
    }

    /** BasicSessionRequest: {data [{name, list [{name}]}]}. */
    static JSONObject diseaseTypes(Api c) throws JSONException {
        if (c.teacher() == null) {
            return Api.noTeacher();
        }
        JSONArray data = new JSONArray();
        for (JSONObject type : c.store.list("diseasetype")) {
            data.put(new JSONObject().put("name", type.getString("name")).put("list", type.getJSONArray("list")));
        }
        return Api.ok().put("data", data);
    }

    /** DateStatRequest {date}: {data [{classId, className, attendanceCount, totalCount}]} for the teacher's classes. */
    static JSONObject classAttendance(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        String day = date(c.field("date")).toString();
        JSONArray data = new JSONArray();
        for (String classId : t.classIds) {
            Store.SchoolClass sc = c.store.classes.get(classId);
            int present = 0;
            for (String kidId : sc.kidIds) {
                present += present(c.store, kidId, day) ? 1 : 0;
            }
            data.put(new JSONObject().put("classId", sc.classID).put("className", sc.className)
                    .put("attendanceCount", "" + present).put("totalCount", "" + sc.kidIds.size()));
        }
        return Api.ok().put("data", data);
    }

    /** DateClassRequest {date, classid}: {data [{kidName, photoUrl, kidId}]}, the class's present kids. */
    static JSONObject classAttendanceKids(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        String day = date(c.field("date")).toString();
        if (!t.classIds.contains(c.field("classid"))) {
            return Api.fail("-1", "not the teacher's class");
        }
        JSONArray data = new JSONArray();
        for (String kidId : c.store.classes.get(c.field("classid")).kidIds) {
            if (present(c.store, kidId, day)) {
                Store.Kid k = c.store.kids.get(kidId);
                data.put(new JSONObject().put("kidName", k.kidName).put("photoUrl", c.store.url(k.kidPhoto))
                        .put("kidId", k.kidID));
            }
        }
        return Api.ok().put("data", data);
    }

    /**
     * DayCheckRequest {dayCheckMap {checkType 1-3, classId, className, kidId, kidName, exceptionType, exceptionDescription,
     * solution 1-2, entrust 1-3}}: today's check of one of the teacher's kids.
     */
    static JSONObject add(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        JSONObject m = c.data.getJSONObject("dayCheckMap");
        String classId = m.optString("classId");
        Store.Kid kid = c.store.kids.get(m.optString("kidId"));
        if (!t.classIds.contains(classId) || kid == null || !classId.equals(kid.classID)) {
            return Api.fail("-1", "not a kid of the teacher's class");
        }
        String checkType = checkType(m);
        diseaseType(c.store, m.optString("exceptionType"));
        if (!m.optString("solution").matches("[12]") || !m.optString("entrust").matches("[123]")) {
            return Api.fail("-1", "bad solution or entrust");
        }
        JSONObject check = new JSONObject().put("id", c.store.newId()).put("date", LocalDate.now().toString())
                .put("checkType", checkType).put("classId", classId)
                .put("className", c.store.classes.get(classId).className).put("kidId", kid.kidID)
                .put("kidName", kid.kidName).put("exceptionType", m.optString("exceptionType"))
                .put("exceptionDescription", m.optString("exceptionDescription"))
                .put("solution", m.optString("solution")).put("entrust", m.optString("entrust"))
                .put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        c.store.list("daycheck").add(check);
        return Api.ok();
    }

    /** The checks of the teacher's classes, oldest first; a seeded "daysAgo" becomes its date. */
    private static List<JSONObject> checks(Store s, Store.Teacher t) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject check : s.list("daycheck")) {
            if (!check.has("date")) {
                check.put("date", LocalDate.now().minusDays(check.getInt("daysAgo")).toString());
            }
            if (t.classIds.contains(check.getString("classId"))) {
                out.add(check);
            }
        }
        return out;
    }

    /** Whether the kid signed in that day (the kids' attendance of AttendanceHandlers). */
    private static boolean present(Store s, String kidId, String day) throws JSONException {
        for (JSONObject punch : AttendanceHandlers.punches(s)) {
            if (kidId.equals(punch.getString("kidID")) && day.equals(punch.getString("date"))
                    && "1".equals(punch.getString("state"))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject row(Store s, String kidId) throws JSONException {
        Store.Kid k = s.kids.get(kidId);
        return new JSONObject().put("photoUrl", s.url(k.kidPhoto)).put("kidName", k.kidName)
                .put("className", s.classes.get(k.classID).className);
    }

    private static JSONObject page(Api c, List<JSONObject> rows) throws JSONException {
        int page = c.data.optInt("pagenum", 0);
        int size = c.data.optInt("pagesize", 0);
        if (page < 1 || size < 1) {
            throw new JSONException("bad page");
        }
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i < rows.size() && i < page * size; i++) {
            data.put(rows.get(i));
        }
        return Api.ok().put("data", data);
    }

    private static LocalDate date(String text) throws JSONException {
        try {
            return LocalDate.parse(text);
        } catch (DateTimeParseException e) {
            throw new JSONException("bad date '" + text + "'");
        }
    }

    private static String checkType(JSONObject data) throws JSONException {
        String checkType = data.optString("checkType");
        if (!checkType.matches("[123]")) {
            throw new JSONException("bad checkType '" + checkType + "'");
        }
        return checkType;
    }

    private static JSONObject diseaseType(Store s, String id) throws JSONException {
        for (JSONObject type : s.list("diseasetype")) {
            if (type.getString("id").equals(id)) {
                return type;
            }
        }
        throw new JSONException("no disease type '" + id + "'");
    }
}
