// Part of the stand-in for the app's backend: the home tab's module grid and its unread counts.
package com.zalveno.ztteacher.server;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HomeHandlers {

    static void register(Map<String, Api.Handler> actions) {
        actions.put("get_homepage", HomeHandlers::getHomepage);
        actions.put("red_dot_a_module_all", HomeHandlers::redDotAll);
        actions.put("red_dot_a_module", HomeHandlers::redDot);
    }

    /** {status "0", data [{moduleCode, moduleName, moduleUrl, <moduleCode>: {addrole, deleterole, queryrole, readstatisticrole, updaterole}}]}, the teacher's modules in grid order. */
    static JSONObject getHomepage(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        JSONArray data = new JSONArray();
        for (Map.Entry<String, JSONObject> e : t.modules.entrySet()) {
            Store.Module m = c.store.modules.get(e.getKey());
            data.put(new JSONObject()
                    .put("moduleCode", m.code)
                    .put("moduleName", m.name)
                    .put("moduleUrl", c.store.baseUrl + "img/module-" + m.code + ".png")
                    .put(m.code, new JSONObject(e.getValue().toString())));
        }
        return Api.ok().put("data", data);
    }

    /** {status "0", data [{moduleCode, unread_num}]} for each of the teacher's modules. */
    static JSONObject redDotAll(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        JSONArray data = new JSONArray();
        for (String code : t.modules.keySet()) {
            data.put(new JSONObject().put("moduleCode", code).put("unread_num", String.valueOf(c.store.unread(t, code))));
        }
        return Api.ok().put("data", data);
    }

    /** ModuleRequest {moduleCode}: {status "0", data {red_dotBean {moduleCode, unread_num}}} (ClassCircleFragment reads it). */
    static JSONObject redDot(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        String code = c.field("moduleCode");
        if (code.isEmpty()) {
            return Api.fail("-1", "no moduleCode");
        }
        JSONObject bean = new JSONObject().put("moduleCode", code).put("unread_num", String.valueOf(c.store.unread(t, code)));
        return Api.ok().put("data", new JSONObject().put("red_dotBean", bean));
    }
}
