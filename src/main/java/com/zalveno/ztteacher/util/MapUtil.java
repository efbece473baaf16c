/*
 * Null-tolerant reads from raw Map values, and in-place conversion of Double values to integer
 * strings. The get methods return "" or an empty HashMap instead of null. normalizeMap and
 * normalizeList rewrite the given maps themselves rather than copying them, so callers see the
 * changes in their own objects.
 */
package com.zalveno.ztteacher.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 对Map工具类，取出值，如果为空则填充空值
 */
public class MapUtil {

    /**
     * A present null value and an absent key both give "", so a caller cannot tell them apart.
     */
    public static Object getOrEmpty(Map map, String key) {
        if (map.get(key) != null) {
            return map.get(key);
        } else {
            return "";
        }
    }

    public static String getStringOrEmpty(Map map, String key) {
        if (map != null) {
            // The text "null" also counts as missing; any other value, e.g. Integer 5, becomes "5"
            // through String.valueOf.
            if (map.containsKey(key) && map.get(key) != null && !"null".equals(map.get(key))) {
                return String.valueOf(map.get(key));
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    public static Map getMapOrEmpty(Map map, String key) {
        Map result = new HashMap();
        if (!StringUtils2.isEmptyObject(map)) {
            if (map.containsKey(key)) {
                if (!StringUtils2.isEmptyObject(map.get(key))) {
                    // The stored Map itself is returned, not a copy, and the value must be a Map
                    // or the cast throws ClassCastException.
                    result = (Map) map.get(key);
                }
            }
        }
        return result;
    }

    public static List<Map> normalizeList(List tempList) {
        List<Map> list = new ArrayList<>();
        if (tempList == null) {
            return list;
        }
        for (int i = 0; i < tempList.size(); ++i) {
            if (tempList.get(i) != null) {
                Map map = (Map) tempList.get(i);
                Set<String> keySet = map.keySet();
                for (String key : keySet) {
                    // Doubles are truncated toward zero and stored as strings: 3.0 becomes "3",
                    // 2.7 becomes "2" and -2.7 becomes "-2". Other values are left as they are.
                    if (map.get(key) instanceof Double) {
                        Double d = (Double) map.get(key);
                        int x = d.intValue();
                        map.put(key, String.valueOf(x));
                    }
                }
                // Null entries are dropped, so the result can be shorter than the input; non-null
                // entries must be Maps.
                list.add(map);
            }
        }
        return list;
    }

    public static Map normalizeMap(Map<String, Object> tempMap) {
        if (tempMap != null) {
            Set<String> sets = tempMap.keySet();
            for (String key : sets) {
                if (tempMap.get(key) instanceof Double) {
                    Double d = (Double) tempMap.get(key);
                    int x = d.intValue();
                    tempMap.put(key, String.valueOf(x));
                }
            }
        }
        return tempMap;
    }

    // The same methods under the names some screens call.
    public static String getString(Map map, String key) {
        return getStringOrEmpty(map, key);
    }

    public static Map toMap(Map map) {
        return normalizeMap(map);
    }

    public static List<Map> toList(List<Map> list) {
        return normalizeList(list);
    }

    public static List<Map> toMapList(List list) {
        return normalizeList(list);
    }
}
