/*
 * Copies every .sql asset in the migration asset folder, in sorted name order, into a fixed
 * versioned directory under the given data root, and returns that directory. Each file is written
 * to a ".tmp" sibling, synced to disk, then renamed onto its target, so existing copies are
 * overwritten on every call.
 */
package ru.valbelio.edge.runtime

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Materializes canonical EDGE migrations into private storage.
 * Every file is copied before the runtime opens the migrations root.
 */
internal object CanonicalMigrations {
    private const val ASSET_ROOT = "edge-migrations"

    @Throws(IOException::class)
    fun materialize(context: Context, dataRoot: File): File {
        val target = File(dataRoot, "migrations/0.1.0")
        // mkdirs returns false when the directory already exists, so the isDirectory check keeps
        // repeat calls from failing.
        if (!target.mkdirs() && !target.isDirectory) {
            throw IllegalStateException("Cannot create private migration directory")
        }
        // Only a null listing is reported as unavailable; a folder with no .sql files gets past
        // this step and fails at the empty check.
        val migrationNames = context.assets.list(ASSET_ROOT)
            ?.filter { it.endsWith(".sql") }
            ?.sorted()
            ?: throw IllegalArgumentException("Canonical migration assets are unavailable")
        if (migrationNames.isEmpty()) {
            throw IllegalStateException("Canonical migration assets are empty")
        }
        for (name in migrationNames) {
            copyAtomically(context, "$ASSET_ROOT/$name", File(target, name))
        }
        return target
    }

    @Throws(IOException::class)
    private fun copyAtomically(context: Context, assetPath: String, target: File) {
        val temp = File(target.parentFile, "${target.name}.tmp")
        context.assets.open(assetPath).use { input ->
            FileOutputStream(temp).use { output ->
                input.copyTo(output)
                output.fd.sync()
            }
        }
        // If the first rename fails, an existing target is deleted and the rename is tried once
        // more before giving up.
        if (!temp.renameTo(target) && !replaceTarget(temp, target)) {
            throw IllegalStateException("Cannot materialize canonical migration ${target.name}")
        }
    }

    private fun replaceTarget(temp: File, target: File): Boolean {
        if (target.exists() && !target.delete()) {
            return false
        }
        return temp.renameTo(target)
    }
}
