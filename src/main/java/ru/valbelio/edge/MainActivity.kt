/*
 * Hosts the kiosk in one full-screen activity that switches between a startup screen, an embedded
 * POS browser and a native operator screen. The operator screen lists runtime component statuses
 * and device diagnostics. onCreate starts EdgeRuntimeController, and while the activity is started
 * a handler polls its status every 500 ms, rebuilding the status rows and opening the browser when
 * BrowserStartupGate allows. Browser reports arrive through onBrowserStateChanged, and
 * browserState, browserPresentationReady and operatorSurfaceVisible feed HostSurfacePolicy, which
 * picks the visible surface. Settings changes tear the browser down and restart the runtime, and
 * immersive mode is reapplied on focus and, below Android 11, after the bars appear.
 */
package ru.valbelio.edge

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.File
import ru.valbelio.edge.platform.browser.BrowserFailureMapping
import ru.valbelio.edge.platform.browser.BrowserStartupGate
import ru.valbelio.edge.platform.browser.BrowserState
import ru.valbelio.edge.platform.browser.BrowserSurfaceSnapshot
import ru.valbelio.edge.platform.browser.HostSurface
import ru.valbelio.edge.platform.browser.HostSurfacePolicy
import ru.valbelio.edge.platform.browser.PosBrowserSurface
import ru.valbelio.edge.platform.browser.PosUiBrowserOrigin
import ru.valbelio.edge.platform.browser.WebViewCompatibility
import ru.valbelio.edge.platform.browser.createPosBrowserSurface
import ru.valbelio.edge.platform.diagnostics.DeviceDiagnostics
import ru.valbelio.edge.platform.diagnostics.DeviceDiagnosticsCollector
import ru.valbelio.edge.platform.diagnostics.DiagnosticsFormatter
import ru.valbelio.edge.platform.logging.HostLog
import ru.valbelio.edge.platform.operator.OperatorDialogs
import ru.valbelio.edge.runtime.EdgeRuntimeController
import ru.valbelio.edge.runtime.EdgeRuntimeStatus

class MainActivity : AppCompatActivity() {
    private lateinit var statusList: LinearLayout
    private lateinit var diagnosticList: LinearLayout
    private lateinit var startupSurface: View
    private lateinit var nativeStatusSurface: ScrollView
    private lateinit var posBrowserContainer: FrameLayout
    private lateinit var openPosButton: Button
    private lateinit var showSettingsButton: Button
    private lateinit var showLogsButton: Button
    private lateinit var backToPosButton: ImageButton
    private var browser: PosBrowserSurface? = null
    /**
     * Last state reported for the browser surface; it starts as Starting and is set back to
     * Starting whenever the surface is discarded.
     */
    private var browserState: BrowserState = BrowserState.Starting
    /**
     * Set to true only by revealBrowser, so a Ready browser stays behind the startup surface until
     * the reveal delay elapses; it is cleared on Starting, on Failed and on every teardown.
     */
    private var browserPresentationReady = false
    /**
     * True while the operator screen covers the browser; returnToPos and both teardown paths clear
     * it.
     */
    private var operatorSurfaceVisible = false
    private val browserStartupGate = BrowserStartupGate()
    /**
     * All timed work (polling, reveal, immersive restore) goes through this main-looper handler,
     * so callbacks touch views on the UI thread and can be cancelled by reference.
     */
    private val statusHandler = Handler(Looper.getMainLooper())
    private val restoreImmersiveMode = Runnable {
        enterImmersiveMode()
    }
    /**
     * Runs BROWSER_REVEAL_DELAY_MILLIS after Ready, and the state check drops the reveal if the
     * browser left Ready in the meantime. Example: Ready at 0 ms schedules a reveal at 1750 ms,
     * and a Failed report at 1000 ms removes it first.
     */
    private val revealBrowser = Runnable {
        if (browserState == BrowserState.Ready) {
            browserPresentationReady = true
            renderHostSurface()
        }
    }
    /**
     * Renders statuses, asks the gate whether the current runtime state calls for opening the
     * browser, then reschedules itself. A single post in onStart therefore keeps a 500 ms loop
     * running until onStop removes it.
     */
    private val refreshStatus = object : Runnable {
        override fun run() {
            val status = EdgeRuntimeController.status()
            renderStatuses(status)
            if (browserStartupGate.shouldOpen(status.state)) {
                openBrowserSafely()
            }
            statusHandler.postDelayed(this, STATUS_REFRESH_MILLIS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_FULLSCREEN applies on every version; the immersive calls below also hide the
        // navigation bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The kiosk owns the full Activity surface; system bars are revealed only by explicit swipe.
            WindowCompat.setDecorFitsSystemWindows(window, false)
        }
        setContentView(R.layout.activity_main)
        installImmersiveModeGuard()
        enterImmersiveMode()
        statusList = findViewById(R.id.status_list)
        diagnosticList = findViewById(R.id.diagnostic_list)
        startupSurface = findViewById(R.id.startup_surface)
        nativeStatusSurface = findViewById(R.id.native_status_surface)
        posBrowserContainer = findViewById(R.id.pos_browser_container)
        openPosButton = findViewById(R.id.open_pos_button)
        showSettingsButton = findViewById(R.id.show_settings_button)
        showLogsButton = findViewById(R.id.show_logs_button)
        backToPosButton = findViewById(R.id.back_to_pos_button)
        // HostLog is initialized before the runtime starts and before the first HostLog.info call
        // at the end of onCreate.
        HostLog.initialize(applicationContext)
        openPosButton.setOnClickListener { restartBrowser() }
        showSettingsButton.setOnClickListener { showOperatorSettings() }
        showLogsButton.setOnClickListener {
            OperatorDialogs.showLogs(
                this,
                File(filesDir, "edge"),
            )
        }
        backToPosButton.setOnClickListener { returnToPos() }
        // Back is handled in priority order: leave the operator screen for a Ready browser, then
        // step back in browser history, then open the operator screen. Otherwise the task goes to
        // the background instead of the activity finishing.
        onBackPressedDispatcher.addCallback(this) {
            when {
                nativeStatusSurface.visibility == View.VISIBLE && browserState == BrowserState.Ready -> {
                    returnToPos()
                }
                browser?.canGoBack() == true -> browser?.goBack()
                browserState == BrowserState.Ready -> showOperatorSurface()
                else -> moveTaskToBack(true)
            }
        }

        // Diagnostics are collected and rendered only here, so the operator screen never refreshes
        // them.
        val diagnostics = DeviceDiagnosticsCollector(this).collect()
        renderHostSurface()
        // The runtime starts before the first status render, so the rows reflect its state at once
        // instead of waiting for the first poll in onStart.
        EdgeRuntimeController.start(applicationContext, BuildConfig.LEGACY_TRUST_AUGMENTATION)
        renderStatuses(EdgeRuntimeController.status())
        renderDiagnostics(diagnostics)
        HostLog.info(androidSdk = diagnostics.sdkInt, appVersion = BuildConfig.VERSION_NAME)
    }

    /**
     * From Android 11 the insets controller hides the bars and lets a swipe show them only
     * transiently; earlier versions use the deprecated flags, where IMMERSIVE_STICKY keeps swiped
     * bars temporary.
     */
    private fun enterImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    /**
     * Needed only below Android 11. When the fullscreen flag drops, any pending restore is
     * replaced by one 80 ms later, so a burst of visibility changes yields a single return to
     * immersive mode.
     */
    private fun installImmersiveModeGuard() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return
        }
        @Suppress("DEPRECATION")
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                statusHandler.removeCallbacks(restoreImmersiveMode)
                statusHandler.postDelayed(
                    restoreImmersiveMode,
                    IMMERSIVE_RESTORE_DELAY_MILLIS,
                )
            }
        }
    }

    /**
     * Immersive mode is reapplied whenever the window regains focus, for example after an operator
     * dialog closes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) enterImmersiveMode()
    }

    /**
     * Polling runs only between onStart and onStop; posting without a delay gives an immediate
     * first refresh.
     */
    override fun onStart() {
        super.onStart()
        statusHandler.post(refreshStatus)
    }

    override fun onStop() {
        statusHandler.removeCallbacks(refreshStatus)
        super.onStop()
    }

    /**
     * Rebuilds the status list from scratch on every call, and the 500 ms poll makes calls
     * frequent; removeAllViews keeps rows from piling up. The back-to-POS button shows only when a
     * Ready browser is covered by the operator screen.
     */
    private fun renderStatuses(status: EdgeRuntimeStatus) {
        backToPosButton.visibility = if (
            browserState == BrowserState.Ready &&
            operatorSurfaceVisible
        ) {
            View.VISIBLE
        } else {
            View.GONE
        }
        statusList.removeAllViews()
        addStatus(
            labelRes = R.string.component_android_host,
            value = getString(R.string.status_ready),
            ready = true,
        )
        // The edge, SQLite and HTTP rows share one errorCode, so every failed component among them
        // shows the same code.
        addStatus(
            labelRes = R.string.component_edge_core,
            value = statusText(status.edge, status.errorCode),
            ready = status.edge == "ready",
        )
        addStatus(
            labelRes = R.string.component_sqlite,
            value = statusText(status.sqlite, status.errorCode),
            ready = status.sqlite == "ready",
        )
        addStatus(
            labelRes = R.string.component_local_http,
            value = statusText(status.http, status.errorCode),
            ready = status.http == "ready",
        )
        addStatus(
            labelRes = R.string.component_pos_ui,
            value = browserStatusText(),
            ready = browserState == BrowserState.Ready,
        )
        addStatus(
            labelRes = R.string.component_hardware,
            value = getString(R.string.status_out_of_scope_a3),
            ready = false,
        )
    }

    /**
     * refreshStatus is already removed in onStop. Here the remaining delayed callbacks and the
     * pre-Android 11 visibility listener are dropped before the browser closes, so none of them
     * runs against a destroyed activity.
     */
    override fun onDestroy() {
        statusHandler.removeCallbacks(revealBrowser)
        statusHandler.removeCallbacks(restoreImmersiveMode)
        @Suppress("DEPRECATION")
        window.decorView.setOnSystemUiVisibilityChangeListener(null)
        browser?.close()
        super.onDestroy()
    }

    /**
     * Creates the browser surface lazily and returns the existing one on later calls; callers that
     * need a fresh surface set the field to null first.
     */
    private fun initializeBrowser(): PosBrowserSurface {
        val current = browser
        if (current != null) return current
        val result = createPosBrowserSurface(
            this,
            posBrowserContainer,
            ::onBrowserStateChanged,
        )
        browser = result
        return result
    }

    /**
     * Discards the current surface, shows the startup screen and opens a new surface at once.
     * Close failures are ignored so a broken surface cannot block the restart. The startup gate is
     * not reset here.
     */
    private fun restartBrowser() {
        operatorSurfaceVisible = false
        runCatching { browser?.close() }
        posBrowserContainer.removeAllViews()
        browser = null
        browserState = BrowserState.Starting
        browserPresentationReady = false
        statusHandler.removeCallbacks(revealBrowser)
        renderHostSurface()
        openBrowserSafely()
    }

    /**
     * If the current settings cannot be read, only a toast appears and no dialog opens. The dialog
     * callback returns true after a successful save and restart, and false after any failure in
     * that chain.
     */
    private fun showOperatorSettings() {
        val current = runCatching {
            EdgeRuntimeController.currentSettings(applicationContext)
        }.getOrElse {
            Toast.makeText(this, R.string.settings_save_failed, Toast.LENGTH_LONG).show()
            return
        }
        OperatorDialogs.showSettings(this, current) { settings ->
            runCatching {
                EdgeRuntimeController.saveSettings(applicationContext, settings)
                // The browser is torn down before the runtime restarts and is not reopened here;
                // refreshStatus opens it again once the reset gate allows.
                prepareBrowserForRuntimeRestart()
                EdgeRuntimeController.restart(applicationContext)
                HostLog.settings(result = "success", errorCode = "")
                Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_LONG).show()
            }.onFailure {
                HostLog.settings(result = "failed", errorCode = "EDGE_ANDROID_SETTINGS_SAVE_FAILED")
                Toast.makeText(this, R.string.settings_save_failed, Toast.LENGTH_LONG).show()
                return@showSettings false
            }
            true
        }
    }

    /**
     * Same teardown as restartBrowser, plus a gate reset and a status render, but it opens no new
     * surface.
     */
    private fun prepareBrowserForRuntimeRestart() {
        operatorSurfaceVisible = false
        runCatching { browser?.close() }
        posBrowserContainer.removeAllViews()
        browser = null
        browserState = BrowserState.Starting
        browserPresentationReady = false
        statusHandler.removeCallbacks(revealBrowser)
        browserStartupGate.reset()
        renderHostSurface()
        renderStatuses(EdgeRuntimeController.status())
    }

    /**
     * The POS origin comes from the runtime's UI bundle id. Any exception from that, from surface
     * creation or from loading becomes a browser state through BrowserFailureMapping and goes
     * through onBrowserStateChanged like a real report.
     */
    private fun openBrowserSafely() {
        runCatching {
            val posOrigin = PosUiBrowserOrigin.forBundle(
                bundleId = EdgeRuntimeController.posUiBundleId(),
            )
            initializeBrowser().openLocalPos(Uri.parse(posOrigin))
        }.onFailure {
            onBrowserStateChanged(BrowserFailureMapping.initializationFailure())
        }
    }

    /**
     * Browser callbacks can arrive off the main thread, so every state update and render runs
     * inside runOnUiThread. Ready does not show the browser directly but restarts the reveal
     * timer. Failed brings back the open-POS button so the operator can retry.
     */
    private fun onBrowserStateChanged(state: BrowserState) {
        runOnUiThread {
            browserState = state
            when (state) {
                BrowserState.Starting -> {
                    browserPresentationReady = false
                    statusHandler.removeCallbacks(revealBrowser)
                }
                BrowserState.Ready -> {
                    HostLog.browser(action = "ready", result = "success", errorCode = "")
                    statusHandler.removeCallbacks(revealBrowser)
                    statusHandler.postDelayed(revealBrowser, BROWSER_REVEAL_DELAY_MILLIS)
                }
                is BrowserState.Failed -> {
                    browserPresentationReady = false
                    statusHandler.removeCallbacks(revealBrowser)
                    HostLog.browser(action = "load", result = "failed", errorCode = state.errorCode)
                    openPosButton.visibility = View.VISIBLE
                }
            }
            renderHostSurface()
            renderStatuses(EdgeRuntimeController.status())
        }
    }

    /**
     * The WebView-too-old error gets its own message; every other failure shows its code.
     */
    private fun browserStatusText(): String {
        return when (val state = browserState) {
            BrowserState.Starting -> getString(R.string.status_starting)
            BrowserState.Ready -> getString(R.string.status_ready)
            is BrowserState.Failed -> if (
                state.errorCode == WebViewCompatibility.TOO_OLD_ERROR_CODE
            ) {
                getString(R.string.status_webview_too_old, WebViewCompatibility.MIN_CHROME_MAJOR)
            } else {
                getString(R.string.status_failed, state.errorCode)
            }
        }
    }

    /**
     * HostSurfacePolicy chooses exactly one of three surfaces, and this method only applies
     * visibility. The open-POS button is hidden when the POS surface appears and otherwise left as
     * a failure set it.
     */
    private fun renderHostSurface() {
        when (
            HostSurfacePolicy.resolve(
                browserState,
                operatorSurfaceVisible,
                browserPresentationReady,
            )
        ) {
            HostSurface.STARTUP -> {
                startupSurface.visibility = View.VISIBLE
                nativeStatusSurface.visibility = View.GONE
                posBrowserContainer.visibility = View.GONE
            }
            HostSurface.POS -> {
                startupSurface.visibility = View.GONE
                nativeStatusSurface.visibility = View.GONE
                posBrowserContainer.visibility = View.VISIBLE
                openPosButton.visibility = View.GONE
            }
            HostSurface.OPERATOR -> {
                startupSurface.visibility = View.GONE
                nativeStatusSurface.visibility = View.VISIBLE
                posBrowserContainer.visibility = View.GONE
            }
        }
    }

    /**
     * Covers the browser without closing it, so returning keeps the loaded page.
     */
    private fun showOperatorSurface() {
        operatorSurfaceVisible = true
        renderHostSurface()
        renderStatuses(EdgeRuntimeController.status())
    }

    /**
     * Ignored unless the browser is Ready, so the operator flag is cleared only when a Ready
     * browser can take over the screen.
     */
    private fun returnToPos() {
        if (browserState != BrowserState.Ready) {
            return
        }
        operatorSurfaceVisible = false
        renderHostSurface()
        renderStatuses(EdgeRuntimeController.status())
    }

    /**
     * Test hooks expose the current surface's diagnostics snapshot and a reload; both return null
     * when no surface exists.
     */
    fun browserSnapshotForTest(): BrowserSurfaceSnapshot? = browser?.diagnosticsSnapshot()

    fun reloadBrowserForTest(): Unit? = browser?.reload()

    private companion object {
        // These are the poll period, the delay before immersive mode returns after the bars appear
        // below Android 11, and the delay between a Ready report and showing the browser.
        const val STATUS_REFRESH_MILLIS: Long = 500
        const val IMMERSIVE_RESTORE_DELAY_MILLIS: Long = 80
        const val BROWSER_REVEAL_DELAY_MILLIS: Long = 1_750
    }

    /**
     * Maps runtime state strings to labels, and unknown strings get a generic label. Example:
     * state "failed" with an empty errorCode shows EDGE_START_FAILED as the code.
     */
    private fun statusText(state: String, errorCode: String): String {
        return when (state) {
            "stopped" -> getString(R.string.status_stopped)
            "failed" -> getString(
                R.string.status_failed,
                errorCode.ifEmpty { "EDGE_START_FAILED" },
            )
            "ready" -> getString(R.string.status_ready)
            "starting" -> getString(R.string.status_starting)
            "stopping" -> getString(R.string.status_stopping)
            else -> getString(R.string.status_unknown)
        }
    }

    /**
     * Fills the diagnostics list in a fixed order; byte counts, device name, ABIs and resolution
     * go through DiagnosticsFormatter.
     */
    private fun renderDiagnostics(value: DeviceDiagnostics) {
        addDiagnostic(
            R.string.diagnostic_android,
            getString(R.string.diagnostic_android_value, value.androidVersion, value.sdkInt),
        )
        addDiagnostic(
            R.string.diagnostic_device,
            DiagnosticsFormatter.formatDevice(value.manufacturer, value.model),
        )
        addDiagnostic(R.string.diagnostic_primary_abi, value.primaryAbi)
        addDiagnostic(
            R.string.diagnostic_supported_abis,
            DiagnosticsFormatter.formatAbis(value.supportedAbis),
        )
        addDiagnostic(
            R.string.diagnostic_processors,
            value.availableProcessors.toString(),
        )
        addDiagnostic(
            R.string.diagnostic_memory,
            getString(
                R.string.diagnostic_memory_value,
                DiagnosticsFormatter.formatBytes(value.totalRamBytes),
                DiagnosticsFormatter.formatBytes(value.availableRamBytes),
            ),
        )
        addDiagnostic(
            R.string.diagnostic_storage,
            getString(
                R.string.diagnostic_storage_value,
                DiagnosticsFormatter.formatBytes(value.storageTotalBytes),
                DiagnosticsFormatter.formatBytes(value.storageFreeBytes),
            ),
        )
        addDiagnostic(
            R.string.diagnostic_displays,
            value.displayCount.toString(),
        )
        addDiagnostic(
            R.string.diagnostic_primary_display,
            DiagnosticsFormatter.formatResolution(
                value.primaryDisplayWidth,
                value.primaryDisplayHeight,
            ),
        )
        addDiagnostic(R.string.diagnostic_app_version, value.appVersion)
        addDiagnostic(R.string.diagnostic_build_type, value.buildType)
    }

    /**
     * Inflates with attachToRoot false so layout params come from the parent, then adds the row
     * explicitly; ready chooses both the text colour and the background.
     */
    private fun addStatus(labelRes: Int, value: String, ready: Boolean) {
        val row = LayoutInflater.from(this).inflate(R.layout.item_status, statusList, false)
        row.findViewById<TextView>(R.id.status_label).setText(labelRes)
        row.findViewById<TextView>(R.id.status_value).apply {
            text = value
            setTextColor(
                ContextCompat.getColor(
                    context,
                    if (ready) R.color.status_ready else R.color.status_pending,
                ),
            )
            setBackgroundResource(
                if (ready) R.drawable.bg_status_ready else R.drawable.bg_status_pending,
            )
        }
        statusList.addView(row)
    }

    /**
     * Uses the same inflate-then-add pattern as addStatus, without ready styling.
     */
    private fun addDiagnostic(labelRes: Int, value: String) {
        val row = LayoutInflater.from(this).inflate(
            R.layout.item_diagnostic,
            diagnosticList,
            false,
        )
        row.findViewById<TextView>(R.id.diagnostic_label).setText(labelRes)
        row.findViewById<TextView>(R.id.diagnostic_value).text = value
        diagnosticList.addView(row)
    }
}
