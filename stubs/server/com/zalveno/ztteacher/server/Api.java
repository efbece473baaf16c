// Part of the stand-in for the app's backend: one posted action (act + data) and the answers' common shapes.
package com.zalveno.ztteacher.server;

import org.json.JSONException;
import org.json.JSONObject;

/** What a handler gets: the action, its data, the store; and the helpers every handler answers with. */
final class Api {

    /** One action's handler. Throwing a JSONException answers status "-1" with the message. */
    interface Handler {
        JSONObject handle(Api call) throws JSONException;
    }

    final String act;
    final JSONObject data;
    final Store store;
    /** This request's JSESSIONID (sent back in Set-Cookie). */
    final String session;

    Api(String act, JSONObject data, Store store, String session) {
        this.act = act;
        this.data = data;
        this.store = store;
        this.session = session;
    }

    /** A data field as text ("" when missing or null). */
    String field(String key) {
        Object v = data.opt(key);
        return v == null || v == JSONObject.NULL ? "" : String.valueOf(v);
    }

    /** The teacher named by data.userid, or null (logged on stderr so slots sent wrong show up). */
    Store.Teacher teacher() {
        Store.Teacher t = store.teacherById(field("userid"));
        if (t == null) {
            System.err.println("[stub-server] " + act + ": no teacher with userid '" + field("userid") + "'");
        }
        return t;
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "0");
    }

    static JSONObject fail(String status, String msg) throws JSONException {
        return new JSONObject().put("status", status).put("msg", msg);
    }

    static JSONObject noTeacher() throws JSONException {
        return fail("-1", "unknown user");
    }
}
