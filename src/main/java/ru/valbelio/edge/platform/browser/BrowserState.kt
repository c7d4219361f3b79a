/*
 * Browser lifecycle states; Failed carries a code such as POS_UI_HTTP_FAILED.
 */
package ru.valbelio.edge.platform.browser

sealed interface BrowserState {
    data object Starting : BrowserState
    data object Ready : BrowserState
    data class Failed(val errorCode: String) : BrowserState
}
