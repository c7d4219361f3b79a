/*
 * Persists the runtime settings as a Java properties file at config/android-operator.properties
 * under the data root. load starts from built-in defaults, lets each stored key override its
 * default and normalizes the result through the validator; a missing file yields the normalized
 * defaults. save normalizes first and writes all five keys to a temporary file. It then syncs that
 * file and renames it over the real one, returning the normalized value that was written.
 */
package ru.valbelio.edge.runtime

import java.io.File
import java.util.Locale
import java.util.Properties

class AndroidRuntimeSettingsStore(dataRoot: File) {
    private val settingsFile = File(dataRoot, "config/android-operator.properties")

    fun load(defaultLicenseServerUrl: String): AndroidRuntimeSettings {
        val defaults = AndroidRuntimeSettings(
            licenseServerUrl = defaultLicenseServerUrl,
            cloudSyncUrl = "",
            logLevel = "INFO",
            terminalName = "Valbelio Edge Android",
            printWorkerEnabled = false,
        )
        if (!settingsFile.isFile) return AndroidRuntimeSettingsValidator.normalize(defaults)
        val values = Properties()
        settingsFile.inputStream().use(values::load)
        // Each absent key falls back to its own default. A file holding only log_level=DEBUG
        // therefore keeps the default URLs, name and print flag.
        return AndroidRuntimeSettingsValidator.normalize(
            AndroidRuntimeSettings(
                licenseServerUrl = values.getProperty(LICENSE_SERVER_URL, defaults.licenseServerUrl),
                cloudSyncUrl = values.getProperty(CLOUD_SYNC_URL, defaults.cloudSyncUrl),
                logLevel = values.getProperty(LOG_LEVEL, defaults.logLevel),
                terminalName = values.getProperty(TERMINAL_NAME, defaults.terminalName),
                printWorkerEnabled = parseBoolean(values.getProperty(PRINT_WORKER_ENABLED), defaults.printWorkerEnabled),
            ),
        )
    }

    /**
     * Synchronized on this store, so two saves on it cannot write the same temporary file at once.
     */
    @Synchronized
    fun save(settings: AndroidRuntimeSettings): AndroidRuntimeSettings {
        val normalized = AndroidRuntimeSettingsValidator.normalize(settings)
        val parent = requireNotNull(settingsFile.parentFile)
        if (!parent.isDirectory && !parent.mkdirs()) error("EDGE_ANDROID_SETTINGS_DIRECTORY_FAILED")
        // Written to a temporary file and renamed so a failed write never leaves a partial settings file.
        val temporaryFile = File(parent, "${settingsFile.name}.tmp")
        try {
            temporaryFile.outputStream().use { output ->
                val values = Properties().apply {
                    setProperty(LICENSE_SERVER_URL, normalized.licenseServerUrl)
                    setProperty(CLOUD_SYNC_URL, normalized.cloudSyncUrl)
                    setProperty(LOG_LEVEL, normalized.logLevel)
                    setProperty(TERMINAL_NAME, normalized.terminalName)
                    setProperty(PRINT_WORKER_ENABLED, normalized.printWorkerEnabled.toString())
                }
                values.store(output, null)
                // Forces the written bytes to storage before the rename makes them the live
                // settings.
                output.fd.sync()
            }
            if (!temporaryFile.renameTo(settingsFile)) error("EDGE_ANDROID_SETTINGS_REPLACE_FAILED")
        } finally {
            // After a successful rename the temporary file no longer exists and this delete does
            // nothing; after a failure it removes the leftover.
            temporaryFile.delete()
        }
        return normalized
    }

    /**
     * These key names are shared by load and save, so renaming one leaves values already on disk
     * unread.
     */
    private companion object {
        const val LICENSE_SERVER_URL = "license_server_url"
        const val CLOUD_SYNC_URL = "cloud_sync_url"
        const val LOG_LEVEL = "log_level"
        const val TERMINAL_NAME = "terminal_name"
        const val PRINT_WORKER_ENABLED = "print_worker_enabled"

        /**
         * Trims and ignores case: " TRUE " reads as true, and a missing or blank value uses the
         * fallback. Anything else, such as "yes", throws, which makes load fail.
         */
        fun parseBoolean(raw: String?, fallback: Boolean): Boolean =
            when (raw?.trim()?.lowercase(Locale.ROOT)) {
                null, "" -> fallback
                "true" -> true
                "false" -> false
                else -> error("EDGE_ANDROID_SETTINGS_BOOLEAN_INVALID")
            }
    }
}
