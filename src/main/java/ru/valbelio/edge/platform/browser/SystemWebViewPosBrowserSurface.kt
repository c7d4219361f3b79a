/*
 * Runs the POS UI in a restricted system WebView and turns its callbacks into BrowserState
 * updates. openLocalPos checks the origin and WebView compatibility, marks the session open and
 * starts the load. The WebViewClient then filters every navigation and request through
 * BrowserNavigationPolicy, reports Starting on allowed page starts, and reports Ready or Failed
 * once the finished page has been probed for rendered root content. The load and content counters,
 * current URI and opened flag are shared between these callbacks and diagnosticsSnapshot; close()
 * or a renderer crash clears the opened flag and destroys the WebView.
 */
package ru.valbelio.edge.platform.browser

import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.HttpURLConnection
import ru.valbelio.edge.BuildConfig
import ru.valbelio.edge.platform.logging.HostLog

class SystemWebViewPosBrowserSurface(
    private val webView: WebView,
    private val onStateChanged: (BrowserState) -> Unit
) : PosBrowserSurface {
    /**
     * Counts page starts for allowed URLs; it is bumped in onPageStarted before Starting is
     * reported.
     */
    private var loadGeneration = 0

    /**
     * Set to loadGeneration when a finished page has root children. For example, after three
     * allowed starts where only the first two mounted, loadGeneration is 3 and this stays 2.
     */
    private var contentGeneration = 0

    /**
     * Last allowed URL seen by onPageStarted; blocked URLs never overwrite it.
     */
    private var currentUri: String? = null
    /**
     * True between a successful openLocalPos and either close() or a renderer crash; reload() does
     * nothing while it is false.
     */
    private var opened = false

    /**
     * Settings and clients are installed before any load, because openLocalPos reads the composed
     * user agent.
     */
    init {
        configure()
    }

    private fun configure() {
        // Debugging включаем только в debug build.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)

        // JavaScript and DOM storage are enabled for the UI. File and content access, mixed
        // content, extra windows and caching are disabled, so each load fetches from the local
        // server.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_NO_CACHE
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            safeBrowsingEnabled = true
            // The composed string is later passed to WebViewCompatibility.failureFor in
            // openLocalPos.
            userAgentString = HostUserAgent.compose(
                userAgentString,
                BuildConfig.VERSION_NAME
            )
        }

        // Cookies are accepted for the page itself, but third-party cookies are refused for this
        // WebView.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, false)
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Only error-level console messages are logged, with a fixed code and no message text;
            // returning true marks every message as handled.
            override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    HostLog.browser("console_error", "observed", "POS_UI_CONSOLE_ERROR")
                }
                return true
            }
        }

        webView.webViewClient = object : WebViewClient() {
            // Returning true cancels the navigation, so any URL that BrowserNavigationPolicy
            // rejects never loads in this view.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean = !BrowserNavigationPolicy.isAllowed(request.url.toString())

            // Covers subresources as well as pages. A disallowed request gets an empty 403
            // response instead of a network fetch, while null lets the WebView load allowed
            // requests normally.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? = if (BrowserNavigationPolicy.isAllowed(request.url.toString())) {
                null
            } else {
                WebResourceResponse(
                    "text/plain",
                    "UTF-8",
                    HttpURLConnection.HTTP_FORBIDDEN,
                    "Forbidden",
                    emptyMap(),
                    null
                )
            }

            // Pages outside the policy, such as about:blank loaded by close(), neither change
            // currentUri nor bump loadGeneration.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                if (BrowserNavigationPolicy.isAllowed(url)) {
                    currentUri = url
                    loadGeneration += 1
                    onStateChanged(BrowserState.Starting)
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                if (!BrowserNavigationPolicy.isAllowed(url)) return

                // The script checks whether #root has child elements. WebView returns the result
                // JSON-encoded, so only the string "true" counts as mounted; any other value maps
                // to Failed POS_UI_REACT_NOT_MOUNTED.
                view.evaluateJavascript(
                    "(function(){var root=document.getElementById('root');return !!root && root.childElementCount > 0;})()"
                ) { result ->
                    if (result == "true") contentGeneration = loadGeneration
                    onStateChanged(BrowserFailureMapping.afterPageFinished(result == "true"))
                }
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Subresource failures are ignored; only a main-frame error reports Failed
                // POS_UI_PAGE_LOAD_FAILED.
                BrowserFailureMapping
                    .pageLoadFailure(request.isForMainFrame)
                    ?.let(onStateChanged)
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                response: WebResourceResponse
            ) {
                // A main-frame status of 400 or more, such as 404 or 503, reports Failed
                // POS_UI_HTTP_FAILED; lower statuses and subframe responses report nothing.
                BrowserFailureMapping
                    .httpFailure(request.isForMainFrame, response.statusCode)
                    ?.let(onStateChanged)
            }

            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail
            ): Boolean {
                // Returning true keeps the app process alive after the renderer dies. The dead
                // WebView is detached and destroyed and the session closed, so reload never reaches
                // it; the state becomes Failed.
                opened = false
                (view.parent as? ViewGroup)?.removeView(view)
                view.destroy()
                onStateChanged(BrowserState.Failed("POS_UI_RENDERER_GONE"))
                return true
            }
        }
    }

    override fun openLocalPos(origin: Uri) {
        // Precondition: the origin must pass the navigation policy; otherwise check throws
        // IllegalStateException before anything loads.
        check(BrowserNavigationPolicy.isAllowed(origin.toString())) {
            "POS origin is not allowed"
        }
        // An incompatible WebView is logged and its failure is passed to onStateChanged. The
        // method then returns with opened still false, so reload() stays a no-op.
        WebViewCompatibility.failureFor(webView.settings.userAgentString)?.let { failure ->
            HostLog.browser("webview_version", "failed", failure.errorCode)
            onStateChanged(failure)
            return
        }

        // Starting is sent before loadUrl so the host shows STARTUP while loading; onPageStarted
        // sends Starting again for the allowed page.
        opened = true
        onStateChanged(BrowserState.Starting)
        webView.loadUrl(origin.toString())
    }

    override fun reload() {
        // Guarded by opened, so a closed or crashed session never reloads the destroyed WebView.
        if (opened) webView.reload()
    }

    override fun canGoBack(): Boolean = webView.canGoBack()

    override fun goBack() {
        webView.goBack()
    }

    override fun close() {
        // The WebView is detached from its container and destroyed here and must not be used
        // afterwards; blank page and cleared history run first.
        opened = false
        webView.apply {
            stopLoading()
            loadUrl("about:blank")
            clearHistory()
            removeAllViews()
            (parent as? ViewGroup)?.removeView(this)
            destroy()
        }
    }

    /**
     * Reads the shared fields at call time. When contentGeneration lags behind loadGeneration, the
     * latest allowed page has not shown root content.
     */
    override fun diagnosticsSnapshot() = BrowserSurfaceSnapshot(
        currentUri = currentUri,
        loadGeneration = loadGeneration,
        contentGeneration = contentGeneration,
        sessionOpen = opened,
        runtime = "System WebView"
    )
}
