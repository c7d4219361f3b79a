/*
 * Holds one host event and renders it as a single-line JSON object with a fixed service name and
 * field order, escaping each string value by hand.
 */
package ru.valbelio.edge.platform.logging

internal data class HostLogRecord(
  val operation: String,
  val result: String,
  val errorCode: String,
  val component: String,
  val androidSdk: Int,
  val appVersion: String,
) {
  fun toJsonLine(): String {
    return buildString {
      append('{')
      appendField("service", "Valbelio.Edge.Android")
      appendField("component", component)
      appendField("operation", operation)
      appendField("result", result)
      appendField("error_code", errorCode)
      // The SDK level is written as a bare number, so it needs no quotes or escaping.
      append("\"android_sdk\":").append(androidSdk).append(',')
      appendField("app_version", appVersion, last = true)
      append('}')
    }
  }

  private fun StringBuilder.appendField(name: String, value: String, last: Boolean = false) {
    append('"').append(name).append("\":\"").append(value.escapeJson()).append('"')
    // Setting last drops the trailing comma so the object stays valid JSON.
    if (!last) append(',')
  }

  private fun String.escapeJson(): String = buildString {
    for (character in this@escapeJson) {
      when {
        character == '\\' -> append("\\\\")
        character == '"' -> append("\\\"")
        character == '\n' -> append("\\n")
        character == '\r' -> append("\\r")
        character == '\t' -> append("\\t")
        character.code in 0..31 -> append("\\u").append(character.code.toString(16).padStart(4, '0'))
        else -> append(character)
      }
    }
  }
}
