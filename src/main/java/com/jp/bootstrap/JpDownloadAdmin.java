/*
 * Answers download administration calls from the host: snapshot queries, cache clearing, download
 * settings, JSON commands and keeping the download service in the foreground. Every public entry
 * point ignores the Context it is given and uses the process-wide host context from
 * DownloadManagerHolder. It gets the cache, DownloadManager and scheduler for that context through
 * contextFor. command() dispatches add, pause, resume, remove and query and turns any thrown error
 * into an error snapshot instead of passing it on. Accepted mutations call keepAlive and answer
 * with a snapshot tagged by an "event" value. Settings persist in a SharedPreferences file and are
 * applied to the manager as soon as they are updated.
 */
package com.jp.bootstrap;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.Requirements;

import com.jp.bootstrap.internal.DownloadManagerHolder;
import com.jp.bootstrap.internal.UnexpectedState;
import com.jp.bootstrap.internal.Assertions;
import com.jp.bootstrap.internal.ObjectUtils;
import com.jp.bootstrap.internal.Failure;
import com.jp.bootstrap.internal.ResultUtils;
import com.jp.bootstrap.internal.StringUtil;
import com.jp.bootstrap.internal.JsonObject;
import com.jp.bootstrap.internal.ErrorLogger;
import com.jp.runtime.download.DownloadResumeAction;
import com.jp.runtime.download.JpDownloadRequests;
import com.jp.runtime.download.JpDownloadRuntime;
import com.jp.runtime.download.JpDownloadSnapshots;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.ranges.RangesKt;

public final class JpDownloadAdmin {
    public static final int $stable = 0;
    private static final String KEY_MAX_PARALLEL = "max_parallel";
    private static final String KEY_WIFI_ONLY = "wifi_only";
    private static final String PREFS = "jp_download_admin";
    private static final int STOP_REASON_USER_PAUSED = 1;

    public static final JpDownloadAdmin INSTANCE = new JpDownloadAdmin();
    /**
     * Media3 Download states that count as active work: queued (0), downloading (2) and restarting
     * (7). Stopped, completed, failed and removing downloads do not count.
     */
    private static final Set<Integer> ACTIVE_STATES = Assertions.setOf(new Integer[]{0, 2, 7});

    private JpDownloadAdmin() {
    }

    /**
     * Passes the host context to JpDownloadSnapshots. requestId and contentId may be null, as
     * command() passes them, and offset and limit page through the entries.
     */
    public static final JsonObject querySnapshot(Context context, String requestId, String contentId, int offset, int limit) {
        JsonObject snapshot;
        DownloadManagerHolder instance = DownloadManagerHolder.INSTANCE;
        Context hostContext = DownloadManagerHolder.getHostContext();
        snapshot = JpDownloadSnapshots.query(hostContext, requestId, contentId, offset, limit);
        return snapshot;
    }

    /**
     * Removes downloads from the index and reports the cache space that freed. Example: 500 bytes
     * before and 120 after gives cleared_bytes 380 and cache_bytes 120. A negative difference,
     * which happens when the cache grew during the wait, is reported as 0.
     */
    public static final JsonObject clearCache(Context context, boolean resetAll) {
        DownloadManagerHolder instance = DownloadManagerHolder.INSTANCE;
        Context context2 = DownloadManagerHolder.getHostContext();
        JpDownloadRuntime.Components helper = instance.contextFor(context2);
        SimpleCache cache = helper.cache;
        long previousBytes = cache.getCacheSpace();

        DownloadManager manager = helper.manager;
        List<String> removed = new ArrayList<>();
        // If the loop throws, the finally block closes the cursor before the original error
        // propagates; otherwise the cursor is closed after the loop.
        DownloadCursor cursor = getDownloads(manager);
        try {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                // Completed downloads are kept unless a full reset is requested.
                if (resetAll || download.state != 3) {
                    removed.add(download.request.id);
                }
            }
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                ObjectUtils.closeSuppressed(cursor, e);
            }
        }
        cursor.close();
        // The manager removes downloads on its own thread; the remaining size is read once it
        // has removed them all (or after 30 s).
        CountDownLatch removals = new CountDownLatch(removed.size());
        // The listener is registered before any removeDownload call so that no removal event can
        // be missed. Only ids in the removed list count down, so unrelated removals do not shorten
        // the wait.
        DownloadManager.Listener removalListener = new DownloadManager.Listener() {
            @Override
            public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
                if (removed.contains(download.request.id)) {
                    removals.countDown();
                }
            }
        };
        manager.addListener(removalListener);
        for (String id : removed) {
            manager.removeDownload(id);
        }
        try {
            // When nothing was selected the latch starts at zero and await returns at once.
            removals.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Interruption ends the wait early. The interrupt flag is restored, and the sizes are
            // still reported as they stand then.
            Thread.currentThread().interrupt();
        }
        // After a timeout, later removals are no longer counted, and the reported sizes reflect
        // only what was removed so far.
        manager.removeListener(removalListener);

        long currentBytes = cache.getCacheSpace();

        JsonObject jsonObject = new JsonObject();
        long freedBytes = previousBytes - currentBytes;
        if (freedBytes < 0) {
            freedBytes = 0;
        }
        jsonObject.putValue(freedBytes, "cleared_bytes");
        jsonObject.putValue(currentBytes, "cache_bytes");
        return jsonObject;
    }

    /**
     * Reports wifi_only (false when unset), the clamped max_parallel, the current cache size and
     * whether the scheduler's queue is paused, read from the same components the commands use.
     */
    public static final JsonObject settings(Context context) {
        DownloadManagerHolder instance = DownloadManagerHolder.INSTANCE;
        Context context2 = DownloadManagerHolder.getHostContext();
        SharedPreferences prefs = context2.getSharedPreferences(PREFS, 0);
        boolean z = prefs.getBoolean(KEY_WIFI_ONLY, false);
        int storedMaxParallel = prefs.getInt(KEY_MAX_PARALLEL, JpDownloadRuntime.DEFAULT_MAX_PARALLEL);
        // Stored values outside 1..3 are clamped for display, e.g. 5 shows as 3 and 0 shows as 1;
        // the runtime's default applies when nothing is stored.
        int maxParallel = RangesKt.coerceIn(storedMaxParallel, 1, 3);
        JpDownloadRuntime.Components helper = instance.contextFor(context2);

        JsonObject jsonObject = new JsonObject();
        jsonObject.putBoolean(KEY_WIFI_ONLY, z);
        jsonObject.putValue(maxParallel, KEY_MAX_PARALLEL);
        jsonObject.putValue(helper.cache.getCacheSpace(), "cache_bytes");
        jsonObject.putBoolean("downloads_paused", helper.scheduler.getQueuePaused());
        return jsonObject;
    }

    /**
     * A null argument leaves that setting unchanged. apply() updates the in-memory preferences at
     * once, so the reads below already see the new values even though the disk write happens
     * later.
     */
    public static final JsonObject updateSettings(Context context, Boolean wifiOnlyValue, Integer maxParallelValue) {
        DownloadManagerHolder instance = DownloadManagerHolder.INSTANCE;
        Context context2 = DownloadManagerHolder.getHostContext();
        SharedPreferences prefs = context2.getSharedPreferences(PREFS, 0);
        SharedPreferences.Editor editor = prefs.edit();
        if (wifiOnlyValue != null) {
            editor.putBoolean(KEY_WIFI_ONLY, wifiOnlyValue);
        }
        if (maxParallelValue != null) {
            editor.putInt(KEY_MAX_PARALLEL, RangesKt.coerceIn(maxParallelValue.intValue(), 1, 3));
        }
        editor.apply();
        DownloadManager manager = instance.contextFor(context2).manager;
        boolean wifiOnly = prefs.getBoolean(KEY_WIFI_ONLY, false);
        // Example: maxParallelValue 7 is stored as 3, and the manager is set to 3 parallel
        // downloads.
        manager.setMaxParallelDownloads(RangesKt.coerceIn(prefs.getInt(KEY_MAX_PARALLEL, JpDownloadRuntime.DEFAULT_MAX_PARALLEL), 1, 3));
        // In Media3, Requirements(2) asks for an unmetered network and Requirements(1) for any
        // network, so wifi_only maps to unmetered.
        manager.setRequirements(wifiOnly ? new Requirements(2) : new Requirements(1));
        // The answer comes from settings(), so it shows the values as stored and clamped.
        return settings(context2);
    }

    public static final JsonObject command(Context context, JSONObject request) {
        JsonObject payload = JsonObject.of(request);
        String action = payload.getString("action", "");
        String requestId = payload.getString("requestId", "");
        // A requestId that is empty after normalization becomes null, both for the handlers and
        // for the error snapshot.
        String safeRequestId = StringUtil.normalize(requestId).toString();
        if (safeRequestId.length() <= 0) {
            safeRequestId = null;
        }

        Object result;
        try {
            if (action == null) {
                throw new IllegalStateException("unsupported_action");
            }
            switch (action) {
                case "add":
                    result = INSTANCE.add(payload, safeRequestId);
                    break;
                case "pause":
                    result = INSTANCE.pause(payload, safeRequestId);
                    break;
                case "resume":
                    result = INSTANCE.resume(payload, safeRequestId);
                    break;
                case "remove":
                    result = INSTANCE.remove(payload, safeRequestId);
                    break;
                case "query": {
                    String queryContentId = payload.getString("contentId", "");
                    String requestedContentId = StringUtil.normalize(queryContentId).toString();
                    if (requestedContentId.length() <= 0) {
                        requestedContentId = null;
                    }
                    // Without an offset or limit in the payload, the query starts at 0 and returns
                    // up to 100 entries.
                    result = querySnapshot(context, safeRequestId, requestedContentId, payload.getInt(0, "offset"), payload.getInt(100, "limit"));
                    break;
                }
                default:
                    throw new IllegalStateException("unsupported_action");
            }
        } catch (Throwable e) {
            // Any Throwable from a handler becomes a Failure here, including unsupported_action
            // for a missing or unknown action.
            result = new Failure(e);
        }

        Throwable failureOrNull = ResultUtils.exceptionOf(result);
        // A failure is answered with an error snapshot for the same request id, so callers get a
        // JsonObject back in both cases.
        if (failureOrNull != null) {
            JsonObject jsonObject = JpDownloadSnapshots.INSTANCE.errorSnapshot(safeRequestId, failureOrNull);
            return jsonObject;
        }
        return (JsonObject)
                (result instanceof Failure ? null : result);
    }

    /**
     * Starts the download service in the foreground only when hasActiveWork finds something to do.
     * A failure to start is swallowed, and the answer still reports ok true.
     */
    public static final JsonObject ensureKeepAlive(Context context) {
        DownloadManagerHolder instance = DownloadManagerHolder.INSTANCE;
        Context requestedContext = DownloadManagerHolder.getHostContext();
        if (INSTANCE.hasActiveWork(requestedContext)) {
            try {
                DownloadService.startForeground(requestedContext, JpDownloadService.class);
            } catch (Throwable ignored) {
            }
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.putBoolean("ok", true);
        return jsonObject;
    }

    /**
     * Returns true on the first active state found, checking the in-memory current downloads
     * before the persisted index.
     */
    private final boolean hasActiveWork(Context context) {
        DownloadManager manager = DownloadManagerHolder.INSTANCE.contextFor(context).manager;
        List<Download> entries = manager.getCurrentDownloads();
        if (!entries.isEmpty()) {
            for (Download it : entries) {
                if (ACTIVE_STATES.contains(it.state)) {
                    return true;
                }
            }
        }

        // Fall back to the persisted downloads when nothing in memory is active.
        DownloadCursor cursor = getDownloads(manager);
        // stopCursor carries the result: it becomes true once an active download is found in the
        // index.
        boolean stopCursor = false;
        try {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                if (ACTIVE_STATES.contains(download.state)) {
                    stopCursor = true;
                    break;
                }
            }
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                ObjectUtils.closeSuppressed(cursor, e);
            }
        }
        cursor.close();
        return stopCursor;
    }

    /**
     * The request built from the payload supplies the id used for the duplicate check. An existing
     * download in any state except failed (4) is left alone and answered with duplicate_ignored. A
     * missing or failed one is queued through the scheduler and answered with command_accepted.
     * Both paths call keepAlive and return a one-entry snapshot of that id.
     */
    private final JsonObject add(JsonObject payload, String requestId) throws IOException, URISyntaxException {
        DownloadManagerHolder instance = DownloadManagerHolder.INSTANCE;
        Context context = DownloadManagerHolder.getHostContext();
        DownloadRequest request = JpDownloadRequests.INSTANCE.fromAddCommand(payload);
        JpDownloadRuntime.Components components = instance.contextFor(context);
        DownloadManager manager = components.manager;
        String contentId = request.id;
        Download existing = findDownload(manager, contentId);
        if (existing != null && existing.state != 4) {
            keepAlive(context);
            JsonObject jsonObject = JpDownloadSnapshots.query(context, requestId, contentId, 0, 1);
            jsonObject.putValue("duplicate_ignored", "event");
            return jsonObject;
        }
        components.scheduler.addQueued(request);
        keepAlive(context);
        JsonObject jsonObject2 = JpDownloadSnapshots.query(context, requestId, contentId, 0, 1);
        jsonObject2.putValue("command_accepted", "event");
        return jsonObject2;
    }

    private final JsonObject pause(JsonObject payload, String requestId) {
        DownloadManagerHolder instance = DownloadManagerHolder.INSTANCE;
        Context context = DownloadManagerHolder.getHostContext();
        JpDownloadRuntime.Components components = instance.contextFor(context);
        String contentId = payload.getString("contentId", "");
        String safeContentId = StringUtil.normalize(contentId).toString();
        if (safeContentId.length() <= 0) {
            safeContentId = null;
        }

        // An empty contentId pauses the whole queue; otherwise only the entry whose id
        // requireContentId reads from the payload gets the user-paused stop reason.
        if (safeContentId == null) {
            components.scheduler.pauseAll();
        } else {
            String requestedId = JpDownloadRequests.INSTANCE.requireContentId(payload);
            components.scheduler.pauseOne(requestedId);
        }
        keepAlive(context);
        // The snapshot covers up to 200 entries, filtered by the content id or unfiltered (null)
        // after a whole-queue pause.
        JsonObject jsonObject = JpDownloadSnapshots.query(context, requestId, safeContentId, 0, 200);
        jsonObject.putValue("command_accepted", "event");
        return jsonObject;
    }

    /**
     * Without a contentId the whole queue resumes. With one, the download is looked up in memory
     * and then in the index. A missing entry fails with download_not_found, a failed one (state 4)
     * is added to the manager again with stop reason 0, and any other state has its stop reason
     * cleared through the scheduler.
     */
    private final JsonObject resume(JsonObject payload, String requestId) throws IOException {
        DownloadManagerHolder instance = DownloadManagerHolder.INSTANCE;
        Context context = DownloadManagerHolder.getHostContext();
        JpDownloadRuntime.Components components = instance.contextFor(context);
        DownloadManager manager = components.manager;
        String contentId = payload.getString("contentId", "");
        String safeContentId = StringUtil.normalize(contentId).toString();
        if (safeContentId.length() <= 0) {
            safeContentId = null;
        }

        if (safeContentId == null) {
            components.scheduler.resumeAll();
        } else {
            String requestedId = JpDownloadRequests.INSTANCE.requireContentId(payload);
            Download existing = findDownload(manager, requestedId);
            Integer existingStatus = existing != null ? Integer.valueOf(existing.state) : null;
            // Example: a failed entry (state 4) gives RE_ADD, and a stopped entry (state 1) gives
            // CLEAR_STOP_REASON.
            DownloadResumeAction resumeAction = existingStatus == null ? DownloadResumeAction.REJECT_MISSING
                    : existingStatus.intValue() == 4 ? DownloadResumeAction.RE_ADD : DownloadResumeAction.CLEAR_STOP_REASON;
            // The branch is chosen by DownloadResumeAction ordinal, so the declaration order of its
            // constants decides which case runs.
            switch (resumeAction.ordinal()) {
                case 0:
                    if (existing == null) {
                        ErrorLogger.fail("Required value was null.");
                        return null;
                    }
                    manager.addDownload(existing.request, 0);
                    break;
                case 1:
                    components.scheduler.resumeOne(requestedId);
                    break;
                case 2:
                    throw new IllegalStateException("download_not_found");
                default:
                    throw new UnexpectedState();
            }
        }
        keepAlive(context);
        JsonObject jsonObject = JpDownloadSnapshots.query(context, requestId, safeContentId, 0, 200);
        jsonObject.putValue("command_accepted", "event");
        return jsonObject;
    }

    private final JsonObject remove(JsonObject payload, String requestId) {
        DownloadManagerHolder instance = DownloadManagerHolder.INSTANCE;
        Context context = DownloadManagerHolder.getHostContext();
        String requestedId = JpDownloadRequests.INSTANCE.requireContentId(payload);

        // Removal is requested without first checking that the id exists. Media3 carries out
        // removeDownload asynchronously, so the snapshot below may still list the entry.
        instance.contextFor(context).manager.removeDownload(requestedId);
        keepAlive(context);
        JsonObject jsonObject = JpDownloadSnapshots.query(context, requestId, requestedId, 0, 1);
        jsonObject.putValue("command_accepted", "event");
        return jsonObject;
    }

    /**
     * Prefers the manager's in-memory current downloads, which carry live state, and falls back to
     * the persisted index. Returns null when neither holds the id.
     */
    private final Download findDownload(DownloadManager manager, String contentId) throws IOException {
        Iterable<Download> entries = manager.getCurrentDownloads();
        Download found = null;
        for (Download it : entries) {
            if (ObjectUtils.areEqual(it.request.id, contentId)) {
                found = it;
                break;
            }
        }
        Download download = found;
        if (download == null) {
            return manager.getDownloadIndex().getDownload(contentId);
        }
        return download;
    }

    /** All downloads of the index; the checked IOException of the read passes undeclared. */
    private static DownloadCursor getDownloads(DownloadManager manager) {
        try {
            return manager.getDownloadIndex().getDownloads();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Called after each accepted command. Any error from starting the foreground service is
     * swallowed, so the command still answers normally.
     */
    private final void keepAlive(Context context) {
        try {
            DownloadService.startForeground(context, JpDownloadService.class);
        } catch (Throwable ignored) {
        }
    }
}
