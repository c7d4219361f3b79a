/*
 * Runs the native runtime on one daemon thread. start submits a job that loads settings and
 * materializes migrations and POS UI assets under filesDir/edge, then blocks in Androidedge.start
 * until the runtime stops. An AtomicBoolean allows only one start to be pending or running at a
 * time and is cleared when that job ends. stop and restart call Androidedge.stop only while the
 * flag is set. status returns a recorded bridge failure first, otherwise it parses the JSON from
 * Androidedge.status.
 */
package ru.valbelio.edge.runtime

import android.content.Context
import android.os.Build
import androidedge.Androidedge
import org.json.JSONObject
import ru.valbelio.edge.BuildConfig
import ru.valbelio.edge.platform.logging.HostLog
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/** Lifecycle facade for the runtime behind the Androidedge bridge. */
internal object EdgeRuntimeController {
    /**
     * Being single-threaded, the executor runs jobs in submission order, which restart depends on.
     */
    private val executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "valbelio-edge-runtime").apply { isDaemon = true }
    }
    private val startSubmitted = AtomicBoolean(false)
    /**
     * Set only when the start job throws, and cleared by the next accepted start call.
     */
    @Volatile private var bridgeFailureCode: String = ""
    @Volatile private var currentPosUiBundleId: String = ""
    @Volatile private var startedLegacyTrustAugmentation: Boolean = false

    @Throws(IOException::class)
    fun currentSettings(context: Context): AndroidRuntimeSettings =
        settingsStore(context.applicationContext).load("https://licensing.example")

    @Throws(IOException::class)
    fun saveSettings(context: Context, settings: AndroidRuntimeSettings): AndroidRuntimeSettings =
        settingsStore(context.applicationContext).save(settings)

    fun start(context: Context, legacyTrustAugmentation: Boolean = false) {
        // A call made while a job is queued or running returns without doing anything.
        if (!startSubmitted.compareAndSet(false, true)) return
        bridgeFailureCode = ""
        // Kept so restart can start again with the same trust setting.
        startedLegacyTrustAugmentation = legacyTrustAugmentation
        val applicationContext = context.applicationContext
        executor.execute {
            val dataRoot = File(applicationContext.filesDir, "edge")
            var errorCode = ""
            try {
                val settings = currentSettings(applicationContext)
                val migrations = CanonicalMigrations.materialize(applicationContext, dataRoot)
                val posUi = PosUiMaterializer.materialize(applicationContext, dataRoot)
                // The bundle id is the materialized directory's name and is published before the
                // blocking call.
                currentPosUiBundleId = posUi.name
                // Blocks until the runtime stops and returns its error code, empty on a clean stop.
                errorCode = Androidedge.start(
                    dataRoot.absolutePath,
                    migrations.absolutePath,
                    posUi.absolutePath,
                    settings.licenseServerUrl,
                    settings.cloudSyncUrl,
                    settings.logLevel,
                    settings.terminalName,
                    settings.printWorkerEnabled,
                    legacyTrustAugmentation,
                )
            } catch (_: Throwable) {
                // Any throwable, including one from settings loading or asset copying, is recorded
                // here so status reports it instead of querying the bridge.
                errorCode = "EDGE_ANDROID_BRIDGE_FAILED"
                bridgeFailureCode = errorCode
            }
            HostLog.lifecycle(
                Build.VERSION.SDK_INT,
                BuildConfig.VERSION_NAME,
                if (errorCode.isEmpty()) "stopped" else "failed",
                errorCode,
            )
            // Allows start() to be submitted again.
            startSubmitted.set(false)
        }
    }

    fun restart(context: Context) {
        val applicationContext = context.applicationContext
        // Stopping first unblocks the executor thread, so the queued start() runs after the
        // previous run has cleared its flag, with the legacy trust flag of the last start.
        if (startSubmitted.get()) {
            Androidedge.stop()
        }
        // start runs on the executor thread here and queues its own job behind this one.
        executor.execute { start(applicationContext, startedLegacyTrustAugmentation) }
    }

    fun stop() {
        if (startSubmitted.get()) {
            Androidedge.stop()
        }
    }

    fun posUiBundleId(): String = currentPosUiBundleId

    fun status(): EdgeRuntimeStatus {
        if (bridgeFailureCode.isNotEmpty()) {
            return EdgeRuntimeStatus("failed", "failed", "unknown", "unknown", bridgeFailureCode)
        }
        // Missing JSON keys fall back to "unknown" or an empty error code; a throwing bridge or
        // invalid JSON yields EDGE_STATUS_INVALID.
        return try {
            val payload = Androidedge.status()
            val json = JSONObject(payload)
            EdgeRuntimeStatus(
                json.optString("state", "unknown"),
                json.optString("edge", "unknown"),
                json.optString("sqlite", "unknown"),
                json.optString("http", "unknown"),
                json.optString("error_code", ""),
            )
        } catch (_: Throwable) {
            EdgeRuntimeStatus("failed", "failed", "unknown", "unknown", "EDGE_STATUS_INVALID")
        }
    }

    private fun settingsStore(context: Context): AndroidRuntimeSettingsStore =
        AndroidRuntimeSettingsStore(File(context.filesDir, "edge"))
}
