/*
 * A snapshot of device, memory, storage, display and build facts. Nullable fields hold values that
 * could not be read, or that came back as zero or negative.
 */
package ru.valbelio.edge.platform.diagnostics

data class DeviceDiagnostics(
    val androidVersion: String,
    val sdkInt: Int,
    val manufacturer: String,
    val model: String,
    val primaryAbi: String,
    val supportedAbis: List<String>,
    val availableProcessors: Int,
    val totalRamBytes: Long?,
    val availableRamBytes: Long?,
    val storageTotalBytes: Long?,
    val storageFreeBytes: Long?,
    val displayCount: Int,
    val primaryDisplayWidth: Int?,
    val primaryDisplayHeight: Int?,
    val appVersion: String,
    val buildType: String
)
