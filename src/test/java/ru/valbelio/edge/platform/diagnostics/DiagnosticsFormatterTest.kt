/*
 * Checks the diagnostics text: blank parts are dropped, no usable value gives "unknown" or a dash,
 * and byte counts are shown in binary units.
 */
package ru.valbelio.edge.platform.diagnostics

import org.junit.Assert.assertEquals
import org.junit.Test

class DiagnosticsFormatterTest {
    @Test
    fun formatsDeviceAndAbisDroppingBlanks() {
        assertEquals("Pixel", DiagnosticsFormatter.formatDevice(" ", "Pixel "))
        assertEquals("unknown", DiagnosticsFormatter.formatDevice("", " "))
        assertEquals("arm64-v8a, x86_64", DiagnosticsFormatter.formatAbis(listOf(" arm64-v8a", "", "x86_64")))
        assertEquals("unknown", DiagnosticsFormatter.formatAbis(listOf(" ")))
    }

    @Test
    fun formatsBytesAndResolution() {
        // null and negative sizes give a dash.
        assertEquals("—", DiagnosticsFormatter.formatBytes(null))
        assertEquals("—", DiagnosticsFormatter.formatBytes(-1))
        assertEquals("1023 B", DiagnosticsFormatter.formatBytes(1023))
        assertEquals("1.5 KiB", DiagnosticsFormatter.formatBytes(1536))
        // 2048 × 2^40 bytes stays in TiB, so TiB is the largest unit used.
        assertEquals("2048.0 TiB", DiagnosticsFormatter.formatBytes(2048L shl 40))
        assertEquals("1280 × 800 px", DiagnosticsFormatter.formatResolution(1280, 800))
        // A zero width gives a dash instead of a resolution.
        assertEquals("—", DiagnosticsFormatter.formatResolution(0, 800))
    }
}
