// Part of the stand-in for the app's backend: the chat groups, their members and profiles, and the chat server the RongCloud stand-in (stubs/sdk/io/rong) talks to (rong_* actions).
package com.zalveno.ztteacher.server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Groups: each class has a class group (seed lists.chatGroups, groupType "2": the class's parents, teachers and the
 * principals), each kid a family group "f&lt;kidID&gt;" (groupType "1": the kid's parents, the class's teachers and
 * the principals). Principals and teachers' personal pages are seeded under lists.principals and
 * lists.teacherProfiles. Chat tokens are the sign-in's "rong-token-&lt;user id&gt;"; messages, read and cleared
 * marks and do-not-disturb are kept under lists.rongMessages and lists.rongMarks.
 */
final class ChatHandlers {

    private static final String TOKEN_PREFIX = "rong-token-";

    static void register(Map<String, Api.Handler> actions) {
        actions.put("get_groupinfo", ChatHandlers::getGroupInfo);
        actions.put("get_chat_userinfo", ChatHandlers::getChatUserInfo);
        actions.put("get_group_members", ChatHandlers::getGroupMembers);
        actions.put("get_group_list_byname", ChatHandlers::getGroupListByName);
        actions.put("get_family_info", ChatHandlers::getFamilyInfo);
        actions.put("get_teacherInfo", ChatHandlers::getTeacherInfo);
        actions.put("update_teacherInfo", ChatHandlers::updateTeacherInfo);
        actions.put("rong_connect", ChatHandlers::rongConnect);
        actions.put("rong_send", ChatHandlers::rongSend);
        actions.put("rong_history", ChatHandlers::rongHistory);
        actions.put("rong_conversations", ChatHandlers::rongConversations);
        actions.put("rong_delete", ChatHandlers::rongDelete);
        actions.put("rong_notify", ChatHandlers::rongNotify);
    }

    // ---- groups and their members ----

    static String familyGroupId(Store.Kid k) {
        return "f" + k.kidID;
    }

    static String familyGroupName(Store.Kid k) {
        return k.kidName + "的家庭群";
    }

    /** Every group of the school: {groupID, groupName, groupType, groupPhoto, classID, kidID ("" for class groups)}. */
    static List<JSONObject> groups(Store s) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject g : s.list("chatGroups")) {
            out.add(new JSONObject(g.toString()).put("kidID", ""));
        }
        for (Store.Kid k : s.kids.values()) {
            out.add(new JSONObject().put("groupID", familyGroupId(k)).put("groupName", familyGroupName(k))
                    .put("groupType", "1").put("groupPhoto", s.url(k.kidPhoto)).put("classID", k.classID)
                    .put("kidID", k.kidID));
        }
        return out;
    }

    static JSONObject group(Store s, String groupId) throws JSONException {
        for (JSONObject g : groups(s)) {
            if (g.getString("groupID").equals(groupId)) {
                return g;
            }
        }
        return null;
    }

    /** The kids whose families are in the group. */
    static List<Store.Kid> kidsOf(Store s, JSONObject group) {
        List<Store.Kid> out = new ArrayList<>();
        for (Store.Kid k : s.kids.values()) {
            if (group.optString("kidID").isEmpty() ? k.classID.equals(group.optString("classID"))
                    : k.kidID.equals(group.optString("kidID"))) {
                out.add(k);
            }
        }
        return out;
    }

    static List<Store.Teacher> teachersOf(Store s, JSONObject group) {
        List<Store.Teacher> out = new ArrayList<>();
        for (Store.Teacher t : s.teachers.values()) {
            if (t.classIds.contains(group.optString("classID"))) {
                out.add(t);
            }
        }
        return out;
    }

    static boolean isMember(Store s, JSONObject group, String userId) {
        if (principal(s, userId) != null) {
            return true;
        }
        for (Store.Teacher t : teachersOf(s, group)) {
            if (t.userid.equals(userId)) {
                return true;
            }
        }
        for (Store.Kid k : kidsOf(s, group)) {
            for (Store.Parent p : k.parents) {
                if (p.parentID.equals(userId)) {
                    return true;
                }
            }
        }
        return false;
    }

    static JSONObject principal(Store s, String userId) {
        for (JSONObject p : s.list("principals")) {
            if (p.optString("userid").equals(userId)) {
                return p;
            }
        }
        return null;
    }

    /** A parent by id with the kids they are parent of, or null. */
    static Map<Store.Kid, Store.Parent> parent(Store s, String parentId) {
        Map<Store.Kid, Store.Parent> out = new LinkedHashMap<>();
        for (Store.Kid k : s.kids.values()) {
            for (Store.Parent p : k.parents) {
                if (p.parentID.equals(parentId)) {
                    out.put(k, p);
                }
            }
        }
        return out.isEmpty() ? null : out;
    }

    /** A chat user's name, or null when nobody has the id. */
    static String nameOf(Store s, String userId) {
        Store.Teacher t = s.teacherById(userId);
        if (t != null) {
            return t.name;
        }
        JSONObject p = principal(s, userId);
        if (p != null) {
            return p.optString("name");
        }
        Map<Store.Kid, Store.Parent> parent = parent(s, userId);
        if (parent != null) {
            Map.Entry<Store.Kid, Store.Parent> first = parent.entrySet().iterator().next();
            return first.getKey().kidName + first.getValue().relationship;
        }
        return null;
    }

    /** The signed-in teacher's group named by data.groupId; null answers are sent as they are. */
    private static JSONObject teachersGroup(Api c, Store.Teacher t) throws JSONException {
        JSONObject g = group(c.store, c.field("groupId"));
        return g != null && isMember(c.store, g, t.userid) ? g : null;
    }

    /** GroupIdRequest {userid, groupId}: {groupInfo {groupName, groupType, groupPhoto, groupID}} of one of the teacher's groups. */
    static JSONObject getGroupInfo(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        JSONObject g = teachersGroup(c, t);
        if (g == null) {
            return Api.fail("-1", "no such group");
        }
        return Api.ok().put("groupInfo", brief(g));
    }

    private static JSONObject brief(JSONObject g) throws JSONException {
        return new JSONObject().put("groupID", g.getString("groupID")).put("groupName", g.getString("groupName"))
                .put("groupType", g.getString("groupType")).put("groupPhoto", g.getString("groupPhoto"));
    }

    /**
     * ChatGroupRequest {userid, groupId, chatUserId}: {userInfo {userType (1 parent, 2 teacher, 3 principal), photoUrl,
     * userID, groupType, relationList [{relationship, userName, kidName}]}}: a parent has one relation per kid of
     * theirs in the group, a teacher or principal one relation naming them.
     */
    static JSONObject getChatUserInfo(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        JSONObject g = teachersGroup(c, t);
        String user = c.field("chatUserId");
        if (g == null || !isMember(c.store, g, user)) {
            return Api.fail("-1", "not in the group");
        }
        JSONObject info = new JSONObject().put("userID", user).put("groupType", g.getString("groupType"));
        JSONArray relations = new JSONArray();
        Store.Teacher teacher = c.store.teacherById(user);
        JSONObject principal = principal(c.store, user);
        if (teacher != null || principal != null) {
            info.put("userType", teacher != null ? "2" : "3")
                    .put("photoUrl", teacher != null ? c.store.url(teacher.photo) : principal.optString("photo"));
            relations.put(new JSONObject().put("relationship", teacher != null ? "老师" : "园长")
                    .put("userName", nameOf(c.store, user)).put("kidName", ""));
        } else {
            info.put("userType", "1");
            for (Store.Kid k : kidsOf(c.store, g)) {
                for (Store.Parent p : k.parents) {
                    if (p.parentID.equals(user)) {
                        info.put("photoUrl", c.store.url(p.photo));
                        relations.put(new JSONObject().put("relationship", p.relationship).put("userName", p.name)
                                .put("kidName", k.kidName));
                    }
                }
            }
        }
        return Api.ok().put("userInfo", info.put("relationList", relations));
    }

    /**
     * GroupDetailRequest {userid, groupId}: {kidId (the family group's kid, "" for a class group), familyList [{userID,
     * photoUrl, callName}], teacherList and kidgardenList [{userID, photoUrl, teacherName}]}.
     */
    static JSONObject getGroupMembers(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        JSONObject g = teachersGroup(c, t);
        if (g == null) {
            return Api.fail("-1", "no such group");
        }
        JSONArray family = new JSONArray();
        for (Store.Kid k : kidsOf(c.store, g)) {
            for (Store.Parent p : k.parents) {
                family.put(new JSONObject().put("userID", p.parentID).put("photoUrl", c.store.url(p.photo))
                        .put("callName", k.kidName + p.relationship));
            }
        }
        JSONArray teachers = new JSONArray();
        for (Store.Teacher m : teachersOf(c.store, g)) {
            teachers.put(new JSONObject().put("userID", m.userid).put("photoUrl", c.store.url(m.photo))
                    .put("teacherName", m.name));
        }
        JSONArray principals = new JSONArray();
        for (JSONObject p : c.store.list("principals")) {
            principals.put(new JSONObject().put("userID", p.getString("userid")).put("photoUrl", p.getString("photo"))
                    .put("teacherName", p.getString("name")));
        }
        return Api.ok().put("kidId", g.getString("kidID")).put("familyList", family).put("teacherList", teachers)
                .put("kidgardenList", principals);
    }

    /** GroupCreateRequest {userid, groupName}: {groups [{groupID, groupName, groupType, groupPhoto}]}, the teacher's groups whose name holds the text. */
    static JSONObject getGroupListByName(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        String name = c.field("groupName").trim();
        JSONArray found = new JSONArray();
        for (JSONObject g : groups(c.store)) {
            if (g.getString("groupName").contains(name) && isMember(c.store, g, t.userid)) {
                found.put(brief(g));
            }
        }
        return Api.ok().put("groups", found);
    }

    /**
     * ParentKidRequest {userid, parentID, kidid}: {data {familyName, famliyCall, mobile, cardNo, relationshipName,
     * isMainContact ("1" the kid's first parent), relationshipID, firstLoginTime}} of a parent of one of the
     * teacher's kids; kidid picks which of the parent's kids the relation is for (else their first).
     */
    static JSONObject getFamilyInfo(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        Map<Store.Kid, Store.Parent> parent = parent(c.store, c.field("parentID"));
        if (parent == null) {
            return Api.fail("-1", "no such parent");
        }
        Map.Entry<Store.Kid, Store.Parent> relation = parent.entrySet().iterator().next();
        for (Map.Entry<Store.Kid, Store.Parent> e : parent.entrySet()) {
            if (e.getKey().kidID.equals(c.field("kidid"))) {
                relation = e;
            }
        }
        Store.Kid kid = relation.getKey();
        Store.Parent p = relation.getValue();
        if (!t.classIds.contains(kid.classID)) {
            return Api.fail("-1", "not a parent of the teacher's kids");
        }
        int index = kid.parents.indexOf(p);
        return Api.ok().put("data", new JSONObject().put("familyName", p.name)
                .put("famliyCall", kid.kidName + p.relationship).put("mobile", p.mobile).put("cardNo", "")
                .put("relationshipName", p.relationship).put("isMainContact", index == 0 ? "1" : "0")
                .put("relationshipID", String.valueOf(index + 1)).put("firstLoginTime", ""));
    }

    /** The personal page of a teacher or principal (seed lists.teacherProfiles), made on first use. */
    static JSONObject profile(Store s, String userId) throws JSONException {
        for (JSONObject p : s.list("teacherProfiles")) {
            if (p.optString("userid").equals(userId)) {
                return p;
            }
        }
        JSONObject p = new JSONObject().put("userid", userId).put("userProfile", "").put("userHonor", "")
                .put("graduateSchool", "").put("homePagePhotos", new JSONArray()).put("albumPhotos", new JSONArray());
        s.list("teacherProfiles").add(p);
        return p;
    }

    /**
     * TeacherInfoRequest {userid, teacherid}: {teacherInfo {name, mobile, photoUrl, userProfile, userHonor,
     * graduateSchool (the three URL-encoded), homePagePhotos and albumPhotos [{pictureUrl}]}} of a teacher or principal.
     */
    static JSONObject getTeacherInfo(Api c) throws JSONException {
        if (c.teacher() == null) {
            return Api.noTeacher();
        }
        String id = c.field("teacherid");
        Store.Teacher t = c.store.teacherById(id);
        JSONObject principal = principal(c.store, id);
        if (t == null && principal == null) {
            return Api.fail("-1", "no such teacher");
        }
        JSONObject p = profile(c.store, id);
        JSONObject info = new JSONObject().put("name", nameOf(c.store, id))
                .put("mobile", t != null ? t.phone : principal.getString("phone"))
                .put("photoUrl", t != null ? c.store.url(t.photo) : principal.getString("photo"));
        for (String field : new String[]{"userProfile", "userHonor", "graduateSchool"}) {
            info.put(field, URLEncoder.encode(p.getString(field), StandardCharsets.UTF_8));
        }
        for (String field : new String[]{"homePagePhotos", "albumPhotos"}) {
            JSONArray photos = new JSONArray();
            JSONArray urls = p.getJSONArray(field);
            for (int i = 0; i < urls.length(); i++) {
                photos.put(new JSONObject().put("pictureUrl", urls.getString(i)));
            }
            info.put(field, photos);
        }
        return Api.ok().put("teacherInfo", info);
    }

    /** UserProfileRequest {userid, userProfile, userHonor, graduateSchool}: the teacher's own page takes the fields sent (at least one). */
    static JSONObject updateTeacherInfo(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        JSONObject p = profile(c.store, t.userid);
        int n = 0;
        for (String field : new String[]{"userProfile", "userHonor", "graduateSchool"}) {
            if (c.data.has(field)) {
                p.put(field, c.field(field).trim());
                n++;
            }
        }
        return n == 0 ? Api.fail("-1", "nothing to update") : Api.ok();
    }

    // ---- the chat server of the RongCloud stand-in ----

    /** The chat user of data.token, or null. */
    private static String chatUser(Api c) {
        String token = c.field("token");
        String user = token.startsWith(TOKEN_PREFIX) ? token.substring(TOKEN_PREFIX.length()) : "";
        return nameOf(c.store, user) == null ? null : user;
    }

    /** {token}: {userId} for a token the sign-in issued; "-1" for any other. */
    static JSONObject rongConnect(Api c) throws JSONException {
        String user = chatUser(c);
        return user == null ? Api.fail("-1", "token incorrect") : Api.ok().put("userId", user);
    }

    /** The group of data.type/targetId when the token's user is a member; null otherwise. */
    private static JSONObject conversation(Api c, String user) throws JSONException {
        if (user == null || !"group".equals(c.field("type"))) {
            return null;
        }
        JSONObject g = group(c.store, c.field("targetId"));
        return g != null && isMember(c.store, g, user) ? g : null;
    }

    /** The user's marks on a conversation {user, targetId, read, cleared (message ids), doNotDisturb}. */
    private static JSONObject marks(Store s, String user, String targetId) throws JSONException {
        for (JSONObject m : s.list("rongMarks")) {
            if (m.getString("user").equals(user) && m.getString("targetId").equals(targetId)) {
                return m;
            }
        }
        JSONObject m = new JSONObject().put("user", user).put("targetId", targetId).put("read", 0).put("cleared", 0)
                .put("doNotDisturb", false);
        s.list("rongMarks").add(m);
        return m;
    }

    /** The group's messages after the user's cleared mark, oldest first. */
    private static List<JSONObject> visible(Store s, String user, String targetId) throws JSONException {
        int cleared = marks(s, user, targetId).getInt("cleared");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : s.list("rongMessages")) {
            if (m.getString("targetId").equals(targetId) && m.getInt("id") > cleared) {
                out.add(m);
            }
        }
        return out;
    }

    /** {token, type "group", targetId, text}: a member's message to the group: {message {type, targetId, sender, senderName, text, id}}. */
    static JSONObject rongSend(Api c) throws JSONException {
        String user = chatUser(c);
        JSONObject g = conversation(c, user);
        String text = c.field("text").trim();
        if (g == null || text.isEmpty()) {
            return Api.fail("-1", g == null ? "not a member" : "empty message");
        }
        JSONObject m = new JSONObject().put("id", Integer.parseInt(c.store.newId())).put("type", "group")
                .put("targetId", g.getString("groupID")).put("sender", user).put("senderName", nameOf(c.store, user))
                .put("text", text);
        c.store.list("rongMessages").add(m);
        marks(c.store, user, g.getString("groupID")).put("read", m.getInt("id"));
        return Api.ok().put("message", m);
    }

    /** {token, type, targetId}: {messages [...]}, what the user has not cleared; they are read from now on. */
    static JSONObject rongHistory(Api c) throws JSONException {
        String user = chatUser(c);
        JSONObject g = conversation(c, user);
        if (g == null) {
            return Api.fail("-1", "not a member");
        }
        List<JSONObject> messages = visible(c.store, user, g.getString("groupID"));
        if (!messages.isEmpty()) {
            marks(c.store, user, g.getString("groupID")).put("read", messages.get(messages.size() - 1).getInt("id"));
        }
        return Api.ok().put("messages", new JSONArray(messages));
    }

    /** {token}: {conversations [{type, targetId, title, unread (others' messages after the read mark), doNotDisturb, latest}]}, newest first. */
    static JSONObject rongConversations(Api c) throws JSONException {
        String user = chatUser(c);
        if (user == null) {
            return Api.fail("-1", "token incorrect");
        }
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject g : groups(c.store)) {
            List<JSONObject> messages = visible(c.store, user, g.getString("groupID"));
            if (messages.isEmpty() || !isMember(c.store, g, user)) {
                continue;
            }
            JSONObject marks = marks(c.store, user, g.getString("groupID"));
            int unread = 0;
            for (JSONObject m : messages) {
                if (m.getInt("id") > marks.getInt("read") && !m.getString("sender").equals(user)) {
                    unread++;
                }
            }
            rows.add(new JSONObject().put("type", "group").put("targetId", g.getString("groupID"))
                    .put("title", g.getString("groupName")).put("unread", unread)
                    .put("doNotDisturb", marks.getBoolean("doNotDisturb"))
                    .put("latest", messages.get(messages.size() - 1)));
        }
        rows.sort((a, b) -> b.optJSONObject("latest").optInt("id") - a.optJSONObject("latest").optInt("id"));
        return Api.ok().put("conversations", new JSONArray(rows));
    }

    /** {token, type, targetId}: clears the group's messages for this user only. */
    static JSONObject rongDelete(Api c) throws JSONException {
        String user = chatUser(c);
        JSONObject g = conversation(c, user);
        if (g == null) {
            return Api.fail("-1", "not a member");
        }
        List<JSONObject> all = c.store.list("rongMessages");
        marks(c.store, user, g.getString("groupID")).put("cleared", all.isEmpty() ? 0 : all.get(all.size() - 1).getInt("id"));
        return Api.ok();
    }

    /** {token, type, targetId, status ("0" do not disturb, "1" notify; none only reads)}: {doNotDisturb}. */
    static JSONObject rongNotify(Api c) throws JSONException {
        String user = chatUser(c);
        JSONObject g = conversation(c, user);
        String status = c.field("status");
        if (g == null || !("".equals(status) || "0".equals(status) || "1".equals(status))) {
            return Api.fail("-1", "bad conversation or status");
        }
        JSONObject marks = marks(c.store, user, g.getString("groupID"));
        if (!status.isEmpty()) {
            marks.put("doNotDisturb", "0".equals(status));
        }
        return Api.ok().put("doNotDisturb", marks.getBoolean("doNotDisturb"));
    }
}
