/*
 * Wraps the library's downloader factory so each download starts from the media it really is. A
 * deferred request gets the URL resolved for it (the one remembered for its id, else a fresh one
 * from the app API), and the container is sniffed from the bytes already cached, else from the
 * first bytes upstream, so a playlist added under another type downloads all its segments. Both
 * steps run on the download's own thread, when it starts, not on the manager's thread.
 */
package com.jp.runtime.download

import android.content.Context
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.Downloader
import androidx.media3.exoplayer.offline.DownloaderFactory
import com.jp.runtime.download.JpDownloadRequestsKt.isDeferredAccessRequest

internal class JpContentSniffingDownloaderFactory(
    private val context: Context,
    private val delegate: DownloaderFactory,
    private val upstream: DataSource.Factory,
    private val readOnlyCache: CacheDataSource.Factory,
) : DownloaderFactory {

    override fun createDownloader(request: DownloadRequest): Downloader = object : Downloader {
        @Volatile private var current: Downloader? = null
        @Volatile private var cancelled = false

        override fun download(progressListener: Downloader.ProgressListener?) {
            val resolved = resolve(request)
            val prefix = readOnlyCache.readMediaPrefix(resolved) ?: upstream.readMediaPrefix(resolved)
            val downloader = delegate.createDownloader(resolved.copyWithSniffedMimeType(sniffMediaMimeType(prefix)))
            current = downloader
            // A cancel that came while the type was being sniffed stops the download at once.
            if (cancelled) downloader.cancel()
            downloader.download(progressListener)
        }

        override fun cancel() {
            cancelled = true
            current?.cancel()
        }

        /** Removal reads the type from the cache only, and forgets the resolved URL afterwards. */
        override fun remove() {
            val resolved = JpResolvedDownloadStore(context).use { store ->
                store.get(request.id)?.let(request::copyWithResolvedUri) ?: request
            }
            delegate.createDownloader(resolved.copyWithSniffedMimeType(sniffMediaMimeType(readOnlyCache.readMediaPrefix(resolved)))).remove()
            if (isDeferredAccessRequest(request)) JpResolvedDownloadStore(context).use { it.remove(request.id) }
        }
    }

    private fun resolve(request: DownloadRequest): DownloadRequest {
        if (!isDeferredAccessRequest(request)) return request
        val remembered = JpResolvedDownloadStore(context).use { it.get(request.id) }
        return remembered?.let(request::copyWithResolvedUri) ?: resolveDeferredDownload(context, request)
    }
}
