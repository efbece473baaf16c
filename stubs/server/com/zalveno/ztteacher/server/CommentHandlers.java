// Part of the stand-in for the app's backend: teachers' comments on kids and the teachers' told notices.
package com.zalveno.ztteacher.server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comments are kept in the store's list "review" ({ContentID, classID, kidID, date, AddTime, PosterID, Poster,
 * Content, readBy [parentID]}), one a kid a day; told notices in "told" ({ContentID, classID, kidID, date, AddTime,
 * PosterID, Poster, PosterType, Title, Content, readBy [parentID]}). A seeded item may give "daysAgo" and "time"
 * instead of "date" and "AddTime". Parents read them in their own app: readBy is what they have read.
 */
final class CommentHandlers {

    static void register(Map<String, Api.Handler> actions) {
        actions.put("get_review", CommentHandlers::getReview);
        actions.put("get_review_detail", CommentHandlers::getReviewDetail);
        actions.put("get_review_class", CommentHandlers::getReviewClass);
        actions.put("get_review_kid", CommentHandlers::getReviewKid);
        actions.put("send_review", CommentHandlers::sendReview);
        actions.put("get_told", CommentHandlers::getTold);
        actions.put("get_toldlist", CommentHandlers::getToldList);
        actions.put("get_told_detail", CommentHandlers::getToldDetail);
    }

    /**
     * ClassDateRequest2 {userid, classid ("0" = all the teacher's classes), date}: {data {kidcountyes (kids commented
     * that day), kidcountno (kids not), kidlistreadyes / kidlistreadno [{kidID, kidName, kidPhoto}] (commented kids
     * whose parents have / have not read it)}}.
     */
    static JSONObject getReview(Api c) throws JSONException {
        String date = date(c).toString();
        int commented = 0, all = 0;
        JSONArray yes = new JSONArray(), no = new JSONArray();
        for (Store.Kid k : kids(c, c.field("classid"))) {
            JSONObject comment = find(c.store, "review", k.kidID, date);
            all++;
            if (comment != null) {
                commented++;
                (read(comment) ? yes : no).put(kid(c.store, k));
            }
        }
        return Api.ok().put("data", new JSONObject().put("kidcountyes", commented).put("kidcountno", all - commented)
                .put("kidlistreadyes", yes).put("kidlistreadno", no));
    }

    /**
     * KidDateRequest {userid, kidid, date}: the kid's comment of that day, {data {Poster, AddTime, Content
     * (URL-encoded), readList [{PhotoUrl, readName}] (the parents who read it)}}.
     */
    static JSONObject getReviewDetail(Api c) throws JSONException {
        Store.Kid k = kid(c, c.field("kidid"));
        JSONObject comment = find(c.store, "review", k.kidID, date(c).toString());
        if (comment == null) {
            return Api.fail("-1", "no comment");
        }
        JSONArray readList = new JSONArray();
        for (Store.Parent p : k.parents) {
            if (Store.contains(comment.optJSONArray("readBy"), p.parentID)) {
                readList.put(new JSONObject().put("PhotoUrl", c.store.url(p.photo)).put("readName", p.name));
            }
        }
        return Api.ok().put("data", new JSONObject().put("Poster", comment.getString("Poster"))
                .put("AddTime", comment.getString("AddTime")).put("readList", readList)
                .put("Content", URLEncoder.encode(comment.getString("Content"), StandardCharsets.UTF_8)));
    }

    /**
     * AppInfoRequest {userid}: the teacher's classes with today's counts, {data {classlist [{ClassID, ClassName,
     * GradeName (大班, 中班, 小班 from the class name), kidcountyes, kidcountno}]}}.
     */
    static JSONObject getReviewClass(Api c) throws JSONException {
        JSONArray list = new JSONArray();
        for (Store.SchoolClass sc : classes(c, "0")) {
            int commented = 0;
            for (String id : sc.kidIds) {
                commented += find(c.store, "review", id, LocalDate.now().toString()) == null ? 0 : 1;
            }
            list.put(new JSONObject().put("ClassID", sc.classID).put("ClassName", sc.className)
                    .put("GradeName", sc.className.charAt(0) + "班").put("kidcountyes", commented)
                    .put("kidcountno", sc.kidIds.size() - commented));
        }
        return Api.ok().put("data", new JSONObject().put("classlist", list));
    }

    /** ClassSessionRequest {userid, classid}: the class's kids not commented today, {data {kidlistreviewno [kid]}}. */
    static JSONObject getReviewKid(Api c) throws JSONException {
        JSONArray list = new JSONArray();
        for (Store.Kid k : kids(c, c.field("classid"))) {
            if (find(c.store, "review", k.kidID, LocalDate.now().toString()) == null) {
                list.put(kid(c.store, k));
            }
        }
        return Api.ok().put("data", new JSONObject().put("kidlistreviewno", list));
    }

    /** SendKidCommentRequest {userid, classid, kidid, content (1 to 500 characters)}: today's comment on a kid without one. */
    static JSONObject sendReview(Api c) throws JSONException {
        Store.Teacher t = teacher(c);
        Store.Kid k = kid(c, c.field("kidid"));
        String content = c.field("content").trim();
        if (!k.classID.equals(c.field("classid")) || content.isEmpty() || content.length() > 500) {
            return Api.fail("-1", "bad class or content");
        }
        String today = LocalDate.now().toString();
        if (find(c.store, "review", k.kidID, today) != null) {
            return Api.fail("-1", "commented today already");
        }
        c.store.list("review").add(new JSONObject().put("ContentID", c.store.newId()).put("classID", k.classID)
                .put("kidID", k.kidID).put("date", today)
                .put("AddTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .put("PosterID", t.userid).put("Poster", t.name).put("Content", content).put("readBy", new JSONArray()));
        return Api.ok();
    }

    /**
     * ClassDailyReportRequest {userid, classid ("0" = all), date}: the kids with told notices that day, {data
     * {kidlistToldyes [kid] (their parents have read them all), kidlistToldno [kid] (not all)}}.
     */
    static JSONObject getTold(Api c) throws JSONException {
        String date = date(c).toString();
        JSONArray yes = new JSONArray(), no = new JSONArray();
        for (Store.Kid k : kids(c, c.field("classid"))) {
            List<JSONObject> notices = told(c.store, k.kidID, date);
            boolean allRead = true;
            for (JSONObject n : notices) {
                allRead &= read(n);
            }
            if (!notices.isEmpty()) {
                (allRead ? yes : no).put(kid(c.store, k));
            }
        }
        return Api.ok().put("data", new JSONObject().put("kidlistToldyes", yes).put("kidlistToldno", no));
    }

    /**
     * KidReadStatusRequest {userid, kidid, date, isread (1 read, 0 not)}: the kid's told notices of that day that its
     * parents have read or not, {data [{ContentID, PosterType, Title, AddTime}]}.
     */
    static JSONObject getToldList(Api c) throws JSONException {
        Store.Kid k = kid(c, c.field("kidid"));
        String isread = c.field("isread");
        if (!isread.matches("[01]")) {
            return Api.fail("-1", "bad isread");
        }
        JSONArray list = new JSONArray();
        for (JSONObject n : told(c.store, k.kidID, date(c).toString())) {
            if (read(n) == "1".equals(isread)) {
                list.put(new JSONObject().put("ContentID", n.getString("ContentID")).put("PosterType", n.getString("PosterType"))
                        .put("Title", n.getString("Title")).put("AddTime", n.getString("AddTime")));
            }
        }
        return Api.ok().put("data", list);
    }

    /** PosterContentRequest2 {userid, posterType, contentid}: one told notice, {data {Title, Content, Poster, AddTime}}. */
    static JSONObject getToldDetail(Api c) throws JSONException {
        teacher(c);
        for (JSONObject n : c.store.list("told")) {
            if (n.getString("ContentID").equals(c.field("contentid")) && n.getString("PosterType").equals(c.field("posterType"))) {
                kid(c, dated(n).getString("kidID"));
                return Api.ok().put("data", new JSONObject().put("Title", n.getString("Title"))
                        .put("Content", n.getString("Content")).put("Poster", n.getString("Poster"))
                        .put("AddTime", n.getString("AddTime")));
            }
        }
        return Api.fail("-1", "no such notice");
    }

    private static Store.Teacher teacher(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            throw new JSONException("unknown user");
        }
        return t;
    }

    private static List<Store.SchoolClass> classes(Api c, String classid) throws JSONException {
        List<Store.SchoolClass> classes = c.store.classesFor(teacher(c), classid);
        if (classes == null) {
            throw new JSONException("not the teacher's class: " + classid);
        }
        return classes;
    }

    private static List<Store.Kid> kids(Api c, String classid) throws JSONException {
        List<Store.Kid> kids = new ArrayList<>();
        for (Store.SchoolClass sc : classes(c, classid)) {
            for (String id : sc.kidIds) {
                kids.add(c.store.kids.get(id));
            }
        }
        return kids;
    }

    private static Store.Kid kid(Api c, String kidId) throws JSONException {
        Store.Kid k = c.store.kids.get(kidId);
        if (k == null || !teacher(c).classIds.contains(k.classID)) {
            throw new JSONException("not a kid of the teacher's classes: " + kidId);
        }
        return k;
    }

    private static JSONObject kid(Store s, Store.Kid k) throws JSONException {
        return new JSONObject().put("kidID", k.kidID).put("kidName", k.kidName).put("kidPhoto", s.url(k.kidPhoto));
    }

    private static LocalDate date(Api c) throws JSONException {
        try {
            return LocalDate.parse(c.field("date"));
        } catch (DateTimeParseException e) {
            throw new JSONException("bad date '" + c.field("date") + "'");
        }
    }

    /** A seeded item's "daysAgo" and "time" become its date and AddTime. */
    private static JSONObject dated(JSONObject item) throws JSONException {
        if (item.has("daysAgo")) {
            String date = LocalDate.now().minusDays(item.getInt("daysAgo")).toString();
            item.put("date", date).put("AddTime", date + " " + item.remove("time")).remove("daysAgo");
        }
        return item;
    }

    /** The kid's comment of that day, or null. */
    private static JSONObject find(Store s, String list, String kidId, String date) throws JSONException {
        for (JSONObject item : s.list(list)) {
            if (kidId.equals(item.getString("kidID")) && date.equals(dated(item).getString("date"))) {
                return item;
            }
        }
        return null;
    }

    private static List<JSONObject> told(Store s, String kidId, String date) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject n : s.list("told")) {
            if (kidId.equals(n.getString("kidID")) && date.equals(dated(n).getString("date"))) {
                out.add(n);
            }
        }
        return out;
    }

    private static boolean read(JSONObject item) {
        JSONArray readBy = item.optJSONArray("readBy");
        return readBy != null && readBy.length() > 0;
    }
}
