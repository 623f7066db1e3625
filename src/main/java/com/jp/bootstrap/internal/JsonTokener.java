package com.jp.bootstrap.internal;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** org.json's tokener whose objects come back as JsonObject. Android's parser has no settings. */
public final class JsonTokener extends JSONTokener {
    public JsonTokener(String text, JsonParserConfig config) {
        super(text);
    }

    @Override
    public Object nextValue() throws JSONException {
        Object value = super.nextValue();
        return value instanceof JSONObject ? JsonObject.of((JSONObject) value) : value;
    }
}
