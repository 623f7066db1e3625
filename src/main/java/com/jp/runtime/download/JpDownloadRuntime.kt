/*
 * Builds one download stack for the whole process (cache, manager and scheduler) and keeps it for
 * reuse. prepare binds the application context once. components calls prepare, then creates the
 * stack lazily under a lock, re-reading the volatile fields inside it. Creation runs on a
 * dedicated control thread while the caller blocks until it finishes or times out. A separate
 * meter thread samples cache usage every two seconds into a shared counter that other methods read
 * without locking.
 */
package com.jp.runtime.download

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.DefaultDownloadIndex
import androidx.media3.exoplayer.offline.DefaultDownloaderFactory
import androidx.media3.exoplayer.offline.DownloadManager
import com.jp.bootstrap.JpDownloadAdmin
import com.jp.bootstrap.internal.UserAgent
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

internal object JpDownloadRuntime {
    /**
     * Serves as the fallback when no preference is stored, and as the value a stored 2 is raised
     * to during the one-time migration.
     */
    const val DEFAULT_MAX_PARALLEL = 3
    private const val CACHE_METER_INTERVAL_MS = 2_000L
    private const val CONTROL_START_TIMEOUT_MS = 15_000L

    data class Components(
        @JvmField val cache: SimpleCache,
        @JvmField val manager: DownloadManager,
        @JvmField val scheduler: JpDownloadScheduler,
        val controlThread: HandlerThread,
    )

    @Volatile private var hostContext: Context? = null
    @Volatile private var instance: Components? = null

    /**
     * Each call to nextSnapshotRevision returns the next value, starting at 1.
     */
    private val snapshotRevision = AtomicLong(0L)
    /**
     * Holds the last known cache size in bytes. It is written by the meter and by
     * measureCacheBytes, and is the fallback whenever reading usage throws.
     */
    internal val cacheBytesPublished = AtomicLong(0L)

    /**
     * Set once by startCacheMeter, which returns early when this is non-null, so only one meter
     * thread ever starts.
     */
    private var cacheMeter: Handler? = null

    /**
     * Release steps gathered while a stack is built on its control thread; they run when the build
     * fails or its result is no longer awaited.
     */
    private val buildReleases = ThreadLocal<MutableList<() -> Unit>>()

    /**
     * The unlocked read is the fast path; the second check inside the lock stops two threads from
     * binding at the same time.
     */
    fun prepare(context: Context) {
        if (hostContext != null) return
        synchronized(this) {
            if (hostContext != null) return
            bindHostContext(JpHostProcess.INSTANCE.application(context))
        }
    }

    fun boundHost(): Context {
        val ctx = hostContext
        if (ctx != null) return ctx
        error("download_host_context_unavailable")
    }

    /**
     * The first bound application context is kept; a later, different one is only logged and never
     * replaces it.
     */
    private fun bindHostContext(ctx: Context) {
        val bound = ctx.applicationContext
        val existing = hostContext
        if (existing == null || existing === bound) {
            hostContext = bound
        } else {
            error("download_host_context_changed")
        }
    }

    fun components(context: Context): Components {
        prepare(context)
        var current = instance
        if (current == null) {
            synchronized(this) {
                current = instance
                if (current == null) {
                    // If creation fails, instance stays null, so a later call tries again.
                    current = create(boundHost())
                    instance = current
                }
            }
        }
        // This runs on every call, even when the stack already existed; settings are pushed only
        // when ensureStarted returns true.
        if (JpDownloadEvents.ensureStarted(current!!)) {
            JpDownloadAdmin.updateSettings(context, null, null)
        }
        return current!!
    }

    fun publishedCacheBytes(): Long = cacheBytesPublished.get()

    fun nextSnapshotRevision(): Long = snapshotRevision.incrementAndGet()

    fun measureCacheBytes(cache: SimpleCache): Long {
        // If usedBytes throws, the previous value is kept; for example, a last reading of 4096
        // stays 4096.
        val bytes = runCatching { cache.cacheSpace }.getOrDefault(cacheBytesPublished.get())
        cacheBytesPublished.set(bytes)
        return bytes
    }

    private fun create(context: Context?): Components {
        val controlThread = HandlerThread("jp-download-control")
        controlThread.start()
        val created = AtomicReference<Result<Components>>()
        val ready = CountDownLatch(1)
        // Every component is built on the control thread while this thread waits on the latch.
        val posted = Handler(controlThread.looper).post {
            val releases = mutableListOf<() -> Unit>()
            buildReleases.set(releases)
            val result = runCatching { createOnControlLooper(context!!, controlThread) }
            buildReleases.remove()
            if (!created.compareAndSet(null, result) || result.isFailure) {
                releases.asReversed().forEach { runCatching(it) }
            }
            ready.countDown()
        }
        // Handler.post returns false when the looper is already quitting.
        if (!posted) {
            error("download_control_unavailable")
        }
        // Waits at most 15 seconds; on timeout the control thread is quit and the call fails, unless
        // the build has stored its result in the meantime.
        val completed = ready.await(CONTROL_START_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        if (!completed && created.compareAndSet(null, Result.failure(IllegalStateException("download_control_timeout")))) {
            controlThread.quitSafely()
            error("download_control_timeout")
        }
        val result = created.get() ?: run {
            error("download_control_result_missing")
        }
        // A failed build quits the control thread, and getOrThrow rethrows the error to the caller
        // of components.
        if (result.isFailure) controlThread.quitSafely()
        return result.getOrThrow()
    }

    private fun createOnControlLooper(
        context: Context,
        controlThread: HandlerThread,
    ): Components {
        val database = StandaloneDatabaseProvider(context)
        buildReleases.get()?.add { database.close() }
        // Cache files live under noBackupFilesDir/media-downloads, and the cache shares the
        // database with the download index.
        val cache = SimpleCache(context.noBackupFilesDir.resolve("media-downloads"), NoOpCacheEvictor(), database)
        buildReleases.get()?.add { cache.release() }
        val httpFactory = DefaultHttpDataSource.Factory().apply {
            setUserAgent(UserAgent.build(context))
            setAllowCrossProtocolRedirects(true)
            setConnectTimeoutMs(30_000)
            setReadTimeoutMs(120_000)
        }
        val upstream = DefaultDataSource.Factory(context, httpFactory)
        val cacheFactory = CacheDataSource.Factory().apply {
            setCache(cache)
            setUpstreamDataSourceFactory(upstream)
            setFlags(3)
        }
        // Reads only from the cache, without an upstream source.
        val readOnlyCacheFactory = CacheDataSource.Factory().apply {
            setCache(cache)
            setUpstreamDataSourceFactory(null)
            setCacheWriteDataSinkFactory(null)
            setFlags(1)
        }
        // Downloads run on three daemon threads, so they never keep the JVM alive on their own.
        val executor = Executors.newFixedThreadPool(3) { runnable ->
            Thread(runnable, "jp-media-download").apply { isDaemon = true }
        }
        buildReleases.get()?.add { executor.shutdown() }
        val downloaderFactory = DefaultDownloaderFactory(cacheFactory, executor)
        val factory = JpContentSniffingDownloaderFactory(context, downloaderFactory, upstream, readOnlyCacheFactory)

        val prefs = context.getSharedPreferences("jp_download_admin", Context.MODE_PRIVATE)
        // The max_parallel_v3 flag makes this block run at most once per preference file; apply
        // writes the edit asynchronously.
        val legacyMigrated = prefs.getBoolean("max_parallel_v3", false)
        if (!legacyMigrated) {
            // An old default of 2 parallel downloads is raised to the current default once.
            val wasLegacyDefault = prefs.getInt("max_parallel", DEFAULT_MAX_PARALLEL) == 2
            prefs.edit().apply {
                putBoolean("max_parallel_v3", true)
                if (wasLegacyDefault) putInt("max_parallel", DEFAULT_MAX_PARALLEL)
            }.apply()
        }
        // Stored values are clamped, so 0 becomes 1 and 8 becomes 3.
        val concurrency = prefs.getInt("max_parallel", DEFAULT_MAX_PARALLEL).coerceIn(1, 3)

        val manager = DownloadManager(
            context, DefaultDownloadIndex(database), factory,
        ).apply {
            setMaxParallelDownloads(concurrency)
            // Sets the retry limit to 5 and passes the change to the manager's internal handler.
            minRetryCount = 5
        }
        buildReleases.get()?.add { manager.release() }

        val scheduler = JpDownloadScheduler(context, manager)
        scheduler.start()

        // The meter starts only after the stack is built, and it runs on its own thread, not on
        // the control thread.
        startCacheMeter(cache)
        buildReleases.get()?.add { cacheMeter?.looper?.quitSafely(); cacheMeter = null }
        return Components(cache, manager, scheduler, controlThread)
    }

    private fun startCacheMeter(cache: SimpleCache) {
        if (cacheMeter != null) return
        val meterThread = HandlerThread("jp-cache-meter").apply { start() }
        val meter = Handler(meterThread.looper)
        cacheMeter = meter
        meter.post(object : Runnable {
            override fun run() {
                // Reposts itself every 2000 ms, so the published value can lag real usage by up to
                // two seconds.
                val bytes = runCatching { cache.cacheSpace }.getOrDefault(cacheBytesPublished.get())
                cacheBytesPublished.set(bytes)
                meter.postDelayed(this, CACHE_METER_INTERVAL_MS)
            }
        })
    }

}
