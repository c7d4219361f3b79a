/*
 * Holds the operator-editable runtime settings that the store persists and the settings dialog
 * edits.
 */
package ru.valbelio.edge.runtime

data class AndroidRuntimeSettings(
    val licenseServerUrl: String,
    val cloudSyncUrl: String,
    val logLevel: String,
    val terminalName: String,
    val printWorkerEnabled: Boolean = false,
)
