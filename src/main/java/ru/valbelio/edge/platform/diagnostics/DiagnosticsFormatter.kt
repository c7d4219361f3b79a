/*
 * Turns raw diagnostics values into display strings. Empty names become "unknown", and missing or
 * invalid numbers become "—".
 */
package ru.valbelio.edge.platform.diagnostics

import java.util.Locale

object DiagnosticsFormatter {
    fun formatDevice(manufacturer: String, model: String): String {
        val normalizedManufacturer = manufacturer.trim()
        val normalizedModel = model.trim()
        val parts = listOf(normalizedManufacturer, normalizedModel).filter { it.isNotEmpty() }
        // Only non-empty trimmed parts are joined, so a blank manufacturer leaves no stray leading
        // space.
        return parts.joinToString(" ").ifBlank { "unknown" }
    }

    fun formatAbis(abis: List<String>): String {
        val normalized = abis.map { it.trim() }.filter { it.isNotEmpty() }
        return normalized.ifEmpty { listOf("unknown") }.joinToString(", ")
    }

    fun formatBytes(bytes: Long?): String {
        if (bytes == null || bytes < 0L) {
            return "—"
        }
        val units = arrayOf("B", "KiB", "MiB", "GiB", "TiB")
        var value = bytes.toDouble()
        var unitIndex = 0
        // Divides by 1024 until the value is under 1024 or the unit reaches TiB. For example, 1536
        // gives 1.5 KiB, and 1023 stays "1023 B".
        while (value >= 1024.0 && unitIndex < units.lastIndex) {
            value /= 1024.0
            unitIndex += 1
        }
        return if (unitIndex == 0) {
            "$bytes ${units[unitIndex]}"
        } else {
            // Locale.US keeps '.' as the decimal separator whatever the device locale is.
            String.format(Locale.US, "%.1f %s", value, units[unitIndex])
        }
    }

    fun formatResolution(width: Int?, height: Int?): String {
        if (width == null || height == null || width <= 0 || height <= 0) {
            return "—"
        }
        return "$width × $height px"
    }
}
