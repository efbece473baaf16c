// Part of the stand-in for the app's backend: school news, notices and homework, their details, read statistics and recipients.
package com.zalveno.ztteacher.server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Items live in the store's lists "new" (news, the whole school's), "homework" (a class's, or "classIDs" when sent to
 * all the teacher's classes) and "notify" (notices, to "teacherIDs" and "kidIDs"; a seeded one without them is the
 * whole school's). An item is {ContentID, FromWhereID, PosterID, PosterType, Poster, Title, Content, AddTime,
 * coverPhoto, TopFlag, topTime, atlasFlag, type ("1" common, "2" link: Content is the address), isSendPhone,
 * sendPhoneContents, Attachments, readBy [teacher ids], readTimes {id: time}, readByParents [parent ids]}. Reading an
 * item's detail marks it read by the teacher; parents read in their own app (seeded here).
 */
final class PublishHandlers {

    /** List code -> the item type the app sends back as contenttype (FromWhereID). */
    private static final String[][] LISTS = {{"new", "2"}, {"notify", "3"}, {"homework", "5"}};

    static void register(Map<String, Api.Handler> actions) {
        actions.put("get_news", PublishHandlers::getNews);
        actions.put("get_homework", PublishHandlers::getHomework);
        actions.put("get_notify", PublishHandlers::getNotify);
        actions.put("get_contents_detail", PublishHandlers::detail);
        actions.put("get_contents_read_detail", PublishHandlers::readDetail);
        actions.put("del_dongtai", PublishHandlers::delete);
        actions.put("send_news", PublishHandlers::sendNews);
        actions.put("send_homework", PublishHandlers::sendHomework);
        actions.put("send_notifyto", PublishHandlers::sendNotice);
        actions.put("get_sendobject", PublishHandlers::sendObjects);
    }

    /** PagedListRequest {userid, pagenum, pagesize}: the school's news, pinned first, then newest first. */
    static JSONObject getNews(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        return t == null ? Api.noTeacher() : page(c, t, "new", c.store.list("new"));
    }

    /** ClassPagedRequest {userid, classid ("0" = all the teacher's classes), pagenum, pagesize}: the classes' homework. */
    static JSONObject getHomework(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        List<Store.SchoolClass> classes = c.store.classesFor(t, c.field("classid"));
        if (classes == null) {
            return Api.fail("-1", "not the teacher's class");
        }
        List<String> ids = new ArrayList<>();
        for (Store.SchoolClass sc : classes) {
            ids.add(sc.classID);
        }
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject item : c.store.list("homework")) {
            if (CircleHandlers.visible(item, ids)) {
                items.add(item);
            }
        }
        return page(c, t, "homework", items);
    }

    /** ContentBoxRequest {userid, classid, contentboxType "1" sent by me / "2" received, pagenum, pagesize}: notices. */
    static JSONObject getNotify(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        String box = c.field("contentboxType");
        if (!"1".equals(box) && !"2".equals(box)) {
            return Api.fail("-1", "contentboxType is " + box);
        }
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject item : c.store.list("notify")) {
            boolean mine = t.userid.equals(item.optString("PosterID"));
            if (("1".equals(box) ? mine : !mine && Store.visible(item, t)) && inClass(c.store, item, c.field("classid"))) {
                items.add(item);
            }
        }
        return page(c, t, "notify", items);
    }

    /** A notice is in a class's box when it names a kid of that class or no kids at all; no class ("0") takes every one. */
    private static boolean inClass(Store store, JSONObject item, String classid) {
        JSONArray kids = item.optJSONArray("kidIDs");
        if (classid.isEmpty() || "0".equals(classid) || kids == null || kids.length() == 0) {
            return true;
        }
        for (int i = 0; i < kids.length(); i++) {
            Store.Kid k = store.kids.get(kids.optString(i));
            if (k != null && classid.equals(k.classID)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject page(Api c, Store.Teacher t, String code, List<JSONObject> items) throws JSONException {
        int page = c.data.optInt("pagenum", 1);
        int size = c.data.optInt("pagesize", 10);
        if (page < 1 || size < 1) {
            return Api.fail("-1", "bad page");
        }
        List<JSONObject> sorted = new ArrayList<>();
        for (int i = items.size() - 1; i >= 0; i--) {
            sorted.add(items.get(i));
        }
        sorted.sort((a, b) -> Boolean.compare("1".equals(b.optString("TopFlag")), "1".equals(a.optString("TopFlag"))));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i < sorted.size() && i < page * size; i++) {
            JSONObject item = sorted.get(i);
            data.put(new JSONObject()
                    .put("ContentID", item.getString("ContentID"))
                    .put("FromWhereID", type(code))
                    .put("PosterID", item.optString("PosterID"))
                    .put("PosterType", item.optString("PosterType", "2"))
                    .put("Title", encode(item.optString("Title")))
                    .put("AddTime", item.optString("AddTime"))
                    .put("SchoolName", c.store.schoolName)
                    .put("coverPhoto", item.optString("coverPhoto"))
                    .put("TopFlag", item.optString("TopFlag", "0"))
                    .put("isread", read(item, t) ? "1" : "0"));
        }
        return Api.ok().put("data", data);
    }

    /**
     * ContentVersionRequest {userid, contentid, contenttype, posterType}: the item's page address and its read counts;
     * marks it read by the teacher. A link item's page is its address.
     */
    static JSONObject detail(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        String code = code(c);
        JSONObject item = find(c, code);
        if (t == null || item == null) {
            return t == null ? Api.noTeacher() : Api.fail("-1", "no such item");
        }
        if (!read(item, t)) {
            item.getJSONArray("readBy").put(t.userid);
            item.getJSONObject("readTimes").put(t.userid, now());
        }
        int kidsRead = 0, kids = 0, teachersUnread = 0;
        for (Store.Kid k : kids(c.store, code, item)) {
            kids++;
            kidsRead += kidRead(item, k) ? 1 : 0;
        }
        for (Store.Teacher r : teachers(c.store, code, item)) {
            teachersUnread += read(item, r) ? 0 : 1;
        }
        Store.Teacher poster = c.store.teacherById(item.optString("PosterID"));
        JSONObject data = new JSONObject()
                .put("ContentID", item.getString("ContentID"))
                .put("PosterID", item.optString("PosterID"))
                .put("PosterType", item.optString("PosterType", "2"))
                .put("Poster", item.optString("Poster"))
                .put("CoverPhoto", poster == null ? "" : c.store.url(poster.photo))
                .put("Title", encode(item.optString("Title")))
                .put("AddTime", item.optString("AddTime"))
                .put("SchoolName", c.store.schoolName)
                .put("coverPhoto", item.optString("coverPhoto"))
                .put("htmlurl", "2".equals(item.optString("type")) ? item.optString("Content")
                        : c.store.pageUrl(code, item.getString("ContentID")))
                .put("readkidnumyes", String.valueOf(kidsRead))
                .put("readkidnumno", String.valueOf(kids - kidsRead))
                .put("readteacherno", String.valueOf(teachersUnread));
        return Api.ok().put("data", data);
    }

    /**
     * ContentReadRequest {userid, contentid, contenttype, readPersonType "2" kids / "1" teachers}: per class the kids
     * whose parents have read it or not, each with their parents; or the teachers who have read it or not.
     */
    static JSONObject readDetail(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        String code = code(c);
        JSONObject item = find(c, code);
        if (t == null || item == null) {
            return t == null ? Api.noTeacher() : Api.fail("-1", "no such item");
        }
        String who = c.field("readPersonType");
        JSONObject data = new JSONObject();
        if ("2".equals(who)) {
            JSONArray classes = new JSONArray();
            List<Store.Kid> kids = kids(c.store, code, item);
            for (Store.SchoolClass sc : c.store.classes.values()) {
                JSONArray yes = new JSONArray(), no = new JSONArray();
                for (Store.Kid k : kids) {
                    if (k.classID.equals(sc.classID)) {
                        (kidRead(item, k) ? yes : no).put(kid(item, k, sc));
                    }
                }
                if (yes.length() + no.length() > 0) {
                    classes.put(new JSONObject().put("ClassName", sc.className).put("readkidyesList", yes).put("readkidnoList", no));
                }
            }
            data.put("readkidDetail", classes);
        } else if ("1".equals(who)) {
            JSONArray yes = new JSONArray(), no = new JSONArray();
            for (Store.Teacher r : teachers(c.store, code, item)) {
                boolean read = read(item, r);
                StringBuilder grades = new StringBuilder(), names = new StringBuilder();
                for (String id : r.classIds) {
                    String name = c.store.classes.get(id).className;
                    names.append(names.length() > 0 ? "、" : "").append(name);
                    grades.append(grades.length() > 0 ? "、" : "").append(name.charAt(0)).append("班");
                }
                (read ? yes : no).put(new JSONObject().put("PhotoUrl", c.store.url(r.photo)).put("readName", r.name)
                        .put("GradeName", grades.toString()).put("ClassName", names.toString()).put("Mobile", r.phone)
                        .put("readtime", item.getJSONObject("readTimes").optString(r.userid)).put("isread", read ? "1" : "0"));
            }
            data.put("readteacheryesList", yes).put("readteachernoList", no);
        } else {
            return Api.fail("-1", "readPersonType is " + who);
        }
        return Api.ok().put("data", data);
    }

    private static JSONObject kid(JSONObject item, Store.Kid k, Store.SchoolClass sc) throws JSONException {
        JSONArray family = new JSONArray();
        for (Store.Parent p : k.parents) {
            family.put(new JSONObject().put("PhotoUrl", p.photo).put("readName", p.name).put("Mobile", p.mobile)
                    .put("IsMainContact", p == k.parents.get(0) ? "1" : "0")
                    .put("isread", Store.contains(item.optJSONArray("readByParents"), p.parentID) ? "1" : "0"));
        }
        return new JSONObject().put("PhotoUrl", k.kidPhoto).put("Name", k.kidName).put("ClassName", sc.className)
                .put("readfamilyList", family);
    }

    /** ContentListRequest {userid, contentid, contenttype}: the poster takes the item down. */
    static JSONObject delete(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        String code = code(c);
        JSONObject item = find(c, code);
        if (t == null || item == null) {
            return t == null ? Api.noTeacher() : Api.fail("-1", "no such item");
        }
        if (!t.userid.equals(item.optString("PosterID")) || !role(t, code, "deleterole")) {
            return Api.fail("-1", "not the poster");
        }
        c.store.list(code).remove(item);
        return Api.ok();
    }

    /** PublishNewsPostRequest {userid, title, content, coverPhoto, topFlag, atlasFlag, topTime, contentnewType, isSendPhone, sendPhoneContents, data}. */
    static JSONObject sendNews(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        JSONObject item = item(c, t, "new", c.field("contentnewType"));
        if (item.has("error")) {
            return Api.fail("-1", item.getString("error"));
        }
        item.put("classID", "0");
        c.store.list("new").add(item);
        return Api.ok();
    }

    /** PublishPostRequest: as send_news, with classid ("0" = all the teacher's classes) and contenthomeworkType. */
    static JSONObject sendHomework(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        String classid = c.field("classid");
        if (c.store.classesFor(t, classid) == null) {
            return Api.fail("-1", "not the teacher's class");
        }
        JSONObject item = item(c, t, "homework", c.field("contenthomeworkType"));
        if (item.has("error")) {
            return Api.fail("-1", item.getString("error"));
        }
        item.put("classID", classid);
        if ("0".equals(classid)) {
            item.put("classIDs", new JSONArray(t.classIds));
        }
        c.store.list("homework").add(item);
        return Api.ok();
    }

    /**
     * PublishDynamicRequest: as send_news with contentnotifyType, and the recipients: dongtaiTOschool (everyone),
     * dongtaiTOteacherall, dongtaiTOkidall, and the lists teacherlist, classList (whole classes), kidlist.
     */
    static JSONObject sendNotice(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        JSONObject item = item(c, t, "notify", c.field("contentnotifyType"));
        if (item.has("error")) {
            return Api.fail("-1", item.getString("error"));
        }
        boolean school = "1".equals(c.field("dongtaiTOschool"));
        Set<String> teachers = new LinkedHashSet<>(), kids = new LinkedHashSet<>();
        for (Store.Teacher r : c.store.teachers.values()) {
            if (school || "1".equals(c.field("dongtaiTOteacherall"))) {
                teachers.add(r.userid);
            }
        }
        for (Store.Kid k : c.store.kids.values()) {
            if (school || "1".equals(c.field("dongtaiTOkidall"))) {
                kids.add(k.kidID);
            }
        }
        JSONArray ids = c.data.optJSONArray("teacherlist");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (c.store.teacherById(ids.getString(i)) == null) {
                return Api.fail("-1", "no teacher " + ids.getString(i));
            }
            teachers.add(ids.getString(i));
        }
        ids = c.data.optJSONArray("classList");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            Store.SchoolClass sc = c.store.classes.get(ids.getString(i));
            if (sc == null) {
                return Api.fail("-1", "no class " + ids.getString(i));
            }
            kids.addAll(sc.kidIds);
        }
        ids = c.data.optJSONArray("kidlist");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (!c.store.kids.containsKey(ids.getString(i))) {
                return Api.fail("-1", "no kid " + ids.getString(i));
            }
            kids.add(ids.getString(i));
        }
        if (teachers.isEmpty() && kids.isEmpty()) {
            return Api.fail("-1", "请选择发布对象");
        }
        item.put("teacherIDs", new JSONArray(teachers)).put("kidIDs", new JSONArray(kids));
        c.store.list("notify").add(item);
        return Api.ok();
    }

    /** The checks the editors make, again, and the attachments as uploaded; a JSONObject with "error" when one fails. */
    private static JSONObject item(Api c, Store.Teacher t, String code, String type) throws JSONException {
        JSONObject err = new JSONObject();
        String title = c.field("title").trim(), content = c.field("content").trim();
        JSONArray data = c.data.optJSONArray("data");
        JSONArray attachments = new JSONArray();
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject a = data.getJSONObject(i);
            if (!uploaded(c.store, a.optString("attachmentUrl"), a.optString("attachmentID"))) {
                return err.put("error", "attachment " + a.optString("attachmentUrl") + " was not uploaded");
            }
            attachments.put(new JSONObject().put("sType", a.optString("sType")).put("attachmentUrl", a.optString("attachmentUrl"))
                    .put("attachmentcoverUrl", a.optString("attachmentcoverUrl")).put("remark", a.optString("remark")));
        }
        String cover = c.field("coverPhoto");
        if (!role(t, code, "addrole")) {
            return err.put("error", "no right to publish");
        } else if (title.isEmpty() || title.length() > 100) {
            return err.put("error", "title is empty or longer than 100");
        } else if ("1".equals(type) ? content.isEmpty() && attachments.length() == 0
                : !"2".equals(type) || !content.matches("https?://\\S+")) {
            return err.put("error", "1".equals(type) ? "no content" : "not a link: " + content);
        } else if ("1".equals(c.field("isSendPhone")) && c.field("sendPhoneContents").trim().isEmpty()) {
            return err.put("error", "no text for feature phones");
        } else if (!cover.isEmpty() && !uploaded(c.store, cover, null)) {
            return err.put("error", "cover " + cover + " was not uploaded");
        }
        return new JSONObject()
                .put("ContentID", c.store.newId())
                .put("PosterID", t.userid)
                .put("PosterType", "2")
                .put("Poster", t.name)
                .put("Title", title)
                .put("Content", content)
                .put("type", type)
                .put("AddTime", now())
                .put("coverPhoto", cover)
                .put("TopFlag", c.field("topFlag"))
                .put("topTime", c.field("topTime"))
                .put("atlasFlag", c.field("atlasFlag"))
                .put("isSendPhone", c.field("isSendPhone"))
                .put("sendPhoneContents", c.field("sendPhoneContents"))
                .put("Attachments", attachments)
                .put("readBy", new JSONArray().put(t.userid))
                .put("readTimes", new JSONObject().put(t.userid, now()))
                .put("readByParents", new JSONArray());
    }

    /**
     * ModuleListRequest {userid, moduleCode "notify"}: whom a teacher who may publish notices can send one to: the
     * whole school {isschool "1", teacherList [{UserID, Name, PhotoUrl}] (the others), classList [{ClassName, ClassID,
     * kidList [{kidID, kidName, kidPhoto}]}]}.
     */
    static JSONObject sendObjects(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        if (!"notify".equals(c.field("moduleCode")) || !role(t, "notify", "addrole")) {
            return Api.fail("-1", "no right to send " + c.field("moduleCode"));
        }
        JSONArray teachers = new JSONArray(), classes = new JSONArray();
        for (Store.Teacher r : c.store.teachers.values()) {
            if (r != t) {
                teachers.put(new JSONObject().put("UserID", r.userid).put("Name", r.name).put("PhotoUrl", c.store.url(r.photo)));
            }
        }
        for (Store.SchoolClass sc : c.store.classes.values()) {
            JSONArray kids = new JSONArray();
            for (String id : sc.kidIds) {
                Store.Kid k = c.store.kids.get(id);
                kids.put(new JSONObject().put("kidID", k.kidID).put("kidName", k.kidName).put("kidPhoto", k.kidPhoto));
            }
            classes.put(new JSONObject().put("ClassName", sc.className).put("ClassID", sc.classID).put("kidList", kids));
        }
        return Api.ok().put("data", new JSONObject().put("isschool", "1")
                .put("teacherList", teachers).put("classList", classes));
    }

    // ---- helpers ----

    private static String type(String code) {
        for (String[] l : LISTS) {
            if (l[0].equals(code)) {
                return l[1];
            }
        }
        return "";
    }

    /** The list that the request's contenttype names, or null. */
    private static String code(Api c) {
        for (String[] l : LISTS) {
            if (l[1].equals(c.field("contenttype"))) {
                return l[0];
            }
        }
        return null;
    }

    private static JSONObject find(Api c, String code) throws JSONException {
        for (JSONObject item : code == null ? new ArrayList<JSONObject>() : c.store.list(code)) {
            if (item.getString("ContentID").equals(c.field("contentid"))) {
                for (String key : new String[]{"readBy", "readByParents"}) {
                    if (!item.has(key)) {
                        item.put(key, new JSONArray());
                    }
                }
                if (!item.has("readTimes")) {
                    item.put("readTimes", new JSONObject());
                }
                return item;
            }
        }
        return null;
    }

    private static boolean role(Store.Teacher t, String code, String role) {
        return t.modules.containsKey(code) && "1".equals(t.modules.get(code).optString(role));
    }

    private static boolean read(JSONObject item, Store.Teacher t) {
        return t.userid.equals(item.optString("PosterID")) || Store.contains(item.optJSONArray("readBy"), t.userid);
    }

    private static boolean kidRead(JSONObject item, Store.Kid k) {
        for (Store.Parent p : k.parents) {
            if (Store.contains(item.optJSONArray("readByParents"), p.parentID)) {
                return true;
            }
        }
        return false;
    }

    /** The kids an item goes to (their parents read it): the school's for news, the classes' for homework, the notice's own. */
    private static List<Store.Kid> kids(Store s, String code, JSONObject item) {
        List<Store.Kid> out = new ArrayList<>();
        for (Store.Kid k : s.kids.values()) {
            boolean to = "notify".equals(code) && item.has("kidIDs") ? Store.contains(item.optJSONArray("kidIDs"), k.kidID)
                    : !"homework".equals(code) || CircleHandlers.visible(item, List.of(k.classID));
            if (to) {
                out.add(k);
            }
        }
        return out;
    }

    /** The teachers an item goes to: the school's, a homework's classes' teachers, a notice's own. */
    private static List<Store.Teacher> teachers(Store s, String code, JSONObject item) {
        List<Store.Teacher> out = new ArrayList<>();
        for (Store.Teacher t : s.teachers.values()) {
            if ("homework".equals(code) ? CircleHandlers.visible(item, t.classIds) : Store.visible(item, t)) {
                out.add(t);
            }
        }
        return out;
    }

    private static boolean uploaded(Store s, String url, String fileId) {
        for (Store.StoredFile f : s.files.values()) {
            if (f.url.equals(url) && (fileId == null || String.valueOf(f.fileId).equals(fileId))) {
                return true;
            }
        }
        return false;
    }

    /** Titles go out URL-encoded: the lists and details decode them. */
    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
