// Part of the stand-in for the app's backend: the classes' kids' works (宝贝作品).
package com.zalveno.ztteacher.server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works are the store's list "kidart" (newest last): {ContentID, classID, FromWhereID "6", PosterType "2", PosterID,
 * Poster, Title, Content, CoverPhoto, AddTime, atlasFlag, kidIDs, Attachments, readBy [teacher ids]}.
 */
final class KidWorksHandlers {

    /** The item type of a work, which the app sends back as contenttype. */
    static final String TYPE = "6";

    /**
     * The app sends get_contents_detail twice over: the works list (ClassPagedRequest2, at the site root) and an item's
     * detail (ContentVersionRequest, with a contentid); a detail of another type goes to the handler registered before.
     */
    static void register(Map<String, Api.Handler> actions) {
        Api.Handler detailOfOthers = actions.get("get_contents_detail");
        actions.put("get_contents_detail", c -> !c.data.has("contentid") ? list(c)
                : TYPE.equals(c.field("contenttype")) || detailOfOthers == null ? detail(c) : detailOfOthers.handle(c));
        actions.put("send_kidart", KidWorksHandlers::send);
        actions.put("del_kidart", KidWorksHandlers::delete);
    }

    /** ClassPagedRequest2 {userid, classid ("0" = all the teacher's classes), pagenum, pagesize}: the works, newest first. */
    static JSONObject list(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        List<Store.SchoolClass> classes = c.store.classesFor(t, c.field("classid"));
        int page = c.data.optInt("pagenum", 0), size = c.data.optInt("pagesize", 0);
        if (classes == null || page < 1 || size < 1) {
            return Api.fail("-1", "not the teacher's class or bad page");
        }
        List<JSONObject> works = new ArrayList<>();
        for (JSONObject work : c.store.list("kidart")) {
            if (classes.contains(c.store.classes.get(work.getString("classID")))) {
                works.add(0, work);
            }
        }
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i < works.size() && i < page * size; i++) {
            JSONObject work = works.get(i);
            data.put(new JSONObject().put("ContentID", work.getString("ContentID")).put("FromWhereID", TYPE)
                    .put("PosterType", "2").put("CoverPhoto", work.getString("CoverPhoto"))
                    .put("isread", read(work, t) ? "1" : "0").put("Title", encode(work.getString("Title")))
                    .put("Poster", work.getString("Poster")).put("AddTime", work.getString("AddTime")));
        }
        return Api.ok().put("data", data);
    }

    /**
     * ContentVersionRequest {userid, contentid, contenttype "6", posterType}: a work of the teacher's classes, its page
     * and its unread counts; marks it read by the teacher.
     */
    static JSONObject detail(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        JSONObject work = find(c);
        if (t == null || work == null) {
            return t == null ? Api.noTeacher() : Api.fail("-1", "no such work");
        }
        if (!read(work, t)) {
            work.getJSONArray("readBy").put(t.userid);
        }
        JSONArray unreadTeachers = new JSONArray();
        for (Store.Teacher other : c.store.teachers.values()) {
            if (other.classIds.contains(work.getString("classID")) && !read(work, other)) {
                unreadTeachers.put(new JSONObject().put("readName", other.name));
            }
        }
        Store.Teacher poster = c.store.teacherById(work.getString("PosterID"));
        return Api.ok().put("data", new JSONObject().put("PosterID", work.getString("PosterID")).put("PosterType", "2")
                .put("Poster", work.getString("Poster")).put("CoverPhoto", c.store.url(poster.photo))
                .put("Title", encode(work.getString("Title"))).put("SchoolName", c.store.schoolName)
                .put("coverPhoto", work.getString("CoverPhoto")).put("htmlurl", c.store.pageUrl("kidart", work.getString("ContentID")))
                .put("readkidnumno", String.valueOf(work.getJSONArray("kidIDs").length()))
                .put("readteacherno", String.valueOf(unreadTeachers.length())).put("readteachernoList", unreadTeachers));
    }

    /**
     * PublishAlbumRequest {userid, kididstr ("a,b"), classid, title (1 to 100 characters), content (up to 500),
     * coverPhoto, atlasFlag (0 album, 1 personal, 2 not chosen), data [{sType, attachmentID, attachmentUrl,
     * attachmentcoverUrl, remark}]}: a work of kids of one of the teacher's classes, with text or uploaded files; the
     * cover is one of them.
     */
    static JSONObject send(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        String classId = c.field("classid"), title = c.field("title").trim(), content = c.field("content");
        List<String> kids = Arrays.asList(c.field("kididstr").split(","));
        for (String id : kids) {
            Store.Kid kid = c.store.kids.get(id);
            if (kid == null || !kid.classID.equals(classId) || !t.classIds.contains(classId)) {
                return Api.fail("-1", "not a kid of the teacher's class: " + id);
            }
        }
        JSONArray files = new JSONArray();
        List<String> covers = new ArrayList<>();
        JSONArray sent = c.data.optJSONArray("data");
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject a = sent.getJSONObject(i);
            if (!PlanHandlers.uploaded(c.store, a.optString("attachmentUrl"))) {
                return Api.fail("-1", "not an uploaded file");
            }
            files.put(new JSONObject().put("sType", a.optString("sType")).put("attachmentUrl", a.getString("attachmentUrl"))
                    .put("remark", a.optString("remark")));
            covers.add("1".equals(a.optString("sType")) ? a.getString("attachmentUrl") : a.optString("attachmentcoverUrl"));
        }
        String cover = c.field("coverPhoto");
        if (title.isEmpty() || title.length() > 100 || content.length() > 500 || !c.field("atlasFlag").matches("[012]")
                || (content.trim().isEmpty() && files.length() == 0) || !(cover.isEmpty() ? files.length() == 0 : covers.contains(cover))) {
            return Api.fail("-1", "bad title, text, files, cover or atlasFlag");
        }
        c.store.list("kidart").add(new JSONObject().put("ContentID", c.store.newId()).put("classID", classId)
                .put("PosterID", t.userid).put("Poster", t.name).put("Title", title).put("Content", content)
                .put("CoverPhoto", cover).put("AddTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .put("atlasFlag", c.field("atlasFlag")).put("kidIDs", new JSONArray(kids)).put("Attachments", files)
                .put("readBy", new JSONArray()));
        return Api.ok();
    }

    /** ContentDetailRequest {userid, contentid, contenttype "6"}: the poster, whose role may delete, takes the work down. */
    static JSONObject delete(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        JSONObject work = find(c);
        if (t == null || work == null || !t.userid.equals(work.getString("PosterID"))
                || !t.modules.containsKey("kidworks") || !"1".equals(t.modules.get("kidworks").optString("deleterole"))) {
            return Api.fail("-1", "no such work of the teacher's");
        }
        c.store.list("kidart").remove(work);
        return Api.ok();
    }

    /** The work of the request's contentid in one of the teacher's classes, or null. */
    private static JSONObject find(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        for (JSONObject work : c.store.list("kidart")) {
            if (t != null && TYPE.equals(c.field("contenttype")) && work.getString("ContentID").equals(c.field("contentid"))
                    && t.classIds.contains(work.getString("classID"))) {
                return work;
            }
        }
        return null;
    }

    private static boolean read(JSONObject work, Store.Teacher t) throws JSONException {
        return t.userid.equals(work.getString("PosterID")) || Store.contains(work.getJSONArray("readBy"), t.userid);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
