package ru.valbelio.edge.platform.browser

import java.net.URI

object BrowserNavigationPolicy {
    // Единственный origin POS UI в Edge runtime.
    // Открываем только его — без wildcard и без произвольных внешних URL.
    private const val ALLOWED_HOST = "127.0.0.1"
    private const val ALLOWED_PORT = 6354

    /**
     * A null, unparsable or relative URI is rejected; any parse exception maps to false rather
     * than propagating.
     */
    fun isAllowed(raw: String?): Boolean = try {
        if (raw == null) {
            false
        } else {
            val target = URI(raw)
            target.isAbsolute &&
                target.scheme == "http" &&
                target.host == ALLOWED_HOST &&
                target.port == ALLOWED_PORT &&
                target.userInfo == null
        }
    } catch (_: Throwable) {
        false
    }
}
