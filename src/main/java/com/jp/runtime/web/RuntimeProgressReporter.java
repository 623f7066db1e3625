/*
 * Queues playback progress for signed-in users in a SharedPreferences outbox and posts it to the
 * progress batch endpoint from a single daemon background thread. enqueue writes one JSON record
 * per work, episode key and episode index, replacing the older record for the same key, then
 * schedules a flush. flushNow sends up to 100 records, removes those unchanged since they were
 * read, and schedules itself again while entries remain. RuntimeClientSession triggers flush or
 * clear when the token changes.
 */
package com.jp.runtime.web;

import android.content.Context;
import android.content.SharedPreferences;

import com.jp.runtime.shell.internal.InitTask;
import com.jp.runtime.shell.internal.OutboxItem;

import java.time.Instant;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.collections.CollectionsKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RuntimeProgressReporter {

    private static final String PREFERENCES = "jp-runtime-progress-outbox";
    /**
     * Caps one request at 100 records; a larger outbox drains over several chained flushes.
     */
    private static final int MAX_BATCH = 100;

    public static final RuntimeProgressReporter INSTANCE = new RuntimeProgressReporter();
    /**
     * Tasks submitted here run one after another on one daemon thread, which does not keep the
     * process alive.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(RuntimeProgressReporter::newProgressThread);

    private RuntimeProgressReporter() {}

    public static OutboxItem outboxItemOf(Map.Entry entry) {
        return toOutboxItem(entry);
    }

    public static Thread createThread(Runnable runnable) {
        return newProgressThread(runnable);
    }

    public static void flushInBackground(Context context) {
        flushSafely(context);
    }

    private static final Thread newProgressThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "jp-playback-progress");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Every throwable is swallowed, so a failed flush leaves the records in the outbox for a later
     * attempt.
     */
    private static final void flushSafely(Context context) {
        RuntimeProgressReporter reporter = INSTANCE;
        try {
            context.getClass();
            reporter.flushNow(context);
        } catch (Throwable ignored) {
        }
    }

    // Maps a stored outbox entry to a key/value item, skipping non-string values.
    private static final OutboxItem toOutboxItem(Map.Entry entry) {
        entry.getClass();
        String key = (String) entry.getKey();
        Object value = entry.getValue();
        String json = value instanceof String ? (String) value : null;
        if (json != null) {
            return new OutboxItem(key, json);
        }
        return null;
    }

    /**
     * Does nothing when no token is stored or the work id is not positive. Negative positions and
     * durations are stored as 0, updated_at is the current UTC instant in ISO-8601 form, and any
     * throwable is rethrown unchanged.
     */
    public final void enqueue(Context context, RuntimePlaybackProgress progress) {
        try {
            context.getClass();
            progress.getClass();
            Context applicationContext = context.getApplicationContext();

            boolean signedIn = RuntimeClientSession.INSTANCE.hasAccessToken(applicationContext);

            if (!signedIn) {
                return;
            }

            if (progress.getWorkId() > 0) {
                JSONObject json = (new JSONObject()
                        .put("work_id", progress.getWorkId()))
                        .put("position_seconds", Math.max(0L, progress.getPositionSeconds()))
                        .put("duration_seconds", Math.max(0L, progress.getDurationSeconds()))
                        .put("completed", progress.getCompleted())
                        .put("updated_at", Instant.now().toString());
                String episodeKey = progress.getEpisodeKey();
                if (episodeKey != null && !StringsKt.isBlank(episodeKey)) {
                    json.put("episode_key", episodeKey);
                }
                Number episodeIndex = progress.getEpisodeIndex();
                if (episodeIndex != null && episodeIndex.intValue() >= 0) {
                    json.put("episode_index", episodeIndex.intValue());
                }
                String lineKey = progress.getLineKey();
                if (lineKey != null && !StringsKt.isBlank(lineKey)) {
                    json.put("line_key", lineKey);
                }

                // Example: work 7, episode key "e2" and no index give "7:e2:-1", so a later update
                // for the same work, episode key and index replaces the earlier record instead of
                // adding one.
                String key = progress.getWorkId() + ":" + (progress.getEpisodeKey() != null ? progress.getEpisodeKey() : "") + ":" + (progress.getEpisodeIndex() != null ? progress.getEpisodeIndex().intValue() : -1);

                applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                        .edit()
                        .putString(key, json.toString())
                        .apply();

                flush(applicationContext);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final void flush(Context context) {
        context.getClass();
        Context applicationContext = context.getApplicationContext();
        executor.execute(new InitTask(applicationContext, 2));
    }

    /**
     * Reads all outbox entries in the order getAll returns them, skips non-string values, takes
     * the first 100 and wraps them as an "items" array. A malformed stored record throws
     * JSONException out of this method before anything is posted.
     */
    private final void flushNow(Context context) throws JSONException {
        boolean signedIn = RuntimeClientSession.INSTANCE.hasAccessToken(context);
        if (!signedIn) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        List batch = SequencesKt.toList(SequencesKt.take(SequencesKt.mapNotNull(CollectionsKt.asSequence(preferences.getAll().entrySet()), RuntimeProgressReporter::toOutboxItem), MAX_BATCH));

        if (!batch.isEmpty()) {
            JSONArray items = new JSONArray();
            Iterator<OutboxItem> iterator = batch.iterator();

            while (iterator.hasNext()) {
                items.put(new JSONObject((String) iterator.next().value));
            }

            try {
                RuntimeEncryptedApiClient apiClient = RuntimeEncryptedApiClient.INSTANCE;

                JSONObject body = new JSONObject().put("items", items);
                body.getClass();
                // If post throws, nothing is removed and the records wait for the next flush.
                apiClient.post(context, "/api/v1/me/progress/batch", body);
                android.content.SharedPreferences.Editor editor = preferences.edit();

                List sent = batch;
                Iterator<OutboxItem> sentItems = sent.iterator();

                while (sentItems.hasNext()) {
                    OutboxItem sentItem = sentItems.next();
                    String key = (String) sentItem.key;
                    // A newer update queued for this key during the post stays for the next flush.
                    if (((String) sentItem.value).equals(preferences.getString(key, null))) {
                        editor.remove(key);
                    }
                }

                editor.apply();
                // Any entry still present, such as records past the first 100, schedules another
                // flush on the same executor.
                if (!preferences.getAll().isEmpty()) {
                    flush(context);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Drops every queued record without sending it.
     */
    public final void clear(Context context) {
        context.getClass();
        context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
