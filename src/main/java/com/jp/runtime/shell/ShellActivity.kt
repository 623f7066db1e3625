/*
 * Hosts a local web runtime inside a Compose shell and carries out the commands the page sends: an
 * embedded film player, a shorts player, downloads, cache admin, casting, updates and app exit.
 * handleNativeCommand is the hub: it switches on command.method, runs blocking work on
 * Dispatchers.IO and returns results to the page through webRuntime.dispatchEvent. Both players
 * are lazy and are built only by the commands that need them, so other paths check isInitialized
 * before touching them. The page URL is saved in the instance bundle and in shared preferences and
 * restored in onCreate, while lifecycle callbacks pause playback, decide whether to hold the
 * playback process and poll the update phase to keep the screen awake. Top-level helpers hold the
 * pure decisions (query limits, adult gating, exit order), and AppShell stacks two fading covers
 * over the web view.
 */
package com.jp.runtime.shell

import android.Manifest
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.lifecycleScope
import com.jp.runtime.shell.internal.ShellContentSlot
import com.jp.runtime.web.NativeWebCommand
import com.jp.runtime.web.RuntimeLaunchHandoffKt
import com.jp.runtime.web.TrustedLocalWebRuntime
import com.jp.runtime.web.WebRoute
import com.jp.runtime.web.configureRuntimeWindow
import com.jp.runtime.web.selectRuntimeTaskRestoreUrl
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * webRuntime and castingGateway are set in onCreate only after the launch handoff check passes, so
 * lifecycle callbacks and shared paths guard them with isInitialized instead of assuming they
 * exist.
 */
class ShellActivity : ComponentActivity() {

    /**
     * Media queued by cast.open until the gateway reports a selected route that supports remote
     * playback; handleCastingState consumes it once, and a disconnect command drops it.
     */
    data class PendingCast(
        val url: String,
        val mimeType: String?,
        val title: String?,
        val subtitle: String?,
        val artworkUrl: String?,
        val startPositionMs: Long,
    )

    /**
     * Internal so other classes in the package can reach the runtime; it is assigned once in
     * onCreate and destroyed in onDestroy.
     */
    internal lateinit var webRuntime: TrustedLocalWebRuntime
    private lateinit var castingGateway: CastingGateway
    private var downloadReceiverRegistered = false
    /**
     * Copy of the last snapshot passed to the page, with streaming cache bytes already added, so
     * an embedded player created later starts with the current download state.
     */
    private var latestDownloadSnapshot: JSONObject? = null
    private var pendingCast: PendingCast? = null
    /**
     * Last shorts.layout parameters, kept even when no shorts player exists yet, so shorts.prepare
     * can replay them after it creates and attaches the player.
     */
    private var pendingShortLayout: JSONObject? = null
    /**
     * The delegate is kept as a Lazy so callers can test isInitialized without building the
     * controller; on first use the new player is seeded with latestDownloadSnapshot if one arrived
     * earlier.
     */
    private val embeddedPlayerDelegate = lazy {
        EmbeddedFilmPlayerController(this, webRuntime::dispatchEvent).apply {
            latestDownloadSnapshot?.let(::onDownloadSnapshot)
        }
    }
    private val embeddedPlayer by embeddedPlayerDelegate
    /**
     * Built by the first shorts.warm or shorts.prepare command; every other shorts path only acts
     * when it already exists.
     */
    private val shortPlayerDelegate = lazy {
        EmbeddedShortPlayerController(this, webRuntime::dispatchEvent)
    }
    private val shortPlayer by shortPlayerDelegate
    private var runtimeUpdateWakeJob: Job? = null
    /**
     * Invisible 1x1 view whose keepScreenOn flag holds the display awake while a runtime update is
     * in progress; it is kept out of accessibility because it shows nothing.
     */
    private val runtimeUpdateWakeView by lazy {
        View(this).apply {
            alpha = 0f
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
    }
    /**
     * Launchers are registered while the activity is being constructed, as
     * registerForActivityResult requires; the camera result reaches the runtime only if onCreate
     * got far enough to create it.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (::webRuntime.isInitialized) webRuntime.onCameraPermissionResult(granted)
        }
    /**
     * The notification permission result is not used; downloads proceed whether or not it is
     * granted.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * A broadcast with the wrong action, no snapshot extra or text that does not parse as JSON is
     * dropped without any event.
     */
    private val downloadSnapshotReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null || intent.action != DOWNLOAD_ACTION_SNAPSHOT) return
            val raw = intent.getStringExtra(DOWNLOAD_EXTRA_SNAPSHOT_JSON) ?: return
            val snapshot = runCatching { JSONObject(raw) }.getOrNull() ?: return
            deliverDownloadSnapshot(snapshot)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the handoff check fails, onCreate returns before any lateinit field is set or
        // content is shown.
        if (!RuntimeLaunchHandoffKt.requireActiveRuntimeLaunch(this)) return

        // Streaming prewarm runs on the IO dispatcher so it does not delay window setup or the
        // first frame.
        lifecycleScope.launch(Dispatchers.IO) {
            StreamingMediaRuntime.prewarm(this@ShellActivity)
        }
        configureRuntimeWindow()

        // Any failure while loading or converting the brand drawable yields a null bitmap instead
        // of aborting startup.
        val splashBitmap = runCatching {
            getDrawable(R.drawable.jp_splash_brand)?.toBitmap()?.asImageBitmap()
        }.getOrNull()
        val runtimeIdentity = TrustedLocalWebRuntime.identityFrom(intent.extras)
        webRuntime = TrustedLocalWebRuntime(
            this,
            runtimeIdentity,
            ::handleNativeCommand,
            { cameraPermissionLauncher.launch(Manifest.permission.CAMERA) },
        )
        castingGateway = CastingGateway(this, ::handleCastingState)
        // A danmaku the player sends goes to the page, which posts it and answers with danmaku.result.
        PlayerDanmakuSubmission.sender = { body -> webRuntime.dispatchEvent("danmakuSend", body) }
        registerDownloadSnapshotReceiver()

        val requestedRoute = if (intent.getStringExtra("route") == "jp://shorts") WebRoute.SHORTS else WebRoute.HOME
        // A restore URL is looked up only for the home route; the saved-state bundle is tried
        // first, and selectRuntimeTaskRestoreUrl gets the current release id and the current time
        // with the saved values to decide what may be restored.
        val restoredUrl = if (requestedRoute == WebRoute.HOME) {
            val savedUrl = savedInstanceState?.let { bundle ->
                selectRuntimeTaskRestoreUrl(
                    runtimeIdentity.releaseSetId,
                    bundle.getString(TASK_STATE_RELEASE),
                    bundle.getString(TASK_STATE_URL),
                    bundle.getLong(TASK_STATE_SAVED_AT),
                    System.currentTimeMillis(),
                )
            }
            // Falls back to the values persisted by persistTaskState when there is no bundle or
            // the bundle yields no URL; missing preferences read as null and 0.
            savedUrl ?: run {
                val persisted = getSharedPreferences(TASK_STATE_PREFERENCES, MODE_PRIVATE)
                selectRuntimeTaskRestoreUrl(
                    runtimeIdentity.releaseSetId,
                    persisted.getString(TASK_STATE_RELEASE, null),
                    persisted.getString(TASK_STATE_URL, null),
                    persisted.getLong(TASK_STATE_SAVED_AT, 0L),
                    System.currentTimeMillis(),
                )
            }
        } else null
        // Copies only the four listed extras, and only when they are non-blank, into the query
        // passed to the shorts route.
        val shortsQuery = buildMap {
            listOf("workId", "channel", "category", "sort").forEach { key ->
                intent.getStringExtra(key)?.takeIf(String::isNotBlank)?.let { put(key, it) }
            }
        }
        setContent {
            AppShell(
                webRuntime,
                splashBitmap,
                {
                    // Runs once the host cover has faded out: a restored URL wins, and the
                    // requested route with its shorts query is shown only when restoring does not
                    // succeed.
                    if (!webRuntime.restoreAppUrl(restoredUrl)) webRuntime.show(requestedRoute, shortsQuery)
                },
                ::attachContainer,
                ::handleBack,
            )
        }
        RuntimeLaunchHandoffKt.reportRuntimeVisibleAfterFirstFrame(this)
    }

    /**
     * Called from both the AndroidView factory and update, so it can run many times for the same
     * container.
     */
    private fun attachContainer(container: FrameLayout) {
        // The parent check keeps the wake view from being added twice; a view that still has a
        // parent cannot be added to another, so it is first removed from the old container.
        if (runtimeUpdateWakeView.parent !== container) {
            (runtimeUpdateWakeView.parent as? FrameLayout)?.removeView(runtimeUpdateWakeView)
            container.addView(runtimeUpdateWakeView, FrameLayout.LayoutParams(1, 1))
        }
        if (shortPlayerDelegate.isInitialized()) shortPlayer.attachTo(container)
        if (embeddedPlayerDelegate.isInitialized()) embeddedPlayer.attachTo(container)
    }

    /**
     * Methods not listed in the when are ignored without a reply.
     */
    private fun handleNativeCommand(command: NativeWebCommand) {
        when (command.method) {
            "adult.policy" -> {
                // A missing enabled flag counts as disabled; turning the policy off also closes
                // any open embedded player.
                val enabled = command.params.optBoolean("enabled", false)
                getSharedPreferences(ADULT_POLICY_PREFS, MODE_PRIVATE).edit()
                    .putBoolean(ADULT_POLICY_ENABLED, enabled)
                    .apply()
                if (!enabled && embeddedPlayerDelegate.isInitialized()) embeddedPlayer.close()
            }
            "player.open" -> if (adultPlaybackAllowed(command.params, nativeAdultContentEnabled())) {
                val params = command.params
                startActivity(
                    Intent(this, FilmPlayerActivity::class.java)
                        .putExtra("workId", params.optLong("workId"))
                        .putExtra("episodeKey", params.optString("episodeKey"))
                        .putExtra("episodeIndex", params.optInt("episodeIndex", -1))
                        .putExtra("lineKey", params.optString("lineKey"))
                        .putExtra("title", params.optString("title", "正在播放"))
                        .putExtra("poster", params.optString("poster"))
                        .putExtra("startSeconds", params.optLong("startSeconds"))
                        .putExtra("portrait", params.optBoolean("portrait")),
                )
            }
            "update.check" -> sendBroadcast(
                Intent().setClassName(
                    packageName,
                    "com.jp.bootstrap.RuntimeUpdateReceiver",
                ).setAction("com.jp.runtime.action.CHECK_UPDATE"),
            )
            "update.apply" -> {
                // 标记下次启动跳过恢复，重新启动 bootstrap 后结束当前进程。
                runCatching {
                    // commit writes synchronously, so the skip flag is on disk before the process
                    // is killed below; runCatching lets the restart go ahead even if the write
                    // throws.
                    getSharedPreferences(PROCESS_CONTROL_PREFERENCES, MODE_PRIVATE)
                        .edit()
                        .putString(SKIP_RECOVERY_UUID, "apply-restart")
                        .commit()
                }
                // NEW_TASK with CLEAR_TASK starts the bootstrap activity in a fresh task that
                // replaces this app's existing one.
                val launch = Intent().setClassName(packageName, "com.jp.bootstrap.MainActivity")
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK or
                            Intent.FLAG_ACTIVITY_NO_ANIMATION,
                    )
                startActivity(launch)
                // The kill is posted to the decor view, so it runs on a later main-thread message,
                // after startActivity has returned and this command has finished.
                window.decorView.post { android.os.Process.killProcess(android.os.Process.myPid()) }
            }
            "player.embed" -> if (!adultPlaybackAllowed(command.params, nativeAdultContentEnabled())) {
                if (embeddedPlayerDelegate.isInitialized()) embeddedPlayer.close()
            } else (webRuntime.webView.parent as? FrameLayout)?.let { container ->
                embeddedPlayer.attachTo(container)
                embeddedPlayer.embed(command.params)
            }
            "player.layout" -> if (embeddedPlayerDelegate.isInitialized()) embeddedPlayer.layout(command.params)
            "player.update" -> if (!adultPlaybackAllowed(command.params, nativeAdultContentEnabled())) {
                // On the allowed path, update builds the embedded player if it does not exist yet,
                // unlike the layout, overlay and close commands.
                if (embeddedPlayerDelegate.isInitialized()) embeddedPlayer.close()
            } else embeddedPlayer.update(command.params)
            "player.overlay" -> if (embeddedPlayerDelegate.isInitialized()) embeddedPlayer.setObscured(command.params.optBoolean("obscured"))
            "player.close" -> if (embeddedPlayerDelegate.isInitialized()) embeddedPlayer.close()
            "shorts.warm" -> (webRuntime.webView.parent as? FrameLayout)?.let { container ->
                shortPlayer.attachTo(container)
                // The player is attached before warming so it has a container for its views.
                shortPlayer.warm(command.params)
            }
            "shorts.prepare" -> (webRuntime.webView.parent as? FrameLayout)?.let { container ->
                shortPlayer.attachTo(container)
                shortPlayer.prepare(command.params)
                // Replays the stored layout so a layout sent before the player existed still
                // applies.
                pendingShortLayout?.let(shortPlayer::layout)
            }
            "shorts.layout" -> {
                // The round trip through toString stores an independent copy, so later changes to
                // the incoming params object do not alter the saved layout.
                pendingShortLayout = JSONObject(command.params.toString())
                if (shortPlayerDelegate.isInitialized()) shortPlayer.layout(command.params)
            }
            "shorts.visibility" -> if (shortPlayerDelegate.isInitialized()) shortPlayer.setVisible(command.params.optBoolean("visible"))
            "shorts.command" -> if (shortPlayerDelegate.isInitialized()) shortPlayer.command(command.params)
            "shorts.open" -> {
                // Builds a filtered shorts query: workId only when positive, channel and sort only
                // from their fixed value lists, and anything else is left out.
                val workId = command.params.optLong("workId", 0L)
                val query = buildMap {
                    if (workId > 0L) put("workId", workId.toString())
                    command.params.optString("channel")
                        .takeIf { it == "comic" || it == "live_action" }
                        ?.let { put("channel", it) }
                    // The pattern accepts 2 to 63 characters: a lowercase letter followed by
                    // lowercase letters, digits, underscores or hyphens; for example drama_2
                    // passes, while A1 and x are rejected.
                    command.params.optString("category")
                        .takeIf { Pattern.compile("^[a-z][a-z0-9_-]{1,62}$").matcher(it).matches() }
                        ?.let { put("category", it) }
                    command.params.optString("sort")
                        .takeIf { it == "recommended" || it == "latest" || it == "popular" }
                        ?.let { put("sort", it) }
                }
                webRuntime.show(WebRoute.SHORTS, query)
            }
            "cache.admin" -> handleCacheAdmin(command.params)
            "downloads.command" -> handleDownloadCommand(command.params)
            "downloads.settings" -> handleDownloadSettings(command.params)
            "cast.open" -> handleCastOpen(command.params)
            "cast.command" -> handleCastCommand(command.params)
            "danmaku.result" -> PlayerDanmakuSubmission.complete(command.params)
            "app.exit" -> exitApplicationTasks()
        }
    }

    /**
     * Reads the stored adult policy, which counts as off until adult.policy has written true.
     */
    private fun nativeAdultContentEnabled(): Boolean =
        getSharedPreferences(ADULT_POLICY_PREFS, MODE_PRIVATE)
            .getBoolean(ADULT_POLICY_ENABLED, false)

    /**
     * Asks for the state of one item; a null or blank contentId does nothing, and otherwise the
     * query uses offset 0 with the limit chosen by playerDownloadQuery.
     */
    internal fun queryDownloadSnapshot(contentId: String?) {
        val query = playerDownloadQuery(contentId) ?: return
        handleDownloadCommand(
            JSONObject()
                .put("action", "query")
                .put("requestId", "player-query-${System.currentTimeMillis()}")
                .put("offset", 0)
                .put("limit", query.limit)
                .put("contentId", query.contentId),
        )
    }

    /**
     * Actions outside DOWNLOAD_BRIDGE_ACTIONS are dropped, and the snapshot is built off the main
     * thread and delivered back on the lifecycle scope.
     */
    private fun handleDownloadCommand(command: JSONObject) {
        val action = command.optString("action")
        if (action !in DOWNLOAD_BRIDGE_ACTIONS) return
        // 首次开始缓存时才在 UI 上下文申请通知权限。
        if (action == "add") requestDownloadNotificationPermission()
        // Overwrites the limit in place: with no contentId it becomes 200 whatever was asked, so
        // limit 5 with contentId blank gives 200, while limit 5 with contentId abc stays 5.
        if (action == "query") {
            command.put(
                "limit",
                effectiveDownloadQueryLimit(
                    command.optString("contentId").ifBlank { null },
                    command.optInt("limit", 1),
                ),
            )
        }
        lifecycleScope.launch {
            val snapshot = withContext(Dispatchers.IO) { downloadCommandSnapshot(command, action) }
            deliverDownloadSnapshot(snapshot)
        }
    }

    /**
     * A missing action is treated as get; the resulting settings snapshot is marked ok and sent to
     * the page as downloadAdminState.
     */
    private fun handleDownloadSettings(command: JSONObject) {
        val action = command.optString("action", "get")
        lifecycleScope.launch {
            val snapshot = withContext(Dispatchers.IO) { downloadSettingsSnapshot(action, command) }
            webRuntime.dispatchEvent("downloadAdminState", snapshot.put("ok", true))
        }
    }

    /**
     * The cache work runs on IO and returns a pair: a JSON result plus the streaming-cache outcome
     * whose byte counts are added on top of it.
     */
    private fun handleCacheAdmin(command: JSONObject) {
        val includeCompleted = command.optBoolean("includeCompleted", false)
        lifecycleScope.launch {
            val operation = withContext(Dispatchers.IO) {
                loadCacheAdmin(includeCompleted)
            }
            // Adds streaming bytes to the JSON totals; for example cleared_bytes 100 with
            // clearedBytes 50 reports 150, and a missing field counts as 0.
            val response = operation.first.put(
                "cleared_bytes",
                operation.first.optLong("cleared_bytes", 0L) + operation.second.clearedBytes,
            ).put(
                "cache_bytes",
                operation.first.optLong("cache_bytes", 0L) + operation.second.remainingBytes,
            )
            webRuntime.dispatchEvent("cacheAdminResult", response.put("ok", true))
            // 清理完成后重新查询下载列表。
            handleDownloadCommand(
                JSONObject()
                    .put("action", "query")
                    .put("requestId", "cache-clear-${System.currentTimeMillis()}")
                    .put("offset", 0)
                    .put("limit", 200),
            )
        }
    }

    /**
     * getString throws when url is missing, so a bad request leaves any earlier pendingCast
     * unchanged.
     */
    private fun handleCastOpen(params: JSONObject) {
        pendingCast = PendingCast(
            url = params.getString("url"),
            mimeType = params.optString("mimeType").ifBlank { null },
            title = params.optString("title").ifBlank { null },
            subtitle = params.optString("subtitle").ifBlank { null },
            artworkUrl = params.optString("artworkUrl").ifBlank { null },
            startPositionMs = params.optLong("startPositionMs", 0L),
        )
        val systemChooser = params.optBoolean("systemChooser", false)
        // Either the system chooser or the in-app sheet is used; the embedded player's cast
        // overlay opens only for the sheet path and only if the player exists.
        val state = if (systemChooser) castingGateway.showChooser(this) else castingGateway.prepareSheet()
        dispatchCastingState(state)
        if (!systemChooser && embeddedPlayerDelegate.isInitialized()) embeddedPlayer.openCastOverlay()
    }

    /**
     * A missing action throws, and an unknown action returns without sending any state to the
     * page.
     */
    private fun handleCastCommand(command: JSONObject) {
        val action = command.getString("action")
        val result = when (action) {
            "discover" -> castingGateway.startDiscovery()
            "stopDiscovery" -> castingGateway.stopDiscovery()
            "disconnect" -> {
                pendingCast = null
                castingGateway.disconnect()
            }
            "selectRoute" -> castingGateway.selectRoute(command.getString("routeId"))
            "pause" -> castingGateway.pause()
            "resume" -> castingGateway.resume()
            "seek" -> castingGateway.seek(command.getLong("positionMs"))
            "showChooser" -> castingGateway.showChooser(this)
            "state" -> castingGateway.state()
            else -> return
        }
        dispatchCastingState(result)
    }

    /**
     * Lets the embedded player's cast overlay issue commands through the same path as the page; a
     * blank routeId is left out of the command.
     */
    internal fun commandEmbeddedCast(action: String, routeId: String? = null) {
        val command = JSONObject().put("action", action)
        routeId?.ifBlank { null }?.let { command.put("routeId", it) }
        handleCastCommand(command)
    }

    /**
     * Receives state changes from the gateway, forwards each one, and starts queued media only
     * once a route is selected and remote_playback is true.
     */
    private fun handleCastingState(state: JSONObject) {
        dispatchCastingState(state)
        val pending = pendingCast ?: return
        if (state.optJSONObject("capabilities")?.optBoolean("remote_playback") == true &&
            state.optBoolean("route_selected")
        ) {
            // pendingCast is cleared before play is called, so a state callback raised during play
            // finds nothing pending and cannot start the media twice.
            pendingCast = null
            dispatchCastingState(
                castingGateway.play(
                    pending.url,
                    pending.mimeType,
                    pending.title,
                    pending.subtitle,
                    pending.artworkUrl,
                    pending.startPositionMs,
                ),
            )
        }
    }

    /**
     * Keeps the embedded player's cast controls and the page in step; each receiver is skipped if
     * it does not exist yet.
     */
    private fun dispatchCastingState(state: JSONObject) {
        if (embeddedPlayerDelegate.isInitialized()) embeddedPlayer.updateCastingState(state)
        if (::webRuntime.isInitialized) webRuntime.dispatchEvent(CASTING_STATE_EVENT, state)
    }

    /**
     * 按顺序结束本应用的所有任务，随后结束当前任务栈；仍未结束时退到后台。
     */
    private fun exitApplicationTasks() {
        // Maps this app's tasks by id; a missing activity manager gives an empty map, so only the
        // fallbacks below run.
        val exitTask = (getSystemService(ACTIVITY_SERVICE) as? ActivityManager)
            ?.appTasks
            .orEmpty()
            .associateBy { it.taskInfo.taskId }
        // The current task goes last; for example ids 5, 3, 5 with current task 3 give 5 then 3,
        // and each finish is wrapped so one failure does not stop the rest.
        for (taskId in orderedApplicationTaskIdsForExit(taskId, exitTask.keys)) {
            exitTask[taskId]?.let { task -> runCatching { task.finishAndRemoveTask() } }
        }
        // finishAffinity and then moveTaskToBack are tried only while this activity is still not
        // finishing.
        if (!isFinishing) runCatching { finishAffinity() }
        if (!isFinishing) runCatching { moveTaskToBack(true) }
    }

    internal fun dismissPlayerOverlay() {
        if (embeddedPlayerDelegate.isInitialized()) embeddedPlayer.setObscured(false)
        webRuntime.dispatchEvent("dismissPlayerOverlay")
    }

    /**
     * Back goes first to the embedded player, then to a fullscreen shorts player, and reaches the
     * page only when neither consumes it.
     */
    private fun handleBack() {
        if (embeddedPlayerDelegate.isInitialized()) {
            when (
                PlayerChromePolicyKt.decideEmbeddedPlayerBack(
                    embeddedPlayer.isFullscreen(),
                    embeddedPlayer.chromeSheetsOpen(),
                )
            ) {
                EmbeddedPlayerBackDecision.EXIT_FULLSCREEN -> {
                    embeddedPlayer.exitFullscreenIfNeeded()
                    return
                }
                EmbeddedPlayerBackDecision.DISMISS_CHROME -> {
                    embeddedPlayer.dismissChromeSheets()
                    return
                }
                EmbeddedPlayerBackDecision.DISPATCH_TO_WEB -> Unit
            }
        }
        // exitFullscreenIfNeeded returns true only when it handled the press, in which case the
        // page is not told.
        if (shortPlayerDelegate.isInitialized() && shortPlayer.exitFullscreenIfNeeded()) return
        webRuntime.dispatchEvent("onBackPressed")
    }

    /**
     * Snapshots are dropped before the runtime exists or when protocol is not 1; a missing
     * protocol reads as -1 and is dropped too.
     */
    private fun deliverDownloadSnapshot(snapshot: JSONObject) {
        if (!::webRuntime.isInitialized) return
        if (snapshot.optInt("protocol", -1) != DOWNLOAD_PROTOCOL_VERSION) return
        // 把流媒体缓存的字节数叠加到下载快照的 cache_bytes 上。
        snapshot.takeIf { it.has("cache_bytes") }?.let {
            // Only snapshots that carry cache_bytes are changed; for example 1000 download bytes
            // plus 500 streaming bytes report 1500.
            val downloadBytes = it.optLong("cache_bytes", 0L)
            it.put("cache_bytes", StreamingMediaRuntime.cacheBytesSnapshot() + downloadBytes)
        }
        // The stored copy is made after the streaming bytes are added and before the snapshot is
        // handed on, so later changes by the player or page do not reach it.
        latestDownloadSnapshot = JSONObject(snapshot.toString())
        if (embeddedPlayerDelegate.isInitialized()) embeddedPlayer.onDownloadSnapshot(snapshot)
        webRuntime.dispatchEvent(DOWNLOAD_SNAPSHOT_EVENT, snapshot)
    }

    /**
     * The receiver is registered in onCreate and removed in onDestroy.
     */
    private fun registerDownloadSnapshotReceiver() {
        val filter = IntentFilter(DOWNLOAD_ACTION_SNAPSHOT)
        // 接收器不导出，只接收本应用发出的快照广播。
        ContextCompat.registerReceiver(this, downloadSnapshotReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // The flag lets onDestroy skip unregistering when registration never happened, since
        // unregistering an unknown receiver throws.
        downloadReceiverRegistered = true
    }

    /**
     * Called from onStop; commit writes synchronously, so the state is on disk even if the process
     * dies soon after.
     */
    private fun persistTaskState() {
        if (!::webRuntime.isInitialized) return
        val preferences = getSharedPreferences(TASK_STATE_PREFERENCES, MODE_PRIVATE)
        val url = webRuntime.currentAppUrl()
        if (url == null) {
            // 没有可恢复的地址时清除旧的任务状态。
            preferences.edit()
                .remove(TASK_STATE_RELEASE)
                .remove(TASK_STATE_URL)
                .remove(TASK_STATE_SAVED_AT)
                .commit()
            return
        }
        // The release id is stored with the URL and a timestamp so onCreate can pass all three to
        // selectRuntimeTaskRestoreUrl.
        preferences.edit()
            .putString(TASK_STATE_RELEASE, TrustedLocalWebRuntime.identityFrom(intent.extras).releaseSetId)
            .putString(TASK_STATE_URL, url)
            .putLong(TASK_STATE_SAVED_AT, System.currentTimeMillis())
            .commit()
    }

    /**
     * Nothing is written when there is no current URL, which makes onCreate fall back to the
     * persisted preferences.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (::webRuntime.isInitialized) {
            webRuntime.currentAppUrl()?.let { url ->
                outState.putString(TASK_STATE_RELEASE, TrustedLocalWebRuntime.identityFrom(intent.extras).releaseSetId)
                outState.putString(TASK_STATE_URL, url)
                outState.putLong(TASK_STATE_SAVED_AT, System.currentTimeMillis())
            }
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Drops the process hold and the wake flag first, then tears down in order: receiver, players,
     * casting, danmaku sender and finally the runtime they dispatch events into.
     */
    override fun onDestroy() {
        PluginPlaybackKeepAlive.setHeld(this, false)
        stopRuntimeUpdateWakeMonitor()
        if (downloadReceiverRegistered) {
            unregisterReceiver(downloadSnapshotReceiver)
            downloadReceiverRegistered = false
        }
        if (embeddedPlayerDelegate.isInitialized()) embeddedPlayer.destroy()
        if (shortPlayerDelegate.isInitialized()) shortPlayer.destroy()
        if (::castingGateway.isInitialized) castingGateway.close()
        PlayerDanmakuSubmission.close()
        if (::webRuntime.isInitialized) webRuntime.destroy()
        super.onDestroy()
    }

    /**
     * In picture-in-picture mode playback keeps running; otherwise players and the runtime are
     * paused.
     */
    override fun onPause() {
        stopRuntimeUpdateWakeMonitor()
        if (!isInPictureInPictureMode) pauseForegroundPlayback()
        super.onPause()
    }

    /**
     * Releases any background hold taken in onStop, resumes the created components and restarts
     * the update wake monitor only when the runtime exists.
     */
    override fun onResume() {
        super.onResume()
        PluginPlaybackKeepAlive.setHeld(this, false)
        if (::webRuntime.isInitialized) webRuntime.onResume()
        if (::webRuntime.isInitialized) startRuntimeUpdateWakeMonitor()
        if (shortPlayerDelegate.isInitialized()) shortPlayer.onResume()
        if (embeddedPlayerDelegate.isInitialized()) embeddedPlayer.onResume()
        lifecycleScope.launch(Dispatchers.IO) {
            DownloadAdminBridge.INSTANCE.ensureKeepAlive(this@ShellActivity)
        }
    }

    /**
     * Saves task state and player progress first; outside picture-in-picture it pauses playback
     * and decides whether the process should keep a hold.
     */
    override fun onStop() {
        persistTaskState()
        if (embeddedPlayerDelegate.isInitialized()) embeddedPlayer.checkpointProgress()
        if (!isInPictureInPictureMode) {
            pauseForegroundPlayback()
            // The hold is on when either created player says it must keep the process, with false
            // passed as the first input.
            PluginPlaybackKeepAlive.setHeld(
                this,
                PluginPlaybackKeepAliveKt.shouldHoldPluginPlaybackProcess(
                    false,
                    embeddedPlayerDelegate.isInitialized() && embeddedPlayer.shouldHoldBackgroundProcess(),
                    shortPlayerDelegate.isInitialized() && shortPlayer.shouldHoldBackgroundProcess(),
                ),
            )
        }
        super.onStop()
    }

    private fun pauseForegroundPlayback() {
        if (embeddedPlayerDelegate.isInitialized()) embeddedPlayer.onPause()
        if (shortPlayerDelegate.isInitialized()) shortPlayer.onPause()
        if (::webRuntime.isInitialized) webRuntime.onPause()
    }

    internal fun refreshWebSafeArea() {
        if (::webRuntime.isInitialized) webRuntime.refreshSafeArea()
    }

    /**
     * Below Android 13 notifications need no runtime permission, so nothing is asked; the prompt
     * also does not appear once the permission is granted.
     */
    private fun requestDownloadNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        ) return
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Cancels any earlier loop so only one runs; each pass reads the update phase on IO and sets
     * the wake flag every 500 ms until onPause or onDestroy stops it.
     */
    private fun startRuntimeUpdateWakeMonitor() {
        runtimeUpdateWakeJob?.cancel()
        runtimeUpdateWakeJob = lifecycleScope.launch {
            while (isActive) {
                val phase = withContext(Dispatchers.IO) { runtimeUpdatePhase() }
                runtimeUpdateWakeView.keepScreenOn = runtimeUpdatePhaseKeepsScreenAwake(phase)
                delay(RUNTIME_UPDATE_WAKE_POLL_MILLIS)
            }
        }
    }

    /**
     * Clearing keepScreenOn here ensures the screen can sleep once the monitor stops, even if the
     * last phase kept it awake.
     */
    private fun stopRuntimeUpdateWakeMonitor() {
        runtimeUpdateWakeJob?.cancel()
        runtimeUpdateWakeJob = null
        runtimeUpdateWakeView.keepScreenOn = false
    }

    private companion object {
        /**
         * Only snapshots carrying this protocol number reach the player or the page.
         */
        const val DOWNLOAD_PROTOCOL_VERSION = 1
        const val DOWNLOAD_ACTION_SNAPSHOT = "com.jp.download.action.SNAPSHOT"
        const val DOWNLOAD_EXTRA_SNAPSHOT_JSON = "jp.download.snapshotJson"
        const val DOWNLOAD_SNAPSHOT_EVENT = "downloadSnapshot"
        const val CASTING_STATE_EVENT = "castingState"
        const val RUNTIME_UPDATE_WAKE_POLL_MILLIS = 500L
        /**
         * Whitelist of the download actions the page may send; handleDownloadCommand drops any
         * other.
         */
        val DOWNLOAD_BRIDGE_ACTIONS = setOf("add", "query", "pause", "resume", "remove")
        const val PROCESS_CONTROL_PREFERENCES = "jp-runtime-process-control"
        const val SKIP_RECOVERY_UUID = "skip-recovery-uuid"
        const val ADULT_POLICY_PREFS = "jp_content_policy"
        const val ADULT_POLICY_ENABLED = "adult_enabled"
        const val TASK_STATE_PREFERENCES = "jp-task-state-v1"
        const val TASK_STATE_URL = "runtime_url"
        const val TASK_STATE_RELEASE = "release_set_id"
        const val TASK_STATE_SAVED_AT = "saved_at"
    }
}

/**
 * Row limit used for list queries that name no single content id.
 */
const val FULL_DOWNLOAD_QUERY_LIMIT = 200

/**
 * A null or blank contentId means a full list and gets 200; a named item keeps the caller's limit.
 */
internal fun effectiveDownloadQueryLimit(contentId: String?, requestedLimit: Int): Int =
    if (contentId.isNullOrBlank()) FULL_DOWNLOAD_QUERY_LIMIT else requestedLimit

/**
 * An empty but successful query reply: zero totals, no items, and JSON null in place of a missing
 * request or content id.
 */
internal fun idleDownloadQuerySnapshot(requestId: String?, contentId: String?, offset: Int, limit: Int): JSONObject = JSONObject()
    .put("protocol", 1)
    .put("revision", 0)
    .put("generated_at_ms", 0L)
    .put("ok", true)
    .put("event", "query")
    .put("request_id", requestId ?: JSONObject.NULL)
    .put("content_id", contentId ?: JSONObject.NULL)
    .put("downloads_paused", false)
    .put("waiting_for_requirements", false)
    .put("not_met_requirements", 0)
    .put("cache_bytes", 0L)
    .put("offset", offset)
    .put("limit", limit)
    .put("total", 0)
    .put("truncated", false)
    .put("items", JSONArray())

/**
 * A failed reply with event command_rejected and error download_host_unavailable, carrying an
 * empty item list.
 */
internal fun rejectedDownloadSnapshot(message: String?): JSONObject = JSONObject()
    .put("protocol", 1)
    .put("revision", 0)
    .put("ok", false)
    .put("event", "command_rejected")
    .put("request_id", message ?: JSONObject.NULL)
    .put("error", "download_host_unavailable")
    .put("items", JSONArray())

// 어떤 다운로드 명령도 여기서 호스트 서비스를 시작하지 않는다.
internal fun downloadCommandStartsHostService(kind: String): Boolean = when (kind) {
    "query",
    "add",
    "pause",
    "resume",
    "remove" -> false
    else -> false
}

/**
 * Returns Skip when the command kind does not start the host service; otherwise Now when downloads
 * are ready and Defer when they are not.
 */
internal fun downloadHostStartDecision(kind: String, downloadReady: Boolean): DownloadHostStart {
    if (!downloadCommandStartsHostService(kind)) return DownloadHostStart.Skip
    return if (downloadReady) DownloadHostStart.Now else DownloadHostStart.Defer
}

/**
 * Trims the id and returns null when nothing is left; otherwise it asks for a single row, so "
 * abc " becomes content id abc with limit 1.
 */
internal fun playerDownloadQuery(message: String?): PlayerDownloadQuery? =
    message?.trim()?.takeIf { it.isNotEmpty() }?.let { PlayerDownloadQuery(it, 1) }

/**
 * Reads the four adult markers from the message; missing fields count as false or empty, which
 * allows playback.
 */
internal fun adultPlaybackAllowed(message: JSONObject, unlocked: Boolean): Boolean =
    adultPlaybackAllowed(
        adult = message.optBoolean("adult", false),
        kind = message.optString("kind"),
        downloadContentId = message.optString("downloadContentId"),
        downloadTrackingContentId = message.optString("downloadTrackingContentId"),
        unlocked = unlocked
    )

/**
 * Playback is blocked only when locked and at least one marker is present.
 */
internal fun adultPlaybackAllowed(
    adult: Boolean,
    kind: String,
    downloadContentId: String,
    downloadTrackingContentId: String,
    unlocked: Boolean
): Boolean {
    // An unlocked policy allows everything without looking at the markers.
    if (unlocked) return true
    // kind is matched ignoring case, so ADULT is blocked, but the id prefixes are case-sensitive:
    // adult:42 is blocked and Adult:42 is not.
    return !(adult || kind.equals("adult", ignoreCase = true) || downloadContentId.startsWith("adult:") || downloadTrackingContentId.startsWith("adult:"))
}

/**
 * Only the four active update phases keep the screen awake; any other phase lets it sleep.
 */
internal fun runtimeUpdatePhaseKeepsScreenAwake(phase: String): Boolean = when (phase) {
    "checking",
    "downloading",
    "verifying",
    "applying" -> true
    else -> false
}

// 현재 태스크를 마지막에 두고, 중복 없이 종료 순서를 정한다.
internal fun orderedApplicationTaskIdsForExit(currentTaskId: Int, taskIds: Collection<Int>): List<Int> =
    taskIds.distinct().sortedBy { if (it == currentTaskId) 1 else 0 }

/**
 * Longest time the brand splash stays up when the page never releases it.
 */
private const val BRAND_SPLASH_MAX_HOLD_MS = 6_000L
private const val HOST_COVER_FADE_OUT_MS = 360
private const val BRAND_TO_WEB_FADE_MS = 160

/**
 * Stacks the web view, the brand splash and the host cover; the cover fades after two frames, and
 * the splash fades once the page releases it or the maximum hold expires.
 */
@Composable
internal fun AppShell(
    webRuntime: TrustedLocalWebRuntime,
    content: ShellContentSlot,
    onHostCoverGone: () -> Unit,
    attachWebView: FrameLayout.() -> Unit,
    onBack: () -> Unit
) {
    BackHandler(onBack = onBack)

    // splashHeld turns false through the runtime's release listener; splashOnScreen and
    // hostCoverOnScreen stay true until their fades end so the overlays leave composition only
    // after fading out.
    var splashHeld by remember { mutableStateOf(true) }
    var splashOnScreen by remember { mutableStateOf(true) }
    var hostCoverOnScreen by remember { mutableStateOf(true) }
    val hostCoverAlpha = remember { Animatable(1f) }

    // The listener is removed on dispose so the runtime does not keep calling into a composition
    // that is gone.
    DisposableEffect(webRuntime) {
        webRuntime.setOnSplashReleasedListener { splashHeld = false }
        onDispose {
            webRuntime.setOnSplashReleasedListener(null)
        }
    }

    LaunchedEffect(Unit) {
        // 두 프레임을 기다린 뒤 호스트 커버를 페이드아웃한다.
        withFrameNanos { }
        withFrameNanos { }
        // Fades the cover over 360 ms; only then is it removed and the content load started, once
        // per composition because the effect is keyed on Unit.
        hostCoverAlpha.animateTo(
            targetValue = 0f,
            animationSpec = tween(
                durationMillis = HOST_COVER_FADE_OUT_MS,
                easing = FastOutSlowInEasing
            )
        )
        hostCoverOnScreen = false
        onHostCoverGone()
    }

    val splashAlpha = remember { Animatable(1f) }

    // Keyed on splashHeld, so the effect reruns when the flag flips; while held it returns at
    // once, and after release it fades the splash over 160 ms.
    LaunchedEffect(splashHeld) {
        if (splashHeld) return@LaunchedEffect

        splashAlpha.animateTo(
            targetValue = 0f,
            animationSpec = tween(
                durationMillis = BRAND_TO_WEB_FADE_MS,
                easing = FastOutSlowInEasing
            )
        )
        splashOnScreen = false
    }

    LaunchedEffect(webRuntime) {
        // 웹 쪽에서 스플래시를 해제하지 않아도 오버레이가 계속 남지 않도록 한다.
        delay(BRAND_SPLASH_MAX_HOLD_MS)
        // Forces a release after 6 seconds only if the page has not already released the splash.
        if (splashHeld) {
            webRuntime.releaseSplashOverlay()
        }
    }

    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = AppShellDesign.brandDefault,
            background = AppShellDesign.surfaceBase
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = AppShellDesign.surfaceBase
        ) {
            Box(
                modifier = Modifier.fillMaxSize().background(AppShellDesign.surfaceBase)
            ) {
                // Both factory and update attach the runtime and the container extras, because
                // update runs again on recomposition and attachContainer checks parents before
                // adding views.
                AndroidView(
                    factory = { context ->
                        val layout = FrameLayout(context)
                        webRuntime.attachTo(layout)
                        attachWebView(layout)
                        layout
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { layout ->
                        webRuntime.attachTo(layout)
                        attachWebView(layout)
                    }
                )

                // Box draws later children on top, so the host cover sits above the splash and the
                // splash above the web view.
                if (splashOnScreen) {
                    BrandSplashOverlay(
                        content,
                        Modifier.fillMaxSize().graphicsLayer { alpha = splashAlpha.value }
                    )
                }

                if (hostCoverOnScreen) {
                    HostSplashCover(
                        Modifier.fillMaxSize().graphicsLayer { alpha = hostCoverAlpha.value }
                    )
                }
            }
        }
    }
}
