// Part of the stand-in for the app's backend: the principal's mailbox (园长信箱), a teacher's mails and their replies.
package com.zalveno.ztteacher.server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mails are the store's list "email" (newest last): {mailID, senderID, senderType "2" (a teacher), senderName,
 * isAnonymity "0"|"1", contents, CreateTime, replayList [{senderType ("1" the principal, "2" the teacher), senderName,
 * contents, CreateTime}]}. A teacher sees the mails she sent; texts go out URL-encoded, as the app decodes them.
 */
final class MailHandlers {

    static void register(Map<String, Api.Handler> actions) {
        actions.put("get_email", MailHandlers::getEmail);
        actions.put("get_email_detail", MailHandlers::getDetail);
        actions.put("send_email", MailHandlers::send);
        actions.put("send_email_reply", MailHandlers::reply);
    }

    /** PrincipalMailRequest {userid, pagenum, pagesize}: the teacher's mails, newest first. */
    static JSONObject getEmail(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        int page = c.data.optInt("pagenum", 0), size = c.data.optInt("pagesize", 0);
        if (t == null || page < 1 || size < 1) {
            return t == null ? Api.noTeacher() : Api.fail("-1", "bad page");
        }
        List<JSONObject> mails = new ArrayList<>();
        for (JSONObject mail : c.store.list("email")) {
            if (t.userid.equals(mail.getString("senderID"))) {
                mails.add(0, mail);
            }
        }
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i < mails.size() && i < page * size; i++) {
            JSONObject mail = mails.get(i);
            data.put(new JSONObject().put("mailID", mail.getString("mailID")).put("senderType", mail.getString("senderType"))
                    .put("senderName", mail.getString("senderName")).put("isAnonymity", mail.getString("isAnonymity"))
                    .put("contents", encode(mail.getString("contents"))).put("CreateTime", mail.getString("CreateTime"))
                    .put("replayList", replies(mail)));
        }
        return Api.ok().put("data", data);
    }

    /** PosterContentRequest {userid, contentid (the mailID), posterType}: {data {replayList}}. */
    static JSONObject getDetail(Api c) throws JSONException {
        JSONObject mail = mail(c, c.field("contentid"));
        return mail == null ? Api.fail("-1", "no such mail") : Api.ok().put("data", new JSONObject().put("replayList", replies(mail)));
    }

    /** AnonymousPostRequest {userid, content (1 to 2000 characters), isAnonymity 0|1}. */
    static JSONObject send(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        String content = c.field("content"), anonymous = c.field("isAnonymity");
        if (t == null) {
            return Api.noTeacher();
        }
        if (content.trim().isEmpty() || content.length() > 2000 || !anonymous.matches("[01]")) {
            return Api.fail("-1", "bad content or isAnonymity");
        }
        c.store.list("email").add(new JSONObject().put("mailID", c.store.newId()).put("senderID", t.userid)
                .put("senderType", "2").put("senderName", t.name).put("isAnonymity", anonymous).put("contents", content)
                .put("CreateTime", now()).put("replayList", new JSONArray()));
        return Api.ok();
    }

    /** CommentReplyRequest {userid, parentID (the mailID), content}: the thread's replies, at the top level. */
    static JSONObject reply(Api c) throws JSONException {
        JSONObject mail = mail(c, c.field("parentID"));
        String content = c.field("content");
        if (mail == null || content.trim().isEmpty()) {
            return Api.fail("-1", "no such mail, or no content");
        }
        mail.getJSONArray("replayList").put(new JSONObject().put("senderType", "2").put("senderName", mail.getString("senderName"))
                .put("contents", content).put("CreateTime", now()));
        return Api.ok().put("replayList", replies(mail));
    }

    /** The teacher's own mail of this id, or null. */
    private static JSONObject mail(Api c, String id) throws JSONException {
        Store.Teacher t = c.teacher();
        for (JSONObject mail : c.store.list("email")) {
            if (t != null && mail.getString("mailID").equals(id) && t.userid.equals(mail.getString("senderID"))) {
                return mail;
            }
        }
        return null;
    }

    private static JSONArray replies(JSONObject mail) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray replies = mail.getJSONArray("replayList");
        for (int i = 0; i < replies.length(); i++) {
            out.put(new JSONObject(replies.getJSONObject(i).toString()).put("contents", encode(replies.getJSONObject(i).getString("contents"))));
        }
        return out;
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
