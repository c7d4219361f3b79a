/*
 * Sends host events to Android logcat and, once initialize has chosen a file in the app's private
 * storage, also appends each line to that file. Each public method fills a HostLogRecord, renders
 * it as one JSON line, and logs it at error level when errorCode is non-empty, otherwise at info
 * level. Until initialize succeeds, lines reach logcat only.
 */
package ru.valbelio.edge.platform.logging

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets
import ru.valbelio.edge.BuildConfig

internal object HostLog {
  private const val TAG = "Valbelio.Edge.Android"
  private val writeLock = Any()
  /**
   * Null until initialize succeeds; volatile so persist on any thread sees the file once it is
   * set.
   */
  @Volatile private var privateLogFile: File? = null

  fun initialize(context: Context) {
    val logsDirectory = File(context.applicationContext.filesDir, "edge/logs")
    // If the directory is missing and cannot be created, the file stays unset and logging remains
    // logcat-only.
    if (!logsDirectory.isDirectory && !logsDirectory.mkdirs()) return
    privateLogFile = File(logsDirectory, "android-host.log")
  }

  fun info(androidSdk: Int, appVersion: String) {
    emitInfo(
      HostLogRecord(
        operation = "host.bootstrap",
        result = "success",
        errorCode = "",
        component = "android_host",
        androidSdk = androidSdk,
        appVersion = appVersion,
      ).toJsonLine(),
    )
  }

  fun lifecycle(androidSdk: Int, appVersion: String, result: String, errorCode: String) {
    val line = HostLogRecord(
      operation = "edge.lifecycle",
      result = result,
      errorCode = errorCode,
      component = "edge_runtime",
      androidSdk = androidSdk,
      appVersion = appVersion,
    ).toJsonLine()
    if (errorCode.isEmpty()) emitInfo(line) else emitError(line)
  }

  /**
   * Reads the SDK level and version from the device and build; action "open" yields operation
   * "browser.open".
   */
  fun browser(action: String, result: String, errorCode: String) {
    val line = HostLogRecord(
      operation = "browser.$action",
      result = result,
      errorCode = errorCode,
      component = "pos_browser",
      androidSdk = Build.VERSION.SDK_INT,
      appVersion = BuildConfig.VERSION_NAME,
    ).toJsonLine()
    if (errorCode.isEmpty()) emitInfo(line) else emitError(line)
  }

  fun settings(result: String, errorCode: String) {
    val line = HostLogRecord(
      operation = "settings.apply",
      result = result,
      errorCode = errorCode,
      component = "operator_settings",
      androidSdk = Build.VERSION.SDK_INT,
      appVersion = BuildConfig.VERSION_NAME,
    ).toJsonLine()
    if (errorCode.isEmpty()) emitInfo(line) else emitError(line)
  }

  private fun emitInfo(line: String) {
    Log.i(TAG, line)
    persist(line)
  }

  private fun emitError(line: String) {
    Log.e(TAG, line)
    persist(line)
  }

  // Appends the line to the private log file; write failures are ignored.
  private fun persist(line: String) {
    val file = privateLogFile ?: return
    runCatching {
      // Serializes appends so that lines from concurrent callers do not interleave in the file.
      synchronized(writeLock) {
        FileOutputStream(file, true).use { output ->
          output.write("$line\n".toByteArray(StandardCharsets.UTF_8))
          // Forces the bytes to storage before the stream closes, which costs one sync per logged
          // line.
          output.fd.sync()
        }
      }
    }
  }
}
