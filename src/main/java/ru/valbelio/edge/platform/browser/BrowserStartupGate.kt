/*
 * Returns true only for the first 'ready' edge state; later calls return false until reset()
 * clears the flag.
 */
package ru.valbelio.edge.platform.browser

class BrowserStartupGate {
    private var requested = false

    fun shouldOpen(edgeState: String): Boolean {
        if (edgeState == "ready" && !requested) {
            requested = true
            return true
        }
        return false
    }

    fun reset() {
        requested = false
    }
}
