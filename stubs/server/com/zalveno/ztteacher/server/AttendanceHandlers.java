// Part of the stand-in for the app's backend: kids' attendance (sign-in and sign-out punches, late sign-in, proxy pick-up),
// kids' leave and its review, the monthly reports.
package com.zalveno.ztteacher.server;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Punches live in the store's list "punch": {kidID, date, time, state ("1" in, "2" out), type ("1" card, "2" by a teacher,
 * "3" picked up by another family member), photo, pic (the card reader's face photo), byName, byPhoto, waitsend}.
 * Kids' leave lives in "kidleave": {leaveID, kidID, leaveType ("1" personal, "2" sick), startTime, endTime, leavedays,
 * CreateTime, NickName, familyName, isAgree ("0" pending, "1" approved, "2" refused), isAgreetime, teacherName,
 * teacherHelpLeave ("1" filed by a teacher)}. Seed items give days as offsets from today ("day", "startDay", "endDay",
 * "createDay") and the parent or teacher by id; they are settled into dates and names on first use.
 */
final class AttendanceHandlers {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    static void register(Map<String, Api.Handler> actions) {
        actions.put("get_kidattendanceall", AttendanceHandlers::schoolDay);
        actions.put("get_kidattendanceinList", AttendanceHandlers::signInList);
        actions.put("get_kidattendanceoutList", AttendanceHandlers::signOutList);
        actions.put("send_leaveforkids", AttendanceHandlers::leaveForKids);
        actions.put("confirm_attendances", AttendanceHandlers::confirm);
        actions.put("confirm_attendancesundo", AttendanceHandlers::undo);
        actions.put("send_waitsend", AttendanceHandlers::pickUp);
        actions.put("send_leavecheck", AttendanceHandlers::leaveCheck);
        actions.put("get_leave", AttendanceHandlers::leaveRequests);
        actions.put("get_kidmonthreport", AttendanceHandlers::monthReport);
        actions.put("get_kidattendance", AttendanceHandlers::kidMonth);
    }

    /**
     * DatePagedRequest {date, pagenum, pagesize}: the whole school's day: {leftDay, leavecountno (pending leave requests
     * of the teacher's classes), attendanceclasslist [{classname, allkidcount, inkidcount, kql}] for every class,
     * attendanceList [{kidPhotoUrl, kidName, PunchTime, PunchState, AttendanceType, PunchPhoto, PunchPic}] newest first}.
     */
    static JSONObject schoolDay(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        String date = date(c);
        int page = c.data.optInt("pagenum", 0);
        int size = c.data.optInt("pagesize", 0);
        if (date == null || page < 1 || size < 1) {
            return Api.fail("-1", "bad date or page");
        }
        JSONArray classes = new JSONArray();
        for (Store.SchoolClass sc : c.store.classes.values()) {
            int in = arrived(c.store, sc.kidIds, date).size();
            int all = sc.kidIds.size();
            classes.put(new JSONObject().put("classname", sc.className).put("allkidcount", String.valueOf(all))
                    .put("inkidcount", String.valueOf(in)).put("kql", percent(in, all)));
        }
        List<JSONObject> day = new ArrayList<>();
        for (JSONObject p : punches(c.store)) {
            if (date.equals(p.getString("date"))) {
                day.add(p);
            }
        }
        day.sort(Comparator.comparing((JSONObject p) -> p.optString("time")).reversed());
        JSONArray feed = new JSONArray();
        for (int i = (page - 1) * size; i < day.size() && i < page * size; i++) {
            JSONObject p = day.get(i);
            Store.Kid k = c.store.kids.get(p.getString("kidID"));
            feed.put(new JSONObject().put("kidPhotoUrl", c.store.url(k.kidPhoto)).put("kidName", k.kidName)
                    .put("PunchTime", p.getString("time")).put("PunchState", p.getString("state"))
                    .put("AttendanceType", p.getString("type")).put("PunchPhoto", p.optString("photo"))
                    .put("PunchPic", p.optString("pic")));
        }
        return Api.ok().put("leftDay", leftDay(c.store)).put("leavecountno", String.valueOf(pending(c.store, t)))
                .put("attendanceclasslist", classes).put("attendanceList", feed);
    }

    /**
     * ClassDailyRequest {classid ("0" = all the teacher's classes), date}: a class's sign-in: {leftDay, allkidcount, weidaokidcount, inkidcount,
     * leavekidcount, leavecountno, AttendanceKidListByMonthyes (arrived), AttendanceKidListByMonthno (neither arrived nor
     * on leave), LeaveListByMonthyes (the leave that covers the day)}.
     */
    static JSONObject signInList(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        List<String> kids = classKids(c, t);
        String date = date(c);
        if (kids == null || date == null) {
            return Api.fail("-1", "not the teacher's class or bad date");
        }
        Set<String> in = arrived(c.store, kids, date);
        JSONArray yes = new JSONArray();
        JSONArray no = new JSONArray();
        for (String kidId : kids) {
            if (in.contains(kidId)) {
                yes.put(kidItem(c.store, kidId, date));
            } else if (onLeave(c.store, kidId, date) == null) {
                no.put(kidItem(c.store, kidId, date));
            }
        }
        JSONArray leave = leaveRows(c.store, kids, date);
        return Api.ok().put("leftDay", leftDay(c.store)).put("allkidcount", String.valueOf(kids.size()))
                .put("weidaokidcount", String.valueOf(no.length())).put("inkidcount", String.valueOf(yes.length()))
                .put("leavekidcount", String.valueOf(leave.length())).put("leavecountno", String.valueOf(pending(c.store, t)))
                .put("AttendanceKidListByMonthyes", yes).put("AttendanceKidListByMonthno", no).put("LeaveListByMonthyes", leave);
    }

    /**
     * ClassDateRequest {classid, date}: a class's sign-out: {leftDay, allkidCount (kids who arrived), nooutkidCount,
     * outkidCount, leavekidcount, AttendanceKidListByMonthyes (signed out), AttendanceKidListByMonthno (arrived, not signed
     * out), LeaveListByMonthyes}.
     */
    static JSONObject signOutList(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        List<String> kids = classKids(c, t);
        String date = date(c);
        if (kids == null || date == null) {
            return Api.fail("-1", "not the teacher's class or bad date");
        }
        Set<String> in = arrived(c.store, kids, date);
        JSONArray yes = new JSONArray();
        JSONArray no = new JSONArray();
        for (String kidId : in) {
            (punch(c.store, kidId, date, "2") != null ? yes : no).put(kidItem(c.store, kidId, date));
        }
        JSONArray leave = leaveRows(c.store, kids, date);
        return Api.ok().put("leftDay", leftDay(c.store)).put("allkidCount", String.valueOf(in.size()))
                .put("nooutkidCount", String.valueOf(no.length())).put("outkidCount", String.valueOf(yes.length()))
                .put("leavekidcount", String.valueOf(leave.length()))
                .put("AttendanceKidListByMonthyes", yes).put("AttendanceKidListByMonthno", no).put("LeaveListByMonthyes", leave);
    }

    /** RequestKidLeaveRequest {kididstr "12,15", leaveType 1 (personal) or 2 (sick)}: a day's leave, filed by the teacher, for kids with none today. */
    static JSONObject leaveForKids(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        List<String> kids = ownKids(c, t);
        String type = c.field("leaveType");
        if (kids == null || !("1".equals(type) || "2".equals(type))) {
            return Api.fail("-1", "bad kids or leave type");
        }
        String today = LocalDate.now().toString();
        for (String kidId : kids) {
            if (onLeave(c.store, kidId, today) != null) {
                return Api.fail("-1", "LEAVE_EXISTS");
            }
        }
        String now = LocalDateTime.now().format(TIME);
        for (String kidId : kids) {
            c.store.list("kidleave").add(new JSONObject().put("leaveID", c.store.newId()).put("kidID", kidId)
                    .put("leaveType", type).put("startTime", today).put("endTime", today).put("leavedays", "1")
                    .put("CreateTime", now).put("NickName", "").put("familyName", "").put("isAgree", "1")
                    .put("isAgreetime", now).put("teacherName", t.name).put("teacherHelpLeave", "1"));
        }
        return Api.ok();
    }

    /**
     * SubmitPunchCardRequest {kididstr, status "1" (sign in) or "2" (sign out), leaveType "0" or "1" (a kid on leave),
     * punchphotoid, punchphoto}: today's punches by the teacher with the photo. A kid signs in once and signs out once,
     * after signing in.
     */
    static JSONObject confirm(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        List<String> kids = ownKids(c, t);
        String state = c.field("status");
        String photo = c.field("punchphoto");
        if (kids == null || !("1".equals(state) || "2".equals(state)) || !c.field("leaveType").matches("[01]")
                || photo.isEmpty()) {
            return Api.fail("-1", "bad kids, status or photo");
        }
        String today = LocalDate.now().toString();
        for (String kidId : kids) {
            boolean in = punch(c.store, kidId, today, "1") != null;
            if ("1".equals(state) ? in : !in || punch(c.store, kidId, today, "2") != null) {
                return Api.fail("-1", "1".equals(state) ? "already signed in" : "not signed in or already signed out");
            }
        }
        for (String kidId : kids) {
            c.store.list("punch").add(newPunch(kidId, state, "2", photo, t.name, c.store.url(t.photo)));
            PushHandlers.punch(c.store, kidId, state);
        }
        return Api.ok();
    }

    /** UpdateKidStatusRequest {kididstr, status "1" or "2"}: takes back today's sign-in (of kids not signed out) or sign-out. */
    static JSONObject undo(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        List<String> kids = ownKids(c, t);
        String state = c.field("status");
        if (kids == null || !("1".equals(state) || "2".equals(state))) {
            return Api.fail("-1", "bad kids or status");
        }
        String today = LocalDate.now().toString();
        for (String kidId : kids) {
            if (punch(c.store, kidId, today, state) == null || "1".equals(state) && punch(c.store, kidId, today, "2") != null) {
                return Api.fail("-1", "nothing to take back");
            }
        }
        for (String kidId : kids) {
            c.store.list("punch").remove(punch(c.store, kidId, today, state));
        }
        return Api.ok();
    }

    /**
     * PunchCardRequest {kidid, familyidStr, punchphoto}: another family member picks up a kid who is in: the kid is signed
     * out with the photo and the pick-up waits for the parents ("iswaitsend" "0").
     */
    static JSONObject pickUp(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        Store.Kid k = c.store.kids.get(c.field("kidid"));
        String today = LocalDate.now().toString();
        if (k == null || !t.classIds.contains(k.classID) || c.field("punchphoto").isEmpty()) {
            return Api.fail("-1", "bad kid or photo");
        }
        Store.Parent who = null;
        for (Store.Parent p : k.parents) {
            if (p.parentID.equals(c.field("familyidStr"))) {
                who = p;
            }
        }
        if (who == null || punch(c.store, k.kidID, today, "1") == null || punch(c.store, k.kidID, today, "2") != null) {
            return Api.fail("-1", "not the kid's family or the kid is not in");
        }
        c.store.list("punch").add(newPunch(k.kidID, "2", "3", c.field("punchphoto"), who.name, c.store.url(who.photo))
                .put("waitsend", "0"));
        PushHandlers.punch(c.store, k.kidID, "2");
        return Api.ok();
    }

    /** AgreeContentRequest {isagree "1" or "2", contentid (leaveID)}: reviews a pending leave: {isAgreetime}. */
    static JSONObject leaveCheck(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        String agree = c.field("isagree");
        JSONObject leave = null;
        for (JSONObject l : leaves(c.store)) {
            if (l.getString("leaveID").equals(c.field("contentid"))) {
                leave = l;
            }
        }
        if (leave == null || !t.classIds.contains(c.store.kids.get(leave.getString("kidID")).classID)
                || !"0".equals(leave.getString("isAgree")) || !("1".equals(agree) || "2".equals(agree))) {
            return Api.fail("-1", "no pending leave of the teacher's kids");
        }
        String now = LocalDateTime.now().format(TIME);
        leave.put("isAgree", agree).put("isAgreetime", now).put("teacherName", t.name);
        return Api.ok().put("isAgreetime", now);
    }

    /** UserPagedRequest {pagenum, pagesize}: the parents' leave requests for the teacher's kids, newest first. */
    static JSONObject leaveRequests(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        int page = c.data.optInt("pagenum", 0);
        int size = c.data.optInt("pagesize", 0);
        if (page < 1 || size < 1) {
            return Api.fail("-1", "bad page");
        }
        List<JSONObject> asked = new ArrayList<>();
        for (JSONObject l : leaves(c.store)) {
            if (!"1".equals(l.getString("teacherHelpLeave")) && t.classIds.contains(c.store.kids.get(l.getString("kidID")).classID)) {
                asked.add(l);
            }
        }
        asked.sort(Comparator.comparing((JSONObject l) -> l.optString("CreateTime")).reversed());
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i < asked.size() && i < page * size; i++) {
            JSONObject row = leaveRow(c.store, asked.get(i), null);
            row.remove("userID");
            row.remove("isin");
            row.remove("teacherHelpLeave");
            data.put(row);
        }
        return Api.ok().put("data", data);
    }

    /** MonthlyRequest {classid, year, month}: per kid {name, attendanceDays, attendanceDaysforLeave, kql}. */
    static JSONObject monthReport(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        List<String> kids = classKids(c, t);
        int year = c.data.optInt("year", 0);
        int month = c.data.optInt("month", 0);
        if (kids == null || year < 2000 || month < 1 || month > 12) {
            return Api.fail("-1", "not the teacher's class or bad month");
        }
        String prefix = String.format("%04d-%02d-", year, month);
        Set<String> open = openDays(c.store, prefix);
        JSONArray data = new JSONArray();
        for (String kidId : kids) {
            Set<String> in = days(c.store, kidId, prefix);
            data.put(new JSONObject().put("name", c.store.kids.get(kidId).kidName)
                    .put("attendanceDays", String.valueOf(in.size()))
                    .put("attendanceDaysforLeave", String.valueOf(leaveDays(c.store, kidId, year, month).size()))
                    .put("kql", percent(in.size(), open.size())));
        }
        return Api.ok().put("leftDay", leftDay(c.store)).put("data", data);
    }

    /**
     * KidDateRequest2 {kidid, date}: the kid's month of that date: {leftDay, attendanceDays, attendanceDaysforLeave,
     * noattendanceDays (school days with neither), attendanceDaysforWaitsend (days picked up by others), data (the day's
     * punches [{parentPhotoUrl, parentname, PunchTime, PunchState, AttendanceType, PunchPhoto, PunchPic}]),
     * attendancedateList [{date}], leavedateList [{date}]}.
     */
    static JSONObject kidMonth(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        Store.Kid k = c.store.kids.get(c.field("kidid"));
        String date = date(c);
        if (k == null || !t.classIds.contains(k.classID) || date == null) {
            return Api.fail("-1", "not the teacher's kid or bad date");
        }
        LocalDate d = LocalDate.parse(date);
        String prefix = date.substring(0, 8);
        Set<String> in = days(c.store, k.kidID, prefix);
        Set<String> leave = leaveDays(c.store, k.kidID, d.getYear(), d.getMonthValue());
        int absent = 0;
        for (String day : openDays(c.store, prefix)) {
            absent += in.contains(day) || leave.contains(day) ? 0 : 1;
        }
        Set<String> pickedUp = new LinkedHashSet<>();
        JSONArray data = new JSONArray();
        for (JSONObject p : punches(c.store)) {
            if (p.getString("kidID").equals(k.kidID) && p.getString("date").startsWith(prefix) && "3".equals(p.getString("type"))) {
                pickedUp.add(p.getString("date"));
            }
            if (p.getString("kidID").equals(k.kidID) && p.getString("date").equals(date)) {
                data.put(new JSONObject().put("parentPhotoUrl", p.optString("byPhoto")).put("parentname", p.optString("byName"))
                        .put("PunchTime", p.getString("time")).put("PunchState", p.getString("state"))
                        .put("AttendanceType", p.getString("type")).put("PunchPhoto", p.optString("photo"))
                        .put("PunchPic", p.optString("pic")));
            }
        }
        return Api.ok().put("leftDay", leftDay(c.store)).put("attendanceDays", String.valueOf(in.size()))
                .put("attendanceDaysforLeave", String.valueOf(leave.size())).put("noattendanceDays", String.valueOf(absent))
                .put("attendanceDaysforWaitsend", String.valueOf(pickedUp.size())).put("data", data)
                .put("attendancedateList", dateList(in)).put("leavedateList", dateList(leave));
    }

    // ---- the store's punches and leave ----

    /** The punches, seed items settled into dates and names. */
    static List<JSONObject> punches(Store s) throws JSONException {
        for (JSONObject p : s.list("punch")) {
            if (p.has("day")) {
                p.put("date", LocalDate.now().plusDays(p.getInt("day")).toString());
                Store.Parent by = parent(s, p.getString("kidID"), p.optString("parentID"));
                p.put("byName", by.name).put("byPhoto", s.url(by.photo));
                p.remove("day");
                p.remove("parentID");
                p.put("photo", s.url(p.optString("photo"))).put("pic", s.url(p.optString("pic")));
            }
        }
        return s.list("punch");
    }

    /** The kids' leave, seed items settled into dates and names. */
    static List<JSONObject> leaves(Store s) throws JSONException {
        for (JSONObject l : s.list("kidleave")) {
            if (l.has("startDay")) {
                LocalDate today = LocalDate.now();
                LocalDate start = today.plusDays(l.getInt("startDay"));
                LocalDate end = today.plusDays(l.getInt("endDay"));
                Store.Parent by = parent(s, l.getString("kidID"), l.getString("parentID"));
                l.put("startTime", start.toString()).put("endTime", end.toString())
                        .put("leavedays", String.valueOf(end.toEpochDay() - start.toEpochDay() + 1))
                        .put("CreateTime", today.plusDays(l.getInt("createDay")) + " " + l.getString("createTime"))
                        .put("NickName", by.relationship).put("familyName", by.name);
                Store.Teacher approver = s.teacherById(l.optString("approverID"));
                l.put("teacherName", approver == null ? "" : approver.name)
                        .put("isAgreetime", approver == null ? "" : today.plusDays(l.getInt("createDay")) + " " + l.getString("approveTime"));
                for (String key : new String[]{"startDay", "endDay", "createDay", "createTime", "parentID", "approverID", "approveTime"}) {
                    l.remove(key);
                }
            }
        }
        return s.list("kidleave");
    }

    private static Store.Parent parent(Store s, String kidId, String parentId) {
        for (Store.Parent p : s.kids.get(kidId).parents) {
            if (p.parentID.equals(parentId)) {
                return p;
            }
        }
        throw new IllegalStateException("seed: kid " + kidId + " has no parent " + parentId);
    }

    private static JSONObject newPunch(String kidId, String state, String type, String photo, String byName, String byPhoto)
            throws JSONException {
        return new JSONObject().put("kidID", kidId).put("date", LocalDate.now().toString())
                .put("time", LocalDateTime.now().format(TIME).substring(11)).put("state", state).put("type", type)
                .put("photo", photo).put("pic", "").put("byName", byName).put("byPhoto", byPhoto);
    }

    /** The kid's punch of that state on that day, or null. */
    private static JSONObject punch(Store s, String kidId, String date, String state) throws JSONException {
        for (JSONObject p : punches(s)) {
            if (p.getString("kidID").equals(kidId) && p.getString("date").equals(date) && p.getString("state").equals(state)) {
                return p;
            }
        }
        return null;
    }

    private static Set<String> arrived(Store s, List<String> kids, String date) throws JSONException {
        Set<String> in = new LinkedHashSet<>();
        for (String kidId : kids) {
            if (punch(s, kidId, date, "1") != null) {
                in.add(kidId);
            }
        }
        return in;
    }

    /** The days of a month (prefix "yyyy-MM-") the kid signed in. */
    private static Set<String> days(Store s, String kidId, String prefix) throws JSONException {
        Set<String> in = new java.util.TreeSet<>();
        for (JSONObject p : punches(s)) {
            if (p.getString("kidID").equals(kidId) && p.getString("date").startsWith(prefix) && "1".equals(p.getString("state"))) {
                in.add(p.getString("date"));
            }
        }
        return in;
    }

    /** The days of a month the school was open: some kid signed in. */
    private static Set<String> openDays(Store s, String prefix) throws JSONException {
        Set<String> open = new java.util.TreeSet<>();
        for (JSONObject p : punches(s)) {
            if (p.getString("date").startsWith(prefix) && "1".equals(p.getString("state"))) {
                open.add(p.getString("date"));
            }
        }
        return open;
    }

    /** The kid's leave (not refused) that covers the day, or null. */
    private static JSONObject onLeave(Store s, String kidId, String date) throws JSONException {
        for (JSONObject l : leaves(s)) {
            if (l.getString("kidID").equals(kidId) && !"2".equals(l.getString("isAgree"))
                    && l.getString("startTime").compareTo(date) <= 0 && date.compareTo(l.getString("endTime")) <= 0) {
                return l;
            }
        }
        return null;
    }

    private static Set<String> leaveDays(Store s, String kidId, int year, int month) throws JSONException {
        Set<String> out = new java.util.TreeSet<>();
        LocalDate day = LocalDate.of(year, month, 1);
        for (; day.getMonthValue() == month; day = day.plusDays(1)) {
            if (onLeave(s, kidId, day.toString()) != null) {
                out.add(day.toString());
            }
        }
        return out;
    }

    /** Pending leave requests of the teacher's kids. */
    private static int pending(Store s, Store.Teacher t) throws JSONException {
        int n = 0;
        for (JSONObject l : leaves(s)) {
            n += "0".equals(l.getString("isAgree")) && t.classIds.contains(s.kids.get(l.getString("kidID")).classID) ? 1 : 0;
        }
        return n;
    }

    /** The first day with a punch: the lists go back no further. */
    private static String leftDay(Store s) throws JSONException {
        String first = LocalDate.now().toString();
        for (JSONObject p : punches(s)) {
            first = p.getString("date").compareTo(first) < 0 ? p.getString("date") : first;
        }
        return first;
    }

    /** A kid as the day's grids read it: {UserID, Name, PhotoUrl, iswaitsend, relationshipList [{familyID, name, mobile, PhotoUrl}]}. */
    private static JSONObject kidItem(Store s, String kidId, String date) throws JSONException {
        Store.Kid k = s.kids.get(kidId);
        JSONArray family = new JSONArray();
        for (Store.Parent p : k.parents) {
            family.put(new JSONObject().put("familyID", p.parentID).put("name", p.name).put("mobile", p.mobile)
                    .put("PhotoUrl", s.url(p.photo)));
        }
        JSONObject out = punch(s, kidId, date, "2");
        return new JSONObject().put("UserID", k.kidID).put("Name", k.kidName).put("PhotoUrl", s.url(k.kidPhoto))
                .put("iswaitsend", out == null ? "" : out.optString("waitsend")).put("relationshipList", family);
    }

    /** The class's leave that covers the day, as the leave tabs read it. */
    private static JSONArray leaveRows(Store s, List<String> kids, String date) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject l : leaves(s)) {
            if (kids.contains(l.getString("kidID")) && l.getString("startTime").compareTo(date) <= 0
                    && date.compareTo(l.getString("endTime")) <= 0) {
                rows.put(leaveRow(s, l, date));
            }
        }
        return rows;
    }

    /** A leave with the kid's name, photo and id, and "isin" ("1" when the kid signed in on the day). */
    private static JSONObject leaveRow(Store s, JSONObject l, String date) throws JSONException {
        Store.Kid k = s.kids.get(l.getString("kidID"));
        JSONObject row = new JSONObject(l.toString());
        row.remove("kidID");
        return row.put("kidName", k.kidName).put("PhotoUrl", s.url(k.kidPhoto)).put("userID", k.kidID)
                .put("isin", date != null && punch(s, k.kidID, date, "1") != null ? "1" : "0");
    }

    // ---- what the app sends ----

    /** The kids of classid, one of the teacher's classes or "0" for all of them; null for another class. */
    private static List<String> classKids(Api c, Store.Teacher t) {
        List<Store.SchoolClass> classes = c.store.classesFor(t, c.field("classid"));
        List<String> kids = new ArrayList<>();
        for (int i = 0; classes != null && i < classes.size(); i++) {
            kids.addAll(classes.get(i).kidIds);
        }
        return classes == null ? null : kids;
    }

    /** kididstr's kids when each is in one of the teacher's classes; null otherwise. */
    private static List<String> ownKids(Api c, Store.Teacher t) {
        List<String> kids = new ArrayList<>();
        for (String id : c.field("kididstr").split(",")) {
            Store.Kid k = c.store.kids.get(id.trim());
            if (k == null || !t.classIds.contains(k.classID)) {
                return null;
            }
            kids.add(k.kidID);
        }
        return kids;
    }

    /**
     * The request's date, no later than today; null otherwise. Paging months keeps the chosen day, so a day past the
     * month's end ("2024-02-31") means its last day.
     */
    private static String date(Api c) {
        String[] ymd = c.field("date").split("-");
        try {
            LocalDate first = LocalDate.of(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), 1);
            LocalDate d = first.withDayOfMonth(Math.min(Integer.parseInt(ymd[2]), first.lengthOfMonth()));
            return d.isAfter(LocalDate.now()) || ymd.length != 3 ? null : d.toString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String percent(int part, int whole) {
        return whole == 0 ? "0%" : Math.round(100.0 * part / whole) + "%";
    }

    private static JSONArray dateList(Set<String> dates) throws JSONException {
        JSONArray out = new JSONArray();
        for (String d : dates) {
            out.put(new JSONObject().put("date", d));
        }
        return out;
    }
}
