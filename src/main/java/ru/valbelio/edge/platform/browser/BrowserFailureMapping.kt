/*
 * Maps browser load outcomes to BrowserState codes. Only main-frame failures become Failed;
 * subframe errors and main-frame statuses below 400 return null, so nothing is reported for them.
 */
package ru.valbelio.edge.platform.browser

object BrowserFailureMapping {
    fun initializationFailure(): BrowserState = BrowserState.Failed("POS_UI_BROWSER_INIT_FAILED")

    fun afterPageFinished(reactMounted: Boolean): BrowserState = if (reactMounted) {
        BrowserState.Ready
    } else {
        BrowserState.Failed("POS_UI_REACT_NOT_MOUNTED")
    }

    fun pageLoadFailure(isMainFrame: Boolean): BrowserState? = if (isMainFrame) {
        BrowserState.Failed("POS_UI_PAGE_LOAD_FAILED")
    } else {
        null
    }

    fun httpFailure(isMainFrame: Boolean, statusCode: Int): BrowserState? = if (
        isMainFrame && statusCode >= 400
    ) BrowserState.Failed("POS_UI_HTTP_FAILED") else null
}
