/*
 * Robolectric tests of EdgeRuntimeController without an activity: the runtime comes up and serves
 * the bundled POS UI, a restart keeps the start flags and reruns no migration, and a settings
 * failure leaves a failed status.
 */
package ru.valbelio.edge.runtime

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.valbelio.edge.Kiosk
import ru.valbelio.edge.platform.browser.PosUiBrowserOrigin

@RunWith(RobolectricTestRunner::class)
class EdgeRuntimeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val edgeRoot = File(app.filesDir, "edge")

    @After
    fun stopRuntime() = Kiosk.stopRuntime()

    @Test
    fun runtimeBecomesReadyAndServesTheBundledPosUi() {
        EdgeRuntimeController.start(app)
        Kiosk.awaitRuntime("ready")

        // The served page must equal the bundled index.html byte for byte.
        val page = URL(PosUiBrowserOrigin.forBundle(EdgeRuntimeController.posUiBundleId())).readText()

        assertEquals(app.assets.open("edge-pos-ui/index.html").reader().readText(), page)
        assertEquals(EdgeRuntimeStatus("ready", "ready", "ready", "ready", ""), EdgeRuntimeController.status())
    }

    @Test
    fun restartKeepsTheLegacyTrustFlagAndAppliesEachMigrationOnce() {
        File(edgeRoot, "migrations/0.1.0").mkdirs()
        File(edgeRoot, "migrations/0.1.0/0002_seed.sql").writeText("INSERT INTO terminal (name) VALUES ('Till 1');")
        // Started once with the flag; restart takes no flag, so it must keep it.
        EdgeRuntimeController.start(app, legacyTrustAugmentation = true)
        Kiosk.awaitRuntime("ready")

        EdgeRuntimeController.restart(app)
        val runtimeLog = File(edgeRoot, "logs/edge-runtime.log")
        // Two edge.start records split the log into three parts, so the restarted runtime has
        // begun.
        Kiosk.idleUntil { runtimeLog.readText().split("edge.start").size == 3 }
        Kiosk.awaitRuntime("ready")

        val starts = runtimeLog.readLines().filter { "edge.start" in it }
        assertEquals(listOf(true, true), starts.map { "\"legacy_trust_augmentation\":\"true\"" in it })

        val database = SQLiteDatabase.openDatabase(File(edgeRoot, "edge.db").path, null, SQLiteDatabase.OPEN_READONLY)
        // One row: the seed migration is recorded in schema_migrations and skipped on restart.
        database.use { assertEquals(1L, DatabaseUtils.longForQuery(it, "SELECT COUNT(*) FROM terminal", null)) }
    }

    @Test
    fun bridgeFailureSticksInStatus() {
        File(edgeRoot, "config").mkdirs()
        // "maybe" is not a boolean, so loading settings throws before the runtime starts.
        File(edgeRoot, "config/android-operator.properties").writeText("print_worker_enabled=maybe\n")

        EdgeRuntimeController.start(app)
        Kiosk.awaitRuntime("failed")

        // SQLite and HTTP stay "unknown" because the failure comes before the runtime runs.
        assertEquals(
            EdgeRuntimeStatus("failed", "failed", "unknown", "unknown", "EDGE_ANDROID_BRIDGE_FAILED"),
            EdgeRuntimeController.status(),
        )
    }
}
