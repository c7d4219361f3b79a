/*
 * Validates settings and puts them in canonical form before the runtime uses them. URLs are
 * trimmed and lose trailing slashes, the log level is upper-cased, and the terminal name is
 * trimmed. Any violation throws IllegalArgumentException with a fixed code. normalize builds a new
 * settings object from the cleaned values and passes printWorkerEnabled through unchanged.
 */
package ru.valbelio.edge.runtime

import java.net.URI
import java.util.Locale

internal object AndroidRuntimeSettingsValidator {
    /**
     * Accepted levels are checked after upper-casing, so an input of " debug " is stored as
     * "DEBUG".
     */
    private val logLevels = setOf("TRACE", "DEBUG", "INFO", "WARN", "ERROR")

    fun normalize(settings: AndroidRuntimeSettings): AndroidRuntimeSettings {
        val licensingUrl = normalizeHttpUrl(settings.licenseServerUrl, required = true)
        val cloudSyncUrl = normalizeHttpUrl(settings.cloudSyncUrl, required = false)
        val logLevel = settings.logLevel.trim().uppercase(Locale.ROOT)
        if (logLevel !in logLevels) {
            throw IllegalArgumentException("EDGE_ANDROID_SETTINGS_LOG_LEVEL_INVALID")
        }
        val terminalName = settings.terminalName.trim()
        // Length is measured after trimming, so a 130-character input with one padding space on
        // each side passes as 128.
        if (
            terminalName.isEmpty() ||
            terminalName.length > 128 ||
            terminalName.any(Char::isISOControl)
        ) {
            throw IllegalArgumentException("EDGE_ANDROID_SETTINGS_TERMINAL_NAME_INVALID")
        }
        return AndroidRuntimeSettings(
            licenseServerUrl = licensingUrl,
            cloudSyncUrl = cloudSyncUrl,
            logLevel = logLevel,
            terminalName = terminalName,
            printWorkerEnabled = settings.printWorkerEnabled,
        )
    }

    /**
     * An optional URL that is blank or only slashes returns ""; a required one throws.
     */
    private fun normalizeHttpUrl(raw: String, required: Boolean): String {
        // Every trailing slash is removed, so a value ending in "//" loses both before parsing and
        // storage.
        val value = raw.trim().trimEnd('/')
        if (!required && value.isEmpty()) {
            return ""
        }
        if (value.isEmpty() || value.length > 2_048) {
            throw IllegalArgumentException("EDGE_ANDROID_SETTINGS_URL_INVALID")
        }
        // A malformed string makes URI throw; runCatching turns that into null so it fails with
        // the same code as the structural checks below.
        val uri = runCatching { URI(value) }.getOrNull()
        if (
            uri == null ||
            !uri.isAbsolute ||
            uri.scheme !in setOf("http", "https") ||
            uri.host.isNullOrBlank() ||
            uri.userInfo != null ||
            uri.query != null ||
            uri.fragment != null
        ) {
            throw IllegalArgumentException("EDGE_ANDROID_SETTINGS_URL_INVALID")
        }
        return value
    }
}
