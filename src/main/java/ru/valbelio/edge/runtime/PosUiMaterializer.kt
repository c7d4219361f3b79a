/*
 * Unpacks a POS UI bundle from app assets into a private directory, checking every file against
 * the SHA-256 digests in the bundle manifest. The manifest's own digest names the bundle
 * directory, so a directory that still passes verification is reused as is. Otherwise files are
 * copied into a staging directory, checked, then renamed into place. Both paths delete every other
 * entry under the UI root, and a failure removes the staging directory before rethrowing.
 */
package ru.valbelio.edge.runtime

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

internal const val POS_UI_ASSET_ROOT = "edge-pos-ui"

internal object PosUiMaterializer {
    fun materialize(context: Context, dataRoot: File): File =
        materialize(AndroidAssetSource(context), File(dataRoot, "pos-ui"))

    internal fun materialize(source: PosUiAssetSource, uiRoot: File): File {
        val manifestBytes =
            source.open("bundle-manifest.sha256").use { it.readBytes() }
        val entries = parseManifest(manifestBytes.decodeToString())
        check(entries.any { it.path == "index.html" }) { "POS UI manifest has no index.html" }
        // The bundle directory is named after the manifest digest
        val bundleId = sha256(manifestBytes).take(24)
        val target = File(uiRoot, bundleId)
        // Verification fails on any extra, missing or altered file, which forces a fresh copy.
        if (target.isDirectory && verify(target, entries)) {
            // Removes older bundle directories and any leftover staging directories.
            uiRoot.listFiles()?.filter { it != target }?.forEach(File::deleteRecursively)
            return target
        }

        check(uiRoot.mkdirs() || uiRoot.isDirectory) { "Cannot create private POS UI root" }
        val staging = File(uiRoot, ".staging-$bundleId")
        // Clears what an interrupted earlier run left for the same bundle.
        staging.deleteRecursively()
        check(staging.mkdirs()) { "Cannot create POS UI staging directory" }
        try {
            entries.forEach { entry ->
                val output = File(staging, entry.path)
                // mkdirs returns false when the parent already exists, so the isDirectory fallback
                // accepts that case.
                check(output.parentFile?.mkdirs() != false || output.parentFile?.isDirectory == true)
                source.open(entry.path).use { input ->
                    FileOutputStream(output).use { input.copyTo(it) }
                }
                check(sha256(output.readBytes()) == entry.digest) {
                    "POS UI asset digest mismatch"
                }
            }
            // Rechecks the whole tree, catching duplicate manifest paths and stray files.
            check(verify(staging, entries)) { "POS UI bundle verification failed" }
            if (target.exists()) check(target.deleteRecursively()) {
                "Cannot replace invalid POS UI bundle"
            }
            // Staging sits beside the target, so this rename is the single step that makes the
            // bundle live.
            check(staging.renameTo(target)) { "Cannot activate POS UI bundle" }
            uiRoot.listFiles()?.filter { it != target }?.forEach(File::deleteRecursively)
            return target
        } catch (error: Throwable) {
            staging.deleteRecursively()
            throw error
        }
    }

    /**
     * Each non-blank line must be "relative/path <64 lowercase hex>" with exactly one space.
     * Absolute paths or ".." segments fail check with IllegalStateException.
     */
    private fun parseManifest(raw: String): List<ManifestEntry> =
        raw.lineSequence().filter(String::isNotBlank).map { line ->
            val parts = line.split(' ')
            check(parts.size == 2 && parts[0].isNotBlank() &&
                !parts[0].startsWith('/') && ".." !in parts[0].split('/'))
            check(parts[1].matches(Regex("[0-9a-f]{64}")))
            ManifestEntry(parts[0], parts[1])
        }.toList()

    private fun verify(root: File, entries: List<ManifestEntry>): Boolean {
        val expected = entries.map(ManifestEntry::path).toSet()
        val actual = root.walkTopDown().filter(File::isFile)
            .map { it.relativeTo(root).invariantSeparatorsPath }.toSet()
        return actual == expected && entries.all { entry ->
            sha256(File(root, entry.path).readBytes()) == entry.digest
        }
    }

    /**
     * Produces 64 lowercase hex characters, the form the manifest regex requires.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }

    private data class ManifestEntry(val path: String, val digest: String)
}
