// Part of the stand-in for the app's backend: the push server the JPush stand-in (stubs/sdk/cn/jpush) takes its custom messages from (jpush_pull).
package com.zalveno.ztteacher.server;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pushes wait in the store's list "jpush": {audience (an alias or tag as the app sets them at sign-in), message, extras},
 * until a device of that alias or tag takes them.
 */
final class PushHandlers {

    static void register(Map<String, Api.Handler> actions) {
        actions.put("jpush_pull", PushHandlers::pull);
    }

    /** A kid's stored sign-in (state "1") or sign-out ("2"): a custom message to each teacher of the school, extras {type, kidName}. */
    static void punch(Store s, String kidId, String state) throws JSONException {
        Store.Kid k = s.kids.get(kidId);
        for (Store.Teacher t : s.teachers.values()) {
            s.list("jpush").add(new JSONObject().put("audience", "teacher" + t.userid)
                    .put("message", k.kidName + ("1".equals(state) ? "入园" : "离园"))
                    .put("extras", new JSONObject().put("type", state).put("kidName", k.kidName)));
        }
    }

    /** {alias, tags [...]}: {messages [{message, extras}]}, the pushes waiting for the alias or one of the tags, now taken. */
    static JSONObject pull(Api c) throws JSONException {
        Set<String> audience = new HashSet<>();
        audience.add(c.field("alias"));
        JSONArray tags = c.data.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            audience.add(tags.getString(i));
        }
        JSONArray messages = new JSONArray();
        for (Iterator<JSONObject> it = c.store.list("jpush").iterator(); it.hasNext(); ) {
            JSONObject push = it.next();
            if (audience.contains(push.getString("audience"))) {
                messages.put(push);
                it.remove();
            }
        }
        return Api.ok().put("messages", messages);
    }
}
