/*
 * Tests copying the POS UI into a verified bundle folder: each manifest line names a file and its
 * SHA-256, and a bad manifest or digest throws and leaves nothing behind.
 */
package ru.valbelio.edge.runtime

import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class PosUiMaterializerTest {
    private val page = "<div id=\"root\"><p>POS</p></div>".toByteArray()
    /**
     * Lowercase hex, as the manifest lines must use.
     */
    private val digest = MessageDigest.getInstance("SHA-256").digest(page).joinToString("") { "%02x".format(it) }
    private val uiRoot = Files.createTempDirectory("pos-ui").toFile()

    /**
     * Records each opened path, so a test can see which files were read.
     */
    private class Source(private val files: Map<String, ByteArray>) : PosUiAssetSource {
        val opened = mutableListOf<String>()
        override fun open(path: String) = files.getValue(path).also { opened += path }.inputStream()
    }

    private fun source(manifest: String, index: ByteArray = page) =
        Source(mapOf("bundle-manifest.sha256" to manifest.toByteArray(), "index.html" to index))

    @Test
    fun materializesVerifiedBundleAndReusesIt() {
        File(uiRoot, "old-bundle").mkdirs()
        val bundle = PosUiMaterializer.materialize(source("index.html $digest\n"), uiRoot)
        assertEquals(24, bundle.name.length)
        // The stale folder is removed, leaving only the new 24-character bundle.
        assertEquals(listOf(bundle), uiRoot.listFiles()!!.toList())

        val again = source("index.html $digest\n")
        assertEquals(bundle, PosUiMaterializer.materialize(again, uiRoot))
        // Reuse reads only the manifest, never index.html.
        assertEquals(listOf("bundle-manifest.sha256"), again.opened)
    }

    @Test
    fun rejectsMalformedOrEscapingManifestLines() {
        // A missing digest, an uppercase digest, a parent path and an absolute path each throw.
        for (manifest in listOf("index.html", "index.html ${digest.uppercase()}", "../index.html $digest", "/etc/x $digest")) {
            assertThrows(manifest, IllegalStateException::class.java) {
                PosUiMaterializer.materialize(source("index.html $digest\n$manifest\n"), uiRoot)
            }
        }
    }

    @Test
    fun digestMismatchLeavesNoBundle() {
        assertThrows(IllegalStateException::class.java) {
            PosUiMaterializer.materialize(source("index.html $digest\n", "tampered".toByteArray()), uiRoot)
        }
        // A digest mismatch leaves the UI folder empty.
        assertFalse(uiRoot.listFiles()!!.any())
    }
}
