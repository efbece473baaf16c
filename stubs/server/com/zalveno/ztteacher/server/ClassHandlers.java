// Part of the stand-in for the app's backend: the class circle tab and the class address book.
package com.zalveno.ztteacher.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ClassHandlers {

    static void register(Map<String, Api.Handler> actions) {
        actions.put("get_show_class", ClassHandlers::getShowClass);
        actions.put("update_showclass_cover", ClassHandlers::updateCover);
        actions.put("get_phonebook", ClassHandlers::getPhonebook);
    }

    /**
     * ClassPagedListRequest {userid, classid ("0" = all the teacher's classes), pagenum, pagesize}: the class circle
     * posts, newest first: {status "0", data [post]}. Posts listed are marked read by the teacher.
     */
    static JSONObject getShowClass(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        List<Store.SchoolClass> classes = c.store.classesFor(t, c.field("classid"));
        if (classes == null) {
            return Api.fail("-1", "not the teacher's class");
        }
        int page = c.data.optInt("pagenum", 1);
        int size = c.data.optInt("pagesize", 10);
        if (page < 1 || size < 1) {
            return Api.fail("-1", "bad page");
        }
        List<String> ids = new ArrayList<>();
        for (Store.SchoolClass sc : classes) {
            ids.add(sc.classID);
        }
        List<JSONObject> posts = new ArrayList<>();
        List<JSONObject> all = c.store.list("showclass");
        for (int i = all.size() - 1; i >= 0; i--) {
            if (CircleHandlers.visible(all.get(i), ids)) {
                posts.add(all.get(i));
            }
        }
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i < posts.size() && i < page * size; i++) {
            JSONObject post = posts.get(i);
            JSONArray readBy = post.optJSONArray("readBy");
            if (readBy == null) {
                post.put("readBy", readBy = new JSONArray());
            }
            if (!Store.contains(readBy, t.userid)) {
                readBy.put(t.userid);
            }
            data.put(showPost(post, t));
        }
        return Api.ok().put("data", data);
    }

    /** A stored post as the class circle list reads it: counts and the viewer's own flags worked out, strings throughout. */
    static JSONObject showPost(JSONObject post, Store.Teacher viewer) throws JSONException {
        JSONObject out = new JSONObject(post.toString());
        JSONArray zanBy = post.optJSONArray("zanBy");
        JSONArray comments = post.optJSONArray("commentList");
        JSONArray readBy = post.optJSONArray("readBy");
        boolean commented = false;
        for (int i = 0; comments != null && i < comments.length(); i++) {
            commented |= viewer.userid.equals(comments.getJSONObject(i).optString("UserID"));
        }
        out.remove("zanBy");
        out.remove("readBy");
        out.put("Zan", String.valueOf(zanBy == null ? 0 : zanBy.length()));
        out.put("isZan", Store.contains(zanBy, viewer.userid) ? "1" : "0");
        out.put("Comment", String.valueOf(comments == null ? 0 : comments.length()));
        out.put("isComment", commented ? "1" : "0");
        out.put("readcount", String.valueOf(readBy == null ? 0 : readBy.length()));
        if (comments == null) {
            out.put("commentList", new JSONArray());
        }
        if (!out.has("Attachments")) {
            out.put("Attachments", new JSONArray());
        }
        return out;
    }

    /** UpdateClassHeadViewRequest {userid, classid, headviewid, headviewurl}: one of the teacher's classes gets the uploaded cover. */
    static JSONObject updateCover(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        String classid = c.field("classid");
        if ("0".equals(classid) || !t.classIds.contains(classid)) {
            return Api.fail("-1", "not the teacher's class");
        }
        String url = c.field("headviewurl");
        if (url.isEmpty()) {
            return Api.fail("-1", "no headviewurl");
        }
        c.store.classes.get(classid).cover = url;
        return Api.ok();
    }

    /**
     * ClassDetailRequest2 {userid, classid ("0" = all)}: {status "0", kidlist [{kidID, Name, PhotoUrl, classID,
     * relationshipList [{parentID, name, nickName (the relationship), mobile, photoUrl}], groupID, groupName (the
     * kid's family chat group)}]}.
     */
    static JSONObject getPhonebook(Api c) throws JSONException {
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
                JSONArray relations = new JSONArray();
                for (Store.Parent p : k.parents) {
                    relations.put(new JSONObject()
                            .put("parentID", p.parentID)
                            .put("name", p.name)
                            .put("nickName", p.relationship)
                            .put("mobile", p.mobile)
                            .put("photoUrl", c.store.url(p.photo)));
                }
                kidlist.put(new JSONObject()
                        .put("kidID", k.kidID)
                        .put("Name", k.kidName)
                        .put("PhotoUrl", c.store.url(k.kidPhoto))
                        .put("classID", k.classID)
                        .put("relationshipList", relations)
                        .put("groupID", ChatHandlers.familyGroupId(k))
                        .put("groupName", ChatHandlers.familyGroupName(k)));
            }
        }
        return Api.ok().put("kidlist", kidlist);
    }
}
