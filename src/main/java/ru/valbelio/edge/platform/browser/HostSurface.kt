/*
 * Screens the host can show: startup, the POS browser, or operator.
 */
package ru.valbelio.edge.platform.browser

enum class HostSurface {
    STARTUP,
    POS,
    OPERATOR
}
