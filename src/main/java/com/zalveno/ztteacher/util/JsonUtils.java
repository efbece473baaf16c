package com.zalveno.ztteacher.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON text to plain Java values, the way Gson reads into Map.class: objects become Maps,
 * arrays Lists, every number a Double, JSON null a null value.
 */
public class JsonUtils {

    /** Parses json; empty or unparsable text, or JSON that is not a clazz, gives null. */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonWithClassDefault(String json, Class<T> clazz) {
        if (json == null || json.trim().length() == 0) return null;
        try {
            Object value = toJava(new JSONTokener(json.trim()).nextValue());
            return clazz.isInstance(value) ? (T) value : null;
        } catch (JSONException e) {
            AppLog.logError("json: " + e.getMessage());
            return null;
        }
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return fromJsonWithClassDefault(json, clazz);
    }

    private static Object toJava(Object value) throws JSONException {
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) list.add(toJava(array.get(i)));
            return list;
        }
        if (value instanceof Number) return ((Number) value).doubleValue();
        return value;
    }
}
