/*
 * Read-only diagnostics holding a surface's URI, load counters, session flag and runtime.
 */
package ru.valbelio.edge.platform.browser

data class BrowserSurfaceSnapshot(
    val currentUri: String?,
    val loadGeneration: Int,
    val contentGeneration: Int,
    val sessionOpen: Boolean,
    val runtime: String
)
