package com.prinonex.launcher;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

/**
 * Reads and writes the launcher's JSON files (manifest.json, installed.json, launcher.json)
 * through Gson. Objects are maps, arrays lists and numbers doubles.
 */
final class Json {

    private static final Gson GSON = new Gson();

    private static final Type OBJECT_TYPE = new TypeToken<Map<String, Object>>() { }.getType();

    private Json() { }

    /** Parses text that must be a JSON object. Anything else throws IOException. */
    static Map<String, Object> parseObject(String text) throws IOException {
        Map<String, Object> result;
        try {
            result = GSON.fromJson(text, OBJECT_TYPE);
        } catch (JsonParseException e) {
            throw new IOException("Not valid JSON: " + e.getMessage(), e);
        }
        // Gson gives null for empty text and for the literal null.
        if (result == null) {
            throw new IOException("Not a JSON object");
        }
        return result;
    }

    static String getString(Map<?, ?> map, String key, String fallback) {
        Object value = map.get(key);
        return value instanceof String ? (String)value : fallback;
    }

    static double getNumber(Map<?, ?> map, String key, double fallback) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number)value).doubleValue() : fallback;
    }

    static boolean getBoolean(Map<?, ?> map, String key, boolean fallback) {
        Object value = map.get(key);
        return value instanceof Boolean ? (Boolean)value : fallback;
    }

    /** The nested object under the key, or an empty map when there is none. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> getObject(Map<?, ?> map, String key) {
        Object value = map.get(key);
        return value instanceof Map ? (Map<String, Object>)value : new LinkedHashMap<String, Object>();
    }

    /** The strings of the array under the key, or an empty list when there is none. */
    static List<String> getStrings(Map<?, ?> map, String key) {
        List<String> result = new ArrayList<String>();
        Object value = map.get(key);
        if (value instanceof List) {
            for (Object item : (List<?>)value) {
                if (item instanceof String) {
                    result.add((String)item);
                }
            }
        }
        return result;
    }

    static String write(Object value) {
        return GSON.toJson(value);
    }
}
