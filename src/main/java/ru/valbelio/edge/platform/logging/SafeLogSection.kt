/*
 * Pairs a source label with its list of log lines.
 */
package ru.valbelio.edge.platform.logging

internal data class SafeLogSection(val source: String, val lines: List<String>)
