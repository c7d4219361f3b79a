/*
 * Snapshot of runtime component states and error code, filled by status.
 */
package ru.valbelio.edge.runtime

internal data class EdgeRuntimeStatus(
    val state: String,
    val edge: String,
    val sqlite: String,
    val http: String,
    val errorCode: String,
)
