/*
 * Tests the operator settings: normalize trims and canonicalizes or throws with an error code as
 * the message, and the store saves and loads a properties file with defaults.
 */
package ru.valbelio.edge.runtime

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class AndroidRuntimeSettingsTest {
    /**
     * Valid once trimmed: spaces, a trailing slash, a lowercase level and an empty cloud sync URL.
     */
    private val valid = AndroidRuntimeSettings(" https://licensing.example/ ", "", "info", " Till 1 ", true)

    /**
     * The exception message carries the error code.
     */
    private fun invalidCode(settings: AndroidRuntimeSettings): String? =
        assertThrows(IllegalArgumentException::class.java) { AndroidRuntimeSettingsValidator.normalize(settings) }.message

    @Test
    fun normalizeTrimsAndCanonicalizes() {
        assertEquals(
            AndroidRuntimeSettings("https://licensing.example", "", "INFO", "Till 1", true),
            AndroidRuntimeSettingsValidator.normalize(valid),
        )
    }

    @Test
    fun normalizeRejectsBadUrlsLevelsAndNames() {
        // Rejected: empty, non-http scheme, a user part, a query and no scheme.
        for (url in listOf("", "ftp://licensing.example", "https://user@licensing.example", "https://licensing.example?x=1", "licensing.example")) {
            assertEquals(url, "EDGE_ANDROID_SETTINGS_URL_INVALID", invalidCode(valid.copy(licenseServerUrl = url)))
        }
        assertEquals("EDGE_ANDROID_SETTINGS_URL_INVALID", invalidCode(valid.copy(cloudSyncUrl = "https://sync.example#top")))
        assertEquals("EDGE_ANDROID_SETTINGS_LOG_LEVEL_INVALID", invalidCode(valid.copy(logLevel = "VERBOSE")))
        // Blank, 129 characters and a line break are each rejected.
        for (name in listOf(" ", "x".repeat(129), "Till\n1")) {
            assertEquals("EDGE_ANDROID_SETTINGS_TERMINAL_NAME_INVALID", invalidCode(valid.copy(terminalName = name)))
        }
    }

    @Test
    fun storeSavesAndLoadsWithDefaultsAndStrictBooleans() {
        val dataRoot = Files.createTempDirectory("edge").toFile()
        val store = AndroidRuntimeSettingsStore(dataRoot)
        // With no file, defaults apply and the URL passed in is used, trimmed of its trailing
        // slash.
        assertEquals(
            AndroidRuntimeSettings("https://licensing.example", "", "INFO", "Valbelio Edge Android", false),
            store.load("https://licensing.example/"),
        )

        store.save(valid)
        // Saved values win over the URL passed to load.
        assertEquals(AndroidRuntimeSettingsValidator.normalize(valid), store.load("https://other.example"))

        val file = File(dataRoot, "config/android-operator.properties")
        // Booleans are trimmed and case-insensitive, but "yes" fails the load.
        file.writeText("print_worker_enabled= TRUE \n")
        assertEquals(true, store.load("https://licensing.example").printWorkerEnabled)
        file.writeText("print_worker_enabled=yes\n")
        assertThrows(IllegalStateException::class.java) { store.load("https://licensing.example") }
    }
}
