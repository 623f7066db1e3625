package com.jp.bootstrap.internal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.AbstractList;
import java.util.List;

/** An org.json array whose values can be read as a list, with typed accessors for nested objects. */
public class JsonArray extends JSONArray {
    /** A live view of the values; both names are one list. */
    public final List<Object> values = new AbstractList<Object>() {
        @Override
        public Object get(int index) {
            return opt(index);
        }

        @Override
        public int size() {
            return length();
        }
    };
    public final List<Object> elements = values;
    public final List<Object> items = values;

    public JsonArray() {
    }

    private JsonArray(JSONArray source) {
        for (int i = 0; i < source.length(); i++) {
            put(source.opt(i));
        }
    }

    static JsonArray of(JSONArray value) {
        return value == null || value instanceof JsonArray ? (JsonArray) value : new JsonArray(value);
    }

    public JsonObject getObject(int index) {
        Object value = opt(index);
        if (value instanceof JSONObject) {
            return JsonObject.of((JSONObject) value);
        }
        throw rethrow(new JSONException("JSONArray[" + index + "] is not an object"));
    }

    /** Throws a checked exception undeclared, as Kotlin code does. */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
