/*
 * A suspend wrapper that passes the context, target string and preloaded bytes unchanged to the
 * album-saving helper.
 */
package com.telrelia.app.ui.components

import android.content.Context
import com.telrelia.app.util.ImagePreviewActions

suspend fun saveImageToAlbumAction(
    hostContext: Context,
    shareTarget: String,
    preloaded: ByteArray,
) {
    ImagePreviewActions.saveToAlbum(
        hostContext,
        shareTarget,
        preloaded,
    )
}
