/*
 * Host-facing POS browser operations: open, reload, back navigation, close and diagnostics.
 */
package ru.valbelio.edge.platform.browser

import android.net.Uri

interface PosBrowserSurface {
    fun openLocalPos(origin: Uri)
    fun reload()
    fun canGoBack(): Boolean
    fun goBack()
    fun close()
    fun diagnosticsSnapshot(): BrowserSurfaceSnapshot
}
