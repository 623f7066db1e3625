package com.jp.bootstrap;

import android.content.Context;
import android.content.SharedPreferences;

import com.jp.bootstrap.internal.DownloadException;
import com.jp.bootstrap.internal.DownloadManagerHolder;
import com.jp.bootstrap.internal.DownloadCursor;
import com.jp.bootstrap.internal.DownloadCursor2;
import com.jp.bootstrap.internal.DownloadManager;
import com.jp.bootstrap.internal.UnexpectedState;
import com.jp.bootstrap.internal.FloatMath;
import com.jp.bootstrap.internal.Assertions;
import com.jp.bootstrap.internal.NetworkPolicy;
import com.jp.bootstrap.internal.DiagnosticLogger;
import com.jp.bootstrap.internal.DownloadRequest;
import com.jp.bootstrap.internal.ResumeAction;
import com.jp.bootstrap.internal.ObjectUtils;
import com.jp.bootstrap.internal.DownloadServiceBase;
import com.jp.bootstrap.internal.Logger;
import com.jp.bootstrap.internal.Failure;
import com.jp.bootstrap.internal.ResultUtils;
import com.jp.bootstrap.internal.StringUtil;
import com.jp.bootstrap.internal.JsonObject;
import com.jp.bootstrap.internal.CacheStore;
import com.jp.bootstrap.internal.DownloadEntry;
import com.jp.bootstrap.internal.DownloadContext;
import com.jp.bootstrap.internal.ErrorLogger;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Set;

public final class JpDownloadAdmin {
    public static final int $stable = 0;
    private static final String KEY_MAX_PARALLEL = "max_parallel";
    private static final String KEY_WIFI_ONLY = "wifi_only";
    private static final String PREFS = "jp_download_admin";
    private static final int STOP_REASON_USER_PAUSED = 1;

    public static final JpDownloadAdmin INSTANCE = new JpDownloadAdmin();
    /**
     * Statuses counted as active work by hasActiveWork; any other status does not keep the service
     * in the foreground.
     */
    private static final Set<Integer> ACTIVE_STATES = Assertions.setOf(new Integer[]{0, 2, 7});

    private JpDownloadAdmin() {
    }

    /**
     * The context argument is not read; the host context bound in JpApplication.onCreate is used
     * instead.
     */
    public static final JsonObject querySnapshot(Context context, String requestId, String contentId, int offset, int limit) {
        JsonObject snapshot;
        DownloadManagerHolder instance = DownloadManagerHolder.INSTANCE;
        Context hostContext = DownloadManagerHolder.getHostContext();
        snapshot = JpDownloadSnapshots.query(hostContext, requestId, contentId, offset, limit);
        return snapshot;
    }

    public static final JsonObject clearCache(Context context, boolean resetAll) {
        DownloadManagerHolder instance = DownloadManagerHolder.INSTANCE;
        Context context2 = DownloadManagerHolder.getHostContext();
        DownloadContext helper = instance.contextFor(context2);
        CacheStore cache = helper.cache;
        // The size is read before removal so the freed amount can be reported afterwards.
        long previousBytes = cache.sizeBytes();

        DownloadManager manager = helper.manager;
        DownloadCursor cursor = manager.store.queryAll();
        try {
            while (cursor.moveToNext()) {
                DownloadEntry download = DownloadCursor2.toEntry(cursor.raw);
                // Completed downloads are kept unless a full reset is requested.
                if (resetAll || download.status != 3) {
                    manager.remove(download.request.contentId);
                }
            }
        } catch (Throwable e) {
            // On failure the cursor is closed with the error attached and the error is rethrown;
            // on success it is closed after the loop, so it is closed exactly once either way.
            try {
                throw e;
            } finally {
                ObjectUtils.closeSuppressed(cursor, e);
            }
        }
        cursor.close();

        long currentBytes = cache.sizeBytes();

        JsonObject jsonObject = new JsonObject();
        // The cache can grow between the two reads, and a negative difference is reported as 0,
        // e.g. 500 bytes before and 700 after gives 0.
        long freedBytes = previousBytes - currentBytes;
        if (freedBytes < 0) {
            freedBytes = 0;
        }
        jsonObject.put(freedBytes, "cleared_bytes");
        jsonObject.put(currentBytes, "cache_bytes");
        return jsonObject;
    }

    public static final JsonObject settings(Context context) {
        DownloadManagerHolder instance = DownloadManagerHolder.INSTANCE;
        Context context2 = DownloadManagerHolder.getHostContext();
        SharedPreferences prefs = context2.getSharedPreferences(PREFS, 0);
        boolean z = prefs.getBoolean(KEY_WIFI_ONLY, false);
        int storedMaxParallel = prefs.getInt(KEY_MAX_PARALLEL, 2);
        // Stored values outside 1..3 are clamped for display, e.g. 5 shows as 3 and 0 shows as 1;
        // 2 is the default.
        int maxParallel = FloatMath.clamp(storedMaxParallel, 1, 3);
        DownloadContext helper = instance.contextFor(context2);

        JsonObject jsonObject = new JsonObject();
        jsonObject.putBoolean(KEY_WIFI_ONLY, z);
        jsonObject.put(maxParallel, KEY_MAX_PARALLEL);
        jsonObject.put(helper.cache.sizeBytes(), "cache_bytes");
        jsonObject.putBoolean("downloads_paused", helper.manager.paused);
        return jsonObject;
    }

    public static final JsonObject updateSettings(Context context, Boolean wifiOnlyValue, Integer maxParallelValue) {
        DownloadManagerHolder instance = DownloadManagerHolder.INSTANCE;
        Context context2 = DownloadManagerHolder.getHostContext();
        SharedPreferences prefs = context2.getSharedPreferences(PREFS, 0);
        SharedPreferences.Editor editor = prefs.edit();
        if (wifiOnlyValue != null) {
            editor.putBoolean(KEY_WIFI_ONLY, wifiOnlyValue);
        }
        if (maxParallelValue != null) {
            editor.putInt(KEY_MAX_PARALLEL, FloatMath.clamp(maxParallelValue, 1, 3));
        }
        // apply() writes to disk asynchronously, but the in-memory preferences already hold the
        // new values, so the reads below see this edit.
        editor.apply();
        DownloadManager manager = instance.contextFor(context2).manager;
        boolean wifiOnly = prefs.getBoolean(KEY_WIFI_ONLY, false);
        // Settings are pushed to the manager on every call, even when both arguments are null.
        manager.setMaxParallel(FloatMath.clamp(prefs.getInt(KEY_MAX_PARALLEL, 2), 1, 3));
        manager.setNetworkPolicy(wifiOnly ? new NetworkPolicy(2) : new NetworkPolicy(1));
        return settings(context2);
    }

    public static final JsonObject command(Context context, JsonObject payload) {
        String action = payload.getString("action", "");
        String requestId = payload.getString("requestId", "");
        String safeRequestId = StringUtil.normalize(requestId).toString();
        // A requestId that normalizes to an empty string is treated as absent.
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
                    // Without explicit values, a query returns at most 100 entries starting at
                    // offset 0.
                    result = querySnapshot(context, safeRequestId, requestedContentId, payload.getInt(0, "offset"), payload.getInt(100, "limit"));
                    break;
                }
                default:
                    throw new IllegalStateException("unsupported_action");
            }
        } catch (Throwable e) {
            result = new Failure(e);
        }

        // Any failure, including an unsupported action, comes back as an error snapshot tagged
        // with the request id rather than as an exception.
        Throwable failureOrNull = ResultUtils.exceptionOf(result);
        if (failureOrNull != null) {
            JsonObject jsonObject = JpDownloadSnapshots.INSTANCE.errorSnapshot$bootstrap_host(safeRequestId, failureOrNull);
            return jsonObject;
        }
        return (JsonObject)
                (result instanceof Failure ? null : result);
    }

    public static final JsonObject ensureKeepAlive(Context context) {
        DownloadManagerHolder instance = DownloadManagerHolder.INSTANCE;
        Context requestedContext = DownloadManagerHolder.getHostContext();
        // ensureKeepAlive reports ok even when nothing is active or the service fails to start.
        if (INSTANCE.hasActiveWork(requestedContext)) {
            try {
                DownloadServiceBase.startForeground(requestedContext, JpDownloadService.class);
            } catch (Throwable ignored) {
            }
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.putBoolean("ok", true);
        return jsonObject;
    }

    private final boolean hasActiveWork(Context context) {
        DownloadManager manager = DownloadManagerHolder.INSTANCE.contextFor(context).manager;
        List<DownloadEntry> entries = manager.entries;
        // Entries in memory are checked first; the store is read only if none of them is active.
        if (!entries.isEmpty()) {
            for (DownloadEntry it : entries) {
                if (ACTIVE_STATES.contains(it.status)) {
                    return true;
                }
            }
        }

        // Fall back to the persisted downloads when nothing in memory is active.
        DownloadCursor cursor = manager.store.queryAll();
        boolean stopCursor = false;
        try {
            while (cursor.moveToNext()) {
                DownloadEntry download = DownloadCursor2.toEntry(cursor.raw);
                if (ACTIVE_STATES.contains(download.status)) {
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

    private final JsonObject add(JsonObject payload, String requestId) throws DownloadException, URISyntaxException {
        DownloadManagerHolder instance = DownloadManagerHolder.INSTANCE;
        Context context = DownloadManagerHolder.getHostContext();
        DownloadRequest request = Logger.parseRequest(payload);
        DownloadManager manager = instance.contextFor(context).manager;
        String contentId = request.contentId;
        DownloadEntry existing = findDownload(manager, contentId);
        // An existing entry with any status other than 4 is not enqueued again; the caller gets
        // its current snapshot marked duplicate_ignored.
        if (existing != null && existing.status != 4) {
            keepAlive(context);
            JsonObject jsonObject = JpDownloadSnapshots.query(context, requestId, contentId, 0, 1);
            jsonObject.put("duplicate_ignored", "event");
            return jsonObject;
        }
        manager.enqueue(request, 0);
        keepAlive(context);
        JsonObject jsonObject2 = JpDownloadSnapshots.query(context, requestId, contentId, 0, 1);
        jsonObject2.put("command_accepted", "event");
        return jsonObject2;
    }

    private final JsonObject pause(JsonObject payload, String requestId) {
        DownloadManagerHolder instance = DownloadManagerHolder.INSTANCE;
        Context context = DownloadManagerHolder.getHostContext();
        DownloadManager manager = instance.contextFor(context).manager;
        String contentId = payload.getString("contentId", "");
        String safeContentId = StringUtil.normalize(contentId).toString();
        if (safeContentId.length() <= 0) {
            safeContentId = null;
        }

        // An empty contentId pauses the whole manager; otherwise only the entry whose id
        // Logger.contentIdOf reads from the payload gets the user-paused stop reason.
        if (safeContentId == null) {
            manager.setPaused(true);
        } else {
            String requestedId = Logger.contentIdOf(payload);
            manager.setStopReason(STOP_REASON_USER_PAUSED, requestedId);
        }
        keepAlive(context);
        JsonObject jsonObject = JpDownloadSnapshots.query(context, requestId, safeContentId, 0, 200);
        jsonObject.put("command_accepted", "event");
        return jsonObject;
    }

    private final JsonObject resume(JsonObject payload, String requestId) throws DownloadException {
        DownloadManagerHolder instance = DownloadManagerHolder.INSTANCE;
        Context context = DownloadManagerHolder.getHostContext();
        DownloadManager manager = instance.contextFor(context).manager;
        String contentId = payload.getString("contentId", "");
        String safeContentId = StringUtil.normalize(contentId).toString();
        if (safeContentId.length() <= 0) {
            safeContentId = null;
        }

        if (safeContentId == null) {
            manager.setPaused(false);
        } else {
            String requestedId = Logger.contentIdOf(payload);
            DownloadEntry existing = findDownload(manager, requestedId);
            Integer existingStatus = existing != null ? Integer.valueOf(existing.status) : null;
            // A missing entry is rejected, status 4 is enqueued again, and any other status has
            // its stop reason cleared.
            ResumeAction resumeAction = existingStatus == null ? ResumeAction.REJECT_MISSING
                    : existingStatus.intValue() == 4 ? ResumeAction.RE_ADD : ResumeAction.CLEAR_STOP_REASON;
            // The branch is chosen by ResumeAction ordinal, so the declaration order of its
            // constants decides which case runs.
            switch (resumeAction.ordinal()) {
                case 0:
                    if (existing == null) {
                        ErrorLogger.fail("Required value was null.");
                        return null;
                    }
                    manager.enqueue(existing.request, 0);
                    break;
                case 1:
                    manager.setStopReason(0, requestedId);
                    break;
                case 2:
                    DiagnosticLogger.info("download_not_found");
                    return null;
                default:
                    throw new UnexpectedState();
            }
        }
        keepAlive(context);
        JsonObject jsonObject = JpDownloadSnapshots.query(context, requestId, safeContentId, 0, 200);
        jsonObject.put("command_accepted", "event");
        return jsonObject;
    }

    private final JsonObject remove(JsonObject payload, String requestId) {
        DownloadManagerHolder instance = DownloadManagerHolder.INSTANCE;
        Context context = DownloadManagerHolder.getHostContext();
        String requestedId = Logger.contentIdOf(payload);

        instance.contextFor(context).manager.remove(requestedId);
        keepAlive(context);
        JsonObject jsonObject = JpDownloadSnapshots.query(context, requestId, requestedId, 0, 1);
        jsonObject.put("command_accepted", "event");
        return jsonObject;
    }

    /**
     * Entries in memory take precedence; the persisted store is checked only when no entry in
     * memory has this contentId.
     */
    private final DownloadEntry findDownload(DownloadManager manager, String contentId) throws DownloadException {
        Iterable<DownloadEntry> entries = manager.entries;
        DownloadEntry found = null;
        for (DownloadEntry it : entries) {
            if (ObjectUtils.areEqual(it.request.contentId, contentId)) {
                found = it;
                break;
            }
        }
        DownloadEntry download = found;
        if (download == null) {
            return manager.store.findById(contentId);
        }
        return download;
    }

    private final void keepAlive(Context context) {
        // Failures to start the foreground service are ignored, so the command still returns its
        // snapshot.
        try {
            DownloadServiceBase.startForeground(context, JpDownloadService.class);
        } catch (Throwable ignored) {
        }
    }
}
