package ru.valbelio.edge.platform.logging

import java.io.File

/**
 * Reads the most recent lines of each .log file under dataRoot/logs, one section per file in name
 * order. A file that is empty or can't be read gives a section with no lines, a missing folder
 * gives no sections, and read never throws.
 */
internal class SafeRecentLogReader(dataRoot: File) {
  private val logsDirectory = File(dataRoot, "logs")

  fun read(): List<SafeLogSection> = runCatching {
    logsDirectory.listFiles { file -> file.isFile && file.name.endsWith(".log") }
      .orEmpty()
      .sortedBy(File::getName)
      .map { file -> SafeLogSection(file.name, runCatching { lastLines(file) }.getOrDefault(emptyList())) }
  }.getOrDefault(emptyList())

  private fun lastLines(file: File): List<String> {
    val lines = ArrayDeque<String>(MAX_LINES)
    file.useLines { sequence ->
      sequence.forEach { line ->
        if (lines.size == MAX_LINES) lines.removeFirst()
        lines.addLast(line)
      }
    }
    return lines.toList()
  }

  private companion object {
    const val MAX_LINES = 200
  }
}
