/*
 * Builds the POS UI start URL. A bundle ID of exactly 24 lowercase hex characters is appended as
 * '?ui_bundle=<id>' to BASE_ORIGIN; anything else throws IllegalArgumentException.
 */
package ru.valbelio.edge.platform.browser

object PosUiBrowserOrigin {
    private const val BASE_ORIGIN = "http://127.0.0.1:6354/"
    private val bundleIdPattern = Regex("[0-9a-f]{24}")

    fun forBundle(bundleId: String): String {
        require(bundleIdPattern.matches(bundleId)) {
            "Invalid POS UI bundle ID"
        }
        return "$BASE_ORIGIN?ui_bundle=$bundleId"
    }
}
