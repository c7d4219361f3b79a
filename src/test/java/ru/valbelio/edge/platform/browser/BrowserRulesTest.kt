/*
 * Plain JVM tests of the browser rules, each run on fixed inputs: which URLs may load, the origin
 * built from a bundle id, the minimum Chrome version, the host user agent, which surface shows,
 * which page failures count, and the gate that opens the browser once per reset.
 */
package ru.valbelio.edge.platform.browser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BrowserRulesTest {
    private val failed = BrowserState.Failed("POS_UI_PAGE_LOAD_FAILED")

    @Test
    fun navigationPolicyAllowsOnlyTheLocalPosOrigin() {
        assertTrue(BrowserNavigationPolicy.isAllowed("http://127.0.0.1:6354/?ui_bundle=abc"))
        // Rejected in turn: no URL, empty, relative, https, another port, localhost, a user part
        // and a bad percent escape.
        for (url in listOf(null, "", "/relative", "https://127.0.0.1:6354/", "http://127.0.0.1:6355/",
                "http://localhost:6354/", "http://user@127.0.0.1:6354/", "http://127.0.0.1:6354/%zz")) {
            assertFalse(url, BrowserNavigationPolicy.isAllowed(url))
        }
    }

    @Test
    fun originNeedsA24CharacterLowercaseHexBundleId() {
        assertEquals("http://127.0.0.1:6354/?ui_bundle=0123456789abcdef01234567",
            PosUiBrowserOrigin.forBundle("0123456789abcdef01234567"))
        // Empty, uppercase hex and 23 characters are all rejected.
        for (id in listOf("", "0123456789ABCDEF01234567", "0123456789abcdef0123456")) {
            assertThrows(IllegalArgumentException::class.java) { PosUiBrowserOrigin.forBundle(id) }
        }
    }

    @Test
    fun webViewNeedsChrome111() {
        assertNull(WebViewCompatibility.failureFor("Mozilla/5.0 Chrome/111.0.0.0 Mobile"))
        // An agent with no Chrome token fails, and so does a version number too large for an int.
        for (agent in listOf("Mozilla/5.0 Chrome/110.0 Mobile", "Mozilla/5.0 AppleWebKit/534.30", "Chrome/99999999999")) {
            assertEquals(agent, BrowserState.Failed("POS_UI_WEBVIEW_TOO_OLD"), WebViewCompatibility.failureFor(agent))
        }
    }

    @Test
    fun userAgentGetsTheHostTokenOnce() {
        val composed = HostUserAgent.compose("Mozilla/5.0", "0.1.0")
        assertEquals("Mozilla/5.0 ValbelioEdgeAndroid/0.1.0", composed)
        // Composing an agent that already has the token leaves it unchanged, even with another
        // version.
        assertEquals(composed, HostUserAgent.compose(composed, "0.2.0"))
        assertThrows(IllegalArgumentException::class.java) { HostUserAgent.compose(" ", "0.1.0") }
    }

    @Test
    fun surfacePolicyPicksOneSurface() {
        // In these cases a true second argument gives OPERATOR even when Ready, Ready with a false
        // third argument stays STARTUP, and a failed state gives OPERATOR.
        assertEquals(HostSurface.OPERATOR, HostSurfacePolicy.resolve(BrowserState.Ready, true, true))
        assertEquals(HostSurface.STARTUP, HostSurfacePolicy.resolve(BrowserState.Starting, false, false))
        assertEquals(HostSurface.STARTUP, HostSurfacePolicy.resolve(BrowserState.Ready, false, false))
        assertEquals(HostSurface.POS, HostSurfacePolicy.resolve(BrowserState.Ready, false, true))
        assertEquals(HostSurface.OPERATOR, HostSurfacePolicy.resolve(failed, false, false))
    }

    @Test
    fun failureMappingFailsOnlyTheMainFrame() {
        assertEquals(BrowserState.Ready, BrowserFailureMapping.afterPageFinished(true))
        assertEquals(BrowserState.Failed("POS_UI_REACT_NOT_MOUNTED"), BrowserFailureMapping.afterPageFinished(false))
        assertEquals(failed, BrowserFailureMapping.pageLoadFailure(true))
        assertNull(BrowserFailureMapping.pageLoadFailure(false))
        assertEquals(BrowserState.Failed("POS_UI_HTTP_FAILED"), BrowserFailureMapping.httpFailure(true, 400))
        // Only main-frame statuses of 400 and above count as failures; a 500 on a subresource
        // gives null.
        assertNull(BrowserFailureMapping.httpFailure(true, 399))
        assertNull(BrowserFailureMapping.httpFailure(false, 500))
    }

    @Test
    fun startupGateOpensOncePerReset() {
        val gate = BrowserStartupGate()
        // The gate opens on the first "ready" only, and again only after reset.
        assertFalse(gate.shouldOpen("starting"))
        assertTrue(gate.shouldOpen("ready"))
        assertFalse(gate.shouldOpen("ready"))
        gate.reset()
        assertTrue(gate.shouldOpen("ready"))
    }
}
