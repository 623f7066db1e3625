/*
 * Builds ExoPlayer instances whose media reads go through one shared on-disk LRU cache, and
 * reports and clears that cache's size. prewarm creates the SimpleCache under a lock and publishes
 * it in the volatile cacheState. dataSourceFactory reads that state each time a data source is
 * created, so reads bypass the cache until prewarm succeeds. newPlayer combines mediaSourceFactory
 * and loadControl in one builder. cachedSpaceSnapshot keeps the last measured cache size so
 * callers can read it without touching the cache; prewarm, refreshCacheBytes and clearCache update
 * it.
 */
package com.jp.runtime.shell

import android.content.Context
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import java.io.File

internal object StreamingMediaRuntime {
    const val MIN_BUFFER_MS: Int = 20_000
    const val MAX_BUFFER_MS: Int = 90_000
    const val PLAYBACK_BUFFER_MS: Int = 1_000
    const val REBUFFER_MS: Int = 2_000
    const val BACK_BUFFER_MS: Int = 30_000
    /**
     * 512 × 1024 × 1024 = 536,870,912 bytes; past this, the evictor drops the least recently used
     * spans first.
     */
    private const val CACHE_MAX_BYTES: Long = 512L * 1024 * 1024
    /**
     * Media3 allows only one SimpleCache per folder, so this directory is opened once and the
     * instance is kept in cacheState.
     */
    private const val CACHE_DIRECTORY: String = "jp-streaming-media-v1"
    private const val TAG = "StreamingMediaRuntime"

    data class CacheState(
        val cache: SimpleCache,
        val databaseProvider: StandaloneDatabaseProvider,
    )

    data class CacheClearResult(
        val clearedBytes: Long,
        val remainingBytes: Long,
    )

    /**
     * Null until prewarm succeeds; volatile so the data source factory can read it without taking
     * cacheLock.
     */
    @Volatile
    private var cacheState: CacheState? = null

    /**
     * Set before construction is tried, so a failed initialization is never retried; later prewarm
     * calls return null.
     */
    @Volatile
    private var cacheInitializationAttempted = false

    /**
     * Can lag the real cache size, because it changes only when prewarm, refreshCacheBytes or
     * clearCache measures the cache.
     */
    @Volatile
    private var cachedSpaceSnapshot: Long = 0L

    private val cacheLock = Any()

    fun cacheBytesSnapshot(): Long = cachedSpaceSnapshot

    fun dataSourceFactory(context: Context): DataSource.Factory {
        val upstreamFactory = DefaultDataSource.Factory(context.applicationContext)
        // The cache is looked up on every createDataSource call, so a factory made before prewarm
        // starts caching later loads once the cache exists.
        return DataSource.Factory {
            val cache = cacheState?.cache
            // Without a cache, read straight from the upstream source; otherwise read through the cache.
            if (cache == null) {
                upstreamFactory.createDataSource()
            } else {
                val upstream = upstreamFactory.createDataSource()
                CacheDataSource(
                    cache,
                    upstream,
                    FileDataSource(),
                    CacheDataSink(cache, CacheDataSink.DEFAULT_FRAGMENT_SIZE),
                    2,
                    null,
                )
            }
        }
    }

    fun prewarm(context: Context): Cache? {
        // Lock-free fast path. The repeat check inside the lock handles a thread that finished
        // initialization while this one waited.
        cacheState?.let { state ->
            return state.cache
        }
        synchronized(cacheLock) {
            cacheState?.let { state ->
                return state.cache
            }
            if (cacheInitializationAttempted) {
                return null
            }
            // Marked before the risky work, so a throwing constructor still counts as the one
            // attempt.
            cacheInitializationAttempted = true
            // Any exception from building the database provider or cache is logged and turned into
            // a null result, and playback falls back to upstream reads.
            return runCatching {
                val appContext = context.applicationContext
                val databaseProvider = StandaloneDatabaseProvider(appContext.applicationContext)
                val cache = SimpleCache(
                    File(appContext.cacheDir, CACHE_DIRECTORY),
                    LeastRecentlyUsedCacheEvictor(CACHE_MAX_BYTES),
                    databaseProvider,
                )
                // Records any size left from earlier runs, since the directory sits under the
                // persistent cache dir.
                cachedSpaceSnapshot = cache.cacheSpace
                CacheState(cache = cache, databaseProvider = databaseProvider).also { state ->
                    cacheState = state
                }.cache
            }.onFailure { error ->
                Log.w(TAG, "Streaming cache unavailable; using network directly", error)
            }.getOrNull()
        }
    }

    fun mediaSourceFactory(context: Context): DefaultMediaSourceFactory =
        DefaultMediaSourceFactory(dataSourceFactory(context))

    fun loadControl(): DefaultLoadControl =
        // The builder range-checks the buffer durations: with the current constants, 20000 ≥ 1000
        // and 20000 ≥ 2000, and 90000 ≥ 20000.
        DefaultLoadControl.Builder()
            .setAllocator(DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
            .setBufferDurationsMs(MIN_BUFFER_MS, MAX_BUFFER_MS, PLAYBACK_BUFFER_MS, REBUFFER_MS)
            .setTargetBufferBytes(144_179_200)
            .setPrioritizeTimeOverSizeThresholds(true)
            .setBackBuffer(BACK_BUFFER_MS, true)
            .build()

    /**
     * The bandwidth meter is a per-context singleton, so all players share one bandwidth estimate.
     */
    fun newPlayer(context: Context): ExoPlayer =
        // Every builder setting is only allowed before the player has been built.
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory(context))
            .setLoadControl(loadControl())
            .setBandwidthMeter(DefaultBandwidthMeter.getSingletonInstance(context))
            .setHandleAudioBecomingNoisy(true)
            .build()

    /**
     * Film audio: movie content with audio focus handled by the player, which also pauses when
     * the output becomes noisy (headphones unplugged).
     */
    fun configureFilmAudio(builder: ExoPlayer.Builder): ExoPlayer.Builder =
        builder
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)

    /**
     * Re-measures and stores the size; reports 0 while no cache exists.
     */
    fun refreshCacheBytes(): Long {
        val snapshot = cacheState?.cache?.cacheSpace ?: 0L
        cachedSpaceSnapshot = snapshot
        return snapshot
    }

    fun clearCache(context: Context): CacheClearResult {
        // May trigger the one initialization attempt; if it has already failed, the result is
        // zeros.
        val cache = (cacheState?.cache ?: this.prewarm(context)) as SimpleCache?
        if (cache == null) return CacheClearResult(clearedBytes = 0, remainingBytes = 0)
        val before = cache.cacheSpace
        // Snapshot the keys so entries can be removed while iterating.
        val keys = synchronized(cache) { HashSet(cache.keys) }
        // Failures are logged per key and the loop goes on, so one locked entry does not stop the
        // rest being removed.
        keys.toList().forEach { key ->
            runCatching { cache.removeResource(key) }
                .onFailure { error -> Log.w(TAG, "Unable to evict active streaming cache entry", error) }
        }
        val after = cache.cacheSpace
        cachedSpaceSnapshot = after
        // Clamped because writes during the clear can grow the cache, e.g. before 100, after 120
        // gives 0 cleared, not −20.
        return CacheClearResult(clearedBytes = (before - after).coerceAtLeast(0L), remainingBytes = after)
    }
}
