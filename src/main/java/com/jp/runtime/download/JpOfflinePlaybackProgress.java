/*
 * Keeps per-content resume positions for offline playback as a JSON array of objects in one
 * SharedPreferences string, newest first and capped at MAX entries. save builds a fresh entry,
 * appends older entries for other ids and writes the whole array back. readResumeMs parses the
 * same array through entries and converts the stored seconds to milliseconds. Positions are stored
 * in whole seconds, and playback at or past NEAR_COMPLETE of the duration is recorded as completed
 * with position 0, so it restarts from the beginning.
 */
package com.jp.runtime.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.jp.bootstrap.internal.CollectionBuilders;
import com.jp.bootstrap.internal.EmptyList;
import com.jp.bootstrap.internal.Failure;
import com.jp.bootstrap.internal.JsonArray;
import com.jp.bootstrap.internal.JsonObject;
import com.jp.bootstrap.internal.JsonParserConfig;
import com.jp.bootstrap.internal.JsonTokener;
import com.jp.bootstrap.internal.ListBuilder;
import com.jp.bootstrap.internal.ObjectUtils;
import com.jp.bootstrap.internal.StringTrimmer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class JpOfflinePlaybackProgress {
    public static final JpOfflinePlaybackProgress INSTANCE = new JpOfflinePlaybackProgress();

    /**
     * Preference file name; changing it drops every saved position.
     */
    private static final String PREFS = "jp.offline.playback.progress.v1";
    private static final String KEY = "entries";
    /**
     * Upper bound on stored rows, counting the newly saved one.
     */
    private static final int MAX = 80;
    /**
     * Fraction of the duration at which an item counts as finished; both save and readResumeMs use
     * it.
     */
    private static final double NEAR_COMPLETE = 0.95d;

    private JpOfflinePlaybackProgress() {
    }

    private final List<JsonObject> entries(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, 0);
        String raw = prefs.getString(KEY, null);
        // No stored value yet means no entries, not an error.
        if (raw == null) return (List) EmptyList.INSTANCE;
        Object resultObject;
        try {
            // Parse the stored JSON array text
            JsonTokener tokener = new JsonTokener(raw, new JsonParserConfig(16, false));
            ArrayList<Object> values = new ArrayList<>();
            // Only the outer brackets and separators are read here; each element comes from
            // nextValue.
            if (tokener.nextClean() != '[') {
                throw tokener.syntaxError("A JSONArray text must start with '['");
            }
            char first = tokener.nextClean();
            if (first == '\0') {
                throw tokener.syntaxError("Expected a ',' or ']'");
            }
            if (first != ']') {
                tokener.back();
                while (true) {
                    // An element slot that is directly a comma becomes JSON null, which the filter
                    // below drops.
                    if (tokener.nextClean() == ',') {
                        tokener.back();
                        values.add(JsonObject.NULL);
                    } else {
                        tokener.back();
                        values.add(tokener.nextValue());
                    }
                    char separator = tokener.nextClean();
                    if (separator == '\0') {
                        throw tokener.syntaxError("Expected a ',' or ']'");
                    }
                    if (separator != ',') {
                        if (separator != ']') {
                            throw tokener.syntaxError("Expected a ',' or ']'");
                        }
                        break;
                    }
                    // A ']' right after a comma ends the array, so a trailing comma is accepted.
                    char following = tokener.nextClean();
                    if (following == '\0') {
                        throw tokener.syntaxError("Expected a ',' or ']'");
                    }
                    if (following == ']' || following == ',') {
                        break;
                    }
                    tokener.back();
                }
            }
            // Keep only objects that carry a non-blank content id
            ListBuilder builder = CollectionBuilders.createListBuilder();
            int size = values.size();
            for (int i = 0; i < size; i++) {
                Object value = (i >= 0 && i < values.size()) ? values.get(i) : null;
                // Non-object elements, and objects with a missing or blank content_id, are
                // discarded.
                JsonObject entry = value instanceof JsonObject ? (JsonObject) value : null;
                if (entry != null) {
                    String id = entry.optString("content_id", "");
                    if (!StringTrimmer.isBlank(id)) {
                        builder.add(entry);
                    }
                }
            }
            resultObject = CollectionBuilders.build(builder);
        } catch (Throwable e) {
            resultObject = new Failure(e);
        }
        // Any parse error yields an empty list, so the next save rewrites the stored string with
        // only its new entry.
        return (List) (resultObject instanceof Failure ? EmptyList.INSTANCE : resultObject);
    }

    public final long readResumeMs(Context context, String contentId) {
        JsonObject entry;
        // Ids are trimmed here and in save so that padded ids match stored ones.
        String cleanId = StringTrimmer.trim(contentId).toString();
        if (cleanId.length() == 0) return 0L;
        Iterator<JsonObject> it = entries(context).iterator();
        while (true) {
            if (!it.hasNext()) {
                entry = null;
                break;
            }
            JsonObject candidateEntry = it.next();
            // The first match wins; save keeps at most one row per id, newest first.
            if (ObjectUtils.areEqual(candidateEntry.optString("content_id", ""), cleanId)) {
                entry = candidateEntry;
                break;
            }
        }
        if (entry == null) return 0L;
        // Completed or near-complete entries return 0 so playback starts over. Example: 570 s of
        // 600 s is a ratio of 0.95, giving 0; 300 s of 600 s gives 300000 ms.
        if (entry.optBoolean("completed", false)) return 0L;
        // Negative stored values are clamped to 0. A zero duration skips the ratio test, and the
        // position is returned as is.
        long safePosition = Math.max(0L, entry.optLong(0L, "position_seconds"));
        long safeDuration = Math.max(0L, entry.optLong(0L, "duration_seconds"));
        if (safeDuration > 0 && ((double) safePosition) / ((double) safeDuration) >= NEAR_COMPLETE) return 0L;
        return safePosition * 1000;
    }

    public final void save(Context context, String contentId, long positionMs, long durationMs) {
        String cleanId = StringTrimmer.trim(contentId).toString();
        // Blank ids and negative positions are ignored and nothing is written.
        if (cleanId.length() == 0 || positionMs < 0) return;
        // Integer division truncates to whole seconds, so 95999 ms becomes 95 s.
        long safeDuration = Math.max(0L, durationMs) / 1000;
        long safePosition = Math.max(0L, positionMs) / 1000;
        // Example: 95500 ms of 100000 ms becomes 95 of 100 seconds, a ratio of 0.95, so completed
        // is true and position 0 is stored.
        boolean completed = safeDuration > 0 && ((double) safePosition) / ((double) safeDuration) >= NEAR_COMPLETE;
        JsonArray rows = new JsonArray();
        JsonObject payload = new JsonObject();
        payload.putValue(cleanId, "content_id");
        payload.putValue(completed ? 0L : safePosition, "position_seconds");
        payload.putValue(safeDuration, "duration_seconds");
        payload.putBoolean("completed", completed);
        payload.putValue(System.currentTimeMillis(), "updated_at");
        // The new entry goes first, so readResumeMs finds it first and trimming keeps it.
        rows.put(payload);
        List<JsonObject> old = entries(context);
        for (JsonObject oldEntry : old) {
            // Copying stops once MAX rows exist, which drops the oldest entries at the end of the
            // old list.
            if (rows.items.size() >= MAX) {
                break;
            }
            // Skipping the old row for this id keeps one entry per content id.
            if (!ObjectUtils.areEqual(oldEntry.optString("content_id", ""), cleanId)) {
                rows.put(oldEntry);
            }
        }
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, 0);
        // apply updates the in-memory preferences at once and writes to disk in the background;
        // the whole array replaces the previous string.
        prefs.edit().putString(KEY, rows.toString()).apply();
    }
}
