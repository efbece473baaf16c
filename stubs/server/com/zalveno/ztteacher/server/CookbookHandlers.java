// Part of the stand-in for the app's backend: the weekly cookbook (text or photo) and the school's dish library.
package com.zalveno.ztteacher.server;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store lists: "dishes" {ID, meal_name, meal_pic_id, attachmentUrl}, "mealset" {mid, name, othername, begin_time,
 * over_time, show_time, state}, "cookbookWeeks" {year, weekOrder, type (1 text, 2 photo), data [{date, week, mdata}]}.
 * A seeded week names its week by "weekOffset" from the current one and its dishes by name per enabled meal ("menu");
 * it is turned into a stored week on first use. Weeks are numbered as the app numbers them: Monday first, week 1
 * is the year's first whole week, early-January days before it count as week 1.
 */
final class CookbookHandlers {

    static void register(Map<String, Api.Handler> actions) {
        actions.put("get_cookbook", CookbookHandlers::getCookbook);
        actions.put("send_cookbook", CookbookHandlers::sendCookbook);
        actions.put("delete_cookbookpic", CookbookHandlers::deleteCookbookPic);
        actions.put("get_dishesList", CookbookHandlers::getDishesList);
        actions.put("add_dishes", CookbookHandlers::addDishes);
        actions.put("update_dishes", CookbookHandlers::updateDishes);
        actions.put("del_dishes", CookbookHandlers::delDishes);
    }

    /**
     * MobileWeekRequest {userid, weekOrder, year}: {status "0", type (number), cookbookaddrole (number), leftDay,
     * dishes, mealset, data [7 days {date, week, mdata}]}; a week without a cookbook answers status "1", msg
     * "NOT_EXISTS", type 1 (a new week starts as text) with the same lists and its seven days empty.
     */
    static JSONObject getCookbook(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        int year = c.data.getInt("year");
        int weekOrder = c.data.getInt("weekOrder");
        JSONObject week = week(c.store, year, weekOrder);
        LocalDate monday = monday(year, weekOrder);
        JSONArray days = new JSONArray();
        for (int i = 0; i < 7; i++) {
            String date = monday.plusDays(i).toString();
            JSONArray mdata = new JSONArray();
            JSONArray sent = week == null ? new JSONArray() : week.getJSONArray("data");
            for (int j = 0; j < sent.length(); j++) {
                if (date.equals(sent.getJSONObject(j).optString("date"))) {
                    mdata = sent.getJSONObject(j).getJSONArray("mdata");
                }
            }
            days.put(new JSONObject().put("date", date).put("week", String.valueOf(i + 1)).put("mdata", mdata));
        }
        JSONObject role = t.modules.get("cookbook");
        JSONObject answer = week == null ? Api.fail("1", "NOT_EXISTS").put("type", 1) : Api.ok().put("type", week.getInt("type"));
        String leftDay = "";
        for (JSONObject w : weeks(c.store)) {
            String first = monday(w.getInt("year"), w.getInt("weekOrder")).toString();
            leftDay = leftDay.isEmpty() || first.compareTo(leftDay) < 0 ? first : leftDay;
        }
        return answer.put("cookbookaddrole", role == null ? 0 : role.optInt("addrole"))
                .put("leftDay", leftDay)
                .put("dishes", new JSONArray(c.store.list("dishes")))
                .put("mealset", new JSONArray(c.store.list("mealset")))
                .put("data", days);
    }

    /**
     * PublishCookbookMealsRequest / PublishCookbookRequest {userid, cookbookType 1|2, weekOrder, year, data}: the
     * teacher needs the cookbook's add role. Text: the days' dates lie in that week, each meal a meal set's mid,
     * each dish named. Photo: the first day's first entry is the uploaded picture, shown from the week's Monday
     * (its date is not read). Replaces the week's cookbook.
     */
    static JSONObject sendCookbook(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        JSONObject role = t.modules.get("cookbook");
        if (role == null || !"1".equals(role.optString("addrole"))) {
            return Api.fail("-1", "no add role");
        }
        int type = c.data.getInt("cookbookType");
        int year = c.data.getInt("year");
        int weekOrder = c.data.getInt("weekOrder");
        JSONArray data = c.data.getJSONArray("data");
        if (data.length() == 0) {
            return Api.fail("-1", "no days");
        }
        LocalDate monday = monday(year, weekOrder);
        if (type == 1) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject day = data.getJSONObject(i);
                LocalDate date = date(day.getString("date"));
                if (date.isBefore(monday) || date.isAfter(monday.plusDays(6))) {
                    return Api.fail("-1", "date " + date + " is not in week " + weekOrder);
                }
                JSONArray meals = day.getJSONArray("mdata");
                for (int j = 0; j < meals.length(); j++) {
                    JSONObject meal = meals.getJSONObject(j);
                    if (find(c.store.list("mealset"), "mid", meal.optString("mid")) == null) {
                        return Api.fail("-1", "no meal " + meal.optString("mid"));
                    }
                    JSONArray dishes = meal.getJSONArray("meal_list");
                    for (int k = 0; k < dishes.length(); k++) {
                        if (dishes.getJSONObject(k).optString("meal_name").isEmpty()) {
                            return Api.fail("-1", "dish without a name");
                        }
                    }
                }
            }
        } else if (type == 2) {
            JSONArray mdata = data.getJSONObject(0).getJSONArray("mdata");
            if (mdata.length() == 0 || mdata.getJSONObject(0).optString("attachmentUrl").isEmpty()
                    || mdata.getJSONObject(0).optString("attachmentID").isEmpty()) {
                return Api.fail("-1", "no picture");
            }
            data.getJSONObject(0).put("date", monday.toString());
        } else {
            return Api.fail("-1", "bad cookbookType");
        }
        List<JSONObject> weeks = weeks(c.store);
        weeks.remove(week(c.store, year, weekOrder));
        weeks.add(new JSONObject().put("year", year).put("weekOrder", weekOrder).put("type", type).put("data", data));
        return Api.ok();
    }

    /** WeekOrderRequest {userid, weekOrder, year}: removes the week's photo cookbook; "-1" when the week has none. */
    static JSONObject deleteCookbookPic(Api c) throws JSONException {
        if (c.teacher() == null) {
            return Api.noTeacher();
        }
        JSONObject week = week(c.store, c.data.getInt("year"), c.data.getInt("weekOrder"));
        if (week == null || week.getInt("type") != 2) {
            return Api.fail("-1", "no photo cookbook");
        }
        weeks(c.store).remove(week);
        return Api.ok();
    }

    /** ContentPagedRequest {pagenum, pagesize, content}: {status "0", dishes [dish]} whose name holds content. */
    static JSONObject getDishesList(Api c) throws JSONException {
        if (c.teacher() == null) {
            return Api.noTeacher();
        }
        int page = c.data.optInt("pagenum", 1);
        int size = c.data.optInt("pagesize", 10);
        if (page < 1 || size < 1) {
            return Api.fail("-1", "bad page");
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject dish : c.store.list("dishes")) {
            if (dish.getString("meal_name").contains(c.field("content"))) {
                found.add(dish);
            }
        }
        JSONArray dishes = new JSONArray();
        for (int i = (page - 1) * size; i < found.size() && i < page * size; i++) {
            dishes.put(found.get(i));
        }
        return Api.ok().put("dishes", dishes);
    }

    /** AttachmentPostRequest {nickName, attachmentID, attachmentUrl} (no picture: both ""): a new dish. */
    static JSONObject addDishes(Api c) throws JSONException {
        if (c.teacher() == null) {
            return Api.noTeacher();
        }
        JSONObject dish = new JSONObject().put("ID", c.store.newId());
        JSONObject refused = setDish(c, dish);
        if (refused != null) {
            return refused;
        }
        c.store.list("dishes").add(dish);
        return Api.ok();
    }

    /** MealAttachmentRequest {mealID, nickName, attachmentID, attachmentUrl}: renames a dish; "" keeps its picture. */
    static JSONObject updateDishes(Api c) throws JSONException {
        if (c.teacher() == null) {
            return Api.noTeacher();
        }
        JSONObject dish = find(c.store.list("dishes"), "ID", c.field("mealID"));
        if (dish == null) {
            return Api.fail("-1", "no such dish");
        }
        JSONObject refused = setDish(c, dish);
        return refused != null ? refused : Api.ok();
    }

    /** MealRequest2 {mealID}: removes the dish from the library. */
    static JSONObject delDishes(Api c) throws JSONException {
        if (c.teacher() == null) {
            return Api.noTeacher();
        }
        JSONObject dish = find(c.store.list("dishes"), "ID", c.field("mealID"));
        if (dish == null) {
            return Api.fail("-1", "no such dish");
        }
        c.store.list("dishes").remove(dish);
        return Api.ok();
    }

    /** Name and picture of a dish; the picture must be a file uploaded here. Null when stored, else the refusal. */
    private static JSONObject setDish(Api c, JSONObject dish) throws JSONException {
        String name = c.field("nickName").trim();
        String url = c.field("attachmentUrl");
        if (name.isEmpty()) {
            return Api.fail("-1", "no nickName");
        }
        boolean uploaded = false;
        for (Store.StoredFile f : c.store.files.values()) {
            uploaded |= f.url.equals(url) && String.valueOf(f.fileId).equals(c.field("attachmentID"));
        }
        if (!url.isEmpty() && !uploaded) {
            return Api.fail("-1", "not an uploaded picture");
        }
        dish.put("meal_name", name);
        if (!url.isEmpty() || !dish.has("attachmentUrl")) {
            dish.put("meal_pic_id", c.field("attachmentID")).put("attachmentUrl", url);
        }
        return null;
    }

    // ---- weeks ----

    /** The stored weeks, seeded ones made concrete. */
    static List<JSONObject> weeks(Store s) throws JSONException {
        List<JSONObject> weeks = s.list("cookbookWeeks");
        for (JSONObject w : weeks) {
            if (w.has("weekOffset")) {
                LocalDate today = LocalDate.now();
                LocalDate day = monday(today.getYear(), weekOf(today)).plusWeeks(w.getInt("weekOffset"));
                int year = day.getYear(), weekOrder = weekOf(day);
                w.put("year", year).put("weekOrder", weekOrder).put("data", seedDays(s, monday(year, weekOrder),
                        w.getJSONArray("menu")));
                w.remove("weekOffset");
                w.remove("menu");
            }
        }
        return weeks;
    }

    /** The stored week that starts on the same Monday (week 53 of a year may be week 1 of the next). */
    static JSONObject week(Store s, int year, int weekOrder) throws JSONException {
        for (JSONObject w : weeks(s)) {
            if (monday(w.getInt("year"), w.getInt("weekOrder")).equals(monday(year, weekOrder))) {
                return w;
            }
        }
        return null;
    }

    /** A seeded menu: per day, per enabled meal, dish names; a photo week's menu is its one picture. */
    private static JSONArray seedDays(Store s, LocalDate monday, JSONArray menu) throws JSONException {
        JSONArray days = new JSONArray();
        for (int i = 0; i < menu.length(); i++) {
            JSONArray mdata = new JSONArray();
            Object day = menu.get(i);
            if (day instanceof JSONObject) {
                mdata.put(day);
            } else if (((JSONArray) day).length() > 0) {
                int m = 0;
                for (JSONObject set : s.list("mealset")) {
                    if ("1".equals(set.getString("state"))) {
                        JSONObject meal = new JSONObject(set.toString());
                        meal.remove("state");
                        JSONArray dishes = new JSONArray();
                        JSONArray names = ((JSONArray) day).getJSONArray(m++);
                        for (int k = 0; k < names.length(); k++) {
                            JSONObject dish = find(s.list("dishes"), "meal_name", names.getString(k));
                            dishes.put(new JSONObject().put("meal_name", dish.getString("meal_name"))
                                    .put("meal_pic_id", dish.getString("meal_pic_id"))
                                    .put("attachmentUrl", dish.getString("attachmentUrl")));
                        }
                        mdata.put(meal.put("meal_list", dishes));
                    }
                }
            }
            days.put(new JSONObject().put("date", monday.plusDays(i).toString()).put("week", String.valueOf(i + 1))
                    .put("mdata", mdata));
        }
        return days;
    }

    private static LocalDate date(String text) throws JSONException {
        try {
            return LocalDate.parse(text);
        } catch (java.time.format.DateTimeParseException e) {
            throw new JSONException("bad date " + text);
        }
    }

    /** Monday of the app's week: the year's first Monday is week 1's. */
    static LocalDate monday(int year, int weekOrder) {
        LocalDate first = LocalDate.of(year, 1, 1);
        while (first.getDayOfWeek() != DayOfWeek.MONDAY) {
            first = first.plusDays(1);
        }
        return first.plusWeeks(weekOrder - 1);
    }

    /** The app's week of a day: Monday first, whole weeks only, January days of last year's week count as 1. */
    static int weekOf(LocalDate day) {
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setMinimalDaysInFirstWeek(7);
        cal.setTime(Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        int week = cal.get(Calendar.WEEK_OF_YEAR);
        return day.getMonthValue() == 1 && week > 10 ? 1 : week;
    }

    private static JSONObject find(List<JSONObject> items, String key, String value) {
        for (JSONObject item : items) {
            if (value.equals(item.optString(key))) {
                return item;
            }
        }
        return null;
    }
}
