/*
 * Checks whether a WebView user agent is new enough by reading the major version after "Chrome/".
 * failureFor returns a Failed state to reject the agent, or null to accept it.
 */
package ru.valbelio.edge.platform.browser

object WebViewCompatibility {
    const val MIN_CHROME_MAJOR = 111
    const val TOO_OLD_ERROR_CODE = "POS_UI_WEBVIEW_TOO_OLD"
    private val chromeMajor = Regex("Chrome/(\\d+)")

    fun chromeMajorOf(userAgent: String): Int? {
        // The first match is used, so "Chrome/120.0.6099" yields 120. A number too large for Int
        // gives null.
        return chromeMajor.find(userAgent)?.groupValues?.get(1)?.toIntOrNull()
    }

    /**
     * Контракт: UA без Chrome token или Chrome ниже MIN_CHROME_MAJOR
     * отклоняются.
     */
    fun failureFor(userAgent: String): BrowserState.Failed? {
        val major = chromeMajorOf(userAgent) ?: return BrowserState.Failed(TOO_OLD_ERROR_CODE)
        return if (major >= MIN_CHROME_MAJOR) null else BrowserState.Failed(TOO_OLD_ERROR_CODE)
    }
}
