/*
 * Builds a DeviceDiagnostics snapshot from Build constants, ActivityManager memory info, StatFs on
 * the app files directory and DisplayManager. Each source is read separately, so a missing service
 * or a failed call leaves only its own fields null or empty and does not abort collect. Blank text
 * values fall back to "unknown".
 */
package ru.valbelio.edge.platform.diagnostics

import android.app.ActivityManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.StatFs
import android.view.Display
import ru.valbelio.edge.BuildConfig

class DeviceDiagnosticsCollector(private val context: Context) {
    fun collect(): DeviceDiagnostics {
        val activityManager = context.getSystemService(ActivityManager::class.java)
        val memoryInfo = ActivityManager.MemoryInfo()
        // If the service is null, memoryInfo keeps its default values, which the takeIf checks
        // below turn into null.
        activityManager?.getMemoryInfo(memoryInfo)

        val statFs = runCatching { StatFs(context.filesDir.absolutePath) }.getOrNull()
        val displayManager = context.getSystemService(DisplayManager::class.java)
        val displays = displayManager?.displays.orEmpty()
        // Uses the first listed display when the default display is not returned.
        val primaryDisplay = displayManager?.getDisplay(Display.DEFAULT_DISPLAY) ?: displays.firstOrNull()
        val primaryDisplayMode = runCatching { primaryDisplay?.mode }.getOrNull()

        // ifEmpty makes sure that supportedAbis.first() below cannot throw on an empty ABI list.
        val supportedAbis = Build.SUPPORTED_ABIS.toList().ifEmpty { listOf("unknown") }
        return DeviceDiagnostics(
            androidVersion = Build.VERSION.RELEASE.orEmpty().ifBlank { "unknown" },
            sdkInt = Build.VERSION.SDK_INT,
            manufacturer = Build.MANUFACTURER.orEmpty().ifBlank { "unknown" },
            model = Build.MODEL.orEmpty().ifBlank { "unknown" },
            primaryAbi = supportedAbis.first(),
            supportedAbis = supportedAbis,
            availableProcessors = Runtime.getRuntime().availableProcessors(),
            totalRamBytes = memoryInfo.totalMem.takeIf { it > 0L },
            availableRamBytes = memoryInfo.availMem.takeIf { it > 0L },
            storageTotalBytes = statFs?.totalBytes?.takeIf { it > 0L },
            storageFreeBytes = statFs?.availableBytes?.takeIf { it > 0L },
            displayCount = displays.size,
            primaryDisplayWidth = primaryDisplayMode?.physicalWidth,
            primaryDisplayHeight = primaryDisplayMode?.physicalHeight,
            appVersion = BuildConfig.VERSION_NAME,
            buildType = BuildConfig.BUILD_TYPE
        )
    }
}
