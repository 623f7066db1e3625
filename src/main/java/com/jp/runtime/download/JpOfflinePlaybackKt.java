/*
 * Helpers for offline playback: they choose how a release is dispatched based on the calling
 * thread, compute a display aspect ratio, and swap a deferred-access download request's URI for
 * one read from the resolved-download SQLite database. withCachedResolvedUri calls
 * resolvedCachedDownloadUrl, which finds that database through packageDataDir. A request therefore
 * gets the cached URL only when the file exists under the data directory and holds a row for its
 * content id.
 */
package com.jp.runtime.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.media3.exoplayer.offline.DownloadRequest;
import com.jp.bootstrap.internal.FileUtils;
import com.jp.bootstrap.internal.ObjectUtils;
import com.jp.bootstrap.internal.Failure;
import com.jp.bootstrap.internal.Result;
import kotlin.text.StringsKt;

import java.io.File;

public final class JpOfflinePlaybackKt {
    public static final OfflineReleaseDispatch offlineReleaseDispatch(boolean onMainThread) {
        return onMainThread ? OfflineReleaseDispatch.INLINE : OfflineReleaseDispatch.POST_AND_WAIT;
    }

    /**
     * Returns 0 for any non-positive size and for a non-finite or non-positive pixel ratio, so 0
     * marks an unusable result. Example: 720x576 with pixelRatio 1.0 gives 720/576 = 1.25.
     */
    public static final float offlineVideoAspectRatio(int width, int height, float pixelRatio) {
        if (width <= 0 || height <= 0 || !Float.isFinite(pixelRatio) || pixelRatio <= 0.0f) return 0.0f;
        float value = (((float) width) * pixelRatio) / ((float) height);
        // This check catches a product or quotient that is not finite or not positive even though
        // every input passed the guard above.
        if (Float.isFinite(value) && value > 0.0f) return value;
        return 0.0f;
    }

    public static final File packageDataDir(Context context) {
        File appDir = new File(context.getApplicationInfo().dataDir);
        // Inside a ShadowPlugin_ directory, use the parent data directory instead
        if (StringsKt.startsWith(appDir.getName(), "ShadowPlugin_", false)) {
            // getParentFile is null for a path with no parent, and then the directory itself is
            // kept.
            File hostDir = appDir.getParentFile();
            return hostDir != null ? hostDir : appDir;
        }
        return appDir;
    }

    public static final String resolvedCachedDownloadUrl(Context context, String contentId) {
        // This is the same file name JpResolvedDownloadStore opens, but it is looked up under the
        // package data directory rather than under this context's own.
        File resolvedPath = new File(packageDataDir(context), "databases/jp-download-resolved.db");
        if (!resolvedPath.isFile()) {
            Log.w("JpOfflinePlayback", "resolved db missing " + resolvedPath.getAbsolutePath());
            return null;
        }
        Object resultObject;
        try {
            // Query a copy in the cache directory rather than the original database file
            File readCopy = new File(context.getCacheDir(), "jp-download-resolved-read.db");
            FileUtils.copyFile(resolvedPath, readCopy);
            SQLiteDatabase database = SQLiteDatabase.openDatabase(readCopy.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            String resolvedUrl;
            try {
                Cursor cursor = database.query("resolved_download", new String[]{"url"}, "content_id = ?",
                        new String[]{contentId}, null, null, null, "1");
                try {
                    // The query uses LIMIT 1 with moveToFirst, so a missing row yields null, which
                    // the caller treats like a missing file.
                    resolvedUrl = cursor.moveToFirst() ? cursor.getString(0) : null;
                } catch (Throwable e) {
                    ObjectUtils.closeFinally(cursor, e);
                    throw e;
                }
                cursor.close();
            } catch (Throwable e) {
                ObjectUtils.closeFinally(database, e);
                throw e;
            }
            database.close();
            resultObject = resolvedUrl;
        } catch (Throwable e) {
            resultObject = new Failure(e);
        }
        Throwable error = Result.exceptionOrNull(resultObject);
        if (error != null) {
            Log.w("JpOfflinePlayback", "resolved db read failed " + resolvedPath.getAbsolutePath(), error);
        }
        // Any read failure has been logged above and is reported as null, the same as no row.
        return resultObject instanceof Failure ? null : (String) resultObject;
    }

    public static final DownloadRequest withCachedResolvedUri(DownloadRequest request, Context context) {
        // Only deferred-access requests are rewritten; other requests, and those without a cached
        // URL, come back unchanged.
        if (!JpDownloadRequestsKt.isDeferredAccessRequest(request)) {
            return request;
        }
        String resolvedUri = resolvedCachedDownloadUrl(context, request.id);
        return resolvedUri == null ? request : JpDownloadContentTypeKt.copyWithResolvedUri(request, resolvedUri);
    }
}
