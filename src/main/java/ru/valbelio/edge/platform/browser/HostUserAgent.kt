/*
 * Tags the user agent once: base B with version V becomes 'B ValbelioEdgeAndroid/V', and a base
 * already containing the token is returned unchanged.
 */
package ru.valbelio.edge.platform.browser

object HostUserAgent {
    const val TOKEN = "ValbelioEdgeAndroid"

    fun compose(baseUserAgent: String, hostVersion: String): String {
        require(baseUserAgent.isNotBlank()) { "Base user agent is empty" }
        if (baseUserAgent.contains(TOKEN)) return baseUserAgent
        return "$baseUserAgent $TOKEN/$hostVersion"
    }
}
