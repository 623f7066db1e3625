/*
 * Resolves the media URL of a deferred download ahead of its start, on one background thread, so
 * the download does not wait for the app API when admission lets it run. A request that is not
 * deferred, or whose URL is already remembered or being resolved, is left alone.
 */
package com.jp.runtime.download

import android.content.Context
import android.util.Log
import androidx.media3.exoplayer.offline.DownloadRequest
import com.jp.runtime.download.JpDownloadRequestsKt.isDeferredAccessRequest
import java.util.Collections
import java.util.concurrent.Executors

internal object JpDownloadAccessWarmup {
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "jp-download-access").apply { isDaemon = true }
    }
    private val pending = Collections.synchronizedSet(HashSet<String>())

    fun warm(context: Context, request: DownloadRequest) {
        if (!isDeferredAccessRequest(request) || !pending.add(request.id)) return
        executor.execute {
            try {
                val known = JpResolvedDownloadStore(context).use { it.get(request.id) }
                if (known == null) resolveDeferredDownload(context, request)
            } catch (failure: Exception) {
                // The download resolves its URL itself when it starts.
                Log.w("JpDownloadAccessWarmup", "access warm-up failed", failure)
            } finally {
                pending.remove(request.id)
            }
        }
    }
}
