// Part of the stand-in for the app's backend: class circle posts, likes, comments, shielding, forwards and "related to me".
package com.zalveno.ztteacher.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts live in the store's "showclass" list (ClassHandlers answers the feed). Each like or comment by someone on
 * another's post, and each reply to someone, adds an event to the "showclass_related" list for that person; the
 * "related to me" answer shows those events with the post as it is now.
 */
final class CircleHandlers {

    static void register(Map<String, Api.Handler> actions) {
        actions.put("send_show_class", CircleHandlers::publish);
        actions.put("send_zan", CircleHandlers::zan);
        actions.put("send_comment", CircleHandlers::comment);
        actions.put("del_comment", CircleHandlers::deleteComment);
        actions.put("shielding_comment", CircleHandlers::shieldComment);
        actions.put("del_show", CircleHandlers::deletePost);
        actions.put("shielding_dongtai", CircleHandlers::shieldPost);
        actions.put("send_forward", CircleHandlers::forward);
        actions.put("showclass_related_to_me", CircleHandlers::related);
    }

    /** A post shows in a class's feed when posted to that class, or to "all classes" of a teacher who has it. */
    static boolean visible(JSONObject post, List<String> classIds) {
        JSONArray to = post.optJSONArray("classIDs");
        for (int i = 0; to != null && i < to.length(); i++) {
            if (classIds.contains(to.optString(i))) {
                return true;
            }
        }
        return classIds.contains(post.optString("classID"));
    }

    /**
     * PublishClassNoticeRequest {userid, classid ("0" = all the teacher's classes), content, data [{sType,
     * attachmentID, attachmentUrl}]}: text or an uploaded file at least; the new post heads the feed.
     */
    static JSONObject publish(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        String classid = c.field("classid");
        if (c.store.classesFor(t, classid) == null) {
            return Api.fail("-1", "not the teacher's class");
        }
        JSONArray data = c.data.optJSONArray("data");
        JSONArray attachments = new JSONArray();
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject a = data.getJSONObject(i);
            String url = a.optString("attachmentUrl");
            Store.StoredFile f = file(c.store, url);
            if (f == null || !String.valueOf(f.fileId).equals(a.optString("attachmentID"))) {
                return Api.fail("-1", "attachment " + url + " was not uploaded");
            }
            // the stand-in grabs no video frames: a video has no cover picture
            attachments.put(new JSONObject().put("sType", a.optString("sType")).put("attachmentUrl", url)
                    .put("attachmentcoverUrl", ""));
        }
        String content = c.field("content");
        if (content.trim().isEmpty() && attachments.length() == 0) {
            return Api.fail("-1", "分享不能为空");
        }
        JSONObject post = new JSONObject()
                .put("ContentID", c.store.newId())
                .put("FromWhereID", "1")
                .put("ContentType", attachments.length() > 0 && "2".equals(attachments.getJSONObject(0).optString("sType")) ? "2" : "1")
                .put("classID", classid)
                .put("PosterID", t.userid)
                .put("PosterType", "2")
                .put("Poster", t.name)
                .put("PosterPhoto", c.store.url(t.photo))
                .put("Content", content)
                .put("AddTime", now())
                .put("Attachments", attachments)
                .put("commentList", new JSONArray())
                .put("zanBy", new JSONArray())
                .put("readBy", new JSONArray().put(t.userid))
                .put("forward", "0")
                .put("isShielding", "0");
        if ("0".equals(classid)) {
            post.put("classIDs", new JSONArray(t.classIds));
        }
        c.store.list("showclass").add(post);
        return Api.ok();
    }

    /** LikeContentRequest {userid, contentid, isZan "1" like / "0" take back}. */
    static JSONObject zan(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        JSONObject post = post(c);
        if (t == null || post == null) {
            return t == null ? Api.noTeacher() : Api.fail("-1", "no such post");
        }
        JSONArray zanBy = post.getJSONArray("zanBy");
        String isZan = c.field("isZan");
        if ("1".equals(isZan) && !Store.contains(zanBy, t.userid)) {
            zanBy.put(t.userid);
            event(c.store, post.optString("PosterID"), "1", t, "", post);
        } else if ("0".equals(isZan)) {
            for (int i = zanBy.length() - 1; i >= 0; i--) {
                if (t.userid.equals(zanBy.optString(i))) {
                    zanBy.remove(i);
                }
            }
        } else if (!"1".equals(isZan)) {
            return Api.fail("-1", "isZan is " + isZan);
        }
        return Api.ok();
    }

    /** MessageSendRequest {userid, contentid, content, receiverID ("0" = the post), receiverType}: {commentList}. */
    static JSONObject comment(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        JSONObject post = post(c);
        if (t == null || post == null) {
            return t == null ? Api.noTeacher() : Api.fail("-1", "no such post");
        }
        String content = c.field("content");
        if (content.trim().isEmpty()) {
            return Api.fail("-1", "请输入评论");
        }
        String receiver = c.field("receiverID");
        String receiverName = "";
        if (!"0".equals(receiver)) {
            JSONObject to = null;
            JSONArray comments = post.getJSONArray("commentList");
            for (int i = 0; i < comments.length(); i++) {
                JSONObject o = comments.getJSONObject(i);
                if (receiver.equals(o.optString("UserID")) && c.field("receiverType").equals(o.optString("UserType"))) {
                    to = o;
                }
            }
            if (to == null) {
                return Api.fail("-1", "no comment by " + receiver + " on this post");
            }
            receiverName = to.optString("Name");
        }
        post.getJSONArray("commentList").put(new JSONObject()
                .put("CommentID", c.store.newId())
                .put("UserID", t.userid)
                .put("UserType", "2")
                .put("Name", t.name)
                .put("ReceiverID", receiver)
                .put("ReceiverName", receiverName)
                .put("Content", content)
                .put("isShielding", "0")
                .put("CreateTime", now()));
        event(c.store, "0".equals(receiver) ? post.optString("PosterID") : receiver, "2", t, content, post);
        return Api.ok().put("commentList", post.getJSONArray("commentList"));
    }

    /** CommentRequest {userid, commentid, contentid}: only one's own comment; {commentList, isComment}. */
    static JSONObject deleteComment(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        JSONObject post = post(c);
        if (t == null || post == null) {
            return t == null ? Api.noTeacher() : Api.fail("-1", "no such post");
        }
        JSONArray comments = post.getJSONArray("commentList");
        int index = commentIndex(comments, c.field("commentid"));
        if (index < 0 || !t.userid.equals(comments.getJSONObject(index).optString("UserID"))
                || !"2".equals(comments.getJSONObject(index).optString("UserType"))) {
            return Api.fail("-1", "not the teacher's comment");
        }
        comments.remove(index);
        return Api.ok().put("commentList", comments)
                .put("isComment", ClassHandlers.showPost(post, t).getString("isComment"));
    }

    /** ShieldCommentRequest {userid, isShielding "1"/"0", commentid, contentid}: a parent's comment; {commentList}. */
    static JSONObject shieldComment(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        JSONObject post = post(c);
        if (t == null || post == null) {
            return t == null ? Api.noTeacher() : Api.fail("-1", "no such post");
        }
        JSONArray comments = post.getJSONArray("commentList");
        int index = commentIndex(comments, c.field("commentid"));
        String shield = c.field("isShielding");
        if (index < 0 || !"1".equals(comments.getJSONObject(index).optString("UserType"))) {
            return Api.fail("-1", "not a parent's comment");
        }
        if (!"1".equals(shield) && !"0".equals(shield)) {
            return Api.fail("-1", "isShielding is " + shield);
        }
        comments.getJSONObject(index).put("isShielding", shield);
        return Api.ok().put("commentList", comments);
    }

    /** ContentRequest {userid, contentid}: only the teacher's own post. */
    static JSONObject deletePost(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        JSONObject post = post(c);
        if (t == null || post == null) {
            return t == null ? Api.noTeacher() : Api.fail("-1", "no such post");
        }
        if (!t.userid.equals(post.optString("PosterID")) || !"2".equals(post.optString("PosterType"))) {
            return Api.fail("-1", "not the teacher's post");
        }
        c.store.list("showclass").remove(post);
        return Api.ok();
    }

    /** ShieldContentRequest {userid, isShielding "1"/"0", contentid}: a parent's post in one of the teacher's classes. */
    static JSONObject shieldPost(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        JSONObject post = post(c);
        if (t == null || post == null) {
            return t == null ? Api.noTeacher() : Api.fail("-1", "no such post");
        }
        String shield = c.field("isShielding");
        if (!"1".equals(post.optString("PosterType")) || !visible(post, t.classIds)) {
            return Api.fail("-1", "not a parent's post in the teacher's classes");
        }
        if (!"1".equals(shield) && !"0".equals(shield)) {
            return Api.fail("-1", "isShielding is " + shield);
        }
        post.put("isShielding", shield);
        return Api.ok();
    }

    /** ContentTypeRequest {userid, contentid}: one more forward of a post. */
    static JSONObject forward(Api c) throws JSONException {
        JSONObject post = post(c);
        if (c.teacher() == null || post == null) {
            return post == null ? Api.fail("-1", "no such post") : Api.noTeacher();
        }
        post.put("forward", String.valueOf(post.optInt("forward") + 1));
        return Api.ok();
    }

    /**
     * PagedListRequest2 {userid, pagenum, pagesize}: the teacher's events, newest first, each with its post as it is now:
     * {data [{type "1" like / "2" comment, actionName, actionPhotoUrl, actionContent, actionCreatetime, ShowID,
     * authorName, authorPhotoUrl, authorContent, authorCreatetime, AuthorAttachment, commentList, isComment, forward,
     * htmlURL}]}.
     */
    static JSONObject related(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        int page = c.data.optInt("pagenum", 1);
        int size = c.data.optInt("pagesize", 10);
        if (page < 1 || size < 1) {
            return Api.fail("-1", "bad page");
        }
        List<JSONObject> mine = new ArrayList<>();
        List<JSONObject> events = c.store.list("showclass_related");
        for (int i = events.size() - 1; i >= 0; i--) {
            JSONObject e = events.get(i);
            if (t.userid.equals(e.optString("to")) && find(c.store, e.optString("ShowID")) != null) {
                mine.add(e);
            }
        }
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i < mine.size() && i < page * size; i++) {
            JSONObject e = mine.get(i);
            JSONObject post = ClassHandlers.showPost(find(c.store, e.optString("ShowID")), t);
            data.put(new JSONObject(e.toString()).put("authorName", post.optString("Poster"))
                    .put("authorPhotoUrl", post.optString("PosterPhoto"))
                    .put("authorContent", post.optString("Content"))
                    .put("authorCreatetime", post.optString("AddTime"))
                    .put("AuthorAttachment", post.getJSONArray("Attachments"))
                    .put("commentList", post.getJSONArray("commentList"))
                    .put("isComment", post.getString("isComment"))
                    .put("forward", post.optString("forward"))
                    .put("htmlURL", c.store.pageUrl("showclass", e.optString("ShowID"))));
        }
        return Api.ok().put("data", data);
    }

    private static void event(Store s, String to, String type, Store.Teacher actor, String content, JSONObject post)
            throws JSONException {
        if (!to.equals(actor.userid)) {
            s.list("showclass_related").add(new JSONObject().put("to", to).put("type", type)
                    .put("actionName", actor.name).put("actionPhotoUrl", s.url(actor.photo))
                    .put("actionContent", content).put("actionCreatetime", now())
                    .put("ShowID", post.optString("ContentID")));
        }
    }

    /** The post named by data.contentid, or null. */
    private static JSONObject post(Api c) {
        return find(c.store, c.field("contentid"));
    }

    private static JSONObject find(Store s, String contentId) {
        for (JSONObject o : s.list("showclass")) {
            if (contentId.equals(o.optString("ContentID"))) {
                return o;
            }
        }
        return null;
    }

    private static int commentIndex(JSONArray comments, String commentId) {
        for (int i = 0; i < comments.length(); i++) {
            if (commentId.equals(comments.optJSONObject(i).optString("CommentID"))) {
                return i;
            }
        }
        return -1;
    }

    private static Store.StoredFile file(Store s, String url) {
        for (Store.StoredFile f : s.files.values()) {
            if (f.url.equals(url)) {
                return f;
            }
        }
        return null;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
