// Part of the stand-in for the app's backend: the classes' weekly work plans and the kids' files.
package com.zalveno.ztteacher.server;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Work plans are kept in the store's list "weekplans" ({classID, year, weekOrder, type, PosterID, data: the 7
 * days}); the kids' file fields that the class roster lacks in "kidfiles" ({kidID, nation, IsHalalFood, address}),
 * the nation names (code = position + 1) in "nations".
 */
final class PlanHandlers {

    static void register(Map<String, Api.Handler> actions) {
        actions.put("get_studentbook", PlanHandlers::getStudentbook);
        actions.put("send_studentbook", PlanHandlers::sendStudentbook);
        actions.put("get_kidInfolist", PlanHandlers::getKidInfoList);
        actions.put("modify_kid_info", PlanHandlers::modifyKidInfo);
    }

    /**
     * GetWeekOrderRequest {userid, classid, weekOrder, year}: the class's plan for that week, {status "0", type (1 text,
     * 2 picture), leftDay (the Monday of the class's earliest plan; today without plans), studentbookaddrole,
     * data [7 x {date, week, mdata}]}; a week without a plan is status "-1", msg "NOT_EXISTS" with 7 empty days.
     */
    static JSONObject getStudentbook(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        String classid = c.field("classid");
        int year = c.data.optInt("year"), week = c.data.optInt("weekOrder");
        if (!t.classIds.contains(classid) || week < 1 || week > 53) {
            return Api.fail("-1", "bad class or week");
        }
        LocalDate left = null;
        JSONObject plan = null;
        for (JSONObject p : c.store.list("weekplans")) {
            if (classid.equals(p.getString("classID"))) {
                LocalDate monday = monday(p.getInt("year"), p.getInt("weekOrder"));
                left = left == null || monday.isBefore(left) ? monday : left;
                if (p.getInt("year") == year && p.getInt("weekOrder") == week) {
                    plan = p;
                }
            }
        }
        JSONObject answer = plan == null ? Api.fail("-1", "NOT_EXISTS").put("type", 1).put("data", days(year, week))
                : Api.ok().put("type", plan.getInt("type")).put("data", plan.getJSONArray("data"));
        JSONObject roles = t.modules.get("studentbook");
        return answer.put("leftDay", (left == null ? LocalDate.now() : left).toString())
                .put("studentbookaddrole", roles == null ? 0 : roles.optInt("addrole"));
    }

    /**
     * SchoolBookScheduleRequest / WeekScheduleRequest {userid, classid, studentbookType, weekOrder, year, data}: the
     * week's plan, replacing the one before. Type 1 sends the 7 days {date, week, mdata [{ampm "am"|"pm",
     * schoolbook_list [{schoolbookname}]}]}; type 2 one day whose mdata [{sType, attachmentID, attachmentUrl}] names an
     * uploaded picture. Needs the studentbook add role.
     */
    static JSONObject sendStudentbook(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        String classid = c.field("classid");
        int type = c.data.optInt("studentbookType"), year = c.data.optInt("year"), week = c.data.optInt("weekOrder");
        JSONObject roles = t.modules.get("studentbook");
        if (roles == null || !"1".equals(roles.optString("addrole"))) {
            return Api.fail("-1", "no add role");
        }
        JSONArray sent = c.data.optJSONArray("data");
        if (!t.classIds.contains(classid) || week < 1 || week > 53 || sent == null || sent.length() == 0) {
            return Api.fail("-1", "bad class, week or data");
        }
        JSONArray data;
        if (type == 1) {
            if (sent.length() != 7) {
                return Api.fail("-1", "not 7 days");
            }
            for (int i = 0; i < 7; i++) {
                JSONArray mdata = sent.getJSONObject(i).getJSONArray("mdata");
                for (int j = 0; j < mdata.length(); j++) {
                    String ampm = mdata.getJSONObject(j).getString("ampm");
                    mdata.getJSONObject(j).getJSONArray("schoolbook_list");
                    if (!"am".equals(ampm) && !"pm".equals(ampm)) {
                        return Api.fail("-1", "bad ampm");
                    }
                }
            }
            data = sent;
        } else if (type == 2) {
            JSONObject picture = sent.getJSONObject(0).getJSONArray("mdata").getJSONObject(0);
            if (!uploaded(c.store, picture.optString("attachmentUrl"))) {
                return Api.fail("-1", "no uploaded picture");
            }
            data = days(year, week);
            data.getJSONObject(0).getJSONArray("mdata").put(picture);
        } else {
            return Api.fail("-1", "bad studentbookType");
        }
        List<JSONObject> plans = c.store.list("weekplans");
        plans.removeIf(p -> classid.equals(p.optString("classID")) && p.optInt("year") == year && p.optInt("weekOrder") == week);
        plans.add(new JSONObject().put("classID", classid).put("year", year).put("weekOrder", week).put("type", type)
                .put("PosterID", t.userid).put("data", data));
        return Api.ok();
    }

    /**
     * ClassInfoRequest {userid, classid ("0" = all the teacher's classes)}, posted at the site root: {status "0",
     * kidlist [{UserID, Name, PhotoUrl, Brithday, ageStr, Sex, National, IsHalalFood, address, ClassName, SchoolName,
     * relationshipList [{name, nickName, mobile, photoUrl, isMainContact (1 for the first guardian, else 0)}]}]}.
     */
    static JSONObject getKidInfoList(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        List<Store.SchoolClass> classes = c.store.classesFor(t, c.field("classid"));
        if (classes == null) {
            return Api.fail("-1", "not the teacher's class");
        }
        JSONArray kidlist = new JSONArray();
        for (Store.SchoolClass sc : classes) {
            for (String kidId : sc.kidIds) {
                Store.Kid k = c.store.kids.get(kidId);
                JSONObject file = kidFile(c.store, kidId);
                JSONArray relations = new JSONArray();
                for (Store.Parent p : k.parents) {
                    relations.put(new JSONObject().put("name", p.name).put("nickName", p.relationship).put("mobile", p.mobile)
                            .put("photoUrl", c.store.url(p.photo)).put("isMainContact", relations.length() == 0 ? 1 : 0));
                }
                Period age = Period.between(LocalDate.parse(k.birthday), LocalDate.now());
                kidlist.put(new JSONObject()
                        .put("UserID", k.kidID)
                        .put("Name", k.kidName)
                        .put("PhotoUrl", c.store.url(k.kidPhoto))
                        .put("Brithday", k.birthday)
                        .put("ageStr", age.getYears() + "岁" + age.getMonths() + "个月")
                        .put("Sex", k.sex)
                        .put("National", nations(c.store).getString(file.getInt("nation") - 1))
                        .put("IsHalalFood", file.getString("IsHalalFood"))
                        .put("address", file.getString("address"))
                        .put("ClassName", sc.className)
                        .put("SchoolName", c.store.schoolName)
                        .put("relationshipList", relations));
            }
        }
        return Api.ok().put("kidlist", kidlist);
    }

    /**
     * KidInfoUpdateRequest {userid, kidid, update {kidname (1 to 10 characters), nation (1 to 56), sex (0|1), brithday
     * (yyyy-MM-dd, not in the future), isHalalFood (0|1), headicon (an uploaded file; optional)}}: a kid of the
     * teacher's classes; needs the archives update role.
     */
    static JSONObject modifyKidInfo(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        Store.Kid k = c.store.kids.get(c.field("kidid"));
        JSONObject roles = t.modules.get("archives");
        if (k == null || !t.classIds.contains(k.classID) || roles == null || !"1".equals(roles.optString("updaterole"))) {
            return Api.fail("-1", "not the teacher's kid or no update role");
        }
        JSONObject u = c.data.optJSONObject("update");
        String name = u == null ? "" : u.optString("kidname").trim();
        int nation = u == null ? 0 : u.optInt("nation"), sex = u == null ? -1 : u.optInt("sex", -1);
        int halal = u == null ? -1 : u.optInt("isHalalFood", -1);
        String head = u == null ? "" : u.optString("headicon");
        LocalDate birthday;
        try {
            birthday = LocalDate.parse(u == null ? "" : u.optString("brithday"));
        } catch (DateTimeParseException e) {
            return Api.fail("-1", "bad brithday");
        }
        int nations = nations(c.store).length();
        if (name.isEmpty() || name.length() > 10 || nation < 1 || nation > nations || sex < 0 || sex > 1 || halal < 0
                || halal > 1 || birthday.isAfter(LocalDate.now()) || (!head.isEmpty() && !uploaded(c.store, head))) {
            return Api.fail("-1", "bad update");
        }
        k.kidName = name;
        k.sex = String.valueOf(sex);
        k.birthday = birthday.toString();
        k.kidPhoto = head.isEmpty() ? k.kidPhoto : head;
        kidFile(c.store, k.kidID).put("nation", nation).put("IsHalalFood", String.valueOf(halal));
        return Api.ok();
    }

    /** The kid's entry in "kidfiles" (made with defaults, nation 1, when the seed has none). */
    private static JSONObject kidFile(Store s, String kidId) throws JSONException {
        for (JSONObject f : s.list("kidfiles")) {
            if (kidId.equals(f.optString("kidID"))) {
                return f;
            }
        }
        JSONObject f = new JSONObject().put("kidID", kidId).put("nation", 1).put("IsHalalFood", "0").put("address", "");
        s.list("kidfiles").add(f);
        return f;
    }

    /** The nation names, in the order of their codes (the seed's "nations": [{names [...]}]). */
    private static JSONArray nations(Store s) throws JSONException {
        return s.list("nations").get(0).getJSONArray("names");
    }

    /** Monday of week n of a year: weeks start on Monday, week 1 is the first one wholly in the year. */
    static LocalDate monday(int year, int week) {
        return LocalDate.of(year, 1, 1).with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY)).plusWeeks(week - 1);
    }

    /** The 7 days of a week without plans: {date, week ("1" Monday to "7" Sunday), mdata []}. */
    private static JSONArray days(int year, int week) throws JSONException {
        JSONArray days = new JSONArray();
        for (int i = 0; i < 7; i++) {
            days.put(new JSONObject().put("date", monday(year, week).plusDays(i).toString()).put("week", String.valueOf(i + 1))
                    .put("mdata", new JSONArray()));
        }
        return days;
    }

    /** Whether a URL is a file uploaded to this stand-in. */
    static boolean uploaded(Store s, String url) {
        for (Store.StoredFile f : s.files.values()) {
            if (f.url.equals(url)) {
                return true;
            }
        }
        return false;
    }
}
