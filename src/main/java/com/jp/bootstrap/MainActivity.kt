/*
 * Starts a separate runtime for the app from a splash-style launch screen. It first styles the
 * window and system bars, then resolves a verified runtime bundle on a single background thread
 * and passes a launch request to RuntimeGateway on the main thread. Each launch attempt takes a
 * number from launchGeneration, and every callback, watchdog and failure path checks
 * isAttemptActive, so results from stale attempts, or results that arrive after finish or destroy,
 * are dropped. Bundle errors, launch exceptions, gateway failure callbacks and a 25-second
 * watchdog all lead to reportCoreFailure. That method lets only the first failure of an attempt
 * through and may rebuild the gateway to relaunch once. On resume, a running plugin container task
 * is brought forward instead of starting a new launch.
 */
package com.jp.bootstrap

import android.app.ActivityManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.jp.app.R
import com.jp.bootstrap.internal.BarStyle
import com.jp.bootstrap.internal.BrandMarkPreDrawListener
import com.jp.bootstrap.internal.CoreFailureReportTask
import com.jp.bootstrap.internal.DarkModeDetector
import com.jp.bootstrap.internal.PendingAssignment
import com.jp.bootstrap.internal.ResumeTaskSnapshot
import com.jp.bootstrap.internal.RuntimeBundleResolver
import com.jp.bootstrap.internal.RuntimeGateway
import com.jp.bootstrap.internal.RuntimeUpdaterTask
import com.jp.bootstrap.internal.SplashScreenCompat
import com.jp.bootstrap.internal.SplashScreenCompatApi31
import com.jp.bootstrap.internal.SystemBarsApplier
import com.jp.bootstrap.internal.SystemBarsHostView
import com.jp.bootstrap.internal.SystemBarsImpl
import com.jp.bootstrap.internal.SystemBarsImplApi26
import com.jp.bootstrap.internal.SystemBarsImplApi28
import com.jp.bootstrap.internal.SystemBarsImplApi29
import com.jp.bootstrap.internal.SystemBarsImplApi30
import com.jp.bootstrap.internal.SystemBarsImplApi35
import com.jp.bootstrap.internal.SystemBarsImplBase
import com.jp.bootstrap.internal.SystemBarsSupport
import com.jp.bootstrap.internal.VerifiedRuntimeBundle
import com.jp.bootstrap.internal.writeRuntimeStatus
import com.jp.runtime.contract.RuntimeLaunchLease
import com.jp.runtime.contract.RuntimeLaunchRequest
import com.jp.runtime.contract.WebRuntimeHealthProof
import com.jp.runtime.contract.WebRuntimeIdentity
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class MainActivity : ComponentActivity() {
  /**
   * One thread resolves bundles in order, off the main thread; onDestroy calls shutdownNow on it,
   * which interrupts any resolution still running.
   */
  private val runtimeExecutor = Executors.newSingleThreadExecutor()
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Incremented by each launchRuntime call and by onDestroy; an attempt stays active only while
   * this still equals the value it drew, so onDestroy makes every in-flight attempt stale.
   */
  private val launchGeneration = AtomicLong(0)
  /**
   * Read by the splash keep-on-screen condition; this class also sets it when it finishes early or
   * hands off to an existing plugin task, so the system splash is not held in those cases.
   */
  val brandSplashReady = AtomicBoolean(false)
  /**
   * Never reset in this class, so with MAX_RECOVERY_ATTEMPTS = 1 only the first recoverable
   * failure in the activity's life triggers a relaunch.
   */
  private val recoveryAttempts = AtomicInteger(0)
  /**
   * Cleared at the start of each attempt; the compareAndSet in reportCoreFailure lets only the
   * first failure of an attempt proceed.
   */
  private val failureInFlight = AtomicBoolean(false)
  /**
   * The watchdog stays pending on mainHandler until it fires or clearHostWaitWatchdog removes it;
   * this reference is what makes the removal possible.
   */
  private var hostWaitWatchdog: Runnable? = null
  /**
   * Main-thread flag that is true from launchRuntime until a success or failure report; it stops
   * onResume from starting a second launch.
   */
  private var launchInFlight = false
  /**
   * Left uninitialized when onCreate finishes early, which is why onResume and onDestroy check
   * isInitialized first.
   */
  private lateinit var runtimeGateway: RuntimeGateway
  /**
   * Null until the launch view is built, so showStatusHint does nothing before then.
   */
  private var statusHintView: TextView? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      SplashScreenCompatApi31(this)
    } else {
      SplashScreenCompat(this)
    }).apply {
      install()
      // The system splash stays until the brand launch view has been drawn
      setKeepOnScreenCondition { !brandSplashReady.get() }
      setOnExitAnimationListener { provider -> provider.remove() }
    }
    // The splash is installed before super.onCreate, and the keep condition is registered before
    // any early return.
    super.onCreate(savedInstanceState)
    // When the launcher icon fires into an existing task where this activity is not the root, the
    // activity closes at once and leaves that task as it is.
    if (!isTaskRoot &&
      intent.action == Intent.ACTION_MAIN &&
      intent.hasCategory(Intent.CATEGORY_LAUNCHER)
    ) {
      brandSplashReady.set(true)
      finish()
      return
    }
    suppressActivityTransition()
    configureBootstrapWindow()
    val jpApplication = application as JpApplication
    // The lambda given to the gateway stops the application runtime's updater, if a runtime
    // exists.
    runtimeGateway = RuntimeGateway(requireNotNull(applicationContext)) { jpApplication.runtime?.stopUpdater() }
  }

  override fun onResume() {
    super.onResume()
    // The gateway is only uninitialized when onCreate took the early-finish path.
    if (!::runtimeGateway.isInitialized) return
    if (isFinishing || isDestroyed) return
    if (resumeExistingPluginRuntime()) return
    // The launch view is ensured before launchRuntime so the status hint view exists for the
    // recovery and failure hints.
    if (!launchInFlight) {
      ensureBootstrapLaunchView()
      launchRuntime(application as JpApplication)
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replacing the intent lets the next onResume read the newest deep link in requestedLaunch and
    // resumeExistingPluginRuntime.
    setIntent(intent)
  }

  override fun onDestroy() {
    // Bumping the generation first makes any queued callback treat itself as stale before the
    // gateway is torn down.
    launchGeneration.incrementAndGet()
    clearHostWaitWatchdog()
    if (::runtimeGateway.isInitialized) {
      val gateway = runtimeGateway
      gateway.closed.set(true)
      // The lease is invalidated and its ids cleared before unbinding;
      // reportCoreFailureRecoverOrGiveUp repeats the same steps.
      RuntimeLaunchLease.INSTANCE.invalidate(gateway.leaseOwner, gateway.leaseId)
      gateway.leaseId = null
      gateway.leaseOwner = null
      gateway.unbind()
    }
    runtimeExecutor.shutdownNow()
    super.onDestroy()
  }

  override fun finish() {
    super.finish()
    // Suppressing the transition after super.finish keeps the close animation from being shown.
    suppressActivityTransition()
  }

  private fun suppressActivityTransition() {
    // On Android 14 and later both the open and close transitions are zeroed; the deprecated call
    // below still runs on every version.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, 0, 0)
      overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0)
    }
    @Suppress("DEPRECATION")
    overridePendingTransition(0, 0)
  }

  private fun ensureBootstrapLaunchView() {
    // Kotlin's elvis operator binds tighter than ">", so a missing content frame counts as zero
    // children; a view that already exists is kept across repeated onResume calls.
    if (findViewById<ViewGroup>(android.R.id.content)?.childCount ?: 0 > 0) return
    setContentView(createBootstrapLaunchView())
  }

  private fun createBootstrapLaunchView(): FrameLayout {
    val root = FrameLayout(this).apply {
      setBackgroundColor(BOOTSTRAP_BACKGROUND_COLOR)
    }
    // At a density of 2.0, 96 dp gives 192 px; the mark size is clamped to at least 1, but the
    // hint's bottom margin uses the unclamped markPx.
    val markPx = (root.resources.displayMetrics.density * HOST_MARK_DP).toInt()
    val markSize = markPx.coerceAtLeast(1)
    val mark = ImageView(root.context).apply {
      setImageDrawable(context.getDrawable(R.drawable.jp_host_mark))
      scaleType = ImageView.ScaleType.FIT_CENTER
      contentDescription = getString(R.string.jp_splash_content_description)
    }
    root.addView(
      mark,
      FrameLayout.LayoutParams(markSize, markSize, Gravity.CENTER),
    )
    statusHintView = TextView(root.context).apply {
      text = ""
      setTextColor(0x99FFFFFF.toInt())
      textSize = 13f
      gravity = Gravity.CENTER_HORIZONTAL
      visibility = View.GONE
      tag = STATUS_HINT_TAG
    }
    root.addView(
      statusHintView,
      FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
      ).apply {
        bottomMargin = markPx
      },
    )
    // After 1.2 s the loading hint appears if the activity is still alive; this check does not
    // look at launch attempts.
    root.postDelayed(
      {
        if (!isDestroyed && !isFinishing) {
          showStatusHint(getString(R.string.jp_host_loading_hint))
        }
      },
      HOST_WAIT_HINT_DELAY_MS,
    )
    // The listener is given the mark, this activity and the root.
    root.viewTreeObserver.addOnPreDrawListener(BrandMarkPreDrawListener(mark, this, root))
    return root
  }

  private fun showStatusHint(text: String) {
    val hint = statusHintView ?: return
    hint.text = text
    hint.visibility = View.VISIBLE
  }

  private fun configureBootstrapWindow() {
    // Translucent, fullscreen and dim flags are cleared so the plain background color fills the
    // window.
    window.clearFlags(
      WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        or WindowManager.LayoutParams.FLAG_FULLSCREEN
        or WindowManager.LayoutParams.FLAG_DIM_BEHIND,
    )
    window.setWindowAnimations(0)
    window.setBackgroundDrawable(ColorDrawable(BOOTSTRAP_BACKGROUND_COLOR))
    val statusBarStyle = BarStyle(DarkModeDetector(12))
    val navigationBarStyle = BarStyle(DarkModeDetector(12))
    val decorView = window.decorView
    // The system bar implementation is picked once per process by API level
    val impl: SystemBarsImpl = SystemBarsSupport.impl ?: when {
      Build.VERSION.SDK_INT >= 35 -> SystemBarsImplApi35()
      Build.VERSION.SDK_INT >= 30 -> SystemBarsImplApi30()
      Build.VERSION.SDK_INT >= 29 -> SystemBarsImplApi29()
      Build.VERSION.SDK_INT >= 28 -> SystemBarsImplApi28()
      Build.VERSION.SDK_INT >= 26 -> SystemBarsImplApi26()
      else -> SystemBarsImplBase()
    }.also { SystemBarsSupport.impl = it }
    // The applier is run once below and is also held by the host view added to the decor.
    val applyBars = SystemBarsApplier(impl, statusBarStyle, navigationBarStyle, this, decorView, 0)
    // The check below looks for any decor child whose tag is a SystemBarsImpl, which is how the
    // host view added here is recognized.
    val decorGroup = decorView as ViewGroup
    // The hidden host view is added only once per decor view
    if ((0 until decorGroup.childCount).none { decorGroup.getChildAt(it).tag is SystemBarsImpl }) {
      decorGroup.addView(
        SystemBarsHostView(applyBars, decorGroup.context).apply {
          tag = impl
          visibility = View.GONE
          setWillNotDraw(true)
        },
      )
    }
    applyBars.run()
    impl.applyCutoutMode(window)
  }

  /**
   * The first launch uses immediateFailure = true, which becomes recoverable = true and allows one
   * relaunch; the relaunch passes false, so a second failure ends with the failure hint.
   */
  private fun launchRuntime(application: JpApplication, immediateFailure: Boolean = true) {
    launchInFlight = true
    // The generation is captured before any asynchronous work, so the watchdog and both result
    // paths share it.
    val attemptGeneration = launchGeneration.incrementAndGet()
    failureInFlight.set(false)
    armHostWaitWatchdog(application, attemptGeneration, immediateFailure)
    // The request is built from the current intent on the main thread, before the background
    // thread takes over.
    val launchRequest = requestedLaunch()
    runtimeExecutor.execute {
      runCatching {
        val pageHost = RuntimeBundleResolver(this, application.releaseSlots).resolve()
        pageHost
      }.onSuccess { slot ->
        if (isAttemptActive(attemptGeneration)) {
          runOnUiThread {
            launchVerifiedRuntime(
              slot,
              launchRequest,
              application,
              immediateFailure,
              attemptGeneration,
            )
          }
        }
      }.onFailure {
        android.util.Log.e(TAG, "Unable to resolve a verified runtime bundle", it)
        if (isAttemptActive(attemptGeneration)) {
          runOnUiThread { reportBundleInvalid(application, immediateFailure, attemptGeneration) }
        }
      }
    }
  }

  private fun launchVerifiedRuntime(
    slot: VerifiedRuntimeBundle,
    request: RuntimeLaunchRequest,
    application: JpApplication,
    immediateFailure: Boolean,
    attemptGeneration: Long,
  ) {
    if (!isAttemptActive(attemptGeneration)) return
    runCatching {
      // The status file is only passed on when it resolves inside the external files directory
      val statusFiles = runCatching {
        // Both the directory and the status file are canonicalized; the pair is kept only if the
        // file's parent is the directory itself, and any exception leaves both identity paths
        // null.
        val updateDirectory = applicationContext.getExternalFilesDir(null)?.canonicalFile
          ?: return@runCatching null
        val status = runCatching {
          applicationContext.getExternalFilesDir(null)?.let { File(it, "jp-runtime-update-status.json") }
        }.getOrNull()?.canonicalFile
        status?.takeIf { it.parentFile?.canonicalFile == updateDirectory }?.let { updateDirectory to it }
      }.getOrNull()
      val identity = WebRuntimeIdentity(
        slot.releaseSetId,
        slot.maturityId,
        slot.workerFile.absolutePath,
        slot.coreApiFile.absolutePath,
        statusFiles?.first?.absolutePath,
        statusFiles?.second?.absolutePath,
      )
      // The core API file's health proof is cleared before the slot is prepared and launched.
      WebRuntimeHealthProof.clear(slot.coreApiFile)
      runtimeGateway.prepareSlot(slot.slotId, slot.bundleVersion, slot.pluginVersion)
      // The gateway receives the request with the identity merged into its extras, a success
      // callback and a failure callback that takes a code and an immediate flag.
      runtimeGateway.launch(
        request.copy(extras = request.extras + identity.asExtras()),
        this,
        {
          // On success the launch stops counting as in flight and the watchdog is cleared. If the
          // pending release is the one just launched, an updater task starts with the assignment
          // from state or from the store; when no assignment is found, recovery is scheduled with
          // no delay.
          if (isAttemptActive(attemptGeneration)) {
            launchInFlight = false
            clearHostWaitWatchdog()
            val runtime = application.runtime
            if (runtime != null) {
              val releaseSetId = identity.releaseSetId
              val state = runtime.releaseSlots.state()
              writeRuntimeStatus(runtime.context, state.active, state.pending, releaseSetId)
              val pending = state.pending
              if (pending != null && pending.releaseSetId == releaseSetId) {
                val assignmentId = state.pendingAssignmentId
                val assignment = if (assignmentId != null) {
                  PendingAssignment(assignmentId, pending.slot)
                } else {
                  runtime.assignmentStore.find(releaseSetId)
                }
                if (assignment == null) {
                  android.util.Log.w(
                    "JpRuntimeUpdate",
                    "Pending Runtime assignment will be recovered for $releaseSetId",
                  )
                  runtime.scheduleRecovery(0L)
                } else {
                  runtime.executor.execute(RuntimeUpdaterTask(runtime, identity, assignment, 4))
                }
              }
            }
          }
        },
        { code, immediate ->
          application.reportCoreFailure(
            releaseSetId = identity.releaseSetId,
            failureCode = code,
            immediateFailure = immediate,
            recoverable = immediateFailure,
            attemptGeneration = attemptGeneration,
          )
        },
      )
    }.onFailure {
      // Exceptions thrown while preparing or launching are reported as an immediate
      // manager_load_invalid failure.
      if (isAttemptActive(attemptGeneration)) {
        android.util.Log.e(TAG, "Unable to launch verified runtime", it)
        application.reportCoreFailure(
          releaseSetId = slot.releaseSetId,
          failureCode = "manager_load_invalid",
          immediateFailure = true,
          recoverable = immediateFailure,
          attemptGeneration = attemptGeneration,
        )
      }
    }
  }

  private fun armHostWaitWatchdog(
    application: JpApplication,
    attemptGeneration: Long,
    immediateFailure: Boolean,
  ) {
    clearHostWaitWatchdog()
    // If the attempt is still active when the watchdog fires, it reports host_wait_timeout against
    // the pending release, or the active one when nothing is pending.
    hostWaitWatchdog = Runnable {
      if (!isAttemptActive(attemptGeneration)) return@Runnable
      android.util.Log.e(
        TAG,
        "Host wait watchdog fired after ${HOST_WAIT_MAX_MS}ms",
      )
      val state = application.releaseSlots.state()
      val releaseSetId = state.pending?.releaseSetId ?: state.active?.releaseSetId
      application.reportCoreFailure(
        releaseSetId = releaseSetId,
        failureCode = "host_wait_timeout",
        immediateFailure = true,
        recoverable = immediateFailure,
        attemptGeneration = attemptGeneration,
      )
    }
    mainHandler.postDelayed(hostWaitWatchdog!!, HOST_WAIT_MAX_MS)
  }

  private fun clearHostWaitWatchdog() {
    hostWaitWatchdog?.let(mainHandler::removeCallbacks)
    hostWaitWatchdog = null
  }

  /**
   * Declared as an extension on JpApplication, so runtime below is the application's runtime.
   */
  private fun JpApplication.reportCoreFailure(
    releaseSetId: String?,
    failureCode: String,
    immediateFailure: Boolean,
    recoverable: Boolean,
    attemptGeneration: Long,
  ) {
    // The guard order matters: a stale attempt returns before the compareAndSet, so it cannot
    // claim failureInFlight.
    if (!isAttemptActive(attemptGeneration) || !failureInFlight.compareAndSet(false, true)) return
    launchInFlight = false
    clearHostWaitWatchdog()
    android.util.Log.e(
      TAG,
      "Core launch failure: code=$failureCode immediate=$immediateFailure release=$releaseSetId",
    )
    val runtime = runtime
    // With both a release id and a runtime, the report runs on the runtime executor, and the
    // decision to recover or give up waits for that task's callback; otherwise the decision is
    // made at once.
    if (releaseSetId != null && runtime != null) {
      runtime.executor.execute(
        CoreFailureReportTask(runtime, releaseSetId, failureCode, immediateFailure) { _ ->
          this@MainActivity.reportCoreFailureRecoverOrGiveUp(
            application = this@reportCoreFailure,
            immediateFailure = recoverable,
            attemptGeneration = attemptGeneration,
          )
        },
      )
      return
    }
    reportCoreFailureRecoverOrGiveUp(
      application = this,
      immediateFailure = recoverable,
      attemptGeneration = attemptGeneration,
    )
  }

  private fun reportCoreFailureRecoverOrGiveUp(
    application: JpApplication,
    immediateFailure: Boolean,
    attemptGeneration: Long,
  ) {
    if (!isAttemptActive(attemptGeneration)) return
    // Example: on the first recoverable failure the count goes to 1, which is at most 1, so the
    // app relaunches; a later failure pushes it to 2, or arrives with recoverable false, and shows
    // the failed hint.
    if (immediateFailure && recoveryAttempts.incrementAndGet() <= MAX_RECOVERY_ATTEMPTS) {
      showStatusHint(getString(R.string.jp_host_loading_hint))
      // Errors from tearing down the old gateway are swallowed so the relaunch still happens.
      runCatching {
        val gateway = runtimeGateway
        gateway.closed.set(true)
        RuntimeLaunchLease.INSTANCE.invalidate(gateway.leaseOwner, gateway.leaseId)
        gateway.leaseId = null
        gateway.leaseOwner = null
        gateway.unbind()
      }
      // A new gateway is needed because the old one was closed and unbound above.
      runtimeGateway = RuntimeGateway(requireNotNull(applicationContext)) { application.runtime?.stopUpdater() }
      launchRuntime(
        application = application,
        immediateFailure = false,
      )
      return
    }
    showStatusHint(getString(R.string.jp_host_load_failed_hint))
  }

  private fun reportBundleInvalid(
    application: JpApplication,
    immediateFailure: Boolean,
    attemptGeneration: Long,
  ) {
    // Only the pending release is blamed; with nothing pending the id is null and no report task
    // is started.
    application.reportCoreFailure(
      releaseSetId = application.releaseSlots.state().pending?.releaseSetId,
      failureCode = "runtime_bundle_invalid",
      immediateFailure = true,
      recoverable = immediateFailure,
      attemptGeneration = attemptGeneration,
    )
  }

  /**
   * An attempt is active only while its generation is current and the activity is neither
   * finishing nor destroyed.
   */
  private fun isAttemptActive(attemptGeneration: Long): Boolean =
    launchGeneration.get() == attemptGeneration && !isDestroyed && !isFinishing

  private fun resumeExistingPluginRuntime(): Boolean {
    if (intent?.data?.scheme == "jp" && intent?.data?.host == "shorts") return false
    // A task qualifies only if it is running, has the plugin container as its top or base
    // activity, and the package's ":plugin" process is alive.
    val taskId = currentResumeTasks().firstOrNull { task ->
      task.isRunning &&
        (task.topActivity == "com.jp.runtime.container.JpPluginContainerActivity" ||
          task.baseActivity == "com.jp.runtime.container.JpPluginContainerActivity")
    }?.taskId?.takeIf { pluginProcessAlive() } ?: return false
    val am = getSystemService(ActivityManager::class.java) ?: return false
    val task = am.appTasks.firstOrNull { task -> task.taskInfo.snapshotTaskId() == taskId } ?: return false
    task.moveToFront()
    // When the plugin task is a different task, this activity's own task is excluded from recents;
    // this activity is not finished here.
    if (taskId != getTaskId()) {
      am.appTasks.firstOrNull { it.taskInfo.snapshotTaskId() == getTaskId() }?.setExcludeFromRecents(true)
    }
    brandSplashReady.set(true)
    android.util.Log.i(TAG, "Resumed existing plugin task $taskId instead of relaunching runtime")
    return true
  }

  private fun pluginProcessAlive(): Boolean {
    val am = getSystemService(ActivityManager::class.java) ?: return false
    val processName = "${packageName}:plugin"
    return am.runningAppProcesses.orEmpty().any { it.processName == processName }
  }

  private fun requestedLaunch(): RuntimeLaunchRequest {
    val uri = intent.data
    if (uri == null || uri.scheme != "jp" || uri.host != "shorts") {
      return RuntimeLaunchRequest(
        "app-shell",
        "com.jp.runtime.shell.ShellActivity",
        "jp://home",
      )
    }
    // Each parameter is kept only if valid. For example, workId=42&channel=comic&sort=hot gives
    // extras title, workId "42" and channel "comic"; sort is dropped because "hot" is not an
    // allowed value.
    val workId = uri.getQueryParameter("workId")?.toLongOrNull()?.takeIf { it > 0L }
    val channel = uri.getQueryParameter("channel")?.takeIf { it == "comic" || it == "live_action" }
    val category = uri.getQueryParameter("category")
      ?.takeIf { it.matches(Regex("^[a-z][a-z0-9_-]{1,62}$")) }
    val shortsSort = uri.getQueryParameter("sort")?.takeIf { it == "recommended" || it == "latest" || it == "popular" }
    return RuntimeLaunchRequest(
      "app-shell",
      "com.jp.runtime.shell.ShellActivity",
      "jp://shorts",
      buildMap {
        put("title", "短剧")
        if (workId != null) put("workId", workId.toString())
        if (channel != null) put("channel", channel)
        if (category != null) put("category", category)
        if (shortsSort != null) put("sort", shortsSort)
      },
    )
  }

  private fun android.app.ActivityManager.RecentTaskInfo.snapshotTaskId(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) taskId else @Suppress("DEPRECATION") id

  private fun currentResumeTasks(): List<ResumeTaskSnapshot> {
    val am = getSystemService(ActivityManager::class.java) ?: return emptyList()
    // Below Android 10 the top activity is null, so matching there depends on the base activity
    // alone.
    return am.appTasks.map { task ->
      val raw = task.taskInfo
      ResumeTaskSnapshot(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          raw.topActivity?.className
        } else {
          null
        },
        raw.baseActivity?.className,
        // Below Android 10 the running state is unknown, so the task counts as running
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) raw.isRunning else true,
        raw.snapshotTaskId(),
      )
    }
  }

  private companion object {
    const val TAG = "JpBootstrap"
    /**
     * Caps the relaunches counted by recoveryAttempts over the activity's lifetime.
     */
    const val MAX_RECOVERY_ATTEMPTS = 1
    const val BOOTSTRAP_BACKGROUND_COLOR = 0xFF121212.toInt()
    const val HOST_MARK_DP = 96f
    const val STATUS_HINT_TAG = "jp_host_wait_hint"
    const val HOST_WAIT_HINT_DELAY_MS = 1_200L
    const val HOST_WAIT_MAX_MS = 25_000L
  }
}
