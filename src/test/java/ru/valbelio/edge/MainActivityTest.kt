/*
 * Robolectric tests that drive MainActivity through the Kiosk helpers and check which surface is
 * visible, the status and diagnostic rows, the operator dialogs and the WebView client hooks. Most
 * tests launch the activity, wait until EdgeRuntimeController reports a runtime state, then idle
 * the main looper so the screen catches up. The runtime outlives an activity, so each test ends by
 * stopping it and waiting until a new start may be submitted. openPos plays the WebView's part by
 * hand: it fires page started and finished, fetches the served page and answers the mount check
 * from that page's markup.
 */
package ru.valbelio.edge

import android.app.ActivityManager
import android.app.AlertDialog
import android.net.Uri
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebSettings
import ru.valbelio.edge.runtime.EdgeRuntimeController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Tests expect the app to keep its logs, config and migrations under filesDir/edge, and some
     * write files here before launch to steer the runtime.
     */
    private val edgeRoot = File(app.filesDir, "edge")

    /**
     * Waits until the start flag clears, so the next test's launch can submit a fresh start.
     */
    @After
    fun stopRuntime() = Kiosk.stopRuntime()

    private fun launchReady(): MainActivity = Kiosk.launch().get().also {
        Kiosk.awaitRuntime("ready")
        // Gives the main looper 500 ms after "ready" so the status rows and surface reflect it
        // before any assertion.
        Kiosk.idle(500)
    }

    /**
     * The WebView is expected as the container's first child; the cast fails when the container is
     * empty, as after the renderer is gone.
     */
    private fun webView(activity: MainActivity) =
        activity.findViewById<FrameLayout>(R.id.pos_browser_container).getChildAt(0) as WebView

    /** Presses an operator button and returns the dialog it opens with the view inside its ScrollView. */
    private fun openDialog(buttonId: Int): Pair<AlertDialog, View> {
        launchReady().findViewById<View>(buttonId).performClick()
        Kiosk.idle(100)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog's view is a ScrollView with one child: a LinearLayout of fields for settings,
        // a TextView for logs.
        return dialog to (shadowOf(dialog).view as ScrollView).getChildAt(0)
    }

    /**
     * A main-frame GET with no headers, enough for shouldOverrideUrlLoading and
     * shouldInterceptRequest.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** With a current Chrome WebView, the page loads and its #root check is answered from the page served. */
    private fun openPos(): MainActivity {
        // Chrome 126 passes the version check, which needs Chrome 111 or newer; without this line
        // the default agent sends the kiosk to the operator screen, as the too-old WebView test
        // expects.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15) Chrome/126.0.0.0 Mobile")
        val activity = launchReady()
        val webView = webView(activity)
        val url = shadowOf(webView).lastLoadedUrl
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, url, null)
        client.onPageFinished(webView, url)
        // Fetched from the runtime's local server, so the runtime must already be ready.
        val page = URL(url).readText()
        // Matches when the root element's tag is followed by whitespace and an opening child tag:
        // '<div id="root"><p>' matches, while '<div id="root"></div>' does not, because '/' is not
        // a word character.
        val mounted = Regex("""id="root"[^>]*>\s*<\w""").containsMatchIn(page)
        // Answers the pending evaluateJavascript call with "true" or "false"; false is expected to
        // map to POS_UI_REACT_NOT_MOUNTED.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(mounted.toString())
        return activity
    }

    @Test
    fun startShowsStartupSurfaceStatusRowsDiagnosticsAndLogsBootstrap() {
        // Only create() and no wait for the runtime, so this checks the screen right after
        // onCreate.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()

        assertEquals("startup", Kiosk.visibleSurface(activity))
        assertEquals(
            listOf("Android host", "Edge core", "SQLite", "Local HTTP", "POS UI", "Hardware"),
            Kiosk.rows(activity, R.id.status_list).map { it.substringBefore(':') },
        )
        assertEquals(11, Kiosk.rows(activity, R.id.diagnostic_list).size)
        // The bootstrap record is expected in the host log as early as onCreate.
        assertTrue(File(edgeRoot, "logs/android-host.log").readText().contains("\"operation\":\"host.bootstrap\""))
    }

    @Test
    fun failedRuntimeShowsItsErrorCodeOnTheRuntimeRows() {
        File(edgeRoot, "migrations/0.1.0").mkdirs()
        // Invalid SQL makes the migration step fail; fail() then marks SQLite, HTTP (not ready
        // yet) and the edge core as failed with one code, so all three rows show it.
        File(edgeRoot, "migrations/0.1.0/0002_broken.sql").writeText("NOT SQL;")
        val activity = Kiosk.launch().get()
        Kiosk.awaitRuntime("failed")
        Kiosk.idle(500)

        val rows = Kiosk.rows(activity, R.id.status_list)
        for (component in listOf("Edge core", "SQLite", "Local HTTP")) {
            assertTrue(rows.toString(), "$component: Failed: EDGE_SQLITE_MIGRATION_FAILED" in rows)
        }
    }

    @Test
    fun posSurfaceShowsOnlyAfterTheRevealDelay() {
        val activity = openPos()
        // 1 700 ms after the mount check the startup surface still shows and at 1 800 ms POS does,
        // so the reveal delay falls between the two.
        Kiosk.idle(1_700)
        assertEquals("startup", Kiosk.visibleSurface(activity))
        Kiosk.idle(100)
        assertEquals("POS", Kiosk.visibleSurface(activity))
        assertTrue("POS UI: Ready" in Kiosk.rows(activity, R.id.status_list))
    }

    @Test
    fun tooOldWebViewShowsOperatorScreenAndOpenPosRetriesWithFreshSurface() {
        // No user agent is set here, so the default WebView agent is expected to be too old.
        val activity = launchReady()
        assertEquals("operator", Kiosk.visibleSurface(activity))
        assertTrue(
            "POS UI: WebView is too old: Chrome 111 or newer is needed" in Kiosk.rows(activity, R.id.status_list),
        )
        val openPos = activity.findViewById<View>(R.id.open_pos_button)
        assertEquals(View.VISIBLE, openPos.visibility)
        val first = webView(activity)

        openPos.performClick()

        assertNotSame(first, webView(activity))
        // Open POS must build a new WebView and destroy the old one rather than reuse it.
        assertTrue(shadowOf(first).wasDestroyCalled())
    }

    @Test
    fun rendererGoneDropsTheDeadWebViewAndOpenPosRetries() {
        val activity = openPos()
        val dead = webView(activity)
        val gone = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }

        // Returning true tells Android the app handled the dead renderer; returning false would
        // let the app process be killed.
        assertTrue(shadowOf(dead).webViewClient.onRenderProcessGone(dead, gone))
        Kiosk.idle(100)

        assertTrue("POS UI: Failed: POS_UI_RENDERER_GONE" in Kiosk.rows(activity, R.id.status_list))
        assertEquals(0, activity.findViewById<FrameLayout>(R.id.pos_browser_container).childCount)
        assertTrue(shadowOf(dead).wasDestroyCalled())
        assertEquals(false, activity.browserSnapshotForTest()!!.sessionOpen)
        activity.reloadBrowserForTest()
        // The reload hook must not touch the destroyed WebView, so its reload count stays zero.
        assertEquals(0, shadowOf(dead).reloadInvocations)
        activity.findViewById<View>(R.id.open_pos_button).performClick()
        assertNotSame(dead, webView(activity))
    }

    @Test
    fun backLeavesPosForOperatorScreenAndBackToPosReturns() {
        val activity = openPos()
        // 2 000 ms is past the reveal delay, so POS is visible before back is pressed.
        Kiosk.idle(2_000)

        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("operator", Kiosk.visibleSurface(activity))
        val backToPos = activity.findViewById<View>(R.id.back_to_pos_button)
        assertEquals(View.VISIBLE, backToPos.visibility)

        backToPos.performClick()
        assertEquals("POS", Kiosk.visibleSurface(activity))
    }

    @Test
    fun diagnosticsShowWhatTheDeviceReports() {
        // Spaces around the manufacturer are expected to be trimmed, giving "Acme Till 7".
        ShadowBuild.setManufacturer(" Acme ")
        ShadowBuild.setModel("Till 7")
        val memory = ActivityManager.MemoryInfo().apply {
            totalMem = 2L * 1024 * 1024 * 1024
            // 2 GiB total and 1 536 MiB, which formats as 1.5 GiB available.
            availMem = 1536L * 1024 * 1024
        }
        // Set before launch so the diagnostics read these values when the activity builds its
        // rows.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)

        val rows = Kiosk.rows(Kiosk.launch().get(), R.id.diagnostic_list)

        assertTrue(rows.toString(), "Device: Acme Till 7" in rows)
        assertTrue(rows.toString(), "Memory: 2.0 GiB total, 1.5 GiB available" in rows)
    }

    @Test
    fun settingsSaveRestartsRuntimeAndInvalidInputKeepsDialog() {
        val (dialog, content) = openDialog(R.id.show_settings_button)
        // The terminal name field is expected as the second child of the settings layout.
        val terminalName = (content as LinearLayout).getChildAt(1) as EditText

        // A blank name is invalid, so saving shows a toast and the dialog must stay open.
        terminalName.setText(" ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Settings are invalid", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        terminalName.setText("Till 7")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast())
        assertTrue(File(edgeRoot, "config/android-operator.properties").readText().contains("terminal_name=Till 7"))
        val runtimeLog = File(edgeRoot, "logs/edge-runtime.log")
        // The restarted runtime logs the new terminal name in its edge.start record, which proves
        // the save reached the runtime and not just the file.
        Kiosk.idleUntil { runtimeLog.readText().contains("\"terminal_name\":\"Till 7\"") }
        Kiosk.awaitRuntime("ready")
    }

    @Test
    fun logsDialogShowsHostLogAndRefreshReadsAgain() {
        val (dialog, content) = openDialog(R.id.show_logs_button)
        val text = content as TextView
        assertTrue(text.text.contains("host.bootstrap"))

        // Written after the dialog opened, so it appears only if the positive button reads the
        // logs again.
        File(edgeRoot, "logs/android-host.log").appendText("written after opening\n")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(text.text.contains("written after opening"))
    }

    @Test
    fun browserClientCancelsForeignNavigationAndForbidsForeignSubresources() {
        val webView = webView(launchReady())
        val client = shadowOf(webView).webViewClient

        // true cancels the foreign navigation; false lets the WebView load the local POS origin.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/")))
        assertEquals(false, client.shouldOverrideUrlLoading(webView, request("http://127.0.0.1:6354/sale")))
        // A foreign subresource gets a 403 response, while null for the local one lets the WebView
        // load it normally.
        assertEquals(403, client.shouldInterceptRequest(webView, request("https://cdn.example/app.js"))?.statusCode)
        assertNull(client.shouldInterceptRequest(webView, request("http://127.0.0.1:6354/app.js")))
    }

    @Test
    fun browserHooksReportSnapshotAndReload() {
        // Before any POS page exists, the reload hook returns null.
        assertNull(Robolectric.buildActivity(MainActivity::class.java).create().get().reloadBrowserForTest())
        // The create() above may have started the runtime; stopping it and waiting lets openPos
        // launch cleanly.
        Kiosk.stopRuntime()
        val activity = openPos()

        val snapshot = activity.browserSnapshotForTest()!!
        assertEquals(
            "http://127.0.0.1:6354/?ui_bundle=${EdgeRuntimeController.posUiBundleId()}",
            snapshot.currentUri,
        )
        // One openPos means one load and one content generation.
        assertEquals(1, snapshot.loadGeneration)
        assertEquals(1, snapshot.contentGeneration)
        activity.reloadBrowserForTest()
        // The reload hook reloads the current WebView exactly once.
        assertEquals(1, shadowOf(webView(activity)).reloadInvocations)
    }
}
