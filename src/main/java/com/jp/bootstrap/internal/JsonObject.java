/*
 * Subclass of org.json's JSONObject that hands nested objects back as JsonObject and rethrows the
 * checked JSONException unchecked, so callers need no throws clause. Copying a plain JSONObject,
 * through the constructor or of, converts nested objects recursively through of, while arrays are
 * converted only when read through getArray or optArray. The members map and its aliases read the
 * live object through keys() and opt(), so they reflect later puts. Several put and opt overloads
 * take the value or fallback before the key, and all of them delegate to org.json's key-first
 * methods.
 */
package com.jp.bootstrap.internal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** An org.json object whose members can be read as a map, with typed accessors for nested values. */
public class JsonObject extends JSONObject {
    /**
     * The same sentinel object as JSONObject.NULL, so identity checks against either one hold.
     */
    public static final Object NULL = JSONObject.NULL;

    /** A live view of the members; the three names are one map. */
    public final Map<String, Object> members = new AbstractMap<String, Object>() {
        @Override
        public Set<Entry<String, Object>> entrySet() {
            return new AbstractSet<Entry<String, Object>>() {
                @Override
                public Iterator<Entry<String, Object>> iterator() {
                    // A new key iterator for each pass; each entry's value is read with opt when
                    // next is called, so the entry holds the value at that moment.
                    Iterator<String> keys = keys();
                    return new Iterator<Entry<String, Object>>() {
                        @Override
                        public boolean hasNext() {
                            return keys.hasNext();
                        }

                        @Override
                        public Entry<String, Object> next() {
                            String key = keys.next();
                            return new SimpleImmutableEntry<>(key, opt(key));
                        }
                    };
                }

                @Override
                public int size() {
                    return length();
                }
            };
        }

        @Override
        public boolean containsKey(Object key) {
            // Non-String keys are never present; has answers directly instead of the inherited
            // scan over every entry.
            return key instanceof String && has((String) key);
        }
    };
    /**
     * All three aliases are the same map instance as members.
     */
    public final Map<String, Object> map = members;
    public final Map<String, Object> valueMap = members;
    public final Map<String, Object> fields = members;

    public JsonObject() {
    }

    public JsonObject(String json) {
        // A parse failure surfaces as an unchecked JSONException before any copying; the parsed
        // object is then copied so its nested objects become JsonObject.
        this(parse(json));
    }

    private JsonObject(JSONObject source) {
        try {
            JSONArray names = source.names();
            // names() gives null for an empty object, so the null check turns an empty source into
            // an empty copy.
            for (int i = 0; names != null && i < names.length(); i++) {
                Object value = source.get(names.getString(i));
                // Nested objects are converted through of, which recurses into this constructor;
                // nested JSONArray values are stored as they are.
                super.put(names.getString(i), value instanceof JSONObject ? of((JSONObject) value) : value);
            }
        } catch (JSONException e) {
            throw JsonArray.rethrow(e);
        }
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw JsonArray.rethrow(e);
        }
    }

    public static JsonObject of(JSONObject value) {
        // Null stays null and an existing JsonObject is returned as is, so it is never copied
        // again; any other JSONObject is copied.
        return value == null || value instanceof JsonObject ? (JsonObject) value : new JsonObject(value);
    }

    // org.json's checked JSONException passes through the getters below undeclared, as in Kotlin.

    @Override
    public Object get(String key) {
        try {
            // A missing key makes org.json throw JSONException, which is rethrown unchecked.
            return super.get(key);
        } catch (JSONException e) {
            throw JsonArray.rethrow(e);
        }
    }

    @Override
    public String getString(String key) {
        // Only a String value passes; any other type, numbers included, throws instead of being
        // turned into text.
        Object value = get(key);
        if (value instanceof String) {
            return (String) value;
        }
        throw JsonArray.rethrow(new JSONException("JSONObject[" + key + "] is not a string"));
    }

    @Override
    public int getInt(String key) {
        try {
            // Keeps org.json's own conversion of the value, unlike getString above; only the
            // exception becomes unchecked.
            return super.getInt(key);
        } catch (JSONException e) {
            throw JsonArray.rethrow(e);
        }
    }

    @Override
    public long getLong(String key) {
        try {
            return super.getLong(key);
        } catch (JSONException e) {
            throw JsonArray.rethrow(e);
        }
    }

    @Override
    public boolean getBoolean(String key) {
        try {
            return super.getBoolean(key);
        } catch (JSONException e) {
            throw JsonArray.rethrow(e);
        }
    }

    @Override
    public JsonObject put(String key, Object value) {
        try {
            // Returning this lets calls be chained; a JSONException from org.json is rethrown
            // unchecked.
            super.put(key, value);
            return this;
        } catch (JSONException e) {
            throw JsonArray.rethrow(e);
        }
    }

    // The download code writes value before key.

    public JsonObject add(Object value, String key) {
        // Value comes first: add(3, "n") stores 3 under the key "n".
        return put(key, value);
    }

    public JsonObject putValue(Object value, String key) {
        return put(key, value);
    }

    public JsonObject putFlag(String key, boolean value) {
        // The cast selects put(String, Object) with a boxed Boolean, so the overriding put with
        // its chaining and unchecked rethrow runs.
        return put(key, (Object) value);
    }

    public JsonObject putBoolean(String key, boolean value) {
        return put(key, (Object) value);
    }

    public String stringOrDefault(String key, String fallback) {
        return optString(key, fallback);
    }

    /**
     * Fallback comes first: intOrDefault(0, "n") gives the int at "n", or 0 when it is missing or
     * not a number.
     */
    public int intOrDefault(int fallback, String key) {
        return optInt(key, fallback);
    }

    public int optInt(int fallback, String key) {
        return optInt(key, fallback);
    }

    public long optLong(long fallback, String key) {
        return optLong(key, fallback);
    }

    public JsonObject getObject(String key) {
        // Goes through the overriding get, so a missing key throws; a JSONObject value is wrapped
        // through of.
        Object value = get(key);
        if (value instanceof JSONObject) {
            return of((JSONObject) value);
        }
        throw JsonArray.rethrow(new JSONException("JSONObject[" + key + "] is not an object"));
    }

    public JsonObject optObject(String key) {
        // optJSONObject gives null for a missing or non-object value, and of passes that null on.
        return of(optJSONObject(key));
    }

    public JsonArray getArray(String key) {
        Object value = get(key);
        if (value instanceof JSONArray) {
            // Unless the stored value is already a JsonArray, each read builds a new JsonArray
            // copy, so writes to the result do not change the stored array.
            return JsonArray.of((JSONArray) value);
        }
        throw JsonArray.rethrow(new JSONException("JSONObject[" + key + "] is not an array"));
    }

    public JsonArray optArray(String key) {
        // Null for a missing or non-array value, since JsonArray.of keeps null.
        return JsonArray.of(optJSONArray(key));
    }

    public String getString(String key, String fallback) {
        // Same as stringOrDefault: the fallback is returned when the key is missing.
        return optString(key, fallback);
    }

    public int getInt(int fallback, String key) {
        return optInt(key, fallback);
    }

    public int getIntOrDefault(int fallback, String key) {
        return optInt(key, fallback);
    }
}
