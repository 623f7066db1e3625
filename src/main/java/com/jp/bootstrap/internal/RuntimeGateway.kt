/*
 * Launches the runtime plugin and reports back when its UI is visible. prepareSlot must run first.
 * Each launch activates a lease file under filesDir with a fresh launch id. It passes the route,
 * the request extras, that id, the lease path and a Messenger into the plugin's extras. A
 * main-thread handler accepts the plugin's visible message only while open, for the current id and
 * with the lease's consent. unbind closes the gateway, after which launch returns at once and late
 * messages or failure posts are dropped.
 */
package com.jp.bootstrap.internal

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.util.Log
import android.view.View
import com.jp.runtime.contract.RuntimeLaunchExtras
import com.jp.runtime.contract.RuntimeLaunchLease
import com.jp.runtime.contract.RuntimeLaunchRequest
import com.jp.runtime.loader.JpPluginLoader
import com.tencent.shadow.dynamic.host.DynamicPluginManager
import com.tencent.shadow.dynamic.host.EnterCallback
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One launch of the runtime plugin: a launch lease, the plugin entry through the plugin manager,
 * and the plugin's "UI visible" message back to the host. A closed gateway reports nothing more.
 */
class RuntimeGateway(
    context: Context,
    private val onStop: () -> Unit,
) {
    /**
     * Lease files resolve under this context's filesDir, and the application context outlives the
     * activity passed to launch.
     */
    private val appContext = context.applicationContext
    /**
     * Entry failures are posted through this handler, so onFailure runs on the main thread like
     * the visibility callbacks.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set only by unbind. Once true, launch returns at once and neither callback fires.
     */
    val closed = AtomicBoolean(false)
    /**
     * The lease file and launch id of the latest launch; each launch overwrites both.
     */
    var leaseOwner: File? = null
    var leaseId: String? = null
    private var slotId: String? = null
    private var bundleVersion: String? = null
    private var pluginVersion: String? = null
    private var visibilityHandler: Handler? = null

    /** Names the verified slot whose plugin the next launch enters. */
    fun prepareSlot(slotId: String, bundleVersion: String, pluginVersion: String) {
        this.slotId = slotId
        this.bundleVersion = bundleVersion
        this.pluginVersion = pluginVersion
    }

    fun launch(
        request: RuntimeLaunchRequest,
        activity: Activity,
        onVisible: () -> Unit,
        onFailure: (String, Boolean) -> Unit,
    ) {
        if (closed.get()) return
        // Without prepareSlot nothing is launched; the failure is reported at once with the flag
        // true.
        if (slotId == null) {
            onFailure("runtime_slot_unprepared", true)
            return
        }
        // A new id per launch makes a visible message from an earlier launch, which carries its
        // old id, fail the check in handleMessage.
        val launchId = UUID.randomUUID().toString()
        val lease = RuntimeLaunchLease.INSTANCE.activate(File(appContext.filesDir, LEASE_DIRECTORY), launchId)
        leaseOwner = lease
        leaseId = launchId
        val handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(message: Message) {
                if (closed.get() || message.what != RuntimeLaunchExtras.RESULT_UI_VISIBLE) return
                if (message.data.getString(RuntimeLaunchExtras.RESULT_LAUNCH_ID) != launchId) return
                // The lease has the last word: if it refuses the id, the launch fails even though
                // the plugin reported visible.
                if (RuntimeLaunchLease.INSTANCE.accept(lease, launchId)) {
                    onVisible()
                } else {
                    onFailure("launch_lease_rejected", true)
                }
            }
        }
        // Kept so unbind can drop messages still queued on this handler.
        visibilityHandler = handler
        val extras = Bundle().apply {
            putString("route", request.route)
            // Request extras are written after "route", so an extra keyed "route" replaces it; the
            // id, lease path and messenger written below replace any extra of the same key.
            request.extras.forEach { (key, value) -> putString(key, value) }
            putString(RuntimeLaunchExtras.LAUNCH_ID, launchId)
            putString(RuntimeLaunchExtras.LAUNCH_LEASE_PATH, lease.absolutePath)
            putParcelable(RuntimeLaunchExtras.VISIBILITY_MESSENGER, Messenger(handler))
        }
        val enter = Bundle().apply {
            putString(DynamicPluginManager.KEY_PART_KEY, request.partKey)
            putString(DynamicPluginManager.KEY_CLASS_NAME, request.activityClassName)
            putBundle(DynamicPluginManager.KEY_EXTRAS, extras)
        }
        // The updater stops before the plugin starts, so no update is applied under a running
        // runtime.
        onStop()
        try {
            // onEnterComplete only logs; visibility reaches the host through the messenger's
            // handler.
            DynamicPluginManager(request.partKey, JpPluginLoader(activity)).enter(activity, 0L, enter, object : EnterCallback {
                override fun onShowLoadingView(view: View) = Unit
                override fun onCloseLoadingView() = Unit
                override fun onEnterComplete() {
                    Log.i(TAG, "Entered ${request.partKey} slot=$slotId bundle=$bundleVersion plugin=$pluginVersion")
                }
            })
        } catch (error: RuntimeException) {
            // Only RuntimeException is caught here; other throwables leave launch.
            Log.e(TAG, "Plugin entry failed", error)
            // closed is checked again when the post runs, so an unbind in between keeps onFailure
            // from firing.
            mainHandler.post { if (!closed.get()) onFailure("plugin_enter_failed", true) }
        }
    }

    /** Drops the visibility channel; a message that arrives later is ignored. */
    fun unbind() {
        closed.set(true)
        // Clears messages already queued; any that arrive later are dropped by the closed check.
        visibilityHandler?.removeCallbacksAndMessages(null)
        visibilityHandler = null
    }

    private companion object {
        const val TAG = "JpRuntimeGateway"
        const val LEASE_DIRECTORY = "runtime-launch"
    }
}
