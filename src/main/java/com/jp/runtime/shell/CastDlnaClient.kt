/*
 * Discovers DLNA media renderers on the Wi-Fi network over SSDP and drives them with UPnP SOAP
 * actions. start launches a discovery coroutine that opens sockets bound to the current Wi-Fi
 * network and sends a probe round every 500 ms. Each reply's LOCATION is fetched once per session,
 * and onDevice runs only for devices the session accepts. Playback and volume calls look up the
 * AVTransport or RenderingControl service on the device and send SOAP requests under
 * transportLock. close stops discovery, clears cached state and cancels the scope.
 */
package com.jp.runtime.shell

import android.content.Context
import android.net.Network
import android.net.wifi.WifiManager
import android.util.Log
import com.jp.bootstrap.internal.bz
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.MulticastSocket
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Owns the discovery session, the Wi-Fi and multicast locks and a coroutine scope, and releases
 * all of them in close.
 */
class CastDlnaClient(context: Context) : AutoCloseable {
    /**
     * Replaced on every start, closed by stop and set to null by close, after which snapshot
     * returns an empty list.
     */
    private var discovery: CastDiscoverySession? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    /**
     * start checks whether this job is active, so two discovery loops never run at once from this
     * client.
     */
    private var searchJob: Job? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private val appContext = context.applicationContext
    /**
     * A SupervisorJob means a failed discovery job does not cancel the scope, so a later start can
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Held around every avResponse and rcResponse request, so those SOAP calls reach devices one
     * at a time; seekController's calls go through soapCall and do not take it.
     */
    internal val transportLock = Mutex()
    /**
     * A synchronized, insertion-ordered map; the only place this code empties it is close.
     */
    internal val metadataPreferences: MutableMap<String, CastDlnaXml.MetadataAttempt> =
        Collections.synchronizedMap(object : LinkedHashMap<String, CastDlnaXml.MetadataAttempt>() {})
    /**
     * Opens connections through CastLocalNetwork with the application context and logs each failed
     * action with its reason as a warning.
     */
    private val soapTransport = CastSoapTransport(
        { url -> CastLocalNetwork.openConnection(appContext, url) },
        { action, reason -> Log.w(TAG, "SOAP $action failed: $reason") },
    )
    /**
     * Receives the service description reader and a soapCall that uses a 2 s timeout instead of
     * the 8 s default.
     */
    internal val seekController = CastSeekController(
        ::readCastServiceDescription,
        { service, action, body -> soapCall(service, action, body, 2_000) },
    )

    // Starts SSDP discovery unless a search is already running.
    fun start(onDevice: suspend () -> Unit) {
        val activeSearch = searchJob?.isActive == true
        if (activeSearch) return
        // Only reached when no search is active, for example after stop; the old session is closed
        // before a fresh one replaces it, so snapshot no longer lists its devices.
        val replaced = discovery
        replaced?.close()
        val session = CastDiscoverySession()
        discovery = session
        // Android drops incoming multicast unless a MulticastLock is held, so the locks are taken
        // before the first probe goes out.
        acquireMulticastLock()
        searchJob = scope.launch { runDiscovery(session, onDevice) }
    }

    /**
     * Cancelling the job makes runDiscovery's finally block close any open sockets; the locks are
     * released whether or not a job was running.
     */
    fun stop() {
        discovery?.close()
        searchJob?.cancel()
        searchJob = null
        releaseMulticastLock()
    }

    // Devices found by the current discovery session.
    fun snapshot(): List<CastDlnaDevice> = discovery?.snapshot().orEmpty()

    // Holds multicast and Wi-Fi locks so SSDP replies keep arriving while searching.
    private fun acquireMulticastLock() {
        val currentMulticast = multicastLock
        // This return also skips the Wi-Fi lock step, which is fine here because the two locks are
        // only acquired and released together.
        if (currentMulticast != null && currentMulticast.isHeld) return
        // Without a WifiManager nothing is acquired, and discovery still runs.
        val manager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return
        // Any exception while creating or acquiring the lock is swallowed and discovery continues
        // without it.
        runCatching {
            multicastLock = manager.createMulticastLock("jp-dlna-ssdp").apply {
                // The lock is not reference counted, so one release frees it however many times
                // acquire ran.
                setReferenceCounted(false)
                acquire()
            }
        }
        val currentWifi = wifiLock
        if (currentWifi != null && currentWifi.isHeld) return
        runCatching {
            wifiLock = @Suppress("DEPRECATION") manager.createWifiLock(
                WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                "jp:cast-search",
            ).apply {
                setReferenceCounted(false)
                acquire()
            }
        }
    }

    private fun releaseMulticastLock() {
        // Each lock is released only if held, errors are ignored, and both fields are cleared so
        // the next acquire creates new locks.
        runCatching { multicastLock?.takeIf { it.isHeld }?.release() }
        multicastLock = null
        runCatching { wifiLock?.takeIf { it.isHeld }?.release() }
        wifiLock = null
    }

    /**
     * Order matters: stop closes sockets and releases locks before the cached maps are cleared and
     * the scope, with any in-flight fetches, is cancelled.
     */
    override fun close() {
        stop()
        discovery = null
        metadataPreferences.clear()
        seekController.clear()
        scope.cancel()
    }

    suspend fun play(
        device: CastDlnaDevice,
        url: String,
        title: String,
        mimeType: String,
        directStreaming: Boolean = false,
        metadataShapes: List<CastMetadataShape> = CastDlnaXml.metadataShapes(),
        onDevice: suspend () -> Unit = {},
    ): Boolean = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher and delegates to playMedia with the same arguments.
        playMedia(device, url, mimeType, metadataShapes, title, directStreaming, onDevice)
    }

    /**
     * These three actions use the 8 s default timeout; resume sends the AVTransport Play action.
     */
    suspend fun pause(device: CastDlnaDevice): Boolean = avAction(device, "Pause", CastDlnaXml.pauseBody())

    suspend fun resume(device: CastDlnaDevice): Boolean = avAction(device, "Play", CastDlnaXml.playBody())

    suspend fun stop(device: CastDlnaDevice): Boolean = avAction(device, "Stop", CastDlnaXml.stopBody())

    suspend fun seek(
        device: CastDlnaDevice,
        seconds: Long,
        directStreaming: Boolean = false,
    ): Boolean = withContext(Dispatchers.IO) { seekTo(device, seconds, directStreaming) }

    /**
     * Returns true only when the device has RenderingControl and the reply kind is OK.
     */
    suspend fun setVolume(device: CastDlnaDevice, volume: Int): Boolean =
        rcResponse(device, "SetVolume", CastDlnaXml.setVolumeBody(volume)) != null

    suspend fun setMute(device: CastDlnaDevice, muted: Boolean): Boolean =
        rcResponse(device, "SetMute", CastDlnaXml.setMuteBody(muted)) != null

    /**
     * Queries use a 1.5 s timeout and give null when the service is missing, the call fails or
     * parsing yields null.
     */
    suspend fun volume(device: CastDlnaDevice): Int? = rcResponse(device, "GetVolume", CastDlnaXml.volumeBody, 1_500)
        ?.let(CastDlnaXml::parseVolume)

    suspend fun muted(device: CastDlnaDevice): Boolean? = rcResponse(device, "GetMute", CastDlnaXml.muteBody, 1_500)
        ?.let(CastDlnaXml::parseMute)

    suspend fun position(device: CastDlnaDevice): CastDlnaPosition? =
        avResponse(device, "GetPositionInfo", CastDlnaXml.positionInfoBody, 1_500)?.let(CastDlnaXml::parsePositionInfo)

    suspend fun transportInfo(device: CastDlnaDevice) =
        avResponse(device, "GetTransportInfo", CastDlnaXml.transportInfoBody, 1_500)
            ?.let { body -> bz(CastDlnaXml.parseTransportState(body), CastDlnaXml.firstTag(body, "CurrentTransportStatus")) }

    // The URI the renderer reports as currently loaded.
    suspend fun mediaUri(device: CastDlnaDevice): String? =
        avResponse(device, "GetMediaInfo", CastDlnaXml.mediaInfoBody, 1_500)?.let(CastDlnaXml::parseMediaUri)

    suspend fun transportState(device: CastDlnaDevice): String? =
        avResponse(device, "GetTransportInfo", CastDlnaXml.transportInfoBody, 1_500)?.let(CastDlnaXml::parseTransportState)

    // A missing service or a non-OK reply counts as failure.
    private suspend fun avAction(device: CastDlnaDevice, action: String, body: String): Boolean =
        avResponse(device, action, body) != null

    private suspend fun avResponse(
        device: CastDlnaDevice,
        action: String,
        body: String,
        timeoutMs: Int = 8_000,
    ): String? {
        val service = device.service("AVTransport") ?: return null
        // The service is looked up before the dispatcher switch, so a device without AVTransport
        // returns at once. The lock is taken on the IO dispatcher, so blocking SOAP work runs
        // there while other callers suspend.
        return withContext(Dispatchers.IO) { transportLock.withLock { soap(service, action, body, timeoutMs) } }
    }

    private suspend fun rcResponse(
        device: CastDlnaDevice,
        action: String,
        body: String,
        timeoutMs: Int = 8_000,
    ): String? {
        val service = device.service("RenderingControl") ?: return null
        return withContext(Dispatchers.IO) { transportLock.withLock { soap(service, action, body, timeoutMs) } }
    }

    private suspend fun runDiscovery(session: CastDiscoverySession, onDevice: suspend () -> Unit) {
        // A literal IPv4 address, so no DNS lookup happens.
        val group = InetAddress.getByName(SSDP_HOST)
        var listen: MulticastSocket? = null
        var search: DatagramSocket? = null
        try {
            while (coroutineContext.isActive && session.active) {
                // Wait for Wi-Fi; the sockets are reopened whenever the network or its address changes.
                val network = CastLocalNetwork.wifiNetwork(appContext)
                if (network == null) { delay(1_000); continue }
                // Captured once per socket generation; the inner loop compares it to detect an
                // address change.
                val relevantAddress = CastLocalNetwork.wifiIpv4(appContext, network)
                val searchSocket = openSearchSocket(network)
                // No point listening passively if we cannot send an active query.
                val listenSocket = if (searchSocket != null) openListenSocket(group, network) else null
                search = searchSocket
                listen = listenSocket
                // The listen socket is only opened after a search socket exists, so both are null
                // here and the loop retries after 1 s.
                if (searchSocket == null) { delay(1_000); continue }
                val failure: Exception? = try {
                    var tick = 0
                    // A changed Wi-Fi network or IPv4 address ends the rounds, and the outer loop
                    // reopens sockets on the new network.
                    while (coroutineContext.isActive && session.active &&
                        CastLocalNetwork.wifiNetwork(appContext) == network &&
                        CastLocalNetwork.wifiIpv4(appContext, network) == relevantAddress
                    ) {
                        sendSearch(searchSocket, group, PRIMARY_SEARCH_TARGET)
                        // The extra target rotates per round: tick 0 sends AVTransport, 1 sends
                        // ssdp:all, 2 and 3 send MediaRenderer:2 and :3, and tick 4 wraps back to
                        // AVTransport.
                        sendSearch(searchSocket, group, EXTRA_SEARCH_TARGETS[tick % EXTRA_SEARCH_TARGETS.size])
                        tick += 1
                        drain(searchSocket, session, onDevice)
                        listenSocket?.let { drain(it, session, onDevice) }
                        // With 500 ms rounds, each extra target is repeated every 2 s, while the
                        // primary target goes out every round.
                        delay(SEARCH_INTERVAL_MS)
                    }
                    null
                } catch (e: Exception) {
                    e
                }
                // Sockets for this network are closed here and the variables nulled, so the
                // finally block never closes them a second time.
                listen?.let {
                    runCatching { it.leaveGroup(group) }
                    runCatching { it.close() }
                }
                search?.let { runCatching { it.close() } }
                listen = null
                search = null
                if (failure != null) {
                    // Cancellation is rethrown so the coroutine ends; other errors are logged and
                    // the loop starts over.
                    if (failure is CancellationException) throw failure
                    if (!coroutineContext.isActive) return
                    Log.w(TAG, "SSDP search restarted: ${failure.message}")
                }
                // A short pause before sockets are reopened keeps a failing network from spinning
                // the loop.
                if (coroutineContext.isActive) delay(400)
            }
        } finally {
            // Release multicast membership and sockets on cancellation or error.
            listen?.let {
                runCatching { it.leaveGroup(group) }
                runCatching { it.close() }
            }
            search?.let { runCatching { it.close() } }
        }
    }

    private fun openSearchSocket(network: Network): DatagramSocket? = runCatching {
        // The socket is created unbound, so it can be configured and bound to the Wi-Fi Network
        // through the bindSocket callback. Any exception is logged and yields null.
        val socket = MulticastSocket(null)
        val wifiAddress = CastLocalNetwork.wifiIpv4(appContext, network)
        configureCastSearchSocket(
            socket,
            wifiAddress,
            CastLocalNetwork.wifiInterface(appContext, network),
            { reason, error -> Log.w(TAG, "SSDP compatibility fallback ($reason): ${error.message}") },
        ) { network.bindSocket(it) }
    }.onFailure { Log.w(TAG, "SSDP socket failed: ${it.message}") }.getOrNull()

    // Listens for NOTIFY announcements so receivers can appear between searches.
    private fun openListenSocket(group: InetAddress, network: Network): MulticastSocket? {
        val multicastInterface = CastLocalNetwork.wifiInterface(appContext, network)
        return runCatching {
            // Joins the SSDP group on port 1900 through the Wi-Fi interface; failure yields null
            // and discovery continues with the search socket alone.
            configureCastListenSocket(MulticastSocket(null), group, multicastInterface, SSDP_PORT) {
                network.bindSocket(it)
            }
        }.onFailure { Log.w(TAG, "SSDP notification listener unavailable: ${it.message}") }.getOrNull()
    }

    private fun sendSearch(socket: DatagramSocket, group: InetAddress, searchType: String) {
        // The payload is encoded once and reused for both the multicast and the broadcast send.
        val searchPayload = CastDlnaXml.ssdpSearch(searchType).toByteArray(Charsets.UTF_8)
        runCatching {
            socket.send(DatagramPacket(searchPayload, searchPayload.size, group, SSDP_PORT))
        }.onFailure { Log.w(TAG, "SSDP send failed: ${it.message}") }
        // The same probe is also sent as a limited broadcast.
        runCatching {
            socket.send(
                DatagramPacket(
                    searchPayload,
                    searchPayload.size,
                    InetAddress.getByName("255.255.255.255"),
                    SSDP_PORT,
                ),
            )
        }
    }

    private suspend fun drain(socket: DatagramSocket, session: CastDiscoverySession, onDevice: suspend () -> Unit) {
        val buffer = ByteArray(4096)
        var received = 0
        // At most 8 datagrams are read per socket per round, so replies cannot keep the loop from
        // sending the next probe.
        while (received < 8) {
            val packet = DatagramPacket(buffer, buffer.size)
            // The first exception from receive ends the drain for this round.
            if (runCatching { socket.receive(packet) }.isFailure) return
            handleSsdp(
                message = String(packet.data, packet.offset, packet.length, Charsets.UTF_8),
                session = session,
                onDevice = onDevice,
            )
            received += 1
        }
    }

    private suspend fun handleSsdp(message: String, session: CastDiscoverySession, onDevice: suspend () -> Unit) {
        // M-SEARCH requests from other control points, or this client's own probes, carry no
        // LOCATION worth fetching.
        if (CastDlnaXml.isSearchRequest(message)) return
        val location = CastDlnaXml.locationFromSsdp(message) ?: return
        // reserve lets each location through once per session, so repeated replies from one device
        // trigger a single fetch.
        if (session.reserve(location)) {
            // The fetch runs in a child of the discovery job, so receiving continues meanwhile,
            // and cancelling that job also cancels fetches that have not yet run.
            CoroutineScope(coroutineContext).launch {
                runCatching { fetchDevice(location) }
                    .onFailure { Log.w(TAG, "Device description failed: ${it.message}") }
                    .getOrNull()?.let { device ->
                    if (session.public(device)) onDevice()
                }
            }
        }
    }

    @Throws(IOException::class)
    internal fun fetchDevice(location: String): CastDlnaDevice? {
        val connection = CastLocalNetwork.openConnection(appContext, location)
        connection.requestMethod = "GET"
        connection.connectTimeout = 8_000
        connection.readTimeout = 8_000
        return try {
            if (connection.responseCode !in 200..299) return null
            val body = connection.inputStream.use { stream ->
                String(stream.readCastLimited(256 * 1024), Charsets.UTF_8)
            }
            CastDlnaXml.parseDeviceDescription(body, location)
        } finally {
            connection.disconnect()
        }
    }

    // Returns the reply body only when the SOAP call succeeded.
    private fun soap(service: CastDlnaService, action: String, body: String, timeoutMs: Int): String? {
        val reply = soapCall(service, action, body, timeoutMs)
        // Any kind other than OK yields null, even if the reply carries a body.
        return reply.body.takeIf { reply.kind == CastSoapKind.OK }
    }

    /**
     * Returns the full reply with its kind; seekController uses this directly rather than soap.
     */
    internal fun soapCall(
        service: CastDlnaService,
        action: String,
        body: String,
        timeoutMs: Int = 8_000,
    ): CastSoapReply = soapTransport.execute(service, action, body, timeoutMs)

    private fun readCastServiceDescription(location: String): String? {
        val connection = CastLocalNetwork.openConnection(appContext, location)
        connection.requestMethod = "GET"
        connection.connectTimeout = 2_000
        connection.readTimeout = 2_000
        // Redirects are not followed, so a 3xx status fails the 2xx check and returns null. Unlike
        // fetchDevice, every exception here also becomes null.
        connection.instanceFollowRedirects = false
        return try {
            if (connection.responseCode !in 200..299) return null
            connection.inputStream.use { stream -> String(stream.readCastLimited(256 * 1024), Charsets.UTF_8) }
        } catch (_: Exception) {
            null
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val TAG = "CastDlnaClient"
        /**
         * The standard SSDP multicast group and port.
         */
        private const val SSDP_HOST = "239.255.255.250"
        private const val SSDP_PORT = 1900
        /**
         * Sent in every search round, before the rotating extra target.
         */
        private const val PRIMARY_SEARCH_TARGET = "urn:schemas-upnp-org:device:MediaRenderer:1"
        // Sent alongside the primary target, one per search round in turn.
        private val EXTRA_SEARCH_TARGETS = listOf(
            "urn:schemas-upnp-org:service:AVTransport:1",
            "ssdp:all",
            "urn:schemas-upnp-org:device:MediaRenderer:2",
            "urn:schemas-upnp-org:device:MediaRenderer:3",
        )
        private const val SEARCH_INTERVAL_MS = 500L
    }
}
