/*
 * Opens UI assets from the app's packaged assets, resolving each path under POS_UI_ASSET_ROOT.
 */
package ru.valbelio.edge.runtime

import android.content.Context
import java.io.InputStream

internal class AndroidAssetSource(context: Context) : PosUiAssetSource {
    private val assets = context.assets

    override fun open(path: String): InputStream = assets.open("$POS_UI_ASSET_ROOT/$path")
}
