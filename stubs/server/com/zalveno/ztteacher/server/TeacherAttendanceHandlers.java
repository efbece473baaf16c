// Part of the stand-in for the app's backend: the teacher's own attendance, leave and attendance card.
package com.zalveno.ztteacher.server;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's lists: "teacherpunch" ({userid, date or daysAgo, PunchTime, PunchState "1" in / "2" out,
 * AttendanceType "1" card / "2" by hand, PunchPhoto, PunchPic}), "teacherleave" ({leaveID, userid, leaveType,
 * leaveReason, startTime, endTime, leavedays, CreateTime, isAgree "0" waiting / "1" granted / "2" refused,
 * teacherName and isAgreetime of the reviewer}) and "teachercard" ({userid, cardno}).
 */
final class TeacherAttendanceHandlers {

    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    static void register(Map<String, Api.Handler> actions) {
        actions.put("get_attendance", TeacherAttendanceHandlers::attendance);
        actions.put("send_leave", TeacherAttendanceHandlers::sendLeave);
        actions.put("leave_result", TeacherAttendanceHandlers::leaveResult);
        actions.put("attendance_card", TeacherAttendanceHandlers::card);
        actions.put("attendance_bindcard", TeacherAttendanceHandlers::bindCard);
    }

    /**
     * DateSchoolRequest {date}: the punches of that day (data [{parentPhotoUrl, teachername, PunchTime, PunchState,
     * AttendanceType, PunchPhoto, PunchPic}]), the days of its month with punches (attendancedateList [{date}]) and
     * with granted leave (leavedateList [{date}]), their counts (attendanceDays, attendanceDaysforLeave), the past
     * weekdays of the month with neither (noattendanceDays), and the day of the first punch (leftDay).
     */
    static JSONObject attendance(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        // the screen keeps the day it showed when it steps months: a day past the month's end means its last day
        LocalDate day;
        try {
            String[] ymd = c.field("date").split("-");
            day = LocalDate.of(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), 1);
            day = day.withDayOfMonth(Math.max(1, Math.min(Integer.parseInt(ymd[2]), day.lengthOfMonth())));
        } catch (RuntimeException e) {
            return Api.fail("-1", "bad date");
        }
        JSONArray data = new JSONArray();
        TreeSet<LocalDate> punched = new TreeSet<>();
        String leftDay = LocalDate.now().toString();
        for (JSONObject punch : mine(c.store.list("teacherpunch"), t)) {
            LocalDate d = LocalDate.parse(dated(punch).getString("date"));
            leftDay = d.toString().compareTo(leftDay) < 0 ? d.toString() : leftDay;
            punched.add(d);
            if (d.equals(day)) {
                data.put(new JSONObject().put("parentPhotoUrl", c.store.url(t.photo)).put("teachername", t.name)
                        .put("PunchTime", d + " " + punch.getString("PunchTime"))
                        .put("PunchState", punch.getString("PunchState"))
                        .put("AttendanceType", punch.getString("AttendanceType"))
                        .put("PunchPhoto", c.store.url(punch.getString("PunchPhoto")))
                        .put("PunchPic", c.store.url(punch.optString("PunchPic"))));
            }
        }
        TreeSet<LocalDate> onLeave = new TreeSet<>();
        for (JSONObject leave : mine(c.store.list("teacherleave"), t)) {
            if ("1".equals(leave.getString("isAgree"))) {
                LocalDate end = LocalDateTime.parse(leave.getString("endTime"), MINUTE).toLocalDate();
                for (LocalDate d = LocalDateTime.parse(leave.getString("startTime"), MINUTE).toLocalDate();
                     !d.isAfter(end); d = d.plusDays(1)) {
                    onLeave.add(d);
                }
            }
        }
        JSONArray attended = new JSONArray(), left = new JSONArray();
        int absent = 0;
        for (LocalDate d = day.withDayOfMonth(1); d.getMonth() == day.getMonth(); d = d.plusDays(1)) {
            if (punched.contains(d)) {
                attended.put(new JSONObject().put("date", d.toString()));
            } else if (onLeave.contains(d)) {
                left.put(new JSONObject().put("date", d.toString()));
            } else if (d.isBefore(LocalDate.now()) && d.getDayOfWeek().getValue() <= DayOfWeek.FRIDAY.getValue()) {
                absent++;
            }
        }
        return Api.ok().put("leftDay", leftDay).put("data", data).put("attendancedateList", attended)
                .put("leavedateList", left).put("attendanceDays", "" + attended.length())
                .put("attendanceDaysforLeave", "" + left.length()).put("noattendanceDays", "" + absent);
    }

    /**
     * SubmitLeaveApplyRequest {leaveType 1-9, leaveReason (up to 100), beginTime, endTime (yyyy-MM-dd HH:mm)}:
     * {status, msg}; "LEAVE_EXISTS" when it overlaps a leave of the teacher's that is not refused.
     */
    static JSONObject sendLeave(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        LocalDateTime begin, end;
        try {
            begin = LocalDateTime.parse(c.field("beginTime"), MINUTE);
            end = LocalDateTime.parse(c.field("endTime"), MINUTE);
        } catch (DateTimeParseException e) {
            return Api.fail("-1", "bad time");
        }
        if (!end.isAfter(begin) || !c.field("leaveType").matches("[1-9]") || c.field("leaveReason").length() > 100) {
            return Api.fail("-1", "bad leave");
        }
        for (JSONObject leave : mine(c.store.list("teacherleave"), t)) {
            if (!"2".equals(leave.getString("isAgree"))
                    && begin.isBefore(LocalDateTime.parse(leave.getString("endTime"), MINUTE))
                    && end.isAfter(LocalDateTime.parse(leave.getString("startTime"), MINUTE))) {
                return Api.fail("1", "LEAVE_EXISTS");
            }
        }
        int days = 0;
        for (LocalDate d = begin.toLocalDate(); !d.isAfter(end.toLocalDate()); d = d.plusDays(1)) {
            days += d.getDayOfWeek().getValue() <= DayOfWeek.FRIDAY.getValue() ? 1 : 0;
        }
        c.store.list("teacherleave").add(new JSONObject().put("leaveID", c.store.newId()).put("userid", t.userid)
                .put("leaveType", c.field("leaveType")).put("leaveReason", c.field("leaveReason"))
                .put("startTime", c.field("beginTime")).put("endTime", c.field("endTime")).put("leavedays", "" + days)
                .put("CreateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())).put("isAgree", "0")
                .put("teacherName", "").put("isAgreetime", ""));
        return Api.ok().put("msg", "ok");
    }

    /** SchoolPagedRequest {pagenum, pagesize}: the teacher's leaves, newest first: {data [{leaveType, leavedays, startTime, endTime, CreateTime, isAgree, teacherName, isAgreetime}]}. */
    static JSONObject leaveResult(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        int page = c.data.optInt("pagenum", 0);
        int size = c.data.optInt("pagesize", 0);
        if (page < 1 || size < 1) {
            return Api.fail("-1", "bad page");
        }
        List<JSONObject> leaves = mine(c.store.list("teacherleave"), t);
        JSONArray data = new JSONArray();
        for (int i = leaves.size() - 1 - (page - 1) * size; i >= 0 && i > leaves.size() - 1 - page * size; i--) {
            JSONObject leave = leaves.get(i);
            JSONObject row = new JSONObject();
            for (String key : new String[]{"leaveType", "leavedays", "startTime", "endTime", "CreateTime", "isAgree",
                    "teacherName", "isAgreetime"}) {
                row.put(key, leave.getString(key));
            }
            data.put(row);
        }
        return Api.ok().put("data", data);
    }

    /** SchoolRequest: {status "0", cardno} ("" when the teacher has no card). */
    static JSONObject card(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        List<JSONObject> cards = mine(c.store.list("teachercard"), t);
        return Api.ok().put("cardno", cards.isEmpty() ? "" : cards.get(0).getString("cardno"));
    }

    /** BindCardRequest {cardno}: "0" bound (the teacher's old card no longer counts), "2" another teacher's card, "1" not a card number. */
    static JSONObject bindCard(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        String cardno = c.field("cardno");
        if (!cardno.matches("[0-9]{10}")) {
            return Api.fail("1", "bad card number");
        }
        List<JSONObject> cards = c.store.list("teachercard");
        for (JSONObject card : cards) {
            if (cardno.equals(card.getString("cardno")) && !t.userid.equals(card.getString("userid"))) {
                return Api.fail("2", "card taken");
            }
        }
        cards.removeAll(mine(cards, t));
        cards.add(new JSONObject().put("userid", t.userid).put("cardno", cardno));
        return Api.ok();
    }

    private static List<JSONObject> mine(List<JSONObject> items, Store.Teacher t) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject item : items) {
            if (t.userid.equals(item.optString("userid"))) {
                out.add(item);
            }
        }
        return out;
    }

    /** A seeded item's "daysAgo" becomes its date. */
    private static JSONObject dated(JSONObject item) throws JSONException {
        if (item.has("daysAgo")) {
            item.put("date", LocalDate.now().minusDays(item.getInt("daysAgo")).toString()).remove("daysAgo");
        }
        return item;
    }
}
