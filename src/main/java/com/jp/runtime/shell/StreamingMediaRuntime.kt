package com.jp.runtime.shell

import android.content.Context
import android.util.Log
import androidx.media3.exoplayer.ExoPlayer
import com.jp.runtime.shell.internal.BandwidthEstimator
import com.jp.runtime.shell.internal.BufferAllocator
import com.jp.runtime.shell.internal.CacheStreamDataSource
import com.jp.runtime.shell.internal.CacheStreamSink
import com.jp.runtime.shell.internal.Checks
import com.jp.runtime.shell.internal.DataSourceFactory
import com.jp.runtime.shell.internal.DefaultLoadControl
import com.jp.runtime.shell.internal.DefaultStreamDataSource
import com.jp.runtime.shell.internal.FileStreamDataSource
import com.jp.runtime.shell.internal.HttpDataSourceFactoryProvider
import com.jp.runtime.shell.internal.IndexedSupplier
import com.jp.runtime.shell.internal.LeastRecentlyUsedEvictor
import com.jp.runtime.shell.internal.MediaSourceFactory
import com.jp.runtime.shell.internal.PlaybackPreset
import com.jp.runtime.shell.internal.PlayerBuilder
import com.jp.runtime.shell.internal.PlayerHook
import com.jp.runtime.shell.internal.PlayerImpl
import com.jp.runtime.shell.internal.PlayerSlot
import com.jp.runtime.shell.internal.SimpleStreamCache
import com.jp.runtime.shell.internal.StandaloneDatabaseProvider
import com.jp.runtime.shell.internal.StreamCache
import com.jp.runtime.shell.internal.ValueSupplier
import java.io.File

internal object StreamingMediaRuntime {
    const val MIN_BUFFER_MS: Int = 20_000
    const val MAX_BUFFER_MS: Int = 90_000
    const val PLAYBACK_BUFFER_MS: Int = 1_000
    const val REBUFFER_MS: Int = 2_000
    const val BACK_BUFFER_MS: Int = 30_000
    private const val CACHE_MAX_BYTES: Long = 512L * 1024 * 1024
    private const val CACHE_DIRECTORY: String = "jp-streaming-media-v1"
    private const val TAG = "StreamingMediaRuntime"

    data class CacheState(
        val cache: SimpleStreamCache,
        val databaseProvider: StandaloneDatabaseProvider,
    )

    data class CacheClearResult(
        val clearedBytes: Long,
        val remainingBytes: Long,
    )

    @Volatile
    private var cacheState: CacheState? = null

    @Volatile
    private var cacheInitializationAttempted = false

    @Volatile
    private var cachedSpaceSnapshot: Long = 0L

    private val cacheLock = Any()

    /**
     * Returns the last recorded value without touching the cache. It stays 0 until prewarm,
     * refreshCacheBytes or clearCache records one.
     */
    fun cacheBytesSnapshot(): Long = cachedSpaceSnapshot

    fun dataSourceFactory(context: Context): DataSourceFactory {
        val upstreamFactory = HttpDataSourceFactoryProvider(context.applicationContext)
        // cacheState is read each time a data source is created, so a factory built before prewarm
        // starts using the cache once it exists.
        return DataSourceFactory {
            val cache = cacheState?.cache
            // Without a cache, read straight from the upstream source; otherwise read through the cache.
            if (cache == null) {
                DefaultStreamDataSource(upstreamFactory.context, upstreamFactory.baseFactory.createDataSource())
            } else {
                val upstream = upstreamFactory.createDataSource()
                CacheStreamDataSource(
                    cache,
                    upstream,
                    FileStreamDataSource(false),
                    if (upstream != null) CacheStreamSink(cache) else null,
                    2,
                )
            }
        }
    }

    /**
     * Initializes the shared cache at most once. After a failed attempt, callers get null and
     * playback reads from the network directly.
     */
    fun prewarm(context: Context): StreamCache? {
        // Lock-free fast path that relies on cacheState being volatile. The check is repeated
        // under the lock for threads that raced past it.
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
            // Set before the attempt, so a failure is not retried on later calls, including calls
            // from other threads.
            cacheInitializationAttempted = true
            return runCatching {
                val appContext = context.applicationContext
                val databaseProvider = StandaloneDatabaseProvider(
                    appContext.applicationContext,
                    "exoplayer_internal.db",
                    null,
                    1,
                )
                val cache = SimpleStreamCache(
                    File(appContext.cacheDir, CACHE_DIRECTORY),
                    LeastRecentlyUsedEvictor(),
                    databaseProvider,
                )
                // Records usage at creation, so cacheBytesSnapshot reports existing files before
                // any refresh.
                cachedSpaceSnapshot = cache.cacheSpace()
                CacheState(cache = cache, databaseProvider = databaseProvider).also { state ->
                    cacheState = state
                }.cache
            }.onFailure { error ->
                Log.w(TAG, "Streaming cache unavailable; using network directly", error)
            }.getOrNull()
        }
    }

    fun mediaSourceFactory(context: Context): MediaSourceFactory =
        MediaSourceFactory(dataSourceFactory(context))

    fun loadControl(): DefaultLoadControl {
        val targetBufferBytes = HashMap<String, Int>()
        targetBufferBytes[PlayerSlot.DEFAULT.name] = 144_179_200
        // Range checks on the buffer durations before the load control is built.
        DefaultLoadControl.checkAtLeast("bufferForPlaybackMs", "0", PLAYBACK_BUFFER_MS, 0)
        DefaultLoadControl.checkAtLeast("bufferForPlaybackAfterRebufferMs", "0", REBUFFER_MS, 0)
        // With the current constants, 20000 ≥ 1000 and 20000 ≥ 2000 here, and 90000 ≥ 20000 below.
        DefaultLoadControl.checkAtLeast("minBufferMs", "bufferForPlaybackMs", MIN_BUFFER_MS, PLAYBACK_BUFFER_MS)
        DefaultLoadControl.checkAtLeast("minBufferMs", "bufferForPlaybackAfterRebufferMs", MIN_BUFFER_MS, REBUFFER_MS)
        DefaultLoadControl.checkAtLeast("maxBufferMs", "minBufferMs", MAX_BUFFER_MS, MIN_BUFFER_MS)
        DefaultLoadControl.checkAtLeast("backBufferDurationMs", "0", BACK_BUFFER_MS, 0)
        val allocator = BufferAllocator()
        return DefaultLoadControl(allocator, MIN_BUFFER_MS, MAX_BUFFER_MS, true, BACK_BUFFER_MS, true, targetBufferBytes)
    }

    fun newPlayer(context: Context): ExoPlayer {
        val builder = PlayerBuilder(context)
        val mediaSourceFactory = mediaSourceFactory(context)
        // Every builder setting is only allowed before the player has been built.
        Checks.checkState(!builder.buildCalled)
        builder.mediaSourceFactorySupplier = ValueSupplier(3, mediaSourceFactory)
        val loadControl = loadControl()
        Checks.checkState(!builder.buildCalled)
        builder.loadControlSupplier = IndexedSupplier(loadControl, 1)
        val bandwidthEstimator = BandwidthEstimator.getInstance(context)
        Checks.checkState(!builder.buildCalled)
        builder.bandwidthMeterSupplier = ValueSupplier(2, bandwidthEstimator)
        val preset = PlaybackPreset.STANDARD
        Checks.checkState(!builder.buildCalled)
        builder.playbackPreset = preset
        Checks.checkState(!builder.buildCalled)
        builder.handleAudioBecomingNoisy = true
        Checks.checkState(!builder.buildCalled)
        // Marked built before PlayerImpl is constructed, so the checkState calls above reject any
        // further use of this builder.
        builder.buildCalled = true
        val player = PlayerImpl(builder)
        player.addHook(PlayerHook(3))
        return player
    }

    fun refreshCacheBytes(): Long {
        val snapshot = cacheState?.cache?.cacheSpace() ?: 0L
        cachedSpaceSnapshot = snapshot
        return snapshot
    }

    fun clearCache(context: Context): CacheClearResult {
        // May initialize the cache itself. When no cache can be had, both counts are zero.
        val cache = (cacheState?.cache ?: this.prewarm(context)) as SimpleStreamCache?
        if (cache == null) return CacheClearResult(clearedBytes = 0, remainingBytes = 0)
        val before = cache.cacheSpace()
        // Snapshot the keys so entries can be removed while iterating.
        val keys = synchronized(cache) { HashSet(cache.contentIndex.keyToContent.keys) }
        // A key that fails to be removed is logged and skipped. The other keys are still removed,
        // and its bytes show up in remainingBytes.
        keys.toList().forEach { key ->
            runCatching { cache.removeResource(key) }
                .onFailure { error -> Log.w(TAG, "Unable to evict active streaming cache entry", error) }
        }
        val after = cache.cacheSpace()
        cachedSpaceSnapshot = after
        // Clamped at zero: if writes during clearing leave 120 bytes where 100 were, cleared is 0,
        // not -20.
        return CacheClearResult(clearedBytes = (before - after).coerceAtLeast(0L), remainingBytes = after)
    }
}
