/*
 * Opens a POS UI asset by path as a stream, possibly throwing IOException.
 */
package ru.valbelio.edge.runtime

import java.io.IOException
import java.io.InputStream

internal interface PosUiAssetSource {
    @Throws(IOException::class)
    fun open(path: String): InputStream
}
