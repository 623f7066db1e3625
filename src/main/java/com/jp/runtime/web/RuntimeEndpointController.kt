/*
 * Builds an EndpointResolver from layered settings and exposes its current origin and a recovery
 * call. create reads configuration and saved state from a content provider at an authority derived
 * from the package name. It overlays a bundled JSON asset, sends the asset settings back to the
 * provider, then wires a resolver whose StateStore hands saved states to the shared latestState.
 * Persistence runs off the caller's thread: flush schedules at most one drain on a single daemon
 * thread. That drain writes the newest state to a local file and to the provider until none is
 * pending.
 */
package com.jp.runtime.web

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.jp.bootstrap.internal.EndpointResolver
import com.jp.bootstrap.internal.EndpointSettings
import com.jp.bootstrap.internal.EndpointState
import com.jp.bootstrap.internal.FileStateStore
import com.jp.bootstrap.internal.JsonObject
import com.jp.bootstrap.internal.ListBuilder
import com.jp.bootstrap.internal.ServerDiscovery
import com.jp.bootstrap.internal.ServerUrlValidator
import com.jp.bootstrap.internal.SettingsParser
import com.jp.bootstrap.internal.StateSerializer
import com.jp.bootstrap.internal.StateStore
import com.jp.bootstrap.internal.StatusReporter
import com.jp.bootstrap.internal.StringTrimmer
import com.jp.bootstrap.internal.UriUtils
import com.jp.bootstrap.internal.ljqaabm
import com.jp.bootstrap.internal.uhdc
import java.net.URI
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class RuntimeEndpointController private constructor(
    val resolver: EndpointResolver,
) {
    fun origin(): String = resolver.current().toString()

    /**
     * Returns an empty string when UriUtils.parseOrigin gives null for currentOrigin or when
     * anything throws. Failed origins that don't parse are dropped before the rest pass through
     * uhdc.qlyugbrqy to the resolver.
     */
    fun recover(currentOrigin: String, failedOrigins: Collection<String>): String = runCatching {
        val base = UriUtils.parseOrigin(currentOrigin) ?: return@runCatching ""
        val failed = failedOrigins.mapNotNull(UriUtils::parseOrigin)
        resolver.recover(base, uhdc.qlyugbrqy(failed)).toString()
    }.getOrDefault("")

    companion object {
        private const val LOCAL_STATE = "runtime-api-endpoints-local"
        // Returns null when neither source yields settings, or when servers, discovery and dohName
        // are all blank. Failures while calling the provider or reading the asset are swallowed
        // rather than thrown.
        fun create(
            context: Context,
            allowDuringBackoff: Boolean,
            logger: (URI, URI) -> Unit = { _, _ -> },
        ): RuntimeEndpointController? {
            val appContext = context.applicationContext
            val runtimeId = ListBuilder.runtimeId(appContext)
            val authority = runtimeEndpointAuthority(appContext.packageName)
            val bootstrap = Uri.parse("content://$authority")
            // A failed provider call leaves providerBundle null, which disables both the provider
            // configuration and the provider state used further down.
            val providerBundle = runCatching {
                appContext.contentResolver.call(bootstrap, "endpoint_configuration_v1", null, null)
            }.getOrNull()
            val fromProvider = providerBundle?.getString("configuration")?.let { json ->
                runCatching {
                    // A configuration longer than 32 * 1024 characters, or with any version other
                    // than 1, discards the provider settings entirely.
                    require(json.length <= 32 * 1024)
                    val root = JsonObject(json)
                    if (root.optInt(0, "version") != 1) return@runCatching null
                    // A doh_providers array must hold 1 to 8 entries, each passing
                    // ServerUrlValidator, or the whole provider configuration is rejected. When
                    // the key is absent, ServerUrlValidator.defaults is used instead.
                    val providers = root.optArray("doh_providers")?.let { array ->
                        require(array.values.size in 1..8)
                        (0 until array.values.size).map(array::getString).onEach {
                            require(ServerUrlValidator.isValid(it))
                        }
                    } ?: ServerUrlValidator.defaults
                    EndpointSettings(
                        servers = root.optString("servers", ""),
                        discovery = root.optString("discovery_urls", ""),
                        dohName = root.optString("doh_name", ""),
                        dohProviders = providers,
                    )
                }.getOrNull()
            }
            val fromAsset = runCatching {
                context.assets.open("jp-runtime-settings.json").use { input ->
                    // One byte past the limit so oversized assets are detected.
                    val buffer = ByteArray(32 * 1024 + 1)
                    var total = 0
                    // A loop is needed because InputStream.read may return fewer bytes than
                    // requested; it stops at end of stream or once the buffer is full.
                    while (total < buffer.size) {
                        val read = input.read(buffer, total, buffer.size - total)
                        if (read < 0) break
                        total += read
                    }
                    // Exactly 32768 bytes passes, but 32769 fails the require, so the asset text
                    // becomes null before reaching SettingsParser.parse.
                    require(total <= 32 * 1024)
                    String(buffer, 0, total, ljqaabm.sojqti)
                }
            }.getOrNull().let(SettingsParser::parse)
            // Bundled asset settings are layered over the provider's configuration.
            val settings = when {
                // With an asset but no provider configuration, the asset is applied over an
                // EndpointSettings built from three empty strings. With neither source, create
                // returns null.
                fromAsset != null -> fromAsset.applyTo(fromProvider ?: EndpointSettings("", "", ""))
                else -> fromProvider
            } ?: return null
            if (StringTrimmer.isBlank(settings.servers) &&
                StringTrimmer.isBlank(settings.discovery) &&
                StringTrimmer.isBlank(settings.dohName)
            ) return null
            // The asset settings are sent to the provider in serialized form; the call's result
            // and any failure are ignored.
            if (fromAsset != null) runCatching {
                appContext.contentResolver.call(
                    bootstrap,
                    "runtime_settings_v1",
                    null,
                    Bundle().apply { putString("settings", fromAsset.serialize()) },
                )
            }
            val local = FileStateStore(appContext, LOCAL_STATE)
            val providerState = StateSerializer.decode(providerBundle?.getString("state"))
            // Provider state takes precedence. The local file is read only when
            // StateSerializer.decode returns null.
            val initial = providerState ?: local.load()
            // Only the starting state has its backoff cleared; states saved later are not altered
            // here.
            val seeded = if (allowDuringBackoff) initial.clearBackoff() else initial
            // load always returns the seeded snapshot, even after saves. save only publishes the
            // state to latestState and requests a background flush.
            val store = object : StateStore {
                override fun load(): EndpointState = seeded
                override fun save(state: EndpointState) {
                    latestState.set(state)
                    flush(appContext, bootstrap)
                }
            }
            val resolver = EndpointResolver(
                doh = UriUtils.parseOrigins(3, settings.servers),
                store = store,
                statusFetcher = StatusReporter(
                    allowDuringBackoff,
                    runtimeId,
                    PreparedApiTransport.endpointStatusFetcher(
                        runtimeId = runtimeId,
                    ),
                ),
                servers = ServerDiscovery(
                    settings.discovery,
                    settings.dohName,
                    runtimeId,
                    settings.dohProviders,
                ),
                defaultServer = settings.defaultServer(),
                logger = logger,
            )
            return RuntimeEndpointController(resolver)
        }
        // Holds the newest unwritten state. It lives in the companion object, so it is shared by
        // every controller, and a newer save replaces an older one that has not been written yet.
        internal val latestState = AtomicReference<EndpointState?>()
        // True from the moment a drain is scheduled until that drain finishes.
        private val flushing = AtomicBoolean(false)
        // A single daemon thread keeps writes in order and does not keep the process alive.
        private val persistence = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "jp-endpoint-state").apply { isDaemon = true }
        }

        // Only one flush runs at a time; later saves are picked up from latestState.
        internal fun flush(context: Context, uri: Uri) {
            // If a drain is already pending, this save is left in latestState for that drain to
            // pick up.
            if (!flushing.compareAndSet(false, true)) return
            persistence.execute { flushState(context, uri) }
        }
        private fun flushState(context: Context, uri: Uri) {
            try {
                while (true) {
                    // getAndSet(null) takes the newest state; any state overwritten before being
                    // taken is never written.
                    val state = latestState.getAndSet(null) ?: break
                    // The two targets fail independently, so a failed file save does not prevent
                    // the provider call.
                    runCatching { FileStateStore(context, LOCAL_STATE).save(state) }
                    runCatching {
                        context.contentResolver.call(
                            uri,
                            "endpoint_state_v1",
                            null,
                            Bundle().apply { putString("state", StateSerializer.encode(state)) },
                        )
                    }
                }
            } finally {
                // Clearing the flag and then rechecking covers a save that lands after the loop's
                // last getAndSet but while flushing was still true. That save's flush returned
                // early, so the drain is restarted here.
                flushing.set(false)
                if (latestState.get() != null) flush(context, uri)
            }
        }
    }
}
