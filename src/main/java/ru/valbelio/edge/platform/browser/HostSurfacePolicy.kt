/*
 * Chooses the host screen. An operator request always wins; Starting, or a Ready page that is not
 * yet presentable, shows STARTUP; a presentable Ready page shows POS; and Failed falls to
 * OPERATOR.
 */
package ru.valbelio.edge.platform.browser

object HostSurfacePolicy {
    fun resolve(
        browserState: BrowserState,
        operatorRequested: Boolean,
        browserPresentationReady: Boolean = browserState == BrowserState.Ready
    ): HostSurface = when {
        operatorRequested -> HostSurface.OPERATOR
        browserState == BrowserState.Starting -> HostSurface.STARTUP
        browserState == BrowserState.Ready && browserPresentationReady -> HostSurface.POS
        browserState == BrowserState.Ready -> HostSurface.STARTUP
        else -> HostSurface.OPERATOR
    }
}
