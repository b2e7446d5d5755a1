/*
 * A suspend wrapper that passes the context, target string and preloaded bytes to the shared image
 * helper.
 */
package com.telrelia.app.ui.components

import android.content.Context
import com.telrelia.app.util.ImagePreviewActions

// Shares the image behind the share target, reusing already loaded bytes.
suspend fun shareImageAction(
    hostContext: Context,
    shareTarget: String,
    preloaded: ByteArray,
) {
    // The arguments go through unchanged and in the same order.
    ImagePreviewActions.shareImage(
        hostContext,
        shareTarget,
        preloaded,
    )
}
