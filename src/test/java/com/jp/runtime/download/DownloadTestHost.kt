/*
 * Gives the download tests one process-wide entry into the download stack. bind wires the
 * application into the host services and the download manager holder, fakes a validated network
 * and records every snapshot broadcast into a shared list. Commands and queries go straight to
 * DownloadAdminBridge as JSON payloads. waitUntil pumps the Robolectric main looper while the
 * downloads progress, so tests poll for outcomes instead of blocking on them.
 */
package com.jp.runtime.download

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import androidx.media3.datasource.DataSpec
import com.jp.bootstrap.JpHostServices
import com.jp.bootstrap.internal.DownloadManagerHolder
import com.jp.runtime.shell.DownloadAdminBridge
import com.jp.runtime.shell.StreamingMediaRuntime
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration
import java.util.Collections

/**
 * The host as JpApplication binds it (one per test JVM: the download stack is process-wide), the
 * page's download commands through the shell's bridge, and the snapshot broadcasts the shell
 * receives.
 */
object DownloadTestHost {
    /**
     * Synchronized because the snapshot receiver fills it while tests read it; iterating still
     * needs the list's own lock, which broadcastStates takes.
     */
    val snapshots: MutableList<JSONObject> = Collections.synchronizedList(ArrayList())

    fun bind(): Application {
        val app = RuntimeEnvironment.getApplication()
        // Each bind resets the faked network to Wi-Fi, so downloads are not held for an unmetered
        // network unless a test switches afterwards.
        useNetwork(ConnectivityManager.TYPE_WIFI)
        JpHostServices.INSTANCE.bind(app)
        DownloadManagerHolder.hostContext = app
        // Records each snapshot as parsed JSON; the receiver is registered as not exported, so
        // only broadcasts from inside the app reach it.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                snapshots += JSONObject(intent.getStringExtra("jp.download.snapshotJson")!!)
            }
        }, IntentFilter("com.jp.download.action.SNAPSHOT"), Context.RECEIVER_NOT_EXPORTED)
        return app
    }

    /** The device's network: validated Internet over Wi-Fi (unmetered) or mobile data (metered). */
    fun useNetwork(type: Int) {
        // Both the legacy NetworkInfo and the capabilities of the active network are set, so code
        // reading either view sees the same type.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED),
        )
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Only Wi-Fi gets NOT_METERED, so on mobile data a requirement for an unmetered network is
        // not met.
        if (type == ConnectivityManager.TYPE_WIFI) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(capabilities).addTransportType(
            if (type == ConnectivityManager.TYPE_WIFI) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR,
        )
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    fun command(action: String, vararg fields: Pair<String, Any>): JSONObject {
        // requestId is derived from the action; for example, resume gives r-resume, which
        // DownloadRejectJobTest reads back from a reply.
        val payload = JSONObject().put("action", action).put("requestId", "r-$action")
        fields.forEach { (key, value) -> payload.put(key, value) }
        return DownloadAdminBridge.INSTANCE.command(RuntimeEnvironment.getApplication(), payload)!!
    }

    /**
     * Every add carries a title ending in the content id, so titles differ between items.
     */
    fun add(contentId: String, url: String) =
        command("add", "contentId" to contentId, "url" to url, "title" to "标题 $contentId")

    /**
     * Asks for offset 0 and limit 1 filtered to one id; optJSONObject gives null when the items
     * array is empty, which tests use to detect removal.
     */
    fun item(contentId: String): JSONObject? =
        DownloadAdminBridge.INSTANCE.querySnapshot(RuntimeEnvironment.getApplication(), null, contentId, 0, 1)!!
            .getJSONArray("items").optJSONObject(0)

    /** The ids that snapshot broadcasts reported in the given state. */
    fun broadcastStates(state: String): Set<String> = synchronized(snapshots) {
        // Progress events are skipped, and snapshots are not ordered against each other, so an id
        // counts if any snapshot ever showed it in the state.
        snapshots.filter { it.getString("event") != "progress" }.flatMap { snapshot ->
            val items = snapshot.getJSONArray("items")
            (0 until items.length()).map { items.getJSONObject(it) }
        }.filter { it.optString("state") == state }.map { it.getString("content_id") }.toSet()
    }

    /** What a player streams: the URL is read through the streaming cache; gives its size. */
    fun stream(url: String): Long {
        val app = RuntimeEnvironment.getApplication()
        StreamingMediaRuntime.prewarm(app)
        var size = 0L
        StreamingMediaRuntime.dataSourceFactory(app).createDataSource().run {
            open(DataSpec(Uri.parse(url)))
            // Reads to the end in 4096-byte chunks; takeIf turns the negative end-of-stream result
            // into a break, so only real byte counts are summed.
            while (true) size += read(ByteArray(4096), 0, 4096).takeIf { it >= 0 } ?: break
            close()
        }
        return size
    }

    fun state(contentId: String): String? = item(contentId)?.getString("state")

    /** Lets the stack work for a while. */
    fun runFor(millis: Long) {
        // Reuses waitUntil, so the main looper keeps being pumped for the whole wait instead of
        // the thread only sleeping.
        val end = System.currentTimeMillis() + millis
        waitUntil { System.currentTimeMillis() >= end }
    }

    /** Runs the main looper (advancing the clock) while the downloads work, until the condition holds. */
    fun waitUntil(timeoutMs: Long = 60_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        // The condition is checked before the first pump, so one that already holds returns at
        // once without advancing the clock.
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
            // Each pass advances the looper clock by 100 ms and then sleeps 20 ms of real time for
            // the worker threads. The deadline is in real time, so the 60 s default allows at most
            // about 60_000 / 20 = 3000 passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }
}
