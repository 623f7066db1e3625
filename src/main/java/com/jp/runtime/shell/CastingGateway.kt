/*
 * Wraps the AndroidX MediaRouter for remote-playback routes and exposes casting actions that each
 * return a JSON snapshot of the current state, plus an accepted flag and a result code. Public
 * methods check their input on the calling thread, then queue the router or RemotePlaybackClient
 * work onto the main thread through runOnMain. Router callbacks, remote status callbacks and
 * command callbacks all update the same fields: selected route, client, item id, playback state,
 * position and last error. Each of those updates ends in emitState, which builds a snapshot and
 * hands it to onStateChanged on the main thread. Selecting a route builds a fresh client, while
 * clearing a route or calling close releases it.
 */
package com.jp.runtime.shell

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ContextThemeWrapper
import com.jp.app.R
import androidx.mediarouter.app.MediaRouteChooserDialog
import androidx.mediarouter.media.MediaItemStatus as ItemStatus
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import androidx.mediarouter.media.MediaRouter.Callback as MediaRouterCallback
import androidx.mediarouter.media.MediaRouter.RouteInfo as MediaRoute
import androidx.mediarouter.media.MediaSessionStatus as SessionInfo
import androidx.mediarouter.media.RemotePlaybackClient as RemoteClient
import androidx.mediarouter.media.RemotePlaybackClient.ItemActionCallback as ItemCallback
import androidx.mediarouter.media.RemotePlaybackClient.SessionActionCallback as ResultCallback
import androidx.mediarouter.media.RemotePlaybackClient.StatusCallback
import com.tencent.shadow.core.runtime.UriConverter
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Holds at most one selected route and one RemotePlaybackClient at a time; close must be called to
 * detach the router callback and release the client.
 */
internal class CastingGateway(
    context: Context,
    private val onStateChanged: (JSONObject) -> Unit,
) : AutoCloseable {
    /**
     * The application context is used so the router and the clients built in connectRoute are not
     * tied to the lifetime of the context passed in, which may be an Activity.
     */
    private val appContext = context.applicationContext
    /**
     * runOnMain posts through this handler when it is called off the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val router = MediaRouter.getInstance(appContext)
    /**
     * Only routes in the remote playback category match.
     */
    private val selector = MediaRouteSelector.Builder()
        .addControlCategory("android.media.intent.category.REMOTE_PLAYBACK")
        .build()

    /**
     * True while routerCallback is registered with the router; startInternal and close read it to
     * avoid adding or removing the callback twice.
     */
    private var started = false
    /**
     * Records which flags the current registration used, so startInternal can skip re-registering
     * when the requested mode already matches.
     */
    private var activeDiscovery = false
    /**
     * Only the dialog stored here is tracked; the dismiss listener compares against it by
     * identity.
     */
    private var chooserDialog: MediaRouteChooserDialog? = null
    private var selectedRoute: MediaRoute? = null
    private var client: RemoteClient? = null
    /**
     * Set from item results and status updates; seek needs it, and connectRoute and clearRoute
     * reset it to null.
     */
    private var itemId: String? = null
    /**
     * Always one of the STATE_ constants, starting as local before any route is connected.
     */
    private var playbackState = STATE_LOCAL
    private var positionMillis: Long = 0L
    /**
     * The snapshot includes an error object only while this is non-null; the message is set and
     * cleared together with it.
     */
    private var lastErrorCode: String? = null
    private var lastErrorMessage: String? = null
    // Route list from the latest snapshot taken on the main thread.
    @Volatile
    private var lastRoutes = JSONArray()

    private val routerCallback = object : MediaRouterCallback() {
        override fun onRouteAdded(router: MediaRouter, route: MediaRoute) = emitState()
        override fun onRouteChanged(router: MediaRouter, route: MediaRoute) {
            // Keeps the stored route object current, so snapshots report its latest name and
            // connection state.
            if (selectedRoute?.id == route.id) selectedRoute = route
            emitState()
        }
        override fun onRouteRemoved(router: MediaRouter, route: MediaRoute) {
            // Losing the tracked route drops its client and reports disconnected, while losing any
            // other route only refreshes the route list.
            if (selectedRoute?.id == route.id) clearRoute(STATE_DISCONNECTED) else emitState()
        }
        override fun onRouteSelected(router: MediaRouter, route: MediaRoute, reason: Int) {
            // Every selection, including a repeat selection of the same route, releases the
            // current client and builds a new one.
            connectRoute(route)
        }
        override fun onRouteUnselected(router: MediaRouter, route: MediaRoute, reason: Int) {
            if (selectedRoute?.id == route.id) {
                // Reason 1 reports disconnected and any other reason reports local; unselecting a
                // route that is not the tracked one changes nothing.
                clearRoute(if (reason == 1) {
                    STATE_DISCONNECTED
                } else {
                    STATE_LOCAL
                })
            }
        }
    }

    /**
     * Registered on each new client in connectRoute and removed again in releaseClient.
     */
    private val remoteStatusCallback = object : StatusCallback() {
        override fun onItemStatusChanged(
            data: Bundle?,
            sessionId: String,
            session: SessionInfo?,
            itemId: String,
            status: ItemStatus,
        ) {
            this@CastingGateway.itemId = itemId
            // Unrecognized playback codes fall back to ready here, because no command-specific
            // state applies.
            applyItemStatus(status)
            emitState()
        }

        override fun onSessionChanged(sessionId: String?) = emitState()

        override fun onSessionStatusChanged(data: Bundle?, sessionId: String, session: SessionInfo?) {
            emitState()
        }
    }

    /**
     * Results of endSession or stop are ignored, because disconnect relies on the router unselect
     * and onRouteUnselected to reset state.
     */
    private val disconnectCallback = object : ResultCallback() {
        override fun onResult(data: Bundle, sessionId: String, session: SessionInfo?) = Unit
        override fun onError(error: String?, code: Int, data: Bundle?) = Unit
    }

    init {
        // Registers the router callback without discovery, so a route the system already selected
        // is picked up at once.
        runOnMain { startInternal(discover = false) }
    }

    /**
     * Works like startDiscovery but also clears any stored error before emitting.
     */
    fun prepareSheet(): JSONObject {
        runOnMain {
            startInternal(discover = true)
            clearError()
            emitState()
        }
        // On the main thread the block above has already run, so this result shows discovering as
        // true; from another thread the result may still show the earlier state.
        return result(true, CODE_DISCOVERY_STARTED)
    }

    fun startDiscovery(): JSONObject {
        runOnMain {
            startInternal(discover = true)
            emitState()
        }
        return result(true, CODE_DISCOVERY_STARTED)
    }

    fun stopDiscovery(): JSONObject {
        runOnMain {
            // Re-registers the callback without the discovery flag; the selected route and client
            // stay as they are.
            startInternal(discover = false)
        }
        return result(true, CODE_DISCOVERY_STOPPED)
    }

    fun showChooser(activity: Activity): JSONObject {
        // Checked on the calling thread before anything is posted, so a finishing activity is
        // rejected at once.
        if (activity.isFinishing || activity.isDestroyed) {
            return result(false, CODE_ACTIVITY_UNAVAILABLE)
        }
        runOnMain {
            runCatching {
                // Dismissing any earlier dialog first leaves only one chooser on screen, and the
                // identity check in its listener keeps it from clearing the new one.
                chooserDialog?.dismiss()
                startInternal(discover = true)
                val dialog = MediaRouteChooserDialog(
                    ContextThemeWrapper(activity, R.style.Theme_AppCompat_DayNight_Dialog),
                )
                // The chooser lists only routes matching the remote-playback selector.
                dialog.routeSelector = selector
                dialog.setOnDismissListener {
                    // A dialog that is no longer tracked (replaced or closed) leaves the state alone.
                    if (chooserDialog !== dialog) return@setOnDismissListener
                    chooserDialog = null
                    // Closing the chooser turns discovery off again.
                    startInternal(discover = false)
                    emitState()
                }
                dialog.show()
                // The title view exists only once the dialog is created by show().
                dialog.setTitle("\u9009\u62e9\u6295\u5c4f\u8bbe\u5907")
                // Stored only after show succeeds; if creation or show throws, onFailure clears it
                // instead.
                chooserDialog = dialog
            }.onFailure {
                // Any exception while building or showing the dialog turns discovery off and
                // records a chooser_failed error.
                chooserDialog = null
                startInternal(discover = false)
                playbackState = STATE_ERROR
                lastErrorCode = CODE_CHOOSER_FAILED
                lastErrorMessage = "\u65e0\u6cd5\u6253\u5f00\u6295\u5c4f\u8bbe\u5907\u5217\u8868\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                emitState()
            }
        }
        // Returns accepted even though the dialog may still fail; that outcome appears only in a
        // later emitted state.
        return result(true, CODE_CHOOSER_OPENING)
    }

    fun selectRoute(routeId: String): JSONObject {
        // Surrounding whitespace is trimmed, so " abc " looks up "abc", and a blank id is rejected
        // without touching the router.
        val requestedId = routeId.trim()
        if (requestedId.isEmpty()) return result(false, CODE_ROUTE_NOT_FOUND)
        runOnMain {
            // The router is read on the main thread, and a route matches only when it is enabled
            // and supports remote playback.
            val route = router.routes.firstOrNull { candidate ->
                candidate.id == requestedId && candidate.isEnabled && candidate.isRemotePlaybackRoute()
            }
            if (route == null) {
                lastErrorCode = CODE_ROUTE_NOT_FOUND
                lastErrorMessage = "\u672a\u627e\u5230\u8be5\u6295\u5c4f\u8bbe\u5907"
                emitState()
            } else {
                clearError()
                // Selecting triggers onRouteSelected, which calls connectRoute; the client is
                // built there rather than here.
                route.select()
            }
        }
        // Accepted is returned even when the lookup later fails; a missing route shows up only as
        // the error in a later emitted state.
        return result(true, CODE_ROUTE_SELECTED)
    }

    fun play(
        mediaUri: String,
        mimeType: String?,
        title: String?,
        subtitle: String?,
        artworkUrl: String?,
        startPositionMillis: Long = 0L,
    ): JSONObject {
        val validUri = runCatching { UriConverter.parse(mediaUri) }.getOrNull()
        // Parse failures become null, and the scheme is lowercased before the check, so "HTTPS"
        // passes while "file" or "content" is rejected.
        if (validUri == null || validUri.scheme?.lowercase(Locale.ROOT) !in SUPPORTED_URI_SCHEMES) {
            return result(false, CODE_INVALID_MEDIA_URI)
        }
        // A client that supports remote playback is required; capabilityFailure picks the code
        // that explains why none is available.
        val remoteClient = remoteClientOrNull() ?: return capabilityFailure()
        // Metadata keys are added only for non-blank values, so an empty title sends no title at
        // all.
        val metadata = Bundle().apply {
            if (!title.isNullOrBlank()) putString("android.media.metadata.TITLE", title)
            if (!subtitle.isNullOrBlank()) putString("android.media.metadata.DISPLAY_SUBTITLE", subtitle)
            if (!artworkUrl.isNullOrBlank()) putString("android.media.metadata.ART_URI", artworkUrl)
        }
        runOnMain {
            // Connecting is emitted before the command is sent; the item callback later replaces
            // it with the device-reported state, or with playing for codes it does not recognize.
            playbackState = STATE_CONNECTING
            clearError()
            emitState()
            runCatching {
                // A blank mimeType is sent as null, and a negative start position is clamped, so
                // -500 becomes 0.
                remoteClient.play(
                    validUri,
                    mimeType?.takeIf { it.isNotBlank() },
                    metadata,
                    startPositionMillis.coerceAtLeast(0L),
                    null,
                    itemActionCallback(STATE_PLAYING),
                )
            }.onFailure(::reportCommandFailure)
        }
        return result(true, CODE_PLAY_REQUESTED)
    }

    /**
     * Requires an existing session; on success the state becomes paused through the callback built
     * in sessionCommand.
     */
    fun pause(): JSONObject = sessionCommand(
        requestCode = CODE_PAUSE_REQUESTED,
        successState = STATE_PAUSED,
    ) { remoteClient, callback ->
        remoteClient.pause(null, callback)
    }

    /**
     * Same checks as pause; on success the state becomes playing.
     */
    fun resume(): JSONObject = sessionCommand(
        requestCode = CODE_RESUME_REQUESTED,
        successState = STATE_PLAYING,
    ) { remoteClient, callback ->
        remoteClient.resume(null, callback)
    }

    /**
     * Requires an item id from an earlier play result or status update.
     */
    fun seek(targetPositionMillis: Long): JSONObject {
        val remoteClient = remoteClientOrNull() ?: return capabilityFailure()
        val currentItemId = itemId ?: return result(false, CODE_NO_REMOTE_ITEM)
        runOnMain {
            runCatching {
                // The current playbackState is passed as the fallback, so a result with an
                // unrecognized playback code leaves the state unchanged.
                remoteClient.seek(currentItemId, targetPositionMillis.coerceAtLeast(0L), null, itemActionCallback(playbackState))
            }.onFailure(::reportCommandFailure)
        }
        return result(true, CODE_SEEK_REQUESTED)
    }

    fun disconnect(): JSONObject {
        // The client is captured on the calling thread, before the posted block runs.
        val remoteClient = client
        runOnMain {
            runCatching {
                // The session is ended when session management is supported, otherwise playback is
                // stopped; with no session id, or neither capability, no remote call is made.
                if (remoteClient?.sessionId != null) {
                    when {
                        remoteClient.isSessionManagementSupported -> remoteClient.endSession(null, disconnectCallback)
                        remoteClient.isRemotePlaybackSupported -> remoteClient.stop(null, disconnectCallback)
                    }
                }
            }
            // The unselect runs even if the remote call threw, and the router then reports it
            // through onRouteUnselected, which clears the route.
            router.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED)
        }
        return result(true, CODE_DISCONNECT_REQUESTED)
    }

    /**
     * Built on the calling thread; off the main thread the route list comes from lastRoutes
     * instead of the router.
     */
    fun state(): JSONObject = snapshot()

    /**
     * Dismisses the chooser, removes the router callback only if it was registered and releases
     * the client; the router's route selection itself is not changed.
     */
    override fun close() = runOnMain {
        chooserDialog?.dismiss()
        chooserDialog = null
        if (started) router.removeCallback(routerCallback)
        started = false
        activeDiscovery = false
        releaseClient()
    }

    /**
     * Returns early when already registered in the requested mode; otherwise it replaces the
     * registration, using flag 4 when discovering and 0 when not.
     */
    private fun startInternal(discover: Boolean) {
        if (started && activeDiscovery == discover) return
        if (started) router.removeCallback(routerCallback)
        val flags = if (discover) 4 else 0
        router.addCallback(selector, routerCallback, flags)
        started = true
        activeDiscovery = discover
        val systemSelected = router.selectedRoute
        // Adopts a non-default route the router already has selected when it differs from the
        // tracked one, for example a route chosen before this gateway existed.
        if (!systemSelected.isDefault && selectedRoute?.id != systemSelected.id) {
            connectRoute(systemSelected)
        }
        emitState()
    }

    /**
     * Resets item, position and error before building the new client, so nothing from the previous
     * route carries over.
     */
    private fun connectRoute(route: MediaRoute) {
        releaseClient()
        selectedRoute = route
        itemId = null
        positionMillis = 0L
        clearError()
        RemoteClient(appContext, route).also { connectedClient ->
            client = connectedClient
            connectedClient.setStatusCallback(remoteStatusCallback)
            val supportsRemotePlayback = connectedClient.isRemotePlaybackSupported
            // Without remote playback support the route stays selected but is reported as
            // unsupported, with an error explaining why.
            playbackState = if (supportsRemotePlayback) STATE_READY else STATE_UNSUPPORTED
            if (!supportsRemotePlayback) {
                lastErrorCode = CODE_REMOTE_PLAYBACK_UNSUPPORTED
                lastErrorMessage = "\u6240\u9009\u8bbe\u5907\u4e0d\u652f\u6301\u6807\u51c6\u89c6\u9891\u6295\u5c4f"
            }
            emitState()
        }
    }

    /**
     * Drops the client and all per-route fields, then reports the given state, either disconnected
     * or local.
     */
    private fun clearRoute(stateValue: String) {
        releaseClient()
        selectedRoute = null
        itemId = null
        positionMillis = 0L
        playbackState = stateValue
        clearError()
        emitState()
    }

    private fun releaseClient() {
        // This gateway's status callback is detached before the client is released.
        client?.setStatusCallback(null)
        client?.release()
        client = null
    }

    /**
     * Shared by pause and resume: the checks run on the calling thread, and the block receives a
     * callback that sets successState on success or records the remote error.
     */
    private fun sessionCommand(
        requestCode: String,
        successState: String,
        block: (RemoteClient, ResultCallback) -> Unit,
    ): JSONObject {
        val remoteClient = remoteClientOrNull() ?: return capabilityFailure()
        // A session id is required, so pause or resume before any successful play returns
        // no_remote_session.
        if (remoteClient.sessionId == null) return result(false, CODE_NO_REMOTE_SESSION)
        runOnMain {
            runCatching {
                block(
                    remoteClient,
                    object : ResultCallback() {
                        override fun onResult(data: Bundle, sessionId: String, session: SessionInfo?) {
                            playbackState = successState
                            clearError()
                            emitState()
                        }

                        override fun onError(error: String?, code: Int, data: Bundle?) {
                            reportRemoteError(code, error)
                        }
                    },
                )
            }.onFailure(::reportCommandFailure)
        }
        return result(true, requestCode)
    }

    /**
     * Used by play and seek; on success the item id is stored and successState is used only when
     * the reported playback code is not recognized.
     */
    private fun itemActionCallback(successState: String): ItemCallback = object : ItemCallback() {
        override fun onResult(
            data: Bundle,
            sessionId: String,
            session: SessionInfo?,
            itemId: String,
            item: ItemStatus,
        ) {
            this@CastingGateway.itemId = itemId
            applyItemStatus(item, successState)
            clearError()
            emitState()
        }

        override fun onError(error: String?, code: Int, data: Bundle?) {
            reportRemoteError(code, error)
        }
    }

    private fun applyItemStatus(status: ItemStatus, fallbackState: String = STATE_READY) {
        // Negative content positions are clamped, so -1 is stored as 0.
        positionMillis = status.contentPosition.coerceAtLeast(0L)
        playbackState = toGatewayState(status.playbackState, fallbackState)
    }

    /**
     * Maps the exception type to a code: UnsupportedOperationException to unsupported,
     * IllegalStateException to no session, anything else to command_failed.
     */
    private fun reportCommandFailure(throwable: Throwable) {
        playbackState = STATE_ERROR
        lastErrorCode = when (throwable) {
            is UnsupportedOperationException -> CODE_REMOTE_PLAYBACK_UNSUPPORTED
            is IllegalStateException -> CODE_NO_REMOTE_SESSION
            else -> CODE_COMMAND_FAILED
        }
        lastErrorMessage = when (throwable) {
            is UnsupportedOperationException -> "\u6240\u9009\u8bbe\u5907\u4e0d\u652f\u6301\u8be5\u6295\u5c4f\u64cd\u4f5c"
            is IllegalStateException -> "\u6295\u5c4f\u4f1a\u8bdd\u5c1a\u672a\u5efa\u7acb"
            else -> "\u6295\u5c4f\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5"
        }
        emitState()
    }

    private fun reportRemoteError(code: Int, error: String?) {
        playbackState = STATE_ERROR
        // The numeric code is appended to the prefix, so code 3 becomes "remote_error_3"; a null
        // or blank message falls back to a fixed default message.
        lastErrorCode = "remote_error_$code"
        lastErrorMessage = error?.takeIf { it.isNotBlank() } ?: "\u6295\u5c4f\u8bbe\u5907\u672a\u80fd\u5b8c\u6210\u64cd\u4f5c"
        emitState()
    }

    private fun remoteClientOrNull(): RemoteClient? {
        val current = client
        // Returns null both when there is no client and when the client lacks remote playback
        // support.
        return current?.takeIf { it.isRemotePlaybackSupported }
    }

    /**
     * Checks run in order: no route selected first, then a supporting client, and otherwise
     * unsupported, which also covers a selected route with no client.
     */
    private fun capabilityFailure(): JSONObject {
        return when {
            selectedRoute == null -> result(false, CODE_NO_ROUTE_SELECTED)
            client?.isRemotePlaybackSupported == true -> result(false, CODE_REMOTE_CLIENT_UNAVAILABLE)
            else -> result(false, CODE_REMOTE_PLAYBACK_UNSUPPORTED)
        }
    }

    private fun snapshot(): JSONObject {
        val route = selectedRoute
        val currentClient = client
        // The list leaves out the default route and disabled or non-remote routes. The selected
        // route is reported separately under "route".
        // The router is read only on the main thread; other threads get the last list read there.
        val routes = if (Looper.myLooper() != Looper.getMainLooper()) lastRoutes else router.routes
            .filter { it.isEnabled && it.isRemotePlaybackRoute() && !it.isDefault }
            .fold(JSONArray()) { values, routeInfo ->
                values.put(
                    JSONObject()
                        .put("id", routeInfo.id)
                        .put("name", routeInfo.name)
                        .put("enabled", routeInfo.isEnabled)
                        .put("connection_state", routeInfo.connectionState),
                )
            }.also { lastRoutes = it }
        // Nullable fields are written as JSONObject.NULL, so keys such as route, session_id,
        // item_id and error are present in every snapshot.
        return JSONObject()
            .put("state", playbackState)
            .put("discovering", activeDiscovery)
            .put("route_selected", route != null)
            .put("routes", routes)
            .put(
                "route",
                route?.let {
                    JSONObject()
                        .put("id", it.id)
                        .put("name", it.name)
                        .put("enabled", it.isEnabled)
                        .put("connection_state", it.connectionState)
                } ?: JSONObject.NULL,
            )
            .put(
                "capabilities",
                JSONObject()
                    .put("remote_playback", currentClient?.isRemotePlaybackSupported == true)
                    .put("queueing", currentClient?.isQueuingSupported == true)
                    .put("session_management", currentClient?.isSessionManagementSupported == true)
                    .put("messaging", currentClient?.isMessagingSupported == true),
            )
            .put("session_id", currentClient?.sessionId ?: JSONObject.NULL)
            .put("item_id", itemId ?: JSONObject.NULL)
            .put("position_ms", positionMillis)
            .put(
                "error",
                lastErrorCode?.let {
                    JSONObject()
                        .put("code", it)
                        .put("message", lastErrorMessage)
                } ?: JSONObject.NULL,
            )
    }

    private fun MediaRoute.isRemotePlaybackRoute(): Boolean {
        return supportsControlCategory("android.media.intent.category.REMOTE_PLAYBACK")
    }

    // Maps a remote item playback state code to a gateway state.
    private fun toGatewayState(value: Int, fallbackState: String = STATE_READY): String {
        // Codes 0 and 3 map to connecting, 1 to playing, 2 to paused, 4 and 5 to stopped, and 6
        // and 7 to error; any other value uses the fallback.
        return when (value) {
            0, 3 -> STATE_CONNECTING
            1 -> STATE_PLAYING
            2 -> STATE_PAUSED
            4, 5 -> STATE_STOPPED
            6, 7 -> STATE_ERROR
            else -> fallbackState
        }
    }

    private fun clearError() {
        lastErrorCode = null
        lastErrorMessage = null
    }

    /**
     * Adds accepted and code on top of a full snapshot; states emitted through onStateChanged
     * carry neither key.
     */
    private fun result(accepted: Boolean, code: String): JSONObject {
        return snapshot()
            .put("accepted", accepted)
            .put("code", code)
    }

    private fun emitState() {
        // The snapshot is taken right away, before any posting, so the listener receives the state
        // as of this call.
        val value = snapshot()
        runOnMain {
            // Exceptions thrown by the listener are caught and dropped, so a failing listener
            // cannot break the callback that emitted the state.
            runCatching { onStateChanged(value) }
        }
    }

    private fun runOnMain(block: () -> Unit) {
        // On the main thread the block runs inline, before the caller continues; from any other
        // thread it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    /**
     * STATE_ values appear under "state" in snapshots, and CODE_ values appear under "code" in
     * method results.
     */
    private companion object {
        const val STATE_CONNECTING = "connecting"
        /**
         * Entries are lowercase, because play lowercases the URI scheme before checking
         * membership.
         */
        val SUPPORTED_URI_SCHEMES: Set<String> = setOf("http", "https")
        const val STATE_DISCONNECTED = "disconnected"
        const val STATE_ERROR = "error"
        const val STATE_LOCAL = "local"
        const val STATE_PAUSED = "paused"
        const val STATE_PLAYING = "playing"
        const val STATE_READY = "ready"
        const val STATE_STOPPED = "stopped"
        const val STATE_UNSUPPORTED = "unsupported"

        const val CODE_ACTIVITY_UNAVAILABLE = "activity_unavailable"
        const val CODE_CHOOSER_FAILED = "chooser_failed"
        const val CODE_CHOOSER_OPENING = "chooser_opening"
        const val CODE_COMMAND_FAILED = "command_failed"
        const val CODE_DISCONNECT_REQUESTED = "disconnect_requested"
        const val CODE_DISCOVERY_STARTED = "discovery_started"
        const val CODE_DISCOVERY_STOPPED = "discovery_stopped"
        const val CODE_INVALID_MEDIA_URI = "invalid_media_uri"
        const val CODE_NO_REMOTE_ITEM = "no_remote_item"
        const val CODE_NO_REMOTE_SESSION = "no_remote_session"
        const val CODE_NO_ROUTE_SELECTED = "no_route_selected"
        const val CODE_PAUSE_REQUESTED = "pause_requested"
        const val CODE_PLAY_REQUESTED = "play_requested"
        const val CODE_REMOTE_CLIENT_UNAVAILABLE = "remote_client_unavailable"
        const val CODE_REMOTE_PLAYBACK_UNSUPPORTED = "remote_playback_unsupported"
        const val CODE_RESUME_REQUESTED = "resume_requested"
        const val CODE_ROUTE_NOT_FOUND = "route_not_found"
        const val CODE_ROUTE_SELECTED = "route_selected"
        const val CODE_SEEK_REQUESTED = "seek_requested"
    }
}
