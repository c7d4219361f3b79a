/*
 * Creates a WebView for the activity, adds it to the container filling both dimensions, and wraps
 * it in the system WebView surface that reports state changes through onStateChanged.
 */
package ru.valbelio.edge.platform.browser

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

fun createPosBrowserSurface(
    activity: Activity,
    container: FrameLayout,
    onStateChanged: (BrowserState) -> Unit
): PosBrowserSurface {
    val webView = WebView(activity)
    container.addView(
        webView,
        FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    )
    return SystemWebViewPosBrowserSurface(webView, onStateChanged)
}
