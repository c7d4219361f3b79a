/*
 * Checks the host log record's JSON line and the recent-log reader.
 */
package ru.valbelio.edge.platform.logging

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test

class LoggingTest {
  @Test
  fun recordIsOneEscapedJsonLine() {
    // Quote, backslash, newline and a control character must all be escaped, and the JSON fields
    // come out in a fixed order unlike the constructor's.
    val line = HostLogRecord("settings.apply", "fa\"il\\ed", "a\nb\u0001", "operator_settings", 35, "0.1.0").toJsonLine()
    assertEquals(
      """{"service":"Valbelio.Edge.Android","component":"operator_settings","operation":"settings.apply",""" +
        """"result":"fa\"il\\ed","error_code":"a\nb\u0001","android_sdk":35,"app_version":"0.1.0"}""",
      line,
    )
  }

  @Test
  fun readerGivesRecentLinesOfEachLogInNameOrder() {
    val dataRoot = Files.createTempDirectory("edge").toFile()
    // Without a logs folder the reader gives no sections.
    assertEquals(emptyList<SafeLogSection>(), SafeRecentLogReader(dataRoot).read())

    val logs = File(dataRoot, "logs").apply { mkdirs() }
    // 250 lines, of which only the last 200 (51 to 250) are kept.
    File(logs, "z-runtime.log").writeText((1..250).joinToString("\n") { "line $it" })
    File(logs, "android-host.log").writeText("")
    // Not a .log file, so it gets no section.
    File(logs, "notes.txt").writeText("not a log")

    val sections = SafeRecentLogReader(dataRoot).read()
    assertEquals(listOf("android-host.log", "z-runtime.log"), sections.map { it.source })
    assertEquals(emptyList<String>(), sections[0].lines)
    assertEquals((51..250).map { "line $it" }, sections[1].lines)
  }
}
