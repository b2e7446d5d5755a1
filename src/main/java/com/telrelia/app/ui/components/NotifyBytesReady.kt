/*
 * Passes the share URL and the bitmap bytes, which may be null, to the caller's callback.
 */
package com.telrelia.app.ui.components

internal fun notifyBytesReady(
    onBytesReady: (String, ByteArray?) -> Unit,
    shareUrl: String,
    bitmapBytes: ByteArray?,
) {
    onBytesReady.invoke(shareUrl, bitmapBytes)
}
